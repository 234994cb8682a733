/*
 * Parses circuit-breaker settings from a configuration string into a Circuitbreak, copying only
 * the keys that are present and non-blank. Anything absent keeps whatever the Circuitbreak
 * constructor set. It also holds three compiled regex patterns for the caller service, called
 * service and called scenario. These are set through chainable setters, and valueOf does not fill
 * them.
 */
package cn.com.drabevia.asdk.core.configuration.bean;

import cn.com.drabevia.asdk.common.util.StringUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

public class PrepareRegCircuitbreak extends Circuitbreak {
    private Pattern callerServiceReg;
    private Pattern calledServiceReg;
    private Pattern calledScenarioReg;

    public PrepareRegCircuitbreak(String source) {
        super(source);
    }

    public Pattern getCallerServiceReg() {
        return callerServiceReg;
    }

    public Pattern getCalledScenarioReg() {
        return calledScenarioReg;
    }

    public Pattern getCalledServiceReg() {
        return calledServiceReg;
    }

    /**
     * Returns this so the three pattern setters can be chained on one instance.
     */
    public PrepareRegCircuitbreak setCallerServiceReg(Pattern callerServiceReg) {
        this.callerServiceReg = callerServiceReg;
        return this;
    }

    public PrepareRegCircuitbreak setCalledServiceReg(Pattern calledServiceReg) {
        this.calledServiceReg = calledServiceReg;
        return this;
    }

    public PrepareRegCircuitbreak setCalledScenarioReg(Pattern calledScenarioReg) {
        this.calledScenarioReg = calledScenarioReg;
        return this;
    }

    /**
     * Declared to return the Circuitbreak supertype, though the object is a
     * PrepareRegCircuitbreak, so callers that need the patterns must cast. It never returns null.
     */
    public static Circuitbreak valueOf(String uri) {
        PrepareRegCircuitbreak circuitbreak = new PrepareRegCircuitbreak(uri);
        Map<String, String> param = StringUtils.tobuildStringMap(uri);
        if (param == null) {
            param = new HashMap<String, String>();
        }
        // Keys are matched in lower case exactly as written, e.g. targetserviceversion, not
        // targetServiceVersion.
        String service = param.get("service");
        String version = param.get("version");
        String targetService = param.get("targetservice");
        String targetServiceVersion = param.get("targetserviceversion");
        String targetScene = param.get("targetscene");
        String targetSceneVersion = param.get("targetsceneversion");
        String volumeThreshold = param.get("volumethreshold");
        String errorThreshold = param.get("errorthreshold");
        String forceOpen = param.get("forceopen");
        String useable = param.get("useable");
        String sleepWindow = param.get("sleepwindow");

        if (StringUtils.isNotBlank(service)){
            circuitbreak.setService(service);
        }

        if (StringUtils.isNotBlank(version)){
            circuitbreak.setVersion(version);
        }


        if (StringUtils.isNotBlank(targetService)) {
            circuitbreak.setTargetService(targetService);

        }
        if (StringUtils.isNotBlank(targetServiceVersion)) {
            circuitbreak.setTargetServiceVersion(targetServiceVersion);
        }
        if (StringUtils.isNotBlank(targetScene)) {
            circuitbreak.setTargetScene(targetScene);
        }
        if (StringUtils.isNotBlank(targetSceneVersion)) {
            circuitbreak.setTargetSceneVersion(targetSceneVersion);
        }
        if (StringUtils.isNotBlank(volumeThreshold)) {
            // Integer.valueOf throws NumberFormatException on non-numeric text such as "20%", and
            // the exception leaves valueOf; errorthreshold and sleepwindow behave the same way.
            Integer volume = Integer.valueOf(volumeThreshold);
            circuitbreak.setVolumeThreshold(volume);
        }
        if (StringUtils.isNotBlank(errorThreshold)) {
            Integer error = Integer.valueOf(errorThreshold);
            circuitbreak.setErrorThreshold(error);
        }
        if (StringUtils.isNotBlank(forceOpen)) {
            // Boolean.valueOf does not throw: "TRUE" gives true, and any other non-blank text
            // gives false.
            Boolean force = Boolean.valueOf(forceOpen);
            circuitbreak.setForceOpen(force);
        }
        if (StringUtils.isNotBlank(useable)) {
            Boolean usea = Boolean.valueOf(useable);
            circuitbreak.setUseable(usea);
        }

        if (StringUtils.isNotBlank(service)) {
            circuitbreak.setService(service);
        }

        if (StringUtils.isNotBlank(sleepWindow)) {
            circuitbreak.setSleepWindow(Integer.valueOf(sleepWindow));
        }

        return circuitbreak;
    }

}
