/*
 * Holds one key record of ten values, either filled in through setters or set all at once by the
 * full constructor, and copies it to and from an Android Parcel. A Parcel stores values without
 * names, so writeToParcel and the Parcel constructor must handle the fields in exactly the same
 * order. CREATOR is the field Android looks up to rebuild instances from that stream. Strings and
 * the two Timestamps are written as they are, but the slot number is unboxed on the way out, so it
 * must be set before the object is parceled.
 */
package tw.com.velvetor.keefree.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.sql.Timestamp;

public class Key implements Parcelable {
    private String name;
    private String lockDeviceName;
    private String masterID;
    private String uuid;
    /**
     * Boxed, so it can be null in memory, but the Parcel form carries it as a plain int, so a Key
     * read back from a Parcel always has a non-null value here.
     */
    private Integer assignedSlot;
    private String type;
    private String encryptedKey;
    private Timestamp startTime;
    private Timestamp endTime;
    private String ownerID;

    /**
     * Leaves every field null, for code that fills the object through its setters.
     */
    public Key() {
    }

    public Key(String name, String lockDeviceName, String masterID, String uuid, Integer assignedSlot, String type, String encryptedKey, Timestamp startTime, Timestamp endTime, String ownerID) {
        this.name = name;
        this.lockDeviceName = lockDeviceName;
        this.masterID = masterID;
        this.uuid = uuid;
        this.assignedSlot = assignedSlot;
        this.type = type;
        this.encryptedKey = encryptedKey;
        this.startTime = startTime;
        this.endTime = endTime;
        this.ownerID = ownerID;
    }

    /**
     * Reads the fields back in the order writeToParcel wrote them. Adding, removing or reordering
     * a field needs the same change in both places, or every later value lands in the wrong field
     * or the read fails.
     */
    protected Key(Parcel in) {
        this.name = in.readString();
        this.lockDeviceName = in.readString();
        this.masterID = in.readString();
        this.uuid = in.readString();
        this.assignedSlot = in.readInt();
        this.type = in.readString();
        this.encryptedKey = in.readString();
        // readSerializable returns a plain Serializable, so the cast restores the Timestamp type
        // that writeSerializable wrote.
        this.startTime = (Timestamp) in.readSerializable();
        this.endTime = (Timestamp) in.readSerializable();
        this.ownerID = in.readString();
    }

    public static final Creator<Key> CREATOR = new Creator<Key>() {
        @Override
        public Key createFromParcel(Parcel in) {
            return new Key(in);
        }

        @Override
        public Key[] newArray(int size) {
            return new Key[size];
        }
    };

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getLockDeviceName() {
        return lockDeviceName;
    }

    public void setLockDeviceName(String lockDeviceName) {
        this.lockDeviceName = lockDeviceName;
    }

    public String getMasterID() {
        return masterID;
    }

    public void setMasterID(String masterID) {
        this.masterID = masterID;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public Integer getAssignedSlot() {
        return assignedSlot;
    }

    public void setAssignedSlot(Integer assignedSlot) {
        this.assignedSlot = assignedSlot;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getEncryptedKey() {
        return encryptedKey;
    }

    public void setEncryptedKey(String encryptedKey) {
        this.encryptedKey = encryptedKey;
    }

    public Timestamp getStartTime() {
        return startTime;
    }

    public void setStartTime(Timestamp startTime) {
        this.startTime = startTime;
    }

    public Timestamp getEndTime() {
        return endTime;
    }

    public void setEndTime(Timestamp endTime) {
        this.endTime = endTime;
    }

    public String getOwnerID() {
        return ownerID;
    }

    public void setOwnerID(String ownerID) {
        this.ownerID = ownerID;
    }

    @Override
    public int describeContents() {
        // Zero means the parcel holds no file descriptors or other special objects.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(lockDeviceName);
        dest.writeString(masterID);
        dest.writeString(uuid);
        // Auto-unboxing throws NullPointerException here if assignedSlot is null, for example on a
        // Key made with the no-argument constructor and never given a slot.
        dest.writeInt(assignedSlot);
        dest.writeString(type);
        dest.writeString(encryptedKey);
        dest.writeSerializable(startTime);
        dest.writeSerializable(endTime);
        dest.writeString(ownerID);
    }
}
