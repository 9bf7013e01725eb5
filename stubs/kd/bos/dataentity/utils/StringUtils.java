/* Stand-in of the host platform's API. */
package kd.bos.dataentity.utils;

public class StringUtils {

    public static boolean isBlank(String value) {
        return value == null || value.trim().isEmpty();
    }
}
