/*
 * Turns a registry's JSON reply into a map from service identify to provider URIs. decodeData
 * parses the text with Gson into ResponseInfo. decodeResponseInfo takes that object's data section
 * and keys the result by the service and version identify. It keeps a provider URI only for
 * instances whose alive value equals "true". main prints the parsed form of a sample reply.
 */
package cn.com.drabevia.asdk.registry.proxy.utils;

import cn.com.drabevia.asdk.common.URI;
import cn.com.drabevia.asdk.common.registry.Identifys;
import cn.com.drabevia.asdk.registry.proxy.model.DataInfo;
import cn.com.drabevia.asdk.registry.proxy.model.InstanceInfo;
import cn.com.drabevia.asdk.registry.proxy.model.ResponseInfo;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class ResponseUtils {
	
	
	/**
	 * response to bean for collect
	 */
	public static ResponseInfo decodeData(String response) {
		Gson gson = new Gson();
		// The anonymous TypeToken subclass supplies the target type to Gson.
		ResponseInfo responseInfo = gson.fromJson(response, new TypeToken<ResponseInfo>() {
		}.getType());

		return responseInfo;
	}
	
	/**
	 * decode json and collect URL bo
	 */
	public static Map<String,Set<URI>> decodeResponseInfo(ResponseInfo responseInfo){
		
		Map<String, Set<URI>> uris = new HashMap<String, Set<URI>>();
		
		DataInfo dataInfo = responseInfo.getDataInfo();
		// Missing data gives null, not an empty map, so callers must check for null. A service
		// without instances gets an empty set, which replaces the instances it had.
		if(dataInfo==null){
			return null;
		}
		// Only one service is read per response, so a non-null result always holds exactly one
		// entry.
		String key = Identifys.toEurekaIdentify(dataInfo.getService(), dataInfo.getVersion());
		Set<URI> uriSet = new HashSet<URI>();
		for(InstanceInfo instanceInfo:dataInfo.getInstances() == null ? new HashSet<InstanceInfo>() : dataInfo.getInstances()){
			// The alive flag is compared as the string "true"; any other value drops the instance.
			if(instanceInfo.getAlive().equals("true")){
				// Each kept instance becomes a URI with role "provider", carrying its protocol,
				// host, port and metadata.
				URI uri = new URI("provider", instanceInfo.getProtocol(),
						instanceInfo.getHost(), Integer.valueOf(instanceInfo.getPort()), instanceInfo.getMetas());
				uriSet.add(uri);
			}
		}
		uris.put(key, uriSet);
		
		return uris;
	}

	public static void main(String[] args) {
		String msg = new String("{\"data\":{\"service\":\"friendly\",\"version\":\"1.0.0\",\"type\":\"http\",\"instances\":[{\"metas\":{\"test\":\"test\"},\"protocol\":\"http\",\"host\":\"192.168.28.2\",\"port\":9980,\"alive\":true},{\"metas\":{\"test\":\"test\"},\"protocol\":\"abus\",\"host\":\"192.168.28.1\",\"port\":9999,\"alive\":true}]},\"code\":\"0000\",\"msg\":\"success\"}\n");
		System.out.println(decodeData(msg));
	}
}
