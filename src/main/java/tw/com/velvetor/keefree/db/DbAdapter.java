/*
 * Stores the app's locks, keys, settings, event records, temporary keys, passcodes and pending
 * tasks in a local SQLite database, and maps rows to and from the model objects. Callers get one
 * shared instance from getDbAdapter and must call open with a Context before anything else,
 * because every insert, update, delete and query goes through the database field that open fills.
 * Writes copy model getters into ContentValues keyed by column name. Reads query only the columns
 * in the arrays below and copy each cursor row back through setters. Times are stored as
 * epoch-millisecond longs and rebuilt as Timestamp objects on read, and single-object reads return
 * a freshly built model instead of null when no row matches.
 */
package tw.com.velvetor.keefree.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;

import tw.com.velvetor.keefree.model.Key;
import tw.com.velvetor.keefree.model.Lock;
import tw.com.velvetor.keefree.model.Passcode;
import tw.com.velvetor.keefree.model.Record;
import tw.com.velvetor.keefree.model.Setting;
import tw.com.velvetor.keefree.model.Task;
import tw.com.velvetor.keefree.model.TempKey;

public class DbAdapter {

    private static final String logTitle = "DbAdapter";
    /**
     * The shared instance, created lazily inside the synchronized getDbAdapter and reset to null
     * by close, so the next getDbAdapter call builds a new adapter that needs its own open call.
     */
    private static DbAdapter adapterInstance = null;

    /**
     * Built on the first open and reused by later open calls, so a Context passed to a later open
     * on the same adapter is not used to build a new helper.
     */
    private SQLiteHelper dbHelper;
    /**
     * Replaced with a writable handle on every open call. Until open has run it is null, so any
     * data method called first throws NullPointerException.
     */
    private SQLiteDatabase database;

    /**
     * These are the lock columns fetched by queries. getColumnIndex can only find columns named in
     * this list, so a new lock column must be added here as well as to the reads and writes. The
     * id column is fetched but never copied into a Lock.
     */
    private String mLockDatabaseRow[] = {
            "id", "device_name", "name", "autolock_time", "battery_level", "editable",
            "owner_id", "registered", "sensitivity", "touch", "uuid"
    };

    /**
     * These are the key columns fetched by queries. The id column is fetched, but none of the key
     * readers copy it into a Key.
     */
    private String mKeyDatabaseRow[] = {
            "id", "name", "lock_device_name", "master_id", "uuid", "assigned_slot", "type",
            "encrypted_key", "start_time", "end_time", "owner_id"
    };

    /**
     * These are the setting columns fetched by queries. The id column is read back so that
     * updateSetting can target the same row later.
     */
    private String mSettingDatabaseRow[] = {
            "id", "gesture", "notification", "owner_id"
    };

    /**
     * These are the record columns fetched by queries. insertRecord does not write event_id, but
     * getRecordList reads it back into each Record.
     */
    private String mRecordDatabaseRow[] = {
            "event_id", "event_detail", "event_device", "event_name", "event_time", "event_type"
    };

    /**
     * These are the temporary-key columns fetched by queries. The id column is fetched but not
     * copied by getTempKey.
     */
    private String mTempKeyDatabaseRow[] = {
            "id", "lock_id", "assigned_slot", "encrypt_key"
    };

    /**
     * These are the passcode columns fetched by queries. Only code is copied into a Passcode.
     */
    private String mPasscodeDatabaseRow[] = {
            "id", "code"
    };

    /**
     * These are the task columns fetched by queries. key_assigned_slot maps to Task's assigned
     * slot and id is not copied.
     */
    private String mTaskDatabaseRow[] = {
            "id", "event", "key_encryptedid", "key_id", "key_assigned_slot", "lock_id", "message"
    };


    /**
     * Synchronized on the class, so concurrent first calls cannot build two adapters. Later calls
     * return the same object until close clears it.
     */
    public static synchronized DbAdapter getDbAdapter() {
        if (adapterInstance == null) {
            adapterInstance = new DbAdapter();
        }

        return adapterInstance;
    }

