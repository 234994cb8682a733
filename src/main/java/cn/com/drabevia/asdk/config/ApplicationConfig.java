/*
 * Holds application-wide settings and one ProtocolEngine. The settings are name, owner,
 * environment, zone, instance id, and the authorize and shutdown-by-signal flags. Getters carry
 * @Parameter keys from Constants.PARAMETERS, and getName also carries a @NotNull message for a
 * missing system code. The engine is created lazily by getEngine and can be replaced by setEngine.
 * Setters for name, owner, environment, zone and authorize return this so calls can chain; the
 * other setters return void.
 */
package cn.com.drabevia.asdk.config;

import cn.com.drabevia.asdk.common.Constants;
import cn.com.drabevia.asdk.common.annotation.NotNull;
import cn.com.drabevia.asdk.common.annotation.Parameter;
import cn.com.drabevia.asdk.core.ProtocolEngine;

public class ApplicationConfig extends AbstractConfig {

    private static final long   serialVersionUID      = -4415174804899879739L;

     // 应用名称
    private String              name;
     // 所属人员
    private String              owner;

    // 应用环境
    private String              environment;

    /**
     * Primitive, so it reads false until setAuthorize is called.
     */
    private boolean authorize;

    //是否通过信号方式进行关闭
    private boolean shutdownBySignal;

    private String zone;

    private String instanceId;

    private ProtocolEngine engine;


    public ApplicationConfig() {
    }
    
    @Parameter(key = Constants.PARAMETERS.APP_AUTHORIZE_KEY)
    public boolean isAuthorize() {
        return authorize;
    }

    public ApplicationConfig setAuthorize(boolean authorize) {
        this.authorize = authorize;
        return this;
    }

    @Parameter(key = Constants.PARAMETERS.APP_OWNER_KEY)
    public String getOwner() {
        return owner;
    }

    @Parameter(key = Constants.PARAMETERS.APP_ENVIRONMENT_KEY)
    public String getEnvironment() {
        return environment;
    }

    @NotNull(msg = "系统码为空，请检查是否配置系统码")
    @Parameter(key = Constants.PARAMETERS.COMMON_APPLICATION_KEY)
    public String getName() {
        return name;
    }

    public ApplicationConfig setName(String name) {
        this.name = name;
        return this;
    }

    public ApplicationConfig setOwner(String owner) {
        this.owner = owner;
        return this;
    }

    public ApplicationConfig setEnvironment(String environment) {
        this.environment = environment;
        return this;
    }

    public void setShutdownBySignal(boolean shutdownBySignal) {
        this.shutdownBySignal = shutdownBySignal;
    }

    public boolean isShutdownBySignal() {
        return shutdownBySignal;
    }

    public ApplicationConfig setZone(String zone) {
        this.zone = zone;
        return this;
    }

    /**
     * Marked excluded, so the engine is not treated as a key/value parameter. The first call
     * creates an engine when none was set and keeps it, so later calls return that same instance.
     */
    @Parameter(excluded = true)
	public ProtocolEngine getEngine() {
		if (engine == null) {
			engine = new ProtocolEngine();
		}
		return engine;
	}

    public void setEngine(ProtocolEngine engine) {
		this.engine = engine;
	}

    /**
     * When zone was never set, the annotation's def supplies "UNKNOWN".
     */
    @Parameter(key = Constants.PARAMETERS.COMMON_ZONE_KEY, def = "UNKNOWN")
    public String getZone() {
        return zone;
    }

    public void setInstanceId(String instanceId) {
        this.instanceId = instanceId;
    }

    @Parameter(key = Constants.PARAMETERS.COMMON_INSTANCEID_KEY)
    public String getInstanceId() {
        return instanceId;
    }

    /**
     * Prints only name, owner and environment; zone, instance id, flags and engine are left out.
     */
    @Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("Application[ name=").append(name);
		builder.append(" ,owner=").append(owner);
		builder.append(" ,environment=").append(environment);
		builder.append("]");
		return builder.toString();
	}
}
