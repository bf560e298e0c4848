/*
 * Backs the group chat history list by binding each chat message or group event into a row. Events
 * include a member added or removed, an admin change, and a group created or deleted. A row shows
 * the sender name, status icon, time, reply header, favourite mark and, for file messages, a
 * transfer thumbnail with progress and expiry. The owner feeds changes through the synchronized
 * add, remove and update methods, which notify the RecyclerView and in some cases re-run the text
 * search. The search is a Filter: its worker step collects matching row indices from a snapshot,
 * and its UI step stores them in a static list and a set, updates the activity's result counter
 * and scrolls. onBindViewHolder then highlights matches, nextMatch and previousMatch walk the
 * stored list, and file thumbnails come from a shared cache or are loaded on a background thread
 * by ImageLoadTask.
 */
package app.groupchat;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.Uri;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.BackgroundColorSpan;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.webkit.URLUtil;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.RecyclerView;

import app.chat.menu.ItemClickListener;
import app.config.ConfigStore;
import app.contacthistory.ItemKeyPair;
import app.contacthistory.ui.HistoryEntry;
import app.contacthistory.ui.SearchListener;
import app.context.AppPreferences;
import app.core.NetworkUtils;
import app.core.PinDialogs;
import app.core.ThemeUtils;
import app.core.UrlClickMethod;
import app.crash.SipSettingsHelper;
import app.listeners.ClickDispatcher2;
import app.listeners.MultiResultHandler;
import app.log.Log2;
import app.media.MediaItem;
import app.model.ChatMessage;
import app.model.Message2;
import app.model.Receipt;
import androidx.recyclerview.selection.ItemDetailsLookup;
import androidx.recyclerview.selection.SelectionTracker;
import app.storage.DatabaseManager;
import app.storage.PinManager;
import app.threads.AppThreads;
import app.thumbnail.ThumbnailCache;
import app.upload.AttachmentManager;
import app.upload.FileTypes;
import app.upload.TransferDatabase;
import app.upload.TransferRecord;
import app.wizard.callbacks.WizardClickListener;

import com.garvirio.android.PrivateDroidApplication;
import com.garvirio.android.activity.GroupChatActivity;
import com.garvirio.android.activity.preference.SecurityPreferencesFragment;
import com.garvirio.beta.R;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.logging.Level;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import zorg.platform.android.AndroidContact;

/**
 * A RecyclerView adapter that is also the list's Filterable source and a SearchListener whose
 * query text is opened as a link.
 */
public final class GroupChatAdapter extends RecyclerView.Adapter implements Filterable, SearchListener
{
//region parameters
    public static ArrayList<Integer> searchResultIndices;
    /**
     * Formats an incoming file's expiry time as day/month hours:minutes in the device locale, for
     * example 05/03 14:07.
     */
    private final SimpleDateFormat dateFormat;
    private final Filter searchFilter;
    /**
     * Raw list shared with the caller. Binding and searching cast every entry to Message2, so only
     * Message2 rows may be stored here; the mutating methods and the filter snapshot guard it with
     * this adapter's monitor.
     */
    private final ArrayList messages;
    /**
     * Holds the same row indices as searchResultIndices, kept as a set so each bind can test
     * membership without scanning the list.
     */
    private final HashSet<Integer> matchingPositions;
    private final int layoutResId;
    /**
     * Read once in the constructor; chooses the app database over the Android contacts for name
     * lookups in getDisplayName.
     */
    private final boolean useNewContacts;
    private final GroupChatActivity activity;
    private final Resources resources;
    /**
     * True while a filter pass runs between performFiltering and publishResults; nextMatch and
     * previousMatch return -1 while it is set.
     */
    private boolean searching;
    /**
     * Index into searchResultIndices of the match currently shown, or -1 when none has been
     * visited yet.
     */
    private int searchPosition;
    /**
     * Last query handed to the filter; applySearchFilter replays it after data changes and the
     * bind uses it to highlight words.
     */
    private String searchText;
    /**
     * Must be set with setSelectionHelper before the first bind, since onBindViewHolder calls
     * isSelected on it without a null check.
     */
    private SelectionTracker selectionHelper;
    /**
     * Receives file taps forwarded by the view holder's onFileOpen and onFileClick.
     */
    private ItemClickListener itemClickListener;
    /**
     * Receiver id of one message to flash on its next bind; cleared once the animation starts so
     * it plays a single time.
     */
    private String highlightedUuid;
    /**
     * Row margins in pixels, taken in the constructor from the modern or the classic theme
     * dimensions; onBindViewHolder mirrors them for incoming and outgoing rows.
     */
    private int startMarginModern;
    private int endMarginModern;
    private int verticalMarginModern;
    private SipSettingsHelper preferences;
//endregion


