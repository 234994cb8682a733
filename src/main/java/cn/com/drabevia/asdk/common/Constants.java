/*
 * Gathers names and defaults shared across modules: string constants for configuration prefixes,
 * role names and separators; numeric defaults such as port 9527, a timeout of 60000 and a payload
 * of 8 * 1024 * 1024 = 8388608; and nested classes holding accepted option values. Configuration
 * key text is kept once, in the PARAMETERS enum, where each constant wraps its dotted name in an
 * AttributeKey. The interface's AttributeKey<String> fields then publish those keys by calling
 * key() on the matching constant. Reading any such field initializes the interface, which
 * initializes PARAMETERS first, so every key already exists when it is handed out.
 */
package cn.com.drabevia.asdk.common;

import cn.com.drabevia.asdk.common.support.AttributeKey;

import java.nio.charset.Charset;

/**
 * @description Define some fixed contants which all the modules can
 *              use.
 */
public interface Constants {

    /**
     * Invocation registry type.
     */
    String INVOCATION_REGISTRY_TYPE = "invocation_registry_type";

    /**
     * Config i18n sdk error message.
     */
    String CONFIG_SDK_ERROR_MESSAGE = "Config_I18_SDKErrorMessage";

    /**
     * Sdk i18n updated time.
     */
    String SDK_I18_UPDATE_TIME = "Sdk_I18_UpdateTime";

    /**
     * loadbalance prefix.
     */
    String LOADBALANCE_PREFIX = "loadbalance.";

    /**
     * apllication prefix.
     */
    String APPLICATION_PREFIX = "application.";

    /**
     * protocol prefix.
     */
    String PROTOCOL_PREFIX = "protocol.";

    /**
     * registry prefix.
     */
    String REGISTRY_PREFIX = "registry.";

    /**
     * configuration prefix.
     */
    String CONFIGURATION_PREFIX = "configuration.";

    /**
     * sleuth prefix.
     */
    String SLEUTH_PREFIX = "sleuth.";

    /**
     * ssl prefix.
     */
    String SSL_PREFIX = "ssl.";

    /**
     * esb gateway out.
     */
    String ESB_GATEWAY_OUT = "OutGoing";

    /**
     * esb gateway in.
     */
    String ESB_GATEWAY_IN = "InGoing";

    /**
     * esb gateway rule.
     */
    String ESB_GATEWAY_RULE = "esbGateway";

    /**
     * esb zone prefix.
     */

    String ESB_ZONE_PREFIX = "esb_zone_";

    /**
     * proxyRegistry ssl prefix.
     */
    String PROXY_REGISTRY_SSL_PREFIX = "proxyRegistrySsl.";

    /**
     * default server port.
     */
    int DEFAULT_PORT = 9527;
    /**
     * proxyRegistry use ssl key.
     */
    AttributeKey<String> PROXY_REGISTRY_SSL_USABLE_KEY = PARAMETERS.PROXY_REGISTRY_SSL_USABLE_KEY.key();
    /**
     * ssl use ssl key.
     */
    AttributeKey<String>         SSL_USABLE_KEY                                     = PARAMETERS.SSL_USABLE_KEY.key();
    /**
     * ssl type key.
     */
    AttributeKey<String>         SSL_SSLTYPE_KEY                                    = PARAMETERS.SSL_SSLTYPE_KEY.key();
    /**
     * ssl clientauth key.
     */
    AttributeKey<String>         SSL_CLIENTAUTH_KEY                                 = PARAMETERS.SSL_CLIENTAUTH_KEY.key();

    /**
     * ssl storepath key.
     */
    AttributeKey<String> SSL_STOREPATH_KEY = PARAMETERS.SSL_STOREPATH_KEY.key();

    /**
     * ssl storepassword key.
     */
    AttributeKey<String> SSL_STOREPASSWORD_KEY = PARAMETERS.SSL_STOREPASSWORD_KEY.key();

    /**
     * ssl trustroot key.
     */
    AttributeKey<String> SSL_TRUSTROOT_KEY = PARAMETERS.SSL_TRUSTROOT_KEY.key();

    /**
     * ssl keyalgorithm key.
     */
    AttributeKey<String> SSL_KEYALGORITHM_KEY = PARAMETERS.SSL_KEYALGORITHM_KEY.key();

    /**
     * ssl storetype key.
     */
    AttributeKey<String> SSL_STORETYPE_KEY = PARAMETERS.SSL_STORETYPE_KEY.key();

    /**
     * ssl trust store type key.
     */
    AttributeKey<String> SSL_TRUSTSTORETYPE_KEY = PARAMETERS.SSL_TRUSTSTORETYPE_KEY.key();

    /**
     * ssl cipers key.
     */
    AttributeKey<String> SSL_CIPERS_KEY = PARAMETERS.SSL_CIPERS_KEY.key();

    /**
     * ssl trust certificate type key.
     */
    AttributeKey<String>     SSL_TRUSTCERTIFICATETYPE_KEY             = PARAMETERS.SSL_TRUSTCERTIFICATETYPE_KEY.key();

    /**
     * ssl trust key algorithm key.
     */
    AttributeKey<String>     SSL_TRUSTKEYALGORITHM_KEY                = PARAMETERS.SSL_TRUSTKEYALGORITHM_KEY.key();

    /**
     * ssl ssl session cache size key.
     */
    AttributeKey<String>     SSL_SSLSESSIONCACHESIZE_KEY              = PARAMETERS.SSL_SSLSESSIONCACHESIZE_KEY.key();

    /**
     * ssl ssl session timeout key.
     */
    AttributeKey<String>     SSL_SSLSESSIONTIMEOUT_KEY                = PARAMETERS.SSL_SSLSESSIONTIMEOUT_KEY.key();
    // ==========================Common=====================================
    /**
     * Timeout Key.
     */
    AttributeKey<String>         COMMON_TIMEOUT_KEY                                 = PARAMETERS.COMM_TIMEOUT_KEY.key();

    /**
     * Dynamic Key.
     */
    AttributeKey<String>         COMMON_DYNAMIC_KEY                                 = PARAMETERS.COMMON_DYNAMIC_KEY.key();

    /**
     * Application Key.
     */
    AttributeKey<String>         COMMON_APPLICATION_KEY                             = PARAMETERS.COMMON_APPLICATION_KEY
                                                                                        .key();
    /**
     * Systemcode Key.
     */
    AttributeKey<String>         COMMON_SYSTEMCODE_KEY                              = PARAMETERS.COMMON_SYSTEMCODE_KEY
                                                                                        .key();
    /**
     * Service Key.
     */
    AttributeKey<String>         COMMON_SERVICE_KEY                                 = PARAMETERS.COMMON_SERVICE_KEY.key();
    /**
     * Interface Key.
     */
    AttributeKey<String>         COMMON_INTERFACE_KEY                               = PARAMETERS.COMMON_INTERFACE_KEY
                                                                                        .key();