    /**
     * The SQLException comes from getWritableDatabase when the database cannot be opened. Calling
     * open again keeps the existing helper and only refreshes the handle.
     */
    public void open(Context context) throws SQLException {
        if (dbHelper == null) {
            dbHelper = new SQLiteHelper(context);
        }

        database = dbHelper.getWritableDatabase();
    }

    /**
     * Closes the helper's database and drops the shared instance. An adapter reference a caller
     * kept from before keeps its old database field.
     */
    public void close() {
        dbHelper.close();
        adapterInstance = null;
    }

    /**
     * Writes every Lock field except id into a new lock_table row. The row id returned by insert
     * is not passed back to the caller.
     */
    public void insertLock(Lock lock) {
        Log.i(logTitle, "insertLock --->");
        
        ContentValues values = new ContentValues();

        values.put("device_name", lock.getDeviceName());
        values.put("name", lock.getName());
        values.put("autolock_time", lock.getAutoLockTime());
        values.put("battery_level", lock.getBatteryLevel());
        values.put("editable", lock.getEditable());
        values.put("owner_id", lock.getOwnerID());
        values.put("registered", lock.getRegistered());
        values.put("sensitivity", lock.getSensitivity());
        values.put("touch", lock.getTouchEnabled());
        values.put("uuid", lock.getUuid());

        database.insert("lock_table", null, values);

    }

    /**
     * Rows are matched on device_name, and every row with that name is rewritten. device_name,
     * owner_id and uuid are left untouched. If no row matches, nothing changes and no row is
     * inserted.
     */
    public void updateLock(Lock lock) {
        Log.i(logTitle, "updateLock --->");

        String whereClause = "device_name = ?";
        String[] whereArgs = {lock.getDeviceName()};
        ContentValues values = new ContentValues();


        values.put("name", lock.getName());
        values.put("autolock_time", lock.getAutoLockTime());
        values.put("battery_level", lock.getBatteryLevel());
        values.put("editable", lock.getEditable());
        values.put("registered", lock.getRegistered());
        values.put("sensitivity", lock.getSensitivity());
        values.put("touch", lock.getTouchEnabled());

        database.update("lock_table", values, whereClause, whereArgs);

    }

    /**
     * Both start and end times are turned into milliseconds with getTime. For example, a start
     * Timestamp at 1000 ms is stored as 1000. A Key with a null start or end time throws
     * NullPointerException before anything is inserted.
     */
    public void insertKey(Key key) {
        Log.i(logTitle, "insertKey --->");
        ContentValues values = new ContentValues();

        values.put("name", key.getName());
        values.put("lock_device_name", key.getLockDeviceName());
        values.put("master_id", key.getMasterID());
        values.put("uuid", key.getUuid());
        values.put("assigned_slot", key.getAssignedSlot());
        values.put("type", key.getType());
        values.put("encrypted_key", key.getEncryptedKey());
        values.put("start_time", key.getStartTime().getTime());
        values.put("end_time", key.getEndTime().getTime());
        values.put("owner_id", key.getOwnerID());

        database.insert("key_table", null, values);

    }

    /**
     * Rows are matched on uuid, and only name, slot, encrypted key and the two times are
     * rewritten. lock_device_name, master_id, type and owner_id keep their stored values.
     */
    public void updateKey(Key key) {
        Log.i(logTitle, "updateKey --->");

        String whereClause = "uuid = ?";
        String[] whereArgs = {key.getUuid()};
        ContentValues values = new ContentValues();

        values.put("name", key.getName());
        values.put("assigned_slot", key.getAssignedSlot());
        values.put("encrypted_key", key.getEncryptedKey());
        values.put("start_time", key.getStartTime().getTime());
        values.put("end_time", key.getEndTime().getTime());

        database.update("key_table", values, whereClause, whereArgs);
    }

