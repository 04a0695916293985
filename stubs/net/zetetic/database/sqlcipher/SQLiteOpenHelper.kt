/*
 * Stands in for SQLCipher for Android's SQLiteOpenHelper, whose native library cannot load on this
 * JVM. It delegates to Android's SQLiteOpenHelper, which Robolectric runs for real. Encryption is
 * the one thing it cannot do: the password is not used and the database file is plain SQLite.
 */
package net.zetetic.database.sqlcipher

import android.content.Context
import android.database.DatabaseErrorHandler
import android.database.sqlite.SQLiteDatabase.CursorFactory

abstract class SQLiteOpenHelper(
    context: Context,
    name: String?,
    @Suppress("UNUSED_PARAMETER") password: String,
    factory: CursorFactory?,
    version: Int,
    // Android's helper has no public form of this; the caller passes 0, which means no minimum.
    @Suppress("UNUSED_PARAMETER") minimumSupportedVersion: Int,
    errorHandler: DatabaseErrorHandler?,
    // SQLCipher's SQLiteDatabaseHook runs key statements around opening; the caller passes none.
    @Suppress("UNUSED_PARAMETER") hook: Any?,
    enableWriteAheadLogging: Boolean,
) : android.database.sqlite.SQLiteOpenHelper(context, name, factory, version, errorHandler) {
    init {
        setWriteAheadLoggingEnabled(enableWriteAheadLogging)
    }
}