    /**
     * Method Key.
     */
    AttributeKey<String>         COMMON_METHOD_KEY                                  = PARAMETERS.COMMON_METHOD_KEY.key();

    /**
     * Method Version Key.
     */
    AttributeKey<String>         COMMON_METHOD_VERSION_KEY                          = PARAMETERS.COMMON_METHOD_VERSION_KEY.key();

    /**
     * Version Key.
     */
    AttributeKey<String>         COMMON_VERSION_KEY                                 = PARAMETERS.COMMON_VERSION_KEY.key();

    /**
     * PhysicalGroup Key.
     */
    AttributeKey<String>         COMMON_PHYSICALGROUP_KEY                           = PARAMETERS.COMMON_PHYSICALGROUP_KEY
                                                                                        .key();

    /**
     * Scenarioscode Key.
     */
    AttributeKey<String>         COMMON_SCENARIOSCODE_KEY                           = PARAMETERS.COMMON_SCENARIOSCODE_KEY
                                                                                        .key();

    /**
     * Scenarioscode Version.
     */
    AttributeKey<String> COMMON_SCENARIOSCODE_VERSION = PARAMETERS.COMMON_SCENARIOSCODE_VERSION
            .key();

    /**
     * Generic Key.
     */
    AttributeKey<String>         COMMON_GENERIC_KEY                                 = PARAMETERS.COMMON_GENERIC_KEY.key();

    /**
     * Scenarios category Key.
     */
    AttributeKey<String>         COMMON_SCENARIOS_CATEGORY                          = PARAMETERS.COMMON_SCENARIOS_CATEGORY
                                                                                        .key();

    /**
     * Async Key.
     */
    AttributeKey<String>         COMMON_ASYNC_KEY                                   = PARAMETERS.COMMON_ASYNC_KEY.key();

    /**
     * Priority Key.
     */
    AttributeKey<String>         COMMON_PRIORITY_KEY                                = PARAMETERS.COMMON_PRIORITY_KEY
                                                                                        .key();
    /**
     * Useable Key.
     */
    AttributeKey<String>         COMMON_USEABLE_KEY                                 = PARAMETERS.COMMON_USEABLE_KEY
                                                                                        .key();
    /**
     * Return Key.
     */
    AttributeKey<String>         COMMON_RETURN_KEY                                  = PARAMETERS.COMMON_RETURN_KEY.key();

    /**
     * Enabled Key.
     */
    AttributeKey<String>         COMMON_ENABLED_KEY                                 = PARAMETERS.COMMON_ENABLED_KEY.key();

    /**
     * Servicetoken Key.
     */
    AttributeKey<String>         COMMON_SERVICETOKEN_KEY                            = PARAMETERS.COMMON_SERVICETOKEN_KEY
                                                                                        .key();

    /**
     * Zone Key.
     */
    AttributeKey<String>         COMMON_ZONE_KEY                                    = PARAMETERS.COMMON_ZONE_KEY.key();

    /**
     * Application instance id.
     */
    AttributeKey<String>         COMMON_INSTANCEID_KEY                              = PARAMETERS.COMMON_INSTANCEID_KEY
                                                                                        .key();

    // ==========================P=====================================
    /**
     * DynamicService Key.
     */
    AttributeKey<String>         P_DYNAMICSERVICE_KEY                               = PARAMETERS.P_DYNAMICSERVICE_KEY
                                                                                        .key();

    /**
     * Executor Key.
     */
    AttributeKey<String>         P_EXECUTOR_KEY                                     = PARAMETERS.P_EXECUTOR_KEY.key();

    /**
     * MinThread Key.
     */
    AttributeKey<String>         P_MIXTHREAD_KEY                                    = PARAMETERS.P_MIXTHREAD_KEY.key();

    /**
     * MaxThread Key.
     */
    AttributeKey<String>         P_MAXTHREAD_KEY                                    = PARAMETERS.P_MAXTHREAD_KEY.key();

    /**
     * Capacittheard Key.
     */
    AttributeKey<String>         P_CAPACITYTHREAD_KEY                               = PARAMETERS.P_CAPACITYTHREAD_KEY
                                                                                        .key();

    /**
     * Keepalivetime Key.
     */
    AttributeKey<String>         P_KEEPALIVETIME_KEY                                = PARAMETERS.P_KEEPALIVETIME_KEY
                                                                                        .key();

    /**
     * Health Code Key.
     */
    AttributeKey<String>         P_HEALTH_CODE_KEY                                  = PARAMETERS.P_HEALTH_CODE_KEY.key();

    /**
     * Health Version Key.
     */
    AttributeKey<String>         P_HEALTH_VERSION_KEY                               = PARAMETERS.P_HEALTH_VERSION_KEY
                                                                                        .key();

    /**
     * Health Limit Key.
     */
    AttributeKey<String>         P_HEALTH_LIMIT_KEY                                 = PARAMETERS.P_HEALTH_LIMIT_KEY
                                                                                        .key();
    // ==========================C=====================================
    /**
     * Lazy Key.
     */
    AttributeKey<String>         C_LAZY_KEY                                         = PARAMETERS.C_LAZY_KEY.key();
    // ==========================APP====================================
    /**
     * application.authorize Key.
     */
    AttributeKey<String>         APP_AUTHORIZE_KEY                                  = PARAMETERS.APP_AUTHORIZE_KEY.key();

    /**
     * application.environment Key.
     */
    AttributeKey<String>         APP_ENVIRONMENT_KEY                                = PARAMETERS.APP_ENVIRONMENT_KEY
                                                                                        .key();
    /**
     * application.owner Key.
     */
    AttributeKey<String>         APP_OWNER_KEY                                      = PARAMETERS.APP_OWNER_KEY.key();
    // ==========================PROTOCOL====================================
    /**
     * protocl.iothreads Key.
     */
    AttributeKey<String>         PROTOCOL_TRANSPORT_IOTHREADS                       = PARAMETERS.PROTOCOL_TRANSPORT_IOTHREADS
                                                                                        .key();

    /**
     * protocl.heartbeatinterval Key.
     */
    AttributeKey<String>         PROTOCOL_TRANSPORT_HEARTBEAT_KEY                   = PARAMETERS.PROTOCOL_TRANSPORT_HEARTBEAT_KEY
                                                                                        .key();

