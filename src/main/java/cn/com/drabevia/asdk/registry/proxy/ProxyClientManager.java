/*
 * Sends lookups to several proxy registry addresses in rotation and feeds successful answers into
 * a ProxyDiscovery cache. The constructor splits a comma-separated address list. Init builds one
 * shared OkHttp client and one ProxyClient per address, so no request may be sent before init.
 * Each request is tagged with a fresh UUID, and CallbackListener uses it to report success or
 * failure through CallbackFuture's static methods. buildRequest waits for that result, while the
 * async variants return once the call is queued.
 */
package cn.com.drabevia.asdk.registry.proxy;

import cn.com.drabevia.asdk.common.lifecycle.DefaultLifecycle;
import cn.com.drabevia.asdk.common.lifecycle.LifecycleException;
import cn.com.drabevia.asdk.core.registry.DiscoveryClient;
import cn.com.drabevia.asdk.registry.proxy.balance.RollCycleBalance;
import cn.com.drabevia.asdk.registry.proxy.exception.ProxyRegisrtyException;
import cn.com.drabevia.asdk.registry.proxy.future.CallbackFuture;
import cn.com.drabevia.asdk.registry.proxy.model.ResponseInfo;
import cn.com.drabevia.asdk.registry.proxy.ssl.SSLHelper;
import cn.com.drabevia.asdk.registry.proxy.utils.ResponseUtils;
import cn.com.drabevia.logger.Logger;
import cn.com.drabevia.logger.LoggerFactory;

import java.io.IOException;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Response;

/**
 * okhttp 连接某台代理注册中心器
 *
 */
public class ProxyClientManager extends DefaultLifecycle {

    private static final Logger logger = LoggerFactory.getLogger(ProxyClientManager.class);

    /**
     * Holds one client per address, in urls order, so the index from rollCycleBalance selects an
     * address. It stays empty until initInternal runs.
     */
    private List<PcoxyCallback> proxyCallbacks = new CopyOnWriteArrayList<PcoxyCallback>();

    private String[] urls;

    private RollCycleBalance rollCycleBalance;
    
    private OkHttpClient okHttpClient;

    private ProxyDiscovery discoveryClient;
    
    /**
     * Read only when initInternal builds the HTTP client, so changing it after init does not alter
     * that client.
     */
    private volatile boolean isSslUsable = false;

    public ProxyClientManager(String url, DiscoveryClient client) throws LifecycleException {
        this.urls = url.split(",");
        if(this.urls.length <= 0) {
            throw new LifecycleException("The Registry url is null!!");
        }
        // The caller must pass a ProxyDiscovery; CallbackListener later calls refreshNow on it.
        this.discoveryClient = (ProxyDiscovery)client;
        // Sized by the address count; chooseKey results serve as indexes into proxyCallbacks,
        // which holds one client per address.
        this.rollCycleBalance = new RollCycleBalance(this.urls.length);
    }

    /**
     * 初始化连接
     * @throws LifecycleException
     */
    @Override
    protected void initInternal() throws LifecycleException {
        super.initInternal();
        // The SSL flag must be set before init, as ProxyDiscovery does. Every ProxyClient shares
        // this one client and its connection pool.
        okHttpClient = SSLHelper.builder(isSslUsable).build();
        for (String obtainUrl : this.urls) {
            proxyCallbacks.add(new ProxyClient(obtainUrl, okHttpClient));
        }
    }
    
    @Override
    protected void startInternal() throws LifecycleException {
        super.startInternal();
    }
    
    /**
     * 释放资源
     * @throws LifecycleException
     */
    @Override
    protected void destroyInternal() throws LifecycleException {
        super.destroyInternal();
        if (okHttpClient != null) {
            okHttpClient.connectionPool().evictAll();
        }
    }
    
