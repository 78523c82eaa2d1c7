/*
 * Drives MainActivity through Robolectric to check start-up: which fragment the container shows,
 * that an owner ID is stored and kept across a second start, and that LockService is bound and
 * registers a BLE scan callback. Each test calls Phone.setUp first, which returns the Bluetooth
 * adapter, and later start(), which fills the controller and activity fields the other helpers
 * read. Phone.idle advances the main looper so posted work runs before assertions. Private fields
 * of MainActivity and LockService are read by reflection, so renaming them breaks these tests.
 */
package tw.com.velvetor.keefree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

import java.sql.Timestamp;

import tw.com.velvetor.keefree.Lock.ControlFragment;
import tw.com.velvetor.keefree.Lock.LockFragment;
import tw.com.velvetor.keefree.Lock.UpdateLockActivity;
import tw.com.velvetor.keefree.Record.RecordFragment;
import tw.com.velvetor.keefree.Setting.SettingFragment;
import tw.com.velvetor.keefree.db.DbAdapter;
import tw.com.velvetor.keefree.main.LockService;
import tw.com.velvetor.keefree.main.MainActivity;
import tw.com.velvetor.keefree.model.Key;
import tw.com.velvetor.keefree.model.Lock;
import tw.com.velvetor.keefree.stub.Phone;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    private ActivityController<MainActivity> mController;
    private MainActivity mActivity;
    private BluetoothAdapter mAdapter;

    private MainActivity start() {
        // setup() runs the activity through create, start, postCreate, resume and visible, so
        // shown() can be read right after it returns, as storedLockOpensHome does.
        mController = Robolectric.buildActivity(MainActivity.class).setup();
        mActivity = mController.get();
        return mActivity;
    }

    private Fragment shown() {
        return mActivity.getSupportFragmentManager().findFragmentById(R.id.container_body);
    }

    private LockService service() throws Exception {
        // The first test asserts this private field is non-null only after idling 1.5 s.
        java.lang.reflect.Field field = MainActivity.class.getDeclaredField("mLockService");
        field.setAccessible(true);
        return (LockService) field.get(mActivity);
    }

    private void pick(int itemId) {
        NavigationView navigationView = (NavigationView) mActivity.findViewById(R.id.nav_view);
        // Calls the listener directly with the menu's item rather than tapping the drawer; the 100
        // ms idle lets work posted to the main looper, such as a fragment commit, run before
        // shown() is checked.
        mActivity.onNavigationItemSelected(navigationView.getMenu().findItem(itemId));
        Phone.idle(100);
    }

    @Test
    public void firstStartStoresOwnerShowsLocksAndBindsScanningService() throws Exception {
        mAdapter = Phone.setUp();
        start();
        String ownerID = DbAdapter.getDbAdapter().getSetting().getOwnerID();
        assertNotNull(ownerID);
        assertTrue(shown() instanceof LockFragment);

        // Gives the service time to bind and begin scanning before both are checked.
        Phone.idle(1500);
        assertNotNull(service());
        assertFalse(shadowOf(mAdapter).getLeScanCallbacks().isEmpty());

        pick(R.id.nav_home);
        assertTrue(shown() instanceof ControlFragment);
        pick(R.id.nav_records);
        assertTrue(shown() instanceof RecordFragment);
        pick(R.id.nav_setting);
        assertTrue(shown() instanceof SettingFragment);
        pick(R.id.nav_lock);
        assertTrue(shown() instanceof LockFragment);
        // Back from the background on the lock list, the service scans rather than connects.
        mController.pause().resume();
        // Read after pause().resume() so it reflects what the service was set to on returning to
        // the lock list.
        java.lang.reflect.Field action = LockService.class.getDeclaredField("mLockAction");
        action.setAccessible(true);
        assertEquals(10, action.get(service()));

        // A second start keeps the owner ID.
        Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(ownerID, DbAdapter.getDbAdapter().getSetting().getOwnerID());
    }

    @Test
    public void storedLockOpensHome() {
        Phone.setUp();
        DbAdapter dbAdapter = DbAdapter.getDbAdapter();
        // start() has not run yet, so the database is opened here on the application context
        // before inserting.
        dbAdapter.open(RuntimeEnvironment.getApplication());
        dbAdapter.insertLock(new Lock("KeeFree_B01", "Front door", 8, 100, 1, "owner-1", 1, 1, 163, "lock-uuid"));
        Timestamp now = new Timestamp(System.currentTimeMillis());
        dbAdapter.insertKey(new Key("Front door key", "KeeFree_B01", "NONE", "key-uuid", 1, "A", "0011223344556677", now, now, "owner-1"));

        // The key's lock name and owner match the stored lock's, so start opens ControlFragment
        // instead of the LockFragment of a first start.
        start();

        assertTrue(shown() instanceof ControlFragment);
    }

    @Test
    public void requestKeyMailsOwnerID() {
        Phone.setUp();
        start();

        mActivity.onOptionsItemSelected(new RoboMenuItem(R.id.action_request_key));

        // The chooser must wrap an ACTION_SEND whose text is the owner ID that start() stored.
        Intent chooser = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, email.getAction());
        assertEquals(DbAdapter.getDbAdapter().getSetting().getOwnerID(), email.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void screenOffStopsScanningAndScreenOnRestartsIt() throws Exception {
        mAdapter = Phone.setUp();
        start();
        Phone.idle(1500);

        // After 100 ms the service must report the screen off, refuse connections and have removed
        // its scan callback.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        Phone.idle(100);
        assertTrue(service().getIsScreenOff());
        assertFalse(service().getIsAllowToConnect());
        assertTrue(shadowOf(mAdapter).getLeScanCallbacks().isEmpty());
        // Five more seconds show that later posted work does not restart scanning while the screen
        // stays off.
        Phone.idle(5000);
        assertTrue(shadowOf(mAdapter).getLeScanCallbacks().isEmpty());

        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        Phone.idle(100);
        assertFalse(service().getIsScreenOff());
        assertTrue(service().getIsAllowToConnect());
        assertFalse(shadowOf(mAdapter).getLeScanCallbacks().isEmpty());
    }

    @Test
    public void closedAppLeavesNoServiceScanning() {
        mAdapter = Phone.setUp();
        start();
        Phone.idle(1500);

        // After destroy, each of eight one-second steps must find no scan callback, so nothing
        // left posted starts a scan.
        mController.pause().stop().destroy();
        for (int second = 0; second < 8; second++) {
            Phone.idle(1000);
            assertTrue(shadowOf(mAdapter).getLeScanCallbacks().isEmpty());
        }
    }

    @Test
    public void bluetoothOffAtStartLeavesScreensWorking() {
        // Bluetooth is off before start and screen off is broadcast without idling; navigation
        // must still swap fragments.
        shadowOf(Phone.setUp()).setEnabled(false);
        start();

        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        pick(R.id.nav_home);
        assertTrue(shown() instanceof ControlFragment);
        pick(R.id.nav_lock);
        assertTrue(shown() instanceof LockFragment);
        // The list's ">" opens the update screen, which answers 10.
        Intent update = new Intent(mActivity, UpdateLockActivity.class);
        // receiveResult hands onActivityResult this request with result code 10 and no data; the
        // lock list must stay shown.
        mActivity.startActivityForResult(update, 10);
        shadowOf(mActivity).receiveResult(update, 10, null);
        assertTrue(shown() instanceof LockFragment);
    }

    @Test
    public void connectionNameSetsTitle() {
        Phone.setUp();
        start();

        Intent intent = new Intent("tw.com.velvetor.keefree.LOCK_CONNECTION_NAME");
        intent.putExtra("LOCK_NAME", "Front door");
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
        Phone.idle(100);

        assertEquals("Front door", mActivity.getSupportActionBar().getTitle());
    }
}