    public GroupChatAdapter(GroupChatActivity activity, int layoutResourceId, ArrayList<HistoryEntry> groupMessagesFormatted)
    {
        dateFormat = new SimpleDateFormat("dd/MM HH:mm", Locale.getDefault());
        searchPosition = -1;
        // performFiltering runs on the Filter's worker thread and publishResults on the UI thread,
        // so the work is split between collecting indices off the UI thread and touching views on
        // it.
        searchFilter = new Filter()
        {
            @Override
            protected FilterResults performFiltering(CharSequence constraint)
            {

                // Set first so the navigation methods refuse to move while indices are rebuilt;
                // the old position is reset to -1 because it may not fit the new results.
                searching    = true;
                setSearchPosition(-1);
                ArrayList<Integer> foundIndices = new ArrayList<>();
                ArrayList snapshot;
                // Copied under the adapter lock so the synchronized add, remove and update methods
                // cannot change the list while it is walked off the UI thread.
                synchronized (GroupChatAdapter.this)
                {
                    snapshot = new ArrayList(messages);
                }

                // Counts entries in snapshot order, so each collected index is the row position
                // the entry had when the copy was taken.
                int           indexBuilder = 0;
                String        messageText  = "";
                searchText = (constraint != null) ? constraint.toString() : "";
                // Queries shorter than two characters collect nothing; publishResults then shows
                // zero results and the rebind drops all highlights.
                if (searchText.length() >= 2)
                {
                    // The query is quoted so regex characters match literally. With the word
                    // boundary and trailing letters, the query he matches hello and Help but not
                    // the he inside the.
                    String pattern = searchText.toLowerCase().trim();

                    //create the regex which matches only words that start with the search text, case insensitive
                    Pattern matcherPattern = Pattern.compile("(?i)\\b" + Pattern.quote(pattern) + "[a-zA-Z]*");

                    for (Object entry : snapshot)
                    {
                        // File messages are searched by the display name of their transfer record;
                        // other messages by their text.
                        String contentId = ((Message2) entry).getContentId();
                        if (contentId != null)
                        {
                            TransferRecord transferRecord = TransferDatabase.getInstance().findTransfer(contentId);
                            if (transferRecord != null)
                            {
                                messageText = transferRecord.getDisplayName();
                            }
                        }
                        else
                        {
                            messageText = ((Message2) entry).getText();
                        }

                        if (!TextUtils.isEmpty(messageText))
                        {
                            Matcher matcher  = matcherPattern.matcher(messageText);

                            // Each find is another word hit in the same row; the contains check
                            // keeps the row index once, and indices stay in ascending order.
                            while (matcher.find())
                            {
                                if (!foundIndices.contains(indexBuilder))
                                {
                                    foundIndices.add(indexBuilder);
                                }
                            }
                        }

                        indexBuilder++;
                    }
                }

                FilterResults filterResults = new FilterResults();
                // The index list is handed over as the result; publishResults casts it back to an
                // integer list.
                filterResults.values = foundIndices;
                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results)
            {
                // The static list and the set are refilled together so the bind's highlighting and
                // the navigation methods agree.
                searchResultIndices.clear();
                matchingPositions.clear();
                if (results != null && results.values != null)
                {
                    searchResultIndices.addAll((ArrayList<Integer>) results.values);
                    matchingPositions.addAll(searchResultIndices);
                }
                LinearLayout textOcc = activity.findViewById(R.id.search_text_container_btn);
                TextView     occv    = activity.findViewById(R.id.searchTextOccurenceTxv);

                //show the occurrence container button only if more than one result was found for the search text
                textOcc.setVisibility(matchingPositions.size() > 1 ? View.VISIBLE : View.INVISIBLE);
                // A full refresh, so rows that gained or lost a match are rebound with or without
                // highlight spans.
                notifyDataSetChanged();

                int size = searchResultIndices.size();
                // Zero results leaves the scroll position alone; a single result scrolls straight
                // to its row.
                if (size == 0)
                {
                    occv.setText(activity.getString(R.string.RESULT_FOUND, 0));
                }
                else if (size == 1)
                {
                    occv.setText(activity.getString(R.string.RESULT_FOUND, 1));
                    RecyclerView recyclerView = activity.findViewById(R.id.groupHistory_recycle_view);
                    recyclerView.scrollToPosition(searchResultIndices.get(0));
                }
                else
                {
                    // With several results the view jumps to the last match and searchPosition
                    // points at it, so navigation starts from the newest row: only the up arrow is
                    // enabled. For 4 results the counter is formatted with 1 and 4, and
                    // searchPosition becomes 3.
                    activity.findViewById(R.id.arrow_down_next_occurrence_imgView).setEnabled(false);
                    activity.findViewById(R.id.arrow_up_previous_occurrence_imgView).setEnabled(true);
                    occv.setText(activity.getString(R.string.RESULTS_FOUND, 1, size));
                    RecyclerView recyclerView         = activity.findViewById(R.id.groupHistory_recycle_view);
                    int          lastOccurrenceIndex  = searchResultIndices.get(size - 1);
                    recyclerView.scrollToPosition(lastOccurrenceIndex);
                    setSearchPosition(size - 1);
                }

                // Cleared only after the new position is stored, so navigation resumes against the
                // fresh indices.
                searching = false;
            }
        };

        this.layoutResId = layoutResourceId;
        this.activity = activity;
        messages = groupMessagesFormatted;
        resources = PrivateDroidApplication.getContext().getResources();

        // The modern theme uses its own row margins; any other theme takes the group history
        // dimensions.
        if(ThemeUtils.isModernTheme())
        {
            startMarginModern = (int) PrivateDroidApplication.getContext().getResources().getDimension(R.dimen.single_row_start_margin_modern);
            endMarginModern = (int) PrivateDroidApplication.getContext().getResources().getDimension(R.dimen.single_row_end_margin_modern);
            verticalMarginModern = (int) PrivateDroidApplication.getContext().getResources().getDimension(R.dimen.single_row_vertical_margin_modern);
        }
        else
        {
            startMarginModern = (int) PrivateDroidApplication.getContext().getResources().getDimension(R.dimen.group_history_single_row_start_margin);
            endMarginModern = (int) PrivateDroidApplication.getContext().getResources().getDimension(R.dimen.group_history_single_row_end_margin);
            verticalMarginModern = (int) PrivateDroidApplication.getContext().getResources().getDimension(R.dimen.group_history_single_row_top_margin);
        }

        // Stable ids are declared, and getItemId supplies them from the row position.
        setHasStableIds(true);

        // searchResultIndices is static, so constructing an adapter replaces the list that every
        // instance and any other reader see.
        matchingPositions = new HashSet<>();
        searchResultIndices = new ArrayList<>();

        // The contact source is fixed here; a later settings change takes effect only in a new
        // adapter.
        useNewContacts = SipSettingsHelper.isRemoteAddressBook();
        preferences = SipSettingsHelper.getInstance();
    }

    //region navigation
    public static void openSecurityPreferences(GroupChatAdapter groupChatAdapter)
    {
        // Add preference fragment to the specified activity
        FragmentTransaction t = groupChatAdapter.activity.getSupportFragmentManager().beginTransaction();
        // Replaces whatever fills the activity's root content view with the security preferences
        // screen and commits at once.
        t.replace(android.R.id.content, new SecurityPreferencesFragment());
        t.commit();
    }

    public static void openLink(GroupChatAdapter groupChatAdapter, String link)
    {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // guessUrl completes a bare address such as example.org into a full URL before parsing, so
        // links without a scheme still resolve.
        intent.setData(Uri.parse(URLUtil.guessUrl(link)));
        try
        {
            // When no installed app handles the VIEW intent, the failure is only logged at INFO
            // and nothing is shown to the user.
            groupChatAdapter.activity.startActivity(intent);
        }
        catch (ActivityNotFoundException e)
        {
            Log2.logAt(Level.INFO, e.getLocalizedMessage());
        }
    }
    //endregion

    //region search
    private void applySearchFilter()
    {
        //if we have a search text to search on the dataset entries make a filter request to perform a search
        if (!TextUtils.isEmpty(searchText))
        {
            // Filtering is asynchronous; the new indices arrive later in publishResults.
            searchFilter.filter(searchText);
        }
    }

    @Override
    public final Filter getFilter()
    {
        return searchFilter;
    }

    /**
     * Returns an empty string for an empty number. The own number maps to the you label only when
     * isIncoming is true, and to an empty string otherwise. Any other number is looked up in the
     * source chosen by useNewContacts, falling back to the raw number when no name is found.
     */
    public final String getDisplayName(final String phoneNumber, boolean isIncoming)
    {
        if(TextUtils.isEmpty(phoneNumber))
        {
            return "";
        }

        String displayName = "";
        if(NetworkUtils.getOwnNumber().equals(phoneNumber))
        {
            if(isIncoming)
            {
                displayName = PrivateDroidApplication.getContext().getString(R.string.GROUP_CHAT_YOU_LABEL) ;
            }
        }
        else
        {
            if (useNewContacts)
            {
                displayName = DatabaseManager.getInstance().findNameByPhone(phoneNumber);
            }
            else
            {
                displayName = AndroidContact.fromNumber(phoneNumber).getDisplayName();
            }

            if (TextUtils.isEmpty(displayName))
            {
                displayName = phoneNumber;
            }
        }
        return displayName;
    }

    public final HistoryEntry getItem(final int i)
    {
        if (messages != null && messages.size() >= i - 1)
        {
            return (HistoryEntry)messages.get(i);
        }
        else
        {
            return null;
        }
    }