    /**
     * protocl.transporttype Key.
     */
    AttributeKey<String>         PROTOCOL_TRANSPRT_TYPE_KEY                         = PARAMETERS.PROTOCOL_TRANSPRT_TYPE_KEY
                                                                                        .key();

    /**
     * protocl.name Key.
     */
    AttributeKey<String>         PROTOCOL_NAME_KEY                                  = PARAMETERS.PROTOCOL_NAME_KEY.key();

    /**
     * protocl.bind Key.
     */
    AttributeKey<String>         PROTOCOL_BIND_KEY                                  = PARAMETERS.PROTOCOL_BIND_KEY.key();

    /**
     * protocl.writebufferhighwatermark Key.
     */
    AttributeKey<String>         PROTOCOL_WRITE_BUFFER_HIGH_WATER_MARK_KEY          = PARAMETERS.PROTOCOL_WRITE_BUFFER_HIGH_WATER_MARK_KEY
                                                                                        .key();

    /**
     * protocl.writebufferlowwatermark Key.
     */
    AttributeKey<String>         PROTOCOL_WRITE_BUFFER_LOW_WATER_MARK_KEY           = PARAMETERS.PROTOCOL_WRITE_BUFFER_LOW_WATER_MARK_KEY
                                                                                        .key();

    /**
     * protocl.iswartermark Key.
     */
    AttributeKey<String>         PROTOCOL_IS_WARTER_MARK_KEY                        = PARAMETERS.PROTOCOL_IS_WARTER_MARK_KEY
                                                                                        .key();

    /**
     * protocl.host Key.
     */
    AttributeKey<String>         PROTOCOL_HOST_KEY                                  = PARAMETERS.PROTOCOL_HOST_KEY.key();

    /**
     * protocl.port Key.
     */
    AttributeKey<String>         PROTOCOL_PORT_KEY                                  = PARAMETERS.PROTOCOL_PORT_KEY.key();

    /**
     * protocl.logicdevice key.
     */
    AttributeKey<String>         PROTOCOL_LOGIC_DEVICE_KEY                          = PARAMETERS.PROTOCOL_LOGIC_DEVICE_KEY
                                                                                        .key();

    /**
     * protocl.phydevice key.
     */
    AttributeKey<String>         PROTOCOL_PHY_DEVICE_KEY                            = PARAMETERS.PROTOCOL_PHY_DEVICE_KEY
                                                                                        .key();
    /**
     * protocl.interface key.
     */
    AttributeKey<String>         PROTOCOL_INTERFACE_KEY                             = PARAMETERS.PROTOCOL_NET_INF_KEY
                                                                                        .key();

    // ==========================REGISTRY====================================
    /**
     * registry Name Key.
     */
    AttributeKey<String>         REGISTRY_NAME_KEY                                  = PARAMETERS.REGISTRY_NAME_KEY.key();

    /**
     * registry address Key.
     */
    AttributeKey<String>         REGISTRY_ADDRESS_KEY                               = PARAMETERS.REGISTRY_ADDRESS_KEY
                                                                                        .key();
    /**
     * registry back address Key.
     */
    AttributeKey<String>         REGISTRY_BACKADDRESS_KEY                           = PARAMETERS.REGISTRY_BACKADDRESS_KEY
                                                                                        .key();

    /**
     * Native Key.
     */
    AttributeKey<String>         REGISTRY_NATIVE_KEY                                = PARAMETERS.REGISTRY_NATIVE_KEY
                                                                                        .key();

    /**
     * Port Key.
     */
    AttributeKey<String>         REGISTRY_PORT_KEY                                  = PARAMETERS.REGISTRY_PORT_KEY.key();

    /**
     * Username Key.
     */
    AttributeKey<String>         REGISTRY_USERNAME_KEY                              = PARAMETERS.REGISTRY_USERNAME_KEY
                                                                                        .key();

    /**
     * Password Key.
     */
    AttributeKey<String>         REGISTRY_PASSWORD_KEY                              = PARAMETERS.REGISTRY_PASSWORD_KEY
                                                                                        .key();

    /**
     * Others Key.
     */
    AttributeKey<String>         REGISTRY_OTHERS_KEY                                = PARAMETERS.REGISTRY_OTHERS_KEY
                                                                                        .key();

    // ==========================CONFIGURATION====================================

    /**
     * configuration currnet save cache key .
     */
    AttributeKey<String>         CONFIGURATION_SAVECACHE_KEY                        = PARAMETERS.CONFIGURATION_SAVECACHE_KEY
                                                                                        .key();

    /**
     * configuration cache file name  key .
     */
    AttributeKey<String>         CONFIGURATION_FILE_KEY                             = PARAMETERS.CONFIGURATION_FILE_KEY
                                                                                        .key();

    /**
     * configuration Name Key.
     */
    AttributeKey<String>         CONFIGURATION_NAME_KEY                             = PARAMETERS.CONFIGURATION_NAME_KEY
                                                                                        .key();

    /**
     * configuration address Key.
     */
    AttributeKey<String>         CONFIGURATION_ADDRESS_KEY                          = PARAMETERS.CONFIGURATION_ADDRESS_KEY
                                                                                        .key();

    /**
     * Port Key.
     */
    AttributeKey<String>         CONFIGURATION_PORT_KEY                             = PARAMETERS.CONFIGURATION_PORT_KEY
                                                                                        .key();
    /**
     * configuration back address Key.
     */
    AttributeKey<String>         CONFIGURATION_BACKADDRESS_KEY                      = PARAMETERS.CONFIGURATION_BACKADDRESS_KEY
                                                                                        .key();

    /**
     * Username Key.
     */
    AttributeKey<String>         CONFIGURATION_USERNAME_KEY                         = PARAMETERS.CONFIGURATION_USERNAME_KEY
                                                                                        .key();

    /**
     * Password Key.
     */
    AttributeKey<String>         CONFIGURATION_PASSWORD_KEY                         = PARAMETERS.CONFIGURATION_PASSWORD_KEY
                                                                                        .key();

    /**
     * ACLS Key.
     */
    AttributeKey<String>         CONFIGURATION_ACLS_KEY                             = PARAMETERS.CONFIGURATION_ACLS_KEY
                                                                                        .key();

    /**
     * Authinfos_Key.
     */
    AttributeKey<String>         CONFIGURATION_AUTHINFOS_KEY                        = PARAMETERS.CONFIGURATION_AUTHINFOS_KEY
                                                                                        .key();

    // ==========================Sleuth========================================

