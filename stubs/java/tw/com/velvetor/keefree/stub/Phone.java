package tw.com.velvetor.keefree.stub;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;
import java.time.Duration;

import tw.com.velvetor.keefree.R;
import tw.com.velvetor.keefree.bluetoothLE.LeGatt;
import tw.com.velvetor.keefree.db.DbAdapter;
import tw.com.velvetor.keefree.main.LockService;

/**
 * Stand-in for the phone the app runs on, over Robolectric (the host): Bluetooth on, the BLE
 * feature, every permission the app asks for granted and the notification sound registered. It
 * also drops the app's singletons, so each run starts with a fresh database, no GATT session and no
 * receivers of an earlier run.
 * The real LockService is bound when -Drobolectric.bindRealServices=true is set.
 */
public final class Phone {

    private Phone() {
    }

    public static BluetoothAdapter setUp() {
        Application app = RuntimeEnvironment.getApplication();
        clearStatic(DbAdapter.class, "adapterInstance");
        clearStatic(LeGatt.class, "mInstance");
        clearStatic(LockService.class, "mLeGatt");
        clearStatic(LocalBroadcastManager.class, "mInstance");
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + app.getPackageName() + "/"
                + R.raw.notification), new ShadowMediaPlayer.MediaInfo(100, 0));
        BluetoothAdapter adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);
        return adapter;
    }

    /** Lets the main looper run what is due in the next milliseconds (LockService ticks each second). */
    public static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static void clearStatic(Class<?> type, String name) {
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
