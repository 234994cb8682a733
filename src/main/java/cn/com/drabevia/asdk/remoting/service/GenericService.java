/*
 * Declares one untyped call by uri, group, version and name, carrying arguments and attachments.
 */
package cn.com.drabevia.asdk.remoting.service;

import java.util.List;
import java.util.Map;

public interface GenericService {
    Object $invoke(String uri, String group, String version, String name, List<Object> args, Map<String, Object> attaches) throws GenericException;
}
