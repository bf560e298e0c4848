package app.storage;

import net.sqlcipher.database.SQLiteDatabase;

public interface DatabaseListener {
    void onDatabaseReady(SQLiteDatabase db);
}
