/*
 * Plain holder for one settings record: a numeric id, two integer options and an owner ID, reached
 * only through its constructors and accessors. Unlike the other model classes it is not
 * Parcelable, and every field is boxed, so each may be null until set.
 */
package tw.com.velvetor.keefree.model;

public class Setting {
    private Integer id;
    private Integer gesture;
    private Integer notification;
    private String ownerID;

    public Setting() {
    }

    public Setting(Integer id, Integer gesture, Integer notification, String ownerID) {
        this.id = id;
        this.gesture = gesture;
        this.notification = notification;
        this.ownerID = ownerID;
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public Integer getGesture() {
        return gesture;
    }

    public void setGesture(Integer gesture) {
        this.gesture = gesture;
    }

    public Integer getNotification() {
        return notification;
    }

    public void setNotification(Integer notification) {
        this.notification = notification;
    }

    public String getOwnerID() {
        return ownerID;
    }

    public void setOwnerID(String ownerID) {
        this.ownerID = ownerID;
    }

}
