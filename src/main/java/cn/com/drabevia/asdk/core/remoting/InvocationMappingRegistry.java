package cn.com.drabevia.asdk.core.remoting;

import cn.com.drabevia.asdk.common.annotation.SPI;

/**
 * 消息注册字典,通过方法上配置的 Service、ServiceVersion、Scenario、ScenarioVersion 等来进行注册
 */
@SPI(singleton = true, value = "default")
public interface InvocationMappingRegistry {

    /**
     * 通过 配置找到调用的方法
     *
     * @param service         服务
     * @param version         版本号
     * @param scenario        场景号
     * @param scenarioVersion 场景版本
     * @return Metadata
     * @throws NoSuchMethodException 如果没有找到，抛出异常
     */
    InvocationMetadata lookup(String service, String version, String scenario, String scenarioVersion) throws NoSuchMethodException;

    /**
     * 注册
     *
     * @param invocationMetadata 调用元数据
     */
    void registerMapping(InvocationMetadata invocationMetadata);
}
