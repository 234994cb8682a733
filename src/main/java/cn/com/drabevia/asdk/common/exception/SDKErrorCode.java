/*
 * Enumerates the SDK's error codes, each pairing a code string of the form DK plus four digits
 * with a Chinese description. SDKException carries one of these, and uses the code string as the
 * key into its localized message bundle. Lookups from a code string back to a constant scan
 * values() in order.
 */
package cn.com.drabevia.asdk.common.exception;

public enum SDKErrorCode {
	SDK0000("DK0000", "系统异常"),
	//配置枚举
	SDK1530("DK1530", "场景不可用"),
	SDK1531("DK1531", "消费关系未注册"),
	SDK1532("DK1532", "路由结果集为空"),
	SDK1533("DK1533", "场景所属分组未注册"),
	SDK1534("DK1534", "场景所属分组不可用"),
	SDK1535("DK1535", "场景所属分组不匹配"),
	SDK1536("DK1536", "场景所属系统不可用"),
	SDK1537("DK1537", "场景所属系统的物理节点不存在"),
	SDK1538("DK1538", "场景属性解析失败或为空"),
	SDK1539("DK1539", "场景属性系统码未设置"),
	SDK1540("DK1540", "消费关系不可用"),
	SDK1541("DK1541", "无提供者节点列表"),
	SDK1542("DK1542", "服务未注册"),
	SDK1543("DK1543", "服务版本不存在"),
	SDK1544("DK1544", "场景未注册"),
	SDK1545("DK1545", "场景版本不存在"),
	
	//服务端枚举
	SDK1551("DK1551", "系统流量达到最大值"),
	SDK1552("DK1552", "分组流量达到最大值"),
	SDK1553("DK1553", "场景流量达到最大值"),
	SDK1558("DK1558", "服务流量达到最大值"),
	SDK1554("DK1554", "渠道流量达到最大值"),
	SDK1561("DK1561", "熔断器熔断"),
	SDK1571("DK1571", "服务端返回消息超时"),
	
	//数据端枚举
	SDK1555("DK1555", "系统渠道流量达到最大值"),
	SDK1556("DK1556", "分组渠道流量达到最大值"),
	SDK1557("DK1557", "场景渠道流量达到最大值"),
	SDK1559("DK1559", "服务渠道流量达到最大值"),
	SDK1560("DK1560", "消费关系校验失败"),
	
	SDK2100("DK2100", "输入流已关闭"),
	SDK2101("DK2101", "输出流已关闭"),
	SDK2102("DK2102", "暂时不能提供服务"),
	SDK2103("DK2103", "暂时不能提供服务(持续)");
	
	private String errorCode;
	private String message;
	
	private SDKErrorCode(String errorCode, String message) {
		this.errorCode = errorCode;
		this.message = message;
	}

	public String getErrorCode() {
		return errorCode;
	}

	/**
	 * The setters change a constant that the whole JVM shares, so a new code here also changes
	 * what with() matches and what every exception reports.
	 */
	public void setErrorCode(String errorCode) {
		this.errorCode = errorCode;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}
	
	@Override
	public String toString(){
		// Renders as code and description in brackets, e.g. SDK1561 prints as [DK1561:熔断器熔断].
		return String.format("[%s:%s]", errorCode, message);
	}
	
	/**
	 * Matches on the DK code string, not on the constant name, so with("DK1561") gives SDK1561
	 * while with("SDK1561") gives null; an unknown or null argument also returns null.
	 */
	public static SDKErrorCode with(String errorCode){
		for(SDKErrorCode errorCodeItem: SDKErrorCode.values()){
			if(errorCodeItem.errorCode.equals(errorCode)){
				return errorCodeItem;
			}
		}
		return null;
	}
}
