// Stand-in for SQLCipher for Android's SQLiteException, written from the app's calls.
package net.sqlcipher.database;

public class SQLiteException extends RuntimeException {
    public SQLiteException(String message) {
        super(message);
    }
}
