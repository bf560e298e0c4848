/*
 * Shows contact records for mode 4 in a RecyclerView, switches to an empty view when there are
 * none, and forwards row clicks to the activity-scoped ContactPickerViewModel. Each time a view is
 * created, onViewCreated calls resetSelection, subscribes to loadContacts(4, null) and builds the
 * adapter. onStart then calls refreshContacts(4), which relies on viewModel already being set. The
 * fragment stays on the default EventBus from onCreate to onDestroy, so a NetworkChangeEvent
 * rebinds all rows.
 */
package app.ui.picker;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ViewSwitcher;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.garvirio.beta.R;

import app.viewmodel.ContactPickerViewModel;

import records.Record;

import app.contacts.ContactAdapter;
import app.contacts.ContactClickListener;

import java.util.ArrayList;

import app.core.NetworkChangeEvent;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ContactSelectFragment extends Fragment implements ContactClickListener {
    public static final int DEFAULT_MODE = 0;
    private RecyclerView recyclerView;
    private ContactAdapter adapter;
    private ContactPickerViewModel viewModel;

    public ContactSelectFragment() {
        // Required empty public constructor
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered for the fragment's whole life, so the subscriber below must handle an adapter
        // that has not been built yet.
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
            // Main-thread delivery makes this adapter call allowed; it rebinds every row.
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.contacts_fragment, container, false);
    }

    @Override
    public final void onStart() {
        super.onStart();
        viewModel.refreshContacts(4);
    }

    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        if (getActivity() != null) {
            viewModel = new ViewModelProvider(getActivity()).get(ContactPickerViewModel.class);
            // Runs before the load below and again on every view recreation, because the shared
            // view model outlives this view.
            viewModel.resetSelection();
            // No value is delivered until the view lifecycle is started, so onChanged sees the
            // adapter and recyclerView built below.
            viewModel.loadContacts(4, null).observe(getViewLifecycleOwner(), contactsObserver);
            if (getView() != null) {
                ArrayList<Record> contacts = new ArrayList<>();
                adapter = new ContactAdapter(contacts, 4);
                recyclerView = getView().findViewById(R.id.contact_picker_recycle_view);
                LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
                recyclerView.setLayoutManager(layoutManager);
                recyclerView.setAdapter(adapter);
            }
            Context context = recyclerView.getContext();
            DividerItemDecoration dividerItemDecoration =
                    new DividerItemDecoration(context, DividerItemDecoration.VERTICAL);
            recyclerView.addItemDecoration(dividerItemDecoration);
            adapter.setContactClickListener(this);
        }
    }

    /**
     * A null emission is ignored. A non-empty list clears cached row views, then replaces the
     * adapter contents. An empty list leaves the old rows in the adapter but shows the empty view.
     */
    private Observer<ArrayList<Record>> contactsObserver = new Observer() {
        @Override
        public final void onChanged(Object o) {
            ArrayList<Record> data = (ArrayList<Record>) o;
            if (data != null) {
                if (data.size() > 0) {
                    recyclerView.getRecycledViewPool().clear();
                    adapter.setContacts(data);
                }
                boolean hasContacts = data.size() > 0;
                // The mode argument is ignored by switchViewIfRequired.
                switchViewIfRequired(hasContacts, DEFAULT_MODE);
            }
        }
    };

    @Override
    public final void onContactClick(Record record) {
        viewModel.onContactSelected(record);
    }

    /**
     * Checks the current child's id before calling showNext, so calling it twice with the same
     * hasContacts leaves the two-child switcher unchanged.
     */
    private void switchViewIfRequired(boolean hasContacts, int mode) {
        if (getView() != null) {
            ViewSwitcher viewSwitcher =  getView().findViewById(R.id.contact_picker_view_switcher);
            View currentView = viewSwitcher.getCurrentView();
            if (hasContacts) {
                if (currentView.getId() != R.id.contact_picker_recycle_view) {
                    viewSwitcher.showNext();
                }
            }
            else {
                if (currentView.getId() != R.id.contact_picker_empty_view) {
                    viewSwitcher.showNext();
                }
            }
        }
    }

}
