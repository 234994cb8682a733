/*
 * Checked exception that JSON.parse throws, carrying the message of the underlying runtime
 * failure.
 */
package cn.com.drabevia.asdk.common.json;

public class ParseException extends Exception {
	private static final long serialVersionUID = 8611884051738966316L;
	
	public ParseException() {
	}
	
	/**@see Exception#Exception(String)
	 * @param message
	 */
	public ParseException(String message) {
		super(message);
	}
}
