/*
 * Strategy contract: chooseKey returns the next key offset to use.
 */
package cn.com.drabevia.asdk.registry.proxy.balance;

public interface IBalance {

	
	/**
	 * 选择key
	 */
	int chooseKey();
}