    /**
     * Positions serve as ids, so an entry's id follows its place in the list rather than the entry
     * itself.
     */
    @Override
    public final long getItemId(final int position)
    {
        return position;
    }

    /**
     * Moves one step forward in searchResultIndices and returns the row to scroll to, or -1 while
     * filtering or with no messages. The loop ends at searchPosition plus one but never past
     * messages.size() minus one; from -1 it starts at 0. With searchPosition 2 and 10 messages it
     * returns the fourth stored match.
     */
    public final int nextMatch()
    {
        if (searching)
        {
            return -1;
        }
        try
        {
            if (messages != null)
            {
                int size = messages.size();
                if (size > 0)
                {
                    int nextSearchPos = 0;
                    if (searchPosition != -1)
                    {
                        for (; nextSearchPos <= searchPosition; nextSearchPos++)
                        {
                            if (nextSearchPos + 1 > size - 1)
                            {
                                break;
                            }
                        }
                    }
                    searchPosition = nextSearchPos;

                    //go to the next position in the items found array with values
                    return searchResultIndices.get(nextSearchPos);
                }
                else
                {
                    return -1;
                }
            }
            else
            {
                return -1;
            }
        }
        catch (Exception e)
        {
            // An index beyond the result list, such as stepping past the last match, lands here:
            // the position is reset and -1 returned.
            searchPosition = -1;
            return -1;
        }
    }

    /**
     * Steps one place back: from searchPosition 3 the loop stops at 2, and from 0 it stays at 0.
     * With no position yet it starts at messages.size() minus one, which is then used as an index
     * into searchResultIndices.
     */
    public final int previousMatch()
    {
        if (searching)
        {
            return -1;
        }
        try
        {
            if (messages != null && messages.size() > 0)
            {
                int previousPosition   = searchPosition;
                int nextSearchPosition = messages.size() - 1;
                //if we already visited at least one item
                if (previousPosition != -1)
                {
                    //iterate down until we pass the previous already visited position
                    for (; nextSearchPosition >= previousPosition; nextSearchPosition--)
                    {
                        if (nextSearchPosition - 1 < 0)
                        {
                            break;
                        }
                    }
                }
                searchPosition = nextSearchPosition;

                //go to the previous position in the items found array with values
                return searchResultIndices.get(nextSearchPosition);
            }
            else
            {
                return -1;
            }
        }
        catch (Exception e)
        {
            // An out-of-range index into the result list resets the position so the next step
            // starts over.
            searchPosition = -1;
            return -1;
        }
    }
    //endregion

    public final synchronized void addMessage(HistoryEntry message)
    {
        // Entries of type 3 are logged with their receiver id as they arrive.
        if (message.getType() == 3)
        {
            Log2.logAt(Level.INFO, "MS_GR" + "  LIVEDATA notify new entry in the adapter message with uuid " + ((Message2) message).getReceiverId());
        }

        // Duplicates are detected by id alone, so an entry whose id is already listed is dropped
        // without any notification.
        boolean exists = false;
        for (Object m : messages)
        {
            if (((HistoryEntry) m).getId() == message.getId())
            {
                exists = true;
                break;
            }
        }

        //if the message does not already exists in the list add it and notify the adapter
        if (!exists)
        {
            // The entry is appended at the end and announced as a single insertion. The search is
            // not replayed here, so a new message joins the results only on the next filter pass.
            messages.add(message);
            notifyItemInserted(messages.size() - 1);
        }
    }

    /**
     * Removes every entry with the given id through the iterator, which allows removal during the
     * walk. It then replays the current search, because the indices of rows after the removed
     * entry shift down by one.
     */
    public final synchronized void removeMessage(long id)
    {
        for (Iterator<HistoryEntry> it = messages.iterator(); it.hasNext(); )
        {
            HistoryEntry messageInfo = it.next();
            if (messageInfo.getId() == id)
            {
                it.remove();
                notifyDataSetChanged();
            }
        }
        //apply the search filter
        applySearchFilter();
    }

    /**
     * Nulls the text of every message whose receiver id equals the given value, so on rebind that
     * row has no file block and shows a status placeholder. Every entry must be a Message2 with a
     * non-null receiver id.
     */
    public final synchronized void clearFileByUuid(String messageUuid)
    {
        for (int i = 0; i < messages.size(); i++)
        {
            Message2 message = (Message2) messages.get(i);

            if (message.getReceiverId().equals(messageUuid))
            {
                message.setText(null);
                notifyItemChanged(i);
            }
        }
        //apply the search filter
        applySearchFilter();
    }

    /**
     * Walks from the last row to the first and stores the value in every Message2 whose content id
     * equals uuid. The bind reads this count as transfer progress for incoming files, and reads
     * 100 as the sign to show the thumbnail.
     */
    public final synchronized void updateFileStatus(int retries, String uuid)
    {
        for (int i = messages.size(); --i >= 0; )
        {
            HistoryEntry messageInfo = (HistoryEntry) messages.get(i);
            if (messageInfo instanceof Message2 &&  uuid.equals(((Message2) messageInfo).getContentId()))
            {
                ((Message2) messageInfo).setRetryCount(retries);

                notifyItemChanged(i);
            }
        }
    }

    /**
     * A receipt matches an entry when its serial equals the entry id and its version equals the
     * entry type. The matched text is replaced with the receipt label, and the search is replayed
     * because the searchable text changed.
     */
    public final synchronized void updateMessageStatus(Receipt receipt)
    {
        for (int i = 0; i < messages.size(); i++)
        {
            HistoryEntry message = (HistoryEntry) messages.get(i);
            if (message.getId() == receipt.getSerial() && message.getType() == receipt.getVersion())
            {
                ((Message2) message).setText(receipt.getLabel());
                notifyItemChanged(i);
            }
        }

        //apply the search filter
        applySearchFilter();
    }

    /**
     * The query text is opened as a link. With the in-app hyperlink setting on, a warning
     * confirmation opens it through openLink; with it off, a dialog asks to enable hyperlinks and
     * passes the answer to a MultiResultHandler with code 5. Empty text does nothing.
     */
    @Override
    public final void onQueryChanged(String queryText)
    {
        if (TextUtils.isEmpty(queryText))
        {
            return;
        }

        if (AppPreferences.getInstance().getBoolean("ApplicationSettings.hyperlinkEnabled", false))
        {
            PinDialogs.showConfirmDialog(activity, PrivateDroidApplication.getContext().getString(R.string.QTN_WARNING_DIALOG_TITLE),
                    PrivateDroidApplication.getContext().getString(R.string.OPEN_EXTERNAL_APPLICATION_IS_NOT_SAFE_DESCRIPTION), () -> openLink(this, queryText));
        }
        else
        {
            TextView alertText = PinDialogs.showConfirmDialog(activity, activity.getString(R.string.QTN_WARNING_DIALOG_TITLE),
                    activity.getString(R.string.ENABLE_HYPERLYNK_ALERT_BODY), new MultiResultHandler(this, 5)).findViewById(R.id.alert_text);
        }
    }

    public final int getSearchPosition()
    {
        return searchPosition;
    }

    /**
     * Callers must pass an index inside searchResultIndices or -1; the navigation methods step
     * from this value.
     */
    public final void setSearchPosition(int searchPosition)
    {
        this.searchPosition = searchPosition;
    }

