/*
 * Holds one shared ParameterCompose, built on first use with environment, system-property and
 * defaults-file providers. It also names the keys used as service switches.
 */
package cn.com.drabevia.asdk.common.support;

public class FixedParameters {

    private static volatile ParameterCompose compose;

    public static ParameterCompose parameter() {
        if (compose != null) {
            return compose;
        }
        synchronized (FixedParameters.class) {
            if (compose != null) {
                return compose;
            }
            ParameterCompose created = new ParameterCompose();
            initProviders(created);
            // The field is assigned only after initProviders has finished, so no caller can obtain
            // a compose whose providers are still being added.
            compose = created;
            return created;
        }
    }

    private static void initProviders(ParameterCompose compose) {
        compose.addProvider(new EnvironmentProvider());
        compose.addProvider(new ApplicationProvider());
        compose.addProvider(new DefaultPropertiesProvider());
    }

    /**
     * 服务开关
     */
    public interface Usable {

        /**
         * Enable jmx-JavaMonitorExporter
         */
        String Monitor_enable = "monitor.jmx.enabled";

        /**
         * Enable health
         */
        String Health_enable = "health.enabled";
    }
}
