/*
 * Measures provider-side and consumer-side calls and reports one data map per call to a monitor.
 * doInvoke works out an on/off switch from the global, system and scenario monitor settings. When
 * monitoring is on, it times the call, keeps a per-scenario in-flight counter in concurrents, and
 * hands the result to collect. That hand-off happens at once for plain results, or from a
 * completion listener for an AsyncResult. collect builds the map from the invocation, the URI, the
 * result and the side's context buffers, merges the configured field lists in global, system,
 * scenario order, and sends the map through a monitor taken from monitorFactory.
 */
package cn.com.drabevia.asdk.remoting.filter;

import cn.com.drabevia.asdk.common.ServiceLoader;
import cn.com.drabevia.asdk.common.URI;
import cn.com.drabevia.asdk.common.annotation.Activate;
import cn.com.drabevia.asdk.common.exception.RemotingException;
import cn.com.drabevia.asdk.common.future.IFuture;
import cn.com.drabevia.asdk.common.future.IFutureListener;
import cn.com.drabevia.asdk.common.support.AttributeKey;
import cn.com.drabevia.asdk.common.support.FixedParameters;
import cn.com.drabevia.asdk.core.IDataManager;
import cn.com.drabevia.asdk.core.configuration.bean.MonitorBean;
import cn.com.drabevia.asdk.core.remoting.IContext;
import cn.com.drabevia.asdk.core.remoting.Invocation;
import cn.com.drabevia.asdk.core.remoting.Invoker;
import cn.com.drabevia.asdk.core.remoting.MessageFactory;
import cn.com.drabevia.asdk.core.remoting.Result;
import cn.com.drabevia.asdk.core.remoting.result.AsyncResult;
import cn.com.drabevia.asdk.monitor.aim.Monitor;
import cn.com.drabevia.asdk.monitor.aim.MonitorFactory;
import cn.com.drabevia.asdk.remoting.ConsumerContext;
import cn.com.drabevia.asdk.remoting.ProviderContext;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicInteger;

@Activate(type = {"provider", "consumer"})
public class MonitorFilter extends ManagerFilter {

    // Fixed-parameter key whose value selects the MonitorFactory implementation on the next lines.
    private static final AttributeKey<String> ATTR_ESB_MONITOR_TYPE = AttributeKey.valueOf("esb_monitor");
    // SimpleDateFormat is not thread-safe, so each thread formats consumer timestamps with its own
    // instance.
    private static ThreadLocal<SimpleDateFormat> sdf = new ThreadLocal<SimpleDateFormat>() {
        protected SimpleDateFormat initialValue() {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
        }
    };

    // Resolved once per filter instance, by looking up the adaptive MonitorFactory with the
    // esb_monitor fixed parameter and "true" passed as the default value.
    private MonitorFactory monitorFactory = ServiceLoader.getServiceLoader(MonitorFactory.class).getAdaptiveService(FixedParameters.parameter().get(ATTR_ESB_MONITOR_TYPE,"true"));
    // Attachment name that getEsbSN reads for the reported serial number.
    private static final String GLOBAL_ESBID = "globalEsbID";
    // In-flight counters keyed service/version/scenario/scenarioVersion and shared by all threads
    // using this filter; this class never removes entries.
    private final ConcurrentMap<String, AtomicInteger> concurrents = new ConcurrentHashMap<String, AtomicInteger>();

