/*
 * Stand-in for SQLCipher for Android's net.sqlcipher.database.SQLiteStatement: hands each call on to
 * android.database.sqlite.SQLiteStatement (the file is not encrypted).
 */
package net.sqlcipher.database;

public final class SQLiteStatement {
    private final android.database.sqlite.SQLiteStatement statement;

    SQLiteStatement(android.database.sqlite.SQLiteStatement statement) {
        this.statement = statement;
    }

    public void bindString(int index, String value) {
        statement.bindString(index, value);
    }

    public void bindLong(int index, long value) {
        statement.bindLong(index, value);
    }

    public void bindNull(int index) {
        statement.bindNull(index);
    }

    public long executeInsert() {
        return statement.executeInsert();
    }
}