    /**
     * getSetting reads only the first row returned, so a second inserted setting may never be read
     * back.
     */
    public void insertSetting(Setting setting) {
        Log.i(logTitle, "insertSetting --->");
        ContentValues values = new ContentValues();

        values.put("gesture", setting.getGesture());
        values.put("notification", setting.getNotification());
        values.put("owner_id", setting.getOwnerID());

        database.insert("setting_table", null, values);
    }

    /**
     * Targets the row whose id equals the Setting's id, which getSetting fills in from the stored
     * row. Only gesture and notification change, and owner_id is kept.
     */
    public void updateSetting(Setting setting) {
        Log.i(logTitle, "updateSetting --->");

        String whereClause = "id = ?";
        String[] whereArgs = {String.valueOf(setting.getId())};
        ContentValues values = new ContentValues();

        values.put("gesture", setting.getGesture());
        values.put("notification", setting.getNotification());

        database.update("setting_table", values, whereClause, whereArgs);

    }

    public void deleteLock(Lock lock) {
        Log.i(logTitle, "deleteLock xxxxxxxxx");

        String whereClause = "device_name = ?";
        String[] whereArgs = {lock.getDeviceName()};

        // The lock rows are deleted first, then the keys below. These are two separate statements,
        // so each runs on its own.
        database.delete("lock_table", whereClause, whereArgs);

        // Keys belonging to the removed lock go as well
        String keyWhereClause = "lock_device_name = ?";
        String[] keyWhereArgs = {lock.getDeviceName()};

        database.delete("key_table", keyWhereClause, keyWhereArgs);
    }

    /**
     * Deletes every key_table row with this uuid, so duplicate uuids are removed together.
     */
    public void deleteKey(Key key) {
        Log.i(logTitle, "deleteKey xxx---xxx");

        String whereClause = "uuid = ?";
        String[] whereArgs = {key.getUuid()};

        database.delete("key_table", whereClause, whereArgs);
    }

    /**
     * The event time is stored as milliseconds through getTime, and a null time throws
     * NullPointerException. event_id is not supplied.
     */
    public void insertRecord(Record record) {
        Log.i(logTitle, "insertRecord --->");
        ContentValues values = new ContentValues();

        values.put("event_detail", record.getEventDetail());
        values.put("event_device", record.getEventDevice());
        values.put("event_name", record.getEventName());
        values.put("event_time", record.getEventTime().getTime());
        values.put("event_type", record.getEventType());

        database.insert("record_table", null, values);
    }

    /**
     * Passing null as the where clause removes every row in record_table.
     */
    public void deleteAllRecord() {
        Log.e(logTitle, "delete all record");
        database.delete("record_table", null, null);
    }

    /**
     * getTempKey returns only the first row the query yields. If the table holds several rows, a
     * newly inserted one is not necessarily the one read back.
     */
    public void insertTempKey(TempKey tempKey) {

        Log.i(logTitle, "insertTempKey --->");
        ContentValues values = new ContentValues();

        values.put("lock_id", tempKey.getLockID());
        values.put("assigned_slot", tempKey.getAssignedSlot());
        values.put("encrypt_key", tempKey.getEncryptKey());

        database.insert("tempkey_table", null, values);
    }

    public void deleteAllTempKey() {
        Log.e(logTitle, "deleteAllTempKeys");
        database.delete("tempkey_table", null, null);
    }

    /**
     * Only the code column is written. getPasscode(String) later finds the row by an exact match
     * on this text.
     */
    public void insertPasscode(Passcode code) {
        Log.i(logTitle, "insert passcode --->");
        ContentValues values = new ContentValues();

        values.put("code", code.getCode());
        database.insert("passcode_table", null, values);

    }

    public void deleteAllPasscode() {
        Log.e(logTitle, "deleteAllPasscode");
        database.delete("passcode_table", null, null);
    }

    /**
     * Stores the task's assigned slot under key_assigned_slot, the column getAllTaskList reads
     * back into the same setter.
     */
    public void insertTask(Task task) {
        Log.i(logTitle, "insert task --->");
        ContentValues values = new ContentValues();

        values.put("event", task.getEvent());
        values.put("key_encryptedid", task.getKeyEncryptedID());
        values.put("key_id", task.getKeyID());
        values.put("key_assigned_slot", task.getAssignedSlot());
        values.put("lock_id", task.getLockID());
        values.put("message", task.getMessage());

        database.insert("task_table", null, values);

    }

