/*
 * Shows one history list of either calls or messages plus group chats, with row selection,
 * deletion, calling and a way into each contact's history. A HistoryLoader AsyncTask reads cursors
 * from HistoryCache off the main thread, sorts the rows and passes them to updateEntries.
 * updateEntries refills in place the single entries list that the adapter and the key provider
 * both read, rebuilds the key position map and flips the empty-view switcher. Reloads start from
 * onResume and from the cache, change, long-click and time callbacks. The cache listener lives
 * from onResume to onPause, while EventBus registration lasts from onCreate to onDestroy.
 */
package app.contactpicker;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.core.ActionType;
import app.core.CallOptions;
import app.core.NetworkChangeEvent;
import app.core.ThemeUtils;
import app.call2.CallHandler;
import app.contacthistory.ui.CallEntry;
import app.contacthistory.ui.HistoryCache;
import app.contacthistory.ui.HistoryEntry;
import app.contacthistory.ui.HistoryListener;
import app.contacthistory.ui.HistoryRow;
import app.contacthistory.ui.MessageEntry;
import app.crash.SipSettingsHelper;
import app.dialog.NotificationHelper;
import app.invite.NetworkMonitor;
import app.listeners.EntriesObserver;
import app.log.Log2;
import app.model.Message2;
import app.storage.UnreadEventsStore;
import app.viewmodel.HistoryClearViewModel;

import calls.CallMenuListener;

import com.garvirio.android.activity.BaseFragmentActivity;
import com.garvirio.android.activity.ContactSelectorActivity;
import com.garvirio.android.activity.FavoriteMessagesActivity;
import com.garvirio.android.activity.GroupChatActivity;
import com.garvirio.beta.R;
import com.garvirio.mvp_Improved.history.ContactHistoryActivity;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import events.ChangeEvent;
import events.ChangeListener;
import events.ToggleEvent;

import app.info.AppInfo;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;
import java.util.logging.Level;

import net.sqlcipher.Cursor;

import org.greenrobot.eventbus.ThreadMode;

import pin.PinManager;

import actionsheet.ActionItem;
import actionsheet.ActionSheet;

import androidx.recyclerview.selection.DefaultSelectionTracker;
import androidx.recyclerview.selection.SelectionTracker;
import androidx.recyclerview.selection.StorageStrategy;

//--------------------------------------------------------------------------------------------------

public class GlobalHistoryFragment extends Fragment implements ChangeListener, HistoryListener, Selectable {


    public static final int NO_FLAGS = 0;
    /**
     * Formats a call duration, passed in milliseconds, as minutes and seconds only. For example,
     * 125000 ms prints "02:05" in a time zone with a whole-hour offset. Durations of an hour or
     * more wrap because hours are not printed. SimpleDateFormat is not thread-safe, and this
     * shared instance is only used from onBindViewHolder on the main thread.
     */
    private static final SimpleDateFormat TIMER_FORMAT = new SimpleDateFormat("mm:ss", Locale.getDefault());

    /**
     * Looked up in onActivityCreated and stays null if the fragment had no view at that point.
     */
    private RecyclerView recyclerView;
    /**
     * Scoped to this fragment through ViewModelProvider(this), so it survives configuration
     * changes. confirmDelete calls its clearHistory.
     */
    private HistoryClearViewModel viewModel;
    /**
     * Its flags pick the empty-list text and, together with the app edition, decide how a call row
     * is dialled.
     */
    private final SipSettingsHelper featureFlags = SipSettingsHelper.getInstance();
    /**
     * One list instance shared by reference with the adapter and the HistoryKeyProvider. Only
     * updateEntries changes it, always in place, because assigning a new list would cut both of
     * them off from the data.
     */
    final ArrayList<HistoryRow> entries = new ArrayList<>();
    /**
     * Created in onActivityCreated. Network events and updateEntries use it to trigger rebinding.
     */
    private HistoryAdapter adapter;
    /**
     * Turns selection keys into adapter positions, so its map must be rebuilt whenever entries
     * changes.
     */
    private HistoryKeyProvider selectionProvider;
    /**
     * Holds only the most recently started load. Each loadEntries call overwrites it, so onPause
     * cancels just that latest task.
     */
    private AsyncTask loadTask;
    /**
     * Set once in onCreateView, then read by the menu, the loader, row click handling and binding.
     */
    HistoryKind historyType;

    /**
     * Attached to the view model's result LiveData in onActivityCreated, scoped to the view
     * lifecycle owner.
     */
    private final EntriesObserver entriesObserver = new EntriesObserver(this, 6);

    /**
     * Built in onActivityCreated with string keys. The adapter reads it during binding to mark
     * selected rows, and getSelectionTracker exposes it to helper classes.
     */
    DefaultSelectionTracker selectionTracker;
    androidx.appcompat.view.ActionMode actionMode;

    //----------------------------------------------------------------------------------------------

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // A fragment created without arguments shows call history. Otherwise the kind comes from
        // the serializable "type" argument. If that key is absent, historyType becomes null and
        // the loader takes its message-and-group branch.
        if (getArguments() == null) {
            historyType = HistoryKind.CALL_HISTORY;

        } else {
            historyType = (HistoryKind) getArguments().getSerializable("type");
        }

