/*
 * Drives one Bluetooth LE session with a lock and turns the lock's answers into local broadcasts.
 * connectLock stores the session flags and calls connectGatt. The callback chain then runs
 * connect, discoverServices, the rx descriptor write and openSession, so the first frame goes out
 * only after notifications are on. readLockAnswer dispatches each rx notification on its first
 * byte, and the LOCK_CONNECTED answer runs onSessionOpened, which queues the clock, sensitivity,
 * task and unlock frames. Every frame passes through write, which keeps one characteristic write
 * in flight; endSession closes the link and resets the shared state before the next connectLock.
 */
package tw.com.velvetor.keefree.bluetoothLE;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.nio.ByteBuffer;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.Map;
import java.util.UUID;

import tw.com.velvetor.keefree.Utilities;
import tw.com.velvetor.keefree.db.DbAdapter;
import tw.com.velvetor.keefree.model.Lock;
import tw.com.velvetor.keefree.model.LockConnect;
import tw.com.velvetor.keefree.model.Record;
import tw.com.velvetor.keefree.model.Task;
import tw.com.velvetor.keefree.model.TempKey;

/**
 * One GATT session with one lock at a time. connectLock connects, finds the lock service, turns on
 * notifications of the rx characteristic and opens the session (LOCK_REGISTRATION or
 * LOCK_CONNECTED); each answer of the lock becomes the GATT_* broadcast its reader expects. Writes
 * go out one at a time. The frame layout is in the lock stand-in's comment (stubs/ StandInLock).
 */
public class LeGatt {

    private static final String logTitle = "LeGatt";

    /**
     * The commands executeLockCmd accepts; each one picks a frame builder and the cmdMap entries
     * it reads.
     */
    public enum CmdType {
        CMD_AT_LOCK,
        CMD_LOCK_DOOR,
        CMD_UNLOCK_DOOR,
        CMD_ADJUST_SENSITIVITY
    }

    /** Indexed by the LOCK_REGISTRATION_RESPONSE status and the LOCK_LOG_RESPONSE event type. */
    private static final String[] REGISTRATION_STATUS = {"OK", "NOTINREG", "DUPLICATE", "FAILURE"};
    /**
     * Index 0 is empty because readLogAnswer indexes both arrays with the event-type byte: type 1
     * from slot 3 gives type "Unlock" and detail "Key 3 unlocked the door".
     */
    private static final String[] EVENT_TYPE = {"", "Unlock", "Lock", "Key refused"};
    private static final String[] EVENT_DETAIL = {"", "unlocked the door", "locked the door", "was refused"};

    /**
     * Created lazily by getInstance and shared by every caller.
     */
    private static LeGatt mInstance;

    private Context mContext;
    private Handler mHandler;
    private BluetoothGatt mBluetoothGatt;
    private BluetoothGattCharacteristic mTxCharacteristic;
    private LockConnect mLockConnect;
    private TempKey mTempKey;
    /**
     * Holds BluetoothProfile state constants; getGattStatus returns it.
     */
    private int mConnectionState;
    /**
     * Compared with LeConstant.CONNECT_LOCK_REGISTRATION in openSession and readRegistrationAnswer
     * to tell lock registration from other sessions.
     */
    private int mConnectType;
    /**
     * Last value from onReadRemoteRssi; reset to -100 by initializeLeGatt and by every connectLock
     * until a new reading arrives.
     */
    private int mLockRssi;
    /**
     * Zero means no sensitivity is pending for the next session.
     */
    private int mSensitivityValue;
    private boolean mIsInBackground;
    /**
     * When false, onSessionOpened sets the lock clock to the phone's time.
     */
    private boolean mIsTimestampUpdated;
    private boolean mIsOpenLock;
    private boolean mIsTouchResponded;
    private boolean mIsKeyRegistrationActive;
    /**
     * True from the lock's LOCK_CONNECTED answer until endSession or the next connectLock;
     * setIsOpenLock reads it to decide whether to unlock now or later.
     */
    private boolean mIsSessionOpen;
    /**
     * True while a frame awaits onCharacteristicWrite; the queue below holds the frames behind it.
     */
    private boolean mIsWriting;
    private final LinkedList<byte[]> mWriteQueue = new LinkedList<>();
    /** Tasks sent to the lock in this session, deleted as the lock confirms them. */
    private final ArrayList<Task> mTaskList = new ArrayList<>();

