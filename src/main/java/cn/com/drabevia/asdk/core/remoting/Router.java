package cn.com.drabevia.asdk.core.remoting;

import cn.com.drabevia.asdk.common.URI;
import cn.com.drabevia.asdk.common.exception.RemotingException;

import java.util.List;

/**
 * 路由
 */
public interface Router extends Comparable<Router> {

    /**
     * 得到URL
     *
     * @return url
     */
    URI getURI();

    /**
     * 表单URL列表按指定策略进行选择URL集合
     *
     * @param urls       列表
     * @param invocation 远程过程调用对象
     * @return url
     * @throws RemotingException
     */
    <T> List<URI> route(List<URI> urls, Invocation invocation) throws RemotingException;

}
