/*
 * Robolectric tests drive the key-sharing screens, the records list and the Setting switches
 * through their views, then check what DbAdapter stored. Every test starts MainActivity first, and
 * most then write a lock and its admin key straight into the database before opening
 * ShareKeyActivity. The fields carry the database, the admin key's UUID, the open share screen and
 * the request it made for NewKeyActivity, so the helpers must run in the order openNewKey uses.
 * Activity results are handed back by hand with receiveResult, and after that the share list is
 * expected to show the new row.
 */
package tw.com.velvetor.keefree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.support.design.widget.NavigationView;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.UUID;

import tw.com.velvetor.keefree.Accelerometer.AccelerometerManager;
import tw.com.velvetor.keefree.Key.NewKeyActivity;
import tw.com.velvetor.keefree.Key.ShareKeyActivity;
import tw.com.velvetor.keefree.Key.UpdateKeyActivity;
import tw.com.velvetor.keefree.db.DbAdapter;
import tw.com.velvetor.keefree.main.MainActivity;
import tw.com.velvetor.keefree.model.Key;
import tw.com.velvetor.keefree.model.Lock;
import tw.com.velvetor.keefree.model.Record;
import tw.com.velvetor.keefree.model.Task;
import tw.com.velvetor.keefree.stub.Phone;

@RunWith(RobolectricTestRunner.class)
public class KeyRecordSettingTest {

    /**
     * Device name of the lock each test stores; keys, tasks and ShareKeyActivity's extra all refer
     * to the lock by this name.
     */
    private static final String LOCK = "KeeFree_01";

    /**
     * Set in startMain; assertions read through it the rows the screens wrote.
     */
    private DbAdapter mDb;
    /**
     * UUID of the slot 1 admin key; a key shared from this lock is expected to name it as master.
     */
    private String mAdminUuid;
    private ShareKeyActivity mShare;
    /**
     * The request ShareKeyActivity made for NewKeyActivity; its intent builds NewKeyActivity and
     * is handed back with the result.
     */
    private ShadowActivity.IntentForResult mStarted;

    /**
     * Phone.setUp runs before the activity is built, and the database is opened only after
     * MainActivity has started and idled, so getSetting can return the row that start wrote.
     */
    private MainActivity startMain() {
        Phone.setUp();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Phone.idle(1500);
        mDb = DbAdapter.getDbAdapter();
        mDb.open(main);
        return main;
    }

    // MainActivity's first start stores the Setting; lock and "A" key are stored as registration does.
    private void storeLockAndAdminKey() {
        startMain();
        // The lock and the admin key carry the owner id from the stored Setting, the same id the
        // share-key list is later queried with.
        String owner = mDb.getSetting().getOwnerID();
        mDb.insertLock(new Lock(LOCK, "Door", 8, 100, 1, owner, 1, 0, 163, UUID.randomUUID().toString()));
        mAdminUuid = UUID.randomUUID().toString();
        Timestamp now = new Timestamp(System.currentTimeMillis());
        // This type A key takes slot 1, which is why a newly shared key is expected in slot 2.
        mDb.insertKey(new Key("Door key", LOCK, "NONE", mAdminUuid, 1, "A", "0011223344556677", now, now, owner));
    }

    private void openShareKey() {
        // ShareKeyActivity gets the lock's device name as a one-element SHARE_KEY_INFO array.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ShareKeyActivity.class)
                .putExtra("SHARE_KEY_INFO", new String[]{LOCK});
        mShare = Robolectric.buildActivity(ShareKeyActivity.class, intent).setup().get();
        Phone.idle(100);
    }

    private NewKeyActivity openNewKey() {
        storeLockAndAdminKey();
        openShareKey();
        // The add button is expected to start NewKeyActivity for a result with request code 30;
        // the test builds that activity itself from the recorded intent.
        mShare.findViewById(R.id.addNewKeyBtn).performClick();
        mStarted = shadowOf(mShare).getNextStartedActivityForResult();
        assertEquals(30, mStarted.requestCode);
        return Robolectric.buildActivity(NewKeyActivity.class, mStarted.intent).setup().get();
    }

    /**
     * Clicking a date field opens a DatePickerDialog; the helper sets a day in month index 0,
     * January, of a fixed year and confirms it as the positive button would.
     */
    private static void pickDate(NewKeyActivity a, int id, int day) {
        a.findViewById(id).performClick();
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        dialog.updateDate(2030, 0, day);
        dialog.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
    }

    /**
     * Works like pickDate for time fields: the hour is chosen and the minutes are always 30.
     */
    private static void pickTime(NewKeyActivity a, int id, int hour) {
        a.findViewById(id).performClick();
        TimePickerDialog dialog = (TimePickerDialog) ShadowDialog.getLatestDialog();
        dialog.updateTime(hour, 30);
        dialog.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
    }

