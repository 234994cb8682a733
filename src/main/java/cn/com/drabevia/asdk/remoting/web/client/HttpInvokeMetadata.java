/*
 * Holds a description of a dynamic HTTP call (URL, method, ordered parameters, headers, optional
 * body and its encoding) and turns it into a Feign MethodMetadata without needing an annotated
 * interface. The MethodMetadata constructor is looked up once, by reflection, in the static block.
 * The insertion order of paramsMap decides both the {name} placeholders in the URL and the
 * argument order from getParamList, so a call must take its arguments from the same map that built
 * the metadata.
 */
package cn.com.drabevia.asdk.remoting.web.client;

import cn.com.drabevia.logger.Logger;
import cn.com.drabevia.logger.LoggerFactory;

import feign.MethodMetadata;

import java.lang.reflect.Constructor;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class HttpInvokeMetadata {

	/**
	 * setAccessible lets newInstance use this constructor even when it is not public.
	 */
	private static Constructor methodMetadataConstruct;

	private static final Logger logger = LoggerFactory.getLogger(HttpInvokeMetadata.class);

	static {
		try {
			methodMetadataConstruct = MethodMetadata.class.getDeclaredConstructor();
			methodMetadataConstruct.setAccessible(true);
		} catch (Exception e) {
			logger.error("HttpInvokeMetadata @ 获取构造器失败!", e);
		}
	}
	
	private String serviceName;
	private String scenarioName;
	/**
	 * Both versions default to "1.0.0" and are not read by toMethodMetadata or getRealInvokeUrl.
	 */
	private String serviceVersion = "1.0.0";
	private String scenarioVersion = "1.0.0";
	private String invokeUrl;
	private String method;
	private LinkedHashMap<String, Object> paramsMap;
	private LinkedHashMap<String, String> headers;
	private String encoding;
	private byte[] body;

	public LinkedHashMap<String, String> getHeaders() {
		return headers;
	}

	public void setHeaders(LinkedHashMap<String, String> headers) {
		this.headers = headers;
	}

	public String getInvokeUrl() {
		return invokeUrl;
	}

	public void setInvokeUrl(String invokeUrl) {
		this.invokeUrl = invokeUrl;
	}

	public String getMethod() {
		return method;
	}

	public void setMethod(String method) {
		this.method = method;
	}

	public LinkedHashMap<String, Object> getParamsMap() {
		return paramsMap;
	}

	public void setParamsMap(LinkedHashMap<String, Object> paramsMap) {
		this.paramsMap = paramsMap;
	}

	public byte[] getBody() {
		return body;
	}

	public void setBody(byte[] body) {
		this.body = body;
	}

	public String getEncoding() {
		return encoding;
	}

	public void setEncoding(String encoding) {
		this.encoding = encoding;
	}

	public String getServiceVersion() {
		return serviceVersion;
	}

	public void setServiceVersion(String serviceVersion) {
		this.serviceVersion = serviceVersion;
	}

	public String getScenarioVersion() {
		return scenarioVersion;
	}

	public void setScenarioVersion(String scenarioVersion) {
		this.scenarioVersion = scenarioVersion;
	}

	public String getServiceName() {
		return serviceName;
	}

	public void setServiceName(String serviceName) {
		this.serviceName = serviceName;
	}

	public String getScenarioName() {
		return scenarioName;
	}

	public void setScenarioName(String scenarioName) {
		this.scenarioName = scenarioName;
	}

	public MethodMetadata toMethodMetadata() throws Exception {
		// The config key is the placeholder URL joined to the method, for example
		// "/svc/op?a={a}&b={b}#POST", and byte[] is set as the return type, so the response comes
		// back raw.
		MethodMetadata methodMetadata = (MethodMetadata) methodMetadataConstruct.newInstance();
		// configkey
		methodMetadata.configKey(getRealInvokeUrl() + "#" + method);
		// returnType
		methodMetadata.returnType(byte[].class);
		// method & url
		methodMetadata.template().method(method);
		// The appended URL is the placeholder form, which Feign later fills from the argument
		// array.
		methodMetadata.template().append(getRealInvokeUrl());
		// Lets encoded slashes in expanded values be turned back into "/".
		methodMetadata.template().decodeSlash(true);
		int index = 0;
		// indexToName indexToEncoded
		for (Map.Entry<String, Object> paramKeyValue : paramsMap.entrySet()) {
			// Argument index i is bound to the i-th key of paramsMap and marked as not
			// pre-encoded, matching position i of getParamList; with keys a, b, index 0 is named
			// "a" and index 1 is named "b".
			List<String> names = new ArrayList<String>();
			names.add(paramKeyValue.getKey());
			methodMetadata.indexToName().put(index, names);
			methodMetadata.indexToEncoded().put(index, false);
			index ++;
		}
		//headers
		methodMetadata.template().headers(null);
		// Template headers are cleared just above, so only these entries remain, each with exactly
		// one value.
		for (Map.Entry<String, String> keyValue : headers.entrySet()) {
			methodMetadata.template().header(keyValue.getKey(), new String[]{keyValue.getValue()});
		}
		//body
		if (body != null) {
			// A body is attached only when present, and encoding must then name a charset that
			// Charset.forName accepts, or this call throws.
			methodMetadata.template().body(body, Charset.forName(encoding));			
		}
		
		return methodMetadata;
	}

	/**
	 * Builds "url?name={name}&..." in paramsMap order, for example "/svc/op" with keys a, b gives
	 * "/svc/op?a={a}&b={b}".
	 */
	public String getRealInvokeUrl() {
		StringBuilder invokeUrl = new StringBuilder(this.invokeUrl);
		invokeUrl.append("?");
		for (String param : paramsMap.keySet()) {
			invokeUrl.append(param + "={" + param + "}&");
		}
		// Drops the trailing "&"; with an empty map the removed character is the "?", so the plain
		// URL is returned.
		invokeUrl = invokeUrl.deleteCharAt(invokeUrl.length() - 1);
		return invokeUrl.toString();
	}

	/**
	 * Values come out in the same insertion order as the URL placeholders, so index i matches
	 * indexToName entry i.
	 */
	public Object[] getParamList() {
		return paramsMap.values().toArray();
	}

}
