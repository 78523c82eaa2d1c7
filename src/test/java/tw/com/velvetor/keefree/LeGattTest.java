/*
 * Robolectric tests pin down rules that lock sessions depend on: the encrypt and decrypt round
 * trip in Utilities, and how LeGatt reacts to a refused key, an unknown frame and the end of a
 * link. The session test puts a StandInLock on Phone's Bluetooth adapter and records every local
 * broadcast LeGatt sends on four actions. After each step it checks both the count of broadcasts
 * and LeGatt's GATT state.
 */
package tw.com.velvetor.keefree;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import tw.com.velvetor.keefree.bluetoothLE.LeConstant;
import tw.com.velvetor.keefree.bluetoothLE.LeGatt;
import tw.com.velvetor.keefree.model.LockConnect;
import tw.com.velvetor.keefree.stub.Phone;
import tw.com.velvetor.keefree.stub.StandInLock;

/** The rules the lock sessions rest on. */
@RunWith(RobolectricTestRunner.class)
public class LeGattTest {

    @Test
    public void encryptedDataDecryptsToItsFirstEightBytes() {
        // A fixed seed gives the same 100 keys on every run.
        Random random = new Random(7);
        byte[] key = new byte[8];
        for (int i = 0; i < 100; i++) {
            random.nextBytes(key);
            // Each 8-byte key encrypts to 16 bytes, and only the first 8 decrypted bytes are
            // compared with it.
            byte[] encrypted = Utilities.encryptData(key);
            assertEquals(16, encrypted.length);
            assertArrayEquals(key, Arrays.copyOf(Utilities.decryptData(encrypted), 8));
        }
        // The door command is compared over its first 7 decrypted bytes; assertArrayEquals also
        // checks length, so the constant has 7 bytes.
        assertArrayEquals(LeConstant.UNENCRYPTED_LOCK_DOOR,
                Arrays.copyOf(Utilities.decryptData(Utilities.encryptData(LeConstant.UNENCRYPTED_LOCK_DOOR)), 7));
    }

    @Test
    public void refusedKeyAlertsUnknownFrameIsIgnoredAndSessionEndsOnce() {
        BluetoothAdapter adapter = Phone.setUp();
        StandInLock lock = new StandInLock(adapter, "00:11:22:33:44:66", "KeeFree_02");
        lock.powerOn();
        // Slot 1 holds bytes 1 to 8, while the connection below sends 0102030405060700, whose last
        // byte is 00 rather than 08, so the lock refuses the key.
        lock.putKey(1, new byte[]{1, 2, 3, 4, 5, 6, 7, 8});
        Context app = RuntimeEnvironment.getApplication();
        List<Intent> broadcasts = new ArrayList<>();
        // Status, timestamp and record actions are caught too, so any broadcast besides the alert
        // would raise the count.
        IntentFilter filter = new IntentFilter(LeConstant.GATT_LOCK_STATUS);
        filter.addAction(LeConstant.GATT_ALERT_MESSAGE);
        filter.addAction(LeConstant.GATT_UPDATE_TIMESTAMP);
        filter.addAction(LeConstant.GATT_NEW_RECORD);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);

        LockConnect lockConnect = new LockConnect();
        lockConnect.setLockDeviceName("KeeFree_02");
        lockConnect.setLockName("Back door");
        lockConnect.setKeyAssignedSlot(1);
        lockConnect.setKeyEncryptedKey("0102030405060700");
        BluetoothDevice device = adapter.getRemoteDevice("00:11:22:33:44:66");
        LeGatt leGatt = LeGatt.getInstance();
        leGatt.initializeLeGatt(app);
        leGatt.connectLock(device, lockConnect, false, LeConstant.CONNECT_LOCK_NORMAL, false, true, false);
        Phone.idle(3000);

        // Exactly one broadcast arrives, the refusal alert naming the lock, while the link stays
        // connected and the door stays locked.
        assertEquals(1, broadcasts.size());
        assertArrayEquals(new String[]{"Key refused", "Back door refused this key"},
                broadcasts.get(0).getStringArrayExtra("ALERT_MESSAGE_INFO"));
        assertEquals(BluetoothProfile.STATE_CONNECTED, leGatt.getGattStatus());
        assertTrue(lock.isDoorLocked());

        BluetoothGatt gatt = shadowOf(device).getBluetoothGatts().get(0);
        BluetoothGattCharacteristic rx = gatt.getService(LeConstant.UUID_LOCKSERVICE).getCharacteristic(LeConstant.UUID_RXCHARA);
        // An unknown three-byte frame is pushed through the GATT callback; it adds no broadcast
        // and does not drop the link.
        rx.setValue(new byte[]{0x7E, 0x01, 0x02});
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, rx);
        Phone.idle(500);
        assertEquals(1, broadcasts.size());
        assertEquals(BluetoothProfile.STATE_CONNECTED, leGatt.getGattStatus());

        // The lock drops the link and LeGatt is also cancelled, yet only one more broadcast
        // follows: LOCK_STATUS 2, with the state disconnected.
        lock.dropLink();
        leGatt.cancelLockConnection();
        Phone.idle(500);
        assertEquals(2, broadcasts.size());
        assertEquals(2, broadcasts.get(1).getIntExtra("LOCK_STATUS", -1));
        assertEquals(BluetoothProfile.STATE_DISCONNECTED, leGatt.getGattStatus());
    }
}
