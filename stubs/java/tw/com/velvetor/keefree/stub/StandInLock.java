package tw.com.velvetor.keefree.stub;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import org.robolectric.shadows.ShadowBluetoothGatt;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import tw.com.velvetor.keefree.Utilities;
import tw.com.velvetor.keefree.bluetoothLE.LeConstant;

/**
 * Stand-in for one KeeFree door lock (a device, not app code), played over Robolectric's Bluetooth
 * shadows. Once powered on it advertises its name to the phone's LE scan callbacks every second
 * (while no link is up), accepts GATT connections (LockServiceUUID with TxCharaUUID to write and
 * RxCharaUUID to notify, with the CLIENT_CHARACTERISTIC_CONFIG descriptor) and answers each write
 * from its own state: registration mode, keys by slot and the owner that registered, door, battery,
 * sensitivity, auto-lock time, clock and the events it logs. Answers are posted to the main looper.
 *
 * Frames (the phone writes TxChara, the lock notifies RxChara; E(x) = Utilities.encryptData(x), 16 bytes):
 *  phone -> lock
 *   [0x61, 0x00, owner id as 16 bytes (UUID)]      register the phone (registration mode only): slot 1
 *   [0x61, slot, E(temp key)]                      key activation: the slot's temp key gets a new key
 *   [0x60, slot, E(key)]                           open a session with the key in slot
 *   E([0x02, 0xF1 unlock | 0xF2 lock, ...]) + E(key)   door, with the session's key
 *   E([0x02, 0xF6 add key, slot]) + E(new key)
 *   E([0x02, command, parameters])                 0xF3 set clock (4 bytes epoch s, big endian),
 *       0xF4 auto-lock (1 byte s), 0xF5 sensitivity (sens, seq1, seq2), 0xF7 delete key (slot), 0xF8 at lock
 *   Encrypted commands need an open session.
 *  lock -> phone
 *   [0x51, status 0 ok | 1 not in registration mode | 2 duplicate | 3 failure, E(new key) when ok]
 *   [0x62, command answered (0x60 or its code), 0 valid | 1 invalid, door 0 locked | 1 unlocked, battery %]
 *   [0x57, slot, 1 holds a key | 0 empty]          after add / delete key
 *   [0x58, clock (4 bytes)]                        after set clock
 *   [0x53, event 1 unlock | 2 lock | 3 key refused, slot, clock (4 bytes)]  each event logged since the
 *       last session, when a session opens
 */
public class StandInLock {

    private final BluetoothAdapter mAdapter;
    private final BluetoothDevice mDevice;
    private final String mAddress;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final BluetoothGattService mService;
    private final BluetoothGattCharacteristic mRx;
    private final Random mRandom = new Random();

    private final Map<Integer, byte[]> mKeys = new HashMap<>();
    private final List<byte[]> mLog = new ArrayList<>();
    private byte[] mOwnerID;
    private BluetoothGatt mGatt;
    private BluetoothGattCallback mAppCallback;
    private boolean mIsRegistrationMode;
    private boolean mIsDoorLocked = true;
    private int mRssi = -80;
    private int mBattery = 87;
    private int mSensitivity;
    private int mAutoLockTime;
    private int mAtLockCount;
    private int mSessionSlot;
    /** The lock's clock is mClockBase plus the seconds since boot. */
    private long mClockBase;

