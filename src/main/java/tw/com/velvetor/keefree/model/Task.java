/*
 * Carries one task record of six values and copies it to and from an Android Parcel, with CREATOR
 * rebuilding it. The Parcel order starts with event, following the constructor rather than the
 * field declarations. The Parcel constructor must read the values in the same order that
 * writeToParcel writes them.
 */
package tw.com.velvetor.keefree.model;

import android.os.Parcel;
import android.os.Parcelable;

public class Task implements Parcelable {
    private String keyEncryptedID;
    private String keyID;
    private String lockID;
    private Integer assignedSlot;
    private String message;
    private String event;

    public Task() {
    }

    /**
     * Event is the first parameter even though it is declared last, matching its position in the
     * Parcel stream.
     */
    public Task(String event, String keyEncryptedID, String keyID, String lockID, Integer assignedSlot, String message) {
        this.event = event;
        this.keyEncryptedID = keyEncryptedID;
        this.keyID = keyID;
        this.lockID = lockID;
        this.assignedSlot = assignedSlot;
        this.message = message;
    }

    /**
     * Reading event first matters, because the write side puts it first and any shift misassigns
     * all five following values.
     */
    protected Task(Parcel in) {
        this.event = in.readString();
        this.keyEncryptedID = in.readString();
        this.keyID = in.readString();
        this.lockID = in.readString();
        this.assignedSlot = in.readInt();
        this.message = in.readString();
    }

    public static final Creator<Task> CREATOR = new Creator<Task>() {
        @Override
        public Task createFromParcel(Parcel in) {
            return new Task(in);
        }

        @Override
        public Task[] newArray(int size) {
            return new Task[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(event);
        dest.writeString(keyEncryptedID);
        dest.writeString(keyID);
        dest.writeString(lockID);
        // assignedSlot is unboxed here, so a null slot throws NullPointerException, while every
        // other value is a string and may be null.
        dest.writeInt(assignedSlot);
        dest.writeString(message);
    }

    public String getEvent() {
        return event;
    }

    public void setEvent(String event) {
        this.event = event;
    }

    public String getKeyEncryptedID() {
        return keyEncryptedID;
    }

    public void setKeyEncryptedID(String keyEncryptedID) {
        this.keyEncryptedID = keyEncryptedID;
    }

    public String getKeyID() {
        return keyID;
    }

    public void setKeyID(String keyID) {
        this.keyID = keyID;
    }

    public String getLockID() {
        return lockID;
    }

    public void setLockID(String lockID) {
        this.lockID = lockID;
    }

    public Integer getAssignedSlot() {
        return assignedSlot;
    }

    public void setAssignedSlot(Integer assignedSlot) {
        this.assignedSlot = assignedSlot;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

}
