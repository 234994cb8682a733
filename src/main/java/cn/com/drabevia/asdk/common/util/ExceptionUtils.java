/*
 * Renders a throwable's full printed stack trace into a String through an in-memory PrintStream,
 * decoded with the platform charset. A null throwable gives the text "null".
 */
package cn.com.drabevia.asdk.common.util;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

public class ExceptionUtils {

    public static String toDetailString(Throwable e) {
        if (e == null) {
            return "null";
        }
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        e.printStackTrace(new PrintStream(baos));
        return baos.toString();
    }
}
