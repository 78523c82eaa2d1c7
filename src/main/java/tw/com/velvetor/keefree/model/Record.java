/*
 * Carries one lock event (detail, device, name, time, type and an optional database ID) as a
 * Parcelable so it can travel in an Intent or Bundle. writeToParcel and the Parcel constructor
 * handle the six fields in the same order, and Android rebuilds records through CREATOR.
 */
package tw.com.velvetor.keefree.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.sql.Timestamp;

/**
 * Parcelable holder for one lock event record. It travels in GATT_NEW_RECORD and in the
 * RecordFromDB bundle.
 */
public class Record implements Parcelable {
    private Integer eventID;
    private String eventDetail;
    private String eventDevice;
    private String eventName;
    private Timestamp eventTime;
    private String eventType;

    public Record() {
    }

    /**
     * Reads fields in the order writeToParcel writes them.
     */
    protected Record(Parcel in) {
        // readValue returns the boxed Integer or null, matching writeValue, so a record without an
        // ID round-trips as null.
        this.eventID = (Integer) in.readValue(Integer.class.getClassLoader());
        this.eventDetail = in.readString();
        this.eventDevice = in.readString();
        this.eventName = in.readString();
        // Parcel has no Timestamp writer, so the time goes through Java serialization; a null time
        // comes back null.
        this.eventTime = (Timestamp) in.readSerializable();
        this.eventType = in.readString();
    }

    /**
     * Required by Parcelable; Android calls it to rebuild single records and arrays of them from a
     * parcel.
     */
    public static final Creator<Record> CREATOR = new Creator<Record>() {
        @Override
        public Record createFromParcel(Parcel in) {
            return new Record(in);
        }

        @Override
        public Record[] newArray(int size) {
            return new Record[size];
        }
    };

    public Integer getEventID() {
        return eventID;
    }

    public void setEventID(Integer eventID) {
        this.eventID = eventID;
    }

    public String getEventDetail() {
        return eventDetail;
    }

    public void setEventDetail(String eventDetail) {
        this.eventDetail = eventDetail;
    }

    public String getEventDevice() {
        return eventDevice;
    }

    public void setEventDevice(String eventDevice) {
        this.eventDevice = eventDevice;
    }

    public String getEventName() {
        return eventName;
    }

    public void setEventName(String eventName) {
        this.eventName = eventName;
    }

    public Timestamp getEventTime() {
        return eventTime;
    }

    public void setEventTime(Timestamp eventTime) {
        this.eventTime = eventTime;
    }

    public String getEventType() {
        return eventType;
    }

    public void setEventType(String eventType) {
        this.eventType = eventType;
    }

    @Override
    public int describeContents() {
        // Zero, since the record holds no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // eventID stays null until the record is read back from the database.
        dest.writeValue(eventID);
        // A new field must be added here and in the Parcel constructor at the same position, or
        // every later field is read wrongly.
        dest.writeString(eventDetail);
        dest.writeString(eventDevice);
        dest.writeString(eventName);
        dest.writeSerializable(eventTime);
        dest.writeString(eventType);
    }
}
