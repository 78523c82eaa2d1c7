package tw.com.velvetor.keefree.Record;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds the record items shown in the record list.
 */
public class RecordContent {

    private static final String logTitle = "RecordContent";

    /**
     * The list of record items.
     */
    public static final List<RecordItem> ITEMS = new ArrayList<RecordItem>();

    /**
     * A map of record items, by ID.
     */
    public static final Map<String, RecordItem> ITEM_MAP = new HashMap<String, RecordItem>();

    /**
     * Adds a record unless an item with the same id is already in ITEMS. Returns true only when an
     * item was added. The scan is linear, so each add costs time in proportion to the list size.
     */
    public static boolean addRecordItem(String id, String dateTime, String log) {
        boolean isAddRecord = true;

        // Skip a record whose id is already listed
        for (int i = 0; i < ITEMS.size(); i++) {
            if (ITEMS.get(i).id.equals(id)) {
                isAddRecord = false;
                break;
            }
        }

        if (isAddRecord) {
            Log.d(logTitle, "addNewLockItem: id=" + id + " dateTime="
                    + dateTime + " log=" + log);
            addItem(createRecordItem(id, dateTime, log));
            return true;
        }

        return false;
    }

    /**
     * Keeps ITEMS and ITEM_MAP in step for every new item. Items are added here only after the id
     * check above.
     */
    private static void addItem(RecordItem item) {
        ITEMS.add(item);
        ITEM_MAP.put(item.id, item);
    }

    private static RecordItem createRecordItem(String eventId, String eventTime, String eventDetail) {
        return new RecordItem(eventId, eventTime, eventDetail);
    }

    /**
     * Empties ITEMS and ITEM_MAP. After this, any id can be added again.
     */
    public static void removeAllItem() {
        ITEMS.clear();
        ITEM_MAP.clear();
    }

    /**
     * A record item representing a piece of content.
     */
    public static class RecordItem {
        public final String id;
        public final String dateTime;
        public final String log;

        public RecordItem(String id, String dateTime, String log) {
            this.id = id;
            this.dateTime = dateTime;
            this.log = log;
        }

        @Override
        public String toString() {
            // The list text shows only the date and time.
            return dateTime;
        }
    }
}
