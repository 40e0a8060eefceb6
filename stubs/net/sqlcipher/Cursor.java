// Stand-in for SQLCipher for Android's net.sqlcipher.Cursor, written from the app's calls: an android.database.Cursor.
package net.sqlcipher;

public interface Cursor extends android.database.Cursor {
}
