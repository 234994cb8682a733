/*
 * Translates remoting error codes and throwables into HTTP status codes. A fixed table, built once
 * when the class loads, maps specific codes, and unknown codes fall back to 500. For throwables, a
 * RemotingException with a specific code is looked up in the table. With the generic SDK0000 code,
 * the exception is unwrapped once and its cause is mapped by type.
 */
package cn.com.drabevia.asdk.remoting.web.server;

import cn.com.drabevia.asdk.common.exception.RemotingException;
import cn.com.drabevia.asdk.common.exception.SDKErrorCode;
import org.springframework.http.HttpStatus;
import org.springframework.web.server.ResponseStatusException;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeoutException;

/**
 * 服务调用异常消息各类消息码与HTTP响应码\HTTP错误信息映射实现类
 */
public class Mappings {

	/**
	 * Filled only in the static block and only read afterwards.
	 */
	private static final Map<SDKErrorCode, HttpStatus> MAPPERS;

	public static HttpStatus map(SDKErrorCode errorCode) {
		// A code absent from the table maps to 500 rather than null.
		HttpStatus status = MAPPERS.get(errorCode);
		return status == null ? HttpStatus.INTERNAL_SERVER_ERROR : status;
	}

	public static HttpStatus map(Throwable throwable) {
		if (throwable instanceof RemotingException) {
			SDKErrorCode errorCode = ((RemotingException) throwable).getErrorCode();
			if (errorCode != SDKErrorCode.SDK0000) {
				return map(errorCode);
			} else {
				// Only one level is unwrapped: a RemotingException whose cause is another
				// RemotingException falls through to 500.
				throwable = throwable.getCause();
			}
		}

		// For example, a ResponseStatusException with 404 keeps 404, a TimeoutException gives 504,
		// and anything else, including a null cause, gives 500.
		if (throwable instanceof ResponseStatusException) {
			return ((ResponseStatusException) throwable).getStatus();
		} else if (throwable instanceof TimeoutException) {
			return HttpStatus.GATEWAY_TIMEOUT;
		} else {
			return HttpStatus.INTERNAL_SERVER_ERROR;
		}
	}

	static {
		// SDK1530 to SDK1540 map to 403 or 417, SDK1541 to 451, and SDK1542 to SDK1544 to 404.
		// SDK1551 to SDK1559 and SDK2102 map to 429, SDK1560 to 403, and SDK1561 to 406. SDK2100
		// and SDK2103 map to 503, and SDK2101 to 417.
		Map<SDKErrorCode, HttpStatus> map = new HashMap<>(20);
		map.put(SDKErrorCode.SDK0000, HttpStatus.INTERNAL_SERVER_ERROR);

		map.put(SDKErrorCode.SDK1530, HttpStatus.FORBIDDEN);
		map.put(SDKErrorCode.SDK1531, HttpStatus.FORBIDDEN);
		map.put(SDKErrorCode.SDK1532, HttpStatus.EXPECTATION_FAILED);
		map.put(SDKErrorCode.SDK1533, HttpStatus.EXPECTATION_FAILED);
		map.put(SDKErrorCode.SDK1534, HttpStatus.FORBIDDEN);
		map.put(SDKErrorCode.SDK1535, HttpStatus.FORBIDDEN);
		map.put(SDKErrorCode.SDK1536, HttpStatus.FORBIDDEN);
		map.put(SDKErrorCode.SDK1537, HttpStatus.EXPECTATION_FAILED);
		map.put(SDKErrorCode.SDK1538, HttpStatus.EXPECTATION_FAILED);
		map.put(SDKErrorCode.SDK1539, HttpStatus.EXPECTATION_FAILED);
		map.put(SDKErrorCode.SDK1540, HttpStatus.FORBIDDEN);
		map.put(SDKErrorCode.SDK1541, HttpStatus.UNAVAILABLE_FOR_LEGAL_REASONS);
		map.put(SDKErrorCode.SDK1542, HttpStatus.NOT_FOUND);
		map.put(SDKErrorCode.SDK1543, HttpStatus.NOT_FOUND);
		map.put(SDKErrorCode.SDK1544, HttpStatus.NOT_FOUND);
		map.put(SDKErrorCode.SDK1551, HttpStatus.TOO_MANY_REQUESTS);
		map.put(SDKErrorCode.SDK1552, HttpStatus.TOO_MANY_REQUESTS);
		map.put(SDKErrorCode.SDK1553, HttpStatus.TOO_MANY_REQUESTS);
		map.put(SDKErrorCode.SDK1554, HttpStatus.TOO_MANY_REQUESTS);
		map.put(SDKErrorCode.SDK1555, HttpStatus.TOO_MANY_REQUESTS);
		map.put(SDKErrorCode.SDK1556, HttpStatus.TOO_MANY_REQUESTS);
		map.put(SDKErrorCode.SDK1557, HttpStatus.TOO_MANY_REQUESTS);
		map.put(SDKErrorCode.SDK1558, HttpStatus.TOO_MANY_REQUESTS);
		map.put(SDKErrorCode.SDK1559, HttpStatus.TOO_MANY_REQUESTS);
		map.put(SDKErrorCode.SDK1561, HttpStatus.NOT_ACCEPTABLE);
		map.put(SDKErrorCode.SDK1560, HttpStatus.FORBIDDEN);
		map.put(SDKErrorCode.SDK2100, HttpStatus.SERVICE_UNAVAILABLE);
		map.put(SDKErrorCode.SDK2101, HttpStatus.EXPECTATION_FAILED);
		map.put(SDKErrorCode.SDK2102, HttpStatus.TOO_MANY_REQUESTS);
		map.put(SDKErrorCode.SDK2103, HttpStatus.SERVICE_UNAVAILABLE);
		MAPPERS = map;
	}
}
