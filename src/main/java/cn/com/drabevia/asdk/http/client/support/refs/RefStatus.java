/*
 * Monitoring record for one pooled object: an identifier, creation time and last access time, plus
 * prev and next links that PoolStatus uses to chain records.
 */
package cn.com.drabevia.asdk.http.client.support.refs;

public class RefStatus {
	protected volatile RefStatus prev;
	protected volatile RefStatus next;
	/**
	 * Zero until access is first called, so a record never accessed counts as idle past any
	 * timeout.
	 */
	private long lastAccess;
	private final long startTime;

	private final String identify;

	public RefStatus(String identify) {
		this.startTime = System.currentTimeMillis();
	
		this.identify = identify;
	}

	void access() {
		this.lastAccess = System.currentTimeMillis();
	}

	public long lastAccessTime() {
		return this.lastAccess;
	}

	public String getIdentify() {
		return identify;
	}

	public long uptime() {
		return System.currentTimeMillis() - this.startTime;
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder("identify[");
		builder.append(this.identify).append("]:{");
		builder.append("startTime=").append(this.startTime).append(", ");
		builder.append("lastAccessTime=").append(this.lastAccess).append(", ");
		builder.append("uptime=").append(this.uptime()).append(", ");
		builder.append("}");
		return builder.toString();
	}
	
	

}
