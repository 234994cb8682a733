/*
 * Wraps another invoker and forwards every invocation and most lifecycle and status calls to it,
 * while owning a tracer built from sleuth settings. The constructor parses those settings from the
 * wrapped invoker's URI and then calls createTracer, which assembles a sampler, a span logger and
 * a span reporter. The tracer stays null when tracing is disabled or the DefaultTracer class
 * cannot be loaded. updateSleuthConfig tears down the current reporter, chooses between a global
 * config string and the protocol's own URI config, and rebuilds the tracer. The static helpers
 * copy span headers from invocation attachments into the consumer or provider context, and later
 * remove them again.
 */
package cn.com.drabevia.asdk.remoting.protocol.invoker;

import cn.com.drabevia.asdk.common.Constants;
import cn.com.drabevia.asdk.common.URI;
import cn.com.drabevia.asdk.common.exception.RemotingException;
import cn.com.drabevia.asdk.common.lifecycle.LifecycleException;
import org.springframework.util.ClassUtils;
import cn.com.drabevia.asdk.common.util.StringUtils;
import cn.com.drabevia.asdk.core.IDataManager;
import cn.com.drabevia.asdk.core.configuration.bean.SleuthConfigBean;
import cn.com.drabevia.asdk.core.remoting.Invocation;
import cn.com.drabevia.asdk.core.remoting.Invoker;
import cn.com.drabevia.asdk.core.remoting.Protocol;
import cn.com.drabevia.asdk.core.remoting.Result;
import cn.com.drabevia.asdk.core.sleuth.DefaultSpanNamer;
import cn.com.drabevia.asdk.sleuth.NoOpSpanReporter;
import cn.com.drabevia.asdk.core.sleuth.Sampler;
import cn.com.drabevia.asdk.core.sleuth.SleuthProperties;
import cn.com.drabevia.asdk.core.sleuth.Span;
import cn.com.drabevia.asdk.core.sleuth.SpanReporter;
import cn.com.drabevia.asdk.core.sleuth.TraceKeys;
import cn.com.drabevia.asdk.core.sleuth.Tracer;
import cn.com.drabevia.asdk.remoting.ConsumerContext;
import cn.com.drabevia.asdk.remoting.ProviderContext;
import cn.com.drabevia.asdk.sleuth.log.LoggerSpanLogger;
import cn.com.drabevia.asdk.sleuth.log.NoOpSpanLogger;
import cn.com.drabevia.asdk.sleuth.log.SpanLogger;
import cn.com.drabevia.asdk.sleuth.metric.NoOpSpanMetricReporter;
import cn.com.drabevia.asdk.sleuth.sampler.AlwaysSampler;
import cn.com.drabevia.asdk.sleuth.sampler.NeverSampler;
import cn.com.drabevia.asdk.sleuth.sampler.PercentageBasedSampler;
import cn.com.drabevia.asdk.sleuth.sampler.SamplerProperties;
import cn.com.drabevia.asdk.sleuth.trace.DefaultTracer;
import cn.com.drabevia.asdk.sleuth.zipkin.DefaultEndpointLocator;
import cn.com.drabevia.asdk.sleuth.zipkin.DefaultZipkinRestTemplateCustomizer;
import cn.com.drabevia.asdk.sleuth.zipkin.ZipkinAutoConfiguration;
import cn.com.drabevia.asdk.sleuth.zipkin.ZipkinProperties;
import cn.com.drabevia.asdk.sleuth.zipkin.core.ReportType;
import cn.com.drabevia.asdk.sleuth.zipkin.kafka.KafkaProperties;
import cn.com.drabevia.asdk.sleuth.zipkin.rabbit.RabbitProperties;
import cn.com.drabevia.asdk.sleuth.zipkin.sender.ZipkinKafkaSenderConfiguration;
import cn.com.drabevia.asdk.sleuth.zipkin.sender.ZipkinRabbitSenderConfiguration;
import cn.com.drabevia.asdk.sleuth.zipkin.sender.ZipkinRestTemplateSenderConfiguration;
import cn.com.drabevia.logger.Logger;
import cn.com.drabevia.logger.LoggerFactory;

