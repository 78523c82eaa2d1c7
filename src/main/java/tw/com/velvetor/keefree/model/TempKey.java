/*
 * Holds a slot number, a lock ID and a key string and copies them through an Android Parcel in
 * that order. The fields are public and also have getters and setters, so callers may change them
 * either way.
 */
package tw.com.velvetor.keefree.model;

import android.os.Parcel;
import android.os.Parcelable;

public class TempKey implements Parcelable {
    public Integer assignedSlot;
    public String lockID;
    public String encryptKey;

    public TempKey() {
    }

    public TempKey(Integer assignedSlot, String lockID, String encryptKey) {
        this.assignedSlot = assignedSlot;
        this.lockID = lockID;
        this.encryptKey = encryptKey;
    }

    protected TempKey(Parcel in) {
        assignedSlot = in.readInt();
        lockID = in.readString();
        encryptKey = in.readString();
    }

    public static final Creator<TempKey> CREATOR = new Creator<TempKey>() {
        @Override
        public TempKey createFromParcel(Parcel in) {
            return new TempKey(in);
        }

        @Override
        public TempKey[] newArray(int size) {
            return new TempKey[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Unboxing throws NullPointerException when assignedSlot is null, as after the no-argument
        // constructor, whereas a TempKey read from a Parcel always has it set.
        dest.writeInt(assignedSlot);
        dest.writeString(lockID);
        dest.writeString(encryptKey);
    }

    public Integer getAssignedSlot() {
        return assignedSlot;
    }

    public void setAssignedSlot(Integer assignedSlot) {
        this.assignedSlot = assignedSlot;
    }

    public String getLockID() {
        return lockID;
    }

    public void setLockID(String lockID) {
        this.lockID = lockID;
    }

    public String getEncryptKey() {
        return encryptKey;
    }

    public void setEncryptKey(String encryptKey) {
        this.encryptKey = encryptKey;
    }
}
