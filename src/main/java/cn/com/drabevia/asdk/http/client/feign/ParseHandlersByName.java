package cn.com.drabevia.asdk.http.client.feign;

import feign.BuildTemplateByResolvingArgs;
import feign.Contract;
import feign.MethodMetadata;
import feign.RequestInterceptor;
import feign.codec.Encoder;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Parses an interface with a feign contract into one request handler per method, keyed by feign's
 * config key ("Type#method(Args)").
 */
public class ParseHandlersByName<T> {

    private final Class<T> type;
    private final Contract contract;
    private final Encoder encoder;
    private final RequestHandlerFactory<T> factory;
    private final List<RequestInterceptor> requestInterceptors;

    public ParseHandlersByName(Class<T> type, Contract contract, Encoder encoder,
                               RequestHandlerFactory<T> factory, List<RequestInterceptor> requestInterceptors) {
        this.type = type;
        this.contract = contract;
        this.encoder = encoder;
        this.factory = factory;
        this.requestInterceptors = requestInterceptors;
    }

    public Map<String, RequestHandlerFactory.RequestHandler<T>> apply() {
        Map<String, RequestHandlerFactory.RequestHandler<T>> result =
                new LinkedHashMap<String, RequestHandlerFactory.RequestHandler<T>>();
        for (MethodMetadata md : contract.parseAndValidatateMetadata(type)) {
            BuildTemplateByResolvingArgs buildTemplate;
            // Form params are encoded only without a body template; a body argument is encoded;
            // otherwise the arguments only resolve the template.
            if (!md.formParams().isEmpty() && md.template().bodyTemplate() == null) {
                buildTemplate = new BuildTemplateByResolvingArgs.BuildFormEncodedTemplateFromArgs(md, encoder);
            } else if (md.bodyIndex() != null) {
                buildTemplate = new BuildTemplateByResolvingArgs.BuildEncodedTemplateFromArgs(md, encoder);
            } else {
                buildTemplate = new BuildTemplateByResolvingArgs(md);
            }
            result.put(md.configKey(), factory.create(requestInterceptors, buildTemplate, md));
        }
        return result;
    }

}