    /**
     * enable Key.
     */
    AttributeKey<String>         SLEUTH_ENABLE_KEY                                  = PARAMETERS.SLEUTH_ENABLE_KEY
                                                                                        .key();

    /**
     * traceid128 Key.
     */
    AttributeKey<String>         SLEUTH_TRACEID128_KEY                              = PARAMETERS.SLEUTH_TRACEID128_KEY
                                                                                        .key();

    /**
     * supportsjoin Key.
     */
    AttributeKey<String>         SLEUTH_SUPPORTSJOIN_KEY                            = PARAMETERS.SLEUTH_SUPPORTSJOIN_KEY
                                                                                        .key();

    /**
     * report Key.
     */
    AttributeKey<String>         SLEUTH_REPORT_KEY                                  = PARAMETERS.SLEUTH_REPORT_KEY
                                                                                        .key();

    /**
     * report name key.
     */
    AttributeKey<String>         SLEUTH_REPORTNAME_KEY                              = PARAMETERS.SLEUTH_REPORTNAME_KEY
                                                                                        .key();

    /**
     * sampler Key.
     */
    AttributeKey<String>         SLEUTH_SAMPLER_KEY                                 = PARAMETERS.SLEUTH_SAMPLER_KEY
                                                                                        .key();

    /**
     * span logger Key.
     */
    AttributeKey<String>         SLEUTH_SPANLOGGER_KEY                              = PARAMETERS.SLEUTH_SPANLOGGER_KEY
                                                                                        .key();

    /**
     * Zipkin ip address Key.
     */
    AttributeKey<String>         SLEUTH_ZIPKIN_IP_KEY                               = PARAMETERS.SLEUTH_ZIPKIN_IP_KEY
                                                                                        .key();

    /**
     * Zipkin port Key.
     */
    AttributeKey<String>         SLEUTH_ZIPKIN_PORT_KEY                             = PARAMETERS.SLEUTH_ZIPKIN_PORT_KEY
                                                                                        .key();

    /**
     * percentage Key.
     */
    AttributeKey<String>         SLEUTH_PERCENTAGE_KEY                              = PARAMETERS.SLEUTH_PERCENTAGE_KEY
                                                                                        .key();

    /**
     * report type Key.
     */
    AttributeKey<String>         SLEUTH_REPORT_TYPE_KEY                             = PARAMETERS.SLEUTH_REPORT_TYPE_KEY
                                                                                        .key();
    /**
     * kafka topic Key.
     */
    AttributeKey<String>         SLEUTH_KAFKA_TOPIC_KEY                             = PARAMETERS.SLEUTH_KAFKA_TOPIC_KEY
                                                                                        .key();
    /**
     * kafka servers Key.
     */
    AttributeKey<String>         SLEUTH_KAFKA_SERVERS_KEY                           = PARAMETERS.SLEUTH_KAFKA_SERVERS_KEY
                                                                                        .key();
    /**
     * rabbit queue Key.
     */
    AttributeKey<String>         SLEUTH_RABBIT_QUEUE_KEY                            = PARAMETERS.SLEUTH_RABBIT_QUEUE_KEY
                                                                                        .key();

    /**
     * Sleuth scope.
     */
    AttributeKey<String>         SLEUTH_SCOPE_KEY                                   = PARAMETERS.SLEUTH_SCOPE_KEY.key();

    // ======================== LoadBalance========================================

    /**
     * balancetype Key
     */
    AttributeKey<String>         LOADBALANCE_BALANCE_TYPE_KEY                       = PARAMETERS.LOADBALANCE_BALANCE_TYPE_KEY
                                                                                        .key();

    /**
     * retrytype Key
     */
    AttributeKey<String>         LOADBALANCE_RETRY_TYPE_KEY                         = PARAMETERS.LOADBALANCE_RETRY_TYPE_KEY
                                                                                        .key();

    /**
     * maxautoretries Key
     */
    AttributeKey<String>         LOADBALANCE_RETRY_MAX_AUTO_RETRIES_KEY             = PARAMETERS.LOADBALANCE_RETRY_MAX_AUTO_RETRIES_KEY
                                                                                        .key();

    /**
     * maxautoretriesnextserver Key
     */
    AttributeKey<String>         LOADBALANCE_RETRY_MAX_AUTO_RETRIES_NEXT_SERVER_KEY = PARAMETERS.LOADBALANCE_RETRY_MAX_AUTO_RETRIES_NEXT_SERVER_KEY
                                                                                        .key();

    /**
     * backofftype Key
     */
    AttributeKey<String>         LOADBALANCE_RETRY_BACKOFF_KEY                      = PARAMETERS.LOADBALANCE_RETRY_BACKOFF_KEY
                                                                                        .key();

    /**
     * period Key
     */
    AttributeKey<String>         LOADBALANCE_BACKOFF_PERIOD_KEY                     = PARAMETERS.LOADBALANCE_BACKOFF_PERIOD_KEY
                                                                                        .key();

    /**
     * maxperiod Key
     */
    AttributeKey<String>         LOADBALANCE_BACKOFF_MAX_PERIOD_KEY                 = PARAMETERS.LOADBALANCE_BACKOFF_MAX_PERIOD_KEY
                                                                                        .key();

    /**
     * minperiod Key
     */
    AttributeKey<String>         LOADBALANCE_BACKOFF_MIN_PERIOD_KEY                 = PARAMETERS.LOADBALANCE_BACKOFF_MIN_PERIOD_KEY
                                                                                        .key();

    /**
     * rule Key
     */
    AttributeKey<String>         LOADBALANCE_RULE_TYPE_KEY                          = PARAMETERS.LOADBALANCE_RULE_TYPE_KEY
                                                                                        .key();

    /**
     * maxtime Key
     */
    AttributeKey<String>         LOADBALANCE_RULE_MAXTIME_KEY                       = PARAMETERS.LOADBALANCE_RULE_MAXTIME_KEY
                                                                                        .key();

    /**
     * triggeringloadperserverthreshold Key
     */
    AttributeKey<String>         LOADBALANCE_RULE_TRIGGERING_LOAD_PER_SERVER_THRESHOLD_KEY  = PARAMETERS.LOADBALANCE_RULE_TRIGGERING_LOAD_PER_SERVER_THRESHOLD_KEY.key();


    /**
     * avoidzonewithblackoutpercetage Key
     */
    AttributeKey<String>         LOADBALANCE_AVOID_ZONE_WITH_BLACK_OUT_PERCETAGE_KEY= PARAMETERS.LOADBALANCE_AVOID_ZONE_WITH_BLACK_OUT_PERCETAGE_KEY
            .key();

