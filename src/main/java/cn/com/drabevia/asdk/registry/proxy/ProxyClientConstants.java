/*
 * Values shared by the proxy registry client: timeouts and refresh period, request path pieces,
 * and the response code taken as success.
 */
package cn.com.drabevia.asdk.registry.proxy;

public interface ProxyClientConstants {
    int SESSION_TIMEOUT = 60000;
    
    int REFRESH_TIME = 30000;
    
    String reqUri = "/agree/reg/";
    
    String Protoclo_type = "?type=";

    String Request_GET = "GET";

    String Request_POST = "POST";
    
    String SUCCESS_TYPE = "0000";
    
    String SERVICE_ALIVE = "true";
    
    String PROVIDER = "provider";
}