    /**
     * Deletes every task with this key id, whatever its event. deleteTaskByEvent narrows the
     * delete to one event.
     */
    public void deleteTask(Task task) {
        Log.i(logTitle, "deleteTask xxx---xxx");

        String whereClause = "key_id = ?";
        String[] whereArgs = {task.getKeyID()};

        database.delete("task_table", whereClause, whereArgs);

    }

    /**
     * Both conditions must hold. For example, keyID "k1" with event "add" removes k1's add tasks
     * and leaves k1's tasks for other events.
     */
    public void deleteTaskByEvent(String keyID, String event) {
        Log.i(logTitle, "deleteTaskByEvent xxx---xxx");

        String whereClause = "key_id = ? AND event = ?";
        String[] whereArgs = {keyID, event};

        database.delete("task_table", whereClause, whereArgs);
    }

    /**
     * The table name is joined directly into the SQL text. IF EXISTS makes a missing table a no-op
     * instead of an error.
     */
    public void dropTable(String tableName) {
        database.execSQL("DROP TABLE IF EXISTS " + tableName);
        Log.e(logTitle, tableName + " table has been removed");
    }

    /**
     * Every multi-row reader here follows the same pattern. It checks the row count, moves to the
     * first row, and copies rows until isAfterLast. It closes the cursor in finally, or in the
     * else branch when no rows came back. There is no ORDER BY, so list order is whatever SQLite
     * returns, and an empty table yields an empty list.
     */
    public ArrayList<Record> getRecordList() {
        ArrayList<Record> recordList = new ArrayList<>();
        Cursor cursor = database.query("record_table", mRecordDatabaseRow, null, null, null, null, null);

        if (cursor.getCount() > 0) {
            try {
                cursor.moveToFirst();
                while (cursor.isAfterLast() == false) {
                    Record record = new Record();
                    record.setEventDetail(cursor.getString(cursor.getColumnIndex("event_detail")));
                    record.setEventDevice(cursor.getString(cursor.getColumnIndex("event_device")));
                    record.setEventID(cursor.getInt(cursor.getColumnIndex("event_id")));
                    record.setEventName(cursor.getString(cursor.getColumnIndex("event_name")));
                    // event_time holds milliseconds, so a stored 1000 becomes a Timestamp one
                    // second after the epoch.
                    record.setEventTime(new Timestamp(cursor.getLong(cursor.getColumnIndex("event_time"))));
                    record.setEventType(cursor.getString(cursor.getColumnIndex("event_type")));
                    recordList.add(record);
                    cursor.moveToNext();
                }
            } finally {
                cursor.close();
            }
        } else {
            cursor.close();
        }

        return recordList;
    }

    /**
     * Reads only the first row of an unfiltered, unordered query. With an empty table the returned
     * TempKey has only the values its constructor sets.
     */
    public TempKey getTempKey() {
        Cursor cursor = database.query("tempkey_table", mTempKeyDatabaseRow, null, null, null, null, null);
        TempKey tempKey = new TempKey();

        if (cursor.getCount() > 0) {
            try {
                cursor.moveToFirst();
                tempKey.setLockID(cursor.getString(cursor.getColumnIndex("lock_id")));
                tempKey.setEncryptKey(cursor.getString(cursor.getColumnIndex("encrypt_key")));
                tempKey.setAssignedSlot(cursor.getInt(cursor.getColumnIndex("assigned_slot")));
            } finally {
                cursor.close();
            }
        } else {
            cursor.close();
        }

        return tempKey;
    }

