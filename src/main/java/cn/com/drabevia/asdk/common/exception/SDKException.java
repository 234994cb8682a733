/*
 * Defines the SDK's checked exception, which carries an SDKErrorCode (SDK0000 when none is given)
 * and whose message can be replaced by localized text keyed by that code. A static initializer
 * first reads an optional daily refresh time from Sdk_I18_UpdateTime, then loads the bundle named
 * by Config_I18_SDKErrorMessage with a cache lifetime that runs out at that time. getMessage
 * reloads the bundle when a refresh time was set, and falls back to the constructor message when
 * there is no bundle or no key.
 */
package cn.com.drabevia.asdk.common.exception;

import cn.com.drabevia.logger.Logger;
import cn.com.drabevia.logger.LoggerFactory;

import java.util.Calendar;
import java.util.Enumeration;
import java.util.Locale;
import java.util.ResourceBundle;

/**
 * SDK异常
 * 
 * 国际化资源文件由系统属性指定。
 * 设置的方式有两种方法
 * <1>java -DConfig_I18_SDKErrorMessage=i18/I18_Message
 * <2>设置系统属性。 System.setProperty("Config_I18_SDKErrorMessage","i18/I18_Message");并放在任何SDKAPI前面。
 * 国际文件的key由异常错误码体现。格式为：( DK[0-9]{4} )：中文描述 ，即:错误码=中文描述，不同语言的描述在配置文件(*.properties)中区分 
 * 
 * 设置系统属性Sdk_I18_UpdateTime(格式 HH:mm)后，资源文件每天在该时间更新。
 */
public class SDKException extends Exception{
	private static final long serialVersionUID = 7060735712712640575L;
	private static final Logger logger = LoggerFactory.getLogger(SDKException.class);
	private static final int TEN = 10;
	/**
	 * Stays null when Config_I18_SDKErrorMessage is unset or empty, which makes getMessage skip
	 * localization; it becomes the empty fallback bundle when loading fails.
	 */
	private static ResourceBundle bundle;
	
	
	private static boolean i18AutoUpdateAware = false;
	/**
	 * Refresh time defaults to 23:00 and matters only once Sdk_I18_UpdateTime is set.
	 */
	private static int hourUpdate = 23;
	private static int minuteUpdate = 0;
	private static ResourceBundle nullResourceBundle;
	static{
		// Fallback bundle with no entries: every getString on it throws MissingResourceException,
		// which getMessage catches, so the plain message is returned.
		nullResourceBundle = new ResourceBundle(){
            @Override
            protected Object handleGetObject(String key) {
                return null;
            }
            @Override
            public Enumeration<String> getKeys() {
                return null;
            }
         };
		
		String time = System.getProperty("Sdk_I18_UpdateTime");
		if(time != null){
			i18AutoUpdateAware = true;
			try{
				// E.g. "7:30" gives 07:30, and "7" gives 07:00. "25:10" keeps hour 23 and logs an
				// error, but still takes minute 10. In "7:xx" the hour is already set to 7 before
				// the minute fails to parse.
				String[] arr = time.trim().split(":");
				int hour = Integer.parseInt(arr[0].trim());
				if(hour>=0 && hour<=23){
					hourUpdate = hour;
				}else{
					logger.error("参数Sdk_I18_UpdateTime小时值错误:["+time+"],将取默认值："+hourUpdate);
				}
				
				if(arr.length >= 2){
					int minute = Integer.parseInt(arr[1].trim()); 
					if(minute>=0 && minute<=59){
						minuteUpdate  = minute;
					}else{
						logger.error("参数Sdk_I18_UpdateTime分钟值错误:["+time+"],将取默认值："+minuteUpdate);
					}
				}
			}catch(NumberFormatException e){
				logger.error("参数Sdk_I18_UpdateTime值错误:["+time+"], 将取默认值。");
			}
			
			if(logger.isInfoEnabled()){
				String sHour = formatTime(hourUpdate);
				String sMinute = formatTime(minuteUpdate);
				logger.info("资源文件["+System.getProperty("Config_I18_SDKErrorMessage")+"]更新时间=["+sHour+":"+sMinute+"]");
			}
		}
		
		// Must run after the time is parsed, because getTimeToLive reads hourUpdate and
		// minuteUpdate.
		reloadBundle();
	}
	
