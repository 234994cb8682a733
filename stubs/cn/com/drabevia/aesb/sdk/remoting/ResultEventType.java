// Stand-in for the maker's old aesb SDK library, which cannot be had.
// It replaces cn.com.drabevia.aesb.sdk.remoting.ResultEventType, the result kind carried by the
// old-SDK cn.com.drabevia.sdk.core.remoting.Result on the wire.
package cn.com.drabevia.aesb.sdk.remoting;

public enum ResultEventType {
	SUCCESS, FAILURE
}
