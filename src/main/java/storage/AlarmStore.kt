/*
 * Keeps alarms in version 1 of an SQLite database: onCreate makes the table on first open,
 * getAllAlarms reads every row into Alarm values in no set order, and deleteAlarm removes one row
 * by id. There is no insert method here; the tests write rows with raw SQL in column order id,
 * title, body, time.
 */
package storage

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

/** A stored alarm; the time is in epoch milliseconds. */
data class Alarm(val id: Int, val title: String, val body: String, val time: Long)

/**
 * The saved alarms, in the SQLite table alarms.
 */
class AlarmStore(context: Context) : SQLiteOpenHelper(context, "alarms.db", null, 1) {
    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL("CREATE TABLE alarms (id INTEGER PRIMARY KEY, title TEXT, body TEXT, time INTEGER)")
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}

    fun getAllAlarms(): List<Alarm> {
        val alarms = ArrayList<Alarm>()
        readableDatabase.rawQuery("SELECT id, title, body, time FROM alarms", null).use { cursor ->
            while (cursor.moveToNext()) {
                // Columns are read by position, so their order must match the SELECT list.
                alarms.add(Alarm(cursor.getInt(0), cursor.getString(1), cursor.getString(2), cursor.getLong(3)))
            }
        }
        return alarms
    }

    fun deleteAlarm(id: Int) {
        // An id that is not stored removes no rows and raises no error.
        writableDatabase.delete("alarms", "id = ?", arrayOf(id.toString()))
    }
}
