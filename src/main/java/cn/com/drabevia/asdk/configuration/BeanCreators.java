/*
 * Maps a watched configuration path to a BeanCreator, which turns the path's child URL list into a
 * NotifyBean tagged with identifiers taken from the path. valueOf inspects the path prefix and
 * picks one of four private creators. Each creator captures the category and the path segments it
 * needs at construction and ignores the path later passed to build.
 */
package cn.com.drabevia.asdk.configuration;

import cn.com.drabevia.asdk.core.configuration.BeanCreator;
import cn.com.drabevia.asdk.core.configuration.NotifyBean;

import java.util.Arrays;
import java.util.List;

public class BeanCreators {

    private static class System implements BeanCreator {

        private String category;

        private String system;

        public System(String category, String system) {
            super();
            this.category = category;
            this.system = system;
        }

        @Override
        public NotifyBean build(String path, List<String> urls) {
            return new NotifyBean(this.category, this.system, urls);
        }

    }

    private static class Scenario implements BeanCreator {

        private String category;

        private String servicecode;

        private String serviceVersion;

        private String scenarioscode;

        private String scenariosversion;

        public Scenario(String category, String servicecode, String serviceVersion, String scenarioscode,
                String scenariosversion) {
            super();
            this.category = category;
            this.servicecode = servicecode;
            this.serviceVersion = serviceVersion;
            this.scenarioscode = scenarioscode;
            this.scenariosversion = scenariosversion;
        }

        @Override
        public NotifyBean build(String path, List<String> urls) {
            return new NotifyBean(this.category, this.servicecode, this.serviceVersion, this.scenarioscode,
                    this.scenariosversion, urls);
        }

    }

    private static class Service implements BeanCreator {

        private String category;

        private String servicecode;

        private String serviceVersion;

        public Service(String category, String servicecode, String serviceVersion) {
            super();
            this.category = category;
            this.servicecode = servicecode;
            this.serviceVersion = serviceVersion;
        }

        @Override
        public NotifyBean build(String path, List<String> urls) {
            return new NotifyBean(this.category, this.servicecode, this.serviceVersion, urls);
        }

    }

    private static class Global implements BeanCreator {

        private String category;

        public Global(String category) {
            super();
            this.category = category;
        }

        @Override
        public NotifyBean build(String path, List<String> urls) {
            // Uses the same three-argument NotifyBean form as the system creator, with null as the
            // second identifier.
            return new NotifyBean(this.category, null, urls);
        }

    }

    public static final BeanCreator valueOf(String category, String path) {
        // A leading slash gives an empty first element. For "/agree/services/S/V/scenarios/C/W"
        // the parts are ["", "agree", "services", "S", "V", "scenarios", "C", "W"]: index 3 is the
        // service code, 4 its version, and 6 and 7 the scenario code and version.
        String[] sp = path.split("/");
        // Prefixes are checked from most to least specific, since system and service paths also
        // start with "/agree/".
        if (path.startsWith("/agree/systems/")) {
            // For "/agree/systems/X", sp[3] is X.
            return new System(category, sp[3]);
        } else if (path.startsWith("/agree/services/")) {
            // Fewer than six parts leaves no index 5 to test. For example, "/agree/services/S/V"
            // splits into five parts and returns null.
            if (sp.length < 6) {
                return null;
            }
            // Index 5 equal to "scenarios" selects the scenario creator. Any other value there,
            // such as in "/agree/services/S/V/configs", falls through to the service creator.
            if ("scenarios".equals(sp[5])) {
                return new Scenario(category, sp[3], sp[4], sp[6], sp[7]);
            }
            return new Service(category, sp[3], sp[4]);
        } else if (path.startsWith("/agree/")) {
            return new Global(category);
        }
        // Paths outside "/agree/" yield null, which callers must check, as _doSubscribe does.
        return null;
    }

    public static void main(String[] args) {
        java.lang.System.out.println(Arrays.toString("/a/a/a/a/a".split("/")));
    }

}