        // Only inflates the layout here. All view wiring waits for onActivityCreated, when
        // getView() returns this root.
        View root = inflater.inflate(R.layout.global_message_history, container, false);

        return root;
    }

    /**
     * Wires the list once the view exists: layout manager, animator, divider, adapter, view model
     * observer and selection tracker. The adapter must exist before the tracker, because
     * setSelectionTracker is called on it afterwards. The adapter and the key provider get the
     * same entries list, so one refill serves both.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (getView() != null) {
            recyclerView = getView().findViewById(R.id.global_history_recycle_view);
            LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
            recyclerView.setLayoutManager(linearLayoutManager);
            recyclerView.setItemAnimator(new DefaultItemAnimator());
            TextView emptyView = getView().findViewById(R.id.global_history_empty_view);

            // The empty-state text depends on two feature flags. When both flags are off, no
            // branch matches and the layout's own text stays.
            if (featureFlags.isHistoryLogEnabled() && featureFlags.isMessagingEnabled()) {
                emptyView.setText(R.string.DROID_EVENT_LOG_EMPTY_MESSAGE);

            } else if (featureFlags.isHistoryLogEnabled() && !featureFlags.isMessagingEnabled()) {
                emptyView.setText(R.string.DROID_CALL_LOG_EMPTY_MESSAGE);

            } else if (!featureFlags.isHistoryLogEnabled() && featureFlags.isMessagingEnabled()) {
                emptyView.setText(R.string.DROID_HISTORY_LOG_DISABLED_EMPTY_MESSAGE);
            }
            adapter = new HistoryAdapter(entries);
            // Passes this fragment as the listener. The view holder later casts it back to
            // GlobalHistoryFragment to reach onRowClicked.
            adapter.setClickListener(this);
            recyclerView.setAdapter(adapter);

            DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(recyclerView.getContext(),
                    DividerItemDecoration.VERTICAL);
            recyclerView.addItemDecoration(dividerItemDecoration);

            // Passing this fragment as the owner gives the same view model instance on later calls
            // while the fragment lives.
            ViewModelProvider viewModelProvider = new ViewModelProvider(this);
            viewModel = viewModelProvider.get(HistoryClearViewModel.class);
            // init receives historyType before the observer is attached, so the result LiveData is
            // set up for the kind shown here.
            viewModel.init(historyType);

            viewModel.getResult().observe(getViewLifecycleOwner(), entriesObserver);

            // Shares the entries list with the adapter. Its position map is first filled when
            // updateEntries calls buildPositionMap.
            selectionProvider = new HistoryKeyProvider(entries);

            // "my-selection-id" names this selection in saved instance state. String storage
            // matches the String keys built in onBindViewHolder from a phone number or timestamp
            // plus a one-digit suffix.
            selectionTracker = new SelectionTracker.Builder<>(
                    "my-selection-id",
                    recyclerView,
                    selectionProvider,
                    new RecyclerSelectionMapper(recyclerView),
                    StorageStrategy.createStringStorage()
            ).build();

            // Set after the tracker is built, so rows bound from here on get their activated
            // state.
            adapter.setSelectionTracker(selectionTracker);

            // The callback gets the fragment so it can reach the tracker through
            // getSelectionTracker.
            final CallLogSelectionCallback observer = new CallLogSelectionCallback(this);
            selectionTracker.addObserver(observer);
        }
    }

    /**
     * Static accessor for helper classes. It returns null until onActivityCreated has run with a
     * view.
     */
    static DefaultSelectionTracker getSelectionTracker(GlobalHistoryFragment fragment) {
        return fragment.selectionTracker;
    }

    //----------------------------------------------------------------------------------------------

    @Override
    public void onStart() {

        super.onStart();
    }

    @Override
    public void onStop() {

        super.onStop();
    }

    //----------------------------------------------------------------------------------------------

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Pairs with unregister in onDestroy, so network-change events still arrive while the
        // fragment is stopped but not yet destroyed.
        EventBus.getDefault().register(this);
    }

    //----------------------------------------------------------------------------------------------

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Only called because setHasOptionsMenu(true) is set in onResume.
        inflater.inflate(R.menu.call_log_menu, menu);
    }

    //----------------------------------------------------------------------------------------------

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // The compose-new-message item is removed only when the list shows call history. Any other
        // kind keeps the full menu.
        if (historyType == HistoryKind.CALL_HISTORY) {
            menu.removeItem(R.id.contact_history_compose_new_message);
        }
    }

    //----------------------------------------------------------------------------------------------

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void refreshLayoutIfNetworkChanged(NetworkChangeEvent event) {
        // Rebinds every row so the presence icons follow the current NetworkMonitor state. The
        // adapter is still null if an event arrives before onActivityCreated.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    //----------------------------------------------------------------------------------------------

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

    }

    //----------------------------------------------------------------------------------------------

    @Override
    public void onDestroy() {
        super.onDestroy();
        // removeListener from cache
        HistoryCache.getInstance().removeListener(this);

        // Balances the register call in onCreate. EventBus keeps subscribers registered until this
        // call removes them.
        EventBus.getDefault().unregister(this);

    }

    //----------------------------------------------------------------------------------------------

    @Override
    public void onResume() {

        super.onResume();
        // Turned on at each resume. onCreateOptionsMenu and onPrepareOptionsMenu depend on it.
        setHasOptionsMenu(true);

        // Cache callbacks are limited to the resumed period by this add and the remove in onPause.
        // The immediate load then picks up any changes made while paused.
        HistoryCache.getInstance().addListener(this);
        loadEntries();

    }

    @Override
    public void onToggle(ToggleEvent event) {

    }

    //----------------------------------------------------------------------------------------------

    @Override
    public void onPause() {
        // removeListener from cache
        HistoryCache.getInstance().removeListener(this);

        super.onPause();

        // Cancelling means AsyncTask calls onCancelled instead of onPostExecute for that task, so
        // its result never reaches updateEntries after the pause.
        if (loadTask != null) {
            loadTask.cancel(true);
        }
    }

    //----------------------------------------------------------------------------------------------

    private void loadEntries() {

        // execute() runs on AsyncTask's serial executor. Overlapping reloads therefore run one
        // after another, and each one that is not cancelled ends in its own updateEntries call.
        loadTask = new HistoryLoader(this, historyType).execute();

    }

    //----------------------------------------------------------------------------------------------

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Returns false for every item, including the ones it handles. It does nothing when the
        // fragment is not attached to an activity.
        if (getActivity() != null) {
            final int itemId = item.getItemId();

            if (itemId == R.id.call_log_menu_delete) {
                LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(
                        Context.LAYOUT_INFLATER_SERVICE);
                // The checkbox layout is inflated for both kinds but only placed in the dialog for
                // message history. It is still passed to the positive-button listener in both
                // cases.
                final View layout = inflater.inflate(R.layout.alert_with_check_box_layout, null);

                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(),
                        R.style.DefaultAlertDialogTheme);
                if (historyType == HistoryKind.MESSAGE_HISTORY) {
                    builder.setTitle(R.string.DELETE_MESSAGE_HISTORY_CONFIRMATION_TEXT);
                    builder.setView(layout);
                } else {
                    builder.setTitle(R.string.DELETE_CALL_HISTORY_CONFIRMATION_TEXT);
                }

                builder.setNegativeButton(android.R.string.no, new DismissDialogListener(0));
                builder.setPositiveButton(android.R.string.yes,
                        new DialogActionListener(0, layout, this));
                // The negative and positive listeners both get 0 as their first argument. The
                // positive one also gets the layout and this fragment.
                final AlertDialog dialog = builder.create();
                dialog.show();

            } else if (itemId == R.id.contact_history_compose_new_message) {
                // Shows a toast first, then opens the contact selector with COMPOSE_NEW_MESSAGE as
                // its action type.
                Toast.makeText(getActivity(), R.string.DROID_NEW_MESSAGE_HEADER,
                        Toast.LENGTH_SHORT).show();
                Activity activity = getActivity();

                Intent sendIntent = new Intent(activity, ContactSelectorActivity.class);
                sendIntent.putExtra("actionType", ActionType.COMPOSE_NEW_MESSAGE);
                activity.startActivity(sendIntent);

            } else if (itemId == R.id.action_important_messages) {
                // Opens the favorite messages screen through an explicit class intent on the
                // fragment's context.
                Intent intent = new Intent();
                intent.setClass(getContext(), FavoriteMessagesActivity.class);
                startActivity(intent);
            }
        }
        return false;
    }

    //----------------------------------------------------------------------------------------------

    public static void confirmDelete(GlobalHistoryFragment fragment, View dialogView,
                                     final DialogInterface dialog) {
        // Reads the checkbox from the dialog layout. If the layout has no view with that id,
        // clearHistory gets false. The view model does the clearing, then the dialog is dismissed.
        CheckBox check = dialogView.findViewById(R.id.checkbox);
        fragment.viewModel.clearHistory(check != null && check.isChecked());
        dialog.dismiss();
    }

    //----------------------------------------------------------------------------------------------

    /**
     * Replaces the shown entries with the loaded ones.
     */

    static void updateEntries(final GlobalHistoryFragment fragment,
                              final ArrayList<HistoryRow> result) {

        // Clears and refills in place, so the adapter and key provider, which hold this same list,
        // see the new rows. The position map is rebuilt before notifying, so selection lookups
        // match the new order during rebinding.
        fragment.entries.clear();
        fragment.entries.addAll(result);
        fragment.selectionProvider.buildPositionMap();
        fragment.adapter.notifyDataSetChanged();

        // An empty result, such as after history is cleared, sends the switcher towards the empty
        // view.
        boolean hasEntries = result.size() > 0;

        // The switcher is found through the activity. Nothing happens if the fragment is detached
        // or the activity has no view with that id.
        if (null != fragment.getActivity()) {
            ViewSwitcher emptyViewSwitcher = fragment.getActivity().findViewById(R.id.globalHistorySwitcher);
            if (null != emptyViewSwitcher) {
                // showNext is called only when the wanted view is the next one, so repeated
                // updates never flip the switcher back. For example, with rows loaded and the
                // empty view showing, the next view is the list, so it advances to the list. A
                // second load with rows then finds the empty view next and does nothing.
                if (hasEntries) {
                    if (emptyViewSwitcher.getNextView().getId() == R.id.global_history_recycle_view)
                        emptyViewSwitcher.showNext();
                } else {
                    if (emptyViewSwitcher.getNextView().getId() == R.id.global_history_empty_view)
                        emptyViewSwitcher.showNext();
                }
            }
        }
    }

    //----------------------------------------------------------------------------------------------

    @Override
    public void onItemAction(int action, String data) {


    }

    //----------------------------------------------------------------------------------------------

    @Override
    public void onItemLongClick(int position, String data) {
        // A long click only reloads the list. Selecting rows is left to the selection tracker.
        loadEntries();
    }

    //----------------------------------------------------------------------------------------------

    //-- ChangeListener Implementation ---------------------------------------------------------------

    @Override
    public void onChange(ChangeEvent event) {
        // Every change event causes a full reload rather than a targeted update.
        loadEntries();
    }

    //----------------------------------------------------------------------------------------------

    private void openHistory(HistoryEntry entry) {
        // Chooses the target screen from the entry's own type, not the fragment's kind. Message
        // and call entries open ContactHistoryActivity with number and name. Group entries open
        // GroupChatActivity with thread id and timestamp.
        Intent intent = null;

        // getType() is treated as one-based: type 1 selects the first HistoryKind constant. A type
        // of 0, or one larger than the number of constants, throws ArrayIndexOutOfBoundsException.
        switch (HistoryKind.values()[entry.getType() - 1]) {

            case MESSAGE_HISTORY:
                intent = new Intent(getActivity(), ContactHistoryActivity.class);
                // The extra carries the fragment's kind, not the entry's.
                intent.putExtra("HISTORY_TYPE", historyType);
                MessageEntry messageEntry = (MessageEntry) entry;
                intent.putExtra("PHONE_NUMBER", messageEntry.getPhoneNumber());
                intent.putExtra("CONTACT_NAME", messageEntry.getContactName());
                break;

            case CALL_HISTORY:
                intent = new Intent(getActivity(), ContactHistoryActivity.class);
                intent.putExtra("HISTORY_TYPE", historyType);
                CallEntry callEntry = (CallEntry) entry;
                intent.putExtra("PHONE_NUMBER", callEntry.getPhoneNumber());
                intent.putExtra("CONTACT_NAME", callEntry.getContactName());
                break;
            // Group entries are cast to Message2, so group rows must be built as Message2
            // instances.
            case GROUP:
                intent = new Intent(getActivity(), GroupChatActivity.class);
                Message2 message = (Message2) entry;
                intent.putExtra("name", message.getThreadId());
                intent.putExtra("id", message.getTimestamp());
                break;
        }

        startActivity(intent);
    }

    //----------------------------------------------------------------------------------------------

    /**
     * Called on data refresh.
     */
    @Override
    public void onHistoryChanged() {

        // Called by HistoryCache while this fragment is registered, from onResume until onPause.
        loadEntries();
    }

    //----------------------------------------------------------------------------------------------

    @Override
    public void onEntryAdded(HistoryEntry entry) {

        // The added entry is not inserted directly. The whole list is reloaded and re-sorted.
        loadEntries();
    }

    //----------------------------------------------------------------------------------------------

    @Override
    public void onSearchOpened() {

    }

    //----------------------------------------------------------------------------------------------

    @Override
    public void onSearchClosed() {

    }

    //----------------------------------------------------------------------------------------------

    @Override
    public void onTextChanged(String query, boolean showResult) {

    }

    //----------------------------------------------------------------------------------------------

    @Override
    public void onTimeSelected(long timeInMillis) {
        // The chosen time is not passed on. The reload uses the same cache filters as every other
        // load.
        loadEntries();
    }

    //----------------------------------------------------------------------------------------------

    public void onRowClicked(int position, View view) {

        // Reads the row through the adapter's list, which is the same list as entries. The
        // position comes from getAdapterPosition in the view holder.
        HistoryEntry entry = adapter.items.get(position).getEntry();
        // Every call started from this method uses the plain CALL option.
        CallOptions callOptions = CallOptions.CALL;

        switch (view.getId()) {
            // Tapping the row body calls the number for call history, and opens the conversation
            // for message or group history. The separate history icon always opens the history
            // screen.
            case R.id.global_history_single_row_clickable_view:

                // Call on single item click
                if (historyType == HistoryKind.CALL_HISTORY) {

                    String callNumber = ((CallEntry) entry).getPhoneNumber();

                    if (entry instanceof CallEntry) {
                        // The host is cast to BaseFragmentActivity for ensureCallPermissions. A
                        // host of another type would throw ClassCastException here.
                        BaseFragmentActivity activity = (BaseFragmentActivity) getActivity();
                        if (activity != null) {

                            // The edition string and the multilevel-security flag decide between
                            // dialling at once and offering a two-item action sheet. For example,
                            // edition "ProfessionalDemo" always dials directly. Any other edition
                            // dials directly only when multilevel security is not supported, and
                            // gets the sheet when it is.
                            String edition = AppInfo.getInstance().getEdition();
                            if (edition.equalsIgnoreCase("Professional") ||
                                    edition.equalsIgnoreCase("ProfessionalDemo") ||
                                    !featureFlags.isMultilevelSecuritySupported()) {

                                // The call starts only if ensureCallPermissions reports true.
                                // Otherwise the tap does nothing more here.
                                if (activity.ensureCallPermissions()) {

                                    CallHandler.getInstance().callPhoneNumber(
                                            callNumber, getActivity(), ActionType.MAKE_CALL, callOptions);
                                }
                            } else {

                                // Two action items with ids 1 and 2 and themed icons.
                                // CallMenuListener gets the activity and the number, and handles
                                // whichever item is chosen. The sheet is anchored to the tapped
                                // view.
                                ActionSheet popup = new ActionSheet(getActivity());
                                popup.addItem(new ActionItem(1,
                                        ThemeUtils.resolveAttribute(getActivity(), R.attr.three_ways_action_call)));
                                popup.addItem(new ActionItem(2,
                                        ThemeUtils.resolveAttribute(getActivity(), R.attr.action_call)));
                                popup.setOnItemSelectListener(new CallMenuListener(activity, callNumber));
                                popup.build();
                                popup.show(view);
                            }
                        }

                    } else {
                        MessageEntry messageEntry = (MessageEntry) entry;

                        String mimetype = messageEntry.getMimeType();

                        if (!mimetype
                                .equals("application/vnd.privatewave.service_message")) {

                            CallHandler.getInstance().callPhoneNumber(callNumber, getActivity(),
                                    ActionType.MAKE_CALL, callOptions);
                        }
                    }
                }

                // Runs after the call branch and separately from it. For message and group kinds,
                // a row tap opens history instead of calling.
                if (historyType == HistoryKind.MESSAGE_HISTORY || historyType == HistoryKind.GROUP) {
                    openHistory(entry);
                }
                break;

            case R.id.global_history_single_row_contact_history_icon:
                openHistory(entry);
                break;
        }

    }

    //==============================================================================================
    // HistoryLoader

    public static final class HistoryLoader extends AsyncTask<Void, Void, ArrayList<HistoryRow>> {
        /**
         * The weak reference lets the fragment be collected while the task still runs.
         * onPostExecute checks for that.
         */
        private final WeakReference<GlobalHistoryFragment> fragmentRef;
        /**
         * Fixed when the task is built, so a load reflects the kind at the moment loadEntries ran.
         */
        private final HistoryKind historyType;

        HistoryLoader(GlobalHistoryFragment fragment, HistoryKind type) {
            this.historyType = type;
            this.fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        protected ArrayList<HistoryRow> doInBackground(Void... voids) {

            // Rows from every cursor read here go into one list. That list is sorted with
            // HistoryRow.COMPARATOR before it is returned, so message and group rows interleave by
            // that order.
            ArrayList<HistoryRow> results = new ArrayList<>();

            if (historyType == HistoryKind.CALL_HISTORY) {

                Cursor cursor1 = HistoryCache.getInstance().getCursorForFilter(historyType);

                if (cursor1 != null) {
                    while (cursor1.moveToNext()) {
                        HistoryEntry entry = HistoryEntry.fromCursor(cursor1);
                        // The unread count is read from the last column of each cursor row, after
                        // the entry itself has been built from the same row.
                        int unreadCount = cursor1.getInt(cursor1.getColumnCount() - 1);
                        HistoryRow row = new HistoryRow(unreadCount, entry);
                        results.add(row);
                    }
                    // Each cursor is closed after it is fully read. A null cursor simply adds no
                    // rows.
                    cursor1.close();
                }
                // reset pending misseds
                if (!PinManager.getInstance().isPinSet() || PinManager.getInstance().isUnlocked()) {
                    // Reached only when no PIN is set or the PIN is unlocked. While locked, the
                    // pending state, the type-1 unread events and the notification stay as they
                    // are. This runs on the background thread.
                    HistoryCache.getInstance().resetPending();
                    UnreadEventsStore.getInstance().clearUnreadEventsByType(1);
                    NotificationHelper.getInstance().cancelNotification(103);
                }
            } else {

                // Any kind other than call history, null included, loads both the message and the
                // group cursor, so one list shows both.
                Cursor cursor1 = HistoryCache.getInstance().getCursorForFilter(HistoryKind.MESSAGE_HISTORY);

                if (cursor1 != null) {
                    while (cursor1.moveToNext()) {
                        HistoryEntry entry = HistoryEntry.fromCursor(cursor1);
                        int unreadCount = cursor1.getInt(cursor1.getColumnCount() - 1);
                        HistoryRow row = new HistoryRow(unreadCount, entry);
                        results.add(row);
                    }
                    cursor1.close();
                }
                Cursor cursor2 = HistoryCache.getInstance().getCursorForFilter(HistoryKind.GROUP);

                if (cursor2 != null) {
                    while (cursor2.moveToNext()) {
                        HistoryEntry entry = HistoryEntry.fromCursor(cursor2);
                        int unreadCount = cursor2.getInt(cursor2.getColumnCount() - 1);
                        HistoryRow row = new HistoryRow(unreadCount, entry);

                        results.add(row);
                        // Logs each group row's content type at INFO. The cast to Message2 relies
                        // on group rows being Message2, as onBindViewHolder does too.
                        Log2.logAt(Level.INFO, "errorcode : " + 0 + " mime type " + ((Message2) entry).getContentType());
                    }
                    cursor2.close();
                }
            }

            // Sorting on the background thread leaves the main thread only the list swap in
            // updateEntries.
            Collections.sort(results, HistoryRow.COMPARATOR);
            return results;
        }

        @Override
        protected void onPostExecute(ArrayList<HistoryRow> rows) {
            // If the fragment was collected or detached before the load finished, the result is
            // dropped.
            GlobalHistoryFragment fragment = fragmentRef.get();
            if (fragment == null || fragment.getActivity() == null) {
                return;
            }
            updateEntries(fragment, rows);
        }
    }

    //==============================================================================================
    // HistoryAdapter

    final class HistoryAdapter extends RecyclerView.Adapter<HistoryAdapter.HistoryViewHolder> {
        /**
         * Explicit alias of the enclosing fragment. Binding also reads historyType, getString and
         * getActivity() through the inner-class link, so the adapter needs an attached fragment
         * while binding.
         */
        final GlobalHistoryFragment fragment = GlobalHistoryFragment.this;

        /**
         * Set through setClickListener. The view holder casts it to GlobalHistoryFragment, so it
         * must be that type for clicks to work.
         */
        private Selectable listener;
        /**
         * The same list object as the fragment's entries, never copied. Changes from updateEntries
         * show up here once notifyDataSetChanged runs.
         */
        private final ArrayList<HistoryRow> items;
        /**
         * Null until setSelectionTracker is called. While it is null, binding skips the activated
         * state.
         */
        private SelectionTracker<String> selectedKeys;

        // Pass in the Entries array into the constructor
        HistoryAdapter(ArrayList<HistoryRow> items) {
            this.items = items;
        }

        public void setSelectionTracker(SelectionTracker<String> selected) {
            this.selectedKeys = selected;
        }

        @Override
        public HistoryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view;
            // The row layout follows the theme when the holder is created. Both layouts must
            // contain every id the view holder looks up.
            if (ThemeUtils.isModernTheme()) {
                view = LayoutInflater.from(parent.getContext()).inflate(
                        R.layout.global_history_single_row_modern, parent, false);
            } else {
                view = LayoutInflater.from(parent.getContext()).inflate(
                        R.layout.global_history_single_row_original, parent, false);
            }
            return new HistoryViewHolder(view);
        }

        @Override
        public void onBindViewHolder(HistoryViewHolder viewHolder, int position) {
            // Get the data model based on position
            HistoryEntry entry = items.get(position).getEntry();

            // A selection key is an identifying value plus a one-digit suffix: group rows use the
            // timestamp plus "2", message rows the phone number plus "1", call rows the phone
            // number plus "0". For example, a call row for number 5550100 is selected under
            // "55501000". The suffix keeps the same number distinct across kinds.
            if (selectedKeys != null) {
                boolean selected;
                if (entry instanceof Message2) {
                    selected = selectedKeys
                            .isSelected(String.valueOf(((Message2) entry).getTimestamp()) + "2");
                } else if (entry instanceof MessageEntry) {
                    selected = selectedKeys
                            .isSelected(((MessageEntry) entry).getPhoneNumber() + "1");
                } else if (entry instanceof CallEntry) {
                    selected = selectedKeys
                            .isSelected(((CallEntry) entry).getPhoneNumber() + "0");
                } else {
                    selected = false;
                }
                viewHolder.itemView.setActivated(selected);
            }

            Date date = entry.getDate();
            int unreadCount = items.get(position).getUnreadCount();

            // based on HistoryEntry type (call, message or groupchat message)
            // some actions will be performed

            switch (HistoryKind.values()[entry.getType() - 1]) {
                case CALL_HISTORY: {
                    CallEntry callEntry = (CallEntry) entry;

                    // Shows the phone number when the contact name is null or empty.
                    viewHolder.nameView.setText(TextUtils.isEmpty(callEntry.getContactName()) ?
                            callEntry.getPhoneNumber() : callEntry.getContactName());

                    // set presence icon
                    if (NetworkMonitor.hasNetworkConnection()) {
                        // Presence only reflects whether the device has a network connection. That
                        // is why NetworkChangeEvent triggers a full rebind.
                        viewHolder.presenceIcon.setImageResource(ThemeUtils.resolveAttribute(getActivity(), R.attr.presence_push));
                    } else
                        viewHolder.presenceIcon.setImageResource(ThemeUtils.resolveAttribute(getActivity(), R.attr.presence_unknown));

                    // set drawable icon according to call type

                    switch (callEntry.getCallType()) {

                        // Call types 1 and 2 show a duration line after the last-call-duration
                        // text. For example, a 125000 ms call ends in "02:05". Type 3 shows the
                        // missed-call text. Any other type clears the icon.
                        case 1:
                            viewHolder.iconView.setImageResource(ThemeUtils.resolveAttribute(getActivity(), R.attr.call_placed));

                            String callDuration = getString(R.string.BB_TEXT_SETTINGS_LAST_CALL_DURATION)
                                    .concat(" ").concat(TIMER_FORMAT.format(callEntry.getDuration()));
                            viewHolder.descriptionView.setText(callDuration);

                            break;

                        case 2:
                            viewHolder.iconView.setImageResource(ThemeUtils.resolveAttribute(getActivity(), R.attr.call_received));

                            String lastCall = getString(R.string.BB_TEXT_SETTINGS_LAST_CALL_DURATION)
                                    .concat(" ").concat(TIMER_FORMAT.format(callEntry.getDuration()));
                            viewHolder.descriptionView.setText(lastCall);
                            break;

                        case 3:
                            viewHolder.iconView.setImageResource(ThemeUtils.resolveAttribute(getActivity(), R.attr.call_missed));
                            viewHolder.descriptionView.setText(R.string.QTN_MISSED_CALL_SMS_SUBJECT);
                            break;
                        default:
                            viewHolder.iconView.setImageDrawable(null);
                            break;
                    }

                    break;
                }
                case MESSAGE_HISTORY: {

                    MessageEntry messageEntry = (MessageEntry) entry;
                    viewHolder.nameView.setText(TextUtils.isEmpty(messageEntry.getContactName()) ?
                            messageEntry.getPhoneNumber() : messageEntry.getContactName());

                    //set presence icon
                    if (NetworkMonitor.hasNetworkConnection())
                        viewHolder.presenceIcon.setImageResource(ThemeUtils.resolveAttribute(getActivity(), R.attr.presence_push));
                    else
                        viewHolder.presenceIcon.setImageResource(ThemeUtils.resolveAttribute(getActivity(), R.attr.presence_unknown));

                    // set drawable icon according to message status
                    switch (messageEntry.getStatus()) {
                        // Message status picks the icon and the text. Status 2 sets only the text.
                        // Statuses 8 and 9 share the deleted text. Statuses 2 and 6 both read as
                        // sent, and 1 and 7 both read as received. Unknown statuses clear the icon
                        // and show the sent text.
                        case 2:
                            viewHolder.descriptionView.setText(R.string.DROID_MESSAGE_TYPE_SENT);
                            break;
                        case 3:
                            viewHolder.iconView.setImageResource(ThemeUtils.resolveAttribute(getActivity(), R.attr.message_error_transparent));
                            viewHolder.descriptionView.setText(R.string.DROID_MESSAGE_TYPE_SENDING_FAILED);
                            break;
                        case 5:
                            viewHolder.iconView.setImageResource(ThemeUtils.resolveAttribute(getActivity(), R.attr.message_read_transparent));
                            viewHolder.descriptionView.setText(R.string.DROID_MESSAGE_TYPE_READ);
                            break;
                        case 7:
                            viewHolder.iconView.setImageResource(ThemeUtils.resolveAttribute(getActivity(), R.attr.message_received_transparent));
                            viewHolder.descriptionView.setText(R.string.DROID_MESSAGE_TYPE_RECEIVED);
                            break;
                        case 1:
                            viewHolder.iconView.setImageResource(ThemeUtils.resolveAttribute(getActivity(), R.attr.message_incoming_transparent));
                            viewHolder.descriptionView.setText(R.string.DROID_MESSAGE_TYPE_RECEIVED);
                            break;
                        case 6:
                            viewHolder.iconView.setImageResource(ThemeUtils.resolveAttribute(getActivity(), R.attr.message_queued_transparent));
                            viewHolder.descriptionView.setText(R.string.DROID_MESSAGE_TYPE_SENT);
                            break;
                        case 4:
                            viewHolder.iconView.setImageResource(ThemeUtils.resolveAttribute(getActivity(), R.attr.message_sending_transparent));
                            viewHolder.descriptionView.setText(R.string.DROID_MESSAGE_TYPE_SENDING);
                            break;
                        case 8:
                        case 9:
                            viewHolder.iconView.setImageResource(ThemeUtils.resolveAttribute(getActivity(), R.attr.message_remote_delete_transparent));
                            viewHolder.descriptionView.setText(R.string.MESSAGE_DELETED);
                            break;
                        default:
                            viewHolder.iconView.setImageDrawable(null);
                            viewHolder.descriptionView.setText(R.string.DROID_MESSAGE_TYPE_SENT);
                            break;
                    }
                    break;
                }
                case GROUP: {
                    Message2 message = (Message2) entry;
                    // Group rows are titled by thread id and use the group-chat presence icons
                    // instead of the contact ones.
                    viewHolder.nameView.setText(message.getThreadId());

                    //set presence icon
                    if (NetworkMonitor.hasNetworkConnection())
                        viewHolder.presenceIcon.setImageResource(ThemeUtils.resolveAttribute(getActivity(), R.attr.groupchat));
                    else
                        viewHolder.presenceIcon.setImageResource(ThemeUtils.resolveAttribute(getActivity(), R.attr.groupchat_no_network));

                    // set drawable icon according to message status
                    switch (message.getStatus()) {
                        // Same status-to-icon and status-to-text mapping as message rows.
                        case 2:
                            viewHolder.descriptionView.setText(R.string.DROID_MESSAGE_TYPE_SENT);
                            break;
                        case 3:
                            viewHolder.iconView.setImageResource(ThemeUtils.resolveAttribute(getActivity(), R.attr.message_error_transparent));
                            viewHolder.descriptionView.setText(R.string.DROID_MESSAGE_TYPE_SENDING_FAILED);
                            break;
                        case 5:
                            viewHolder.iconView.setImageResource(ThemeUtils.resolveAttribute(getActivity(), R.attr.message_read_transparent));
                            viewHolder.descriptionView.setText(R.string.DROID_MESSAGE_TYPE_READ);
                            break;
                        case 7:
                            viewHolder.iconView.setImageResource(ThemeUtils.resolveAttribute(getActivity(), R.attr.message_received_transparent));
                            viewHolder.descriptionView.setText(R.string.DROID_MESSAGE_TYPE_RECEIVED);
                            break;
                        case 1:
                            viewHolder.iconView.setImageResource(ThemeUtils.resolveAttribute(getActivity(), R.attr.message_incoming_transparent));
                            viewHolder.descriptionView.setText(R.string.DROID_MESSAGE_TYPE_RECEIVED);
                            break;
                        case 6:
                            viewHolder.iconView.setImageResource(ThemeUtils.resolveAttribute(getActivity(), R.attr.message_queued_transparent));
                            viewHolder.descriptionView.setText(R.string.DROID_MESSAGE_TYPE_SENT);
                            break;
                        case 4:
                            viewHolder.iconView.setImageResource(ThemeUtils.resolveAttribute(getActivity(), R.attr.message_sending_transparent));
                            viewHolder.descriptionView.setText(R.string.DROID_MESSAGE_TYPE_SENDING);
                            break;
                        case 8:
                        case 9:
                            viewHolder.iconView.setImageResource(ThemeUtils.resolveAttribute(getActivity(), R.attr.message_remote_delete_transparent));
                            viewHolder.descriptionView.setText(R.string.MESSAGE_DELETED);
                            break;
                        default:
                            viewHolder.iconView.setImageDrawable(null);
                            viewHolder.descriptionView.setText(R.string.DROID_MESSAGE_TYPE_SENT);
                            break;
                    }

                    break;
                }
            }

            // if there are unread messages, make them bold counter and name
            if (unreadCount > 0) {
                // For example, unreadCount 3 shows "(3)" with a bold name. Zero or less hides the
                // counter and restores the default typeface, which recycled holders need.
                viewHolder.nameView.setTypeface(Typeface.DEFAULT_BOLD);
                viewHolder.unreadCounter.setText("(".concat(String.valueOf(unreadCount).concat(")")));
                viewHolder.unreadCounter.setVisibility(View.VISIBLE);
            } else {
                viewHolder.nameView.setTypeface(Typeface.DEFAULT);
                viewHolder.unreadCounter.setVisibility(View.GONE);
            }

            // if the history type is message history, hide history layout
            if (historyType == HistoryKind.MESSAGE_HISTORY) {
                // The history layout is hidden for message history. No branch here makes it
                // visible again.
                viewHolder.historyLayout.setVisibility(View.GONE);
            }
            // Set message timestamp
            viewHolder.timestampView.setText(HistoryEntry.formatDate(date));


        }

        // Store the references to the views of the object in the list
        final class HistoryViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
            /**
             * Explicit alias of the enclosing adapter, whose listener field onClick reads.
             */
            final HistoryAdapter adapter = HistoryAdapter.this;

            private final ImageView iconView;
            private final ImageView presenceIcon;
            private final TextView nameView;
            private final TextView unreadCounter;
            private final TextView timestampView;
            private final TextView descriptionView;
            private final LinearLayout historyLayout;

            /**
             * Looks up all row views once. The history icon and the clickable body share this
             * holder as their click listener, and onRowClicked tells them apart by view id.
             */
            HistoryViewHolder(View view) {
                super(view);

                iconView = view.findViewById(R.id.global_history_single_row_icon);
                presenceIcon = view.findViewById(R.id.global_history_single_row_presence_icon);
                nameView = view.findViewById(R.id.global_history_single_row_name);
                unreadCounter = view.findViewById(R.id.global_history_single_row_unread_counter);
                ImageView historyIcon = view.findViewById(R.id.global_history_single_row_contact_history_icon);
                timestampView = view.findViewById(R.id.global_history_single_row_timestamp);
                descriptionView = view.findViewById(R.id.global_history_single_row_event_description);
                historyLayout = view.findViewById(R.id.global_history_single_row_history_layout);
                LinearLayout clickableLayout = view.findViewById(R.id.global_history_single_row_clickable_view);

                historyIcon.setOnClickListener(this);
                clickableLayout.setOnClickListener(this);
            }

            /**
             * Passes the holder's current adapter position and the tapped view. The cast requires
             * that the listener set through setClickListener is the fragment.
             */
            @Override
            public void onClick(View view) {
                // 1. Get position of the item in the view
                // 2. Pass in the View
                ((GlobalHistoryFragment) listener).onRowClicked(getAdapterPosition(), view);
            }

        }

        // Pass the listener reference
        final void setClickListener(Selectable listener) {
            // Called once from onActivityCreated with the fragment itself.
            this.listener = listener;
        }

        // Number of rows shown by the RecyclerView
        @Override
        public int getItemCount() {
            // Counts the shared list, so the count changes only when updateEntries refills
            // entries.
            return items.size();
        }
    }
}
