package tw.com.velvetor.keefree.bluetoothLE;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.Context;

import java.util.Map;

import tw.com.velvetor.keefree.model.LockConnect;
import tw.com.velvetor.keefree.model.TempKey;

// SKELETON: to be written.
public class LeGatt {

    private static final String logTitle = "LeGatt";

    public enum CmdType {
        CMD_AT_LOCK,
        CMD_LOCK_DOOR,
        CMD_UNLOCK_DOOR,
        CMD_ADJUST_SENSITIVITY
    }

    private static LeGatt mInstance;

    public static synchronized LeGatt getInstance() {
        if (mInstance == null) {
            mInstance = new LeGatt();
        }
        return mInstance;
    }

    public void initializeLeGatt(Context context) {
    }

    public void connectLock(BluetoothDevice device, LockConnect lockConnect, boolean isInBackground, int connectType,
                            boolean isTimestampUpdated, boolean isOpenLock, boolean isTouchResponded) {
    }

    public void cancelLockConnection() {
    }

    public int getGattStatus() {
        return BluetoothProfile.STATE_DISCONNECTED;
    }

    public int getLockRssi() {
        return -100;
    }

    public void monitorRssiValue(boolean isMonitorRssi) {
    }

    public void executeLockCmd(CmdType cmdType, Map<String, byte[]> cmdMap) {
    }

    public void setTempKey(TempKey tempKey) {
    }

    public void setIsKeyRegistrationActive(boolean isKeyRegistrationActive) {
    }

    public void setIsOpenLock(boolean isOpenLock) {
    }

    public void setIsInBackground(boolean isInBackground) {
    }

    public void setIsTouchResponded(boolean isTouchResponded) {
    }

    public void setSensitivityValue(int sensitivityValue) {
    }
}
