/*
 * Holds the outcome of one asynchronous call for a MessageListener: the attachment map, the
 * returned value and an optional throwable. The getters read straight from these fields, and the
 * app data lookups assume the map is not null.
 */
package cn.com.drabevia.asdk.remoting;

import java.util.Map;

public class AsyncResultVo {
    private	Map<String, ?>		appDataBuf;
    private	Object						result;
    private Throwable	 				exception;
    /**
     * The raw map is stored as given, with no copy, so later changes by the caller show through
     * getAppData.
     */
    public AsyncResultVo(Map appDataBuf,Object result) {
        this.appDataBuf = appDataBuf;
        this.result = result;
    }
    /**
     * 获得本次异步调用回馈的附加数据
     */
    public 	Object 	getAppData(String key) {
        return	appDataBuf.get(key);
    }
    public Object getValue() {
        return	result;
    }
    public	String		getServerIP() {
        // Reads the entry stored under sdk_server_ip; a value of any other type than String fails
        // the cast.
        return (String) appDataBuf.get("sdk_server_ip");
    }
    /**
     * 获取异步回馈的结果
     */
    public Object getResult() throws Throwable {
        if (exception != null) {

        }
        return	result;
    }
    public void setResult(Object result) {
        this.result = result;
    }
    public Throwable getException() {
        return exception;
    }
    public void setException(Throwable exception) {
        this.exception = exception;
    }
    public boolean hasException() {
        return	exception != null;
    }

    public String toString(){
        return "AsyncResultVo [result = "+result+"  , exception="+exception+"]";
    }
}
