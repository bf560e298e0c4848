/*
 * Shows contact records in a RecyclerView and flips a ViewSwitcher between that list and an empty
 * view. onViewCreated gets the activity-scoped ContactPickerViewModel, subscribes contactsObserver
 * to loadContacts(3, null) and builds the adapter over the contacts list. Each emitted list is
 * copied into that same list. onStart then calls refreshContacts(3); it relies on onViewCreated,
 * which the fragment lifecycle runs first, having already set viewModel. Row clicks go back to the
 * view model through onContactClick.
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

public class ContactListFragment extends Fragment implements ContactClickListener {

    private RecyclerView recyclerView;
    private ContactAdapter adapter;
    /**
     * Backing list shared with the adapter; the observer edits it in place, so the adapter always
     * sees this instance.
     */
    private ArrayList<Record> contacts;
    private ContactPickerViewModel viewModel;

    public ContactListFragment() {
        // Required empty public constructor
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.contacts_fragment, container, false);
    }

    @Override
    public final void onStart() {
        super.onStart();
        viewModel.refreshContacts(3);
    }

    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        if (getActivity() != null) {
            // Activity scope means every fragment in the same activity gets this same view model
            // instance.
            viewModel = new ViewModelProvider(getActivity()).get(ContactPickerViewModel.class);
            // LiveData delivers only once the view lifecycle is started, so the first onChanged
            // runs after the list and adapter below exist.
            viewModel.loadContacts(3, null).observe(getViewLifecycleOwner(), contactsObserver);
            if (getView() != null) {
                contacts = new ArrayList<Record>();
                adapter = new ContactAdapter(contacts, 3);
                recyclerView = getView().findViewById(R.id.contact_picker_recycle_view);
                LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
                recyclerView.setLayoutManager(layoutManager);
                // If we set the adapter here, the adapter will be empty, but it will be notified later in
                // onChanged when observer is triggered
                recyclerView.setAdapter(adapter);
            }
            Context context = recyclerView.getContext();
            DividerItemDecoration dividerItemDecoration =
                    new DividerItemDecoration(context, DividerItemDecoration.VERTICAL);
            recyclerView.addItemDecoration(dividerItemDecoration);
            // Rows report clicks to onContactClick, which forwards the record to the view model.
            adapter.setContactClickListener(this);
        }
    }

    private Observer<ArrayList<Record>> contactsObserver = new Observer() {
        @Override
        public final void onChanged(Object o) {
            // Clear and refill rather than reassign, because the adapter holds a reference to
            // contacts; notifyDataSetChanged then rebinds every row.
            ArrayList<Record> data = (ArrayList<Record>) o;
            contacts.clear();
            contacts.addAll(data);
            adapter.notifyDataSetChanged();
            boolean hasContacts = contacts.size() > 0;
            switchViewIfRequired(hasContacts);
        }
    };

    @Override
    public final void onContactClick(Record record) {
        viewModel.onContactSelected(record);
    }

    /**
     * A ViewSwitcher holds at most two children, so showNext toggles between the list and the
     * empty view. The current child's id is checked first so a repeated call in the same state
     * does nothing. Example: an empty result while the recycler is shown fails the empty-view id
     * check, and showNext flips to the empty view.
     */
    private void switchViewIfRequired(boolean hasContacts) {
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
