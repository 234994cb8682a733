/*
 * Builds and caches Feign request handlers for one endpoint and owns the RestTemplateDelegate that
 * sends the calls. One init path parses an interface up front and files each handler under its
 * method name or @Scenario name. The other starts with an empty concurrent map that
 * createRequestHandler fills on demand, keyed by URL and method. Run an init before
 * createRequestHandler, find or getRestTemplate, since each reads fields that init sets.
 */
package cn.com.drabevia.asdk.remoting.web.client;

import cn.com.drabevia.asdk.common.annotation.Scenario;
import cn.com.drabevia.asdk.common.util.StringUtils;
import java.lang.reflect.Method;
import cn.com.drabevia.asdk.common.URI;
import cn.com.drabevia.asdk.http.client.feign.ParseHandlersByName;
import cn.com.drabevia.asdk.http.client.feign.RequestFeign;
import cn.com.drabevia.asdk.http.client.feign.RequestHandlerFactory;
import cn.com.drabevia.asdk.http.client.feign.RestEncoder;

import feign.BuildTemplateByResolvingArgs;
import feign.MethodMetadata;
import feign.RequestInterceptor;
import feign.codec.Encoder;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class FeignHelper {

    private RestTemplateDelegate restTemplate;
    /**
     * Shared by createRequestHandler and find; keys may be method names, scenario names or
     * url#method strings.
     */
    private Map<String, RequestHandlerFactory.RequestHandler<?>> methods;
    private URI uri;

    public void init(URI uri, Class<?> cls) throws IOException {
        this.uri = uri;
        this.restTemplate = new RestTemplateDelegate(this.uri);
        // Must follow the uri assignment, because resolveMethods builds its InvocationContract
        // from this.uri.
        this.methods = resolveMethods(cls);
        this.restTemplate.start();
    }

    public void init(URI uri) throws IOException {
        this.uri = uri;
        this.restTemplate = new RestTemplateDelegate(this.uri);
        // Starts empty; createRequestHandler adds one entry per new url#method key.
        this.methods = new ConcurrentHashMap<String, RequestHandlerFactory.RequestHandler<?>>();
        this.restTemplate.start();
    }

    public RequestHandlerFactory.RequestHandler<?> createRequestHandler(HttpInvokeMetadata httpInvokeMetadata) throws Exception {
        // Example: URL "/orders/1" with method "GET" gives "/orders/1#GET", so each method on a
        // URL gets its own handler.
        String configKey = httpInvokeMetadata.getRealInvokeUrl() + "#" + httpInvokeMetadata.getMethod();
        RequestHandlerFactory.RequestHandler<?> method = this.methods.get(configKey);
        if (method == null) {
            MethodMetadata methodMetadata = httpInvokeMetadata.toMethodMetadata();
            RequestHandlerFactory<Object> factory = new RequestHandlerFactory.AfeImpl<Object>();

            // Handlers built here carry no request interceptors.
            List<RequestInterceptor> requestInterceptors = new ArrayList<RequestInterceptor>();
            Encoder encoder = new RestEncoder();

            BuildTemplateByResolvingArgs buildTemplate;
            // Form params with no explicit body template select form encoding through RestEncoder.
            if ((!methodMetadata.formParams().isEmpty()) && methodMetadata.template().bodyTemplate() == null) {
                buildTemplate = new BuildTemplateByResolvingArgs.BuildFormEncodedTemplateFromArgs(methodMetadata, encoder);
            } else if (methodMetadata.bodyIndex() != null) {
                buildTemplate = new BuildTemplateByResolvingArgs.BuildEncodedTemplateFromArgs(methodMetadata, encoder);
            } else {
                buildTemplate = new BuildTemplateByResolvingArgs(methodMetadata);
            }

            // Cached under configKey, so later calls with the same URL and method reuse this
            // handler.
            method = factory.create(requestInterceptors, buildTemplate, methodMetadata);
            this.methods.put(configKey, method);
        }

        return method;
    }

    public RestTemplateDelegate getRestTemplate() {
        return restTemplate;
    }

    /**
     * Throws when nothing is registered under the key; the map can hold method names, the
     * scenario names of methods renamed with @Scenario, and url#method keys.
     */
    public RequestHandlerFactory.RequestHandler<?> find(String scenario) throws NoSuchMethodException {
        RequestHandlerFactory.RequestHandler<?> method = this.methods.get(scenario);
        if (method == null) {
            throw new NoSuchMethodException(scenario);
        }

        return method;
    }

    private Map<String, RequestHandlerFactory.RequestHandler<?>> resolveMethods(Class<?> cls) {
        ParseHandlersByName<Object> pByName = RequestFeign.builder().contract(new InvocationContract(uri))
                .target((Class<Object>) cls);
        Map<String, RequestHandlerFactory.RequestHandler<Object>> handlers = pByName.apply();
        Map<String, RequestHandlerFactory.RequestHandler<?>> methods = new HashMap<String, RequestHandlerFactory.RequestHandler<?>>();
        // Calls look their handler up by scenario: a method renamed with @Scenario goes under that name.
        Map<String, String> scenarios = new HashMap<String, String>();
        // getMethods also returns inherited public methods, so their @Scenario names apply too.
        for (Method method : cls.getMethods()) {
            Scenario scenario = method.getAnnotation(Scenario.class);
            // Blank scenario values are ignored and the method keeps its own name.
            if (scenario != null && StringUtils.isNotBlank(scenario.value())) {
                scenarios.put(method.getName(), scenario.value());
            }
        }
        for (Map.Entry<String, RequestHandlerFactory.RequestHandler<Object>> entry : handlers.entrySet()) {
            // Keys without exactly one "#" are skipped.
            String[] kvs = entry.getKey().split("#");
            if (kvs.length != 2) {
                continue;
            }

            // Example: "OrderApi#find(String)" splits to "find(String)"; "(" sits at index 4,
            // leaving "find".
            int index = kvs[1].indexOf("(");

            // keep only the method name, dropping the parameter list
            String name = index == -1 ? kvs[1] : kvs[1].substring(0, index);

            // With @Scenario("lookup") on find, the handler is stored as "lookup" instead of
            // "find".
            methods.put(scenarios.containsKey(name) ? scenarios.get(name) : name, entry.getValue());
        }

        return methods;
    }

    public void destroy() {
        // Guards a destroy call made before any init.
        if (this.restTemplate != null) {
            this.restTemplate.stop();
        }
    }

}
