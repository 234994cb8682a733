/*
 * Describes one serializable call: the global sequence, the service and scenario with their
 * versions, and the arguments. It also carries a single-value attachment map and a multi-value
 * inline map. clone rebinds these to another service, version, scenario and scenario version.
 */
package cn.com.drabevia.asdk.core.remoting;

import org.springframework.util.MultiValueMap;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

public interface Invocation extends Serializable {

    /**
     * 60000L; read as milliseconds, this is one minute.
     */
    long DEFAULT_TIMEOUT = 60000L;

    String getGlobalSequence();

    /**
     * 服务版本号
     *
     * @return version
     */
    String getVersion();

    String getService();

    String getScenario();

    String getScenarioVersion();

    /**
     * 参数对象
     *
     * @return parameters
     */
    Object[] getArguments();

    Map<String, String> getAttachments();

    void setAttachments(Map<String, String> attachments);

    void removeAttachment(String key);

    String getAttachment(String key);

    String getAttachment(String key, String defaultValue);

    void setAttachment(String key, String value);

    void addAttachments(Map<String, String> attachments);


    MultiValueMap<String, String> getInline();

    void setInlines(MultiValueMap<String, String> inlines);

    void addInline(String key, String value);

    void setInline(String key, String value);

    /**
     * Returns every value stored under the key, whereas getAttachment yields a single string.
     */
    List<String> getInline(String key);

    Invocation clone(String service, String version, String scenario, String scenarioVersion);

}