import com.rabbitmq.client.ConnectionFactory;

import java.util.List;
import java.util.Map;
import java.util.Random;

import zipkin2.reporter.Sender;

/**
 * 链路追踪通用代理类
 * 
 * @param <T>
 * @param <CONTEXT>
 */
public class SleuthInvoker<T, CONTEXT extends DefaultContext> implements Invoker<T, CONTEXT> {

	/**
	 * Built with getClass(), so subclasses log under their own class name.
	 */
	protected final Logger logger = LoggerFactory.getLogger(getClass());
	protected final Invoker<T, CONTEXT> invoker;

	/**
	 * Null when tracing is off or DefaultTracer is not loadable, so callers of tracer() must
	 * handle null.
	 */
	private Tracer tracer;

	// 链路追踪配置信息
	private volatile SleuthConfigBean sleuthConfig;

	public SleuthInvoker(Invoker<T, CONTEXT> invoker) {
		this.invoker = invoker;
		// Must be assigned before createTracer runs, because every builder method below reads
		// sleuthConfig.
		sleuthConfig = SleuthConfigBean.valueOf(invoker.getURI(), invoker.getURI().getSystemCode());
		tracer = createTracer();
	}

	/**
	 * Does nothing, because the constructor already built the tracer.
	 */
	public void init() throws RemotingException {

	}

	private Tracer createTracer() {
		if (logger.isInfoEnabled()) {
			logger.info("Current SystemCode: " + invoker.getURI().getSystemCode() + ", Current sleuth config:"
					+ sleuthConfig);
		}
		SleuthProperties sleuthProperties = new SleuthProperties();
		sleuthProperties.setEnabled(sleuthConfig.isEnabled());
		sleuthProperties.setTraceId128(sleuthConfig.isTraceId128());
		sleuthProperties.setSupportsJoin(sleuthConfig.isSupportsJoin());
		// Checks by name, with this class's loader, whether the tracer class can be loaded at all,
		// and also requires the enabled flag.
		if (ClassUtils.isPresent("cn.com.drabevia.asdk.sleuth.trace.DefaultTracer", getClass().getClassLoader())
				&& sleuthProperties.isEnabled()) {
			// Sampler, span logger and reporter are built fresh on each call from the current
			// sleuthConfig.
			return new DefaultTracer(sleuthProperties, initSampler(), new Random(),
					new DefaultSpanNamer(), initSpanLogger(), getSpanReporter(), new TraceKeys());
		}
		// Otherwise the current field value is returned, which is null both on the first call
		// from the constructor and when called from updateSleuthConfig.
		return tracer;
	}

	/**
	 * 初始化链路追踪信息
	 * 根据invocation中的链路追踪信息组合相应的消费端或服务端上下文信息
	 * @param invocation
	 * @param isConsumer
	 * @throws RemotingException
	 */
	public void combinationTrace(Invocation invocation, boolean isConsumer) throws RemotingException {
		// Only headers with a non-blank attachment value are copied, so a missing or blank header
		// adds nothing to the context.
		for (String key : Span.SPAN_HEADERS) {
			if (!StringUtils.isBlank(invocation.getAttachment(key))) {
				if(isConsumer) {
					ConsumerContext.getContext().addTraceParams(key, invocation.getAttachment(key));
				} else {
					ProviderContext.getContext().addTraceParams(key, invocation.getAttachment(key));
				}
			}
		}
	}

	/**
	 * 移除跟踪上下文
	 * 
	 * @param invocation
	 * @param params
	 * @param isProvider
	 */
	public static void removeSpanParams(Invocation invocation, Map<String, String> params, boolean isProvider) {
		/**
		 * 移除attachments中的链路信息
		 */
		for (String msg : Span.SPAN_HEADERS) {
			// Removal is keyed on what params contains, not on what the invocation's attachments
			// hold.
			if (params.containsKey(msg)) {
				invocation.removeAttachment(msg);
			}
		}
		// Only the consumer context is cleared of trace params, trace id and span id; the provider
		// context is left unchanged.
		if (!isProvider) {
			ConsumerContext.getContext().setTraceParams(null);
			ConsumerContext.getContext().setTraceId(null);
			ConsumerContext.getContext().setSpnId(null);
		}
	}