    /**
     * Set before the row is bound; the next bind of the message with this receiver id plays a
     * fade-in and clears the value.
     */
    public final void setHighlightedUuid(final String uuid)
    {
        highlightedUuid = uuid;
    }

    public final void setItemClickListener(ItemClickListener itemClickListener)
    {
        this.itemClickListener = itemClickListener;
    }

    public final void setSelectionHelper(SelectionTracker selectionHelper)
    {
        this.selectionHelper = selectionHelper;
    }

    /**
     * Matches on id and type, as updateMessageStatus does. A final entry keeps its status, but
     * statuses 8 and 9 still remove its favourite mark; only status 9 replays the search.
     */
    public final synchronized void updateMessageState(ChatMessage message)
    {
        for (int i = 0; i < messages.size(); i++)
        {
            HistoryEntry historyEntry = (HistoryEntry) messages.get(i);
            if (historyEntry.getId() == message.getMessageId() && historyEntry.getType() == message.getMessageType())
            {
                if (!((Message2) historyEntry).isFinal())
                {
                    ((Message2) historyEntry).setStatus(message.getStatus());
                }

                if (message.getStatus() == 9 || message.getStatus() == 8)
                {
                    //remotely deleted messages are no longer favorites
                    historyEntry.setFavorite(false);
                }
                notifyItemChanged(i);
            }
        }

        //re-run the search for remotely deleted messages
        if (message.getStatus() == 9)
        {
            applySearchFilter();
        }
    }

