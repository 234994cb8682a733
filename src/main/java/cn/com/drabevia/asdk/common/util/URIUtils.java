/*
 * Decodes URI strings through URI.decode, either one at a time or across a list. The list form
 * returns a new list in the same order.
 */
package cn.com.drabevia.asdk.common.util;

import cn.com.drabevia.asdk.common.URI;

import java.util.ArrayList;
import java.util.List;

public class URIUtils {

    /**
     * 将children逐个解码
     */
    public static List<String> toDecode(List<String> children) {
        // A null list gives a new empty list, never null.
        if (children == null) {
            return new ArrayList<String>();
        }
        List<String> uris = new ArrayList<String>(children.size());
        for (String context : children) {
            uris.add(toDecode(context));
        }
        return uris;
    }

    public static String toDecode(String context) {
        return URI.decode(context);
    }
}
