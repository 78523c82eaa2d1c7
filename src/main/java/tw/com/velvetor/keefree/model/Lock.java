/*
 * Holds one lock record of four strings and six boxed integers and copies it to and from an
 * Android Parcel, which CREATOR uses to rebuild it. The Parcel order follows the full
 * constructor's parameter order, not the order in which the fields are declared. writeToParcel and
 * the Parcel constructor must keep that same sequence. Every integer field is written with
 * writeInt, so all six must be non-null before the object is parceled, and each one read back is
 * non-null.
 */
package tw.com.velvetor.keefree.model;

import android.os.Parcel;
import android.os.Parcelable;

public class Lock implements Parcelable {
    private String deviceName;
    private String name;
    private String ownerID;
    private String uuid;
    private Integer autoLockTime;
    private Integer batteryLevel;
    private Integer sensitivity;
    private Integer editable;
    private Integer registered;
    private Integer touchEnabled;

    public Lock() {
    }

    /**
     * Parameters run in a different order from the field declarations, with ownerID between
     * editable and registered and uuid last. Positional callers must match this list, and the
     * compiler will not catch two adjacent Integer arguments that are swapped.
     */
    public Lock(String deviceName, String name, Integer autoLockTime, Integer batteryLevel, Integer editable, String ownerID, Integer registered, Integer touchEnabled, Integer sensitivity, String uuid) {
        this.deviceName = deviceName;
        this.name = name;
        this.autoLockTime = autoLockTime;
        this.batteryLevel = batteryLevel;
        this.editable = editable;
        this.ownerID = ownerID;
        this.registered = registered;
        this.touchEnabled = touchEnabled;
        this.sensitivity = sensitivity;
        this.uuid = uuid;
    }

    /**
     * Each read here lines up with the write of the same field in writeToParcel. Reading one out
     * of turn shifts every later field into the wrong place.
     */
    protected Lock(Parcel in) {
        this.deviceName = in.readString();
        this.name = in.readString();
        this.autoLockTime = in.readInt();
        this.batteryLevel = in.readInt();
        this.editable = in.readInt();
        this.ownerID = in.readString();
        this.registered = in.readInt();
        this.touchEnabled = in.readInt();
        this.sensitivity = in.readInt();
        this.uuid = in.readString();
    }

    public static final Creator<Lock> CREATOR = new Creator<Lock>() {
        @Override
        public Lock createFromParcel(Parcel in) {
            return new Lock(in);
        }

        @Override
        public Lock[] newArray(int size) {
            return new Lock[size];
        }
    };

    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getOwnerID() {
        return ownerID;
    }

    public void setOwnerID(String ownerID) {
        this.ownerID = ownerID;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public Integer getAutoLockTime() {
        return autoLockTime;
    }

    public void setAutoLockTime(Integer autoLockTime) {
        this.autoLockTime = autoLockTime;
    }

    public Integer getBatteryLevel() {
        return batteryLevel;
    }

    public void setBatteryLevel(Integer batteryLevel) {
        this.batteryLevel = batteryLevel;
    }

    public Integer getSensitivity() {
        return sensitivity;
    }

    public void setSensitivity(Integer sensitivity) {
        this.sensitivity = sensitivity;
    }

    public Integer getEditable() {
        return editable;
    }

    public void setEditable(Integer editable) {
        this.editable = editable;
    }

    public Integer getRegistered() {
        return registered;
    }

    public void setRegistered(Integer registered) {
        this.registered = registered;
    }

    public Integer getTouchEnabled() {
        return touchEnabled;
    }

    public void setTouchEnabled(Integer touchEnabled) {
        this.touchEnabled = touchEnabled;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(deviceName);
        dest.writeString(name);
        // Unboxing happens here, so a null Integer, as on a Lock built with the no-argument
        // constructor, throws NullPointerException before any later value is written.
        dest.writeInt(autoLockTime);
        dest.writeInt(batteryLevel);
        dest.writeInt(editable);
        dest.writeString(ownerID);
        dest.writeInt(registered);
        dest.writeInt(touchEnabled);
        dest.writeInt(sensitivity);
        dest.writeString(uuid);
    }
}
