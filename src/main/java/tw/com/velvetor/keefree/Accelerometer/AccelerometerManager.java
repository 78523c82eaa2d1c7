package tw.com.velvetor.keefree.Accelerometer;

import android.content.Context;

// SKELETON: to be written.
public class AccelerometerManager {

    public static boolean isSupported(Context context) {
        return false;
    }

    public static boolean isListening() {
        return false;
    }

    public static void startListening(AccelerometerListener accelerometerListener) {
    }

    public static void stopListening() {
    }
}
