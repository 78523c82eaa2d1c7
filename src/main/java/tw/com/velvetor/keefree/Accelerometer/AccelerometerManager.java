/*
 * Keeps one static registration of the default accelerometer and forwards each reading, as three
 * axis values, to the listener last passed to startListening. isSupported fills the shared sensor
 * manager and sensor fields that startListening and stopListening then use. mIsListening records
 * whether the registration took.
 */
package tw.com.velvetor.keefree.Accelerometer;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.util.Log;

/**
 * Hands the accelerometer's x, y and z values to one AccelerometerListener while listening.
 * isSupported must be called first, since it looks up the sensor.
 */
public class AccelerometerManager {

    private static final String logTitle = "AccelerometerManager";

    private static SensorManager mSensorManager;
    private static Sensor mSensor;
    private static AccelerometerListener mListener;
    /**
     * False until startListening succeeds, and reset by stopListening.
     */
    private static boolean mIsListening = false;

    private static final SensorEventListener mSensorEventListener = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent event) {
            // values[0], values[1] and values[2] are the acceleration along the device's x, y and
            // z axes.
            mListener.onAccelerationChanged(event.values[0], event.values[1], event.values[2]);
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }
    };

    public static boolean isSupported(Context context) {
        mSensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        mSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        Log.d(logTitle, "isSupported=" + (mSensor != null));
        return mSensor != null;
    }

    public static boolean isListening() {
        return mIsListening;
    }

    public static void startListening(AccelerometerListener accelerometerListener) {
        mListener = accelerometerListener;
        // registerListener's boolean becomes the listening state, so a registration that does not
        // take leaves isListening false.
        mIsListening = mSensorManager.registerListener(mSensorEventListener, mSensor, SensorManager.SENSOR_DELAY_GAME);
        Log.d(logTitle, "startListening isListening=" + mIsListening);
    }

    public static void stopListening() {
        Log.d(logTitle, "stopListening");
        mIsListening = false;
        // Unregistering the shared listener object removes it from every sensor it was registered
        // for.
        mSensorManager.unregisterListener(mSensorEventListener);
    }
}
