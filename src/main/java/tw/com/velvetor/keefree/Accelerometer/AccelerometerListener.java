/*
 * Callback contract for receiving a new acceleration reading as x, y and z components.
 */
package tw.com.velvetor.keefree.Accelerometer;

public interface AccelerometerListener {

    public void onAccelerationChanged(float x, float y, float z);
}