    /**
     * serverweighttasktimerinterval Key
     */
    AttributeKey<String>         LOADBALANCE_RULE_SERVER_WEIGHT_TASKTIMER_INTERVAL_KEY  = PARAMETERS.LOADBALANCE_RULE_SERVER_WEIGHT_TASKTIMER_INTERVAL_KEY
            .key();

    /**
     * serverlistrefreshinterval KEY
     */
    AttributeKey<String>         LOADBALANCE_SERVER_LIST_REFRESH_INTERVAL_KEY  = PARAMETERS.LOADBALANCE_SERVER_LIST_REFRESH_INTERVAL_KEY
            .key();

    /**
     * activeconnectionslimit  KEY
     */
    AttributeKey<String>         LOADBALANCE_ACTIVE_CONNECTIONS_LIMIT_KEY  = PARAMETERS.LOADBALANCE_ACTIVE_CONNECTIONS_LIMIT_KEY
            .key();

    /**
     * failrefresh  KEY
     */
    AttributeKey<String>         LOADBALANCE_FATAL_REFRESH_KEY  = PARAMETERS.LOADBALANCE_FATAL_REFRESH_KEY
            .key();

    /**
     * failsliding  KEY
     */
    AttributeKey<String>         LOADBALANCE_FATAL_SLIDING_WINDOW_KEY  = PARAMETERS.LOADBALANCE_FATAL_SLIDING_WINDOW_KEY
            .key();
    /**
     * failwindow  KEY
     */
    AttributeKey<String>         LOADBALANCE_FATAL_WINDOW_SIZE_KEY  = PARAMETERS.LOADBALANCE_FATAL_WINDOW_SIZE_KEY
            .key();

    /**
     * failbaserate  KEY
     */
    AttributeKey<String>         LOADBALANCE_FATAL_BASE_RATE_KEY  = PARAMETERS.LOADBALANCE_FATAL_BASE_RATE_KEY
            .key();
    /**
     * fail loadbalance.fatallowlevel KEY
     */
    AttributeKey<String>         LOADBALANCE_FATAL_LOW_LEVEL_KEY  = PARAMETERS.LOADBALANCE_FATAL_LOW_LEVEL_KEY
            .key();
    // ==========================Consts======================================

    /**
     * Provider Key.
     */
    String PROVIDER = "provider";

    /**
     * Consumer Key.
     */
    String CONSUMER = "consumer";

    /**
     * Providers_Category Key.
     */
    String PROVIDERS_CATEGORY = "providers";

    /**
     * FlowChannelCode Key.
     */
    String FLOWCHANNELCODE = "flowchannelcode";

    /**
     * IsSubscribe Key.
     */
    String ISSUBSCIBE_KEY = "isSubscribe";

    /**
     * Separator Key.
     */
    String PATH_SEPARATOR = "/";

    /**
     * Separator Key.
     */
    String PROTOCOL_SEPARATOR = "://";

    /**
     * Encode Key.
     */
    String ENCODE_Key = "UTF-8";

    /**
     * Default Version.
     */
    String DEFAULT_VERSION_KEY = "1.0.0";

    /**
     * Default timeout.
     */
    int DEFAULT_INVOCATION_TIMEOUT = 60000;

    /**
     * Default payload.
     */
    int DEFAULT_PAYLOAD = 8 * 1024 * 1024;

    /**
     * Default encoder.
     */
    String DEFAULT_CHARSET = "UTF-8";

    /**
     * Timestamp Key.
     */
    String TIMESTAMP_KEY = "timestamp";

    /**
     * Expendproperties Key.
     */
    String EXPENDPROPERTIES_KEY = "expendproperties";

    /**
     * Sdk version Key.
     */
    String SDK_VERSION_KEY = "sdkversion";

    /**
     * Process id Key.
     */
    String PID_KEY = "pid";

    /**
     * Providier protocol Key.
     */
    String PROVIDIER_PROTOCOL_KEY = "provider";

    /**
     * Consumer protocol Key.
     */
    String CONSUMER_PROTOCOL_KEY = "consumer";

    /**
     * Default Charset.
     */
    Charset DEF_CHARSET = Charset.forName("utf-8");

    /**
     * Define all the Common Fields.
     */
    class Common {
        /**
         * Unknown Zone.
         */
        public static final String UNKNOWN_ZONE = "UNKNOWN";
    }

    /**
     * Single table from enum constants to key text: each constant passes its text to the
     * constructor, which stores an AttributeKey built from it. The interface fields above reach
     * keys only through key(), and their names do not always match the constant they read.
     * COMMON_TIMEOUT_KEY reads COMM_TIMEOUT_KEY, and PROTOCOL_INTERFACE_KEY reads
     * PROTOCOL_NET_INF_KEY, so trace a key by the constant named on the right of the field. Adding
     * a key means one constant here, before the semicolon that ends the list, plus a field above
     * if callers should see it there.
     */
    enum PARAMETERS {

        /**
         * Declared first, so its key is the first one built when the enum initializes. No field of
         * the interface calls key() on it, so it is reached only as PARAMETERS.NONE. Its text is
         * uppercase, while the other constants use lowercase, dotted names.
         */
        NONE("NONE"),
        /**
         * Timeout Key.
         */
        COMM_TIMEOUT_KEY("timeout"),

        /**
         * Dynamic Key.
         */
        COMMON_DYNAMIC_KEY("dynamic"),

        /**
         * Application Key.
         */
        COMMON_APPLICATION_KEY("application"),
        /**
         * Systemcode Key.
         */
        COMMON_SYSTEMCODE_KEY("systemcode"),
        /**
         * Service Key.
         */
        COMMON_SERVICE_KEY("service"),
        /**
         * Interface Key.
         */
        COMMON_INTERFACE_KEY("interface"),

        /**
         * Method Key.
         */
        COMMON_METHOD_KEY("method"),

        /**
         * Method Version Key.
         */
        COMMON_METHOD_VERSION_KEY("method.version"),
        /**
         * Version Key.
         */
        COMMON_VERSION_KEY("version"),

        /**
         * PhysicalGroup Key.
         */
        COMMON_PHYSICALGROUP_KEY("physicalgroup"),
        /**
         * Scenarioscode Key.
         */
        COMMON_SCENARIOSCODE_KEY("scenarioscode"),
        /**
         * Scenarioscode version.
         */
        COMMON_SCENARIOSCODE_VERSION("scenarioversion"),
        /**
         * Generic Key.
         */
        COMMON_GENERIC_KEY("generic"),

        /**
         * Scenarios category Key.
         */
        COMMON_SCENARIOS_CATEGORY("scenarios"),

