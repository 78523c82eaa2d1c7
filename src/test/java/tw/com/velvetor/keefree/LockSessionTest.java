/*
 * Robolectric tests run whole lock jobs end to end, each checking what reached the StandInLock and
 * what DbAdapter stored. setUp powers a lock at a fixed address on Phone's adapter. storeLock
 * writes the matching Setting, Lock and admin key and loads the key bytes into the lock's slot, so
 * the phone's stored hex and the lock's bytes agree. startMain keeps the controller in mMain so
 * later steps can pause, stop or resume MainActivity, and pickHome opens the home screen, where
 * the tests expect queued work to reach the lock. Commands are sent as the local broadcasts
 * LockService listens for.
 */
package tw.com.velvetor.keefree;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.design.widget.NavigationView;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import tw.com.velvetor.keefree.Lock.ControlLockActivity;
import tw.com.velvetor.keefree.Lock.RegisterLockActivity;
import tw.com.velvetor.keefree.Lock.UpdateLockActivity;
import tw.com.velvetor.keefree.db.DbAdapter;
import tw.com.velvetor.keefree.main.MainActivity;
import tw.com.velvetor.keefree.model.Key;
import tw.com.velvetor.keefree.model.Lock;
import tw.com.velvetor.keefree.model.Record;
import tw.com.velvetor.keefree.model.Setting;
import tw.com.velvetor.keefree.model.Task;
import tw.com.velvetor.keefree.model.TempKey;
import tw.com.velvetor.keefree.stub.Phone;
import tw.com.velvetor.keefree.stub.StandInLock;

/** The lock jobs, from MainActivity with the real LockService and a stand-in lock nearby. */
@RunWith(RobolectricTestRunner.class)
public class LockSessionTest {

    private static final String NAME = "KeeFree_01";
    /**
     * One random owner per test class run, used on the Setting, lock, keys and update-screen
     * extras.
     */
    private static final String OWNER = UUID.randomUUID().toString();
    /**
     * Bytes the lock holds in the admin key's slot; their hex is what the phone stores as that
     * key.
     */
    private static final byte[] KEY = {0x11, 0x22, 0x33, 0x44, 0x55, 0x66, 0x77, (byte) 0x88};
    /**
     * A second key, used to make the lock refuse KEY or to fill other slots.
     */
    private static final byte[] GUEST_KEY = {1, 2, 3, 4, 5, 6, 7, 8};
    /**
     * One day in milliseconds, 86,400,000.
     */
    private static final long DAY = 24 * 3600 * 1000L;

    private final Context mApp = RuntimeEnvironment.getApplication();
    private StandInLock mLock;
    private ActivityController<MainActivity> mMain;

    @Before
    public void setUp() {
        mLock = new StandInLock(Phone.setUp(), "00:11:22:33:44:55", NAME);
        mLock.powerOn();
    }