	public static String getUrl(String protocol, String ip, int port, String method) {
		return protocol + "://" + ip + ":" + port + "/" + method;
	}

	/**
	 * 初始化链路追踪抽样的程序
	 */
	private Sampler initSampler() {
		// The match is case-sensitive, so "Always", an unknown name or an empty value all fall
		// through to NeverSampler.
		if (!StringUtils.isEmpty(sleuthConfig.getSampler())) {
			if (sleuthConfig.getSampler().equals("always")) {
				return new AlwaysSampler();
			} else if (sleuthConfig.getSampler().equals("percentage")) {
				SamplerProperties samplerProperties = new SamplerProperties();
				samplerProperties.setPercentage(Float.valueOf(sleuthConfig.getPercentage()));
				return new PercentageBasedSampler(samplerProperties);
			}
		}
		return new NeverSampler();
	}

	/**
	 * 初始化链路追踪记录本地日志的程序
	 */
	private SpanLogger initSpanLogger() {
		// Only the exact value "logger" turns on local span logging.
		if (!StringUtils.isEmpty(sleuthConfig.getSpanlogger()) && sleuthConfig.getSpanlogger().equals("logger")) {
			return new LoggerSpanLogger();
		} else {
			return new NoOpSpanLogger();
		}
	}

	/**
	 * 初始化zipkin服务端的url
	 */
	private String initZipkinUrl() {
		return "http://" + sleuthConfig.getIp() + ":" + sleuthConfig.getPort() + "/";
	}

	/**
	 * 1.zipkin连接
	 * 
	 * 2.发送数据策略 </br> a.web客户端 </br> b.消息中间件:rabbit,kafka
	 * 
	 * @return span上报器,未开启上报或创建失败时返回空实现
	 */
	private SpanReporter getSpanReporter() {
		URI uri = invoker.getURI();
		// With reporting off, control skips straight to the no-op reporter.
		if (sleuthConfig.isReport()) {
			try {
				ZipkinProperties zp = new ZipkinProperties();
				zp.setBaseUrl(initZipkinUrl());
				// The reported service identity comes from the wrapped invoker's URI host, port
				// and service name, not from the sleuth config.
				zp.getService().setIp(uri.getHost());
				zp.getService().setPort(uri.getPort());
				zp.getService().setName(uri.getService());
				ZipkinAutoConfiguration zipkinConfig = new ZipkinAutoConfiguration();
				Sender sender = null;
				// Enum lookup is case-sensitive; an unknown name throws and is caught below, which
				// yields the no-op reporter.
				ReportType reportType = ReportType.valueOf(sleuthConfig.getReporttype());
				switch (reportType) {
				case rabbit:
					// 使用rabbitMQ发送数据
					RabbitProperties rabbitProperties = new RabbitProperties();
					// The queue comes from the URI parameter and defaults to "zipkin", the queue Zipkin's
					// collector reads; the other rabbit settings stay at RabbitProperties defaults.
					String queue = uri.getParameter(Constants.SLEUTH_RABBIT_QUEUE_KEY, "zipkin");
					sender = new ZipkinRabbitSenderConfiguration().rabbitSender(new ConnectionFactory(), rabbitProperties,
							queue);
					break;
				case kafka:
					KafkaProperties kafkaProperties = new KafkaProperties();
					String topic = sleuthConfig.getKafka_topic();
					String servers = sleuthConfig.getKafka_servers();
					// A null list leaves the KafkaProperties producer bootstrap servers at their
					// default.
					if (StringUtils.convertToList(servers) != null) {
						kafkaProperties.getProducer().setBootstrapServers(StringUtils.convertToList(servers));
					}
					sender = new ZipkinKafkaSenderConfiguration().kafkaSender(kafkaProperties, topic);
					break;
				// Every other report type sends over HTTP to the base URL built by initZipkinUrl.
				default:
					// 使用rest客户端发送数据
					ZipkinRestTemplateSenderConfiguration zipkinRestTemplateSenderConfiguration = new ZipkinRestTemplateSenderConfiguration();
					sender = zipkinRestTemplateSenderConfiguration.restTemplateSender(zp,
							new DefaultZipkinRestTemplateCustomizer(zp));
					break;
				}

				// The same sender instance is handed both to the reporter and to the span
				// listener.
				return zipkinConfig.zipkinSpanListener(
						zipkinConfig.reporter(new NoOpSpanMetricReporter(), zp, sender),
						new DefaultEndpointLocator(zp, null), sender);

			} catch (Exception e) {
				// Any failure while building the sender or the reporter is only logged, so the
				// tracer is still built, with a no-op reporter.
				logger.warn("SpanReporter cast class has occur a exception," + e.getMessage());
			}
		}

		return new NoOpSpanReporter();
	}

