/*
 * Holds the priority thresholds for one system code, with instances registered in a static
 * concurrent map. GroupFlowctrlService reads the high and mid thresholds through get, and it gets
 * -1 when no instance is registered. getInstance creates an instance and its setters fill in the
 * values. An instance that was never configured reports 0.0 for every threshold and false for its
 * switch.
 */
package cn.com.drabevia.asdk.remoting.flowconctrol;

import cn.com.drabevia.logger.Logger;
import cn.com.drabevia.logger.LoggerFactory;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 用于获取优先级
 */
public class PriorityService {

    private Logger logger = LoggerFactory.getLogger(PriorityService.class);

    /**
     * 当前优先级服务集
     */
    private static Map<String, PriorityService> priorityServiceInfos = new ConcurrentHashMap<String, PriorityService>();
    
    /**
     * 当前的系统码
     */
    private String systemCode;
    
    /**
     * 开关
     */
    private volatile boolean usable;
    
	/**
	 * 高优先级
	 */
    private volatile double hhighpriority;
    /**
     * This field is paired with hhighpriority. GroupFlowctrlService returns it as the low level of
     * high priority.
     */
    private volatile double hlowprioprity;
    	
	/**
	 * 中优先级
	 */
    private volatile double mhighpriority;
    /**
     * This field is paired with mhighpriority. GroupFlowctrlService returns it as the low level of
     * mid priority.
     */
    private volatile double mlowpriority;
    
    /**
     * 获取实例
     */
    public static final synchronized PriorityService getInstance(String systemCode) {
    	// The method is synchronized on the class, so this check-then-put cannot create two
    	// instances for one code through getInstance. get and destroy do not take this lock.
    	PriorityService instance = priorityServiceInfos.get(systemCode);
        if(instance == null) {
        	instance = new PriorityService(systemCode);
            priorityServiceInfos.put(systemCode, instance);
        }
        return instance;
    }
    
    /**
     * 获取实例
     */
    public static final PriorityService get(String systemCode) {
        return priorityServiceInfos.get(systemCode);
    }
    
    /**
     * 移除实例
     */
    public static final void destroy(String systemCode) {
    	// After removal, get returns null and group services report -1 thresholds. A later
    	// getInstance builds a fresh instance with zeroed values.
    	priorityServiceInfos.remove(systemCode);
    }
    
    private PriorityService(String systemCode) {
        this.systemCode = systemCode;
    }
    
    public String getSystemCode() {
        return systemCode;
    }
    
    public boolean isUsable() {
        return usable;
    }

    public void setUsable(boolean usable) {
        this.usable = usable;
    }

	public double getHhighpriority() {
		return hhighpriority;
	}

	public void setHhighpriority(double hhighpriority) {
		this.hhighpriority = hhighpriority;
	}

	public double getHlowprioprity() {
		return hlowprioprity;
	}

	public void setHlowprioprity(double hlowprioprity) {
		this.hlowprioprity = hlowprioprity;
	}

	public double getMhighpriority() {
		return mhighpriority;
	}

	public void setMhighpriority(double mhighpriority) {
		this.mhighpriority = mhighpriority;
	}

	public double getMlowpriority() {
		return mlowpriority;
	}

	public void setMlowpriority(double mlowpriority) {
		this.mlowpriority = mlowpriority;
	}
    
}
