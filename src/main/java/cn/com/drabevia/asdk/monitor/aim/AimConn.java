/*
 * Wraps a single AimConnector. initConn builds it from an address list and the registration codes,
 * and send reports a JSON message with the configured send codes. checkConn asks whether the
 * connector is active, and close destroys it. Failures in these calls are logged instead of
 * thrown, except for the empty-list check in initConn.
 */
package cn.com.drabevia.asdk.monitor.aim;

import cn.com.drabevia.afa.aim.connector.aim.device.AimConnector;
import cn.com.drabevia.afa.aim.connector.util.URL;
import cn.com.drabevia.logger.Logger;
import cn.com.drabevia.logger.LoggerFactory;

import com.aim.alibaba.fastjson.JSONObject;

import java.util.List;

public class AimConn {
	private static final Logger logger = LoggerFactory.getLogger(AimConn.class);
	private JSONObject data=null;
	private String deviceName;
    private String registerMc;
    private String registerTc;
    private String mc;
    private String tc;
    private String to;
    
     public AimConn(String deviceName,String registerMc,String registerTc,String aimSendMc,String aimSendTc,String aimSendTo,String io){
		this.deviceName=deviceName;
		this.registerMc=registerMc;
		this.registerTc=registerTc;
    	this.mc=aimSendMc;
    	this.tc=aimSendTc;
    	this.to=aimSendTo;
    	// Integer.parseInt throws on a null or non-numeric value. This assignment wins over the
    	// field initializer of 1, because field initializers run before the constructor body.
    	this.ioThreadS=Integer.parseInt(io);
     }
    
    private AimConnector aimconn=null;
    
    private int ioThreadS=1;
	public int getIoThreadS() {
		return ioThreadS;
	}
	public void setIoThreadS(int ioThreadS) {
		this.ioThreadS = ioThreadS;
	}
	
	
	/**
	 * AIM推送消息接口
	 */
	public boolean send(JSONObject message){
		// A null message counts as success without reporting anything.
		if(message == null) return true;
		boolean isSuccess = true;
		try{
			aimconn.report(mc,tc,(byte)1,message,to);
			if(logger.isDebugEnabled()){
				logger.debug("SDK-AIM:send msg:"+JSONObject.toJSONString(message));
			}
		}catch(Exception e){
			logger.error("SDK-AIM:send failed"+e);
			logger.error("SDK-AIM:fail msg:"+message.toJSONString());
			// Any exception from report yields false, including one raised because initConn never
			// built the connector.
			isSuccess=false;
		}
		return isSuccess;
	}
	
	
    public void close(){
    	try{
    		aimconn.destroy();
    	}catch(Exception e){
    		logger.error("SDK-AIM:AimConn close:"+e);
    	}
    }
    
	/**
	 * 初始化AIM连接
	 */
	public void initConn(List<URL> list){
		if(list==null || list.size()==0){
			throw new java.lang.NullPointerException("SDK-AIM:The AimAddr is null!");
		}else{
			try{
				data=new JSONObject();
				// Construction failures are only logged, which leaves aimconn null; later send,
				// checkConn and close then catch the resulting exception.
				aimconn = new AimConnector(list,deviceName,registerMc,registerTc,data,null, ioThreadS,new AimLisetener(),Integer.MAX_VALUE,1);
				logger.info("SDK-AIM:The AimConn is ready:"+aimconn.isActive());
			}catch(Exception e){
				logger.error("SDK-AIM:connect failed!",e);
			}
		}
	}
	
	/**
	 * 检查AIM连接是否正常
	 */
	public boolean checkConn(){
		boolean ret=false;
		try{
			// Returns false when isActive throws, including when no connector exists.
			ret = aimconn.isActive();
		}catch(Exception e){
			logger.warn("SDK-AIM:aimconn isActive:"+e);
		}
		return ret;
	}

	public String getDeviceName() {
		return deviceName;
	}

	public void setDeviceName(String deviceName) {
		this.deviceName = deviceName;
	}

	public String getRegisterMc() {
		return registerMc;
	}

	public void setRegisterMc(String registerMc) {
		this.registerMc = registerMc;
	}

	public String getRegisterTc() {
		return registerTc;
	}

	public void setRegisterTc(String registerTc) {
		this.registerTc = registerTc;
	}
    

}
