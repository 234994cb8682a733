/*
 * Argument guards that return the value unchanged or throw IllegalArgumentException with the given
 * label plus " is invalid". checkPositive rejects only negatives, so zero passes.
 */
package cn.com.drabevia.asdk.common.web;

public class ObjectsUtils {
    static <T> T checkNotNull(T obj, String tips) {
        if (obj == null) {
            throw new IllegalArgumentException(tips + " is invalid");
        }
        return obj;
    }

    static int checkPositive(int obj, String tips) {
        if (obj < 0) {
            throw new IllegalArgumentException(tips + " is invalid");
        }
        return obj;
    }
}