    /**
     * Synchronous lookup: it queues the GET, then waits on the future created with the same uuid
     * until CallbackListener reports. On success the discovery cache is already updated at that
     * point. Failures and interruption are logged, not thrown, so callers read the cache in either
     * case.
     */
    public void buildRequest(String indentify, String protocol) {
        CallbackListener callbackListener;
        String uuid = UUID.randomUUID().toString();
        callbackListener = new CallbackListener(uuid);
        CallbackFuture callbackFuture = new CallbackFuture(uuid, ProxyClientConstants.SESSION_TIMEOUT);
        proxyCallbacks.get(rollCycleBalance.chooseKey()).get(indentify, protocol, callbackListener);
        try {
            callbackFuture.get();
        } catch (InterruptedException e) {
            // Catching InterruptedException clears the thread's interrupt flag, so it is set again
            // here for callers to see.
            Thread.currentThread().interrupt();
            logger.error("refresh url from proxy registry is interrupted", e);
        } catch (ExecutionException e) {
            logger.error("refresh url from proxy registry failed", e);
        } 
    }
    
    /**
     * Fire-and-forget refresh for one identify: the future is not kept, and the result reaches the
     * cache only through CallbackListener.
     */
    public void buildAllRequestAsync(String indentify) {
        CallbackListener callbackListener;
        String uuid = UUID.randomUUID().toString();
        callbackListener = new CallbackListener(uuid);
        new CallbackFuture(uuid, ProxyClientConstants.SESSION_TIMEOUT);
        proxyCallbacks.get(rollCycleBalance.chooseKey()).getAll(indentify, callbackListener);
    }
    
    public void buildRequestAsync(String indentify, String protocol, String uuid, Callback callback) {
        new CallbackFuture(uuid, ProxyClientConstants.SESSION_TIMEOUT);
        proxyCallbacks.get(rollCycleBalance.chooseKey()).get(indentify, protocol, callback);
    }
    
    public void setSslUsable(boolean isSslUsable) {
        this.isSslUsable = isSslUsable;
    }

    /**
     * Completes the request tagged with uuid through CallbackFuture and, when the code shows
     * success, pushes the decoded URIs into the discovery cache.
     */
    class CallbackListener implements okhttp3.Callback {
        private String uuid;

        CallbackListener(String uuid) {
            this.uuid = uuid;
        }
        @Override
        public void onFailure(Call call, IOException e) {
            logger.error("refresh url from proxy registry with error :" + e.getMessage(), e.getCause());
            CallbackFuture.exceptionCaught(this.uuid, e);
        }

        @Override
        public void onResponse(Call call, Response response) throws IOException {
            String responseMsg = null;
            try {
                responseMsg = response.body().string();
                logger.debug("refresh url from proxy registry is:[" + responseMsg + "]");
                ResponseInfo responseInfo = ResponseUtils.decodeData(responseMsg);
                if (responseInfo == null) {
                    logger.error("refresh url from proxy registry is null!!");
                    // A body that decodes to nothing still completes the request normally, and the
                    // cache is left unchanged.
                    CallbackFuture.responseReceived(uuid, response);
                    return;
                }
                if (responseInfo.getCode().equals(ProxyClientConstants.SUCCESS_TYPE)) {
                    // The cache is refreshed before the future completes, so a thread waiting in
                    // buildRequest sees the new entries when it resumes.
                    discoveryClient.refreshNow(ResponseUtils.decodeResponseInfo(responseInfo));
                    logger.debug("refresh url from proxy registry is suceessful!");
                    CallbackFuture.responseReceived(uuid, response);
                } else {
                    logger.error("refresh url from proxy registry is error with code:[" + responseInfo.getCode()
                                                                      + "], errorMsg:[" + responseInfo.getMsg() + "].");
                    CallbackFuture.exceptionCaught(uuid, new ProxyRegisrtyException(
                                                                                  "code:[" + responseInfo.getCode()
                                                                                  + "], errorMsg:["
                                                                                  + responseInfo.getMsg() + "]"));
                }
            } catch (Exception e) {
                // An exception from reading, decoding or refreshing is logged with the raw body
                // and fails the request instead of leaving onResponse.
                logger.warn(responseMsg, e);
                CallbackFuture.exceptionCaught(uuid, e);
            }
        }

    }

}
