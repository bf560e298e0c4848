package app.contacts;

import records.Record;

/** A contact row of a picker list was tapped. */
public interface ContactClickListener {
    void onContactClick(Record record);
}
