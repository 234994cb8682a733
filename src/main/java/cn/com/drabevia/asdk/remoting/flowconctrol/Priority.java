/*
 * Maps three request priority levels to byte labels and allows lookup by either the label or the
 * constant name.
 */
package cn.com.drabevia.asdk.remoting.flowconctrol;

public enum Priority {
	
	 //高优先级
	HIGH((byte)2),
	//中优先级
	MID((byte)1),
	//低优先级
	LOW((byte)0);
	
	private final byte priroty;
	
	private Priority(byte priroty) {
		this.priroty = priroty;
	}
	
	public byte label(){
		return priroty;
	}
	
	/**
	 * Searches the constants linearly and returns null for any byte other than 0, 1 or 2.
	 */
	public static Priority get(byte value) {
		Priority[] priorities = values();
		for (Priority p : priorities) {
			if (p.label() == value)
				return p;
		}
		return null;
	}
	
	/**
	 * Matches names exactly and case-sensitively, so "high" or null returns null.
	 */
	public static Priority get(String value) {
		Priority[] priorities = values();
		for (Priority p : priorities) {
			if (p.name().equals(value))
				return p;
		}
		return null;
	}
}