    /**
     * Synchronized so two first calls cannot create two instances.
     */
    public static synchronized LeGatt getInstance() {
        if (mInstance == null) {
            mInstance = new LeGatt();
        }
        return mInstance;
    }

    /**
     * Must run before connectLock, since connectGatt, the broadcasts and the RSSI loop use
     * mContext and mHandler. Keeping the application context stops the singleton from holding an
     * activity.
     */
    public void initializeLeGatt(Context context) {

        Log.i(logTitle, "initializeLeGatt");

        mContext = context.getApplicationContext();
        // The RSSI runnable runs on the main looper through this handler.
        mHandler = new Handler(Looper.getMainLooper());
        mBluetoothGatt = null;
        mConnectionState = BluetoothProfile.STATE_DISCONNECTED;
        mLockRssi = -100;
        mSensitivityValue = 0;
        mIsKeyRegistrationActive = false;
        mIsSessionOpen = false;
    }

    /**
     * Resets the per-session state and drops frames left from a previous session;
     * isTimestampUpdated and isOpenLock are read later by onSessionOpened.
     */
    public void connectLock(BluetoothDevice device, LockConnect lockConnect, boolean isInBackground, int connectType,
                            boolean isTimestampUpdated, boolean isOpenLock, boolean isTouchResponded) {

        Log.d(logTitle, "connectLock deviceName=" + lockConnect.getLockDeviceName() + " connectType=" + connectType);

        mLockConnect = lockConnect;
        mIsInBackground = isInBackground;
        mConnectType = connectType;
        mIsTimestampUpdated = isTimestampUpdated;
        mIsOpenLock = isOpenLock;
        mIsTouchResponded = isTouchResponded;
        mIsSessionOpen = false;
        mLockRssi = -100;
        mWriteQueue.clear();
        mIsWriting = false;

        mConnectionState = BluetoothProfile.STATE_CONNECTING;
        // With autoConnect false this is a direct connection attempt; mGattCallback drives every
        // later step.
        mBluetoothGatt = device.connectGatt(mContext, false, mGattCallback);
    }

    /**
     * Ends the session: the link is dropped and closed, and GATT_LOCK_STATUS 2 is sent.
     */
    public void cancelLockConnection() {

        Log.d(logTitle, "cancelLockConnection");

        // endSession closes and nulls mBluetoothGatt right away, so a later STATE_DISCONNECTED
        // callback finds it null and returns early.
        if (mBluetoothGatt != null) {
            mBluetoothGatt.disconnect();
        }
        endSession();
    }

    public int getGattStatus() {
        return mConnectionState;
    }

    public int getLockRssi() {
        return mLockRssi;
    }

    public void monitorRssiValue(boolean isMonitorRssi) {

        Log.d(logTitle, "monitorRssiValue isMonitorRssi=" + isMonitorRssi);

        // Removing first keeps repeated true calls from starting a second polling loop; false only
        // stops the loop.
        mHandler.removeCallbacks(mReadRssiRunnable);
        if (isMonitorRssi) {
            mHandler.postDelayed(mReadRssiRunnable, LeConstant.READ_REMOTE_RSSI_INTERVAL);
        }
    }

    /**
     * cmdMap is read only where needed: ENCRYPTED_KEY for lock and unlock, and the first byte of
     * SENSITIVITY, SEQ1 and SEQ2 for sensitivity. CMD_AT_LOCK never touches it.
     */
    public void executeLockCmd(CmdType cmdType, Map<String, byte[]> cmdMap) {

        Log.d(logTitle, "executeLockCmd cmdType=" + cmdType);

        switch (cmdType) {
            case CMD_AT_LOCK:
                writeCommand(LeConstant.CMD_AT_LOCK);
                break;
            case CMD_LOCK_DOOR:
                writeWithKey(LeConstant.UNENCRYPTED_LOCK_DOOR, cmdMap.get("ENCRYPTED_KEY"));
                break;
            case CMD_UNLOCK_DOOR:
                writeWithKey(LeConstant.UNENCRYPTED_UNLOCK_DOOR, cmdMap.get("ENCRYPTED_KEY"));
                break;
            case CMD_ADJUST_SENSITIVITY:
                // For example, sensitivity 5 with SEQ1 1 and SEQ2 1 gives the 5-byte plaintext
                // COMMAND_HEADER, CMD_SENSITIVITY, 5, 1, 1 before encryption.
                writeCommand(LeConstant.CMD_SENSITIVITY, cmdMap.get("SENSITIVITY")[0], cmdMap.get("SEQ1")[0], cmdMap.get("SEQ2")[0]);
                break;
        }
    }

