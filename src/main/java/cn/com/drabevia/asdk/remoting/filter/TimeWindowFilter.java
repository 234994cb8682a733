/*
 * Gates consumer calls by a cron-style time window set on the scenario. doInvoke builds a
 * service/version/scenario/version key, fetches the Scenarios from the data manager and reads its
 * timewindow property. If the current time does not satisfy the expression, it logs the next valid
 * time and throws RemotingException. A missing scenario, an empty property or an unparseable
 * expression lets the call proceed.
 */
package cn.com.drabevia.asdk.remoting.filter;

import cn.com.drabevia.asdk.common.annotation.Activate;
import cn.com.drabevia.asdk.common.exception.RemotingException;
import cn.com.drabevia.asdk.common.util.CronExpressionUtil;
import cn.com.drabevia.asdk.core.IDataManager;
import cn.com.drabevia.asdk.core.configuration.bean.Scenarios;
import cn.com.drabevia.asdk.core.remoting.IContext;
import cn.com.drabevia.asdk.core.remoting.Invocation;
import cn.com.drabevia.asdk.core.remoting.Invoker;
import cn.com.drabevia.asdk.core.remoting.Result;
import cn.com.drabevia.logger.Logger;
import cn.com.drabevia.logger.LoggerFactory;

import java.text.ParseException;
import java.util.Date;
import java.util.Map;

@Activate(type = "consumer", order = Integer.MAX_VALUE)
public class TimeWindowFilter extends ManagerFilter {
    private static final Logger logger = LoggerFactory.getLogger(TimeWindowFilter.class);
    private static final String TIME_WINDOW = "timewindow";

    @Override
    public <T extends IContext> Result doInvoke(Invoker<?, T> invoker, Invocation invocation, T ctx, IDataManager dataManager) throws RemotingException {
        String service = invocation.getService();
        String serviceVersion = invocation.getVersion();
        String method = invocation.getScenario();
        String methodVersion = invocation.getScenarioVersion();
        // Example: service "acct", version "1.0", scenario "query" and scenario version "2" give
        // the key "acct/1.0/query/2"; a null part becomes the text "null".
        String scenariosKey = service + '/' + serviceVersion + '/' + method + '/' + methodVersion;
        Scenarios scenarios = dataManager.getScenarios(scenariosKey);
        if (null == scenarios) {
            if (logger.isDebugEnabled()) {
                logger.debug("时间窗过滤器 @ 未找到场景对象");
            }
            return invoker.invoke(invocation, ctx);
        }

        Map<String, String> propertiesMap = scenarios.getProperties();
        String timeWindow = propertiesMap.get(TIME_WINDOW);
        if (null != timeWindow && timeWindow.length() > 0) {

            try {
                CronExpressionUtil cron = new CronExpressionUtil(timeWindow);
                // The expression is checked against the current time; a false result rejects the
                // call with the scenario key in the message.
                boolean satisfiedFlag = cron.isSatisfiedBy(new Date());
                if (!satisfiedFlag) {
                    if (logger.isErrorEnabled()) {
                        logger.error("时间窗过滤器 @ 时间窗 = " + timeWindow);
                        logger.error("时间窗过滤器 @ 当前不可用，下次可用时间: " + cron.getNextValidTimeAfter(new Date()));
                    }
                    throw new RemotingException(scenariosKey + "当前不可用");
                } else {
                    if (logger.isDebugEnabled()) {
                        logger.debug("时间窗过滤器 @ 服务有效期可用");
                    }
                }
            } catch (ParseException e) {
                // A malformed expression is only logged, and the call falls through to invoke, so
                // the window is not enforced.
                if (logger.isErrorEnabled()) {
                    logger.error("时间窗过滤器 @ 时间表达式[" + timeWindow + "]不正确: " + e.getMessage(), e);
                }
            }
        } else {
            if (logger.isDebugEnabled()) {
                logger.debug("时间窗过滤器 @ 未开启时间窗控制");
            }
        }
        return invoker.invoke(invocation, ctx);
    }
}