        /**
         * Async Key.
         */
        COMMON_ASYNC_KEY("async"),

        /**
         * Priority Key.
         */
        COMMON_PRIORITY_KEY("priority"),
        /**
         * Useable Key.
         */
        COMMON_USEABLE_KEY("useable"),
        /**
         * Return Key.
         */
        COMMON_RETURN_KEY("return"),

        /**
         * Enabled Key.
         */
        COMMON_ENABLED_KEY("enabled"),

        /**
         * Servicetoken Key.
         */
        COMMON_SERVICETOKEN_KEY("service.token"),
        /**
         * Zone Key.
         */
        COMMON_ZONE_KEY("zone"),

        /**
         * Application instance id.
         */
        COMMON_INSTANCEID_KEY("instanceid"),
        // ==========================P=====================================

        /**
         * DynamicService Key.
         */
        P_DYNAMICSERVICE_KEY("dynamicService"),

        /**
         * Executor Key.
         */
        P_EXECUTOR_KEY("executor"),

        /**
         * MinThread Key.
         */
        P_MIXTHREAD_KEY("minthread"),

        /**
         * MaxThread Key.
         */
        P_MAXTHREAD_KEY("maxthread"),

        /**
         * Capacittheard Key.
         */
        P_CAPACITYTHREAD_KEY("capacitytheard"),

        /**
         * Keepalivetime Key.
         */
        P_KEEPALIVETIME_KEY("keepalivetime"),

        /**
         * Health Code Key.
         */
        P_HEALTH_CODE_KEY("health.code"),

        /**
         * Health Version Key.
         */
        P_HEALTH_VERSION_KEY("health.version"),

        /**
         * Health Limit Key.
         */
        P_HEALTH_LIMIT_KEY("health.limit"),
        // ==========================C=====================================
        /**
         * Lazy Key.
         */
        C_LAZY_KEY("lazy"),
        // ==========================APP====================================

        /**
         * application.authorize Key.
         */
        APP_AUTHORIZE_KEY("application.authorize"),

        /**
         * application.environment Key.
         */
        APP_ENVIRONMENT_KEY("application.environment"),

        /**
         * application.owner Key.
         */
        APP_OWNER_KEY("application.owner"),
        // ==========================PROTOCOL====================================

        /**
         * protocl.iothreads Key.
         */
        PROTOCOL_TRANSPORT_IOTHREADS("protocol.iothreads"),

        /**
         * protocl.heartbeatinterval Key.
         */
        PROTOCOL_TRANSPORT_HEARTBEAT_KEY("protocol.heartbeatinterval"),

        /**
         * protocl.transporttype Key.
         */
        PROTOCOL_TRANSPRT_TYPE_KEY("protocol.transporttype"),

        /**
         * protocl.name Key.
         */
        PROTOCOL_NAME_KEY("protocol.name"),

        /**
         * protocl.bind Key.
         */
        PROTOCOL_BIND_KEY("protocol.bind"),

        /**
         * protocl.writebufferhighwatermark Key.
         */
        PROTOCOL_WRITE_BUFFER_HIGH_WATER_MARK_KEY("protocol.writebufferhighwatermark"),

        /**
         * protocl.writebufferlowwatermark Key.
         */
        PROTOCOL_WRITE_BUFFER_LOW_WATER_MARK_KEY("protocol.writebufferlowwatermark"),

        /**
         * protocl.iswartermark Key.
         */
        PROTOCOL_IS_WARTER_MARK_KEY("protocol.iswartermark"),

        /**
         * protocl.host Key.
         */
        PROTOCOL_HOST_KEY("protocol.host"),

        /**
         * protocl.port key .
         */
        PROTOCOL_PORT_KEY("protocol.port"),

        /**
         * protocl.logical device key.
         */
        PROTOCOL_LOGIC_DEVICE_KEY("protocol.logicdevice"),

        /**
         * protocl.physical device key.
         */
        PROTOCOL_PHY_DEVICE_KEY("protocol.phydevice"),

        /**
         * protocl.interface key.
         */
        PROTOCOL_NET_INF_KEY("protocol.interface"),

        // ==========================REGISTRY====================================


        /**
         * registry Name Key.
         */
        REGISTRY_NAME_KEY("registry.name"),

        /**
         * registry address Key.
         */
        REGISTRY_ADDRESS_KEY("registry.address"),

        /**
         * registry back address Key.
         */
        REGISTRY_BACKADDRESS_KEY("registry.backaddress"),

        /**
         * Native Key.
         */
        REGISTRY_NATIVE_KEY("registry.natives"),

        /**
         * Port Key.
         */
        REGISTRY_PORT_KEY("registry.port"),

        /**
         * Username Key.
         */
        REGISTRY_USERNAME_KEY("registry.username"),

        /**
         * Password Key.
         */
        REGISTRY_PASSWORD_KEY("registry.password"),

        /**
         * Others Key.
         */
        REGISTRY_OTHERS_KEY("registry.others"),

        // ==========================CONFIGURATION====================================


        /**
         * configuration save cache key.
         */
        CONFIGURATION_SAVECACHE_KEY("configuration.savecache"),

        /**
         * configuration cache file  key.
         */
        CONFIGURATION_FILE_KEY("configuration.cache"),

        /**
         * configuration Name Key.
         */
        CONFIGURATION_NAME_KEY("configuration.name"),

        /**
         * configuration address Key.
         */
        CONFIGURATION_ADDRESS_KEY("configuration.address"),

        /**
         * Port Key.
         */
        CONFIGURATION_PORT_KEY("configuration.port"),

        /**
         * configuration back address Key.
         */
        CONFIGURATION_BACKADDRESS_KEY("configuration.backaddress"),

        /**
         * Username Key.
         */
        CONFIGURATION_USERNAME_KEY("configuration.username"),

        /**
         * Password Key.
         */
        CONFIGURATION_PASSWORD_KEY("configuration.password"),


        /**
         * ACLS Key.
         */
        CONFIGURATION_ACLS_KEY("configuration.acls"),
        /**
         * Authinfos_Key.
         */
        CONFIGURATION_AUTHINFOS_KEY("configuration.authinfos"),

        // ==========================Sleuth========================================
        /**
         * enable Key.
         */
        SLEUTH_ENABLE_KEY("sleuth.enable"),

        /**
         * traceid128 Key.
         */
        SLEUTH_TRACEID128_KEY("sleuth.traceid128"),


        /**
         * supportsjoin Key.
         */
        SLEUTH_SUPPORTSJOIN_KEY("sleuth.supportsjoin"),

