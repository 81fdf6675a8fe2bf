// Stand-in for the Kingdee Cosmic platform class kd.bos.util.StringUtils: empty checks.
package kd.bos.util;

public class StringUtils {
    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    public static boolean isNotEmpty(String s) {
        return !isEmpty(s);
    }
}
