/*
 * Shared constants: one-letter codes for master, user and guest key types, and integer codes for
 * the start and end of a date or time range.
 */
package tw.com.velvetor.keefree.Key;

public class KeyConstant {
    public static final String KEY_TYPE_MASTER = "M";
    public static final String KEY_TYPE_USER = "U";
    public static final String KEY_TYPE_GUEST = "G";

    public static final int DATE_TYPE_START = 4;
    public static final int DATE_TYPE_END = 5;
    public static final int TIME_TYPE_START = 6;
    public static final int TIME_TYPE_END = 7;
}