        /**
         * report Key.
         */
        SLEUTH_REPORT_KEY("sleuth.report"),

        /**
         * report name Key.
         */
        SLEUTH_REPORTNAME_KEY("sleuth.reportname"),
        /**
         * sampler Key.
         */
        SLEUTH_SAMPLER_KEY("sleuth.sampler"),


        /**
         * span logger Key.
         */
        SLEUTH_SPANLOGGER_KEY("sleuth.spanlogger"),

        /**
         * Zipkin ip address Key.
         */
        SLEUTH_ZIPKIN_IP_KEY("sleuth.ip"),


        /**
         * Zipkin port Key.
         */
        SLEUTH_ZIPKIN_PORT_KEY("sleuth.port"),

        /**
         * percentage Key.
         */
        SLEUTH_PERCENTAGE_KEY("sleuth.percentage"),


        /**
         * report type Key.
         */
        SLEUTH_REPORT_TYPE_KEY("sleuth.reporttype"),

        /**
         * kafka topic Key.
         */
        SLEUTH_KAFKA_TOPIC_KEY("sleuth.kafka_topic"),

        /**
         * kafka servers Key.
         */
        SLEUTH_KAFKA_SERVERS_KEY("sleuth.kafka_servers"),

        /**
         * rabbit queue Key.
         */
        SLEUTH_RABBIT_QUEUE_KEY("sleuth.rabbit_queue"),

        /**
         * Sleuth scope.
         */
        SLEUTH_SCOPE_KEY("sleuth.scope"),

        //loadbalance
        /**
         * LoadBalance balancetype.
         */
        LOADBALANCE_BALANCE_TYPE_KEY("loadbalance.balancetype"),

        /**
         * LoadBalance retrytype.
         */
        LOADBALANCE_RETRY_TYPE_KEY("loadbalance.retrytype"),

        /**
         * LoadBalance maxautoretries.
         */
        LOADBALANCE_RETRY_MAX_AUTO_RETRIES_KEY("loadbalance.maxautoretries"),

        /**
         * LoadBalance maxautoretriesnextserver.
         */
        LOADBALANCE_RETRY_MAX_AUTO_RETRIES_NEXT_SERVER_KEY("loadbalance.maxautoretriesnextserver"),

        /**
         * LoadBalance backofftype.
         */
        LOADBALANCE_RETRY_BACKOFF_KEY("loadbalance.backofftype"),

        /**
         * LoadBalance period.
         */
        LOADBALANCE_BACKOFF_PERIOD_KEY("loadbalance.period"),

        /**
         * LoadBalance maxperiod.
         */
        LOADBALANCE_BACKOFF_MAX_PERIOD_KEY("loadbalance.maxperiod"),

        /**
         * LoadBalance minperiod.
         */
        LOADBALANCE_BACKOFF_MIN_PERIOD_KEY("loadbalance.minperiod"),

        /**
         * LoadBalance rule.
         */
        LOADBALANCE_RULE_TYPE_KEY("loadbalance.rule"),

        /**
         * LoadBalance maxtime.
         */
        LOADBALANCE_RULE_MAXTIME_KEY("loadbalance.maxtime"),

        /**
         * LoadBalance triggeringloadperserverthreshold.
         */
        LOADBALANCE_RULE_TRIGGERING_LOAD_PER_SERVER_THRESHOLD_KEY("loadbalance.triggeringloadperserverthreshold"),


        /**
         * LoadBalance avoidzonewithblackoutpercetage.
         */
        LOADBALANCE_AVOID_ZONE_WITH_BLACK_OUT_PERCETAGE_KEY("loadbalance.avoidzonewithblackoutpercetage"),

        /**
         * LoadBalance serverweighttasktimerinterval.
         */
        LOADBALANCE_RULE_SERVER_WEIGHT_TASKTIMER_INTERVAL_KEY("loadbalance.serverweighttasktimerinterval"),

        /**
         * serverlistrefreshinterval KEY
         */
        LOADBALANCE_SERVER_LIST_REFRESH_INTERVAL_KEY("loadbalance.serverlistrefreshinterval"),

        /**
         * activeconnectionslimit  KEY
         */
        LOADBALANCE_ACTIVE_CONNECTIONS_LIMIT_KEY("loadbalance.activeconnectionslimit"),

        /**
         * failrefresh  KEY
         */
        LOADBALANCE_FATAL_REFRESH_KEY("loadbalance.fatalrefreshinterval"),

        /**
         * failsliding  KEY
         */
        LOADBALANCE_FATAL_SLIDING_WINDOW_KEY("loadbalance.fatalslidingwindow"),
        /**
         * failwindow  KEY
         */
        LOADBALANCE_FATAL_WINDOW_SIZE_KEY("loadbalance.fatalwindowsize"),

        /**
         * failbaserate  KEY
         */
        LOADBALANCE_FATAL_BASE_RATE_KEY("loadbalance.fatalbaserate"),
        /**
         * fail loadbalance.fatallowlevel KEY
         */
        LOADBALANCE_FATAL_LOW_LEVEL_KEY("loadbalance.fatallowlevel"),


        //ssl
        SSL_USABLE_KEY("ssl.usable"),


        /**
         * Key text "ssl.ssltype", published as SSL_SSLTYPE_KEY. The text equals SSL_PREFIX
         * ("ssl.") followed by "ssltype", as with the other SSL entries. If either the prefix or
         * this text changes, any name built by joining SSL_PREFIX to a suffix will no longer equal
         * this key's name.
         */
        SSL_SSLTYPE_KEY("ssl.ssltype"),

        /**
         * Key text "ssl.clientauth", published as SSL_CLIENTAUTH_KEY. The link from the interface
         * field to this text goes through the enum constant, not the string. Editing the text here
         * changes the key seen by every reader of SSL_CLIENTAUTH_KEY, and the compiler reports
         * nothing.
         */
        SSL_CLIENTAUTH_KEY("ssl.clientauth"),

        /**
         *   ssl storepath key.
         */
        SSL_STOREPATH_KEY("ssl.storepath"),

        /**
         *  ssl storepassword key.
         */
        SSL_STOREPASSWORD_KEY("ssl.storepassword"),

        /**
         *  ssl trustroot key.
         */
        SSL_TRUSTROOT_KEY("ssl.trustroot"),

        /**
         *  ssl keyalgorithm key.
         */
        SSL_KEYALGORITHM_KEY("ssl.keyalgorithm"),

        /**
         *  ssl storetype key.
         */
        SSL_STORETYPE_KEY("ssl.storetype"),

        /**
         * ssl cipers key.
         */
        SSL_CIPERS_KEY("ssl.cipers"),