    @Override
    public <T extends IContext> Result doInvoke(Invoker<?, T> invoker, Invocation invocation, T ctx, IDataManager dataManager)
            throws RemotingException {
        /**
         *  获取ProviderContext
         *  获取ConsumerContext
         */
        ProviderContext providerContext = ProviderContext.getContext();
        // Both contexts are captured here on the calling thread, so an async completion listener
        // later reads these same objects.
        ConsumerContext consumerContext = ConsumerContext.getContext();

        URI uri = invoker.getURI();
        Boolean globleOnOff = null;
        boolean onOff = false;
        MonitorBean globalMonitor = dataManager.getGlobalMonitor();
        // When no global monitor exists, the switch is forced off without looking up the system or
        // scenario monitors.
        if (globalMonitor != null) {
            globleOnOff = globalMonitor.isUseable();
        } else {
            globleOnOff = Boolean.FALSE;
        }

        Boolean systemOnOff = null;
        Boolean serviceOnOff = null;
        MonitorBean systemMonitor = null;
        MonitorBean serviceMonitor = null;
        // 先判断全局标准
        if (!globleOnOff) {
            onOff = false;
        } else {
            // 再判断系统
            systemMonitor = dataManager.getSystemMonitor(uri.getSystemCode());
            if (systemMonitor != null) {
                systemOnOff = systemMonitor.isUseable();
            }
            // 再判断服务
            serviceMonitor = dataManager.getScenarioMonitor(invocation.getService(), invocation.getVersion(), invocation.getScenario(), invocation.getScenarioVersion());
            if (serviceMonitor != null) {
                serviceOnOff = serviceMonitor.isUseable();
            }
            // 未配置系统监控时沿用全局开关
            if (systemOnOff == null) {
                systemOnOff = globleOnOff;
            }
            // 未配置场景监控时沿用系统开关
            if (serviceOnOff == null) {
                serviceOnOff = systemOnOff;
            }
            // The most specific configured setting wins. With global on, system off and no
            // scenario monitor, the switch is off. With global on, system off and scenario on, it
            // is on. With nothing configured below global, it follows the global setting.
            onOff = serviceOnOff;
        }

        if (onOff) {
            final long start = System.currentTimeMillis();
            // Incremented before invoking so that this call counts toward the concurrent value
            // that collect reports.
            getConcurrent(invocation).incrementAndGet();
            boolean async = false;
            try {
                Result result = invoker.invoke(invocation, ctx);
                if (result instanceof AsyncResult) {
                    // Marks the decrement as owned by the listener, so the finally block skips it
                    // and the counter covers the call until the future completes.
                    async = true;
                    // Final copies are needed because systemMonitor and serviceMonitor are
                    // reassigned above and so cannot be captured by the anonymous listener.
                    final MonitorBean _systemMonitor = systemMonitor;
                    final MonitorBean _serviceMonitor = serviceMonitor;
                    ((AsyncResult) result).addListener(new IFutureListener() {
                        @Override
                        public void operationCompleted(IFuture future) throws Exception {
                            getConcurrent(invocation).decrementAndGet();
                            // Runs on completion, possibly on another thread. The decrement comes
                            // first here, so the reported concurrent value excludes this call.
                            collect(invoker, invocation, result, start, ctx, globalMonitor, _systemMonitor,
                                    _serviceMonitor, dataManager, providerContext, consumerContext);
                        }
                    });
                } else {
                    // For a plain result, collect runs before the finally decrement, so the
                    // reported concurrent value includes this call.
                    collect(invoker, invocation, result, start, ctx, globalMonitor, systemMonitor,
                            serviceMonitor, dataManager, providerContext, consumerContext);
                }
                return result;
            } catch (Exception e) {
                // A failed result carrying the context UUID is built so the failure is still
                // reported. The original exception is then rethrown wrapped.
                Result result = MessageFactory.Helper.createFailed(ctx.getUUID(), e);
                collect(invoker, invocation, result, start, ctx, globalMonitor, systemMonitor,
                        serviceMonitor, dataManager, providerContext, consumerContext);
                throw new RemotingException(e);
            } finally {
                // The counter is decremented exactly once for plain results and for failures.
                if (!async) {
                    getConcurrent(invocation).decrementAndGet();
                }
            }
        } else {
            // With monitoring off, there is no timing, no counter change and no report.
            return invoker.invoke(invocation, ctx);
        }
    }