    /**
     * Returns a Passcode whose code equals the argument when a row matches. When nothing matches,
     * the code is left at whatever the Passcode constructor sets, which is how a miss shows to
     * callers.
     */
    public Passcode getPasscode(String code) {
        String whereClause = "code = ?";
        String[] whereArgs = {code};
        Cursor cursor = database.query("passcode_table", mPasscodeDatabaseRow, whereClause, whereArgs, null, null, null);
        Passcode passcode = new Passcode();

        if (cursor.getCount() > 0) {
            try {
                cursor.moveToFirst();
                passcode.setCode(cursor.getString(cursor.getColumnIndex("code")));
            } finally {
                cursor.close();
            }
        } else {
            cursor.close();
        }

        return passcode;
    }

    /**
     * Returns the first passcode row the query yields, or a freshly built Passcode when the table
     * is empty.
     */
    public Passcode getPasscode() {

        Cursor cursor = database.query("passcode_table", mPasscodeDatabaseRow, null, null, null, null, null);
        Passcode code = new Passcode();

        if (cursor.getCount() > 0) {
            try {
                cursor.moveToFirst();
                code.setCode(cursor.getString(cursor.getColumnIndex("code")));
            } finally {
                cursor.close();
            }
        } else {
            cursor.close();
        }

        return code;
    }

    /**
     * Copies only the first row with this device_name. If none exists, the caller gets a new Lock
     * with no fields set here, not null.
     */
    public Lock getLock(String deviceName) {
        String whereClause = "device_name = ?";
        String[] whereArgs = {deviceName};

        Cursor cursor = database.query("lock_table", mLockDatabaseRow, whereClause, whereArgs, null, null, null);
        Lock lock = new Lock();

        if (cursor.getCount() > 0) {
            try {
                cursor.moveToFirst();
                lock.setDeviceName(cursor.getString(cursor.getColumnIndex("device_name")));
                lock.setName(cursor.getString(cursor.getColumnIndex("name")));
                lock.setAutoLockTime(cursor.getInt(cursor.getColumnIndex("autolock_time")));
                lock.setBatteryLevel(cursor.getInt(cursor.getColumnIndex("battery_level")));
                lock.setEditable(cursor.getInt(cursor.getColumnIndex("editable")));
                lock.setOwnerID(cursor.getString(cursor.getColumnIndex("owner_id")));
                lock.setRegistered(cursor.getInt(cursor.getColumnIndex("registered")));
                lock.setSensitivity(cursor.getInt(cursor.getColumnIndex("sensitivity")));
                lock.setTouchEnabled(cursor.getInt(cursor.getColumnIndex("touch")));
                lock.setUuid(cursor.getString(cursor.getColumnIndex("uuid")));
            } finally {
                cursor.close();
            }
        } else {
            cursor.close();
        }

        return lock;
    }

    /**
     * Copies every lock row with the same column mapping as getLock, so a column change must be
     * made in both places.
     */
    public ArrayList<Lock> getLockList() {

        ArrayList<Lock> lockList = new ArrayList<>();
        Cursor cursor = database.query("lock_table", mLockDatabaseRow, null, null, null, null, null);

        if (cursor.getCount() > 0) {
            try {

                cursor.moveToFirst();
                while (cursor.isAfterLast() == false) {
                    Lock lock = new Lock();
                    lock.setDeviceName(cursor.getString(cursor.getColumnIndex("device_name")));
                    lock.setName(cursor.getString(cursor.getColumnIndex("name")));
                    lock.setAutoLockTime(cursor.getInt(cursor.getColumnIndex("autolock_time")));
                    lock.setBatteryLevel(cursor.getInt(cursor.getColumnIndex("battery_level")));
                    lock.setEditable(cursor.getInt(cursor.getColumnIndex("editable")));
                    lock.setOwnerID(cursor.getString(cursor.getColumnIndex("owner_id")));
                    lock.setRegistered(cursor.getInt(cursor.getColumnIndex("registered")));
                    lock.setSensitivity(cursor.getInt(cursor.getColumnIndex("sensitivity")));
                    lock.setTouchEnabled(cursor.getInt(cursor.getColumnIndex("touch")));
                    lock.setUuid(cursor.getString(cursor.getColumnIndex("uuid")));

                    lockList.add(lock);
                    cursor.moveToNext();
                }
            } finally {
                cursor.close();
            }
        } else {
            cursor.close();
        }
        return lockList;
    }