    public StandInLock(BluetoothAdapter adapter, String address, String name) {
        mAdapter = adapter;
        mAddress = address;
        mDevice = adapter.getRemoteDevice(address);
        shadowOf(mDevice).setName(name);
        mService = new BluetoothGattService(LeConstant.UUID_LOCKSERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic tx = new BluetoothGattCharacteristic(LeConstant.UUID_TXCHARA,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
        mRx = new BluetoothGattCharacteristic(LeConstant.UUID_RXCHARA,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        mRx.addDescriptor(new BluetoothGattDescriptor(UUID.fromString(LeConstant.CLIENT_CHARACTERISTIC_CONFIG),
                BluetoothGattDescriptor.PERMISSION_WRITE));
        mService.addCharacteristic(tx);
        mService.addCharacteristic(mRx);
    }

    public void powerOn() {
        shadowOf(mDevice).setGattConnectionInterceptor(gatt -> {
            ShadowBluetoothGatt shadowGatt = shadowOf(gatt);
            mGatt = gatt;
            mSessionSlot = 0;
            mAppCallback = shadowGatt.getGattCallback();
            shadowGatt.setGattCallback(mLockSide);
            shadowGatt.addDiscoverableService(mService);
            shadowGatt.allowCharacteristicNotification(mRx);
            shadowGatt.setRssi(mRssi);
            mHandler.post(() -> shadowGatt.notifyConnection(mAddress));
        });
        mHandler.post(mAdvertise);
    }

    public void setRssi(int rssi) {
        mRssi = rssi;
        if (mGatt != null) {
            shadowOf(mGatt).setRssi(rssi);
        }
    }

    public void pressRegistrationButton() { mIsRegistrationMode = true; }

    /** The lock drops the link. */
    public void dropLink() {
        shadowOf(mGatt).notifyDisconnection(mAddress);
    }

    /** Test setup: the lock holds this key in slot. */
    public void putKey(int slot, byte[] key) { mKeys.put(slot, key); }

    public byte[] getKey(int slot) { return mKeys.get(slot); }

    public boolean isDoorLocked() { return mIsDoorLocked; }
    public int getSensitivity() { return mSensitivity; }
    public int getAutoLockTime() { return mAutoLockTime; }
    public int getAtLockCount() { return mAtLockCount; }

    private final Runnable mAdvertise = new Runnable() {
        @Override
        public void run() {
            if (mGatt == null || !shadowOf(mGatt).isConnected()) {
                for (BluetoothAdapter.LeScanCallback callback : new ArrayList<>(shadowOf(mAdapter).getLeScanCallbacks())) {
                    callback.onLeScan(mDevice, mRssi, new byte[0]);
                }
            }
            mHandler.postDelayed(this, 1000);
        }
    };

    /** Sits between the GATT shadow and the app's callback, to read what the app writes. */
    private final BluetoothGattCallback mLockSide = new BluetoothGattCallback() {
        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            receive(characteristic.getValue());
            mAppCallback.onCharacteristicWrite(gatt, characteristic, status);
        }

        // The rest goes to the app as it is.
        @Override public void onConnectionStateChange(BluetoothGatt g, int s, int n) { mAppCallback.onConnectionStateChange(g, s, n); }
        @Override public void onServicesDiscovered(BluetoothGatt g, int s) { mAppCallback.onServicesDiscovered(g, s); }
        @Override public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int s) { mAppCallback.onDescriptorWrite(g, d, s); }
        @Override public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c) { mAppCallback.onCharacteristicChanged(g, c); }
        @Override public void onReadRemoteRssi(BluetoothGatt g, int rssi, int s) { mAppCallback.onReadRemoteRssi(g, rssi, s); }
    };

    private void receive(byte[] frame) {
        if (frame.length == 18) {
            receiveSessionFrame(frame[0], frame[1], Arrays.copyOfRange(frame, 2, 18));
            return;
        }
        byte[] command = decrypt(Arrays.copyOf(frame, 16));
        byte[] key = frame.length == 32 ? decrypt(Arrays.copyOfRange(frame, 16, 32)) : null;
        byte code = command[1];
        boolean isDoor = code == LeConstant.CMD_UNLOCK || code == LeConstant.CMD_LOCK;
        if (mSessionSlot == 0 || isDoor && !Arrays.equals(key, mKeys.get(mSessionSlot))) {
            if (isDoor) {
                log(LeConstant.LOG_KEY_REFUSED, mSessionSlot);
            }
            answer(LeConstant.LOCK_CONNECTED_RESPONSE, code, (byte) LeConstant.COMMAND_INVALID, door(), (byte) mBattery);
            return;
        }
        switch (code) {
            case LeConstant.CMD_UNLOCK:
            case LeConstant.CMD_LOCK:
                mIsDoorLocked = code == LeConstant.CMD_LOCK;
                log(mIsDoorLocked ? LeConstant.LOG_LOCK : LeConstant.LOG_UNLOCK, mSessionSlot);
                break;
            case LeConstant.CMD_SET_CLOCK:
                mClockBase = Utilities.byteArrayToInt(Arrays.copyOfRange(command, 2, 6)) - SystemClock.elapsedRealtime() / 1000;
                answer(ByteBuffer.allocate(5).put(LeConstant.LOCK_TIMESTAMP_RESPONSE).putInt(clock()).array());
                return;
            case LeConstant.CMD_AUTO_LOCK:
                mAutoLockTime = command[2] & 0xFF;
                break;
            case LeConstant.CMD_SENSITIVITY:
                mSensitivity = command[2] & 0xFF;
                break;
            case LeConstant.CMD_ADD_KEY:
            case LeConstant.CMD_DELETE_KEY:
                int slot = command[2];
                if (code == LeConstant.CMD_ADD_KEY) {
                    mKeys.put(slot, key);
                } else {
                    mKeys.remove(slot);
                }
                answer(LeConstant.LOCK_ALL_KEY_RESPONSE, (byte) slot,
                        (byte) (mKeys.containsKey(slot) ? LeConstant.KEY_VALID : LeConstant.KEY_INVALID));
                return;
            case LeConstant.CMD_AT_LOCK:
                mAtLockCount++;
                break;
        }
        answer(LeConstant.LOCK_CONNECTED_RESPONSE, code, (byte) LeConstant.COMMAND_VALID, door(), (byte) mBattery);
    }

