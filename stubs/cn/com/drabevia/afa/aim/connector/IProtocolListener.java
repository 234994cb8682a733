// Stand-in for the maker's AIM connector library (cn.com.drabevia.afa.aim.connector), which cannot
// be had: the handler of the messages an AIM server sends to a device.
package cn.com.drabevia.afa.aim.connector;

import com.aim.alibaba.fastjson.JSONObject;

public interface IProtocolListener {

	JSONObject controlListener(String mc, String tc, byte msgType, JSONObject body) throws AppHandlerException;

	String deployDownloadListener(String path) throws AppHandlerException;

	void deployUploadListener(boolean success, String path) throws AppHandlerException;

	void reportListener(String mc, String tc, byte msgType, JSONObject body) throws AppHandlerException;

	JSONObject requestListener(String mc, String tc, byte msgType, JSONObject body) throws AppHandlerException;
}