    /**
     * Takes the first row with this uuid and converts the stored millisecond times back into
     * Timestamps. With no match the Key has no fields set here.
     */
    public Key getKeyUsingUUID(String uuid) {
        String whereClause = "uuid = ?";
        String[] whereArgs = {uuid};

        Cursor cursor = database.query("key_table", mKeyDatabaseRow, whereClause, whereArgs, null, null, null);
        Key key = new Key();

        if (cursor.getCount() > 0) {
            try {
                cursor.moveToFirst();

                key.setName(cursor.getString(cursor.getColumnIndex("name")));
                key.setLockDeviceName(cursor.getString(cursor.getColumnIndex("lock_device_name")));
                key.setMasterID(cursor.getString(cursor.getColumnIndex("master_id")));
                key.setUuid(cursor.getString(cursor.getColumnIndex("uuid")));
                key.setType(cursor.getString(cursor.getColumnIndex("type")));
                key.setAssignedSlot(cursor.getInt(cursor.getColumnIndex("assigned_slot")));
                key.setEncryptedKey(cursor.getString(cursor.getColumnIndex("encrypted_key")));
                key.setOwnerID(cursor.getString(cursor.getColumnIndex("owner_id")));
                key.setStartTime(new Timestamp(cursor.getLong(cursor.getColumnIndex("start_time"))));
                key.setEndTime(new Timestamp(cursor.getLong(cursor.getColumnIndex("end_time"))));

            } finally {
                cursor.close();
            }
        } else {
            cursor.close();
        }

        return key;
    }

    /**
     * Unlike getKeyListForLock, this returns all rows, including keys whose uuid is the text
     * "NONE".
     */
    public ArrayList<Key> getAllKeyList() {

        ArrayList<Key> keyList = new ArrayList<>();
        Cursor cursor = database.query("key_table", mKeyDatabaseRow, null, null, null, null, null);

        if (cursor.getCount() > 0) {
            try {
                cursor.moveToFirst();

                while (cursor.isAfterLast() == false) {
                    Key key = new Key();
                    key.setName(cursor.getString(cursor.getColumnIndex("name")));
                    key.setLockDeviceName(cursor.getString(cursor.getColumnIndex("lock_device_name")));
                    key.setMasterID(cursor.getString(cursor.getColumnIndex("master_id")));
                    key.setUuid(cursor.getString(cursor.getColumnIndex("uuid")));
                    key.setType(cursor.getString(cursor.getColumnIndex("type")));
                    key.setAssignedSlot(cursor.getInt(cursor.getColumnIndex("assigned_slot")));
                    key.setEncryptedKey(cursor.getString(cursor.getColumnIndex("encrypted_key")));
                    key.setOwnerID(cursor.getString(cursor.getColumnIndex("owner_id")));
                    key.setStartTime(new Timestamp(cursor.getLong(cursor.getColumnIndex("start_time"))));
                    key.setEndTime(new Timestamp(cursor.getLong(cursor.getColumnIndex("end_time"))));

                    keyList.add(key);
                    cursor.moveToNext();
                }

            } finally {
                cursor.close();
            }
        } else {
            cursor.close();
        }
        return keyList;
    }

