/*
 * Robolectric tests cover the lock screens: which nearby devices MainActivity lists, which screen
 * each row opens, and how RegisterLockActivity and UpdateLockActivity answer input. Nearby devices
 * appear when the LE scan callbacks registered on Phone's adapter are called. LockService's
 * registration replies are sent by respond as the broadcast the screen waits for, and the screen's
 * own requests are seen only through broadcasts caught by listen. Stored data goes straight into
 * DbAdapter through storeLock, and the list helpers lay the RecyclerView out before reading rows
 * so its view holders exist.
 */
package tw.com.velvetor.keefree;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.design.widget.NavigationView;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import tw.com.velvetor.keefree.Lock.AdjustSensitivityActivity;
import tw.com.velvetor.keefree.Lock.ControlLockActivity;
import tw.com.velvetor.keefree.Lock.RegisterLockActivity;
import tw.com.velvetor.keefree.Lock.UpdateLockActivity;
import tw.com.velvetor.keefree.db.DbAdapter;
import tw.com.velvetor.keefree.main.MainActivity;
import tw.com.velvetor.keefree.model.Key;
import tw.com.velvetor.keefree.model.Lock;
import tw.com.velvetor.keefree.model.Setting;
import tw.com.velvetor.keefree.stub.Phone;

@RunWith(RobolectricTestRunner.class)
public class LockScreensTest {

    /**
     * Owner id put on the stored Setting, lock and admin key, and passed to UpdateLockActivity.
     */
    private static final String OWNER = "owner-1";
    private BluetoothAdapter mAdapter;
    /**
     * Broadcasts caught by listen, in the order they were sent.
     */
    private final List<Intent> mSent = new ArrayList<>();

    @Before
    public void setUp() {
        // Each test gets a new Bluetooth adapter from Phone before any activity starts.
        mAdapter = Phone.setUp();
    }

    @Test
    public void nearbyLocksShowInTheListByName() {
        MainActivity main = start();
        // Nothing is listed before a device answers the scan.
        assertEquals(0, list(main).getAdapter().getItemCount());

        nearby("KeeFree_B01", "00:11:22:33:44:01");
        nearby("BV-lock_7", "00:11:22:33:44:02");
        nearby("ezLock_3", "00:11:22:33:44:03");
        // Speaker_9 is left out; the other three show by device name, in the order they answered.
        nearby("Speaker_9", "00:11:22:33:44:04");

        assertEquals(List.of("KeeFree_B01", "BV-lock_7", "ezLock_3"), names(main));
    }

    @Test
    public void listOpensRegisterForNewLockAndControlOrUpdateForStoredOne() {
        storeLock();
        MainActivity main = start();
        showLocks(main);
        nearby("KeeFree_B02", "00:11:22:33:44:05");
        // The stored lock is listed by its given name, ahead of the new device, which is listed by
        // device name.
        assertEquals(List.of("Front door", "KeeFree_B02"), names(main));
        ShadowActivity shadow = shadowOf(main);

        // Row 1, the unregistered device, opens RegisterLockActivity with just its device name.
        row(main, 1).performClick();
        Intent intent = shadow.getNextStartedActivity();
        assertEquals(RegisterLockActivity.class.getName(), intent.getComponent().getClassName());
        assertArrayEquals(new String[]{"KeeFree_B02"}, intent.getStringArrayExtra("REGISTER_LOCK_INFO"));

        // Row 0, the stored lock, opens ControlLockActivity with the device name first and then
        // the given name.
        row(main, 0).performClick();
        intent = shadow.getNextStartedActivity();
        assertEquals(ControlLockActivity.class.getName(), intent.getComponent().getClassName());
        assertArrayEquals(new String[]{"KeeFree_A01", "Front door"}, intent.getStringArrayExtra("LOCK_CONTROL_INFO"));

        // The row's nav button starts UpdateLockActivity for a result with request code 10,
        // passing name, device name and owner in that order.
        row(main, 0).findViewById(R.id.navButton).performClick();
        ShadowActivity.IntentForResult forResult = shadow.getNextStartedActivityForResult();
        assertEquals(10, forResult.requestCode);
        assertEquals(UpdateLockActivity.class.getName(), forResult.intent.getComponent().getClassName());
        assertArrayEquals(new String[]{"Front door", "KeeFree_A01", OWNER},
                forResult.intent.getStringArrayExtra("UPDATE_LOCK_INFO"));
    }

