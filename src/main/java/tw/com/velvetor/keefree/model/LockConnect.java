/*
 * Combines a lock's values and one key's values into a single object and passes it through an
 * Android Parcel, with CREATOR rebuilding it on the other side. Strings are written as strings,
 * the four boolean flags as the ints 1 or 0, and the two Integer fields as ints. The Parcel
 * constructor must read the thirteen values in the same order writeToParcel writes them, because
 * the stream carries no field names. The Integer fields are unboxed when written, so both must be
 * set before parceling.
 */
package tw.com.velvetor.keefree.model;

import android.os.Parcel;
import android.os.Parcelable;

public class LockConnect implements Parcelable {
    private String lockName;
    private String lockDeviceName;
    private String lockOwnerID;
    private Integer lockAutoLockTime;
    /**
     * The four flags are primitives, so a LockConnect made with the no-argument constructor starts
     * with all of them false rather than null.
     */
    private boolean isLockEditable;
    private boolean isLockRegistered;
    private boolean isLockInDatabase;
    private boolean isLockTouchDisabled;
    private String keyEncryptedKey;
    private Integer keyAssignedSlot;
    private String keyType;
    private String keyMasterID;
    private String keyUUID;

    public LockConnect() {
    }

    /**
     * Lock values come first and key values after, the same grouping the Parcel uses. The compiler
     * will not catch two of the four adjacent boolean arguments that are swapped.
     */
    public LockConnect(String lockName, String lockDeviceName, String lockOwnerID, Integer lockAutoLockTime, boolean isLockEditable, boolean isLockRegistered, boolean isLockInDatabase, boolean isLockTouchDisabled,
                       String keyEncryptedKey, Integer keyAssignedSlot, String keyType, String keyMasterID, String keyUUID) {
        this.lockName = lockName;
        this.lockDeviceName = lockDeviceName;
        this.lockOwnerID = lockOwnerID;
        this.lockAutoLockTime = lockAutoLockTime;
        this.isLockEditable = isLockEditable;
        this.isLockRegistered = isLockRegistered;
        this.isLockInDatabase = isLockInDatabase;
        this.isLockTouchDisabled = isLockTouchDisabled;
        this.keyEncryptedKey = keyEncryptedKey;
        this.keyAssignedSlot = keyAssignedSlot;
        this.keyType = keyType;
        this.keyMasterID = keyMasterID;
        this.keyUUID = keyUUID;
    }

    protected LockConnect(Parcel in) {
        this.lockName = in.readString();
        this.lockDeviceName = in.readString();
        this.lockOwnerID = in.readString();
        this.lockAutoLockTime = in.readInt();
        // Any nonzero int counts as true, so only the exact 0 written for false reads back as
        // false.
        this.isLockEditable = in.readInt() != 0;
        this.isLockRegistered = in.readInt() != 0;
        this.isLockInDatabase = in.readInt() != 0;
        this.isLockTouchDisabled = in.readInt() != 0;
        this.keyEncryptedKey = in.readString();
        this.keyAssignedSlot = in.readInt();
        this.keyType = in.readString();
        this.keyMasterID = in.readString();
        this.keyUUID = in.readString();
    }

    public static final Creator<LockConnect> CREATOR = new Creator<LockConnect>() {
        @Override
        public LockConnect createFromParcel(Parcel in) {
            return new LockConnect(in);
        }

        @Override
        public LockConnect[] newArray(int size) {
            return new LockConnect[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(lockName);
        dest.writeString(lockDeviceName);
        dest.writeString(lockOwnerID);
        // Unboxing lockAutoLockTime throws NullPointerException if it was never set, and the same
        // holds for keyAssignedSlot below.
        dest.writeInt(lockAutoLockTime);
        // Booleans are written as ints to pair with readInt() != 0 in the Parcel constructor.
        // Changing one side alone breaks every later field.
        dest.writeInt(isLockEditable ? 1 : 0);
        dest.writeInt(isLockRegistered ? 1 : 0);
        dest.writeInt(isLockInDatabase ? 1 : 0);
        dest.writeInt(isLockTouchDisabled ? 1 : 0);
        dest.writeString(keyEncryptedKey);
        dest.writeInt(keyAssignedSlot);
        dest.writeString(keyType);
        dest.writeString(keyMasterID);
        dest.writeString(keyUUID);
    }

    public String getLockName() {
        return lockName;
    }

    public void setLockName(String lockName) {
        this.lockName = lockName;
    }

    public String getLockDeviceName() {
        return lockDeviceName;
    }

    public void setLockDeviceName(String lockDeviceName) {
        this.lockDeviceName = lockDeviceName;
    }

    public String getLockOwnerID() {
        return lockOwnerID;
    }

    public void setLockOwnerID(String lockOwnerID) {
        this.lockOwnerID = lockOwnerID;
    }

    public Integer getLockAutoLockTime() {
        return lockAutoLockTime;
    }

    public void setLockAutoLockTime(Integer lockAutoLockTime) {
        this.lockAutoLockTime = lockAutoLockTime;
    }

    /**
     * Flag getters carry an Is prefix that the matching setters lack, so getIsLockEditable pairs
     * with setLockEditable.
     */
    public boolean getIsLockEditable() {
        return this.isLockEditable;
    }

    public void setLockEditable(boolean lockEditable) {
        isLockEditable = lockEditable;
    }

    public boolean getIsLockRegistered() {
        return this.isLockRegistered;
    }

    public void setLockRegistered(boolean lockRegistered) {
        isLockRegistered = lockRegistered;
    }

    public boolean getIsLockInDatabase() {
        return this.isLockInDatabase;
    }

    public void setLockInDatabase(boolean lockInDatabase) {
        isLockInDatabase = lockInDatabase;
    }

    public boolean getIsLockTouchDisabled() {
        return this.isLockTouchDisabled;
    }

    public void setLockTouchDisabled(boolean lockTouchDisabled) {
        isLockTouchDisabled = lockTouchDisabled;
    }

    public String getKeyEncryptedKey() {
        return keyEncryptedKey;
    }

    public void setKeyEncryptedKey(String keyEncryptedKey) {
        this.keyEncryptedKey = keyEncryptedKey;
    }

    public Integer getKeyAssignedSlot() {
        return keyAssignedSlot;
    }

    public void setKeyAssignedSlot(Integer keyAssignedSlot) {
        this.keyAssignedSlot = keyAssignedSlot;
    }

    public String getKeyType() {
        return keyType;
    }

    public void setKeyType(String keyType) {
        this.keyType = keyType;
    }

    public String getKeyMasterID() {
        return keyMasterID;
    }

    public void setKeyMasterID(String keyMasterID) {
        this.keyMasterID = keyMasterID;
    }

    public String getKeyUUID() {
        return keyUUID;
    }

    public void setKeyUUID(String keyUUID) {
        this.keyUUID = keyUUID;
    }

}
