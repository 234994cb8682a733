package cn.com.drabevia.asdk.core.sleuth;

import java.util.Collection;
import java.util.Collections;

/**
 * The tag names used for each protocol's calls: "abus.url", "native.host", "http.path" and so on.
 */
public class TraceKeys {

    private final Keys abus = new Keys("abus.");
    private final Keys natives = new Keys("native.");
    private final Keys http = new Keys("http.");

    public Keys getAbus() {
        return abus;
    }

    public Keys getNative() {
        return natives;
    }

    public Keys getHttp() {
        return http;
    }

    public static class Keys {

        private final String prefix;

        Keys(String prefix) {
            this.prefix = prefix;
        }

        /**
         * Prefix of the tags made from request headers.
         */
        public String getPrefix() {
            return prefix;
        }

        public String getUrl() {
            return prefix + "url";
        }

        public String getHost() {
            return prefix + "host";
        }

        public String getPath() {
            return prefix + "path";
        }

        public String getMethod() {
            return prefix + "method";
        }

        /**
         * Names of the request headers that are added as tags; none by default.
         */
        public Collection<String> getHeaders() {
            return Collections.emptyList();
        }
    }
}