    @Test
    public void registerAsksServiceThenSuccessOpensSensitivity() {
        // The receiver is registered before the screen starts, so the connection request sent at
        // start is the first broadcast caught.
        listen("tw.com.velvetor.keefree.LOCK_SET_CONNECTION_DEVICE", "tw.com.velvetor.keefree.LOCK_REGISTRATION");
        RegisterLockActivity register = startRegister();
        assertArrayEquals(new String[]{"Register", "KeeFree_B01"}, mSent.get(0).getStringArrayExtra("CONNECTION_INFO"));

        // Tapping Register sends LOCK_REGISTRATION for the device as the second broadcast.
        register.findViewById(R.id.registerButton).performClick();
        Phone.idle(10);
        assertEquals("tw.com.velvetor.keefree.LOCK_REGISTRATION", mSent.get(1).getAction());
        assertEquals("KeeFree_B01", mSent.get(1).getStringExtra("LOCK_DEVICE_NAME"));

        // On SUCCESS the screen opens AdjustSensitivityActivity, naming itself as the caller, and
        // finishes.
        respond("SUCCESS");
        Intent intent = shadowOf(register).getNextStartedActivity();
        assertEquals(AdjustSensitivityActivity.class.getName(), intent.getComponent().getClassName());
        assertArrayEquals(new String[]{"RegisterLockActivity", "KeeFree_B01"},
                intent.getStringArrayExtra("ADJUST_SENSITIVITY_INFO"));
        assertTrue(register.isFinishing());
    }

    @Test
    public void registerShowsEachRefusalAndIgnoresResponseWithoutStatus() {
        RegisterLockActivity register = startRegister();
        // Each refusal status, paired with text its dialog message is expected to contain.
        String[][] cases = {{"DUPLICATE", "already registered"}, {"NOTINREG", "not in registration mode"},
                {"FAILED", "Registration failed"}};
        for (String[] c : cases) {
            respond(c[0]);
            Dialog dialog = ShadowDialog.getLatestDialog();
            String message = ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
            assertTrue(c[0] + ": " + message, message.contains(c[1]));
        }

        // A response without REGISTRATION_STATUS shows no new dialog, so the latest dialog is the
        // same object, and the screen stays open.
        Dialog last = ShadowDialog.getLatestDialog();
        respond(null);
        assertSame(last, ShadowDialog.getLatestDialog());
        assertFalse(register.isFinishing());
    }

