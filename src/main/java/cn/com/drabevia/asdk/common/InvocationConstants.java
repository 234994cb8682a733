/*
 * Holds the string keys under which invocation attributes are passed. Request-side keys cover the
 * consumer service, timeout, priority, flow-control and HTTP fields; response-side keys cover
 * service, scenario and their versions. Senders and receivers match on the string values only, so
 * changing a value breaks matching with any peer that still uses the old string.
 */
package cn.com.drabevia.asdk.common;

public class InvocationConstants {
    //input参数
    //请求的服务代码
    public static final String consumerServiceCode = "__c_service__";
    //超时时间
    public static final String timeout = "__timeout__";
    //请求的服务版本
    public static final String consumerServiceVersion = "__c_version__";
    //请求方系统代码
    public static final String consumerSystemCode = "__c_systemcode__";
    //请求的物理分组
    public static final String physicalgroup = "__physicalgroup__";
    //请求的优先级
    public static final String priority = "__priority__";
    //请求的组织机构代码
    public static final String CONSUMER_ORG_CODE = "__c_orgcode__";
    /**
     * Has the same value as consumerSystemCode, so either constant addresses the same entry.
     */
    public static final String systemId_C = "__c_systemcode__";

    /**
     * Unlike the double-underscore keys, these and the HTTP and client id keys are plain lowercase
     * names.
     */
    public static final String SDK_CLIENT_IP = "sdk_client_ip";
    public static final String SDK_SERVER_IP = "sdk_server_ip";

    public static final String consumerflowcontrol = "__consumerflowcontrol__";
    public static final String consumerphysicalgroupflowcontrol = "__consumerphysicalgroupflowcontrol__";
    public static final String scenariosflowcontrol = "__scenariosflowcontrol__";
    public static final String servicechflowcontrol = "__servicechflowcontrol__";
    public static final String scenarioschflowcontrol = "__scenarioschflowcontrol__";
    public static final String serviceflowcontrol = "__serviceflowcontrol__";
    public static final String flowchannelcode = "__flowchannelcode__";
    public static final String channelcode = "__channelcode__";

    public static final String HEALTH_CHECK = "__healthcheck__";

    public static final String HTTP_METHOD = "http_method";
    public static final String HTTP_QUERY = "http_query";
    public static final String HTTP_VERSION = "http_version";

    public static final String SDK_CLIENT_ID = "sdk_client_id";
    public static final String SDK_CLIENT_SN = "sdk_client_sn";

    //output 参数
    //服务版本
    public static final String serviceVersion = "__version__";
    //服务代码
    public static final String serviceName = "__service__";
    //场景代码
    public static final String scenario = "__scenario__";
    //场景版本
    public static final String scenarioVersion = "__scenarioversion__";

    public static final String generic = "__generic__";
    //请求的ID
    public static final String uuid = "__uuid__";
    //请求的系统代码
    public static final String systemCode = "__systemcode__";
}