    private void receiveSessionFrame(byte type, int slot, byte[] body) {
        if (type == LeConstant.LOCK_REGISTRATION && slot == 0) {
            byte status = !mIsRegistrationMode ? LeConstant.REGISTRATION_NOT_IN_MODE
                    : Arrays.equals(body, mOwnerID) ? LeConstant.REGISTRATION_DUPLICATE : LeConstant.REGISTRATION_OK;
            if (status == LeConstant.REGISTRATION_OK) {
                mOwnerID = body;
                mKeys.clear();
                mIsRegistrationMode = false;
                answerNewKey(1);
            } else {
                answer(LeConstant.LOCK_REGISTRATION_RESPONSE, status);
            }
        } else if (type == LeConstant.LOCK_REGISTRATION) {
            if (Arrays.equals(decrypt(body), mKeys.get(slot))) {
                answerNewKey(slot);
            } else {
                answer(LeConstant.LOCK_REGISTRATION_RESPONSE, LeConstant.REGISTRATION_FAILURE);
            }
        } else {
            boolean isValid = Arrays.equals(decrypt(body), mKeys.get(slot));
            if (isValid) {
                mSessionSlot = slot;
            } else {
                log(LeConstant.LOG_KEY_REFUSED, slot);
            }
            answer(LeConstant.LOCK_CONNECTED_RESPONSE, LeConstant.LOCK_CONNECTED,
                    (byte) (isValid ? LeConstant.COMMAND_VALID : LeConstant.COMMAND_INVALID), door(), (byte) mBattery);
            if (isValid) {
                for (byte[] event : mLog) {
                    answer(event);
                }
                mLog.clear();
            }
        }
    }

    private void answerNewKey(int slot) {
        byte[] key = new byte[8];
        mRandom.nextBytes(key);
        mKeys.put(slot, key);
        answer(ByteBuffer.allocate(18).put(LeConstant.LOCK_REGISTRATION_RESPONSE).put(LeConstant.REGISTRATION_OK)
                .put(Utilities.encryptData(key)).array());
    }

    private void log(byte eventType, int slot) {
        mLog.add(ByteBuffer.allocate(7).put(LeConstant.LOCK_LOG_RESPONSE).put(eventType).put((byte) slot).putInt(clock()).array());
    }

    private int clock() {
        return (int) (mClockBase + SystemClock.elapsedRealtime() / 1000);
    }

    private byte door() {
        return (byte) (mIsDoorLocked ? LeConstant.DOOR_LOCKED : LeConstant.DOOR_UNLOCKED);
    }

    private static byte[] decrypt(byte[] data) {
        return Arrays.copyOf(Utilities.decryptData(data), 8);
    }

    /** Notifies the phone on the main looper, while the link is up. */
    private void answer(byte... frame) {
        final BluetoothGatt gatt = mGatt;
        mHandler.post(() -> {
            if (shadowOf(gatt).isConnected()) {
                mRx.setValue(frame);
                mAppCallback.onCharacteristicChanged(gatt, mRx);
            }
        });
    }
}
