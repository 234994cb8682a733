/*
 * Flow rule that always routes a call to the caller's current version, so traffic is never split.
 */
package cn.com.drabevia.asdk.remoting.protocol.invoker.consumer.gray.rule;

import cn.com.drabevia.asdk.core.remoting.grayscale.FlowRule;

/**
 *  没有灰度，链接编排的地址使用当前请求的版本
 **/
public class DefaultGrayRule implements FlowRule {
    @Override
    public String getVersion(String currentVersion) {
        // 不开启蓝绿
        return currentVersion;
    }
}