    /**
     * The map must hold "LockDeviceName" and "Condition". If "Condition" is absent, the equals
     * call throws NullPointerException.
     */
    public ArrayList<Key> getKeyListWithCondition(HashMap<String, String> conn) {
        String whereClause = "lock_device_name = ?";
        String[] whereArgs = {conn.get("LockDeviceName")};

        // Only the exact value "Type" adds the type filter. For example, LockDeviceName "A1",
        // Condition "Type" and Type "M" run lock_device_name = "A1" AND type = "M". Any other
        // Condition filters by lock alone.
        if (conn.get("Condition").equals("Type")) {
            whereClause = whereClause + " AND type = ?";
            whereArgs = new String[]{conn.get("LockDeviceName"), conn.get("Type")};
        }

        ArrayList<Key> keyList = new ArrayList<>();
        Cursor cursor = database.query("key_table", mKeyDatabaseRow, whereClause, whereArgs, null, null, null);

        if (cursor.getCount() > 0) {
            try {

                cursor.moveToFirst();

                while (cursor.isAfterLast() == false) {
                    Key key = new Key();
                    key.setName(cursor.getString(cursor.getColumnIndex("name")));
                    key.setLockDeviceName(cursor.getString(cursor.getColumnIndex("lock_device_name")));
                    key.setMasterID(cursor.getString(cursor.getColumnIndex("master_id")));
                    key.setUuid(cursor.getString(cursor.getColumnIndex("uuid")));
                    key.setType(cursor.getString(cursor.getColumnIndex("type")));
                    key.setAssignedSlot(cursor.getInt(cursor.getColumnIndex("assigned_slot")));
                    key.setEncryptedKey(cursor.getString(cursor.getColumnIndex("encrypted_key")));
                    key.setOwnerID(cursor.getString(cursor.getColumnIndex("owner_id")));
                    key.setStartTime(new Timestamp(cursor.getLong(cursor.getColumnIndex("start_time"))));
                    key.setEndTime(new Timestamp(cursor.getLong(cursor.getColumnIndex("end_time"))));

                    keyList.add(key);
                    cursor.moveToNext();
                }

            } finally {
                cursor.close();
            }
        } else {
            cursor.close();
        }

        return keyList;
    }

    /**
     * Returns this lock's keys, minus those with uuid "NONE" and those owned by ownerID. Under SQL
     * rules a != comparison against NULL is not true, so rows with a null uuid or owner_id are
     * also left out.
     */
    public ArrayList<Key> getShareKeyListForLock(String lockDeviceName, String ownerID) {
        String whereClause = "uuid != ? AND lock_device_name = ? AND owner_id != ?";
        String[] whereArgs = {"NONE", lockDeviceName, ownerID};

        ArrayList<Key> keyList = new ArrayList<>();
        Cursor cursor = database.query("key_table", mKeyDatabaseRow, whereClause, whereArgs, null, null, null);

        if (cursor.getCount() > 0) {
            try {
                cursor.moveToFirst();

                while (cursor.isAfterLast() == false) {
                    Key key = new Key();
                    key.setName(cursor.getString(cursor.getColumnIndex("name")));
                    key.setLockDeviceName(cursor.getString(cursor.getColumnIndex("lock_device_name")));
                    key.setMasterID(cursor.getString(cursor.getColumnIndex("master_id")));
                    key.setUuid(cursor.getString(cursor.getColumnIndex("uuid")));
                    key.setType(cursor.getString(cursor.getColumnIndex("type")));
                    key.setAssignedSlot(cursor.getInt(cursor.getColumnIndex("assigned_slot")));
                    key.setEncryptedKey(cursor.getString(cursor.getColumnIndex("encrypted_key")));
                    key.setOwnerID(cursor.getString(cursor.getColumnIndex("owner_id")));
                    key.setStartTime(new Timestamp(cursor.getLong(cursor.getColumnIndex("start_time"))));
                    key.setEndTime(new Timestamp(cursor.getLong(cursor.getColumnIndex("end_time"))));

                    keyList.add(key);
                    cursor.moveToNext();
                }

            } finally {
                cursor.close();
            }
        } else {
            cursor.close();
        }

        return keyList;
    }