	private static void reloadBundle(){
		try{
			String sdkErrorMessageConfig = System.getProperty("Config_I18_SDKErrorMessage");
			if(sdkErrorMessageConfig != null && sdkErrorMessageConfig.length()>0){
				// getBundle caches the bundle, and the Control's time to live sets how long that
				// cache entry stays valid; a call after it expires reads the file again.
				bundle = ResourceBundle.getBundle(sdkErrorMessageConfig,new ResourceBundle.Control(){
					@Override
					public long getTimeToLive(String baseName, Locale locale) {
						Calendar cal = Calendar.getInstance();
						cal.set(Calendar.HOUR_OF_DAY, hourUpdate);
						cal.set(Calendar.MINUTE, minuteUpdate);
						cal.set(Calendar.SECOND, 0);
						// With an update time of 23:00, at 22:00 this gives 3,600,000 ms. At 23:30
						// it is -1,800,000, so a day is added for 84,600,000 ms, which lasts until
						// 23:00 the next day.
						long timeToLive = cal.getTimeInMillis() - System.currentTimeMillis();
						if(timeToLive < 0){
							timeToLive += 24*60*60*1000l;
						}
						return timeToLive;
					}
				});
			}
		}catch(Exception e){
			if(logger.isDebugEnabled()){
				logger.debug("未找到SDK错误信息描述文件");
			}
			bundle = nullResourceBundle;
		}
	}
	/**
	 * Zero-pads values below ten for the log line, e.g. 7 becomes "07".
	 */
	private static String formatTime(int time){
		if(time < TEN){
			return "0" + time;
		}
		return time+"";
	}
	
	private SDKErrorCode errorCode;
	
	/**
	 * @param errorCode the errorCode to set
	 */
	public void setErrorCode(SDKErrorCode errorCode) {
		this.errorCode = errorCode;
	}
	
	/**
	 * @return the errorCode
	 */
	public SDKErrorCode getErrorCode() {
		return errorCode;
	}
	
	/**
	 * 构造方法。
	 * 
	 * @param errorCode 错误码，不能为空
	 * @param message 异常信息
	 */
	public SDKException(SDKErrorCode errorCode, String message) {
		super(message);
		setErrorCode(errorCode);
	}
	
	/**
	 * @see	#SDKException(SDKErrorCode, String)
	 */
	public SDKException(String message){
		// Uses the generic SDK0000 code when the caller gives none.
		this(SDKErrorCode.SDK0000,message);
	}
	
	/**
	 * @see #SDKException(SDKErrorCode, String, Throwable)
	 */
	public SDKException(String message, Throwable cause) {
		this(SDKErrorCode.SDK0000, message, cause);
	}
	
	/**
	 * 构造方法。
	 * @param errorCode 错误码，不能为空
	 * @param message 异常信息
	 * @param cause 原因
	 */
	public SDKException(SDKErrorCode errorCode, String message, Throwable cause) {
		super(message, cause);
		setErrorCode(errorCode);
	}
	
	/**
	 * @see #SDKException(SDKErrorCode, String, Throwable)
	 */
	public SDKException(Throwable cause) {
		// Throwable's cause constructor sets the message to cause.toString(), or to null when the
		// cause is null.
		super(cause);
		setErrorCode(SDKErrorCode.SDK0000);
	}
	
	@Override
	public String getMessage() {
		if(bundle != null){
			// Returns the cached bundle until its time to live runs out, so the file is re-read at
			// most once per expiry.
			if(i18AutoUpdateAware){
				reloadBundle();  //ResourceBundle每天自动更新一次。
			}
			String errorMessage = null;
			try{
				// A missing key throws MissingResourceException, and a null error code throws here
				// as well. Both are swallowed, so the constructor message is used.
				errorMessage = bundle.getString(errorCode.getErrorCode());
			}catch(Exception e){
				//忽略：键不存在时由java.util.MissingResourceException引发
			}
			return errorMessage != null ? errorMessage : super.getMessage();
		}
		return super.getMessage();
	}

	@Override
	public String toString() {
		// super.toString() calls getLocalizedMessage, and so getMessage, which means the localized
		// text appears after the class name, e.g. [DK1561:熔断器熔断],cause:"...SDKException: text".
		return String.format("%s,cause:\"%s\"", errorCode, super.toString());
	}
}
