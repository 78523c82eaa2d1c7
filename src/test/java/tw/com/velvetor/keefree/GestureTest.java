/*
 * Runs MainActivity end to end under Robolectric to check the unlock gesture. start powers a
 * StandInLock holding KEY in slot 1, adds an accelerometer and a MediaPlayer listener, stores a
 * setting with the given gesture flag plus matching lock and key rows, opens Home and returns the
 * activity's private LockService. gesture feeds three accelerometer samples 300 ms apart. The
 * tests then compare the service's open flag, the sounds played and the lock's door state.
 */
package tw.com.velvetor.keefree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.support.design.widget.NavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorBuilder;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import tw.com.velvetor.keefree.db.DbAdapter;
import tw.com.velvetor.keefree.main.LockService;
import tw.com.velvetor.keefree.main.MainActivity;
import tw.com.velvetor.keefree.model.Key;
import tw.com.velvetor.keefree.model.Lock;
import tw.com.velvetor.keefree.model.Setting;
import tw.com.velvetor.keefree.stub.Phone;
import tw.com.velvetor.keefree.stub.StandInLock;

@RunWith(RobolectricTestRunner.class)
public class GestureTest {

    /**
     * Put into lock slot 1 and stored as hex in the key row, so the key the app sends matches the
     * one the lock holds.
     */
    private static final byte[] KEY = {0x11, 0x22, 0x33, 0x44, 0x55, 0x66, 0x77, (byte) 0x88};

    private SensorManager mSensorManager;
    private Sensor mSensor;
    private StandInLock mLock;
    private final List<MediaPlayer> mPlayers = new ArrayList<>();

    /** MainActivity on a phone with an accelerometer, connected from Home to a stored stand-in lock. */
    private LockService start(int gesture) throws Exception {
        mLock = new StandInLock(Phone.setUp(), "00:11:22:33:44:55", "KeeFree_01");
        mLock.putKey(1, KEY);
        mLock.powerOn();
        Context app = RuntimeEnvironment.getApplication();
        mSensorManager = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        mSensor = SensorBuilder.newBuilder().setType(Sensor.TYPE_ACCELEROMETER).build();
        shadowOf(mSensorManager).addSensor(mSensor);
        // Records every MediaPlayer created, so one test can check that the first finished playing
        // and the other that none was made.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> mPlayers.add(player));
        DbAdapter dbAdapter = DbAdapter.getDbAdapter();
        dbAdapter.open(app);
        dbAdapter.insertSetting(new Setting(null, gesture, 1, "owner-1"));
        // The lock row and the key row both use KeeFree_01, the name given to the StandInLock.
        dbAdapter.insertLock(new Lock("KeeFree_01", "Front door", 8, 100, 1, "owner-1", 1, 0, 163, "lock-1"));
        Timestamp now = new Timestamp(System.currentTimeMillis());
        dbAdapter.insertKey(new Key("Key 1", "KeeFree_01", "NONE", "key-1", 1, "A", Utilities.getHex(KEY), now, now, "owner-1"));

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The first idle comes before Home is chosen; the longer idle after it leaves time for the
        // connection and session before the service is read.
        Phone.idle(5000);
        NavigationView navigationView = (NavigationView) activity.findViewById(R.id.nav_view);
        activity.onNavigationItemSelected(navigationView.getMenu().findItem(R.id.nav_home));
        Phone.idle(10000);
        // mLockService is private, so reflection reads it.
        java.lang.reflect.Field field = MainActivity.class.getDeclaredField("mLockService");
        field.setAccessible(true);
        return (LockService) field.get(activity);
    }

    /** The tilt past -9 on X, back, then a jump on Z: one sample per 300 ms tick of the monitor. */
    private void gesture() {
        // X reaches -9.5, past -9, then returns to -3; after that Z falls from 9.8 to 5.
        float[][] samples = {{-9.5f, 0f, 9.8f}, {-3f, 0f, 9.8f}, {-3f, 0f, 5f}};
        for (float[] values : samples) {
            shadowOf(mSensorManager).sendSensorEventToListeners(SensorEventBuilder.newBuilder(mSensor, values).build());
            Phone.idle(300);
        }
        Phone.idle(500);
    }

    @Test
    public void gestureUnlocksConnectedLockWithSound() throws Exception {
        LockService service = start(1);
        // After the connection the lock is still locked, so only the gesture can open it.
        assertTrue(mLock.isDoorLocked());

        gesture();

        assertTrue(service.getIsOpenLock());
        // The first MediaPlayer created has played to the end.
        assertEquals(ShadowMediaPlayer.State.PLAYBACK_COMPLETED, shadowOf(mPlayers.get(0)).getState());
        assertFalse(mLock.isDoorLocked());
    }

    @Test
    public void gestureSettingOffLeavesSensorSilent() throws Exception {
        LockService service = start(0);
        // With gesture 0 no sensor listener is registered, so the samples below reach nothing.
        assertTrue(shadowOf(mSensorManager).getListeners().isEmpty());

        gesture();

        // No open flag, no sound, and the door stays locked.
        assertFalse(service.getIsOpenLock());
        assertTrue(mPlayers.isEmpty());
        assertTrue(mLock.isDoorLocked());
    }
}
