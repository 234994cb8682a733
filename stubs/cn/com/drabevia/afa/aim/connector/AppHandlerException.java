// Stand-in for the maker's AIM connector library (cn.com.drabevia.afa.aim.connector), which cannot
// be had: the error an application's message handler raises.
package cn.com.drabevia.afa.aim.connector;

public class AppHandlerException extends Exception {

	private static final long serialVersionUID = 1L;

	public AppHandlerException(String message) {
		super(message);
	}
}
