/*
 * Thin view model that reads and writes history entries through the shared HistoryEntryRepository
 * instance; initRepository must run before getEntries or saveEntries.
 */
package app.viewmodel;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import app.contacthistory.ui.HistoryEntry;
import app.repository.HistoryEntryRepository;

import java.util.ArrayList;

public final class ContactListViewModel extends ViewModel {
    HistoryEntryRepository repository;

    public final MutableLiveData<ArrayList<HistoryEntry>> getEntries() {
        return this.repository.getEntries();
    }

    public final void initRepository() {
        this.repository = HistoryEntryRepository.getInstance();
    }

    public final void saveEntries(ArrayList<HistoryEntry> entries) {
        // Throws a NullPointerException when initRepository has not run; the save itself is
        // static.
        this.repository.getClass();
        HistoryEntryRepository.setEntries(entries);
    }
}
