/*
 * Stand-in for SQLCipher for Android (net.zetetic:android-database-sqlcipher): the served aar holds only
 * native libraries, which a JVM can't load. The cursors come from android.database.sqlite; the file is
 * not encrypted.
 */
package net.sqlcipher;

public interface Cursor extends android.database.Cursor {
}