        /**
         * ssl trust certificate type key.
         */
        SSL_TRUSTCERTIFICATETYPE_KEY("ssl.trustcertificatetype"),

        /**
         * ssl trust key algorithm key.
         */
        SSL_TRUSTKEYALGORITHM_KEY("ssl.trustkeyalgorithm"),

        /**
         *  ssl trust store type key.
         */
        SSL_TRUSTSTORETYPE_KEY("ssl.truststoretype"),

        /**
         * ssl ssl session cache size key.
         */
        SSL_SSLSESSIONCACHESIZE_KEY("ssl.sslsessioncachesize"),

        /**
         * ssl ssl session timeout key.
         */
        SSL_SSLSESSIONTIMEOUT_KEY("ssl.sslsessiontimeout"),


        /**
         * proxyRegistry use ssl.
         */
        PROXY_REGISTRY_SSL_USABLE_KEY("proxyRegistrySsl.usable");

        /**
         * Returns the AttributeKey built for this constant when the enum was initialized. The same
         * stored instance comes back on every call, because the field is final and set only in the
         * constructor. T is picked by the caller's target type, so
         * PARAMETERS.SSL_STOREPATH_KEY.key() assigned to AttributeKey<String> yields the
         * "ssl.storepath" key typed as String. Every field in the interface binds T to String. The
         * cast cannot check T at runtime because of erasure, so the compiler accepts any T without
         * error.
         */
        public <T> AttributeKey<T> key() {
            // The annotation sits on a local declaration because Java cannot annotate a cast
            // expression. Keeping it here limits the suppressed unchecked warning to this one
            // cast, not the whole method. Moving the cast into the return statement would mean
            // annotating the method instead.
            @SuppressWarnings("unchecked")
            AttributeKey<T> key = (AttributeKey<T>) this.key;
            // The local name shadows the field, which is why the cast above has to read this.key.
            // Nothing is copied or rebuilt: the caller gets the same object the constructor
            // stored.
            return key;
        }

        /**
         * Holds this constant's key. It is typed with a wildcard because an enum cannot be
         * generic, so one field type must serve every constant; key() narrows it to the caller's
         * type. It is private and final, so only the constructor ever assigns it, and key() is the
         * only way out.
         */
        private final AttributeKey<?> key;

        /**
         * Enum constructors are implicitly private. This one runs exactly once per constant, in
         * declaration order from NONE to PROXY_REGISTRY_SSL_USABLE_KEY, while PARAMETERS
         * initializes. That happens the first time any interface key field is read, or when
         * PARAMETERS is touched directly. The constructor must not read the interface's
         * AttributeKey fields. If PARAMETERS were being initialized first, reading them would
         * start interface initialization, which calls key() on constants that are not yet
         * assigned, and they would be null.
         */
        PARAMETERS(String name) {
            // Only the text is passed, never the Java constant name, so the string is the key's
            // sole identity. For example, COMM_TIMEOUT_KEY("timeout") stores
            // AttributeKey.valueOf("timeout"), and readers see it as Constants.COMMON_TIMEOUT_KEY.
            // What happens when a name is already used by another constant is decided inside
            // AttributeKey.valueOf, so each new constant's text should be checked against the
            // existing ones.
            key = AttributeKey.valueOf(name);
        }

    }

    /**
     * Define all the Protocol Fields.
     */
    class Protocol {
        /**
         * Transport short.
         */
        public static final String TRANSPORT_SHORT = "short";
        /**
         * Transport long.
         */
        public static final String TRANSPORT_LONG  = "long";
        /**
         * Transport local.
         */
        public static final String TRANSPORT_LOCAL = "local";

        /**
         * Abus protocol.
         */
        public static final String ABUS = "abus";
        /**
         * Http protocol.
         */
        public static final String HTTP = "http";
        /**
         * Native protocol.
         */
        public static final String NATIVE = "native";
        /**
         * Atg protocol.
         */
        public static final String ATG = "atg";

    }

    /**
     * Define all the Sleuth Fields.
     */
    class Sleuth {
        /**
         * Sampler NeverSampler Field.
         */
        public static final String SLEUTH_NEVERSAMPLER = "never";
        /**
         * Sampler AlwaysSampler Field.
         */
        public static final String SLEUTH_ALWAYSSAMPLER = "always";
        /**
         * Sampler PercentageBasedSampler Field.
         */
        public static final String SLEUTH_PERCENTAGEBASEDSAMPLER = "percentage";
        /**
         * Span logger LoggerSpanLogger Field.
         */
        public static final String SLEUTH_LOGGERSPANLOGGER = "logger";
        /**
         * Span logger NoopSpanLogger Field.
         */
        public static final String SLEUTH_NOOPSPANLOGGER = "nologger";
        /**
         * Kafka report Field.
         */
        public static final String SLEUTH_REPORT_KAFKA = "kafka";
        /**
         * Rabbit report Field.
         */
        public static final String SLEUTH_REPORT_RABBIT = "rabbit";
        /**
         * Sleuth scope.
         */
        public static final String SLEUTH_SCOPE_ALL = "ALL";
    }

    /**
     * Define all the Balancer Fields.
     */
    class Balancer {
        /**
         * BALANCER_TYPE_RIBBON.
         */
        public static final String BALANCER_TYPE_RIBBON   = "ribbon";
        /**
         * RETRY RIBBON.
         */
        public static final String RETRY_TYPE_RIBBON      = "ribbon";
        /**
         * RETRY FAILFAST.
         */
        public static final String RETRY_TYPE_FAILFAST    = "failfast";

        /**
         * RETRY BACKOFF_NONE.
         */
        public static final String RETRY_BACKOFF_NONE     = "none";
        /**
         * RETRY BACKOFF_FIXED.
         */
        public static final String RETRY_BACKOFF_FIXED    = "fixed";
        /**
         * RETRY BACKOFF_RANDOM.
         */
        public static final String RETRY_BACKOFF_RANDOM   = "random";

        /**
         * BEST.
         */
        public static final String RULE_TYPE_BEST         = "best";
        /**
         * ROUND.
         */
        public static final String RULE_TYPE_ROUND        = "round";
        /**
         * AVAILABLE.
         */
        public static final String RULE_TYPE_AVAILABLE    = "available";
        /**
         * RANDOM.
         */
        public static final String RULE_TYPE_RANDOM       = "random";

        /**
         * RETRY.
         */
        public static final String RULE_TYPE_RETRY        = "retry";
        /**
         * WEIGHT.
         */
        public static final String RULE_TYPE_WEIGHT       = "weight";
    }


}
