/*
 * Shows a list of saved messages in a RecyclerView, where each row is either a MessageEntry or a
 * Message2 and both are reduced to the same fields: peer, status, time, body or attachment, and
 * reply preview. onCreateViewHolder inflates a MessageViewHolder from the given layout, and
 * onBindViewHolder fills it, reading attachment rows from TransferDatabase and thumbnails from
 * ThumbnailCache. Selection state comes from a string-keyed SelectionTracker, so
 * setSelectionTracker must be called before the first bind, and setCallbacks before any row click.
 * Link taps go through onQueryChanged, which ends in openLink or openSecurityPreferences.
 */
package app.messages;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.RecyclerView;

import app.chat.menu.ItemClickListener;
import app.contacthistory.ui.HistoryEntry;
import app.contacthistory.ui.MessageEntry;
import app.contacthistory.ui.SearchListener;
import app.context.AppPreferences;
import app.core.ConfirmCallback;
import app.core.NetworkUtils;
import app.core.PinDialogs;
import app.core.ThemeUtils;
import app.core.UrlClickMethod;
import app.crash.SipSettingsHelper;
import app.log.Log2;
import app.media.MediaItem;
import app.messaging2.MessageHandler;
import app.model.Message2;
import androidx.recyclerview.selection.ItemDetailsLookup;
import androidx.recyclerview.selection.SelectionTracker;
import app.storage.DatabaseManager;
import app.thumbnail.ThumbnailCache;
import app.upload.FileTypes;
import app.upload.TransferDatabase;
import app.wizard.callbacks.WizardResetClickListener;

import com.garvirio.android.PrivateDroidApplication;
import com.garvirio.android.activity.FavoriteMessagesActivity;
import com.garvirio.android.activity.preference.SecurityPreferencesFragment;
import com.garvirio.beta.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.logging.Level;

import org.json.JSONObject;

import zorg.platform.android.AndroidContact;

public final class FavoriteMessagesAdapter extends RecyclerView.Adapter implements SearchListener {
    final FavoriteMessagesActivity activity;
    /**
     * Stays null until setCallbacks runs; onMessageClick dereferences it without a check.
     */
    private ItemClickListener callbacks;
    private final int layoutId;
    /**
     * Holds the caller's list itself, as the constructor assigns it directly, so the caller's
     * edits show up once the adapter is notified.
     */
    private final List<HistoryEntry> messages;
    /**
     * Stays null until setSelectionTracker runs; onBindViewHolder calls isSelected on it for every
     * row.
     */
    private SelectionTracker<String> selection;

    public FavoriteMessagesAdapter(FavoriteMessagesActivity activity, int layoutId, ArrayList messages) {
        this.activity = activity;
        this.layoutId = layoutId;
        this.messages = messages;
        setHasStableIds(false); // getItemId gives the position, which changes when a message above leaves
    }

    /**
     * asks for confirmation before opening a clicked link,
     * or offers the security preferences when links are disabled
     */
    @Override
    public void onQueryChanged(final String url) {
        // A null or empty link does nothing and shows no dialog.
        if (TextUtils.isEmpty(url)) {
            return;
        }
        AppPreferences.getInstance().getSettingsManager().getSipSettings().getClass();
        // The hyperlink setting defaults to false, so until a user turns it on a tap only offers
        // the security preferences.
        if (AppPreferences.getInstance().getBoolean("ApplicationSettings.hyperlinkEnabled", false)) {
            PinDialogs.showConfirmDialog(activity, PrivateDroidApplication.getContext().getString(R.string.QTN_WARNING_DIALOG_TITLE),
                    PrivateDroidApplication.getContext().getString(R.string.OPEN_EXTERNAL_APPLICATION_IS_NOT_SAFE_DESCRIPTION), new ConfirmCallback() {
                        @Override // android.content.DialogInterface.OnClickListener
                        public void onConfirm() {
                            // The link opens only after the user confirms the warning; cancelling
                            // leaves nothing to clean up.
                            openLink(FavoriteMessagesAdapter.this, url);
                        }
                    });
            return;
        }
        FavoriteMessagesActivity favoriteMessagesActivity = this.activity;
        PinDialogs.showConfirmDialog(favoriteMessagesActivity, favoriteMessagesActivity.getString(R.string.QTN_WARNING_DIALOG_TITLE),
                this.activity.getString(R.string.ENABLE_HYPERLYNK_ALERT_BODY), new ConfirmCallback() {
                    @Override // android.content.DialogInterface.OnClickListener
                    public void onConfirm() {
                        openSecurityPreferences(FavoriteMessagesAdapter.this);
                    }
                });
    }