    /**
     * Builds a row in fixed stages. It sets a status icon, which a group event may override, then
     * runs the one-shot highlight, the expiry check and the reply header. Next come the event or
     * message body, the file block, search highlight and links, the side layout, and event and
     * final styling. Later stages overwrite what earlier ones set on the recycled views, so the
     * order matters.
     */
    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder abstractHolder, int position)
    {
        final MessageViewHolder holder = (MessageViewHolder) abstractHolder;
        final int serial = position;

        // Uses the bind position, while search highlighting further down uses the holder's adapter
        // position.
        HistoryEntry messageInfo = (HistoryEntry) messages.get(serial);
        // Selected rows are drawn in the activated state.
        boolean      selected    = selectionHelper.isSelected(messageInfo);

        String senderName = "";
        Message2 message =(Message2) messageInfo;
        // Only incoming rows get a sender name; outgoing rows get an empty one, so a recycled view
        // shows no stale name.
        if(message.isIncoming())
        {
            senderName =  getDisplayName(message.getDisplayText(), false);
        }
        holder.senderNameText.setText(senderName) ;

        holder.itemView.setActivated(selected);

        // Stays -1 when neither switch below matches the message.
        int headerImageRes = -1;

        //message receipt status icon
        switch (message.getStatus())
        {
            // Statuses 2 and 6 share the queued icon, and 8 and 9 share the remote-delete icon;
            // each icon is a theme attribute resolved to a resource.
            case 1:
                headerImageRes = ThemeUtils.resolveAttribute(PrivateDroidApplication.getContext(), R.attr.message_incoming);
                break;
            case 2:
            case 6:
                headerImageRes = ThemeUtils.resolveAttribute(PrivateDroidApplication.getContext(), R.attr.message_queued);
                break;
            case 3:
                headerImageRes = ThemeUtils.resolveAttribute(PrivateDroidApplication.getContext(), R.attr.message_error);
                break;
            case 4:
                headerImageRes = ThemeUtils.resolveAttribute(PrivateDroidApplication.getContext(), R.attr.message_sending);
                break;
            case 5:
                headerImageRes = ThemeUtils.resolveAttribute(PrivateDroidApplication.getContext(), R.attr.message_read);
                break;
            case 7:
                headerImageRes = ThemeUtils.resolveAttribute(PrivateDroidApplication.getContext(), R.attr.message_received);
                break;
            case 8:
            case 9:
                headerImageRes = ThemeUtils.resolveAttribute(PrivateDroidApplication.getContext(), R.attr.message_remote_delete);
                break;
        }
        //icons according to the content type
        String contentType = message.getContentType();
        // Group events replace the status icon chosen above with an event icon; ordinary messages
        // keep the status icon.
        switch(contentType)
        {
            case "application/vnd.privatewave.message_group_user_left":
            case "application/vnd.privatewave.message_group_deleted_person":
                headerImageRes = ThemeUtils.resolveAttribute(PrivateDroidApplication.getContext(), R.attr.groupchat_remove_user);
                break;

            case "application/vnd.privatewave.message_group_Admin_changed":
                headerImageRes = ThemeUtils.resolveAttribute(PrivateDroidApplication.getContext(), R.attr.groupchat_admin_changed);
                break;

            case "application/vnd.privatewave.message_group_server_deleted":
            case "application/vnd.privatewave.message_groupchat_deleted":
            case "application/vnd.privatewave.message_group_user_deleted_from_server":
                headerImageRes = ThemeUtils.resolveAttribute(PrivateDroidApplication.getContext(), R.attr.groupchat_deleted);
                break;

            case "application/vnd.privatewave.message_group_added_person":
                headerImageRes = ThemeUtils.resolveAttribute(PrivateDroidApplication.getContext(), R.attr.groupchat_contact_added);
                break;

            case "application/vnd.privatewave.message_group_created":
                headerImageRes = ThemeUtils.resolveAttribute(PrivateDroidApplication.getContext(), R.attr.groupchat_created);
                break;
        }

        // The fade from half to full opacity lasts 3000 ms; the field is cleared here so later
        // rebinds of the row do not repeat it.
        if (!TextUtils.isEmpty(highlightedUuid) && highlightedUuid.equals(message.getReceiverId()))
        {
            View             v         = holder.itemView;
            AlphaAnimation animation = new AlphaAnimation(0.5F, 1.0F);
            animation.setDuration(3000L);
            v.startAnimation(animation);
            highlightedUuid = null;
        }

        String text = message.getText();
        boolean messageExpired = false;
        try 
        {
            // Expiry applies when it is enabled in the configuration or when no PIN is set. Any
            // exception in this check leaves the message unexpired.
            if (ConfigStore.isMessageExpiryEnabled() || !PinManager.getInstance().hasPin())
            { 
                //the message expires a configured number of minutes after it was read, unless it is still sending
                if (message.getStatus() != 4
                        && message.getReadAt() != null)
                {
                    // Calendar field 12 is Calendar.MINUTE. A message read at 10:00 with 30 expiry
                    // minutes counts as expired from just after 10:30.
                    Calendar expirationTime = Calendar.getInstance();
                    if (message.getReadAt() != null) 
                    {
                        expirationTime.setTime(message.getReadAt());
                    }
                    expirationTime.add(12, ConfigStore.getMessageExpiryMinutes());//minutes
                    messageExpired = Calendar.getInstance().after(expirationTime);
                }
            }
        } 
        catch (Exception e) 
        {
            //treat the message as not expired
        }


        // The text is also cleared in the model, so later binds and searches see no text and the
        // row falls through to a status placeholder.
        if (messageExpired) 
        {
            text = null;
            message.setText(null);
        }

        //region reply to header
        holder.replyContainer.setVisibility(View.GONE);

        // A reply header shows when the conversation id is set. Its body comes from the sender id,
        // and its name from resolving the conversation id, with the own number shown as the you
        // label.
        if (!TextUtils.isEmpty(message.getConversationId()))
        {
            holder.replyContainer.setVisibility(View.VISIBLE);

            holder.replyBodyText.setText(message.getSenderId());

            String displayName = message.getConversationId();
            holder.replyContactName.setText(getDisplayName(displayName, true));
        }
        //endregion

        if (message.isIncoming())
        {
            // Status icon and time go to the left column for incoming rows and the right column
            // for outgoing rows; the unused column is hidden further down.
            holder.statusLeftImage.setImageResource(headerImageRes);
            holder.timeLeftText.setText(HistoryEntry.formatDate(message.getCreatedAt()));
        }
        else
        {
            holder.statusRightImage.setImageResource(headerImageRes);
            holder.timeRightText.setText(HistoryEntry.formatDate(message.getCreatedAt()));
        }

        // Group events get a generated sentence. Any other content type shows the raw text, which
        // the file branch below may still replace.
        switch (contentType)
        {
            case "application/vnd.privatewave.message_group_user_left":
                holder.messageBodyText.setText(message.isIncoming() ?
                        String.format(resources.getString(R.string.GROUP_CHAT_USER_LEFT_GROUP), getDisplayName(message.getDisplayText(), false) )
                        : resources.getString(R.string.GROUP_CHAT_YOU_LEFT_THE_GROUP));
                break;

            case "application/vnd.privatewave.message_group_deleted_person":
                String deletedContact = "";
                // The message text carries the removed member's number; an empty text leaves the
                // body empty. Incoming events tell the viewer whether they themselves were
                // removed.
                if(!TextUtils.isEmpty(message.getText()))
                {
                    String phoneNumber = message.getText();

                    if(message.isIncoming())
                    {
                        if(phoneNumber.equals(NetworkUtils.getOwnNumber()))
                        {
                            deletedContact = resources.getString(R.string.GROUP_CHAT_ADMIN_REMOVED_YOU);
                        }
                        else
                        {
                            deletedContact = String.format(resources.getString(R.string.GROUP_CHAT_ADMIN_REMOVED_CONTACT),
                                    getDisplayName(phoneNumber, false));
                        }
                    }
                    else
                    {
                        deletedContact = String.format(resources.getString(R.string.GROUP_CHAT_YOU_REMOVED_CONTACT),
                                getDisplayName(phoneNumber, false));
                    }
                }
                holder.messageBodyText.setText(deletedContact);
                break;

            case "application/vnd.privatewave.message_group_Admin_changed":
                String newAdminString = "";
                // Same pattern for an admin change: the text holds the new admin's number, and an
                // incoming event naming the own number says you are now admin.
                if(!TextUtils.isEmpty(message.getText()))
                {
                    String phoneNumber = message.getText();
                    if(message.isIncoming())
                    {
                        if(phoneNumber.equals(NetworkUtils.getOwnNumber()))
                        {
                            newAdminString = resources.getString(R.string.GROUP_CHAT_YOU_ARE_NOW_ADMIN);
                        }
                        else
                        {
                            newAdminString = String.format(resources.getString(R.string.GROUP_CHAT_NEW_ADMIN),
                                    getDisplayName(phoneNumber, false));
                        }
                    }
                    else
                    {
                        newAdminString =  String.format(resources.getString(R.string.GROUP_CHAT_YOU_CHANGED_ADMIN),
                                getDisplayName(phoneNumber, false));
                    }
                }
                holder.messageBodyText.setText(newAdminString);
                break;

            case "application/vnd.privatewave.message_group_server_deleted":
                holder.messageBodyText.setText(R.string.GROUP_CHAT_ADMIN_REMOVED_FROM_SERVER);
                break;

            case "application/vnd.privatewave.message_groupchat_deleted":
                holder.messageBodyText.setText(message.isIncoming() ? resources.getString(R.string.GROUP_CHAT_ADMIN_REMOVED_GROUP) : resources.getString(R.string.GROUP_CHAT_YOU_REMOVED_GROUP));
                break;

            case "application/vnd.privatewave.message_group_added_person":
                String addedContacts = "";
                if(!TextUtils.isEmpty(message.getText()))
                {
                    // The text is a comma-separated list of numbers. Incoming names are joined
                    // with commas, the own number is left out and switches to the added-you
                    // sentence. Outgoing names are joined with a comma and space, and the last two
                    // characters are cut, so 111,222 becomes Ann, Bob.
                    String phoneNumbers[] = message.getText().split(",");
                    StringBuilder builder = new StringBuilder();

                    if(message.isIncoming())
                    {
                        boolean youWereAdded = false;
                        for (String phoneNumber : phoneNumbers)
                        {
                            if(phoneNumber.equals(NetworkUtils.getOwnNumber()))
                            {
                                youWereAdded = true;
                            }
                            else
                            {
                                builder.append(getDisplayName(phoneNumber, false));
                                builder.append(",");
                            }
                        }
                        if(youWereAdded)
                        {
                            addedContacts =  String.format(resources.getString(R.string.GROUP_CHAT_ADMIN_ADDED_YOU_NOTIF), builder);
                        }
                        else
                        {
                            addedContacts = String.format(resources.getString(R.string.GROUP_CHAT_ADMIN_ADDED_CONTACT_NOTIF), builder);
                        }
                    }
                    else
                    {
                        for (String phoneNumber : phoneNumbers)
                        {
                            builder.append(getDisplayName(phoneNumber, false));
                            builder.append(", ");
                        }

                        String removeLastChar = builder.toString();
                        removeLastChar = removeLastChar.substring(0, removeLastChar.length() - 2);
                        addedContacts = String.format(resources.getString(R.string.GROUP_CHAT_YOU_ADDED_CONTACT_NOTIF), removeLastChar);
                    }
                }
                holder.messageBodyText.setText(addedContacts);
                break;

            case "application/vnd.privatewave.message_group_user_deleted_from_server":
                JSONObject obj;
                try
                {
                    // The text is JSON with a contacts array, and only its first number is named.
                    // An empty array or unparsable text leaves the body text unset in this stage.
                    obj = new JSONObject(message.getText());
                    JSONArray contacArray = obj.getJSONArray("contacts");
                    if (contacArray.length() > 0)
                    {
                        String youRemovedNotification = String.format(resources.getString(R.string.GROUP_CHAT_USER_REMOVED_FROM_SERVER),
                                getDisplayName(contacArray.getString(0), false));
                        holder.messageBodyText.setText(youRemovedNotification);
                    }
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                }
                break;

            case "application/vnd.privatewave.message_group_created":
                // The incoming sentence reuses the sender name already on the holder. Both forms
                // append the thread id in double quotes, for example You created the group "Team".
                String groupCreatorName = message.isIncoming() ? String.format(resources.getString(R.string.GROUP_CHAT_CREATED_NOTIFICATION), holder.senderNameText.getText()).concat(" ").concat("\"").concat((message.getThreadId())).concat("\"")
                        : resources.getString(R.string.GROUP_CHAT_YOU_CREATED_GROUP).concat(" ").concat("\"").concat(message.getThreadId()).concat("\"");

                holder.messageBodyText.setText(groupCreatorName);
                break;

            default:
                holder.messageBodyText.setText(text);
        }

        // File and progress views are reset to hidden before the checks below make some of them
        // visible again.
        holder.decryptionProgress.setVisibility(View.GONE);
        holder.uploadContainer.setVisibility(View.INVISIBLE);
        holder.expirationText.setVisibility(View.GONE);

        // Null text means no content; the body then shows a status placeholder in the else branch
        // further down.
        if (text != null)
        {
            // The waiting text skips the file and remote-delete handling but still goes through
            // search highlighting and linking.
            if (!text.equals(app.messaging2.Message2.WAITING_FOR_OS7_TEXT))
            {
                // Remote-deleted messages show only the deletion text, with no file block.
                if (text.equals(app.messaging2.Message2.REMOTE_DELETE_INCOMING_TEXT)
                        || text.equals(app.messaging2.Message2.REMOTE_DELETE_OUTGOING_TEXT))
                {
                    holder.uploadContainer.setVisibility(View.GONE);
                    holder.expirationText.setVisibility(View.GONE);
                    holder.decryptionProgress.setVisibility(View.GONE);
                    holder.messageBodyText.setText(text);
                }
                else if (message.getContentId() != null)
                {
                    // Messages with a content id are file transfers; their details come from the
                    // transfer database row keyed by that id.
                    Cursor       cursor        = null;

                    String           mimeType = null;
                    String           displayName = null;
                    String           filePrefix = null;
                    String           phoneNumber = null;
                    long             timeStamp = 0;
                    String           downloadedFilePath = null;
                    int              fileStatus = 0;
                    try
                    {
                        // Only the first row is read. If the query fails or a column is missing,
                        // the values read so far are kept and the rest stay null or 0; the cursor
                        // is closed in finally either way.
                        cursor = TransferDatabase.getInstance().queryByKey(message.getContentId());

                        if (cursor.moveToFirst())
                        {
                            cursor.getLong(cursor.getColumnIndexOrThrow("_id"));

                            downloadedFilePath = cursor.getString(cursor.getColumnIndexOrThrow("downloaded_file_path"));

                            mimeType = cursor.getString(cursor.getColumnIndexOrThrow("mime_type"));
                            displayName = cursor.getString(cursor.getColumnIndexOrThrow("display_name"));
                            filePrefix = cursor.getString(cursor.getColumnIndexOrThrow("file_prefix"));
                            phoneNumber = cursor.getString(cursor.getColumnIndexOrThrow("phone_number"));
                            timeStamp = cursor.getLong(cursor.getColumnIndexOrThrow("timestamp"));
                            fileStatus = cursor.getInt(cursor.getColumnIndexOrThrow("file_status"));
                            cursor.getInt(cursor.getColumnIndexOrThrow("file_size"));
                        }
                    }
                    catch (Exception e)
                    {
                        //keep the values read so far
                    }
                    finally
                    {
                        if (cursor != null && !cursor.isClosed())
                        {
                            cursor.close();
                        }
                    }

                    // Bundles the transfer details for the background thumbnail loader.
                    MediaItem mediaItem = new MediaItem(displayName, null, false, phoneNumber,filePrefix,
                            mimeType, downloadedFilePath, new Date(timeStamp), -1L, fileStatus);

                    String fileName = "";
                    long fileSizeValue = 0;
                    try
                    {
                        // A file message's text is JSON carrying image_name and
                        // image_size_encrypted, the size stored as a string. On any parse failure
                        // the body shows an empty name and size 0.
                        JSONObject json = new JSONObject(text);
                        fileName = json.getString("image_name");
                        String tempFileSize = json.getString("image_size_encrypted");
                        fileSizeValue = Long.parseLong(tempFileSize);
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                        fileSizeValue = 0;
                        fileName = "";
                    }


                    // display uploading file name after text
                    holder.messageBodyText.setText(fileName.concat("\n(")
                            .concat(NetworkUtils.formatSize(fileSizeValue) +")"));

                    holder.uploadContainer.setVisibility(View.VISIBLE);
                    holder.expirationText.setVisibility(View.VISIBLE);

                    // retry count 100 or file status 3: show the thumbnail instead of a transfer icon
                    boolean noUploadedSignal = message.getRetryCount() == 100 || fileStatus == 3;

                    // A thumbnail still loading shows the pause icon with the progress bar. A
                    // finished transfer shows a preview or file-type icon; an unfinished one shows
                    // the download or upload icon by direction.
                    if (AttachmentManager.getInstance().isThumbLoading(message.getContentId()))
                    {
                        holder.uploadProgress.setVisibility(View.VISIBLE);
                        holder.fileThumb.setImageResource(ThemeUtils.resolveAttribute(PrivateDroidApplication.getContext(), R.attr.ic_pause));
                    }
                    else if (noUploadedSignal)
                    {
                        holder.uploadProgress.setVisibility(View.INVISIBLE);
                        if (AppPreferences.getInstance().getBoolean("ApplicationSettings.ThumbOnHistory", true))
                        {
                            // Previewable types use the bitmap cached under the file prefix, or
                            // start an ImageLoadTask that fills the view when the load completes.
                            // The preview setting counts as on when it is absent.
                            if (FileTypes.isPreviewable(mimeType))
                            {
                                Bitmap bitmap = ThumbnailCache.getInstance().getBitmap(filePrefix);
                                if (bitmap == null)
                                {
                                    AppThreads.getInstance().submit(new ImageLoadTask(holder.fileThumb, mediaItem));
                                }
                                else
                                {
                                    holder.fileThumb.setImageBitmap(bitmap);
                                }
                            }
                            else
                            {
                                holder.fileThumb.setImageResource(FileTypes.getOpenFileIcon(mimeType));
                            }
                        }
                        else
                        {
                            holder.fileThumb.setImageResource(FileTypes.getOpenFileIcon(mimeType));
                        }
                    }
                    else
                    {
                        holder.fileThumb.setImageResource(message.isIncoming() ? R.drawable.ic_download_background
                                : ThemeUtils.resolveAttribute(PrivateDroidApplication.getContext(), R.attr.ic_upload));
                    }

                    // Outgoing files show no expiry line. Their thumb is clickable with tag 0, and
                    // taps go to a WizardClickListener with code 1.
                    if (!message.isIncoming())
                    {
                        holder.expirationText.setVisibility(View.GONE);
                        holder.uploadProgress.setIndeterminate(false);
                        holder.fileThumb.setEnabled(true);
                        holder.fileThumb.setTag(0);
                        holder.fileThumb.setOnClickListener(new WizardClickListener(1, holder, message));
                    }
                    else
                    {
                        //check if the timeStamp is before expiration time
                        if (message.getSentAt() > Calendar.getInstance().getTimeInMillis())
                        {
                            // For incoming files sentAt holds the expiry time in milliseconds. A
                            // future value shows expires at in the dd/MM HH:mm format, a negative
                            // one hides the line, and any other value shows the expired text.
                            holder.expirationText.setVisibility(View.VISIBLE);
                            holder.expirationText.setText(String.format(PrivateDroidApplication.getContext().getString(R.string.FILE_EXPIRES_AT),
                                    this.dateFormat.format(new Date(message.getSentAt()))));
                        }
                        else if (message.getSentAt() < 0)
                        {
                            //ignore
                            holder.expirationText.setVisibility(View.GONE);
                        }
                        else
                        {
                            holder.expirationText.setVisibility(View.VISIBLE);
                            holder.expirationText.setText(PrivateDroidApplication.getContext().getString(R.string.FILE_EXPIRED));
                        }

                        // File status 4 shows an endless progress bar and disables the thumb.
                        // Otherwise the bar shows the retry count, tag 1 marks the thumb, and taps
                        // go to a ClickDispatcher2 with code 6.
                        if (fileStatus == 4)
                        {
                            holder.uploadProgress.setIndeterminate(true);
                            holder.fileThumb.setEnabled(false);
                        }
                        else
                        {
                            holder.uploadProgress.setIndeterminate(false);
                            //the retry count holds the transfer progress
                            holder.uploadProgress.setProgress(message.getRetryCount());
                            holder.fileThumb.setEnabled(true);
                            holder.fileThumb.setTag(1);
                            holder.fileThumb.setOnClickListener(new ClickDispatcher2(6, holder, message));
                        }
                    }
                }
                else
                {
                    // Text messages without a content id hide the file block entirely.
                    holder.uploadContainer.setVisibility(View.GONE);
                }
            }

            // Highlighting applies when a query is active and this row's adapter position is in
            // the result set. The filter's word pattern then runs on the lowercased body text
            // shown now, so generated event sentences are matched as displayed.
            String          searchText      = this.searchText;
            final int       pos             = holder.getAdapterPosition();
            if (searchText != null && !searchText.isEmpty() && matchingPositions.contains(pos))
            {
                TextView    tv       = holder.messageBodyText;
                String      text2    = tv.getText().toString().toLowerCase();
                SpannableString  ss       = new SpannableString(tv.getText());

                //create the regex which matches only words that start with the search text, case insensitive
                Pattern matcherPattern = Pattern.compile("(?i)\\b" + Pattern.quote(this.searchText.toLowerCase().trim()) + "[a-zA-Z]*");
                Matcher matcher  = matcherPattern.matcher(text2);

                while (matcher.find())
                {
                    // Each hit gets its own background span, and the spannable replaces the body
                    // text so the spans show.
                    BackgroundColorSpan backgroundSpan = new BackgroundColorSpan(
                            PrivateDroidApplication.getContext().getResources().getColor(R.color.color_circular_progress_modern));
                    ss.setSpan(backgroundSpan, matcher.start(), matcher.end(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    tv.setText(ss, TextView.BufferType.SPANNABLE);
                }
            }


            // Web links become clickable only when the message is hidden and remote hyperlinks are
            // enabled; taps then go to the shared UrlClickMethod.
            if (message.isHidden() && AppPreferences.getInstance().getBoolean(
                    "ApplicationSettings.remoteHyperlinkEnabled", false))
            {
                Linkify.addLinks(holder.messageBodyText, Linkify.WEB_URLS);
                UrlClickMethod urlClickMethod = UrlClickMethod.getInstance();
                holder.messageBodyText.setMovementMethod(urlClickMethod);
            }
        }
        else
        {
            // Rows without text get a status placeholder, except created, deleted-group and
            // user-left events, which keep their generated sentence. Statuses 8 and 9 also drop
            // the favourite mark on the model.
            if(!message.getContentType().equals("application/vnd.privatewave.message_group_created") &&
                    !message.getContentType().equals("application/vnd.privatewave.message_groupchat_deleted") &&
                    !message.getContentType().equals("application/vnd.privatewave.message_group_user_left"))
            {
                switch (message.getStatus())
                {
                    case 1:
                        holder.messageBodyText.setText(R.string.DROID_MESSAGE_TYPE_RECEIVED);
                        break;
                    case 3:
                        holder.messageBodyText.setText(R.string.DROID_MESSAGE_TYPE_SENDING_FAILED);
                        break;
                    case 4:
                        holder.messageBodyText.setText(R.string.DROID_MESSAGE_TYPE_SENDING);
                        break;
                    case 5:
                        holder.messageBodyText.setText(R.string.DROID_MESSAGE_TYPE_READ);
                        break;
                    case 8:
                    case 9:
                        holder.messageBodyText.setText(R.string.MESSAGE_REMOTE_DELETE_INCOMING);
                        message.setFavorite(false);
                        break;
                    default:
                        holder.messageBodyText.setText(R.string.DROID_MESSAGE_TYPE_SENT);
                        break;
                }
            }

        }
        
        // New params are copied from the current ones on each bind, so margins set for a previous
        // message on this recycled view are replaced.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(holder.rowLayout.getLayoutParams());

        if (message.isIncoming())
        {
            holder.senderNameText.setVisibility(View.VISIBLE);
            holder.messageBodyText.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_START);
            holder.favoriteLeftIcon.setVisibility(message.isFavorite() ? View.VISIBLE : View.GONE);
            holder.rightLayout.setVisibility(View.GONE);
            holder.leftLayout.setVisibility(View.VISIBLE);

            // Incoming rows put the end margin on the left and the start margin on the right;
            // outgoing rows below use the reverse order.
            params.setMargins(endMarginModern,verticalMarginModern,startMarginModern,verticalMarginModern);

            holder.rowLayout.setLayoutParams(params);
            holder.rowLayout.setBackgroundResource(ThemeUtils.resolveAttribute(PrivateDroidApplication.getContext(), R.attr.incoming_message_background));

            if(ThemeUtils.isModernTheme())
            {
                holder.replyContainer.setBackgroundResource(R.drawable.incoming_message_reply_modern);
            }
            else
            {
                holder.replyContainer.setBackgroundResource(R.color.color_reply_background_original);
            }

        }
        else
        {
            holder.senderNameText.setVisibility(View.GONE);
            holder.messageBodyText.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_END);
            holder.favoriteRightIcon.setVisibility(message.isFavorite() ? View.VISIBLE : View.GONE);
            holder.leftLayout.setVisibility(View.GONE);
            holder.rightLayout.setVisibility(View.VISIBLE);

            params.setMargins(startMarginModern,verticalMarginModern,endMarginModern,verticalMarginModern);

            holder.rowLayout.setLayoutParams(params);
            holder.rowLayout.setBackgroundResource(ThemeUtils.resolveAttribute(PrivateDroidApplication.getContext(), R.attr.outgoing_message_background));

            if (ThemeUtils.isModernTheme())
            {
                holder.replyContainer.setBackgroundResource(R.drawable.outgoing_message_reply_modern);
            }
            else
            {
                holder.replyContainer.setBackgroundResource(R.color.color_reply_background_original);
            }
        }

        // Group events are centred in italics with no sender name, overriding the side alignment
        // set above. Other rows reset the foreground and typeface, which a recycled event row may
        // have changed.
        switch (message.getContentType())
        {
            case "application/vnd.privatewave.message_group_user_left":
            case "application/vnd.privatewave.message_group_deleted_person":
            case "application/vnd.privatewave.message_group_Admin_changed":
            case "application/vnd.privatewave.message_group_server_deleted":
            case "application/vnd.privatewave.message_groupchat_deleted":
            case "application/vnd.privatewave.message_group_added_person":
            case "application/vnd.privatewave.message_group_user_deleted_from_server":
            case "application/vnd.privatewave.message_group_created":
                holder.messageBodyText.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                holder.senderNameText.setVisibility(View.GONE);
                holder.messageBodyText.setTypeface(null, Typeface.ITALIC);
                break;
            default:
                holder.messageBodyText.setForeground(null);
                holder.messageBodyText.setTypeface(null, Typeface.NORMAL);
        }

        // Final messages are shown in italics with the reply header hidden, whatever the earlier
        // stages set.
        if (message.isFinal())
        {
            holder.messageBodyText.setTypeface(null, Typeface.NORMAL);
            holder.messageBodyText.setTypeface(null, Typeface.ITALIC);
            holder.replyContainer.setVisibility(View.GONE);
        }

        holder.messageBodyText.setLinkTextColor(activity.getResources().getColor(R.color.green_modern));
    }

    /**
     * Every row uses the one layout given to the constructor. viewType is ignored, and incoming
     * versus outgoing is handled in the bind by switching visibility.
     */
    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent,
                                    @SuppressWarnings("UnusedParameters") final int viewType)
    {
        final View view = LayoutInflater.from(parent.getContext())
                .inflate(layoutResId, parent, false);
        return new MessageViewHolder(view);
    }

    @Override
    public final int getItemCount()
    {
        return this.messages.size();
    }

    /**
     * Holds the row's views, looked up once per inflated view so binds do not search the tree
     * again. It is an inner class, so it reaches the adapter's list and click listener.
     */
    public final class MessageViewHolder extends RecyclerView.ViewHolder 
    {
         ConstraintLayout   rowLayout;
         TextView        senderNameText;
         TextView        messageBodyText;
         ImageView       statusLeftImage;
         ImageView       statusRightImage;
         TextView        timeLeftText;
         TextView        timeRightText;
         LinearLayout    leftLayout;
         LinearLayout    rightLayout;

         RelativeLayout  uploadContainer;
         ImageView       fileThumb;
         TextView        expirationText;
         ProgressBar     uploadProgress;
         ProgressBar     decryptionProgress;
         TextView           replyContactName;
        TextView        replyBodyText;
        CardView        replyContainer;
        ImageView       favoriteLeftIcon;
        ImageView       favoriteRightIcon;

        /**
         * Constructor.
         *
         * @param view The inflated view container
         */
        public MessageViewHolder(View view) 
        {
            super(view);

            rowLayout =  view.findViewById(R.id.group_chat_single_row_layout);
            senderNameText = view.findViewById(R.id.messageSenderName_txv);
            messageBodyText = view.findViewById(R.id.messageBody_Txv);
            statusLeftImage = view.findViewById(R.id.messageStatus_left_imgv);
            statusRightImage = view.findViewById(R.id.messageStatus_right_imgv);
            timeLeftText = view.findViewById(R.id.messageTimeStamp_left_txv);
            timeRightText = view.findViewById(R.id.messageTimeStamp_right_txv);
            leftLayout = view.findViewById(R.id.single_row_left_layout);
            rightLayout = view.findViewById(R.id.single_row_right_layout);
            uploadContainer = view.findViewById(R.id.contact_history_upload_container_fl);
            fileThumb = view.findViewById(R.id.contact_history_file_thumb);
            expirationText = view.findViewById(R.id.contact_history_upload_expiration_tv);
            uploadProgress = view.findViewById(R.id.contact_history_upload_pb);
            decryptionProgress = view.findViewById(R.id.decryption_progress_bar);
            this.replyContactName = view.findViewById(R.id.replyToContactName);
            this.replyBodyText = view.findViewById(R.id.replyToMessageBody);
            this.replyContainer = view.findViewById(R.id.replyMessageContainer);
            this.favoriteLeftIcon = view.findViewById(R.id.favorite_icon_imgview_left);
            this.favoriteRightIcon = view.findViewById(R.id.favorite_icon_imgview_right);
        }

        /**
         * Gives the selection library the row's adapter position paired with its entry. The
         * position must be valid, since it indexes the list directly.
         */
        public final ItemDetailsLookup.ItemDetails getSelectionInfo() 
        {
            return new ItemKeyPair(getAdapterPosition(), (HistoryEntry) messages.get(getAdapterPosition()));
        }

        /**
         * Forwards file taps to the listener set with setItemClickListener, which must be set
         * before the first tap.
         */
        public static void onFileOpen(MessageViewHolder messageViewHolder,Message2 message,View view)
        {
            messageViewHolder.outerAdapter().itemClickListener.onItemClicked(view, message);
        }

        /**
         * Same forwarding as onFileOpen; both pass the tapped view and the row's message.
         */
        public static void onFileClick(MessageViewHolder messageViewHolder,Message2 message,View view)
        {
            messageViewHolder.outerAdapter().itemClickListener.onItemClicked(view, message);
        }

        /**
         * Lets the static helpers reach the enclosing adapter through a holder instance.
         */
        private GroupChatAdapter outerAdapter()
        {
            return GroupChatAdapter.this;
        }
    }

    /**
     * Loads one thumbnail off the UI thread and applies it on the main thread. The view is held
     * weakly, so a queued task does not keep a discarded row alive; if the view was collected, the
     * result is dropped.
     */
    private static final class ImageLoadTask implements Callable
    {
        private final WeakReference<ImageView> imageViewRef;
        private final MediaItem fileInfo;

        private Bitmap thumbnail;

        ImageLoadTask(ImageView iv, MediaItem fileInfo)
        {
            imageViewRef = new WeakReference<ImageView>(iv);
            this.fileInfo = fileInfo;
        }

        @Override
        public final Object call() throws Exception
        {
            try
            {
                ThumbnailCache cache = ThumbnailCache.getInstance();
                // The load runs on the calling worker; only the cache insert and the view update
                // happen in the posted block.
                thumbnail = cache.loadThumbnail(fileInfo);
                AppThreads.getInstance().getMainHandler().post(() ->
                {
                    ImageView iv = imageViewRef.get();
                    if (iv != null)
                    {
                        if (thumbnail != null)
                        {
                            // Video thumbnails are scaled to 96 by 96 pixels before caching under
                            // the file prefix, so the next bind of any row with that prefix uses
                            // the cached bitmap.
                            if (fileInfo.getMimeType().startsWith("video"))
                            {
                                thumbnail = Bitmap.createScaledBitmap(thumbnail, 96, 96, false);
                            }
                            ThumbnailCache.getInstance().putBitmap(fileInfo.getPrefix(), thumbnail);
                            iv.setImageBitmap(thumbnail);
                        }
                        else
                        {
                            // A failed load shows the generic open-file icon and caches nothing,
                            // so the next bind tries again.
                            iv.setImageResource(ThemeUtils.resolveAttribute(PrivateDroidApplication.getContext(), R.attr.ic_openfile));
                        }
                    }
                });
            }
            catch (Throwable e)
            {
                // Any throwable is printed and swallowed, and the call returns null in every case.
                e.printStackTrace();
            }
            return null;
        }
    }
}
