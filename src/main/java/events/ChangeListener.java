package events;

/** Events of the main screen's tabs that a tab's list reacts to. */
public interface ChangeListener {
    void onChange(ChangeEvent event);

    void onToggle(ToggleEvent event);

    void onSearchOpened();

    void onSearchClosed();
}
