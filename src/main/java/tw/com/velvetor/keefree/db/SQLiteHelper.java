/*
 * Builds the app's SQLite schema. When keefree.db is first opened, SQLiteOpenHelper calls
 * onCreate, which runs each CREATE TABLE statement of TABLES in array order. At version 1
 * onUpgrade only logs, so no table is changed after creation.
 */
package tw.com.velvetor.keefree.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

/**
 * Creates the seven tables that DbAdapter reads and writes. Times are stored as epoch
 * milliseconds.
 */
public class SQLiteHelper extends SQLiteOpenHelper {

    private static final String logTitle = "SQLiteHelper";
    private static final String DATABASE_NAME = "keefree.db";
    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade on existing databases; as written,
     * that call alters no table.
     */
    private static final int DATABASE_VERSION = 1;

    /**
     * Each table has an autoincrement integer key (event_id in record_table). Flags, slots and
     * times are INTEGER columns, while IDs, names and encrypted keys are TEXT.
     */
    private static final String[] TABLES = {
            "CREATE TABLE lock_table (id INTEGER PRIMARY KEY AUTOINCREMENT, device_name TEXT, name TEXT, "
                    + "autolock_time INTEGER, battery_level INTEGER, editable INTEGER, owner_id TEXT, "
                    + "registered INTEGER, sensitivity INTEGER, touch INTEGER, uuid TEXT)",
            "CREATE TABLE key_table (id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, lock_device_name TEXT, "
                    + "master_id TEXT, uuid TEXT, assigned_slot INTEGER, type TEXT, encrypted_key TEXT, "
                    + "start_time INTEGER, end_time INTEGER, owner_id TEXT)",
            "CREATE TABLE setting_table (id INTEGER PRIMARY KEY AUTOINCREMENT, gesture INTEGER, "
                    + "notification INTEGER, owner_id TEXT)",
            "CREATE TABLE record_table (event_id INTEGER PRIMARY KEY AUTOINCREMENT, event_detail TEXT, "
                    + "event_device TEXT, event_name TEXT, event_time INTEGER, event_type TEXT)",
            "CREATE TABLE tempkey_table (id INTEGER PRIMARY KEY AUTOINCREMENT, lock_id TEXT, "
                    + "assigned_slot INTEGER, encrypt_key TEXT)",
            "CREATE TABLE passcode_table (id INTEGER PRIMARY KEY AUTOINCREMENT, code TEXT)",
            "CREATE TABLE task_table (id INTEGER PRIMARY KEY AUTOINCREMENT, event TEXT, key_encryptedid TEXT, "
                    + "key_id TEXT, key_assigned_slot INTEGER, lock_id TEXT, message TEXT)"
    };

    public SQLiteHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        Log.i(logTitle, "onCreate");
        // SQLiteOpenHelper runs onCreate inside a transaction, so a failing statement leaves no
        // partial schema.
        for (String table : TABLES) {
            db.execSQL(table);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Only version 1 exists so far.
        Log.i(logTitle, "onUpgrade " + oldVersion + " -> " + newVersion);
    }
}