    @Test
    public void updateLockKeepsValidAutoLockTimesAndNewName() {
        storeLock();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), UpdateLockActivity.class)
                .putExtra("UPDATE_LOCK_INFO", new String[]{"Front door", "KeeFree_A01", OWNER});
        UpdateLockActivity update = Robolectric.buildActivity(UpdateLockActivity.class, intent).setup().get();
        EditText autoLock = (EditText) update.findViewById(R.id.updateAutoLockEditText);
        // Each pair is the typed text and the auto-lock time then expected in the database, and a
        // refused entry keeps the previous value: from the stored 8, typing 3 keeps 8, 0 is kept,
        // 100 keeps 0, 5 and 99 are kept, and empty text keeps 99.
        String[][] steps = {{"3", "8"}, {"0", "0"}, {"100", "0"}, {"5", "5"}, {"99", "99"}, {"", "99"}};
        for (String[] step : steps) {
            autoLock.setText(step[0]);
            // Each step saves through the Up item on the same activity.
            update.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
            assertEquals("typed " + step[0], Integer.valueOf(step[1]), storedLock().getAutoLockTime());
        }

        ((EditText) update.findViewById(R.id.updateNameEditText)).setText("Back door");
        update.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertEquals("Back door", storedLock().getName());
        // Leaving with Up returns result code 10.
        assertEquals(10, shadowOf(update).getResultCode());
    }

    @Test
    public void removedLockAndItsKeysLeaveTheList() {
        storeLock();
        MainActivity main = start();
        showLocks(main);
        row(main, 0).findViewById(R.id.navButton).performClick();
        Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
        UpdateLockActivity update = Robolectric.buildActivity(UpdateLockActivity.class, intent).setup().get();

        // Remove opens an AlertDialog, and its positive button confirms the removal.
        update.findViewById(R.id.removeLockButton).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Phone.idle(10);

        DbAdapter db = DbAdapter.getDbAdapter();
        // The lock and each key stored for it are deleted, and the screen finishes with result 10.
        assertTrue(db.getLockList().isEmpty());
        assertTrue(db.getKeyListForLock("KeeFree_A01").isEmpty());
        assertEquals(10, shadowOf(update).getResultCode());
        assertTrue(update.isFinishing());

        // Handing result 10 back to MainActivity empties its list.
        shadowOf(main).receiveResult(intent, 10, null);
        Phone.idle(100);
        assertEquals(List.of(), names(main));
    }

    /**
     * This relies on setUp having already called Phone.setUp, unlike startRegister's direct build.
     */
    private MainActivity start() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Phone.idle(1500);
        return main;
    }

    /** The drawer's Locks item. */
    private void showLocks(MainActivity main) {
        NavigationView nav = (NavigationView) main.findViewById(R.id.nav_view);
        main.onNavigationItemSelected(nav.getMenu().findItem(R.id.nav_lock));
        Phone.idle(100);
    }

    /** A device with this name answers the scan that LockService is running. */
    private void nearby(String name, String address) {
        // The device is named through its shadow before it is reported to the scan.
        BluetoothDevice device = mAdapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        // Each LE scan callback registered on the adapter hears the device, with RSSI -60 and an
        // empty scan record.
        for (BluetoothAdapter.LeScanCallback callback : shadowOf(mAdapter).getLeScanCallbacks()) {
            callback.onLeScan(device, -60, new byte[0]);
        }
        Phone.idle(100);
    }

    private RecyclerView list(Activity activity) {
        RecyclerView list = activity.findViewById(R.id.lockList);
        // findViewHolderForAdapterPosition only finds holders for laid-out rows, so the list is
        // measured and laid out at 1080 by 1920 on each call.
        list.measure(1080, 1920);
        list.layout(0, 0, 1080, 1920);
        return list;
    }

    private android.view.View row(Activity activity, int position) {
        return list(activity).findViewHolderForAdapterPosition(position).itemView;
    }

    private List<String> names(Activity activity) {
        RecyclerView list = list(activity);
        List<String> names = new ArrayList<>();
        // Reads each row's lockName text in adapter order; an empty adapter gives an empty list.
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            names.add(((TextView) row(activity, i).findViewById(R.id.lockName)).getText().toString());
        }
        return names;
    }

    /** A lock as registration stores it: the lock and its admin key, for this phone's owner. */
    private void storeLock() {
        DbAdapter db = DbAdapter.getDbAdapter();
        // The adapter is opened against the application here because storeLock runs before any
        // activity in the tests that use it.
        db.open(RuntimeEnvironment.getApplication());
        db.insertSetting(new Setting(null, 1, 1, OWNER));
        db.insertLock(new Lock("KeeFree_A01", "Front door", 8, 100, 1, OWNER, 1, 0, 163, "lock-uuid"));
        Timestamp now = new Timestamp(System.currentTimeMillis());
        // An admin key of type A in slot 1 for the same device, so removing the lock has a key to
        // take with it.
        db.insertKey(new Key("Front door key", "KeeFree_A01", "NONE", "key-uuid", 1, "A", "00112233", now, now, OWNER));
    }

    private Lock storedLock() {
        DbAdapter db = DbAdapter.getDbAdapter();
        db.open(RuntimeEnvironment.getApplication());
        return db.getLock("KeeFree_A01");
    }

    /**
     * Builds the screen for KeeFree_B01 straight from an intent, without going through
     * MainActivity's list.
     */
    private RegisterLockActivity startRegister() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RegisterLockActivity.class)
                .putExtra("REGISTER_LOCK_INFO", new String[]{"KeeFree_B01"});
        RegisterLockActivity register = Robolectric.buildActivity(RegisterLockActivity.class, intent).setup().get();
        Phone.idle(10);
        return register;
    }

    private void listen(String... actions) {
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                mSent.add(intent);
            }
        }, filter);
    }

    /** LockService's answer to a registration. */
    private void respond(String status) {
        Intent intent = new Intent("tw.com.velvetor.keefree.LOCK_REGISTRATION_RESPONSE");
        // With a null status the extra is left out entirely, which is the case the refusal test
        // checks.
        if (status != null) {
            intent.putExtra("REGISTRATION_STATUS", status);
        }
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).sendBroadcast(intent);
        Phone.idle(10);
    }
}