    // Start 01/01/2030 09:30; end on endDay at 18:30.
    private static void fill(NewKeyActivity a, String owner, int typeId, int endDay) {
        ((EditText) a.findViewById(R.id.keyNameText)).setText("Bob");
        ((EditText) a.findViewById(R.id.ownerIdText)).setText(owner);
        // typeId selects the key type by clicking its view, for example R.id.keyTypeGuest.
        a.findViewById(typeId).performClick();
        pickDate(a, R.id.startDateText, 1);
        pickTime(a, R.id.startTimeText, 9);
        pickDate(a, R.id.endDateText, endDay);
        pickTime(a, R.id.endTimeText, 18);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * getChildAt counts laid-out child views, so index 0 is the first row on screen.
     */
    private static View row(Activity a, int listId, int index) {
        return ((RecyclerView) a.findViewById(listId)).getChildAt(index);
    }

    /**
     * Calls the navigation listener directly with the drawer's menu item, as a tap in the drawer
     * would.
     */
    private static void navigate(MainActivity main, int itemId) {
        main.onNavigationItemSelected(((NavigationView) main.findViewById(R.id.nav_view)).getMenu().findItem(itemId));
        Phone.idle(100);
    }

    @Test
    public void shareKeyStoresKeyInFreeSlotWithAddKeyTaskAndListsIt() {
        NewKeyActivity newKey = openNewKey();
        // NewKeyActivity gets the admin key's UUID at index 2 of NEW_KEY_INFO, and the saved key
        // later carries it as its master ID.
        assertEquals(mAdminUuid, mStarted.intent.getStringArrayExtra("NEW_KEY_INFO")[2]);
        fill(newKey, "bob-owner", R.id.keyTypeGuest, 2);
        newKey.findViewById(R.id.saveKeyButton).performClick();

        // Saving ends with result code 40 and finishes the screen.
        assertEquals(40, shadowOf(newKey).getResultCode());
        assertTrue(newKey.isFinishing());
        // The admin key is not in this list, so a size of one means only the new key.
        ArrayList<Key> keys = mDb.getShareKeyListForLock(LOCK, mDb.getSetting().getOwnerID());
        assertEquals(1, keys.size());
        Key key = keys.get(0);
        assertEquals(2, key.getAssignedSlot().intValue());
        assertEquals("G", key.getType());
        assertEquals("bob-owner", key.getOwnerID());
        assertEquals(mAdminUuid, key.getMasterID());
        // With endDay 2 from fill, the window runs from day 1 at 09:30 to day 2 at 18:30, both in
        // the default time zone that GregorianCalendar uses.
        assertEquals(new GregorianCalendar(2030, 0, 1, 9, 30).getTimeInMillis(), key.getStartTime().getTime());
        assertEquals(new GregorianCalendar(2030, 0, 2, 18, 30).getTimeInMillis(), key.getEndTime().getTime());
        // The encrypted key is stored as 16 uppercase hex digits, which is 8 bytes.
        assertTrue(key.getEncryptedKey().matches("[0-9A-F]{16}"));

        // An addKey task queues the same slot, encrypted key and key UUID for the lock.
        Task task = mDb.getAllTaskList().get(0);
        assertEquals("addKey", task.getEvent());
        assertEquals(LOCK, task.getLockID());
        assertEquals(2, task.getAssignedSlot().intValue());
        assertEquals(key.getEncryptedKey(), task.getKeyEncryptedID());
        assertEquals(key.getUuid(), task.getKeyID());

        // The result is handed back by hand; after it the share list shows the new key by name.
        shadowOf(mShare).receiveResult(mStarted.intent, 40, null);
        Phone.idle(100);
        assertEquals("Bob", text(row(mShare, R.id.keyList, 0), R.id.keyName));
    }

    @Test
    public void newKeyRefusesEmptyFieldAndEndNotAfterStart() {
        NewKeyActivity newKey = openNewKey();
        // The owner field is left empty, so saving only shows the empty-field toast.
        fill(newKey, "", R.id.keyTypeUser, 2);
        newKey.findViewById(R.id.saveKeyButton).performClick();
        assertEquals(newKey.getString(R.string.new_key_empty_field), ShadowToast.getTextOfLatestToast());

        ((EditText) newKey.findViewById(R.id.ownerIdText)).setText("bob-owner");
        // The end moves to day 1 at 08:30, an hour before the 09:30 start, so the range check
        // refuses it.
        pickDate(newKey, R.id.endDateText, 1);
        pickTime(newKey, R.id.endTimeText, 8);
        newKey.findViewById(R.id.saveKeyButton).performClick();
        assertEquals(newKey.getString(R.string.new_key_invalid_range), ShadowToast.getTextOfLatestToast());

        // Neither refusal finishes the screen, stores a key besides the admin key, or queues a
        // task.
        assertFalse(newKey.isFinishing());
        assertEquals(1, mDb.getKeyListForLock(LOCK).size());
        assertTrue(mDb.getAllTaskList().isEmpty());
    }

    @Test
    public void updateKeyRenamesOnUpAndRemoveQueuesDeleteKey() {
        storeLockAndAdminKey();
        String uuid = UUID.randomUUID().toString();
        Timestamp now = new Timestamp(System.currentTimeMillis());
        // A second key in slot 2 whose master is the admin key, so it is row 0 in the share list.
        mDb.insertKey(new Key("Bob", LOCK, mAdminUuid, uuid, 2, "U", "8899AABBCCDDEEFF", now, now, "bob-owner"));
        openShareKey();

        // The row's nav button is expected to start UpdateKeyActivity for a result with request
        // code 110.
        row(mShare, R.id.keyList, 0).findViewById(R.id.navButton).performClick();
        ShadowActivity.IntentForResult started = shadowOf(mShare).getNextStartedActivityForResult();
        assertEquals(110, started.requestCode);
        UpdateKeyActivity update = Robolectric.buildActivity(UpdateKeyActivity.class, started.intent).setup().get();
        ((EditText) update.findViewById(R.id.updateKeyNameText)).setText("Bobby");
        // Leaving with the Up item saves the edited name at once.
        shadowOf(update).clickMenuItem(android.R.id.home);
        assertEquals("Bobby", mDb.getKeyUsingUUID(uuid).getName());

        // A fresh UpdateKeyActivity is built from the same intent for the remove step.
        update = Robolectric.buildActivity(UpdateKeyActivity.class, started.intent).setup().get();
        update.findViewById(R.id.removeKeyButton).performClick();
        // Removing returns 40 and queues deleteKey with the slot and encrypted key the lock needs,
        // while the key row is deleted, so only the admin key remains for the lock.
        assertEquals(40, shadowOf(update).getResultCode());
        Task task = mDb.getAllTaskList().get(0);
        assertEquals("deleteKey", task.getEvent());
        assertEquals(2, task.getAssignedSlot().intValue());
        assertEquals("8899AABBCCDDEEFF", task.getKeyEncryptedID());
        assertEquals(1, mDb.getKeyListForLock(LOCK).size());
    }

    @Test
    public void recordsScreenListsStoredRecordsWithTimeAndDetail() {
        MainActivity main = startMain();
        Record record = new Record();
        // Calendar months count from zero, so month index 2 shows as 03 in the list's month/day
        // hour:minute text.
        record.setEventTime(new Timestamp(new GregorianCalendar(2024, 2, 7, 14, 5).getTimeInMillis()));
        record.setEventDetail("Unlocked by Bob");
        record.setEventDevice(LOCK);
        mDb.insertRecord(record);

        navigate(main, R.id.nav_records);
        View row = row(main, R.id.recordList, 0);
        assertEquals("03/07 14:05", text(row, R.id.date_time_view));
        assertEquals("Unlocked by Bob", text(row, R.id.log_view));
    }

    @Test
    public void settingSwitchesAreStoredShownAgainAndDriveTheMotionSensor() {
        MainActivity main = startMain();
        // An accelerometer is added to the SensorManager's shadow before the Setting screen opens,
        // so turning on the gesture switch has a sensor to listen to.
        shadowOf((SensorManager) main.getSystemService(Context.SENSOR_SERVICE))
                .addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        navigate(main, R.id.nav_setting);
        Switch gesture = (Switch) main.findViewById(R.id.gestureSwitch);
        Switch notification = (Switch) main.findViewById(R.id.notificationSwitch);
        // Both switches start on, and each click stores 0 straight away.
        assertTrue(gesture.isChecked() && notification.isChecked());
        gesture.performClick();
        notification.performClick();
        assertEquals(0, mDb.getSetting().getGesture().intValue());
        assertEquals(0, mDb.getSetting().getNotification().intValue());

        // After a round trip through Records the switches are looked up again, and both show the
        // stored off state.
        navigate(main, R.id.nav_records);
        navigate(main, R.id.nav_setting);
        gesture = (Switch) main.findViewById(R.id.gestureSwitch);
        assertFalse(gesture.isChecked() || ((Switch) main.findViewById(R.id.notificationSwitch)).isChecked());

        // Turning gesture on stores 1 and starts AccelerometerManager listening; turning it off
        // again stops it.
        gesture.performClick();
        assertEquals(1, mDb.getSetting().getGesture().intValue());
        assertTrue(AccelerometerManager.isListening());
        gesture.performClick();
        assertFalse(AccelerometerManager.isListening());
    }
}