	/**
	 * 更新当前的链路追踪的信息
	 * 
	 * @param uri
	 */
	protected void updateSleuthConfig(String uri) {
		// The old reporter is released before being replaced; a destroy failure is logged and the
		// tracer is still dropped.
		if (tracer != null) {
			try {
				tracer.getSpanReporter().destroy();
			} catch (LifecycleException e) {
				logger.error("Destroy the tracer's restTemplate has occur error which is " + e.getMessage());
			}
			// Cleared so that createTracer returns null when the new config disables tracing.
			tracer = null;
		}
		// The config is parsed from the given URI string, but the system code still comes from the
		// wrapped invoker's URI.
		// An empty node, or one whose scope names neither ALL nor this system, leaves the protocol's
		// own settings in force.
		SleuthConfigBean global = SleuthConfigBean.valueOf(uri, getURI().getSystemCode());
		List<String> scope = global.getScope();
		// For example, a non-empty uri with scope null, or a scope containing "ALL" or this system
		// code, selects the global config.
		boolean applies = StringUtils.isNotEmpty(uri)
				&& (scope == null || scope.contains("ALL") || scope.contains(getURI().getSystemCode()));
		this.sleuthConfig = applies ? global : SleuthConfigBean.valueOf(getURI(), getURI().getSystemCode());
		// The tracer is rebuilt from whichever config was chosen above.
		this.tracer = createTracer();
		logger.info(
				getURI().getProtocol() + " update the sleuth properties successfully！Current tracer is: " + tracer);
	}

	@Override
	public Class<T> getInterface() {
		return invoker.getInterface();
	}

	@Override
	public Class<T>[] getInterfaces() {
		return invoker.getInterfaces();
	}

	@Override
	public Object getTarget() {
		return invoker.getTarget();
	}

	@Override
	public Result invoke(Invocation invocation, CONTEXT ctx) throws RemotingException {
		// Only forwards the call; no span is started or finished here.
		return invoker.invoke(invocation, ctx);
	}

	@Override
	public URI getURI() {
		return invoker.getURI();
	}

	public Tracer tracer() {
		return this.tracer;
	}

	@Override
	public boolean isAvailable() {
		return invoker.isAvailable();
	}

	@Override
	public void destroy() {
		// Destroys the reporter first; a failure there is logged and does not stop the wrapped
		// invoker's destroy, and the tracer field is not cleared.
		if (tracer != null) {
			try {
				tracer.getSpanReporter().destroy();
			} catch (LifecycleException e) {
				logger.error("Destroy the tracer's restTemplate has occur error which is " + e.getMessage());
			}
		}
		invoker.destroy();
	}

	@Override
	public IDataManager getDataManager() {
		// Returns null instead of delegating to the wrapped invoker.
		return null;
	}

	@Override
	public Protocol<CONTEXT> protocol() {
		return invoker.protocol();
	}

	/**
	 * Both shutdown methods do nothing, while the two status queries below report the wrapped
	 * invoker's state.
	 */
	@Override
	public void shutdownInput() {

	}

	@Override
	public void shutdownOutput() {

	}

	@Override
	public boolean isInputShutdown() {
		return invoker.isInputShutdown();
	}

	@Override
	public boolean isOutputShutdown() {
		return invoker.isOutputShutdown();
	}

}
