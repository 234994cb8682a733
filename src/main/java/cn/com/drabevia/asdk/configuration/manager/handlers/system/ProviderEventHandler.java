/*
 * Keeps, per key, the list of provider URIs parsed from the latest notification, and hands it out
 * by system code. refresh drops the entry when the notification carries no URI strings. Otherwise
 * it replaces the entry with a new list built from the de-duplicated strings, skipping any that
 * fail to parse. get returns the stored list or, when none is stored, a new empty one.
 */
package cn.com.drabevia.asdk.configuration.manager.handlers.system;

import cn.com.drabevia.asdk.common.URI;
import cn.com.drabevia.asdk.configuration.manager.SystemEventHandler;
import cn.com.drabevia.asdk.configuration.manager.handlers.SupportHandler;
import cn.com.drabevia.asdk.core.configuration.NotifyBean;
import cn.com.drabevia.asdk.core.remoting.Event;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * 
 *提供者的处理类;
 *URI的处理， 实现URI的唯一处理，释放内存;
 * 负责 接收数据;
 */
public class ProviderEventHandler extends SupportHandler implements SystemEventHandler {
    

    /** 保存该系统对应的所有的提供者;
     * value: 系统 --> URI;
     */
    protected final ConcurrentMap<String, List<URI>> providerURI = new ConcurrentHashMap<String, List<URI>>();

    @SuppressWarnings("unchecked")
    @Override
    public <T> T get(String systemCode) {
        // The empty list made here is not put into providerURI, so adding to it changes nothing
        // later calls see; the unchecked cast means callers must take the result as a List<URI>.
        List<URI> providers = providerURI.get(systemCode);
        if (providers == null) {
            providers = new ArrayList<URI>();
        }
        return (T) providers;
    }

    @Override
    public boolean refresh(NotifyBean notify, Event event) {
        List<String> allInvokerString = notify.getUris();
        // Entries are stored under the notification's toString form, and each refresh replaces the
        // whole entry for that key.
        String key = notify.toString();
        if (allInvokerString == null || allInvokerString.size() == 0) { // 删除掉配置;
            providerURI.remove(key);
            return true;
        }
        
        // Duplicates collapse and order is lost: ["a","a","b"] yields at most two URIs.
        Set<String> allInvokerSet = new HashSet<String>(allInvokerString); // 去重, 剔除重复的配置

        List<URI> uris = new ArrayList<URI>(allInvokerSet.size());
        for (String uriString : allInvokerSet) {

            URI uri = null;

            try {
                uri = URI.valueOf(uriString);
                if (logger.isTraceEnabled()) {
                	logger.trace("提供者字符串:" + uriString + ",转换URI成功:"+ uri.toFullString());
                }
            } catch (Exception ex) {
                if (logger.isWarnEnabled()) {
                	logger.warn("URI parse exception :" + uriString, ex);
                }
            }

            // If every string fails to parse, an empty list is stored rather than the key being
            // removed.
            if (uri == null) { // 保证获取的信息都是正确的;
                continue;
            }

            uris.add(uri);
        }

        // 将已经解析的uri 进行赋值; the old list is left as it is, since a reader may still be
        // iterating it.
        providerURI.put(key, uris);

        return true;
    }

}
