/*
 * Runs a Bluetooth LE scan loop as a bound Android service, keeps a list of known locks, and hands
 * a matching scanned device to a shared LeGatt object to connect. After initialize, a one-second
 * Handler tick cycles the scan on and off, cancels connections stuck in the connecting state,
 * sends proximity commands from the lock's signal strength while the app is in the background, and
 * sweeps expired keys from the database. Public setters and local broadcasts set the shared flags,
 * chiefly mLockAction, mIsAllowToConnect and mIsAppInBackground. The scan callback and the tick
 * read those flags to decide what to do. Registration replies store locks, keys and tasks through
 * DbAdapter and rebuild the lock list. The loop and receiver exist only between initialize and
 * close, which onUnbind calls.
 */
package tw.com.velvetor.keefree.main;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import tw.com.velvetor.keefree.R;
import tw.com.velvetor.keefree.Utilities;
import tw.com.velvetor.keefree.bluetoothLE.LeConstant;
import tw.com.velvetor.keefree.bluetoothLE.LeGatt;
import tw.com.velvetor.keefree.db.DbAdapter;
import tw.com.velvetor.keefree.model.Key;
import tw.com.velvetor.keefree.model.Lock;
import tw.com.velvetor.keefree.model.LockConnect;
import tw.com.velvetor.keefree.model.Record;
import tw.com.velvetor.keefree.model.Setting;
import tw.com.velvetor.keefree.model.Task;
import tw.com.velvetor.keefree.model.TempKey;

/**
 * Clients bind, get the instance through LocalBinder, and must call initialize before the scan
 * loop, receiver or database handle exist.
 */
public class LockService extends Service {

    private static final String logTitle = "LockService";

    /**
     * Cycle driven by monitorBleScan: READY starts a scan, RUNNING stops it after a few ticks,
     * COMPLETED waits a few ticks and returns to READY. DISABLED is set by stopBleScan and the
     * connect path, and becomes READY on the next tick once mIsScanEnabled is true again.
     */
    private enum ScanState {
        SCAN_READY,
        SCAN_RUNNING,
        SCAN_COMPLETED,
        SCAN_DISABLED
    }

    private BluetoothManager mBluetoothManager;
    private BluetoothAdapter mBluetoothAdapter;
    /**
     * Static, so one LeGatt is shared by every instance of this service. It is created lazily in
     * the scan callback and is null before then, which is why each use checks for null.
     */
    private static LeGatt mLeGatt;
    private Handler mHandler;
    /**
     * monitorBleScan advances this state only while mIsScanEnabled is true; while it is false, the
     * state is held as it was.
     */
    private ScanState mScanState;
    private boolean mIsScanEnabled;
    private DbAdapter mDbAdapter;
    /**
     * Action 10 appends placeholder entries for unknown devices. reloadLockServiceLockConnectList
     * replaces the whole list with one built from the database, which drops those placeholders.
     */
    private ArrayList<LockConnect> mLockConnectList;
    private Setting mSetting;
    /**
     * Set only by selectLockConnect and cleared to null elsewhere. Actions 12 and 13 connect only
     * to the device whose name matches this entry.
     */
    private LockConnect mSelectedLockConnect;
    private LocalBroadcastManager localBroadcastManager;

    private boolean mIsAtLock = false;
    private boolean mIsAppInBackground = false;
    private boolean mIsOpenLock = false;
    private boolean mIsTouchResponded = false;
    private boolean mIsScreenOff = false;
    private boolean mIsAllowToConnect = false;
    /**
     * Codes handled by the scan callback: 10 collects devices, 11 connects to locks in the
     * database, 12 registers, and 13 adjusts sensitivity. Code 14 and any other value never
     * connect. The initial 0 still creates LeGatt in the callback but falls into its default case.
     */
    private int mLockAction;
    /**
     * Zero means no sensitivity change is pending; it is cleared after the command is sent or when
     * an UpdateSensitivity update arrives.
     */
    private int mSensitivityValue = 0;

    /**
     * Both counters count one-second ticks inside the RUNNING and COMPLETED scan states.
     */
    private int mScanCounter = 0;
    private int mMonitorBleScanCounter = 0;

    /**
     * Set true only by GATT_UPDATE_TIMESTAMP and passed to every later connectLock call.
     */
    private boolean mIsTimestampUpdated = false;
    /**
     * Ticks spent in STATE_CONNECTING; monitorConnection cancels the connection once this reaches
     * 10.
     */
    private int mConnectionStatusCounter = 0;
    /**
     * Ticks since the last expiry sweep; scheduleKeyValidation runs the sweep when this has
     * reached 60.
     */
    private int mScheduleKeyValidationCount = 0;

    /**
     * The lock last handed to LeGatt for connection. Its encrypted key is used for the lock and
     * unlock commands, and it is set to null when lock status 2 arrives.
     */
    private LockConnect mLockConnectRdy;
    private int mRssiLevel = 0;
    private int mRssiCpTvel = 0;

    private int mRssiCprMark = 0;
    private int mEnterRegionCount = 0;
    private int mEnterRegionPassCount = 0;
    private int mExitRegionCount = 0;

    /**
     * Regenerated on each initialize call and only written to the scan log, which tells apart the
     * loops of separate initializations.
     */
    public UUID serviceUUID;

    /**
     * Returns false without registering the receiver or starting the tick if no BluetoothManager
     * or adapter can be obtained. On success it opens the database, loads the settings, resets the
     * scan state and starts the one-second loop. The lock list starts empty, so no connection
     * happens until a reload fills it or action 10 adds placeholders.
     */
    public boolean initialize() {

        serviceUUID = UUID.randomUUID();

        Log.i(logTitle, "initialize");

        if (mBluetoothManager == null) {
            mBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            if (mBluetoothManager == null) {
                Log.e(logTitle, "Unable to initialize BluetoothManager.");
                return false;
            }
        }

        // The adapter is fetched again on every call, even when the manager was kept from an
        // earlier call.
        mBluetoothAdapter = mBluetoothManager.getAdapter();
        if (mBluetoothAdapter == null) {
            Log.e(logTitle, "Unable to obtain a BluetoothAdapter.");
            return false;
        }

        // Receives the actions listed in serviceIntentFilter; close unregisters the receiver
        // again.
        LocalBroadcastManager.getInstance(this).registerReceiver(mServiceBroadcastReceiver, serviceIntentFilter());

        mDbAdapter = DbAdapter.getDbAdapter();
        mDbAdapter.open(this.getApplicationContext());
        mSetting = mDbAdapter.getSetting();

        // The Handler is bound to the looper of the calling thread, so every tick step runs on
        // that thread.
        mHandler = new Handler();
        mScanState = ScanState.SCAN_READY;
        mIsScanEnabled = true;
        mSelectedLockConnect = null;

        mLockConnectList = new ArrayList<>();

        monitorBackgroundTask();

        return true;
    }

