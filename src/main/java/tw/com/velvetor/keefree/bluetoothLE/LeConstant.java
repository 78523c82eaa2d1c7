/*
 * Holds the shared constants for talking to a Bluetooth LE door lock: the service and
 * characteristic UUIDs, the byte opcodes of commands and responses, status codes, and the message
 * names that other classes use to pass lock events around. The UUID objects are built from the
 * string fields when the class is first loaded. Every member is static, so no instance is needed.
 */
package tw.com.velvetor.keefree.bluetoothLE;

import java.util.UUID;

public class LeConstant {
    /**
     * The two connection modes are distinct ints, 100 and 101, which keeps them apart from the 0/1
     * status flags further down.
     */
    public static final int CONNECT_LOCK_REGISTRATION = 100;
    public static final int CONNECT_LOCK_NORMAL = 101;
    /**
     * These strings are not final, but the UUID fields below are parsed from them only once, when
     * the class loads, so changing a string later does not change the matching UUID.
     */
    public static String TxCharaUUID = "955A1531-0FE2-F5AA-A094-84B8D4F3E8AD";
    public static String RxCharaUUID = "955A1530-0FE2-F5AA-A094-84B8D4F3E8AD";
    public static String LockServiceUUID = "955A1523-0FE2-F5AA-A094-84B8D4F3E8AD";
    /**
     * The standard Bluetooth Client Characteristic Configuration descriptor, which is written to
     * turn notifications or indications on or off for a characteristic.
     */
    public static String CLIENT_CHARACTERISTIC_CONFIG = "00002902-0000-1000-8000-00805f9b34fb";
    /**
     * UUID.fromString throws on a malformed string, and here that would make the class fail to
     * load.
     */
    public static final UUID UUID_TXCHARA = UUID.fromString(TxCharaUUID);
    public static final UUID UUID_RXCHARA = UUID.fromString(RxCharaUUID);
    public static final UUID UUID_LOCKSERVICE = UUID.fromString(LockServiceUUID);
    public static final int READ_REMOTE_RSSI_INTERVAL = 1000;
    /**
     * Starts with COMMAND_HEADER and CMD_LOCK, in the command layout described below; the cast is
     * needed because 0xF2 (242) is above the byte limit of 127 and becomes -14.
     */
    public static final byte[] UNENCRYPTED_LOCK_DOOR = {0x02, (byte) 0xF2, 0x01, 0x12, 0x34, 0x56, 0x78};
    public static final byte[] UNENCRYPTED_UNLOCK_DOOR = {0x02, (byte) 0xF1, 0x01, 0x12, 0x34, 0x56, 0x78};
    /**
     * All four response codes are below 0x80, so they stay positive as Java bytes and need no
     * cast.
     */
    public static final byte LOCK_REGISTRATION_RESPONSE = 0x51;
    public static final byte LOCK_LOG_RESPONSE = 0x53;
    public static final byte LOCK_ALL_KEY_RESPONSE = 0x57;
    public static final byte LOCK_TIMESTAMP_RESPONSE = 0x58;
    /** Placeholder: the 72-byte security table of the lock goes here. */
    public static final byte[] SECURITY_TABLE = new byte[72];

    /** Connection States */
    public static final byte STATUS_DISCONNECTED = 0x00;
    public static final byte STATUS_CONNECTED = 0x01;
    public static final byte STATUS_PASSED_SECURITY = 0x02;

    /** Lock connection */
    public static final byte LOCK_CONNECTED = (byte) 0x60;
    public static final byte LOCK_REGISTRATION = (byte) 0x61;
    public static final byte LOCK_CONNECTED_RESPONSE = (byte) 0x62;

    /** Lock commands: encrypted [COMMAND_HEADER, command, parameters...] */
    public static final byte COMMAND_HEADER = 0x02;
    /**
     * Each command byte is negative in Java; for example, 0xF1 is stored as -15. A byte read from
     * the lock therefore matches directly with ==, but an int holding 241 does not unless it is
     * first cast to byte.
     */
    public static final byte CMD_UNLOCK = (byte) 0xF1;
    public static final byte CMD_LOCK = (byte) 0xF2;
    public static final byte CMD_SET_CLOCK = (byte) 0xF3;
    public static final byte CMD_AUTO_LOCK = (byte) 0xF4;
    public static final byte CMD_SENSITIVITY = (byte) 0xF5;
    public static final byte CMD_ADD_KEY = (byte) 0xF6;
    public static final byte CMD_DELETE_KEY = (byte) 0xF7;
    public static final byte CMD_AT_LOCK = (byte) 0xF8;

    /** Registration status in LOCK_REGISTRATION_RESPONSE */
    public static final byte REGISTRATION_OK = 0x00;
    public static final byte REGISTRATION_NOT_IN_MODE = 0x01;
    public static final byte REGISTRATION_DUPLICATE = 0x02;
    public static final byte REGISTRATION_FAILURE = 0x03;

    /** Event types in LOCK_LOG_RESPONSE */
    public static final byte LOG_UNLOCK = 0x01;
    public static final byte LOG_LOCK = 0x02;
    public static final byte LOG_KEY_REFUSED = 0x03;

    /** Messages */
    public static final String GATT_SCANNED_LOCK = "tw.com.velvetor.keefree.GATT_SCANNED_LOCK";
    public static final String GATT_REGISTRATION_STATUS = "tw.com.velvetor.keefree.GATT_REGISTRATION_STATUS";
    public static final String GATT_UNLOCK_DOOR = "tw.com.velvetor.keefree.GATT_UNLOCK_DOOR";
    public static final String GATT_LOCK_DOOR = "tw.com.velvetor.keefree.GATT_LOCK_DOOR";
    public static final String GATT_LOCK_STATUS = "tw.com.velvetor.keefree.GATT_LOCK_STATUS";
    public static final String GATT_UPDATE_TIMESTAMP = "tw.com.velvetor.keefree.GATT_UPDATE_TIMESTAMP";
    public static final String GATT_LOCK_UPDATE = "tw.com.velvetor.keefree.GATT_LOCK_UPDATE";
    public static final String GATT_NEW_RECORD = "tw.com.velvetor.keefree.GATT_NEW_RECORD";
    public static final String GATT_ALERT_MESSAGE = "tw.com.velvetor.keefree.GATT_ALERT_MESSAGE";
    public static final String GATT_STOP_LE = "tw.com.velvetor.keefree.GATT_STOP_LE";

    /** Door Status */
    public static final int DOOR_UNLOCKED = 0x01;
    public static final int DOOR_LOCKED = 0x00;

    /** Touch Sensor Status */
    public static final int TOUCH_SENSOR_NOT_DETECTED = 0x00;
    public static final int TOUCH_SENSOR_DETECTED = 0x01;

    /** Battery Warning Status */
    public static final int BATTERY_NORMAL = 0;
    public static final int BATTERY_LOW = 1;

    /** command states */
    public static final int COMMAND_VALID = 0;
    public static final int COMMAND_INVALID = 1;

    public static final int OPEN_LOCK_NO = 0;
    public static final int OPEN_LOCK_YES = 1;

    /** Key States */
    public static final int KEY_INVALID = 0;
    public static final int KEY_VALID = 1;

    /** bluetooth delete tasks*/
    public static final int TASK_NOT_DELETED = 0;
    public static final int TASK_DELETED = 1;

    /**
     * Uses the same 0/1 pattern as the key and task flags above.
     */
    public static final int DELETE_INVALID = 0;
    public static final int DELETE_VALID = 1;
}
