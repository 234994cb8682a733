package cn.com.drabevia.asdk.registry.proxy.model;

/**
 * A proxy registry's answer: {"code":"0000","msg":…,"data":{…}}, read by Gson.
 */
public class ResponseInfo {

	private String code;

	private String msg;

	private DataInfo data;

	public String getCode() {
		return code;
	}

	public String getMsg() {
		return msg;
	}

	public DataInfo getDataInfo() {
		return data;
	}
}
