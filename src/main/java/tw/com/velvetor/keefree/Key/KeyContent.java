/*
 * Keeps the keys shown in the key list as process-wide static state, held twice: an ordered list
 * for display and a map from id to item. addKeyItem is the only way in and appends to both
 * together, and removeAllKeyItem empties both, so the two stay in step while only these methods
 * change them.
 */
package tw.com.velvetor.keefree.Key;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds the key items shown in the key list.
 */
public class KeyContent {

    private static final String logTitle = "KeyContent";

    /**
     * The key items, in insertion order.
     */
    public static final List<KeyItem> KEY_ITEMS = new ArrayList<KeyItem>();

    /**
     * The key items, by ID.
     */
    public static final Map<String, KeyItem> KEY_ITEM_MAP = new HashMap<String, KeyItem>();


    /**
     * Appends and returns true only when no listed item has this id; a duplicate id leaves both
     * collections untouched and returns false. The id check is a linear scan of the list, not a
     * map lookup.
     */
    public static boolean addKeyItem(String id, String keyName, String lockName) {
        boolean isAddKey = true;
        for(int i=0; i<KEY_ITEMS.size(); i++) {
            if(KEY_ITEMS.get(i).id.equals(id)){
                isAddKey = false;
                break;
            }
        }

        if(isAddKey){
            Log.d(logTitle, "addNewLockItem: name="+id+" keyName="+keyName+" lockName="+lockName+" KEY_ITEMS size="+KEY_ITEMS.size());

            addItem(createKeyItem(id, keyName, lockName));
        }

        return isAddKey;
    }

    private static void addItem(KeyItem item) {
        KEY_ITEMS.add(item);
        KEY_ITEM_MAP.put(item.id, item);
    }

    private static KeyItem createKeyItem(String id, String keyName, String lockName) {
        return new KeyItem(id, keyName, lockName);
    }

    public static void removeAllKeyItem() {
        KEY_ITEMS.clear();
        KEY_ITEM_MAP.clear();
    }

    /**
     * A key shown in the list.
     */
    public static class KeyItem {
        public final String id;
        public final String keyName;
        public final String lockName;

        public KeyItem(String id, String keyName, String lockName) {
            this.id = id;
            this.keyName = keyName;
            this.lockName = lockName;
        }

        @Override
        public String toString() {
            // Anything that renders an item through toString shows its lock name, not its key
            // name.
            return lockName;
        }
    }
}
