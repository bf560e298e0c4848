/*
 * Lists group conversations in a RecyclerView, switches to an empty view when there are none, and
 * opens a chat or info screen for a tapped row. Three LiveData streams feed one adapter:
 * GroupChatManager's full list replaces its contents, GroupRepository's created groups add one
 * Conversation, and its removed groups drop one by timestamp. The full-list observer is attached
 * in onStart, after onViewCreated has built the groups list and adapter it writes to. The chat
 * mode comes from the activity-scoped ContactPickerViewModel, and an EventBus subscription lasting
 * from onCreate to onDestroy rebinds rows on NetworkChangeEvent.
 */
package app.ui.picker;

import app.chat.menu.ItemClickListener;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.groupchat.GroupListAdapter;

import com.garvirio.android.PrivateDroidApplication;
import com.garvirio.android.activity.GroupChatActivity;
import com.garvirio.android.activity.GroupInfoActivity;
import com.garvirio.beta.R;

import app.model.Conversation;

import app.viewmodel.ContactPickerViewModel;
import app.messaging.GroupViewModel;

import app.callback2.GroupChatManager;

import app.core.NetworkChangeEvent;

import app.invite.NetworkMonitor;

import app.storage.GroupRepository;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class GroupListFragment extends Fragment implements ItemClickListener {

    private GroupListAdapter adapter;
    private ArrayList<Conversation> groups;
    private GroupViewModel groupViewModel;
    private ContactPickerViewModel viewModel;

    public GroupListFragment() {
        // Required empty public constructor
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        // Marks the fragment as contributing options menu items.
        setHasOptionsMenu(true);
        super.onCreate(savedInstanceState);
        EventBus.getDefault().register(this);
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void refreshLayoutIfNetworkChanged(NetworkChangeEvent event) {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.group_list_fragment, container, false);
    }

    @Override
    public final void onStart() {
        // Attached on every start, but LiveData ignores a second observe of the same observer with
        // the same owner, so restarts add no duplicate.
        GroupChatManager.getInstance().getGroups().observe(getViewLifecycleOwner(), groupsObserver);
        super.onStart();
    }

    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        // Scoped to this fragment, unlike viewModel, which is shared through the activity.
        groupViewModel = new ViewModelProvider(this).get(GroupViewModel.class);
        if (getActivity() != null) {
            viewModel = new ViewModelProvider(getActivity()).get(ContactPickerViewModel.class);
        }
        GroupChatManager.getInstance();
        // Creation and removal streams are bound to the view lifecycle and stop delivering when
        // the view is destroyed.
        GroupRepository.getInstance().getCreatedGroups().observe(getViewLifecycleOwner(), groupObserver);
        GroupChatManager.getInstance();
        GroupRepository.getInstance().getRemovedGroups().observe(getViewLifecycleOwner(), selectionObserver);
        if (getView() != null) {
            RecyclerView recyclerView = getView().findViewById(R.id.groups_recycle_view);
            groups = new ArrayList<Conversation>();
            adapter = new GroupListAdapter(groups);
            // Needs viewModel, which is only set when the fragment is attached to an activity.
            adapter.setChatMode(viewModel.getActionType());
            LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
            recyclerView.setLayoutManager(layoutManager);
            recyclerView.setAdapter(adapter);
            Context context = recyclerView.getContext();
            DividerItemDecoration dividerItemDecoration =
                    new DividerItemDecoration(context, DividerItemDecoration.VERTICAL);
            recyclerView.addItemDecoration(dividerItemDecoration);
            // Row and info-icon taps arrive in onItemClicked.
            adapter.setClickHandler(this);
        }
    }


    private Observer<ArrayList<Conversation>> groupsObserver = new Observer() {
        @Override
        public final void onChanged(Object o) {
            // Clears and notifies, then refills and notifies again, so the adapter sees an empty
            // list before the new contents. The no-network Toast uses the application context and
            // appears on every emission while NetworkMonitor reports no connection.
            ArrayList<Conversation> data = (ArrayList<Conversation>) o;
            groups.clear();
            adapter.notifyDataSetChanged();
            groups.addAll(data);
            adapter.notifyDataSetChanged();
            if (!NetworkMonitor.hasNetworkConnection()) {
                Toast.makeText(PrivateDroidApplication.getContext(),
                        R.string.IPHONE_NO_NETWORK_POPUP_MESSAGE, Toast.LENGTH_LONG).show();
            }
            // Example: an empty list gives false and the switcher moves to the empty view.
            boolean hasGroups = data.size() > 0 ? true : false;
            switchViewIfRequired(hasGroups);
        }
    };

    /**
     * Removal is keyed by the conversation's timestamp, the same value sent as the "id" extra
     * below; null emissions are skipped.
     */
    private Observer<Conversation> selectionObserver = new Observer() {
        @Override
        public final void onChanged(Object o) {
            Conversation data = (Conversation) o;
            if (data != null) {
                adapter.removeGroup(data.getTimestamp());
            }
        }
    };

    /**
     * Each emitted Conversation is appended through addGroup with no null check.
     */
    private Observer<Conversation> groupObserver = new Observer() {
        @Override
        public final void onChanged(Object o) {
            Conversation data = (Conversation) o;
            adapter.addGroup(data);
        }
    };

    /**
     * Dispatches on the tapped view's id. The row opens GroupChatActivity and the info icon opens
     * GroupInfoActivity; both get the timestamp as "id" and the title as "name". The info screen
     * also receives this class's simple name under "activityName". Any other id does nothing.
     */
    @Override
    public final void onItemClicked(View view, Object item) {
        int id = view.getId();
        if (id == R.id.group_list_single_row) {
            Intent groupIntent = new Intent(getContext(), GroupChatActivity.class);
            Conversation g = (Conversation) item;
            groupIntent.putExtra("id", g.getTimestamp());
            groupIntent.putExtra("name", g.getTitle());
            startActivity(groupIntent);
        }
        else if (id == R.id.group_info_imgv) {
            Intent groupInfoIntent = new Intent(getContext(), GroupInfoActivity.class);
            Conversation g = (Conversation) item;
            groupInfoIntent.putExtra("id", g.getTimestamp());
            groupInfoIntent.putExtra("name", g.getTitle());
            groupInfoIntent.putExtra("activityName", GroupListFragment.class.getSimpleName());
            startActivity(groupInfoIntent);
        }
    }

    /**
     * Calls showNext only when the current child is not the one hasGroups needs, so the two-child
     * switcher never toggles away from a correct state.
     */
    private void switchViewIfRequired(boolean hasGroups) {
        if (getView() != null) {
            ViewSwitcher viewSwitcher =  getView().findViewById(R.id.group_list_view_switcher);
            View currentView = viewSwitcher.getCurrentView();
            if (hasGroups) {
                if (currentView.getId() != R.id.groups_recycle_view) {
                    viewSwitcher.showNext();
                }
            }
            else {
                if (currentView.getId() != R.id.groups_empty_view) {
                    viewSwitcher.showNext();
                }
            }
        }
    }
}
