/*
 * Holds one SystemBean per system code, parsed from the strings of the latest notification for
 * that code. refresh removes the code's entry when the notification has no strings. Otherwise it
 * parses each string and puts every bean that parses under the same code, so the last one to parse
 * wins. get returns the stored bean or null.
 */
package cn.com.drabevia.asdk.configuration.manager.handlers.system;

import cn.com.drabevia.asdk.configuration.manager.SystemEventHandler;
import cn.com.drabevia.asdk.configuration.manager.handlers.SupportHandler;
import cn.com.drabevia.asdk.core.configuration.NotifyBean;
import cn.com.drabevia.asdk.core.configuration.bean.SystemBean;
import cn.com.drabevia.asdk.core.remoting.Event;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * 
 * 对应 key : systemCode ，备注信息;
 * 负责 获取事件
 */
public class SystemCodeEventHandler extends SupportHandler implements SystemEventHandler {
    
    /**
     * 备注信息 ;
     */
    private final ConcurrentMap<String, SystemBean> systemcode = new ConcurrentHashMap<String, SystemBean>();

    public SystemCodeEventHandler() {

    }

    @SuppressWarnings("unchecked")
    @Override
    public <T> T get(String systemCode) {
        return (T) systemcode.get(systemCode);
    }

    @Override
    public boolean refresh(NotifyBean notify, Event event) {

        List<String> uri = notify.getUris();
        String systemCode = notify.getSystemCode();

        if (uri == null || uri.size() == 0) {
            systemcode.remove(systemCode);
            return true;
        }

        // With ["x","y"] both parseable, the bean from "x" is stored and then overwritten by the
        // one from "y"; if none parse, the earlier bean for the code stays.
        for (String beanString : uri) {

            if (beanString == null) {
                continue;
            }

            SystemBean bean = null;
            try {
                bean = SystemBean.valueOf(beanString);
            } catch (Exception ex) {
                if (logger.isWarnEnabled()) {
                	logger.warn("系统属性异常出错");
                }
            }

            if (bean == null) {
                continue;
            }

            systemcode.put(systemCode, bean);
        }
        return true;
    }
}