    @Test
    public void registerLockAnswersNotInRegSuccessAndDuplicate() {
        startMain();
        List<String> statuses = new ArrayList<>();
        LocalBroadcastManager.getInstance(mApp).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Collects each registration status in the order it arrives.
                statuses.add(intent.getStringExtra("REGISTRATION_STATUS"));
            }
        }, new IntentFilter("tw.com.velvetor.keefree.LOCK_REGISTRATION_RESPONSE"));

        // Before any button press the lock is not in registration mode; after one press
        // registration succeeds, and after a second press the lock is already registered.
        register();
        mLock.pressRegistrationButton();
        register();
        mLock.pressRegistrationButton();
        register();

        assertEquals(Arrays.asList("NOTINREG", "SUCCESS", "DUPLICATE"), statuses);
        assertEquals(NAME, db().getLock(NAME).getDeviceName());
        Key key = db().getKeyListForLock(NAME).get(0);
        assertEquals("A", key.getType());
        // The admin key stored on success is the hex of what the lock now holds in slot 1.
        assertEquals(Utilities.getHex(mLock.getKey(1)), key.getEncryptedKey());
        // Registration also queues an updateAutoLockTime task, first in the task list.
        assertEquals("updateAutoLockTime", db().getAllTaskList().get(0).getEvent());
    }

    @Test
    public void homeButtonShowsDoorAndTapsUnlockAndLock() {
        storeLock(1, Utilities.getHex(KEY));
        View button = pickHome(startMain()).findViewById(R.id.controlButton);
        // The button's background shows the closed-lock icon while the door is locked and switches
        // with each tap.
        assertEquals(R.mipmap.ic_close_lock, shadowOf(button.getBackground()).getCreatedFromResId());

        button.performClick();
        Phone.idle(500);
        assertFalse(mLock.isDoorLocked());
        assertEquals(R.mipmap.ic_open_lock, shadowOf(button.getBackground()).getCreatedFromResId());

        button.performClick();
        Phone.idle(500);
        assertTrue(mLock.isDoorLocked());
        assertEquals(R.mipmap.ic_close_lock, shadowOf(button.getBackground()).getCreatedFromResId());
        // No log line may contain the key's hex.
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            assertFalse(item.msg, item.msg.contains(Utilities.getHex(KEY)));
        }
    }

    @Test
    public void controlLockActivityUnlocksAndShowsRefusedKey() {
        storeLock(1, Utilities.getHex(KEY));
        startMain();
        // MainActivity is paused, as when ControlLockActivity covers it.
        mMain.pause();
        Intent intent = new Intent(mApp, ControlLockActivity.class)
                .putExtra("LOCK_CONTROL_INFO", new String[]{NAME, "Front door"});
        View button = Robolectric.buildActivity(ControlLockActivity.class, intent).setup().get().findViewById(R.id.controlButton);
        Phone.idle(10000);

        button.performClick();
        Phone.idle(500);
        assertFalse(mLock.isDoorLocked());

        // Slot 1 now holds GUEST_KEY, so the phone's stored key no longer matches: the tap that
        // would lock the door fails, the door stays unlocked and the alert names the lock.
        mLock.putKey(1, GUEST_KEY);
        button.performClick();
        Phone.idle(500);
        assertFalse(mLock.isDoorLocked());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Front door refused this key", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void queuedTasksReachLockAtNextConnectionAndAreDeleted() {
        storeLock(1, Utilities.getHex(KEY));
        // Each visit of the update screen replaces the queued auto-lock task.
        for (String autoLockTime : new String[]{"15", "20"}) {
            Intent intent = new Intent(mApp, UpdateLockActivity.class)
                    .putExtra("UPDATE_LOCK_INFO", new String[]{"Front door", NAME, OWNER});
            ActivityController<UpdateLockActivity> update = Robolectric.buildActivity(UpdateLockActivity.class, intent).setup();
            ((EditText) update.get().findViewById(R.id.updateAutoLockEditText)).setText(autoLockTime);
            update.get().onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
            // Pausing ends this visit before the next one starts.
            update.pause();
        }
        // Only one task is left after both visits, and the lock later gets 20.
        assertEquals(1, db().getAllTaskList().size());
        // Slot 3 is filled so the deleteKey task has something to remove, while slot 4 starts
        // empty for addKey.
        mLock.putKey(3, GUEST_KEY);
        db().insertTask(new Task("deleteKey", Utilities.getHex(GUEST_KEY), "key-3", NAME, 3, "3 key removed"));
        db().insertTask(new Task("addKey", Utilities.getHex(GUEST_KEY), "key-4", NAME, 4, "None"));

        // The connection made from the home screen applies all three tasks and deletes them.
        pickHome(startMain());

        assertEquals(20, mLock.getAutoLockTime());
        assertNull(mLock.getKey(3));
        assertArrayEquals(GUEST_KEY, mLock.getKey(4));
        assertTrue(db().getAllTaskList().isEmpty());
    }

    @Test
    public void sensitivityReachesLockAtNextConnectionOrAtOnce() {
        storeLock(1, Utilities.getHex(KEY));
        MainActivity main = startMain();
        // Sent before any connection, so the lock keeps 0 until pickHome connects.
        adjustSensitivity(137);
        assertEquals(0, mLock.getSensitivity());

        pickHome(main);
        assertEquals(137, mLock.getSensitivity());

        // While connected, a new level reaches the lock without another pickHome.
        adjustSensitivity(100);
        assertEquals(100, mLock.getSensitivity());
    }

    @Test
    public void loggedEventsBecomeStoredRecords() {
        storeLock(1, Utilities.getHex(KEY));
        pickHome(startMain()).findViewById(R.id.controlButton).performClick();
        Phone.idle(500);
        // The link drops after the unlock tap, before the record is read.
        mLock.dropLink();
        Phone.idle(100);
        // A door command that comes after the session ended is dropped.
        send(new Intent("tw.com.velvetor.keefree.GATT_UNLOCK_DOOR"));
        Phone.idle(10000);

        // The unlock is stored with the lock's device name, type Unlock and a detail naming key 1,
        // timed within 60 seconds of now.
        Record record = db().getRecordList().get(0);
        assertEquals(NAME, record.getEventDevice());
        assertEquals("Unlock", record.getEventType());
        assertEquals("Key 1 unlocked the door", record.getEventDetail());
        assertEquals(System.currentTimeMillis(), record.getEventTime().getTime(), 60000);
    }

    @Test
    public void backgroundAutoUnlockFollowsRssi() {
        storeLock(1, Utilities.getHex(KEY));
        pickHome(startMain());
        // Paused, MainActivity is in the background for the RSSI steps.
        mMain.pause();

        // At -70 getAtLockCount reaches 1 but the door stays locked; at the stronger -50 it
        // unlocks without raising the count.
        mLock.setRssi(-70);
        Phone.idle(3000);
        assertEquals(1, mLock.getAtLockCount());
        assertTrue(mLock.isDoorLocked());

        mLock.setRssi(-50);
        Phone.idle(3000);
        assertFalse(mLock.isDoorLocked());
        assertEquals(1, mLock.getAtLockCount());

        // Unlocked once: locked again while the phone stays close, the door stays locked.
        send(new Intent("tw.com.velvetor.keefree.GATT_LOCK_DOOR"));
        Phone.idle(3000);
        assertTrue(mLock.isDoorLocked());
    }

    @Test
    public void expiredGuestKeyIsDeletedWithNotificationAndTask() {
        storeLock(1, Utilities.getHex(KEY));
        // A guest key in slot 2 that ended a day ago and started two days ago.
        db().insertKey(key(2, "G", Utilities.getHex(GUEST_KEY), System.currentTimeMillis() - DAY));
        startMain();
        Phone.idle(61000);

        // After 61000 ms of idle only the admin key is left, with one notification and a deleteKey
        // task for slot 2.
        assertEquals(1, db().getKeyListForLock(NAME).size());
        assertEquals(1, shadowOf((NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE)).size());
        Task task = db().getAllTaskList().get(0);
        assertEquals("deleteKey", task.getEvent());
        assertEquals(2, task.getAssignedSlot().intValue());
    }

    @Test
    public void keyActivationReplacesTempKey() {
        // The stored key's encrypted text is None while the lock holds KEY in slot 2, and the temp
        // key holds KEY's hex.
        storeLock(2, "None");
        db().insertTempKey(new TempKey(2, NAME, Utilities.getHex(KEY)));

        View button = pickHome(startMain()).findViewById(R.id.controlButton);

        // After connecting, the stored key matches the new bytes in the lock's slot 2, which
        // differ from KEY, and the temp key's value is cleared to null.
        String newKey = db().getKeyListForLock(NAME).get(0).getEncryptedKey();
        assertEquals(Utilities.getHex(mLock.getKey(2)), newKey);
        assertNotEquals(Utilities.getHex(KEY), newKey);
        assertNull(db().getTempKey().getEncryptKey());
        assertEquals(R.mipmap.ic_close_lock, shadowOf(button.getBackground()).getCreatedFromResId());
    }

    @Test
    public void leavingUpdateScreenKeepsKeyActivationAndRequestKey() {
        storeLock(2, "None");
        db().insertTempKey(new TempKey(2, NAME, Utilities.getHex(KEY)));
        MainActivity main = startMain();
        // A trip to the update screen and back comes first; the activation that
        // ControlLockActivity then makes must still be stored.
        leaveUpdateScreen();
        mMain.pause();
        Robolectric.buildActivity(ControlLockActivity.class, new Intent(mApp, ControlLockActivity.class)
                .putExtra("LOCK_CONTROL_INFO", new String[]{NAME, "Front door"})).setup();
        Phone.idle(10000);
        assertEquals(Utilities.getHex(mLock.getKey(2)), db().getKeyListForLock(NAME).get(0).getEncryptedKey());

        mMain.resume();
        leaveUpdateScreen();
        // The request-key menu starts a chooser whose wrapped intent carries the owner id as its
        // text.
        main.onOptionsItemSelected(new RoboMenuItem(R.id.action_request_key));
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(OWNER, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
    }

    /** A lock this phone owns, with one key in slot; the stand-in holds KEY in that slot. */
    private void storeLock(int slot, String encryptedKey) {
        db().insertSetting(new Setting(null, 1, 1, OWNER));
        db().insertLock(new Lock(NAME, "Front door", 8, 100, 1, OWNER, 1, 0, 163, UUID.randomUUID().toString()));
        // With endMillis a day ahead, this key started now and ends tomorrow.
        db().insertKey(key(slot, "A", encryptedKey, System.currentTimeMillis() + DAY));
        // KEY goes into the lock whatever encryptedKey is, so stored text and slot agree only when
        // encryptedKey is KEY's hex.
        mLock.putKey(slot, KEY);
    }

    /**
     * The start time is always one day before endMillis.
     */
    private static Key key(int slot, String type, String encryptedKey, long endMillis) {
        return new Key("Key " + slot, NAME, "NONE", UUID.randomUUID().toString(), slot, type, encryptedKey,
                new Timestamp(endMillis - DAY), new Timestamp(endMillis), OWNER);
    }

    private DbAdapter db() {
        // Opened on every call, so tests can use it before MainActivity has started.
        DbAdapter dbAdapter = DbAdapter.getDbAdapter();
        dbAdapter.open(mApp);
        return dbAdapter;
    }

    /** The service is bound and has scanned the lock into its list. */
    private MainActivity startMain() {
        // The controller is kept so later steps can pause, stop and resume MainActivity.
        mMain = Robolectric.buildActivity(MainActivity.class).setup();
        Phone.idle(5000);
        return mMain.get();
    }

    private MainActivity pickHome(MainActivity main) {
        NavigationView navigationView = (NavigationView) main.findViewById(R.id.nav_view);
        main.onNavigationItemSelected(navigationView.getMenu().findItem(R.id.nav_home));
        Phone.idle(10000);
        return main;
    }

    /** The lock's row in the list opens RegisterLockActivity; the user taps Register. */
    private void register() {
        // Opens the screen straight from an intent carrying the lock's device name, then taps
        // Register.
        Intent intent = new Intent(mApp, RegisterLockActivity.class).putExtra("REGISTER_LOCK_INFO", new String[]{NAME});
        Robolectric.buildActivity(RegisterLockActivity.class, intent).setup().get().findViewById(R.id.registerButton).performClick();
        Phone.idle(10000);
    }

    /** The list's ">" stops MainActivity and opens UpdateLockActivity; Back resumes MainActivity and destroys it. */
    private void leaveUpdateScreen() {
        // Lifecycle order of a round trip: MainActivity is paused and stopped, the update screen
        // shown, Back pressed, MainActivity restarted and resumed, and only then is the update
        // screen torn down.
        mMain.pause().stop();
        Intent intent = new Intent(mApp, UpdateLockActivity.class)
                .putExtra("UPDATE_LOCK_INFO", new String[]{"Front door", NAME, OWNER});
        ActivityController<UpdateLockActivity> update = Robolectric.buildActivity(UpdateLockActivity.class, intent).setup();
        update.get().onBackPressed();
        mMain.restart().start().resume();
        update.pause().stop().destroy();
    }

    /** As AdjustSensitivityActivity does. */
    private void adjustSensitivity(int value) {
        // The level travels as SENSITIVITY_LEVEL on a LOCK_ADJUST_SENSITIVITY broadcast.
        send(new Intent("tw.com.velvetor.keefree.LOCK_ADJUST_SENSITIVITY").putExtra("SENSITIVITY_LEVEL", value));
        Phone.idle(500);
    }

    private void send(Intent intent) {
        LocalBroadcastManager.getInstance(mApp).sendBroadcast(intent);
    }
}
