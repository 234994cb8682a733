/*
 * Allows or rejects a provider-side call using a consumer relation switch that is configured for
 * each target service and version. doInvoke reads the switch and passes the call straight on when
 * the switch is missing or unusable. Otherwise preCheck requires the consumer's three attachments.
 * Then either doWhiteList or doBlackList looks up the configured relation map with the wildcard
 * keys from keys() and confirms each hit with isRelationMatch. A denied call fails with SDK1560,
 * and an allowed one goes on to the invoker.
 */
package cn.com.drabevia.asdk.remoting.filter;

import cn.com.drabevia.asdk.common.annotation.Activate;
import cn.com.drabevia.asdk.common.exception.RemotingException;
import cn.com.drabevia.asdk.common.exception.SDKErrorCode;
import cn.com.drabevia.asdk.common.util.StringUtils;
import cn.com.drabevia.asdk.core.IDataManager;
import cn.com.drabevia.asdk.core.configuration.bean.ConsumerRelation;
import cn.com.drabevia.asdk.core.configuration.bean.ConsumerRelationSwitch;
import cn.com.drabevia.asdk.core.remoting.IContext;
import cn.com.drabevia.asdk.core.remoting.Invocation;
import cn.com.drabevia.asdk.core.remoting.Invoker;
import cn.com.drabevia.asdk.core.remoting.Result;

import java.util.Map;

@Activate(type = "provider", order = 0)
public class ConsumerRelationFilter extends ManagerFilter {


    @Override
    protected <T extends IContext> Result doInvoke(Invoker<?, T> invoker, Invocation invocation, T ctx, IDataManager dataManager)
            throws RemotingException {
        // The switch is looked up by the called service and version, so each provided service
        // version can turn the check on and choose its list mode separately.
        ConsumerRelationSwitch relationSwitch = dataManager.getConsumerRelationSwitch(invocation.getService(),
                invocation.getVersion());
        if (relationSwitch == null || !relationSwitch.isUsable()){
            // 关闭状态
            return invoker.invoke(invocation, ctx);
        }

        // 校验消费者携带的附件是否完整
        preCheck(invocation);

        // 根据消费者黑白名单进行消费者关系的校验
        boolean callable;
        // isWhite selects the mode: in white mode a consumer passes only if an entry matches, and
        // in black mode it passes unless one matches.
        if (relationSwitch.isWhite()){
            callable = doWhiteList(invoker, invocation, ctx, dataManager);
        }else {
            callable = doBlackList(invoker, invocation, ctx, dataManager);
        }

        // The trace is recorded whether the call is then allowed or denied.
        ctx.addTrace("consumerRelation");
        if (callable){
            return invoker.invoke(invocation, ctx);
        }
        // The denial message reports the called service and version from the invocation and the
        // system code from the invoker's URI, not the consumer attachments.
        String consumerService = invocation.getService();
        String consumerVersion = invocation.getVersion();
        String systemcode = invoker.getURI().getSystemCode();
        throw new RemotingException(SDKErrorCode.SDK1560,
                String.format("Access Denied(service=%s, version=%s, system=%s)", consumerService, consumerVersion, systemcode));
    }

    /**
     * Rejects the call with SDK1560 before any list is read unless the consumer service, version
     * and system code attachments are all non-empty, so the list keys are always built from real
     * values.
     */
    private void preCheck(Invocation invocation) throws RemotingException {
        String consumerService = invocation.getAttachment("__c_service__");
        String consumerVersion = invocation.getAttachment("__c_version__");
        String systemcode = invocation.getAttachment("__c_systemcode__");
        if (StringUtils.isEmpty(consumerService) || StringUtils.isEmpty(consumerVersion) || StringUtils.isEmpty(systemcode)){
            throw new RemotingException(SDKErrorCode.SDK1560, "consumer attachment is Incomplete");
        }
    }

