/*
 * Binds a list of call and message history entries to RecyclerView rows, drawing each row as
 * received (icon on the left) or sent (icon on the right) with a status icon, timestamp, reply
 * preview, favorite marker and, for messages with an attachment, a thumbnail, progress and expiry
 * area. It also runs an in-history text search. The Filter scans message bodies or attachment
 * display names on a worker thread and collects the positions of matching rows. publishResults
 * stores them in matchPositions and matchedRowPositions, updates the activity's search bar and
 * scrolls; nextOccurrence and previousOccurrence then step currentMatchIndex through those
 * positions, and onBindViewHolder highlights matches in those rows. The methods that change text
 * or remove rows re-run the filter with filterText, and setSelectionHandler must be called before
 * the first bind because binding reads the tracker unconditionally.
 */
package app.contacthistory.ui;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.BackgroundColorSpan;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.webkit.URLUtil;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.RecyclerView;

import com.garvirio.android.PrivateDroidApplication;
import com.garvirio.android.activity.preference.SecurityPreferencesFragment;
import com.garvirio.beta.R;
import com.garvirio.mvp_Improved.history.ContactHistoryActivity;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.logging.Level;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.core.NetworkUtils;
import app.core.PinDialogs;
import app.core.ThemeUtils;
import app.core.UrlClickMethod;

import app.context.AppPreferences;
import app.log.Log2;
import app.messaging2.Message2;
import app.messaging2.MessageHandler;
import app.storage.DatabaseManager;
import app.contacthistory.ContactCallbacks;
import app.contacthistory.ItemKeyPair;
import app.crash.SipSettingsHelper;
import app.thumbnail.ThumbnailCache;
import app.media.MediaItem;
import app.upload.AttachmentManager;
import app.upload.FileTypes;
import app.upload.TransferDatabase;
import app.upload.TransferRecord;
import androidx.recyclerview.selection.ItemDetailsLookup;
import androidx.recyclerview.selection.SelectionTracker;
import app.alarm.AlarmScheduler;

import org.json.JSONObject;

import zorg.platform.android.AndroidContact;

/**
 * @Description this class represents the adapter used in the Recyclerview seen in the contact history.
 */
public final class ContactHistoryAdapter extends RecyclerView.Adapter implements Filterable, SearchListener {

