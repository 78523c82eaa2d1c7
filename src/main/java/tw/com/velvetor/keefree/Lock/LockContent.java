package tw.com.velvetor.keefree.Lock;

// SKELETON: to be written.
public class LockContent {

    public static class LockItem {
    }
}
