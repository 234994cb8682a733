/*
 * Describes how one service, version, scenario and scenario version map to a reflective Method on
 * a target class, and cannot be changed after it is built. Instances come only from the Builder.
 * Its build method checks that all four identity strings are non-blank and that target and method
 * are set. It then takes the parameter types, method name and return type from the Method.
 * InvocationMappingRegistry returns these from lookup and accepts them in registerMapping.
 */
package cn.com.drabevia.asdk.core.remoting;

import cn.com.drabevia.asdk.common.util.StringUtils;

import java.lang.reflect.Method;
import java.util.Arrays;

/**
 * Method配置
 */
public class InvocationMetadata {

    private final String service;
    private final String version;
    private final String scenario;
    private final String scenarioVersion;

    /**
     * Filled in build from method.getParameterTypes(), so it always matches the stored method.
     */
    private final Class<?>[] parameters;
    private final String methodName;
    private final Class<?> returnType;

    /**
     * Marked transient, so any serialization that honours the modifier skips target and method,
     * while the names and types derived from the method remain.
     */
    private transient Class<?> target;
    private transient Method method;
    /**
     * Defaults to false when the builder's generic setter is never called.
     */
    private final boolean generic;

    /**
     * Private, so build is the only way in, and every instance has passed the builder's checks.
     */
    private InvocationMetadata(String service, String version, String scenario, String scenarioVersion, Class<?>[] parameters, String methodName, Class<?> returnType, Class<?> target, Method method, boolean generic) {
        this.service = service;
        this.version = version;
        this.scenario = scenario;
        this.scenarioVersion = scenarioVersion;
        this.parameters = parameters;
        this.methodName = methodName;
        this.returnType = returnType;
        this.target = target;
        this.method = method;
        this.generic = generic;
    }

    public String getService() {
        return service;
    }

    public String getVersion() {
        return version;
    }

    public String getScenario() {
        return scenario;
    }

    public String getScenarioVersion() {
        return scenarioVersion;
    }

    public Class<?>[] getParameters() {
        return parameters;
    }

    public String getMethodName() {
        return methodName;
    }

    public Class<?> getReturnType() {
        return returnType;
    }

    public Class<?> getTarget() {
        return target;
    }

    public Method getMethod() {
        return method;
    }

    public boolean isGeneric() {
        return generic;
    }

    /**
     * Each call returns a new mutable Builder.
     */
    public static Builder NEW() {
        return new Builder();
    }

    @Override
    public String toString() {
        return "InvocationMetadata{" +
                "service='" + service + '\'' +
                ", version='" + version + '\'' +
                ", scenario='" + scenario + '\'' +
                ", scenarioVersion='" + scenarioVersion + '\'' +
                ", parameters=" + Arrays.toString(parameters) +
                ", methodName='" + methodName + '\'' +
                ", returnType=" + returnType +
                ", target=" + target +
                ", method=" + method +
                ", generic=" + generic +
                '}';
    }

    /**
     * Collects fields through chained setters that each return this. Nothing is validated until
     * build is called.
     */
    public static class Builder {
        private String service;
        private String version;
        private String scenario;
        private String scenarioVersion;
        private Class<?> target;
        private Method method;
        private boolean generic;

        public Builder service(String service) {
            this.service = service;
            return this;
        }

        public Builder version(String version) {
            this.version = version;
            return this;
        }

        public Builder scenario(String scenario) {
            this.scenario = scenario;
            return this;
        }

        public Builder scenarioVersion(String scenarioVersion) {
            this.scenarioVersion = scenarioVersion;
            return this;
        }

        public Builder target(Class<?> target) {
            this.target = target;
            return this;
        }

        public Builder method(Method method) {
            this.method = method;
            return this;
        }

        public Builder generic(boolean generic) {
            this.generic = generic;
            return this;
        }

        /**
         * Checks fields in a fixed order and throws IllegalArgumentException naming the first one
         * that fails. For example, with service "s", version null and target null, the message is
         * "version is null" even though target is also missing. The four strings are tested with
         * the project's StringUtils.isBlank; target and method are only null-checked.
         */
        public InvocationMetadata build() {
            if (StringUtils.isBlank(service)) {
                throw new IllegalArgumentException("service is null");
            }
            if (StringUtils.isBlank(version)) {
                throw new IllegalArgumentException("version is null");
            }
            if (StringUtils.isBlank(scenario)) {
                throw new IllegalArgumentException("scenario is null");
            }
            if (StringUtils.isBlank(scenarioVersion)) {
                throw new IllegalArgumentException("scenarioVersion is null");
            }
            if (target == null) {
                throw new IllegalArgumentException("target is null");
            }
            if (method == null) {
                throw new IllegalArgumentException("method is null");
            }
            // Parameter types, name and return type are read from the Method here, which is why
            // the builder has no setters for them.
            return new InvocationMetadata(service, version, scenario, scenarioVersion, method.getParameterTypes(), method.getName(), method.getReturnType(), target, method, generic);
        }
    }

}
