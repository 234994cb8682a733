/*
 * Holds the load-balance choice, timeout and retry count for one named scenario, with setters that
 * return this so calls can be chained.
 */
package cn.com.drabevia.asdk.config;

public class ScenariosConfig extends AbstractConfig{
    private static final long serialVersionUID = -8533860438221300262L;

    private String name;

    private String loadBalance;
    
    private String timeout;
    
    /**
     * Boxed, so null means no retry count was given.
     */
    private Integer retries;

    public String getName() {
        return name;
    }

    public ScenariosConfig setName(String name) {
        this.name = name;
        return this;
    }

    public String getLoadBalance() {
        return loadBalance;
    }

    public ScenariosConfig setLoadBalance(String loadbalance) {
        this.loadBalance = loadbalance;
        return this;
    }

	public String getTimeout() {
		return timeout;
	}

	/**
	 * The timeout is kept as the String it was given; nothing here parses it.
	 */
	public ScenariosConfig setTimeout(String timeout) {
		this.timeout = timeout;
		return this;
	}

	public Integer getRetries() {
		return retries;
	}

	public ScenariosConfig setRetries(Integer retries) {
		this.retries = retries;
		return this;
	}
}
