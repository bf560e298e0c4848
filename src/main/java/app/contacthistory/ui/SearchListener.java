package app.contacthistory.ui;

/*
 * Custom listener to manage search queries
 */
public interface SearchListener {
   /**
    * Called with the current query text each time it changes.
    */
   void onQueryChanged(String query);
}
