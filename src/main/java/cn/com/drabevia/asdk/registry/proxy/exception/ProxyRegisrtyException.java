/*
 * Checked exception that carries only a message string, with no cause.
 */
package cn.com.drabevia.asdk.registry.proxy.exception;

public class ProxyRegisrtyException extends Exception{

	private static final long serialVersionUID = -5512294331678422987L;

	public ProxyRegisrtyException(String msg){
		super(msg);
	}
}
