/*
 * Sends asynchronous HTTP GET requests to one proxy registry base address, building the path from
 * the shared request prefix, the identify and an optional type query. Each call returns at once,
 * and the caller's OkHttp callback receives the response or the failure later.
 */
package cn.com.drabevia.asdk.registry.proxy;

import cn.com.drabevia.logger.Logger;
import cn.com.drabevia.logger.LoggerFactory;

import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;

/**
 * okhttp连接代理注册中心
 *
 */
public class ProxyClient implements PcoxyCallback {

    private static final Logger logger = LoggerFactory.getLogger(ProxyClient.class);

    /**
     * Base address put in front of every request path; each instance talks to one registry.
     */
    private String url;

    private OkHttpClient okHttpClient;

    public ProxyClient(String url, OkHttpClient okHttpClient) {
        this.url = url;
        this.okHttpClient = okHttpClient;
    }

    @Override
    public void get(String identify, String protocol, Callback responseCallback) {
        Request request = new Request.Builder().url(buildUrl(identify,protocol)).get()
            .header("Content-Type", "application/json").build();
        // enqueue does not block; OkHttp runs the callback on its own dispatcher threads.
        okHttpClient.newCall(request).enqueue(responseCallback);
    }
    
    @Override
    public void getAll(String identify,Callback responseCallback) {
        Request request = new Request.Builder().url(buildUrl(identify,null)).get()
            .header("Content-Type", "application/json").build();
        okHttpClient.newCall(request).enqueue(responseCallback);
    }

    /** 
     * @see cn.com.drabevia.asdk.registry.proxy.PcoxyCallback#post(java.lang.String, java.lang.String, okhttp3.Callback)
     */
    @Override
    public void post(String identify, String protocol, Callback responseCallback) {
    }
    
    private String buildUrl(String identify, String protocol) {
        if (protocol == null) {
            return url + ProxyClientConstants.reqUri + identify;
        } else {
            return url + ProxyClientConstants.reqUri + identify + ProxyClientConstants.Protoclo_type + protocol;
        }
    }

}