    /**
     * Returns false on the first usable entry that matches the consumer, and true otherwise,
     * including when the list is null or empty.
     */
    private <T extends IContext> boolean doBlackList(Invoker<?, T> invoker, Invocation invocation, T ctx, IDataManager dataManager) {
        Map<String, ConsumerRelation> relations = dataManager.getConsumerRelationBlackList(invocation.getService(), invocation.getVersion());
        String consumerService = invocation.getAttachment("__c_service__");
        String consumerVersion = invocation.getAttachment("__c_version__");
        String systemcode = invocation.getAttachment("__c_systemcode__");
        if (relations == null || relations.isEmpty()){
            // 黑名单是空，校验也是通过的
            if (logger.isDebugEnabled()){
                logger.debug(String.format("黑名单校验通过。系统码:%s,服务码:%s, 服务版本:%s", systemcode, consumerService, consumerVersion));
            }
            return true;
        }
        // Unusable or mismatched entries are skipped, so a broader key later in the order can
        // still deny the call.
        for (String key : keys(systemcode, consumerService, consumerVersion)) {
            ConsumerRelation relation = relations.get(key);
            if (relation != null && relation.isUsable()
                    && isRelationMatch(consumerService, consumerVersion, systemcode, relation)) {
                if (logger.isInfoEnabled()) {
                    logger.info(String.format("黑名单校验失败，该消费者在黑名单中。系统码:%s, 服务码:%s, 服务版本:%s", systemcode, consumerService, consumerVersion));
                }
                return false;
            }
        }
        // 反馈通过
        if (logger.isDebugEnabled()) {
            logger.debug(String.format("黑名单校验通过。系统码:%s,服务码:%s, 服务版本:%s", systemcode, consumerService, consumerVersion));
        }
        return true;
    }

    private String[] keys(String systemcode, String consumerService, String consumerVersion) {
        return new String[]{systemcode + "/" + consumerService + "/" + consumerVersion, systemcode + "/" + consumerService + "/*",
                            systemcode + "/*/" + consumerVersion, "*/" + consumerService + "/" + consumerVersion, systemcode + "/*/*",
                            "*/" + consumerService + "/*", "*/*/" + consumerVersion, "*/*/*"};
    }

    /**
     * Checks the entry's own fields against the consumer: only the system code treats "*" or empty
     * as any value, while service code and version match anything only when empty and are
     * otherwise compared exactly.
     */
    private boolean isRelationMatch(String consumerService, String consumerVersion, String consumerSystemCode, ConsumerRelation relation) {
        String systemCode = relation.getSystemCode();
        // systemCode为空或为*时视为匹配；systemCode不匹配，直接返回false
        if (systemCode != null && !systemCode.isEmpty() && !"*".equals(systemCode)
                && !systemCode.equals(consumerSystemCode)) {
            return false;
        }
        // systemCode和serviceCode都匹配，并且serviceVersion为空
        // systemCode匹配，serviceCode为空
        String serviceCode = relation.getServiceCode();
        String serviceVersion = relation.getServiceVersion();
        if (serviceCode == null || serviceCode.isEmpty())
            return true;
        if (!serviceCode.equals(consumerService)) {
            return false;
        }
        // 处理有版本号的状态
        if (serviceVersion == null || serviceVersion.isEmpty()){
            return true;
        }
        return serviceVersion.equals(consumerVersion);
    }

    /**
     * Mirrors the blacklist: a null or empty list, or no usable matching entry, denies, and the
     * first usable match allows.
     */
    private <T extends IContext> boolean doWhiteList(Invoker<?, T> invoker, Invocation invocation, T ctx, IDataManager dataManager) {
        Map<String, ConsumerRelation> relations = dataManager.getConsumerRelationWhiteList(invocation.getService(), invocation.getVersion());
        String consumerService = invocation.getAttachment("__c_service__");
        String consumerVersion = invocation.getAttachment("__c_version__");
        String systemcode = invocation.getAttachment("__c_systemcode__");
        if (relations == null || relations.isEmpty()){
            // 白名单是空，校验也是不通过的
            if (logger.isInfoEnabled()){
                logger.info(String.format("白名单校验失败。系统码:%s，服务码:%s, 服务版本:%s", systemcode, consumerService, consumerVersion));
            }
            return false;
        }
        for (String key : keys(systemcode, consumerService, consumerVersion)) {
            ConsumerRelation relation = relations.get(key);
            if (relation != null && relation.isUsable()
                    && isRelationMatch(consumerService, consumerVersion, systemcode, relation)) {
                if (logger.isDebugEnabled()) {
                    logger.debug(String.format("白名单校验通过，该消费者在白名单中。系统码:%s, 服务码:%s, 服务版本:%s", systemcode, consumerService, consumerVersion));
                }
                return true;
            }
        }
        // 反馈不通过
        if (logger.isInfoEnabled()) {
            logger.info(String.format("白名单校验失败。系统码:%s，服务码:%s, 服务版本:%s", systemcode, consumerService, consumerVersion));
        }
        return false;
    }
}
