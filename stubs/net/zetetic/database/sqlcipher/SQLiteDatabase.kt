/*
 * Stands in for SQLCipher for Android's SQLiteDatabase, whose native library cannot load on this
 * JVM. The stand-in is Android's own SQLiteDatabase, which Robolectric runs for real; it has every
 * member CatalogDatabase calls (execSQL, rawQuery, transactions, compileStatement). Nothing is
 * encrypted: see SQLiteOpenHelper.
 */
package net.zetetic.database.sqlcipher

typealias SQLiteDatabase = android.database.sqlite.SQLiteDatabase