    public void setTempKey(TempKey tempKey) {
        mTempKey = tempKey;
    }

    /**
     * Read only in openSession, so it and setTempKey must be set before the descriptor write
     * completes for the temp-key frame to be chosen.
     */
    public void setIsKeyRegistrationActive(boolean isKeyRegistrationActive) {
        mIsKeyRegistrationActive = isKeyRegistrationActive;
    }

    /**
     * The gesture: with a session open the lock is unlocked at once, otherwise when it opens.
     */
    public void setIsOpenLock(boolean isOpenLock) {

        mIsOpenLock = isOpenLock;

        if (isOpenLock && mIsSessionOpen) {
            unlockDoor();
        }
    }

    public void setIsInBackground(boolean isInBackground) {
        mIsInBackground = isInBackground;
    }

    public void setIsTouchResponded(boolean isTouchResponded) {
        mIsTouchResponded = isTouchResponded;
    }

    /**
     * A non-zero value is sent when the next session opens.
     */
    public void setSensitivityValue(int sensitivityValue) {
        mSensitivityValue = sensitivityValue;
    }

    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {

            Log.d(logTitle, "onConnectionStateChange status=" + status + " newState=" + newState);

            // Only the connected and disconnected states are handled; other state changes are only
            // logged.
            if (newState == BluetoothProfile.STATE_CONNECTED) {

                mConnectionState = BluetoothProfile.STATE_CONNECTED;
                // The link is up here, but the session opens only when the lock answers the frame
                // sent from openSession.
                gatt.discoverServices();

            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {

                endSession();
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {

            Log.d(logTitle, "onServicesDiscovered status=" + status);

            // The tx characteristic is kept for writeNext; the rx characteristic is needed only to
            // set up notifications.
            BluetoothGattService service = gatt.getService(LeConstant.UUID_LOCKSERVICE);
            mTxCharacteristic = service.getCharacteristic(LeConstant.UUID_TXCHARA);
            BluetoothGattCharacteristic rxCharacteristic = service.getCharacteristic(LeConstant.UUID_RXCHARA);

            // setCharacteristicNotification enables delivery on the phone, and the client
            // configuration descriptor write tells the lock to notify; both are needed to get
            // answers.
            gatt.setCharacteristicNotification(rxCharacteristic, true);
            BluetoothGattDescriptor descriptor = rxCharacteristic.getDescriptor(UUID.fromString(LeConstant.CLIENT_CHARACTERISTIC_CONFIG));
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            gatt.writeDescriptor(descriptor);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {

            Log.d(logTitle, "onDescriptorWrite status=" + status);
            // Starting the session from this callback, whatever its status, means the first frame
            // is written only after the descriptor write has finished.
            openSession();
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {

            // The flag is cleared before writeNext so the next queued frame can go out; with an
            // empty queue it stays false.
            mIsWriting = false;
            writeNext();
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {

            readLockAnswer(characteristic.getValue());
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {

            // Stored for getLockRssi.
            mLockRssi = rssi;
        }
    };

    private final Runnable mReadRssiRunnable = new Runnable() {
        @Override
        public void run() {

            if (mBluetoothGatt != null) {
                mBluetoothGatt.readRemoteRssi();
            }
            // Reposts itself every READ_REMOTE_RSSI_INTERVAL until monitorRssiValue(false) removes
            // it; with no gatt it only reposts.
            mHandler.postDelayed(this, LeConstant.READ_REMOTE_RSSI_INTERVAL);
        }
    };

    /**
     * Registration sends the owner ID; key registration the temp key; otherwise the stored key.
     */
    private void openSession() {

        if (mConnectType == LeConstant.CONNECT_LOCK_REGISTRATION) {

            DbAdapter dbAdapter = DbAdapter.getDbAdapter();
            dbAdapter.open(mContext);
            UUID ownerID = UUID.fromString(dbAdapter.getSetting().getOwnerID());

            // 18 bytes: the type byte, a zero byte, then the owner UUID's high and low 8 bytes in
            // ByteBuffer's default big-endian order.
            write(ByteBuffer.allocate(18).put(LeConstant.LOCK_REGISTRATION).put((byte) 0)
                    .putLong(ownerID.getMostSignificantBits()).putLong(ownerID.getLeastSignificantBits()).array());

        } else if (mIsKeyRegistrationActive) {

            write(sessionFrame(LeConstant.LOCK_REGISTRATION, mTempKey.getAssignedSlot(), mTempKey.getEncryptKey()));

        } else {

            write(sessionFrame(LeConstant.LOCK_CONNECTED, mLockConnect.getKeyAssignedSlot(), mLockConnect.getKeyEncryptedKey()));
        }
    }

    /**
     * 18 bytes are the type byte, the slot cast to a byte (low 8 bits kept) and up to 16 bytes of
     * the encrypted key, decoded from hex before encryption.
     */
    private static byte[] sessionFrame(byte frameType, int slot, String keyHex) {

        return ByteBuffer.allocate(18).put(frameType).put((byte) slot)
                .put(Utilities.encryptData(Utilities.hexStringToByteArray(keyHex))).array();
    }

    /**
     * The lock has accepted the key: door state, battery, then the clock, a pending sensitivity,
     * the queued tasks of this lock and the gesture's unlock.
     */
    private void onSessionOpened(int batteryLevel) {

        String deviceName = mLockConnect.getLockDeviceName();

        Log.d(logTitle, "onSessionOpened deviceName=" + deviceName + " batteryLevel=" + batteryLevel);

        mIsSessionOpen = true;
        // RSSI polling starts only once the lock has accepted the key.
        monitorRssiValue(true);

        DbAdapter dbAdapter = DbAdapter.getDbAdapter();
        dbAdapter.open(mContext);
        // The battery level from the answer is saved into the stored lock row.
        Lock lock = dbAdapter.getLock(deviceName);
        lock.setBatteryLevel(batteryLevel);
        dbAdapter.updateLock(lock);

        if (!mIsTimestampUpdated) {
            // The clock is sent as whole seconds since the epoch, cast to int.
            writeCommand(LeConstant.CMD_SET_CLOCK, Utilities.intToByte((int) (System.currentTimeMillis() / 1000)));
        }

        if (mSensitivityValue != 0) {
            writeCommand(LeConstant.CMD_SENSITIVITY, (byte) mSensitivityValue, (byte) 0x01, (byte) 0x01);
            // Reset so the pending value is sent once only.
            mSensitivityValue = 0;
        }

        // Cleared so confirmations match only tasks sent in this session.
        mTaskList.clear();

        // updateAutoLockTime tasks carry no lock ID.
        for (Task task : dbAdapter.getAllTaskList()) {

            // Tasks that name another lock are skipped; tasks with no lock ID are sent to every
            // lock.
            if (task.getLockID() != null && !task.getLockID().equals(deviceName)) {
                continue;
            }

            byte slot = (byte) task.getAssignedSlot().intValue();

            switch (task.getEvent()) {
                case "updateAutoLockTime":
                    // The auto-lock time comes from the stored lock row, not from the task.
                    writeCommand(LeConstant.CMD_AUTO_LOCK, (byte) lock.getAutoLockTime().intValue());
                    break;
                case "deleteKey":
                    writeCommand(LeConstant.CMD_DELETE_KEY, slot);
                    break;
                case "addKey":
                    // The plaintext header, command and slot are encrypted, followed by the
                    // encrypted key ID decoded from its hex string.
                    writeWithKey(new byte[]{LeConstant.COMMAND_HEADER, LeConstant.CMD_ADD_KEY, slot},
                            Utilities.hexStringToByteArray(task.getKeyEncryptedID()));
                    break;
            }
            // Every task that passes the filter is listed, so confirmTask can delete it from the
            // database when the lock confirms it.
            mTaskList.add(task);
        }

        // The gesture's unlock is queued last, behind the clock, sensitivity and task frames.
        if (mIsOpenLock) {
            unlockDoor();
        }
    }

    private void readLockAnswer(byte[] answer) {

        Log.d(logTitle, "readLockAnswer " + Utilities.getHex(answer));

        switch (answer[0]) {
            case LeConstant.LOCK_REGISTRATION_RESPONSE:
                readRegistrationAnswer(answer);
                break;
            case LeConstant.LOCK_CONNECTED_RESPONSE:
                readCommandAnswer(answer);
                break;
            case LeConstant.LOCK_ALL_KEY_RESPONSE:
                // The slot holds a key after addKey and none after deleteKey.
                confirmTask(answer[2] == LeConstant.KEY_VALID ? "addKey" : "deleteKey", (int) answer[1]);
                break;
            case LeConstant.LOCK_TIMESTAMP_RESPONSE:
                broadcast(new Intent(LeConstant.GATT_UPDATE_TIMESTAMP));
                break;
            case LeConstant.LOCK_LOG_RESPONSE:
                readLogAnswer(answer);
                break;
            default:
                Log.e(logTitle, "unknown answer ignored");
                break;
        }
    }

    /**
     * [0x51, status, encrypted new key when ok]
     */
    private void readRegistrationAnswer(byte[] answer) {

        String[] response;

        if (answer[1] == LeConstant.REGISTRATION_OK) {

            // Bytes 2 to 17 (16 bytes) are decrypted, and the first 8 bytes are the new key,
            // broadcast as hex.
            byte[] newKey = Arrays.copyOf(Utilities.decryptData(Arrays.copyOfRange(answer, 2, 18)), 8);

            // Registering the lock reports the lock's names; registering a key reports the key
            // UUID.
            if (mConnectType == LeConstant.CONNECT_LOCK_REGISTRATION) {
                response = new String[]{"LOCK_RESPONSE", Utilities.getHex(newKey), mLockConnect.getLockDeviceName(), mLockConnect.getLockName()};
            } else {
                response = new String[]{"KEY_RESPONSE", Utilities.getHex(newKey), mLockConnect.getKeyUUID()};
            }

        } else {

            // The status byte indexes REGISTRATION_STATUS, so 2 becomes "DUPLICATE".
            response = new String[]{"LOCK_RESPONSE", REGISTRATION_STATUS[answer[1]], mLockConnect.getLockDeviceName(), mLockConnect.getLockName()};
        }

        Intent intent = new Intent(LeConstant.GATT_REGISTRATION_STATUS);
        intent.putExtra("REGISTRATION_RESPONSE", response);
        broadcast(intent);

        // The link stays up after a successful registration and is dropped after any other status.
        if (answer[1] != LeConstant.REGISTRATION_OK) {
            cancelLockConnection();
        }
    }

    /**
     * [0x62, command answered, valid, door, battery]
     */
    private void readCommandAnswer(byte[] answer) {

        // A refused key only raises the alert, with no status broadcast and no session opening.
        if (answer[2] == LeConstant.COMMAND_INVALID) {

            Intent alertIntent = new Intent(LeConstant.GATT_ALERT_MESSAGE);
            alertIntent.putExtra("ALERT_MESSAGE_INFO", new String[]{"Key refused", mLockConnect.getLockName() + " refused this key"});
            broadcast(alertIntent);
            return;
        }

        // Every accepted answer first broadcasts its door-state byte.
        Intent statusIntent = new Intent(LeConstant.GATT_LOCK_STATUS);
        statusIntent.putExtra("LOCK_STATUS", (int) answer[3]);
        broadcast(statusIntent);

        switch (answer[1]) {
            case LeConstant.LOCK_CONNECTED:
                // Masking reads the battery byte as unsigned, so 0xC8 gives 200 rather than -56.
                onSessionOpened(answer[4] & 0xFF);
                break;
            case LeConstant.CMD_AUTO_LOCK:
                // A null slot confirms the first pending updateAutoLockTime task.
                confirmTask("updateAutoLockTime", null);
                break;
            case LeConstant.CMD_SENSITIVITY:
                Intent updateIntent = new Intent(LeConstant.GATT_LOCK_UPDATE);
                updateIntent.putExtra("LOCK_UPDATE_INFO", new String[]{"UpdateSensitivity"});
                broadcast(updateIntent);
                break;
        }
    }

    /**
     * [0x53, event type, slot, time in seconds]
     */
    private void readLogAnswer(byte[] answer) {

        Record record = new Record();
        record.setEventDevice(mLockConnect.getLockDeviceName());
        record.setEventName(mLockConnect.getLockName());
        record.setEventType(EVENT_TYPE[answer[1]]);
        record.setEventDetail("Key " + answer[2] + " " + EVENT_DETAIL[answer[1]]);
        // Bytes 3 to 6 form the time in seconds; multiplying by 1000L works in long, so
        // 1,600,000,000 s becomes 1,600,000,000,000 ms, which is beyond int range.
        record.setEventTime(new Timestamp(Utilities.byteArrayToInt(Arrays.copyOfRange(answer, 3, 7)) * 1000L));

        Intent intent = new Intent(LeConstant.GATT_NEW_RECORD);
        intent.putExtra("NewRecord", record);
        broadcast(intent);
    }

    /**
     * A null slot matches any slot.
     */
    private void confirmTask(String event, Integer slot) {

        // Only the first match is confirmed, and the break right after remove keeps the for-each
        // from iterating over a changed list.
        for (Task task : mTaskList) {

            // Integer.equals compares values; the slot comes from a signed byte cast to int.
            if (task.getEvent().equals(event) && (slot == null || slot.equals(task.getAssignedSlot()))) {

                Log.d(logTitle, "confirmTask event=" + event + " slot=" + task.getAssignedSlot());

                DbAdapter dbAdapter = DbAdapter.getDbAdapter();
                dbAdapter.open(mContext);
                dbAdapter.deleteTask(task);
                mTaskList.remove(task);
                break;
            }
        }
    }

    private void unlockDoor() {
        writeWithKey(LeConstant.UNENCRYPTED_UNLOCK_DOOR, Utilities.hexStringToByteArray(mLockConnect.getKeyEncryptedKey()));
    }

    /**
     * encryptData([0x02, command, parameters...])
     */
    private void writeCommand(byte command, byte... parameters) {

        // The buffer is the parameters plus 2 bytes, so one parameter gives a 3-byte plaintext
        // before encryption.
        write(Utilities.encryptData(ByteBuffer.allocate(parameters.length + 2)
                .put(LeConstant.COMMAND_HEADER).put(command).put(parameters).array()));
    }

    /**
     * encryptData(command) followed by encryptData(key)
     */
    private void writeWithKey(byte[] command, byte[] key) {

        // The two encrypted parts share 32 bytes; if they are shorter, the rest stays zero, and if
        // they are longer, ByteBuffer throws BufferOverflowException.
        write(ByteBuffer.allocate(32).put(Utilities.encryptData(command)).put(Utilities.encryptData(key)).array());
    }

    private void write(byte[] frame) {

        mWriteQueue.add(frame);
        if (!mIsWriting) {
            writeNext();
        }
    }

    private void writeNext() {

        // poll returns null when the queue is empty.
        byte[] frame = mWriteQueue.poll();

        // Once endSession has nulled the gatt, a polled frame is discarded.
        if (frame != null && mBluetoothGatt != null) {
            mIsWriting = true;
            mTxCharacteristic.setValue(frame);
            mBluetoothGatt.writeCharacteristic(mTxCharacteristic);
        }
    }

    /**
     * Once per session, whether the phone or the lock dropped the link.
     */
    private void endSession() {

        // The null check makes a second call in the same session do nothing.
        if (mBluetoothGatt == null) {
            return;
        }

        Log.d(logTitle, "endSession");

        // A closed gatt object is not reused, so the reference is dropped.
        mBluetoothGatt.close();
        mBluetoothGatt = null;
        mConnectionState = BluetoothProfile.STATE_DISCONNECTED;
        mIsSessionOpen = false;
        mWriteQueue.clear();
        mIsWriting = false;

        Intent intent = new Intent(LeConstant.GATT_LOCK_STATUS);
        intent.putExtra("LOCK_STATUS", 2);
        broadcast(intent);
    }

    private void broadcast(Intent intent) {
        // LocalBroadcastManager delivers only to receivers registered in this app's process.
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }
}