    private <T extends IContext> void collect(Invoker<?, T> invoker, Invocation invocation, Result result,
                                              long start, T ctx, MonitorBean globalMonitor, MonitorBean systemMonitor, MonitorBean serviceMonitor,
                                              IDataManager dataManager, ProviderContext providerContext, ConsumerContext consumerContext) {
        try {
            // A missing result counts as an error; this flag drives reqstatus and reqresult.
            boolean error = result == null || result.hasException();
            // 上报AIM数据
            long collectStart = 0l;
            if (logger.isDebugEnabled()) {
                logger.debug("SDK-AIM:Collecting!");
                collectStart = System.currentTimeMillis();
            }

            URI uri = invoker.getURI();
            Map<String, Object> data = new HashMap<String, Object>();
            // Milliseconds since doInvoke's start; for async results this includes the wait for
            // completion.
            String elapsed = Long.toString(System.currentTimeMillis() - start);
            int concurrent = getConcurrent(invocation).get();
            String application = invoker.getURI().getSystemCode();
            String service = invocation.getService();
            String version = invocation.getVersion();
            String scenariosCode = invocation.getScenario();
            String scenariosVesion = invocation.getScenarioVersion();

            // 通用字段数据
            data.put("esbip",uri.getHost());
            data.put("esbsn",getEsbSN(providerContext,consumerContext,invocation,uri.getProtocol()));
            // The consumer side reports the responding system from __systemcode__, and the
            // provider side reports the requesting system from __c_systemcode__.
            if("consumer".equals(uri.getProtocol())){
                data.put("rspapp",invocation.getAttachment("__systemcode__"));
            } else {
                data.put("reqapp",invocation.getAttachment("__c_systemcode__"));
            }
            data.put("svcname",service);
            data.put("version",version);
            data.put("svcscene",scenariosCode);
            data.put("svcver",scenariosVesion);
            if(result!=null){
                // errorcode is the result's event type name, or FAILURE when there is no result.
                data.put("errorcode",result.getEventType().name());
            } else {
                data.put("errorcode","FAILURE");
            }
            data.put("reqrcvtime",elapsed);
            data.put("concurrent",concurrent);
            data.put("application",application);

            if("consumer".equals(uri.getProtocol())){
                // Consumer-only response fields. rsprcvtime and rspsndtime share one formatted
                // timestamp, and rsptrdtime repeats the elapsed milliseconds.
                String date = sdf.get().format(new Date());
                data.put("rsprcvtime",date);
                data.put("rspsndtime",date);
                data.put("rsptrdtime",elapsed);
                data.put("cSendToClient",getValue((result !=null ? result.getValue() : null)));
                data.put("reqstatus",(error?"fail":"succ"));
                data.put("reqresult",(error?"失败":"成功"));
            }
            if(logger.isDebugEnabled()){
                if("consumer".equals(uri.getProtocol())){
                    logger.debug("监控过滤器 @ C端应用缓存数据="+consumerContext.getAppDataBuf());
                } else {
                    logger.debug("监控过滤器 @ P端应用缓存数据="+providerContext.getAppDataBuf());
                }
            }
            /**
             * 1、最外层，全局字段
             */
            Map<String, String> globeMap = dataManager.getGlobalMonitor().getParaments();
            String globeMapField = globeMap.get("field");
            if(logger.isDebugEnabled()){
                logger.debug("监控过滤器 @ 全局推送字段="+globeMapField);
            }
            if(globeMapField!=null){
                Map<String, String> globeMapTmp = formatField(globeMapField);
                Set<Map.Entry<String, String>> entries = globeMapTmp.entrySet();
                Object appData = null;
                for(Map.Entry<String,String> entry : entries){
                    appData = null;
                    if("consumer".equals(uri.getProtocol())){
                        appData = consumerContext.getAppDataBuf(entry.getKey());
                    } else {
                        appData = providerContext.getAppDataBuf(entry.getKey());
                    }
                    // A value from the side's app data buffer beats the default in parentheses.
                    // For field "branch(001)", buffer branch=002 yields 002 and an empty buffer
                    // yields 001. A bare "branch" with an empty buffer adds nothing.
                    if(appData!=null){
                        data.put(entry.getKey(),appData);
                    } else {
                        if(entry.getValue()!=null) {
                            data.put(entry.getKey(), entry.getValue());
                        }
                    }
                }
            }
            /**
             * 2、系统字段
             */
            Map<String, String> systemMap = (Map) uri.getSubscribes().get(this.systemMonitorKey(uri));
            String systemMapField = null;
            if(systemMap!=null){
                systemMapField = systemMap.get("field");
            }
            if(logger.isDebugEnabled()){
                logger.debug("监控过滤器 @ 系统推送字段="+systemMapField);
            }
            if(systemMapField!=null) {
                Map<String, String> systemMapTmp = formatField(systemMapField);
                Set<Map.Entry<String, String>> entries = systemMapTmp.entrySet();
                Object appData = null;
                for(Map.Entry<String,String> entry : entries){
                    appData = null;
                    if("consumer".equals(uri.getProtocol())){
                        appData = consumerContext.getAppDataBuf(entry.getKey());
                    } else {
                        appData = providerContext.getAppDataBuf(entry.getKey());
                    }
                    if(appData!=null){
                        data.put(entry.getKey(),appData);
                    } else {
                        if(entry.getValue()!=null) {
                            data.put(entry.getKey(), entry.getValue());
                        }
                    }
                }
            }
            /**
             * 3、场景字段
             */
            Map<String, String> serviceMap = (Map) uri.getSubscribes().get(this.serviceMonitorKey(invocation));
            String serviceMapField = null;
            if(serviceMap!=null){
                serviceMapField = serviceMap.get("field");
            }
            if(logger.isDebugEnabled()){
                logger.debug("监控过滤器 @ 场景推送字段="+serviceMapField);
            }
            if(serviceMapField!=null) {
                Map<String, String> serviceMapTmp = formatField(serviceMapField);
                Set<Map.Entry<String, String>> entries = serviceMapTmp.entrySet();
                Object appData = null;
                for(Map.Entry<String,String> entry : entries){
                    appData = null;
                    if("consumer".equals(uri.getProtocol())){
                        appData = consumerContext.getAppDataBuf(entry.getKey());
                    } else {
                        appData = providerContext.getAppDataBuf(entry.getKey());
                    }
                    if(appData!=null){
                        data.put(entry.getKey(),appData);
                    } else {
                        if(entry.getValue()!=null) {
                            data.put(entry.getKey(), entry.getValue());
                        }
                    }
                }
            }
            if (logger.isDebugEnabled()) {
                logger.debug("SDK-AIM:Collected!" + "Cost:" + (System.currentTimeMillis() - collectStart) + "ms" + ",Will send" + ":" + data.toString());
            }

            // A monitor is fetched from the factory for each report, using this URI and data
            // manager.
            Monitor monitor = monitorFactory.getMonitor(uri, dataManager);
            // send data with monitor
            monitor.send(data);
        } catch (Throwable t) {
            // Any Throwable is logged and swallowed, so a reporting failure does not replace the
            // call's returned result or thrown exception.
            logger.error("SDK-AIM:Failed to monitor count service " + invoker.getURI() + ", cause: " + t.getMessage(), t);
        }
    }