    /**
     * Linear search by device name. With duplicate names the last match wins. A name with no
     * match, including null, leaves the previous selection in place rather than clearing it.
     */
    public void selectLockConnect(String lockDeviceName) {

        Log.d(logTitle, "selectLockConnect lockDeviceName=" + lockDeviceName + " mLockConnectList size=" + mLockConnectList.size());

        for(LockConnect lockConnect : mLockConnectList) {

            if(lockConnect.getLockDeviceName().equals(lockDeviceName)) {

                mSelectedLockConnect = lockConnect;
            }
        }
    }

    /**
     * Pushes the flag to LeGatt when it exists; otherwise LeGatt gets it at the next connect,
     * where the callback copies mIsOpenLock into it.
     */
    public void setIsOpenLock(boolean isOpenLock) {

        mIsOpenLock = isOpenLock;

        if(mLeGatt != null) {

            mLeGatt.setIsOpenLock(mIsOpenLock);
        }
    }

    public boolean getIsOpenLock() {
        return mIsOpenLock;
    }

    /**
     * Returning to the foreground clears the at-lock, open-lock and touch flags, so the next
     * background session can send CMD_AT_LOCK and CMD_UNLOCK_DOOR once more. Only the background
     * flag is pushed to LeGatt here.
     */
    public void setIsAppInBackground(boolean isAppInBackground) {

        mIsAppInBackground = isAppInBackground;

        if (isAppInBackground == false) {
            mIsAtLock = false;
            mIsOpenLock = false;
            mIsTouchResponded = false;
        }

        if(mLeGatt != null) {
            mLeGatt.setIsInBackground(isAppInBackground);
        }
    }

    public boolean getIsAppInBackground() {
        return mIsAppInBackground;
    }

    /**
     * Mirrors the flag into LeGatt when it exists; autoUnlockEvent and lock status 1 set the local
     * field without this push.
     */
    public void setIsTouchResponded(boolean isTouchResponded) {

        mIsTouchResponded = isTouchResponded;

        if(mLeGatt != null) {

            mLeGatt.setIsTouchResponded(isTouchResponded);
        }
    }

    /**
     * Not validated; see the field for how each code is handled in the scan callback.
     */
    public void setLockAction(int action) {

        mLockAction = action;
    }

    public void unselectLockConnect() {

        mSelectedLockConnect = null;
    }

    public boolean getIsScreenOff() {
        return mIsScreenOff;
    }

    /**
     * Read when lock status 2 arrives: while this is true, scanning is not re-enabled.
     */
    public void setIsScreenOff(boolean isScreenOff) {
        mIsScreenOff = isScreenOff;
    }

    public boolean getIsAllowToConnect() {
        return mIsAllowToConnect;
    }

    /**
     * Connecting also needs this true; the receiver sets it per mode, and a successful lock
     * registration resets it to false.
     */
    public void setIsAllowToConnect(boolean isAllowToConnect) {
        mIsAllowToConnect = isAllowToConnect;
    }