    /**
     * Like getShareKeyListForLock but without the owner filter. It skips keys whose uuid is "NONE"
     * and, by SQL comparison rules, keys with a null uuid.
     */
    public ArrayList<Key> getKeyListForLock(String lockDeviceName) {
        String whereClause = "uuid != ? AND lock_device_name = ?";
        String[] whereArgs = {"NONE", lockDeviceName};

        ArrayList<Key> keyList = new ArrayList<>();
        Cursor cursor = database.query("key_table", mKeyDatabaseRow, whereClause, whereArgs, null, null, null);

        if (cursor.getCount() > 0) {
            try {
                cursor.moveToFirst();

                while (cursor.isAfterLast() == false) {
                    Key key = new Key();
                    key.setName(cursor.getString(cursor.getColumnIndex("name")));
                    key.setLockDeviceName(cursor.getString(cursor.getColumnIndex("lock_device_name")));
                    key.setMasterID(cursor.getString(cursor.getColumnIndex("master_id")));
                    key.setUuid(cursor.getString(cursor.getColumnIndex("uuid")));
                    key.setType(cursor.getString(cursor.getColumnIndex("type")));
                    key.setAssignedSlot(cursor.getInt(cursor.getColumnIndex("assigned_slot")));
                    key.setEncryptedKey(cursor.getString(cursor.getColumnIndex("encrypted_key")));
                    key.setOwnerID(cursor.getString(cursor.getColumnIndex("owner_id")));
                    key.setStartTime(new Timestamp(cursor.getLong(cursor.getColumnIndex("start_time"))));
                    key.setEndTime(new Timestamp(cursor.getLong(cursor.getColumnIndex("end_time"))));

                    keyList.add(key);
                    cursor.moveToNext();
                }

            } finally {
                cursor.close();
            }
        } else {
            cursor.close();
        }

        return keyList;
    }

    /**
     * Counts the lock's keys whose type is "M". longForQuery returns the first column of the first
     * row, so no matching keys gives 0. The long count is cast to int and boxed.
     */
    public Integer getNumberOfMasterKey(String lockDeviceName) {
        String SQL_STATEMENT = "SELECT COUNT(*) FROM key_table WHERE type = ? AND lock_device_name = ?";

        return (int) DatabaseUtils.longForQuery(database, SQL_STATEMENT, new String[]{"M", lockDeviceName});
    }

    /**
     * Copies only the first setting row, including its id for a later updateSetting. An empty
     * table yields a new Setting with no fields set here.
     */
    public Setting getSetting() {
        Setting setting = new Setting();
        Cursor cursor = database.query("setting_table", mSettingDatabaseRow, null, null, null, null, null);

        if (cursor.getCount() > 0) {
            try {
                cursor.moveToFirst();
                setting.setId(cursor.getInt(cursor.getColumnIndex("id")));
                setting.setGesture(cursor.getInt(cursor.getColumnIndex("gesture")));
                setting.setNotification(cursor.getInt(cursor.getColumnIndex("notification")));
                setting.setOwnerID(cursor.getString(cursor.getColumnIndex("owner_id")));
            } finally {
                cursor.close();
            }
        } else {
            cursor.close();
        }

        return setting;
    }

    /**
     * Reads every pending task in query order, mapping key_assigned_slot back into the task's
     * assigned slot. An empty table returns an empty list.
     */
    public ArrayList<Task> getAllTaskList() {

        ArrayList<Task> taskList = new ArrayList<>();
        Cursor cursor = database.query("task_table", mTaskDatabaseRow, null, null, null, null, null);

        if (cursor.getCount() > 0) {
            try {
                cursor.moveToFirst();

                while (cursor.isAfterLast() == false) {
                    Task task = new Task();
                    task.setEvent(cursor.getString(cursor.getColumnIndex("event")));
                    task.setKeyEncryptedID(cursor.getString(cursor.getColumnIndex("key_encryptedid")));
                    task.setKeyID(cursor.getString(cursor.getColumnIndex("key_id")));
                    task.setAssignedSlot(cursor.getInt(cursor.getColumnIndex("key_assigned_slot")));
                    task.setLockID(cursor.getString(cursor.getColumnIndex("lock_id")));
                    task.setMessage(cursor.getString(cursor.getColumnIndex("message")));

                    taskList.add(task);
                    cursor.moveToNext();
                }

            } finally {
                cursor.close();
            }
        } else {
            cursor.close();
        }
        return taskList;
    }

}