    // Parses a comma-separated field list in which each item is a name, optionally followed by a
    // default in parentheses. For example, "a,b(x)" gives {a=null, b=x}. An empty string gives a
    // single entry with an empty key and a null value.
    public static HashMap<String,String> formatField(String field){
        String[] tmp = field.split(",");
        int len = tmp.length;
        HashMap<String,String> ret = new HashMap<>();
        for(int i = 0 ;i< len ;i++){
            if(tmp[i].indexOf("(") != -1){
                // The key is the text before the first "(", and the value runs from after it to
                // one character before the end, which assumes the item ends with ")".
                ret.put(tmp[i].substring(0,tmp[i].indexOf("(")),tmp[i].substring(tmp[i].indexOf("(")+1,tmp[i].length()-1));
            } else {
                ret.put(tmp[i],null);
            }
        }
        return ret;
    }


    private AtomicInteger getConcurrent(Invocation invocation) {
        String service = invocation.getService();
        String version = invocation.getVersion();
        String scenariosCode = invocation.getScenario();
        String scenariosVesion = invocation.getScenarioVersion();
        // Null parts are concatenated as "null", so they still produce a stable key.
        String key = service + "/" + version  + "/" + scenariosCode  + "/" + scenariosVesion  ;
        AtomicInteger concurrent = concurrents.get(key);
        if (concurrent == null) {
            // putIfAbsent followed by get makes threads that race on a new key end up sharing one
            // counter.
            concurrents.putIfAbsent(key, new AtomicInteger());
            concurrent = concurrents.get(key);
        }
        return concurrent;
    }

    /**
     * 获取ESB流水号，缺失时按provider端or consumer端取上下文UUID
     */
    private String getEsbSN(ProviderContext providerContext,ConsumerContext consumerContext,Invocation invocation,String protocol){
        // An explicit globalEsbID attachment takes precedence; otherwise the context UUID of the
        // calling side is used.
        String esbId = invocation.getAttachment(GLOBAL_ESBID);
        if(esbId == null){
            if(logger.isDebugEnabled()){
                logger.debug("监控过滤器 @ 获取globalEsbID为空");
            }
            if("consumer".equals(protocol)){
                esbId = consumerContext.getUUID();
            } else {
                esbId = providerContext.getUUID();
            }
        }
        return esbId;
    }

    /**
     * 将result中的数据转String类型
     */
    private String getValue(Object obj){
        // A null value is reported as a single space rather than null.
        if(obj==null){
            return " ";
        }
        if(obj instanceof byte[]){
            // Byte arrays are decoded with the platform default charset.
            return new String((byte[])obj);
        }
        return obj.toString();
    }

    private String serviceMonitorKey(Invocation invocation) {
        // The key includes the __systemcode__ attachment plus service, version, scenario and
        // scenario version, all separated by "/".
        return "servicemonitor" + ":" + invocation.getAttachment("__systemcode__") + "/" + invocation.getService() + "/" + invocation.getVersion() + "/" + invocation.getScenario() + "/"  + invocation.getScenarioVersion();
    }

    private String systemMonitorKey(URI uri) {
        return "systemmonitor" + ":" + uri.getSystemCode();
    }
}
