/*
 * Checks DbAdapter's queries against a Robolectric database. Each test calls Phone.setUp, opens
 * the shared adapter on the application context, inserts rows and asserts what the list, filter,
 * single-row and delete methods return. The key helper fills every column it does not vary with
 * fixed values, and uuids reduces key lists to their UUIDs so results compare as one ordered
 * string.
 */
package tw.com.velvetor.keefree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;

import tw.com.velvetor.keefree.db.DbAdapter;
import tw.com.velvetor.keefree.model.Key;
import tw.com.velvetor.keefree.model.Lock;
import tw.com.velvetor.keefree.model.Task;
import tw.com.velvetor.keefree.stub.Phone;

@RunWith(RobolectricTestRunner.class)
public class DbAdapterTest {

    private DbAdapter mDbAdapter;

    @Before
    public void setUp() {
        Phone.setUp();
        mDbAdapter = DbAdapter.getDbAdapter();
        mDbAdapter.open(RuntimeEnvironment.getApplication());
    }

    /**
     * Each key is named uuid plus " key", has master "NONE", the same encrypted key, and start and
     * end times of 1500 ms.
     */
    private void key(String uuid, String lockDeviceName, int slot, String type, String ownerID) {
        Timestamp time = new Timestamp(1500);
        mDbAdapter.insertKey(new Key(uuid + " key", lockDeviceName, "NONE", uuid, slot, type, "0011223344556677", time, time, ownerID));
    }

    private ArrayList<String> uuids(ArrayList<Key> keys) {
        ArrayList<String> uuids = new ArrayList<>();
        for (Key key : keys) {
            uuids.add(key.getUuid());
        }
        return uuids;
    }

    @Test
    public void removingLockTakesOnlyItsKeys() {
        // Two lock rows that are identical except for device name, name and last field.
        mDbAdapter.insertLock(new Lock("KeeFree_1", "One", 8, 100, 1, "me", 1, 1, 163, "l1"));
        mDbAdapter.insertLock(new Lock("KeeFree_2", "Two", 8, 100, 1, "me", 1, 1, 163, "l2"));
        key("k1", "KeeFree_1", 1, "A", "me");
        key("k2", "KeeFree_2", 1, "A", "me");

        // Deleting KeeFree_1 must also remove its key k1 while leaving KeeFree_2 and k2.
        mDbAdapter.deleteLock(mDbAdapter.getLock("KeeFree_1"));

        assertEquals(1, mDbAdapter.getLockList().size());
        assertEquals("[k2]", uuids(mDbAdapter.getAllKeyList()).toString());
        // The stored time comes back as the same 1500 ms Timestamp.
        assertEquals(new Timestamp(1500), mDbAdapter.getAllKeyList().get(0).getStartTime());
    }

    @Test
    public void keyListsFilterByLockOwnerUuidAndType() {
        key("admin", "KeeFree_1", 1, "A", "me");
        key("guest", "KeeFree_1", 2, "G", "friend");
        key("master", "KeeFree_1", 3, "M", "other");
        // The key whose UUID is "NONE" is left out of the per-lock and share lists but counted by
        // the condition queries.
        key("NONE", "KeeFree_1", 4, "G", "friend");
        key("elsewhere", "KeeFree_2", 2, "M", "friend");

        assertEquals("[admin, guest, master]", uuids(mDbAdapter.getKeyListForLock("KeeFree_1")).toString());
        // For owner "me" the share list drops the admin key owned by "me" and keeps guest and
        // master.
        assertEquals("[guest, master]", uuids(mDbAdapter.getShareKeyListForLock("KeeFree_1", "me")).toString());
        HashMap<String, String> condition = new HashMap<>();
        condition.put("LockDeviceName", "KeeFree_1");
        condition.put("Condition", "Type");
        condition.put("Type", "G");
        assertEquals("[guest, NONE]", uuids(mDbAdapter.getKeyListWithCondition(condition)).toString());
        condition.put("Condition", "All");
        assertEquals(4, mDbAdapter.getKeyListWithCondition(condition).size());
        // Only one M key sits on KeeFree_1; the M key on KeeFree_2 is not counted.
        assertEquals(Integer.valueOf(1), mDbAdapter.getNumberOfMasterKey("KeeFree_1"));
    }

    @Test
    public void singleRowGettersGiveDefaultsWhenNothingMatches() {
        // Missing rows come back as objects with null fields, and empty tables as empty lists
        // rather than null.
        assertNull(mDbAdapter.getLock("missing").getDeviceName());
        assertNull(mDbAdapter.getKeyUsingUUID("missing").getUuid());
        assertNull(mDbAdapter.getSetting().getId());
        assertNull(mDbAdapter.getTempKey().getEncryptKey());
        assertNull(mDbAdapter.getPasscode("1234").getCode());
        assertTrue(mDbAdapter.getRecordList().isEmpty());
        assertTrue(mDbAdapter.getAllTaskList().isEmpty());
    }

    @Test
    public void tasksAreDeletedByKeyAndEvent() {
        mDbAdapter.insertTask(new Task("deleteKey", "00", "k1", "KeeFree_1", 2, "2 removed"));
        mDbAdapter.insertTask(new Task("updateAutoLockTime", "None", "k1", null, 1, "None"));
        mDbAdapter.insertTask(new Task("deleteKey", "00", "k2", "KeeFree_1", 3, "3 removed"));

        // Removes only the k1 task with event updateAutoLockTime; the k1 deleteKey task stays.
        mDbAdapter.deleteTaskByEvent("k1", "updateAutoLockTime");
        assertEquals(2, mDbAdapter.getAllTaskList().size());

        // The first listed task is the slot 2 deleteKey, so the slot 3 one is what remains.
        mDbAdapter.deleteTask(mDbAdapter.getAllTaskList().get(0));
        assertEquals(1, mDbAdapter.getAllTaskList().size());
        assertEquals(Integer.valueOf(3), mDbAdapter.getAllTaskList().get(0).getAssignedSlot());
    }
}