    /**
     * Works in two modes. With action 10 it collects named devices that pass
     * checkScannedDeviceBeforeAdd. Otherwise it matches the scanned name against the lock list
     * and, when the action's rules and mIsAllowToConnect agree, stops scanning and asks LeGatt to
     * connect.
     */
    private BluetoothAdapter.LeScanCallback mScanCallBack = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {

            if (mLockAction == 10) {

                // getName can return null; checkScannedDeviceBeforeAdd rejects null and empty
                // names, so they never reach the equals calls below.
                if (checkScannedDeviceBeforeAdd(device.getName())) {

                    boolean isLockExisted = false;

                    for (LockConnect lockConnect : mLockConnectList) {

                        // Entries are deduplicated by device name, so a device seen in many scan
                        // results is added only once.
                        if (lockConnect.getLockDeviceName().equals(device.getName())) {

                            isLockExisted = true;
                            break;
                        }
                    }

                    if (isLockExisted == false) {

                        // Placeholders carry owner "NONE", an auto-lock time of 15, and no
                        // editable, registered or in-database flags. Because they are not in the
                        // database, action 11 never connects to them.
                        LockConnect lockConnect = new LockConnect();

                        lockConnect.setLockName(device.getName());
                        lockConnect.setLockDeviceName(device.getName());
                        lockConnect.setLockOwnerID("NONE");
                        lockConnect.setLockAutoLockTime(15);
                        lockConnect.setLockEditable(false);
                        lockConnect.setLockRegistered(false);
                        lockConnect.setLockInDatabase(false);

                        mLockConnectList.add(lockConnect);

                        Log.i(logTitle, "addLockConnect name="+device.getName()+" deviceName="+device.getName()+" mLockConnectList size=" + mLockConnectList.size());

                        Intent intent = new Intent("tw.com.velvetor.keefree.LOCKCONNECT_LIST_REFRESH");
                        // The whole list is broadcast each time a new device is added, not only
                        // the new entry.
                        intent.putParcelableArrayListExtra("LockConnectList", mLockConnectList);
                        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
                    }
                }

            } else{

                // LeGatt is created the first time a scan result arrives outside action 10, so
                // commands sent by broadcast before that are skipped.
                if(mLeGatt == null)
                {
                    mLeGatt = LeGatt.getInstance();
                    mLeGatt.initializeLeGatt(LockService.this);
                }
                Log.d(logTitle, "mLockConnectList size=" + mLockConnectList.size());

                boolean isReadyToConnect;

                for (LockConnect lockConnect : mLockConnectList) {

                    // A null scanned name never equals a stored name, so unnamed devices are
                    // ignored in this mode.
                    if (lockConnect.getLockDeviceName().equals(device.getName())) {

                        isReadyToConnect = false;

                        Log.d(logTitle, "lockConnect lockName="+lockConnect.getLockName()+" lockDeviceName="+lockConnect.getLockDeviceName());
                        Log.d(logTitle, "lockConnect keyAssignedSlot=" + lockConnect.getKeyAssignedSlot());
                        Log.d(logTitle, "lockConnect isLockRegistered="+lockConnect.getIsLockRegistered()+" isLockInDatabase="+lockConnect.getIsLockInDatabase()+" isLockEditable="+lockConnect.getIsLockEditable());

                        if(mSelectedLockConnect == null) {

                            Log.d(logTitle, "mSelectedLockConnect is null");

                        } else{

                            Log.d(logTitle, "mSelectedLockConnect is not null");
                        }

                        // Example: with action 12, a selected entry "KeeFree_A" and the app in the
                        // foreground, a scan of KeeFree_A is ready while KeeFree_B is not. Action
                        // 11 needs only that the entry comes from the database.
                        switch (mLockAction) {

                            case 10:

                                // ACTION_SCAN_LOCK
                                Log.d(logTitle, "ACTION_SCAN_LOCK"+" mIsAppInBackground="+mIsAppInBackground+" mIsAllowToConnect="+mIsAllowToConnect);
                                isReadyToConnect = false;
                                break;
                            case 11:

                                // ACTION_CONNECT_LOCK
                                Log.d(logTitle, "ACTION_CONNECT_LOCK"+" mIsAppInBackground="+mIsAppInBackground+" mIsAllowToConnect="+mIsAllowToConnect);
                                if(lockConnect.getIsLockInDatabase()) {
                                    isReadyToConnect  = true;
                                }
                                break;
                            case 12:

                                // ACTION_REGISTER_LOCK
                                Log.d(logTitle, "ACTION_REGISTER_LOCK"+" mIsAppInBackground="+mIsAppInBackground+" mIsAllowToConnect="+mIsAllowToConnect);
                                if (mSelectedLockConnect != null) {

                                    if((mSelectedLockConnect.getLockDeviceName().equals(lockConnect.getLockDeviceName())) && mIsAppInBackground != true) {
                                        isReadyToConnect = true;
                                    }
                                }

                                break;
                            case 13:

                                // ACTION_ADJUST_SENSITIVITY
                                Log.d(logTitle, "ACTION_ADJUST_SENSITIVITY"+" mIsAppInBackground="+mIsAppInBackground+" mIsAllowToConnect="+mIsAllowToConnect);
                                if (mSelectedLockConnect != null) {

                                    if((mSelectedLockConnect.getLockDeviceName().equals(lockConnect.getLockDeviceName())) && mIsAppInBackground != true) {
                                        isReadyToConnect = true;
                                    }
                                }
                                break;
                            case 14:

                                isReadyToConnect = false;
                                break;

                            default:

                                isReadyToConnect = false;
                                break;
                        }

                        // For registration, the Register mode sets mIsAllowToConnect to false, so
                        // nothing connects until LOCK_REGISTRATION sets it true. Connect and
                        // Adjust allow connecting at once.
                        if (isReadyToConnect == true && mIsAllowToConnect == true) {

                            Intent intent = new Intent("tw.com.velvetor.keefree.LOCK_CONNECTION_NAME");
                            Bundle bundle = new Bundle();
                            bundle.putString("LOCK_NAME", lockConnect.getLockName());
                            intent.putExtras(bundle);
                            // Unlike the other announcements here, this is a system-wide broadcast
                            // rather than a LocalBroadcastManager one.
                            sendBroadcast(intent);

                            // After this the tick leaves scanning off until mIsScanEnabled is set
                            // again, either by lock status 2 with the screen on or by
                            // startBleScan.
                            stopBleScan();

                            if (lockConnect.getIsLockRegistered() == true) {

                                // Applies to registered locks whose key still holds the text
                                // "None" and outside registration. The temp key from the database
                                // is given to LeGatt and key registration is turned on; the
                                // KEY_RESPONSE reply later turns it off and deletes the temp keys.
                                if ((mLockAction != 12)  && lockConnect.getKeyEncryptedKey().equals("None")) {

                                    //  Lock is registered but this key has no encrypted key yet: use the temp key
                                    mDbAdapter.open(getApplicationContext());
                                    TempKey tempKey = mDbAdapter.getTempKey();
                                    mLeGatt.setTempKey(tempKey);
                                    mLeGatt.setIsKeyRegistrationActive(true);
                                }
                            }

                            // Copies the service's current flags into LeGatt so the new connection
                            // starts from the same state.
                            mLeGatt.setIsOpenLock(mIsOpenLock);
                            mLeGatt.setIsTouchResponded(mIsTouchResponded);
                            mLeGatt.setIsInBackground(mIsAppInBackground);
                            mLeGatt.setSensitivityValue(mSensitivityValue);

                            // Kept so later lock and unlock commands and the KEY_RESPONSE reply
                            // know which lock's key to use.
                            mLockConnectRdy = lockConnect;

                            // Action 12 connects in registration mode. Actions 11 and 13 connect
                            // in normal mode, and the sensitivity for 13 has already been handed
                            // to LeGatt above.
                            switch (mLockAction) {

                                case 11:

                                    //  ACTION_CONNECT_LOCK
                                    mIsScanEnabled = false;
                                    mScanState = ScanState.SCAN_DISABLED;
                                    Log.e(logTitle, "stopLeScan 2");
                                    mBluetoothAdapter = mBluetoothManager.getAdapter();
                                    mBluetoothAdapter.stopLeScan(mScanCallBack);
                                    Log.d(logTitle, "connectLock Normal");
                                    mLeGatt.connectLock(device, lockConnect, mIsAppInBackground, LeConstant.CONNECT_LOCK_NORMAL, mIsTimestampUpdated, mIsOpenLock, mIsTouchResponded);
                                    break;
                                case 12:

                                    //  ACTION_REGISTER_LOCK
                                    Log.d(logTitle, "connectLock Registration");
                                    mLeGatt.connectLock(device, lockConnect, mIsAppInBackground, LeConstant.CONNECT_LOCK_REGISTRATION, mIsTimestampUpdated, mIsOpenLock, mIsTouchResponded);
                                    break;
                                case 13:

                                    //  ACTION_ADJUST_SENSITIVITY
                                    Log.d(logTitle, "connectLock Sensitivity");
                                    mLeGatt.connectLock(device, lockConnect, mIsAppInBackground, LeConstant.CONNECT_LOCK_NORMAL, mIsTimestampUpdated, mIsOpenLock, mIsTouchResponded);
                                    break;
                            }
                        }
                    }
                }
            }
        }
    };

    /**
     * Posts one runnable 1000 ms ahead, and the runnable calls this method again, forming a
     * repeating tick until close removes the pending callbacks. The scan step runs only while the
     * adapter is enabled; the other three steps run on every tick, so every counter in this class
     * counts seconds roughly.
     */
    private void monitorBackgroundTask() {

        final Runnable runnable = new Runnable() {
            @Override
            public void run() {

                if (mBluetoothAdapter.isEnabled()) {

                    monitorBleScan();
                }

                monitorConnection();
                autoUnlockEvent();
                scheduleKeyValidation();

                // Rescheduling after the work means each gap is one second after the previous run
                // ends, not a fixed clock rate.
                monitorBackgroundTask();
            }
        };

        long period = 1000;
        mHandler.postDelayed(runnable, period);
    }

    /**
     * The counter rises from 0 to 60 over 60 calls, and the 61st call runs the sweep and resets
     * it, so a sweep happens about every 61 seconds. While mDbAdapter is null the sweep and the
     * reset are skipped.
     */
    private void scheduleKeyValidation() {

        if (mScheduleKeyValidationCount < 60) {

            mScheduleKeyValidationCount++;

        } else {

            if (mDbAdapter != null) {

                mDbAdapter.open(this.getApplicationContext());

                ArrayList<Key> keyList = mDbAdapter.getAllKeyList();
                Setting setting = mDbAdapter.getSetting();

                Timestamp currentTimestamp = new Timestamp((new Date()).getTime());

                if (keyList.size() > 0) {

                    for (Key key : keyList) {

                        // Only keys of type "G" whose end time is before now are handled. Each one
                        // raises a notification and is deleted. Only when the settings owner
                        // matches the lock's owner is a deleteKey task queued first.
                        if (key.getType().equals("G") && key.getEndTime().before(currentTimestamp)) {

                            Lock lock = mDbAdapter.getLock(key.getLockDeviceName());

                            String title = getString(R.string.key_expired_title);
                            String message = key.getAssignedSlot().toString() + " " + getString(R.string.key_expired_message);

                            showNotification(title, message);

                            if (setting.getOwnerID().equals(lock.getOwnerID())) {

                                Task task = new Task();

                                task.setLockID(key.getLockDeviceName());
                                task.setAssignedSlot(key.getAssignedSlot());
                                task.setKeyEncryptedID(key.getEncryptedKey());
                                task.setKeyID(key.getUuid());
                                task.setMessage(key.getAssignedSlot() + " " + getResources().getString(R.string.remove_key_message));
                                task.setEvent("deleteKey");

                                mDbAdapter.insertTask(task);
                            }

                            // The key is deleted whether or not a task was queued for it.
                            mDbAdapter.deleteKey(key);
                        }
                    }
                }

                mScheduleKeyValidationCount = 0;
            }
        }
    }

    /**
     * A connection in STATE_CONNECTING increments the counter on ticks 1 to 10. From the 11th tick
     * on, each tick calls cancelLockConnection until the state changes, because the counter is not
     * reset there. DISCONNECTING leaves the counter as it is.
     */
    private void monitorConnection() {

        if (mLeGatt != null) {

            int gattStatus = mLeGatt.getGattStatus();

            switch (gattStatus) {

                case BluetoothProfile.STATE_DISCONNECTED:

                    mConnectionStatusCounter = 0;
                    break;

                case BluetoothProfile.STATE_CONNECTING:

                    if (mConnectionStatusCounter < 10) {

                        mConnectionStatusCounter++;

                    } else {

                        mLeGatt.cancelLockConnection();
                    }
                    break;

                case BluetoothProfile.STATE_CONNECTED:

                    mConnectionStatusCounter = 0;
                    break;

                case BluetoothProfile.STATE_DISCONNECTING:

                    break;
            }
        }
    }

    /**
     * Acts only while the app is in the background and LeGatt reports a connected lock. Two RSSI
     * thresholds apply, each firing once until its flag is cleared. For example, at -60 only
     * CMD_AT_LOCK is sent, because -60 is above -75 but not above -55. At -50 both commands go out
     * on the same tick.
     */
    private void autoUnlockEvent() {

        if (mLeGatt != null && mIsAppInBackground == true) {

            mRssiLevel = mLeGatt.getLockRssi();

            Log.i(logTitle, "autoUnlock gattStatus="+mLeGatt.getGattStatus()+" isAppInBackground="+mIsAppInBackground+" isAtLock="+mIsAtLock+" mIsOpenLock="+mIsOpenLock+" isTouchResponded="+mIsTouchResponded+" rssi="+mRssiLevel);

            if ((mLeGatt.getGattStatus() == BluetoothProfile.STATE_CONNECTED) && mIsAppInBackground == true) {

                // at lock value
                int atLockValue = -75;

                // mIsAtLock is also set by lock status 1, in which case this command is skipped.
                if (mRssiLevel > atLockValue && mIsAtLock == false) {

                    mLeGatt.executeLockCmd(LeGatt.CmdType.CMD_AT_LOCK, null);
                    mIsAtLock = true;
                }

                // unlock door
                int unlockValue = -55;

                // CMD_UNLOCK_DOOR is sent once, until mIsOpenLock is cleared. mLockConnectRdy must
                // be non-null here.
                if (mRssiLevel > unlockValue && mIsOpenLock == false) {

                    Map<String, byte[]> cmdMap = new HashMap<>();

                    // The stored key is a hex string, converted to bytes for the command map.
                    cmdMap.put("ENCRYPTED_KEY", Utilities.hexStringToByteArray(mLockConnectRdy.getKeyEncryptedKey()));
                    mLeGatt.executeLockCmd(LeGatt.CmdType.CMD_UNLOCK_DOOR, cmdMap);

                    Log.d(logTitle, "CMD_UNLOCK_DOOR 3");

                    // These flags are set only locally; LeGatt receives them through the setters
                    // or at the next connect.
                    mIsOpenLock = true;
                    mIsTouchResponded = true;
                }
            }
        }
    }

    /**
     * Example cycle with both limits at 2: tick 1 starts the scan, ticks 2 and 3 count to 2, and
     * tick 4 stops it. Ticks 5 and 6 count again and tick 7 returns to READY, so tick 8 scans
     * again. Each cycle has three ticks of scanning followed by four ticks without.
     */
    private void monitorBleScan() {

        Log.i(logTitle, "monitorBleScan mScanState=" + mScanState + " mIsScanEnabled=" + mIsScanEnabled
                + " mScanCounter=" + mScanCounter + " mMonitorBleScanCounter=" + mMonitorBleScanCounter+" serviceUUID="+serviceUUID);

        int scanSeconds = 2;
        int monitorScanSeconds = 2;

        if (mIsScanEnabled) {

            switch (mScanState) {

                case SCAN_READY:

                    mBluetoothAdapter.startLeScan(mScanCallBack);
                    mScanState = ScanState.SCAN_RUNNING;
                    break;

                case SCAN_RUNNING:

                    if (mScanCounter >= scanSeconds) {

                        Log.e(logTitle, "stopLeScan 1");
                        mBluetoothAdapter.stopLeScan(mScanCallBack);
                        mScanState = ScanState.SCAN_COMPLETED;
                        mScanCounter = 0;

                    } else {

                        mScanCounter++;
                    }

                    break;

                case SCAN_COMPLETED:

                    if (mMonitorBleScanCounter >= monitorScanSeconds) {

                        mScanState = ScanState.SCAN_READY;
                        mMonitorBleScanCounter = 0;

                    } else {

                        mMonitorBleScanCounter++;
                    }

                    break;

                case SCAN_DISABLED:

                    // DISABLED needs one extra tick: this tick only returns to READY, and the next
                    // one starts the scan.
                    mScanState = ScanState.SCAN_READY;
                    break;
            }
        }
    }

    /**
     * Every call uses id 1, so a new notification replaces the one before it. When several keys
     * expire in one sweep, only the last message stays visible. API 23 and later use the framework
     * builder; older versions use the support-library builder.
     */
    private void showNotification(String title, String message) {

        Notification notification = null;

        int notifyId = 1;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            notification = new Notification.Builder(this)
                    .setCategory(Notification.CATEGORY_MESSAGE)
                    .setContentTitle(title)
                    .setContentText(message)
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setAutoCancel(true)
                    .setVisibility(Notification.VISIBILITY_PRIVATE)
                    .build();

        } else {

            notification = new NotificationCompat.Builder(this)
                    .setCategory(Notification.CATEGORY_MESSAGE)
                    .setContentTitle(title)
                    .setContentText(message)
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setAutoCancel(true)
                    .setVisibility(Notification.VISIBILITY_PRIVATE)
                    .build();
        }

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(notifyId, notification);
    }


    /**
     * Dispatches on the action string. Each case updates the shared flags, writes to the database,
     * or sends a command through LeGatt, then mostly returns without replying.
     */
    private final BroadcastReceiver mServiceBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            Log.d(logTitle, "onReceive action=" + intent.getAction());

            final String action = intent.getAction();
            final Map<String, byte[]> cmdMap = new HashMap<>();

            switch (action) {

                case "tw.com.velvetor.keefree.APP_IN_BACKGROUND": {

                    // A missing extra defaults to 0, meaning foreground. Unlike
                    // setIsAppInBackground, this leaves the at-lock and open-lock flags alone and
                    // does not tell LeGatt.
                    Integer appInBackground = intent.getIntExtra("Background", 0);

                    mIsAppInBackground = appInBackground != 0;

                    Log.d(logTitle, "APP_IN_BACKGROUND background=" + mIsAppInBackground);

                    break;
                }
                case "tw.com.velvetor.keefree.LOCK_REGISTRATION": {

                    String deviceName = intent.getStringExtra("LOCK_DEVICE_NAME");

                    Log.d(logTitle, "LOCK_REGISTRATION lockDeviceName=" + deviceName);

                    // Together with action 12 from the Register mode, this lets the next scan of
                    // the selected device connect in registration mode.
                    selectLockConnect(deviceName);
                    mIsAllowToConnect = true;

                    break;
                }
                case "tw.com.velvetor.keefree.LOCK_ADJUST_SENSITIVITY": {

                    // Defaults to 1 when the extra is missing. Forcing the foreground lets action
                    // 13 pass its foreground check in the scan callback.
                    mSensitivityValue = intent.getIntExtra("SENSITIVITY_LEVEL", 1);
                    mIsAppInBackground = false;

                    Log.d(logTitle, "LOCK_ADJUST_SENSITIVITY sensitivityValue=" + mSensitivityValue);

                    if (mLeGatt != null) {

                        mLeGatt.setSensitivityValue(mSensitivityValue);
                        mLeGatt.setIsInBackground(mIsAppInBackground);

                        // When connected, the value is sent now and the pending value is cleared
                        // in both places. Otherwise LeGatt keeps it and the callback passes it
                        // again at the next connect.
                        if(mLeGatt.getGattStatus() == BluetoothProfile.STATE_CONNECTED) {

                            // The cast keeps only the low 8 bits of the value.
                            cmdMap.put("SENSITIVITY", new byte[]{(byte) mSensitivityValue});
                            cmdMap.put("SEQ1", new byte[]{(byte) 0x01});
                            cmdMap.put("SEQ2", new byte[]{(byte) 0x01});

                            mLeGatt.executeLockCmd(LeGatt.CmdType.CMD_ADJUST_SENSITIVITY, cmdMap);

                            mLeGatt.setSensitivityValue(0);
                            mSensitivityValue = 0;
                        }
                    }

                    break;
                }
                case "tw.com.velvetor.keefree.GATT_LOCK_DOOR": {

                    // Both commands are dropped without notice unless LeGatt exists and a lock was
                    // handed to it.
                    if (mLeGatt != null && mLockConnectRdy != null) {

                        Log.i(logTitle, "GATT_LOCK_DOOR");

                        //  ENCRYPTED_KEY
                        cmdMap.put("ENCRYPTED_KEY", Utilities.hexStringToByteArray(mLockConnectRdy.getKeyEncryptedKey()));
                        mLeGatt.executeLockCmd(LeGatt.CmdType.CMD_LOCK_DOOR, cmdMap);
                    }

                    break;
                }
                case "tw.com.velvetor.keefree.GATT_UNLOCK_DOOR": {

                    if (mLeGatt != null && mLockConnectRdy != null) {

                        Log.i(logTitle, "GATT_UNLOCK_DOOR");

                        //  ENCRYPTED_KEY
                        cmdMap.put("ENCRYPTED_KEY", Utilities.hexStringToByteArray(mLockConnectRdy.getKeyEncryptedKey()));
                        mLeGatt.executeLockCmd(LeGatt.CmdType.CMD_UNLOCK_DOOR, cmdMap);
                    }

                    break;
                }
                case "tw.com.velvetor.keefree.GATT_LOCK_STATUS": {

                    // A missing extra defaults to 2, the disconnect path. Status 1 sets mIsAtLock
                    // so autoUnlockEvent skips CMD_AT_LOCK. Every status, including unknown ones,
                    // is forwarded as LOCK_STATUS_UPDATE.
                    Integer status = intent.getIntExtra("LOCK_STATUS", 2);

                    Log.d(logTitle, "GATT_LOCK_STATUS status=" + status);

                    switch(status) {

                        case 1:

                            mIsAtLock = true;
                            mIsTouchResponded = true;

                            break;

                        case 2:

                            if(mLeGatt != null) {

                                mLeGatt.monitorRssiValue(false);
                            }

                            // With the target cleared, lock and unlock broadcasts are ignored
                            // until the next connect.
                            mLockConnectRdy = null;

                            if(mIsScreenOff != true) {

                                // Only the flag is set; monitorBleScan turns DISABLED into READY
                                // on the next tick and starts the scan on the tick after that.
                                mIsScanEnabled = true;

                                Log.e(logTitle, "startBleScan 1");
                            }
                            break;
                    }

                    Intent updateIntent = new Intent("tw.com.velvetor.keefree.LOCK_STATUS_UPDATE");
                    updateIntent.putExtra("LOCK_STATUS", status);
                    LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(updateIntent);
                    break;
                }
                case "tw.com.velvetor.keefree.GATT_UPDATE_TIMESTAMP": {

                    mIsTimestampUpdated = true;

                    break;
                }
                case "tw.com.velvetor.keefree.GATT_REGISTRATION_STATUS": {

                    Intent regIntent;

                    Bundle regBundle = intent.getExtras();
                    String[] regResponse = regBundle.getStringArray("REGISTRATION_RESPONSE");

                    if(regResponse == null) {

                        Log.e(logTitle, "regResponse is null");
                        break;
                    }
                    regIntent = new Intent("tw.com.velvetor.keefree.LOCK_REGISTRATION_RESPONSE");

                    // regResponse: [0] response type, [1] status or encrypted key, [2] lock device name or key UUID, [3] lock name
                    Log.d(logTitle, "GATT_REGISTRATION_STATUS regResponse status=" + regResponse[1]);

                    // Any of the three failure statuses clears the selection. DUPLICATE and
                    // NOTINREG pass through unchanged, while FAILURE is reported as "FAILED".
                    if (regResponse[1].equals("FAILURE") || regResponse[1].equals("NOTINREG") || regResponse[1].equals("DUPLICATE")) {

                        mSelectedLockConnect = null;

                        if (regResponse[1].equals("DUPLICATE")) {

                            regIntent.putExtra("REGISTRATION_STATUS", "DUPLICATE");

                        } else if (regResponse[1].equals("NOTINREG")) {

                            regIntent.putExtra("REGISTRATION_STATUS", "NOTINREG");

                        } else {

                            regIntent.putExtra("REGISTRATION_STATUS", "FAILED");
                        }

                    } else {

                        // A lock reply stores a new lock owned by the settings owner, with
                        // auto-lock 8, battery 100, editable and registered set, a fresh UUID and
                        // sensitivity 163. Touch is enabled only when the device name contains
                        // "_B". A slot 1 key of type "A" holds the returned encrypted key, and an
                        // updateAutoLockTime task is queued.
                        if (regResponse[0].equals("LOCK_RESPONSE")) {

                            Lock lock = new Lock();

                            String lockName = regResponse[3];
                            String lockDeviceName = regResponse[2];
                            String encryptKey = regResponse[1];

                            Log.e(logTitle, "GATT_REGISTRATION_STATUS lockName=" + lockName+" lockDeviceName="+lockDeviceName);

                            // Lock Object
                            lock.setName(lockName);
                            lock.setDeviceName(lockDeviceName);
                            lock.setAutoLockTime(8);
                            lock.setBatteryLevel(100);
                            lock.setEditable(1);
                            lock.setOwnerID(mSetting.getOwnerID());
                            lock.setRegistered(1);

                            if (lock.getDeviceName().contains("_B")) {

                                lock.setTouchEnabled(1);

                            } else {

                                lock.setTouchEnabled(0);
                            }

                            lock.setSensitivity(163);
                            lock.setUuid(UUID.randomUUID().toString());

                            mDbAdapter.open(getApplicationContext());
                            mDbAdapter.insertLock(lock);

                            // Key Object
                            Key key = new Key();
                            key.setName(lockName + " key");
                            key.setLockDeviceName(lockDeviceName);
                            key.setMasterID("NONE");
                            key.setUuid(UUID.randomUUID().toString());
                            key.setAssignedSlot(1);
                            key.setType("A");
                            key.setEncryptedKey(encryptKey);
                            key.setOwnerID(mSetting.getOwnerID());

                            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                            Date today = Calendar.getInstance().getTime();
                            // Formatting to seconds and parsing back drops the milliseconds, so
                            // the start and end times are equal whole-second values.
                            Timestamp currentTimestamp = Timestamp.valueOf(dateFormat.format(today));

                            key.setStartTime(currentTimestamp);
                            key.setEndTime(currentTimestamp);

                            mDbAdapter.insertKey(key);

                            //  Task Object
                            Task task = new Task();
                            task.setKeyID("None");
                            task.setKeyEncryptedID("None");
                            task.setEvent("updateAutoLockTime");
                            task.setMessage("None");
                            task.setAssignedSlot(1);

                            mDbAdapter.insertTask(task);

                            ArrayList<Lock> lockList = mDbAdapter.getLockList();

                            // Passing false sends no list refresh; the app learns of the result
                            // from LOCK_REGISTRATION_RESPONSE.
                            reloadLockServiceLockConnectList(lockList, false);

                            regIntent.putExtra("REGISTRATION_STATUS", "SUCCESS");

                            mLeGatt.cancelLockConnection();

                            // Returning to action 10 with connecting disallowed means later scan
                            // results only collect devices.
                            mLockAction = 10;
                            mIsAllowToConnect = false;

                        } else if (regResponse[0].equals("KEY_RESPONSE")) {

                            Log.d(logTitle, "GATT_REGISTRATION_STATUS regResponse1="
                                    + regResponse[1] + " regResponse2="
                                    + regResponse[2]);

                            // For a key reply, element 2 is the key UUID and element 1 is the new
                            // encrypted key. The stored key is updated, temp keys are deleted and
                            // key registration mode is turned off. The cached mLockConnectRdy gets
                            // the new key so later lock and unlock commands use it.
                            mDbAdapter.open(getApplicationContext());

                            Key key = mDbAdapter.getKeyUsingUUID(regResponse[2]);
                            key.setEncryptedKey(regResponse[1]);

                            mDbAdapter.updateKey(key);
                            mDbAdapter.deleteAllTempKey();

                            mLeGatt.setIsKeyRegistrationActive(false);
                            mLeGatt.cancelLockConnection();

                            mLockConnectRdy.setKeyEncryptedKey(regResponse[1]);
                        }
                    }

                    // Sent in every case except a null response. A success status with an
                    // unrecognised response type goes out without a REGISTRATION_STATUS extra.
                    LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(regIntent);
                    break;
                }
                case "tw.com.velvetor.keefree.GATT_NEW_RECORD": {

                    Record record = intent.getParcelableExtra("NewRecord");

                    Log.d(logTitle, "GATT_NEW_RECORD");

                    mDbAdapter.open(getApplicationContext());
                    // The record is stored exactly as it arrived.
                    mDbAdapter.insertRecord(record);

                    break;
                }
                case "tw.com.velvetor.keefree.GATT_LOCK_UPDATE": {

                    Bundle updateBundle = intent.getExtras();
                    String[] updateResponse = updateBundle.getStringArray("LOCK_UPDATE_INFO");

                    // Only the first element is checked; calling equals on the constant means a
                    // null first element does not throw.
                    if ("UpdateSensitivity".equals(updateResponse[0])) {

                        mSensitivityValue = 0;
                    }

                    break;
                }
                case "tw.com.velvetor.keefree.LOCK_SET_CONNECTION_DEVICE": {

                    Bundle bundle = intent.getExtras();
                    String[] connectionInfo = bundle.getStringArray("CONNECTION_INFO");

                    // Element 0 picks the mode and element 1 names the device. Register blocks
                    // connecting until LOCK_REGISTRATION arrives and forces the foreground. Adjust
                    // allows connecting and forces the foreground. Any unknown mode returns to
                    // device collection.
                    switch (connectionInfo[0]) {

                        case "Connect":

                            mLockAction = 11;
                            mIsAllowToConnect = true;
                            break;

                        case "Register":

                            mLockAction = 12;
                            mIsAllowToConnect = false;
                            mIsAppInBackground = false;
                            break;

                        case "Adjust":

                            mLockAction = 13;
                            mIsAllowToConnect = true;
                            mIsAppInBackground = false;
                            break;

                        default:

                            mLockAction = 10;
                            mIsAllowToConnect = false;
                            break;
                    }

                    Log.d(logTitle, "LOCK_SET_CONNECTION_DEVICE lockDeviceName=" + connectionInfo[1]);

                    // The selection runs for every mode, and a name with no match keeps the
                    // previous selection.
                    selectLockConnect(connectionInfo[1]);

                    break;
                }
                default: {

                    Log.e(logTitle, "received unknown intent=" +action);
                }
            }
        }
    };

    public void cancelCurrentLockConnection() {

        if (mLeGatt != null) {

            mLeGatt.cancelLockConnection();
        }
    }

    /**
     * Returns false for null or empty names. Otherwise it is true when the name contains one of
     * three fixed substrings anywhere, compared case-sensitively.
     */
    private boolean checkScannedDeviceBeforeAdd(String deviceName) {

        boolean status = false;

        String keeFree = "KeeFree";
        String ezLock = "ezLock";
        String bvLock = "BV-lock";

        if (!TextUtils.isEmpty(deviceName)) {

            // Example: "BV-lock 01" fails the first test and passes the second, while "ezlock"
            // fails all three because the case differs.
            if (deviceName.indexOf(keeFree) > -1) {

                status = true;

            } else {

                if (deviceName.indexOf(bvLock) > -1) {

                    status = true;
                } else {

                    if (deviceName.indexOf(ezLock) > -1) {

                        status = true;
                    }
                }
            }
        }

        return status;
    }

    /**
     * Disabling scanning keeps the tick from restarting it. The adapter is fetched again before
     * stopping, and mBluetoothManager must already be set by a successful initialize.
     */
    public void stopBleScan() {

        mIsScanEnabled = false;
        mScanState = ScanState.SCAN_DISABLED;
        mBluetoothAdapter = mBluetoothManager.getAdapter();
        mBluetoothAdapter.stopLeScan(mScanCallBack);
    }

    /**
     * The scan starts immediately and the state is left at READY, so the next tick calls
     * startLeScan again and moves to RUNNING.
     */
    public void startBleScan() {

        mIsScanEnabled = true;
        mScanState = ScanState.SCAN_READY;
        mBluetoothAdapter.startLeScan(mScanCallBack);
    }

    /**
     * The new list comes only from the database, so placeholders collected in action 10 are
     * discarded. It is broadcast only when reloadDataList is true.
     */
    public void reloadLockServiceLockConnectList(ArrayList<Lock> lockList, boolean reloadDataList) {

        Log.i(logTitle, "reloadLockServiceLockConnectList");

        mLockConnectList.clear();
        mLockConnectList = refreshLockConnectList(lockList);

        if(reloadDataList == true) {

            Intent lockConnectListIntent = new Intent("tw.com.velvetor.keefree.LOCKCONNECT_LIST_REFRESH");
            lockConnectListIntent.putParcelableArrayListExtra("LockConnectList", mLockConnectList);
            LocalBroadcastManager.getInstance(this.getApplicationContext()).sendBroadcast(lockConnectListIntent);
        }
    }

    /**
     * Builds one entry per lock that has at least one key, using the first key returned. Locks
     * with no keys are left out and so can never be connected. Touch is marked disabled for any
     * value other than 1, and an empty lock list gives an empty result.
     */
    private ArrayList<LockConnect> refreshLockConnectList(ArrayList<Lock> lockList) {

        Log.i(logTitle, "refreshLockConnectList");

        ArrayList<LockConnect> lockConnectList = new ArrayList<>();

        if (lockList.size() > 0) {

            for (Lock lock : lockList) {

                LockConnect lockConnect = new LockConnect();

                lockConnect.setLockName(lock.getName());
                lockConnect.setLockDeviceName(lock.getDeviceName());
                lockConnect.setLockOwnerID(lock.getOwnerID());
                lockConnect.setLockAutoLockTime(lock.getAutoLockTime());
                lockConnect.setLockEditable(lock.getEditable() != 0);
                lockConnect.setLockRegistered(lock.getRegistered() != 0);
                lockConnect.setLockTouchDisabled(lock.getTouchEnabled() != 1);
                lockConnect.setLockInDatabase(true);

                mDbAdapter.open(this.getApplicationContext());
                ArrayList<Key> keyList = mDbAdapter.getKeyListForLock(lock.getDeviceName());

                if (keyList.size() > 0) {

                    Key key = keyList.get(0);

                    lockConnect.setKeyEncryptedKey(key.getEncryptedKey());
                    lockConnect.setKeyAssignedSlot(key.getAssignedSlot());
                    lockConnect.setKeyType(key.getType());
                    lockConnect.setKeyMasterID(key.getMasterID());
                    lockConnect.setKeyUUID(key.getUuid());

                    Log.i(logTitle, "refreshLockConnectList keyAssignedSlot=" + key.getAssignedSlot() + " keyType=" + key.getType() + " keyMasterID=" + key.getMasterID());

                    lockConnectList.add(lockConnect);
                }
            }
        }

        return lockConnectList;
    }

    /**
     * Lets clients in the same process reach this instance directly after binding.
     */
    public class LocalBinder extends Binder {
        public LockService getService() {
            return LockService.this;
        }
    }

    /**
     * Stops the tick loop and the scan; initialize starts them again. Dropping the static LeGatt
     * makes the next scan callback create a new one.
     */
    public void close() {

        mHandler.removeCallbacksAndMessages(null);
        stopBleScan();

        if (mLeGatt != null) {
            mLeGatt.cancelLockConnection();
        }

        // The field is static, so clearing it removes the shared LeGatt for every instance of this
        // service.
        mLeGatt = null;
        mDbAdapter = null;

        LocalBroadcastManager.getInstance(this).unregisterReceiver(mServiceBroadcastReceiver);
    }

    /**
     * Clears any earlier selection and returns the same binder each time; starting the loop is
     * left to the caller through initialize.
     */
    @Override
    public IBinder onBind(Intent intent) {

        Log.i(logTitle, "onBind");
        mSelectedLockConnect = null;
        return mBinder;
    }

    /**
     * Android calls this after all clients have unbound, and close then stops the loop, the scan
     * and the connection. The inherited return value of false means onRebind is not requested.
     */
    @Override
    public boolean onUnbind(Intent intent) {

        Log.i(logTitle, "onUnbind");

        close();
        return super.onUnbind(intent);
    }

    private final IBinder mBinder = new LocalBinder();

    /**
     * Each of these eleven actions has its own case in mServiceBroadcastReceiver, so its default
     * branch only logs actions outside this list.
     */
    private static IntentFilter serviceIntentFilter() {

        final IntentFilter intentFilter = new IntentFilter();

        intentFilter.addAction("tw.com.velvetor.keefree.GATT_LOCK_DOOR");
        intentFilter.addAction("tw.com.velvetor.keefree.GATT_UNLOCK_DOOR");
        intentFilter.addAction("tw.com.velvetor.keefree.GATT_LOCK_STATUS");
        intentFilter.addAction("tw.com.velvetor.keefree.GATT_REGISTRATION_STATUS");
        intentFilter.addAction("tw.com.velvetor.keefree.GATT_LOCK_UPDATE");
        intentFilter.addAction("tw.com.velvetor.keefree.GATT_NEW_RECORD");
        intentFilter.addAction("tw.com.velvetor.keefree.GATT_UPDATE_TIMESTAMP");
        intentFilter.addAction("tw.com.velvetor.keefree.LOCK_SET_CONNECTION_DEVICE");
        intentFilter.addAction("tw.com.velvetor.keefree.APP_IN_BACKGROUND");
        intentFilter.addAction("tw.com.velvetor.keefree.LOCK_REGISTRATION");
        intentFilter.addAction("tw.com.velvetor.keefree.LOCK_ADJUST_SENSITIVITY");

        return intentFilter;
    }

}
