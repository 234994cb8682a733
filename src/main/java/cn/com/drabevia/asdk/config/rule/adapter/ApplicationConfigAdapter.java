/*
 * Wraps one ApplicationConfig created with the adapter. Each setter stores the value and forwards
 * it to that target, so the target is filled as the element's attributes are applied, and target()
 * hands it over afterwards.
 */
package cn.com.drabevia.asdk.config.rule.adapter;

import cn.com.drabevia.asdk.config.ApplicationConfig;

public class ApplicationConfigAdapter implements Adapter<ApplicationConfig> {
	private final ApplicationConfig target = new ApplicationConfig();
	private String name;
	private String owner;
	private String environment;
	private boolean authorize;
	private boolean shutdownBySignal;
	private String zone;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
		this.target.setName(name);
	}

	public String getOwner() {
		return owner;
	}

	public void setOwner(String owner) {
		this.owner = owner;
		this.target.setOwner(owner);
	}

	public String getEnvironment() {
		return environment;
	}

	public void setEnvironment(String environment) {
		this.environment = environment;
		this.target.setEnvironment(environment);
	}

	public boolean isAuthorize() {
		return authorize;
	}

	/**
	 * This is a primitive flag: if the attribute is absent, this setter never runs and the target
	 * is not touched.
	 */
	public void setAuthorize(boolean authorize) {
		this.authorize = authorize;
		this.target.setAuthorize(authorize);
	}

	public void setShutdownBySignal(boolean shutdownBySignal) {
		target.setShutdownBySignal(shutdownBySignal);
	}

	/**
	 * The zone and the shutdown flag are read back from the target, not from this adapter's
	 * fields.
	 */
	public boolean isShutdownBySignal() {
		return target.isShutdownBySignal();
	}

	public void setZone(String zone) {
		target.setZone(zone);
	}

	public String getZone() {
		return target.getZone();
	}

	@Override
	public ApplicationConfig target() {
		return target;
	}
}