    /**
     * bind {@link MessageEntry} with ui
     *
     * @see RecyclerView.Adapter#onBindViewHolder(RecyclerView.ViewHolder, int)
     */
    @Override // androidx.recyclerview.widget.RecyclerView.Adapter
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        MessageViewHolder messageViewHolder = (MessageViewHolder) holder;
        HistoryEntry item = this.messages.get(position);
        // This key must match getSelectionKey in MessageViewHolder, or the activated state drawn
        // here would disagree with what the tracker reports.
        String memberId = (item instanceof MessageEntry) ? ((MessageEntry) item).getUuid() : ((Message2) item).getReceiverId();
        boolean isSelected = this.selection.isSelected(memberId);
        // Each bind first undoes what an earlier bind of the same holder may have set: reply box,
        // thumbnail, foreground and bold text.
        messageViewHolder.replyMessageContainer.setVisibility(View.GONE);
        messageViewHolder.Thumbnail.setVisibility(View.GONE);
        // View.setForeground exists only from API 23, so older devices skip clearing it.
        if (Build.VERSION.SDK_INT >= 23) {
            messageViewHolder.messageBodyTxtv.setForeground(null);
        }
        messageViewHolder.messageBodyTxtv.setTypeface(null, Typeface.NORMAL);
        messageViewHolder.itemView.setActivated(isSelected);
        String phoneNumber = "";
        String threadId = "";
        int statusCode = 0;
        boolean canClickContent = false;
        Date timestamp = null;
        // These start empty, so a field a branch leaves unset shows as nothing rather than as the
        // text of another row.
        String body = "", srcId = "", replyToMessageBody = "", replyToContactName = "";
        if (item instanceof MessageEntry) {
            MessageEntry entry = (MessageEntry) item;
            threadId = entry.getPhoneNumber();
            body = MessageHandler.getInstance().getMessageBodyIfUnread(entry.getUuid());
            srcId = entry.getAttUuid();
            statusCode = entry.getStatus();
            canClickContent = entry.isHyperlink();
            timestamp = entry.getSendTimestamp();
            phoneNumber = entry.getUuid();
            // reply msg ui parts
            replyToMessageBody = entry.getReplyToMessage();
            replyToContactName = entry.getReplyTo();
        } else {
            Message2 msg2 = (Message2) item;
            threadId = msg2.getThreadId();
            body = msg2.getText();
            srcId = msg2.getContentId();
            // reply msg ui parts
            replyToMessageBody = msg2.getSenderId();
            replyToContactName = msg2.getConversationId();

            statusCode = msg2.getStatus();
            canClickContent = msg2.isHidden();
            timestamp = msg2.getCreatedAt();
            phoneNumber = msg2.getReceiverId();
        }
        // The reply box is shown only when there is quoted text; the contact name passes isLocal
        // true, so a reply to oneself reads as the "you" label.
        if (!TextUtils.isEmpty(replyToMessageBody)) {
            messageViewHolder.replyMessageContainer.setVisibility(View.VISIBLE);
            messageViewHolder.replyToMessageBody.setText(replyToMessageBody);
            messageViewHolder.replyToContact.setText(messageViewHolder.getAdapter().getDisplayName(replyToContactName, true));
        }
        // Received rows put the peer in the "from" field and "you" in the "to" field; sent rows
        // swap them. The peer uses isLocal false, so the own number gives an empty label.
        if (item.isReceived()) {
            messageViewHolder.contactFromTxv.setText(messageViewHolder.getAdapter().getDisplayName(threadId, false));
            messageViewHolder.contactToTxv.setText(R.string.GROUP_CHAT_YOU_LABEL);
        } else {
            messageViewHolder.contactFromTxv.setText(R.string.GROUP_CHAT_YOU_LABEL);
            messageViewHolder.contactToTxv.setText(messageViewHolder.getAdapter().getDisplayName(threadId, false));
        }
        messageViewHolder.goToMessageImgv.setOnClickListener(new IntegerSettingEntry(messageViewHolder, phoneNumber, item instanceof Message2, item));
        int iconRes = -1;
        // Codes 2 and 6 share the queued icon. A code outside 1 to 7 keeps iconRes at -1, so the
        // image is left untouched.
        switch (statusCode) {
            case 1:
                iconRes = ThemeUtils.resolveAttribute(messageViewHolder.getAdapter().activity, R.attr.message_incoming);
                break;
            case 2:
            case 6:
                iconRes = ThemeUtils.resolveAttribute(messageViewHolder.getAdapter().activity, R.attr.message_queued);
                break;
            case 3:
                iconRes = ThemeUtils.resolveAttribute(messageViewHolder.getAdapter().activity, R.attr.message_error);
                break;
            case 4:
                iconRes = ThemeUtils.resolveAttribute(messageViewHolder.getAdapter().activity, R.attr.message_sending);
                break;
            case 5:
                iconRes = ThemeUtils.resolveAttribute(messageViewHolder.getAdapter().activity, R.attr.message_read);
                break;
            case 7:
                iconRes = ThemeUtils.resolveAttribute(messageViewHolder.getAdapter().activity, R.attr.message_received);
                break;
        }
        if (iconRes != -1) {
            messageViewHolder.MessageStatusImg.setImageResource(iconRes);
        }
        messageViewHolder.MessageTimestampTxv.setText(HistoryEntry.formatDate(timestamp));
        // A null body shows a fixed status text instead. A non-null body with a content id is
        // treated as an attachment, whose body is JSON, and without a content id it is plain text.
        if (body != null) {
            if (srcId != null) {
                long j = 0;
                Cursor cursor = null;
                String mimeType = null;
                String fileUri = null;
                String displayName = null;
                String filePath = null;
                String recipient = null;
                long timeStamp = 0;
                int fileStatusCode = 0;
                try {
                    // A null cursor throws in moveToFirst and lands in the catch, and a missing
                    // row skips the block. Either way the attachment fields stay null or zero, and
                    // the finally closes any cursor that was opened.
                    cursor = TransferDatabase.getInstance().queryByKey(srcId);
                    if (cursor.moveToFirst()) {
                        cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
                        fileUri = cursor.getString(cursor.getColumnIndexOrThrow("downloaded_file_path"));
                        mimeType = cursor.getString(cursor.getColumnIndexOrThrow("mime_type"));
                        displayName = cursor.getString(cursor.getColumnIndexOrThrow("display_name"));
                        filePath = cursor.getString(cursor.getColumnIndexOrThrow("file_prefix"));
                        recipient = cursor.getString(cursor.getColumnIndexOrThrow("phone_number"));
                        timeStamp = cursor.getLong(cursor.getColumnIndexOrThrow("timestamp"));
                        fileStatusCode = cursor.getInt(cursor.getColumnIndexOrThrow("file_status"));
                        cursor.getInt(cursor.getColumnIndexOrThrow("file_status"));
                    }
                } catch (Exception e) {
                    // columns read before the failure are kept, the rest stay empty
                } finally {
                    if (cursor != null && !cursor.isClosed()) {
                        cursor.close();
                    }
                }
                // With no row, timeStamp stays 0, so the item carries the epoch date and a file
                // status of 0.
                MediaItem mediaItem = new MediaItem(displayName, null, false, recipient, filePath, mimeType, fileUri, new Date(timeStamp), -1L, fileStatusCode);
                String fileName;
                try {
                    // Name and encrypted size come from the JSON body. If either read fails, the
                    // name becomes empty; j keeps 0 unless the size parsed. For
                    // {"image_name":"a.jpg","image_size_encrypted":"2048"} the text is "a.jpg", a
                    // newline, then formatSize(2048) in parentheses.
                    JSONObject jSONObject = new JSONObject(body);
                    fileName = jSONObject.getString("image_name");
                    j = Long.parseLong(jSONObject.getString("image_size_encrypted"));
                } catch (Exception e) {
                    e.printStackTrace();
                    fileName = "";
                }
                messageViewHolder.Thumbnail.setVisibility(View.VISIBLE);
                messageViewHolder.messageBodyTxtv.setText(fileName.concat("\n(").concat(NetworkUtils.formatSize(j) + ")"));

                AppPreferences.getInstance().getSettingsManager().getSipSettings().getClass();
                // The thumbnail setting defaults to true. Previewable types use a bitmap cached
                // under the file prefix, or start an async ThumbnailLoadTask on a miss; other
                // types, and all types when the setting is off, get a type icon.
                if (AppPreferences.getInstance().getBoolean("ApplicationSettings.ThumbOnHistory", true)) {
                    if (FileTypes.isPreviewable(mimeType)) {
                        Bitmap bitmap = ThumbnailCache.getInstance().getBitmap(filePath);
                        if (bitmap == null) {
                            new ThumbnailLoadTask(messageViewHolder.Thumbnail, mediaItem).execute(new Void[0]);
                        } else {
                            messageViewHolder.Thumbnail.setImageBitmap(bitmap);
                        }
                    } else {
                        messageViewHolder.Thumbnail.setImageResource(FileTypes.getOpenFileIcon(mimeType));
                    }
                } else {
                    messageViewHolder.Thumbnail.setImageResource(FileTypes.getOpenFileIcon(mimeType));
                }
                messageViewHolder.Thumbnail.setOnClickListener(new WizardResetClickListener(1, messageViewHolder, item));
            } else {
                messageViewHolder.messageBodyTxtv.setText(body);
                // The flag value 1 is Linkify.WEB_URLS, so only web addresses become links.
                // UrlClickMethod then handles taps on them, which lead to the confirmation in
                // onQueryChanged.
                if (canClickContent) {
                    Linkify.addLinks(messageViewHolder.messageBodyTxtv, 1);
                    messageViewHolder.messageBodyTxtv.setMovementMethod(UrlClickMethod.getInstance());
                    messageViewHolder.messageBodyTxtv.setLinkTextColor(messageViewHolder.getAdapter().activity.getResources().getColor(R.color.green_modern));
                }
            }
        } else {
            // The default branch is written before 8 and 9, but Java matches those two cases on
            // their own, and both show the remote-delete text; every other code not listed shows
            // the "sent" text.
            switch (statusCode) {
                case 1:
                    messageViewHolder.messageBodyTxtv.setText(R.string.DROID_MESSAGE_TYPE_RECEIVED);
                    break;
                case 3:
                    messageViewHolder.messageBodyTxtv.setText(R.string.DROID_MESSAGE_TYPE_SENDING_FAILED);
                    break;
                case 4:
                    messageViewHolder.messageBodyTxtv.setText(R.string.DROID_MESSAGE_TYPE_SENDING);
                    break;
                case 5:
                    messageViewHolder.messageBodyTxtv.setText(R.string.DROID_MESSAGE_TYPE_READ);
                    break;
                default:
                    messageViewHolder.messageBodyTxtv.setText(R.string.DROID_MESSAGE_TYPE_SENT);
                    break;
                case 8:
                case 9:
                    messageViewHolder.messageBodyTxtv.setText(R.string.MESSAGE_REMOTE_DELETE_INCOMING);
                    break;
            }
        }
        // Alignment and reply background are set on every bind, so the theme check runs again each
        // time a row is shown.
        messageViewHolder.messageBodyTxtv.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_START);
        if (ThemeUtils.isModernTheme()) {
            messageViewHolder.replyMessageContainer.setBackgroundResource(R.drawable.incoming_message_reply_modern);
        } else {
            messageViewHolder.replyMessageContainer.setBackgroundResource(R.color.color_reply_background_original);
        }
    }

    /**
     * Caches the row's child views once per inflation, so a bind does no view lookups.
     */
    public final class MessageViewHolder extends RecyclerView.ViewHolder {
        TextView contactToTxv;
        TextView contactFromTxv;
        ImageView MessageStatusImg;
        TextView messageBodyTxtv;
        TextView MessageTimestampTxv;
        ImageView goToMessageImgv;
        TextView replyToMessageBody;
        CardView replyMessageContainer;
        TextView replyToContact;
        ImageView Thumbnail;

        public MessageViewHolder(View view) {
            super(view);
            contactToTxv = (TextView) view.findViewById(R.id.contact_to_txv);
            contactFromTxv = (TextView) view.findViewById(R.id.contact_from_txv);
            MessageStatusImg = (ImageView) view.findViewById(R.id.messageStatus_imgv);
            messageBodyTxtv = (TextView) view.findViewById(R.id.message_body_txv);
            MessageTimestampTxv = (TextView) view.findViewById(R.id.message_timestamp_txv);
            goToMessageImgv = (ImageView) view.findViewById(R.id.goToMessage_Imgview);
            replyToMessageBody = (TextView) view.findViewById(R.id.replyToMessageBody);
            replyMessageContainer = (CardView) view.findViewById(R.id.replyMessageContainer);
            replyToContact = (TextView) view.findViewById(R.id.replyToContactName);
            Thumbnail = (ImageView) view.findViewById(R.id.message_file_thumb);
        }

        /**
         * Forwards a row click to the listener from setCallbacks, which throws if none was set.
         */
        public static void onMessageClick(MessageViewHolder holder, HistoryEntry item, View view) {
            holder.getAdapter().callbacks.onItemClicked(view, item);
        }

        // the screen's selection keys are the message ids, as its SectionIndexAdapter gives them
        public final ItemDetailsLookup.ItemDetails<String> getItemDetails() {
            // The position is read once, when the details are built, and both the returned
            // position and the key use that snapshot.
            final int position = getAdapterPosition();
            final HistoryEntry item = FavoriteMessagesAdapter.this.messages.get(position);
            return new ItemDetailsLookup.ItemDetails<String>() {
                @Override
                public int getPosition() {
                    return position;
                }

                @Override
                public String getSelectionKey() {
                    // Uses the same choice of id as onBindViewHolder, the uuid for a MessageEntry
                    // and the receiver id otherwise, so tracker keys and drawn selection agree.
                    return item instanceof MessageEntry ? ((MessageEntry) item).getUuid() : ((Message2) item).getReceiverId();
                }
            };
        }

        private FavoriteMessagesAdapter getAdapter() {
            return FavoriteMessagesAdapter.this;
        }
    }

    /**
     * getting display name of a contact
     * @param address account or phone number
     * @param isLocal whether the user's own address yields the "you" label instead of an empty string
     * @return the display name
     */
    public String getDisplayName(String address, boolean isLocal) {
        String displayName;
        // A null or empty address returns an empty string before any lookup.
        if (TextUtils.isEmpty(address)) {
            return "";
        }

        String myZid = NetworkUtils.getOwnNumber();
        // The user's own number never reaches the contact lookup; it yields the "you" label or an
        // empty string, depending on isLocal.
        if (myZid.equals(address)) {
            if (!isLocal) {
                return "";
            }
            return PrivateDroidApplication.getContext().getString(R.string.GROUP_CHAT_YOU_LABEL);
        }

        AppPreferences.getInstance().getSettingsManager().getSipSettings().getClass();
        // Names come either from the app's address-book table or from the device contacts, chosen
        // by the SIP setting. When neither knows the address, the raw address is returned.
        if (SipSettingsHelper.isRemoteAddressBook()) {
            displayName = DatabaseManager.getInstance().findNameByPhone(address);
        } else {
            displayName = AndroidContact.fromNumber(address).getDisplayName();
        }
        return TextUtils.isEmpty(displayName) ? address : displayName;
    }

    /**
     * inflates a {@link MessageViewHolder} from the layout given in the constructor
     */
    @Override // androidx.recyclerview.widget.RecyclerView.Adapter
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the item view itself; the parent is
        // passed only so the layout params resolve.
        View itemView = LayoutInflater.from(parent.getContext()).inflate(this.layoutId, parent, false);
        return new MessageViewHolder(itemView);
    }

    /**
     * set callback
     */
    public void setCallbacks(ItemClickListener callbacks) {
        this.callbacks = callbacks;
    }

    /**
     * set selection tracker
     */
    public void setSelectionTracker(SelectionTracker<String> tracker) {
        this.selection = tracker;
    }

    @Override
    public int getItemCount() {
        return this.messages.size();
    }

    /**
     * Ids are plain positions, matching the disabled stable ids set in the constructor.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        // Returning the position makes each row its own view type, so pooled holders are reused
        // only for the same position.
        return position;
    }

    public static void openLink(FavoriteMessagesAdapter holder2, String url) {
        holder2.getClass();
        Intent intent = new Intent("android.intent.action.VIEW");
        // URLUtil.guessUrl fills in a missing scheme so the VIEW intent gets a usable URI.
        intent.setData(Uri.parse(URLUtil.guessUrl(url)));
        try {
            holder2.activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log2.logAt(Level.INFO, e.getLocalizedMessage());
        }
    }

    public static void openSecurityPreferences(FavoriteMessagesAdapter holder) {
        FragmentTransaction transaction = holder.activity.getSupportFragmentManager().beginTransaction();
        // The preferences fragment replaces the activity's root content view. The transaction is
        // not added to the back stack, so Back does not pop back to the list.
        transaction.replace(android.R.id.content, new SecurityPreferencesFragment());
        transaction.commit();
    }

}