    // ==================== Fields ====================
    boolean filtering;
    /**
     * Static, so every adapter instance shares one list, and each constructor call replaces it
     * with a new empty one. It holds the adapter positions of matching rows in ascending order,
     * each row at most once, and nextOccurrence and previousOccurrence index into it.
     */
    public static ArrayList<Integer> matchPositions;
    /**
     * Stored as passed in, not copied, so the caller's list and the adapter share contents. The
     * list object is also the lock that addItem, removeItem and the filter's snapshot use.
     */
    private final List<HistoryEntry> items;
    private final ContactHistoryActivity activity;
    /**
     * Holds the same positions as matchPositions, as a set, so onBindViewHolder can test in
     * constant time whether the row being bound should be highlighted.
     */
    private final HashSet<Integer> matchedRowPositions;
    /**
     * format treats the number it is given as epoch milliseconds and prints only minutes and
     * seconds, so a duration of 125000 is shown as 02:05.
     */
    private final SimpleDateFormat durationFormat = new SimpleDateFormat("mm:ss", Locale.getDefault());
    /**
     * Formats the attachment expiry time shown on received file rows, for example 05/03 14:30.
     */
    private final SimpleDateFormat dateTimeFormat = new SimpleDateFormat("dd/MM HH:mm", Locale.getDefault());
    private final int layoutResId;
    /**
     * Index into matchPositions of the match the user is on; -1 means none is selected yet. It is
     * reset by every publishResults and by any exception while stepping.
     */
    private int currentMatchIndex = -1;
    /**
     * Pixel sizes read once from dimension resources chosen by theme in the constructor.
     * onBindViewHolder swaps start and end by message direction.
     */
    private int startMargin;
    private int endMargin;
    private int verticalMargin;
    /**
     * UUID of a message whose row should flash once the next time it is bound; the bind clears it,
     * so the flash is not repeated.
     */
    private String pendingHighlightId;
    private SipSettingsHelper settings;
    private ContactCallbacks contactCallbacks;
    private SelectionTracker selectionHandler;
    /**
     * Last query published by the filter, or an empty string. A non-empty value makes the mutating
     * methods re-run the search and makes onBindViewHolder highlight matched rows.
     */
    private String filterText;
    /**
     * android.widget.Filter calls performFiltering on a worker thread and publishResults on the UI
     * thread, so only publishResults touches views and the shared match collections.
     */
    private final  Filter occurrenceFilter = new Filter() {
        @Override
        protected FilterResults performFiltering(CharSequence charSequence) {
            // While this is true, nextOccurrence and previousOccurrence return -1 instead of
            // reading match lists that are about to be replaced; publishResults sets it back to
            // false.
            filtering = true;
            ArrayList<Integer> foundPositions = new ArrayList<>();
            HashSet<Integer> foundRows = new HashSet<>();
            String query = charSequence != null ? charSequence.toString() : "";
            // Queries shorter than two characters find nothing, and the empty result that gets
            // published clears all earlier matches and highlights.
            if (query.length() >= 2) {
                String lowerCaseQuery = query.toLowerCase().trim();
                // Matches the query only at the start of a word, followed by any letters;
                // Pattern.quote keeps characters such as dots literal. With query "ca", "Call" and
                // "cat" match but "Oscar" does not, because its "c" is not at a word boundary.
                Pattern pattern = Pattern.compile("(?i)\\b" + Pattern.quote(lowerCaseQuery) + "[a-zA-Z]*");
                int position = 0;
                String toBeHighlighted = "";

                List<HistoryEntry> snapshot;
                // Copying under the same lock that addItem and removeItem hold lets the scan run
                // without the list changing underneath it on the worker thread.
                synchronized (items) {
                    snapshot = new ArrayList<>(items);
                }
                for (HistoryEntry item : snapshot) {
                    MessageEntry message = (MessageEntry) item;
                    String attachmentId = message.getAttUuid();

                    // Get searchable text (body or attachment display name)
                    if (attachmentId != null) {
                        // For attachment rows the searchable text is the display name stored in
                        // the transfer database, not the message body, which holds attachment
                        // data.
                        TransferRecord transferRecord = TransferDatabase.getInstance().findTransfer(attachmentId);
                        if (transferRecord != null) {
                            toBeHighlighted = transferRecord.getDisplayName();
                        }
                    } else {
                        toBeHighlighted = message.getBody();
                    }

                    // Find all matching positions
                    if (!TextUtils.isEmpty(toBeHighlighted)) {
                        Matcher matcher = pattern.matcher(toBeHighlighted);
                        // A row with several matches is recorded once: foundRows blocks
                        // duplicates, so "cat cart" with query "ca" adds its position only one
                        // time.
                        while (matcher.find()) {
                            if (!foundRows.contains(position)) {
                                foundPositions.add(position);
                            }
                            foundRows.add(position);
                        }
                    }
                    // Counts every row, matching or not, so each recorded position equals the
                    // row's index in the snapshot and therefore its adapter position when the scan
                    // began.
                    position++;
                }
            }
            FilterResults results = new FilterResults();
            results.values = foundPositions;
            results.count = foundPositions.size();
            return results;
        }

        @SuppressLint("NotifyDataSetChanged")
        @Override
        protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
            // Stored before notifyDataSetChanged so that the rebinds below highlight using the new
            // query.
            filterText = charSequence != null ? charSequence.toString() : "";
            currentMatchIndex = -1;
            // Both match collections are cleared and refilled from the same result, keeping the
            // ordered list and the lookup set in step.
            matchPositions.clear();
            matchedRowPositions.clear();
            if (filterResults.values != null) {
                @SuppressWarnings("unchecked")
                ArrayList<Integer> found = (ArrayList<Integer>) filterResults.values;
                matchPositions.addAll(found);
                matchedRowPositions.addAll(found);
            }
            LinearLayout filterBtnLayout = activity.findViewById(R.id.search_text_container_btn);
            TextView searchTextResultsTxv = activity.findViewById(R.id.searchTextOccurenceTxv);
            // The previous and next buttons are shown only when there is more than one matching
            // row, since with one match there is nowhere to step to.
            if (matchedRowPositions.size() > 1) {
                filterBtnLayout.setVisibility(View.VISIBLE);
            } else {
                filterBtnLayout.setVisibility(View.INVISIBLE);
            }

            // A full rebind is needed because highlights may appear on or vanish from any row, not
            // only the ones that match now.
            notifyDataSetChanged();
            int noResults = matchPositions.size();

            // Zero and one match both use the singular RESULT_FOUND string, given the count; a
            // single match is also scrolled into view.
            if (noResults == 0) {
                searchTextResultsTxv.setText(activity.getString(R.string.RESULT_FOUND, noResults));
            }
            else if (noResults == 1) {
                searchTextResultsTxv.setText(activity.getString(R.string.RESULT_FOUND, 1));
                RecyclerView recyclerView = activity.findViewById(R.id.contact_history_recycle_view);
                recyclerView.scrollToPosition(matchPositions.get(0));
            }
            else {
                // With several matches the search starts at the last matching position, so "next"
                // is disabled and "previous" enabled. For matches [2, 5, 9] the list scrolls to
                // row 9 and currentMatchIndex becomes 2.
                activity.findViewById(R.id.arrow_down_next_occurrence_imgView).setEnabled(false);
                activity.findViewById(R.id.arrow_up_previous_occurrence_imgView).setEnabled(true);
                searchTextResultsTxv.setText(activity.getString(R.string.RESULTS_FOUND, 1, noResults));
                RecyclerView recyclerView = activity.findViewById(R.id.contact_history_recycle_view);
                recyclerView.scrollToPosition(matchPositions.get(noResults - 1));
                currentMatchIndex = noResults - 1;
            }
            filtering = false;
        }
    };

    /** Adapter which holds the single items from the contact history.
     * @param activityInput Receives the parent activity.
     * @param layoutId Receives the res id of the item which will be drawn.
     * @param items Receives the items which will be displayed.
     */
    public ContactHistoryAdapter(final ContactHistoryActivity activityInput, final int layoutId, ArrayList<HistoryEntry> items) {
        this.activity = activityInput;
        this.layoutResId = layoutId;
        this.items = items;
        // Margins depend on the theme active when the adapter is built; changing theme later needs
        // a new adapter.
        if(ThemeUtils.isModernTheme()) {
            startMargin = (int) PrivateDroidApplication.getContext().getResources().getDimension(R.dimen.single_row_start_margin_modern);
            endMargin = (int) PrivateDroidApplication.getContext().getResources().getDimension(R.dimen.single_row_end_margin_modern);
            verticalMargin = (int) PrivateDroidApplication.getContext().getResources().getDimension(R.dimen.single_row_vertical_margin_modern);
        } else {
            startMargin = (int) PrivateDroidApplication.getContext().getResources().getDimension(R.dimen.group_history_single_row_start_margin);
            endMargin = (int) PrivateDroidApplication.getContext().getResources().getDimension(R.dimen.group_history_single_row_end_margin);
            verticalMargin = (int) PrivateDroidApplication.getContext().getResources().getDimension(R.dimen.group_history_single_row_top_margin);
        }
        // Stable ids come from getItemId, which returns the position itself, so an id changes
        // whenever a row moves.
        setHasStableIds(true);
        this.matchedRowPositions = new HashSet<>();
        // Replaces the static list, dropping any matches stored by an earlier adapter instance.
        matchPositions = new ArrayList<>();
        // Supplies isRemoteAddressBook, which getDisplayName uses to pick where names are looked
        // up.
        settings = SipSettingsHelper.getInstance();
    }

    /**
     * @Description the constraint layout that represents a single row from Recyclerview.
     */
    public final class ViewHolder extends RecyclerView.ViewHolder {
        // ==================== Fields ====================
        ConstraintLayout rowLayout;
        TextView rightTimestamp;
        TextView leftTimestamp;
        ImageView leftIcon;
        ImageView rightIcon;
        View leftLayout;
        TextView contentText;
        View rightLayout;
        ProgressBar decryptionProgress;
        ImageView fileThumb;
        ProgressBar uploadProgress;
        TextView uploadExpiration;
        View uploadContainer;
        CardView replyContainer;
        TextView replyBody;
        TextView replyContactName;
        ImageView favoriteLeft;
        ImageView favoriteRight;

        // ==================== Methods ====================
        /** Gets all the viewholder's widgets.
         * @param view Receives the view from where it will get the widgets.
         */
        public ViewHolder(View view) {
            super(view);
            // Every widget is looked up once per holder here, so binding a recycled row does no
            // findViewById calls on the row.
            leftIcon = view.findViewById(R.id.contact_history_single_row_left_icon);
            leftTimestamp = view.findViewById(R.id.contact_history_single_row_event_left_timestamp);
            leftLayout = view.findViewById(R.id.contact_history_single_row_left_layout);
            rightIcon = view.findViewById(R.id.contact_history_single_row_right_icon);
            rightTimestamp = view.findViewById(R.id.contact_history_single_row_event_right_timestamp);
            contentText = view.findViewById(R.id.contact_history_single_row_content);
            rightLayout = view.findViewById(R.id.contact_history_single_row_right_layout);
            decryptionProgress = view.findViewById(R.id.decryption_progress_bar);
            fileThumb = view.findViewById(R.id.contact_history_file_thumb);
            uploadProgress = view.findViewById(R.id.contact_history_upload_pb);
            uploadContainer = view.findViewById(R.id.contact_history_upload_container_fl);
            uploadExpiration = view.findViewById(R.id.contact_history_upload_expiration_tv);
            rowLayout = view.findViewById(R.id.contact_history_single_row_layout);
            replyContainer = view.findViewById(R.id.replyMessageContainer);
            replyBody = view.findViewById(R.id.replyToMessageBody);
            replyContactName = view.findViewById(R.id.replyToContactName);
            favoriteLeft = view.findViewById(R.id.favorite_icon_imgview_left);
            favoriteRight = view.findViewById(R.id.favorite_icon_imgview_right);
        }

        /** Forwards a click on the attachment to the activity as action 1.
         * @param entry Receives the message which contains the attachment.
         * @param view Receives the calling view.
         */
        public static void onFirstFileAction(ViewHolder holder, MessageEntry entry, final View view) {
           ((ContactHistoryActivity)holder.outer().contactCallbacks).onAttachmentClick(view, entry, 1);
        }

        /**
         * @Description Forwards a click on the attachment to the activity as action 2.
         * @param entry Receives the message which contains the attachment.
         * @param view Receives the calling view.
         */
        public static void onSecondFileAction(ViewHolder holder, MessageEntry entry, View view) {
            ((ContactHistoryActivity)holder.outer().contactCallbacks).onAttachmentClick(view, entry, 2);
        }

        /** Creates an item info for multiselection mode
         * @return the selection details of this row.
         */
        public final ItemDetailsLookup.ItemDetails createItemInfo() {
            // Uses the holder's current adapter position both as the selection key position and to
            // fetch its entry, so it must only be called while the holder is bound to a valid
            // position.
            return new ItemKeyPair(getAdapterPosition(), items.get(getAdapterPosition()));
        }

        /**
         * Lets the static click helpers and the bind code reach the enclosing adapter's fields
         * through a holder.
         */
        private ContactHistoryAdapter outer() {
            return ContactHistoryAdapter.this;
        }
    }

    // ---------------------------------------- Start Adapter Methods ----------------------------------------

    /** Gets the display name of the contact.
     * @param userId Receives the user id of the contact.
     * @param isGroupItem Receives true if it's a group item, false otherwise.
     * @return the contact display name.
     */
    public final String getDisplayName(final String userId, final boolean isGroupItem) {
        // Checks run in this order: an empty id gives "", the user's own number gives the
        // localized "you" label, then a lookup in the remote address book or device contacts. A
        // number with no contact name is returned unchanged as the display name.
        String displayName = "";
        if(TextUtils.isEmpty(userId)) {
            return displayName;
        }
        if(NetworkUtils.getOwnNumber().equals(userId)) {
            return PrivateDroidApplication.getContext().getString(R.string.GROUP_CHAT_YOU_LABEL);
        }
        // The settings singleton decides the source: the app's database when the remote address
        // book is on, otherwise the Android contact matching the number.
        if (settings.isRemoteAddressBook())  {
            displayName = DatabaseManager.getInstance().findNameByPhone(userId);
        } else {
            displayName = AndroidContact.fromNumber(userId).getDisplayName();
        }

        if (TextUtils.isEmpty(displayName)) {
            displayName = userId;
        }
        return displayName;
    }

    /** Searches for the next occurrence of the searched text.
     * @return the position of the found row.
     */
    public final int nextOccurrence() {
        // Returns -1 while a search is running or when there are no matches. Otherwise it moves
        // one step forward and returns the adapter position to scroll to.
        int selectedPosition = -1;
        try {
            if (!filtering && items != null) {
                int size = matchPositions.size();
                if (size > 0) {
                    int newIndex = 0;
                    if (currentMatchIndex != -1) {
                        // The loop yields currentMatchIndex + 1, capped at the last index. With 3
                        // matches and current 1 it ends at 2; with current 2 it stays at 2, so
                        // stepping stops at the end and does not wrap. From -1 it starts at index
                        // 0.
                        while (newIndex <= currentMatchIndex) {
                            int nextIndex = newIndex + 1;
                            if (nextIndex > size - 1) {
                                break;
                            } else {
                                newIndex = nextIndex;
                            }
                        }
                    }
                    currentMatchIndex = newIndex;
                    selectedPosition = matchPositions.get(newIndex);
                }
            }
        } catch (Exception e) {
            // Any exception, such as an index that no longer fits the list, drops the current
            // match so the next call starts fresh.
            currentMatchIndex = -1;
        }
        return selectedPosition;
    }

    /** Searches for the previous occurrence of the searched text.
     * @return the position of the found row.
     */
    public final int previousOccurrence() {
        // Mirror of nextOccurrence: returns -1 while filtering or with no matches, otherwise the
        // position one step back.
        int selectedPosition = -1;
        try {
            if(!filtering) {
                if (items != null && matchPositions.size() > 0) {
                    int newIndex = matchPositions.size() - 1;
                    if (currentMatchIndex != -1) {
                        // The loop yields currentMatchIndex - 1, but never below 0. With 3 matches
                        // and current 2 it ends at 1, and with current 0 it stays at 0. From -1 it
                        // starts at the last index.
                        while (newIndex >= currentMatchIndex) {
                            int nextIndex = newIndex - 1;
                            if (nextIndex < 0) {
                                break;
                            } else {
                                newIndex = nextIndex;
                            }
                        }
                    }
                    currentMatchIndex = newIndex;
                    selectedPosition = matchPositions.get(newIndex);
                }
            }
        }
        catch (Exception e) {
            currentMatchIndex = -1;
        }
        return selectedPosition;
    }

    /** Adds a single item to the end of the list.
     * @param item Receives the item meant to be displayed.
     */
    public final void addItem(HistoryEntry item) {
        // Locked so that a filter scan taking its snapshot never sees the list while it is being
        // changed.
        synchronized (items) {
            items.add(item);
        }
        // After the add the new entry is the last element, so its position is size minus one.
        notifyItemInserted(items.size() - 1);
    }

    /**
     * @Description Removes the items with the given id from the list.
     */
    public final void removeItem(long id) {
        // Removes every entry whose id equals the given id, not just the first; each removal
        // triggers a full rebind because later positions shift.
        synchronized (items) {
            for (Iterator<HistoryEntry> iterator = items.iterator(); iterator.hasNext();) {
                HistoryEntry item = iterator.next();
                if (item.getId() == id) {
                    iterator.remove();
                    notifyDataSetChanged();
                }
            }
        }
        // Removing rows shifts positions, so the stored match positions would point at the wrong
        // rows until the search is run again.
        if (!TextUtils.isEmpty(filterText)) {
            occurrenceFilter.filter(filterText);
        }
    }

    /** Updates the attachment progress in the list.
     * @param progress the new progress.
     * @param id the attachment id.
     */
    public final void updateStatusByRemoteId(int progress, String id) {
        // Walks backwards over all entries and updates each message whose attachment UUID equals
        // id, so id must not be null. Only the changed rows are rebound, and no new search is
        // needed because searchable text is unchanged.
        for (int i = items.size(); --i >= 0;) {
            HistoryEntry item = items.get(i);
            if (item instanceof MessageEntry) {
                MessageEntry message = ((MessageEntry) item);
                if (id.equals(message.getAttUuid())) {
                    message.setAttProgress(progress);
                    notifyItemChanged(i);
                }
            }
        }
    }

    /** Refreshes the message in the list, optionally clearing its body.
     * @param id Receives the local message id.
     * @param deleteBody Receives true if current body must be deleted, false otherwise.
     */
    public final void resetMessageContent(String id, boolean deleteBody) {
        for (int i = items.size(); --i >= 0;) {
            HistoryEntry item = items.get(i);
            if (item instanceof MessageEntry) {
                MessageEntry entryMsg = (MessageEntry) item;
                if (id.equals(entryMsg.getUuid())) {
                    // A cleared body changes what the filter can match, which is why the search is
                    // repeated below when a query is active.
                    if (deleteBody) {
                        entryMsg.setBody(null);
                    }
                    notifyItemChanged(i);
                }
            }
        }
        if (!TextUtils.isEmpty(filterText)) {
            occurrenceFilter.filter(filterText);
        }
    }

    /** Updates the message status in the list.
     * @param status Receives the message status to be updated.
     * @param id Receives the local message id.
     */
    public final void updateMessageState(int status, String id) {
        for (int i = items.size(); --i >= 0;) {
            HistoryEntry item = items.get(i);
            if (item instanceof MessageEntry) {
                MessageEntry entryMsg = (MessageEntry) item;
                if (id.equals(entryMsg.getUuid())) {
                    // The stored status changes only while the entry is not in a final status. The
                    // body clearing and favorite reset below still apply to entries that are.
                    if (!entryMsg.isFinalStatus()) {
                            entryMsg.setStatus(status);
                    }
                    // statuses 8 and 9 mark deleted messages
                    if (status == 9) {
                        entryMsg.setBody("");
                    }
                    if (status == 9
                            || status == 8) {
                        item.setFavorite(false);
                    }
                    notifyItemChanged(i);
                }
            }
        }
       // Only status 9 changes the searchable text, by emptying the body, so only then is the
       // search repeated.
       if (status == 9 && !TextUtils.isEmpty(filterText)) {
            occurrenceFilter.filter(filterText);
        }
    }

    @Override
    public void onQueryChanged(String toBeHighlighted) {
        // Treats the argument as a URL. If the hyperlink setting is on, the user confirms a
        // warning and openUrl opens it; otherwise a dialog offers to open the security preferences
        // where the setting can be turned on.
        if (!TextUtils.isEmpty(toBeHighlighted)) {
            if (AppPreferences.getInstance().getBoolean
                    ("ApplicationSettings.hyperlinkEnabled", false)) {
                PinDialogs.showConfirmDialog(activity,
                        PrivateDroidApplication.getContext().getString(R.string.QTN_WARNING_DIALOG_TITLE),
                        PrivateDroidApplication.getContext().getString(R.string.OPEN_EXTERNAL_APPLICATION_IS_NOT_SAFE_DESCRIPTION),
                        () -> openUrl(this, toBeHighlighted));
            }
            else {
                ContactHistoryActivity activity = (ContactHistoryActivity)
                        this.activity;
                TextView alertText = (TextView) PinDialogs.showConfirmDialog(activity,
                        activity.getString(R.string.QTN_WARNING_DIALOG_TITLE),
                        this.activity.getString(R.string.ENABLE_HYPERLYNK_ALERT_BODY),
                        () -> showSecurityPreferences(this))
                        .findViewById(R.id.alert_text);
            }
        }
    }

    /** Loads an attachment thumbnail in the background and caches it. */
    private static final class ImageLoadTask extends AsyncTask<Void, Void, Boolean> {
        private final MediaItem attachment;
        /**
         * A weak reference, so a running load does not keep the ImageView or its activity from
         * being garbage collected; onPostExecute skips the update if the view is gone.
         */
        private final WeakReference<ImageView> imageViewRef;
        private Bitmap thumbnail;

        ImageLoadTask(ImageView imageView, MediaItem attachment) {
            this.imageViewRef = new WeakReference<>(imageView);
            this.attachment = attachment;
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            try {
                // Runs on a background thread. Any Throwable, including errors, is caught and
                // reported as failure so that onPostExecute shows the generic file icon.
                thumbnail = ThumbnailCache.getInstance().loadThumbnail(attachment);
            } catch (Throwable t) {
                t.printStackTrace();
                return false;
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            ImageView imageView = imageViewRef.get();
            if (imageView == null) return;

            if (success && thumbnail != null) {
                // Video thumbnails are scaled to 96 by 96 pixels before caching; other types are
                // cached at the size the cache returned.
                if (attachment.getMimeType().startsWith("video")) {
                    thumbnail = Bitmap.createScaledBitmap(thumbnail, 96, 96, false);
                }

                // Caching under the attachment prefix lets later binds of the same file take the
                // cached bitmap instead of starting another load.
                ThumbnailCache.getInstance().putBitmap(attachment.getPrefix(), thumbnail);
                imageView.setImageBitmap(thumbnail);
            } else {
                // Both a failed load and a null bitmap fall back to the theme's open-file icon.
                imageView.setImageResource(ThemeUtils.resolveAttribute(PrivateDroidApplication.getContext(), R.attr.ic_openfile));
            }
        }
    }

    /**
     * Exposes the search position so the caller can update the "n of m" display after stepping.
     */
    public final int getCurrentMatchIndex() {return currentMatchIndex;}

    @Override
    @SuppressLint("NewApi")
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        final ViewHolder vh = (ViewHolder) holder;
        int imgResource = -1;
        final HistoryEntry item = this.items.get(position);
        Date timestamp;
        // selectionHandler must already be set; the activated state is how a selected row looks
        // different.
        boolean isChecked = selectionHandler.isSelected(items.get(position));
        vh.itemView.setActivated(isChecked);
        // Holders are reused, so the reply box and both favorite icons are hidden first; the
        // direction branch at the end shows the right favorite icon again.
        vh.replyContainer.setVisibility(View.GONE);
        vh.favoriteRight.setVisibility(View.GONE);
        vh.favoriteLeft.setVisibility(View.GONE);
        if(item instanceof CallEntry) {
            timestamp = item.getDate();
            CallEntry callEntry = (CallEntry) item;
            // Types 1 and 2 show the formatted duration with different icons and type 3 the
            // missed-call text. Any other type sets no text, and imgResource stays -1.
            int type = callEntry.getCallType();
            switch (type) {
                case 1:
                    vh.contentText.setText(vh.outer().activity.getString(R.string.BB_TEXT_SETTINGS_LAST_CALL_DURATION) + " " +
                            vh.outer().durationFormat.format(callEntry.getDuration()));
                    imgResource = ThemeUtils.resolveAttribute(vh.outer().activity, R.attr.call_placed);
                    break;
                case 2:
                    vh.contentText.setText(vh.outer().activity.getString(R.string.BB_TEXT_SETTINGS_LAST_CALL_DURATION) + " " +
                            vh.outer().durationFormat.format(callEntry.getDuration()));
                    imgResource = ThemeUtils.resolveAttribute(vh.outer().activity, R.attr.call_received);
                    break;
                case 3:
                    vh.contentText.setText(R.string.QTN_MISSED_CALL_SMS_SUBJECT);
                    imgResource = ThemeUtils.resolveAttribute(vh.outer().activity, R.attr.call_missed);
                    break;
                default:
                    break;
            }
        } else {
            MessageEntry messageEntry2 = (MessageEntry) item;
            // Clears the foreground and italic style that an earlier bind of a deleted message may
            // have left on this reused view.
            vh.contentText.setForeground(null);
            vh.contentText.setTypeface(null, Typeface.NORMAL);
            // A reply preview appears only when the quoted text is non-empty; the quoted sender's
            // name is resolved through getDisplayName.
            if(!TextUtils.isEmpty(((MessageEntry)item).getReplyToMessage())) {
                String replyToAddress = ((MessageEntry)item).getReplyTo();
                vh.replyContainer.setVisibility(View.VISIBLE);
                vh.replyBody.setText((((MessageEntry)item).getReplyToMessage()));
                vh.replyContactName.setText(vh.outer().getDisplayName(replyToAddress, true));
            }

            final int status = ((MessageEntry) item).getStatus();

            // Only the status icon attribute is chosen here, except for deleted statuses, which
            // also hide the reply box and show italic deleted-message text.
            switch (status) {
                case 7:
                    imgResource = ThemeUtils.resolveAttribute(vh.outer().activity, R.attr.message_received);
                    break;
                case 9:
                case 8:
                    imgResource = ThemeUtils.resolveAttribute(vh.outer().activity, R.attr.message_remote_delete);
                    vh.replyContainer.setVisibility(View.GONE);
                    vh.contentText.setTypeface(null, Typeface.ITALIC);
                    vh.contentText.setText(R.string.MESSAGE_REMOTE_DELETE_INCOMING);
                    break;
                case 4:
                    imgResource = ThemeUtils.resolveAttribute(vh.outer().activity, R.attr.message_sending);
                    break;
                case 5:
                    imgResource = ThemeUtils.resolveAttribute(vh.outer().activity, R.attr.message_read);
                    break;
                case 1:
                    imgResource = ThemeUtils.resolveAttribute(vh.outer().activity, R.attr.message_incoming);
                    break;
                case 3:
                    imgResource = ThemeUtils.resolveAttribute(vh.outer().activity, R.attr.message_error);
                    break;
                case 6:
                    imgResource = ThemeUtils.resolveAttribute(vh.outer().activity, R.attr.message_queued);
                    break;
                default:
                    break;
            }
        if(!TextUtils.isEmpty(vh.outer().pendingHighlightId) && vh.outer().pendingHighlightId.equals(messageEntry2.getUuid())) {
                // Fades the row from half to full opacity over 3000 ms, then clears the id so only
                // this one bind flashes.
                Animation anim = new AlphaAnimation(0.5f, 1.0f);
                anim.setDuration(300 * 10);
                vh.itemView.startAnimation(anim);

                vh.outer().pendingHighlightId = null;
            }

            // A null body sends the row to the status-text branch near the end of the method
            // instead of showing content.
            final String messageBody = MessageHandler.getInstance().getMessageBodyIfUnread(messageEntry2.getUuid());

            timestamp = messageEntry2.getSendTimestamp();

            // An alarm is registered for an unread message only while the activity is resumed, so
            // rows bound in the background register nothing.
            if(messageEntry2.isUnread()) {
                if(vh.outer().activity.isResumed()) {
                    AlarmScheduler.registerMessageAlarm(vh.outer().activity,
                            messageEntry2.getUuid(), -1);
                }
            }
            if(messageBody != null) {
                // Placeholder and remote-delete texts are shown as they are; the delete texts also
                // hide the attachment area and decryption progress that a reused view may still
                // show.
                if (messageBody.equals(Message2.WAITING_FOR_OS7_TEXT)) {
                    vh.contentText.setText(messageBody);
                } else if (messageBody.equals(Message2.REMOTE_DELETE_INCOMING_TEXT)
                        || messageBody.equals(Message2.REMOTE_DELETE_OUTGOING_TEXT)) {
                    vh.uploadContainer.setVisibility(View.GONE);
                    vh.uploadExpiration.setVisibility(View.GONE);
                    vh.decryptionProgress.setVisibility(View.GONE);
                    vh.contentText.setText(messageBody);
                } else {
                    // Attachment rows read their file details from the transfer database by the
                    // attachment UUID. If no row is found or a column is missing, name and mime
                    // stay null, fileStatus 0 and createTime 0.
                    if (messageEntry2.getAttUuid() != null) {
                        long createTime = 0L;
                        int fileStatus = 0;
                        String performedOn = null, contact = null, name = null,
                                mime = null, messageId = null;

                        Cursor cursor = null;
                        try {
                            cursor = TransferDatabase.getInstance().queryByKey(messageEntry2.getAttUuid());
                             if(cursor.moveToFirst()) {
                                 cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
                                 messageId = cursor.getString(cursor.getColumnIndexOrThrow("downloaded_file_path"));
                                 mime = cursor.getString(cursor.getColumnIndexOrThrow("mime_type"));
                                 name = cursor.getString(cursor.getColumnIndexOrThrow("display_name"));
                                 performedOn = cursor.getString(cursor.getColumnIndexOrThrow("file_prefix"));
                                 contact = cursor.getString(cursor.getColumnIndexOrThrow("phone_number"));
                                 createTime = cursor.getLong(cursor.getColumnIndexOrThrow("timestamp"));
                                 fileStatus = cursor.getInt(cursor.getColumnIndexOrThrow("file_status"));
                                 fileStatus = cursor.getInt(cursor.getColumnIndexOrThrow("file_status"));
                             }
                        } catch (Exception e) {
                            // values not read keep their defaults
                        } finally {
                            // Closed in finally so the cursor is released whether or not reading
                            // succeeded.
                            if (cursor != null && !cursor.isClosed()) {
                                cursor.close();
                            }
                        }

                        // Builds the media item that ImageLoadTask uses if no cached thumbnail
                        // exists.
                        MediaItem att = new MediaItem(name, null, false, contact, performedOn, mime, messageId, new Date(createTime), -1, fileStatus);

                        String fileName = "";
                        long fileSize = 0;
                        try {
                            // The body is JSON with the file name and the encrypted size stored as
                            // a string. For {"image_name":"a.jpg","image_size_encrypted":"2048"}
                            // the text becomes "a.jpg" on one line and the formatted 2048 bytes in
                            // brackets below it; any parse error gives an empty name and size 0.
                            JSONObject json = new JSONObject(messageBody);
                            fileName = json.getString("image_name");
                            fileSize = Long.parseLong(json.getString("image_size_encrypted"));
                        } catch (Exception e) {
                            e.printStackTrace();
                            fileName = "";
                            fileSize = 0;
                        }

                        // A transfer counts as finished when the entry's progress has reached 100
                        // or the stored file status is 3.
                        boolean isFinished = messageEntry2.getAttProgress() == 100
                                || fileStatus == 3;

                        vh.contentText.setText(fileName
                                .concat("\n(")
                                .concat(NetworkUtils.formatSize(fileSize) + ")"));
                        vh.uploadContainer.setVisibility(View.VISIBLE);
                        vh.uploadExpiration.setVisibility(View.VISIBLE);

                        // While a thumbnail is loading, the pause icon and progress bar are shown
                        // whatever the transfer state.
                        if (AttachmentManager.getInstance().isThumbLoading(messageEntry2.getAttUuid())) {
                            vh.fileThumb.setImageResource(ThemeUtils.resolveAttribute(vh.outer().activity, R.attr.ic_pause));
                            vh.uploadProgress.setVisibility(View.VISIBLE);
                        } else {
                            if (isFinished) {
                                vh.uploadProgress.setVisibility(View.INVISIBLE);
                                // The thumbnail preference defaults to on. Previewable types use
                                // the cached bitmap or start a background load, and all other
                                // types get a type-specific icon.
                                if (AppPreferences.getInstance().getBoolean("ApplicationSettings.ThumbOnHistory", true)) {
                                    if (FileTypes.isPreviewable(mime)) {
                                        Bitmap cachedThumb = ThumbnailCache.getInstance().getBitmap(performedOn);
                                        if (cachedThumb == null) {
                                            ImageLoadTask task = new ImageLoadTask(vh.fileThumb, att);
                                            task.execute();
                                        } else {
                                            vh.fileThumb.setImageBitmap(cachedThumb);
                                        }
                                    } else {
                                        vh.fileThumb.setImageResource(FileTypes.getOpenFileIcon(mime));
                                    }
                                } else {
                                    vh.fileThumb.setImageResource(FileTypes.getOpenFileIcon(mime));
                                }
                            } else {
                                // Show appropriate click action icon
                                int iconRes = messageEntry2.isReceived()
                                        ? R.drawable.ic_download_background
                                        : ThemeUtils.resolveAttribute(vh.outer().activity, R.attr.ic_upload);
                                vh.fileThumb.setImageResource(iconRes);
                            }
                        }

                        // Sent files never show an expiry, and a tap on the thumbnail goes to the
                        // activity as action 1.
                        if(!messageEntry2.isReceived()) {
                            vh.uploadExpiration.setVisibility(View.GONE);
                            vh.uploadProgress.setIndeterminate(false);
                            vh.fileThumb.setEnabled(true);
                            vh.fileThumb.setOnClickListener(
                                    clickedView -> ViewHolder.onFirstFileAction(vh, messageEntry2, clickedView));
                        } else {
                            // For received files the adjusted timestamp decides the label: a
                            // future time shows "expires at" with dateTimeFormat, a negative value
                            // hides the label, and zero up to now shows the expired text.
                            if(messageEntry2.getAdjustedTimestamp() > Calendar.getInstance().getTimeInMillis()) {
                                vh.uploadExpiration.setVisibility(View.VISIBLE);
                                vh.uploadExpiration.setText(String.format(vh.outer().activity.getString(R.string.FILE_EXPIRES_AT),vh.outer().dateTimeFormat.format(new Date(messageEntry2.getAdjustedTimestamp()))));
                            } else if(messageEntry2.getAdjustedTimestamp() < 0){
                              vh.uploadExpiration.setVisibility(View.GONE);
                            }else {
                                vh.uploadExpiration.setVisibility(View.VISIBLE);
                                vh.uploadExpiration.setText(vh.outer().activity.getString(R.string.FILE_EXPIRED));
                            }
                            // Status 4 makes progress indeterminate and disables the thumbnail; in
                            // every other case the thumbnail shows the stored progress and a tap
                            // goes to the activity as action 2.
                            if(fileStatus == 4) {
                                vh.uploadProgress.setIndeterminate(true);
                                vh.fileThumb.setEnabled(false);
                            } else {
                                vh.uploadProgress.setIndeterminate(false);
                                vh.uploadProgress.setProgress(messageEntry2.getAttProgress());
                                vh.fileThumb.setEnabled(true);
                                vh.fileThumb.setOnClickListener(
                                        clickedView -> ViewHolder.onSecondFileAction(vh, messageEntry2, clickedView));
                            }
                        }
                    } else {
                        vh.uploadContainer.setVisibility(View.GONE);
                        vh.uploadExpiration.setVisibility(View.GONE);
                        vh.contentText.setText(messageBody);
                        vh.decryptionProgress.setVisibility(View.GONE);
                        // Links become clickable only when the entry is flagged as a hyperlink and
                        // the remote hyperlink preference is on (default off); UrlClickMethod
                        // handles the clicks.
                        if (messageEntry2.isHyperlink() && AppPreferences.getInstance().getBoolean("ApplicationSettings.remoteHyperlinkEnabled", false)) {
                            Linkify.addLinks(vh.contentText, Linkify.WEB_URLS);
                            UrlClickMethod movementMethod = UrlClickMethod.getInstance();
                            vh.contentText.setMovementMethod(movementMethod);
                            vh.contentText.setLinkTextColor(vh.outer().activity.getResources().getColor(R.color.green_modern));
                        }
                    }
                }
                // For this service-message MIME type a view in the activity itself, not in the
                // row, is hidden.
                if (((MessageEntry) item).getMimeType().equals("application/vnd.privatewave.service_message")) {
                    vh.outer().activity.findViewById(R.id
                            .contact_history_message_history_layout).setVisibility(View
                            .GONE);
                }

                final String toBeHighlighted = vh.outer().filterText;
                // Highlighting runs only for rows found by the last search, checked by the
                // holder's current position against matchedRowPositions, with the same word-start
                // pattern as the filter.
                if(toBeHighlighted != null && !toBeHighlighted.isEmpty() && vh.outer().matchedRowPositions.contains(vh.getAdapterPosition())){
                    TextView textView = vh.contentText;
                    // Matching runs on a lowercased copy while spans go on the original text, so
                    // offsets found in the copy are applied to the shown text.
                    String text = textView.getText().toString().toLowerCase();

                    SpannableString highlightedText = new SpannableString(textView.getText());

                    String lowerCaseQuery = vh.outer().filterText.toLowerCase().trim();
                    Pattern pattern = Pattern.compile("(?i)\\b" + Pattern.quote(lowerCaseQuery) + "[a-zA-Z]*");
                    Matcher matcher = pattern.matcher(text);

                    while(matcher.find()) {
                        int color = PrivateDroidApplication.getContext().getResources().getColor(R.color.color_circular_progress_modern);
                        BackgroundColorSpan backgroundColorSpan = new BackgroundColorSpan(color);
                        // Each match gets its own background span from start to end, so "cat cart"
                        // with query "ca" colors both words.
                        highlightedText.setSpan(backgroundColorSpan, matcher.start(), matcher.end(), SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE);
                        textView.setText(highlightedText, TextView.BufferType.SPANNABLE);
                    }
                }
            } else {
                vh.uploadContainer.setVisibility(View.GONE);
                vh.uploadExpiration.setVisibility(View.GONE);
                // With no body, the row shows a text for its status; deleted statuses also clear
                // the entry's favorite flag during this bind.
                switch (messageEntry2.getStatus()) {
                    case 1:
                        vh.contentText.setText(R.string.DROID_MESSAGE_TYPE_RECEIVED);
                        break;
                    case 9:
                    case 8:
                        vh.contentText.setText(R.string.MESSAGE_REMOTE_DELETE_INCOMING);
                        item.setFavorite(false);
                        break;
                    case 5:
                        vh.contentText.setText(R.string.DROID_MESSAGE_TYPE_READ);
                        break;
                    case 4:
                        vh.contentText.setText(R.string.DROID_MESSAGE_TYPE_SENDING);
                        break;
                    case 3:
                        vh.contentText.setText(R.string.DROID_MESSAGE_TYPE_SENDING_FAILED);
                        break;
                    default:
                        vh.contentText.setText(R.string.DROID_MESSAGE_TYPE_SENT);
                        break;
                }
                if (((MessageEntry) item).getMimeType().equals("application/vnd.privatewave.service_message")) {
                    vh.outer().activity.findViewById(R.id
                            .contact_history_message_history_layout).setVisibility(View
                            .GONE);
                }
            }
        }
        // Copies the current params into LinearLayout params so the margins can be changed without
        // touching the original object.
        ViewGroup.MarginLayoutParams lp = new LinearLayout.LayoutParams(vh.rowLayout.getLayoutParams());
        if(item.isReceived()) {
            vh.favoriteLeft.setVisibility(item.isFavorite() ? View.VISIBLE : View.GONE);
            vh.contentText.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_START);
            vh.leftIcon.setImageResource(imgResource);
            vh.leftTimestamp.setText(HistoryEntry.formatDate(timestamp));
            vh.rightLayout.setVisibility(View.GONE);
            vh.leftLayout.setVisibility(View.VISIBLE);
            // Received rows put endMargin on the left and startMargin on the right, and sent rows
            // the reverse. With startMargin 16 and endMargin 64, a received row gets 64 px on the
            // left and 16 on the right.
            lp.setMargins(vh.outer().endMargin, vh.outer().verticalMargin, vh.outer().startMargin, vh.outer().verticalMargin);
            vh.rowLayout.setLayoutParams(lp);
            vh.rowLayout.setBackgroundResource(ThemeUtils.resolveAttribute(PrivateDroidApplication.getContext(), R.attr.incoming_message_background));
            // In the modern theme the reply box takes the colour named for the opposite direction,
            // outgoing for received rows; the original theme uses one reply colour for both.
            if(ThemeUtils.isModernTheme()) {
                vh.replyContainer.setBackgroundResource(R.color.color_outgoing_message_background_modern);
            } else {
                vh.replyContainer.setBackgroundResource(R.color.color_reply_background_original);
            }
        } else {
            vh.favoriteRight.setVisibility(item.isFavorite() ? View.VISIBLE : View.GONE);
            vh.contentText.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_END);
            vh.rightIcon.setImageResource(imgResource);
            vh.rightTimestamp.setText(HistoryEntry.formatDate(timestamp));
            vh.leftLayout.setVisibility(View.GONE);
            vh.rightLayout.setVisibility(View.VISIBLE);
            lp.setMargins(vh.outer().startMargin, vh.outer().verticalMargin, vh.outer().endMargin, vh.outer().verticalMargin);
            vh.rowLayout.setLayoutParams(lp);
            vh.rowLayout.setBackgroundResource(ThemeUtils.resolveAttribute(PrivateDroidApplication.getContext(), R.attr.outgoing_message_background));
            if(ThemeUtils.isModernTheme()) {
                vh.replyContainer.setBackgroundResource(R.color.color_incoming_message_background_modern);
            } else {
                vh.replyContainer.setBackgroundResource(R.color.color_reply_background_original);
            }
        }
    }

    @Override
    public final long getItemId(int p) {
        // The position is the id, which matches setHasStableIds in the constructor.
        return p;
    }

    /**
     * Throws IndexOutOfBoundsException for a position outside the list.
     */
    public final HistoryEntry getItem(int position) { return this.items.get(position); }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
        View view = layoutInflater.inflate(this.layoutResId, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public final int getItemViewType(int p) {
        // Each position is its own view type, so RecyclerView reuses a pooled holder only for a
        // row at that same position.
        return p;
    }

    @Override
    public final int getItemCount() {
        return items.size();
    }

    @Override
    public final Filter getFilter() {
        // Always the same Filter, so every search request shares its state and filterText.
        return occurrenceFilter;
    }

    public final void setPendingHighlightId(String id) {
        // Consumed by the next bind of the message with this UUID, which flashes that row once.
        this.pendingHighlightId = id;
    }

    public final void setContactCallbacks(ContactCallbacks callbacks) {
        // The static attachment click helpers cast this to ContactHistoryActivity, so it must be
        // that activity for file taps to work.
        contactCallbacks = callbacks;
    }

    public final void setSelectionHandler(SelectionTracker handler) {
        // Must be set before any row is bound, since onBindViewHolder calls isSelected on it.
        selectionHandler = handler;
    }

    /**
     * @Description Open SecurityPreferencesFragment
     */
    public static void showSecurityPreferences(ContactHistoryAdapter adapter) {
        // Replaces the activity's whole content container with a new security preferences screen;
        // the transaction is not added to the back stack.
        FragmentTransaction transaction = adapter.activity.getSupportFragmentManager().beginTransaction();
        SecurityPreferencesFragment securityFragment = new SecurityPreferencesFragment();
        transaction.replace(android.R.id.content, securityFragment);
        transaction.commit();
    }

    /**
     * @Description Open a new activity for open an url
     */
    public static void openUrl(ContactHistoryAdapter adapter, String url) {
        // URLUtil.guessUrl adds a scheme to input that lacks one before the string is parsed into
        // the view intent.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(URLUtil.guessUrl(url)));
        try {
            adapter.activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log2.logAt(Level.INFO, e.getLocalizedMessage());
        }
    }
}
