/*
 * Supplies a listener that ignores every callback from the AIM connector: methods with a return
 * value return null, and the void ones do nothing. AimConn passes a new instance when it builds
 * its connector.
 */
package cn.com.drabevia.asdk.monitor.aim;

import cn.com.drabevia.afa.aim.connector.AppHandlerException;
import cn.com.drabevia.afa.aim.connector.IProtocolListener;

import com.aim.alibaba.fastjson.JSONObject;

public class AimLisetener implements IProtocolListener {
	
	@Override
	public JSONObject controlListener(String mc, String tc, byte msgType,JSONObject arg3) throws AppHandlerException {
		return null;
	}

	@Override
	public String deployDownloadListener(String arg0) throws AppHandlerException {
		return null;
	}

	@Override
	public void deployUploadListener(boolean arg0, String arg1)throws AppHandlerException {
	}

	@Override
	public void reportListener(String arg0, String arg1, byte arg2,JSONObject arg3) throws AppHandlerException {
	}

	@Override
	public JSONObject requestListener(String arg0, String arg1, byte arg2,JSONObject arg3) throws AppHandlerException {
		return null;
	}


}
