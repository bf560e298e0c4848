package app.contactpicker;

import androidx.appcompat.widget.SearchView;

/** The picker's search box: filters the two contact tabs by the typed name. */
final class NameSortListener implements SearchView.OnQueryTextListener {
    private final ContactPickerFragment fragment;

    NameSortListener(ContactPickerFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        filter(query);
        return true;
    }

    @Override
    public boolean onQueryTextChange(String query) {
        filter(query);
        return true;
    }

    private void filter(String query) {
        fragment.viewModel.setSearchFilter(0, query);
        fragment.viewModel.setSearchFilter(1, query);
    }
}
