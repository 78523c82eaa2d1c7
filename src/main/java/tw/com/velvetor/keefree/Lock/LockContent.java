package tw.com.velvetor.keefree.Lock;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the lock items shown in the lock list: the stored locks and the ones found nearby.
 */
public class LockContent {

    private static final String logTitle = "LockContent";

    /**
     * The lock items, in insertion order.
     */
    public static final List<LockItem> LOCK_ITEMS = new ArrayList<LockItem>();

    public static boolean addLockItem(String id, String lockName, String ownerID, boolean isLockInDatabase) {
        boolean isAddLock = true;
        for(int i=0; i<LOCK_ITEMS.size(); i++) {
            if(LOCK_ITEMS.get(i).id.equals(id)){
                isAddLock = false;
                break;
            }
        }

        if(isAddLock){
            Log.d(logTitle, "addNewLockItem: name="+id+" lockName="+lockName+" isLockInDatabase="+isLockInDatabase+" LOCK_ITEMS size="+LOCK_ITEMS.size());

            LOCK_ITEMS.add(new LockItem(id, lockName, ownerID, isLockInDatabase));
        }

        return isAddLock;
    }

    public static void removeAllLockItem() {
        LOCK_ITEMS.clear();
    }

    /**
     * A lock shown in the list. The id is the lock's device name.
     */
    public static class LockItem {
        public final String id;
        public final String lockName;
        public final String ownerID;
        public final boolean isLockInDatabase;

        public LockItem(String id, String lockName, String ownerID, boolean isLockInDatabase) {
            this.id = id;
            this.lockName = lockName;
            this.ownerID = ownerID;
            this.isLockInDatabase = isLockInDatabase;
        }
    }
}
