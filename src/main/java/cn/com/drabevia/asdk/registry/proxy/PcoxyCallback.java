package cn.com.drabevia.asdk.registry.proxy;

import okhttp3.Callback;

/** 
 * 代理注册中心接口
 *
 */
public interface PcoxyCallback {
    /** 
     * 根据服务名称和服务版本获取服务在代理注册中心的状态  
     * 
     * @param identify 服务名称-->服务版本
     * @param responseCallback 回调函数
     */
    void get(String identify, String protocol,Callback responseCallback);
    
    /** 
     * 获取所有的服务在代理注册中心的状态  
     * 
     * @param identify
     * @param responseCallback 回调函数
     */
    void getAll(String identify,Callback responseCallback);
    
    /** 
     * 注册或注销服务到代理注册中心
     * 
     * @param identify 服务名称-->服务版本 
     * @param responseCallback 回调函数
     */
    void post(String identify, String protocol, Callback responseCallback);
}
