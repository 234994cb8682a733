/*
 * Rebuilds the consumer relations for this client's own system when a matching notification
 * arrives. refresh parses each URI into an OperationConsumer, keys it by its string form, records
 * its rule name in crouterMap, and replaces the relations with the finished map. The new map is
 * also placed in the URI's subscribes under "crelation". get ignores its argument and returns the
 * current map.
 */
package cn.com.drabevia.asdk.configuration.manager.handlers.system;

import cn.com.drabevia.asdk.common.URI;
import cn.com.drabevia.asdk.common.util.StringUtils;
import cn.com.drabevia.asdk.configuration.manager.SystemEventHandler;
import cn.com.drabevia.asdk.configuration.manager.handlers.SupportHandler;
import cn.com.drabevia.asdk.core.configuration.NotifyBean;
import cn.com.drabevia.asdk.core.configuration.bean.OperationConsumer;
import cn.com.drabevia.asdk.core.remoting.Event;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class OperationConsumerEventHandler extends SupportHandler implements SystemEventHandler {

    private ConcurrentMap<String, OperationConsumer> consumerRelation = new ConcurrentHashMap<String, OperationConsumer>();
    
    
    private final ConcurrentMap<String, String> crouterMap = new ConcurrentHashMap<String, String>();
    private final URI uri;
    
    
    public OperationConsumerEventHandler(URI uri) {
        this.uri = uri;
    }

    @Override
    public <T> T get(String systemCode) {
        return (T) consumerRelation;
    }

    @Override
    public boolean refresh(NotifyBean notify, Event event) {
        String key = notify.toString();
        // Notifications whose string form differs from this URI's system code are refused with
        // false.
        if (!uri.getSystemCode().equals(key)) {
            return false;
        }
        List<String> crulecodes = notify.getUris();
        // Null URIs are treated as an empty list, which replaces the relations with an empty map.
        if (crulecodes == null) {
            crulecodes = Collections.emptyList();
        }
        
        ConcurrentHashMap<String, OperationConsumer> consumerRelation = new ConcurrentHashMap<String, OperationConsumer>();
        // Cleared before parsing, so the remove in refreshOperationConsumerRule only undoes an
        // earlier entry with the same string form in this same batch.
        crouterMap.clear();
        for (String codeString : crulecodes) {
            try {
                OperationConsumer code = OperationConsumer.valueOf(codeString);
                if (code == null) {
                    continue;
                }
                String toString = code.toString();
                // A consumer whose string form is blank has no usable key, so it is logged and
                // left out of both maps.
                if (StringUtils.isBlank(toString)) {
                    if (logger.isWarnEnabled()) {
                        logger.warn("消费者请求关系配置出错，错误数据为:" + codeString);
                    }
                    continue;
                }
                refreshOperationConsumerRule(code);
                consumerRelation.put(toString, code);
            } catch(Exception ex) {
                if (logger.isWarnEnabled()) {
                    logger.warn("relation parse exception :" + codeString, ex);
                }
            }
        }
        // The local map is assigned once complete, replacing the previous relations rather than
        // merging into them.
        this.consumerRelation = consumerRelation;
        
        ConcurrentHashMap<String, Object> attachments = uri.getSubscribes();
        attachments.put("crelation", consumerRelation);
        return true;
    }
    
    private void refreshOperationConsumerRule(OperationConsumer consumer) {
        if (StringUtils.isBlank(consumer.getRulename())) {
            this.crouterMap.remove(consumer.toString());
        } else {
            this.crouterMap.put(consumer.toString(), consumer.getRulename());
        }
        
    }

}
