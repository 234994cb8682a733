/*
 * Turns all method arguments into a request template, applies every interceptor in list order, and
 * lets the target produce the Request from a copy; the template, the Request and the metadata
 * return together as a Meta.
 */
package cn.com.drabevia.asdk.http.client.feign;

import feign.MethodMetadata;
import feign.Request;
import feign.RequestInterceptor;
import feign.RequestTemplate;
import feign.Target;
import feign.Util;

import java.util.List;

/**
 * 请求模板处理器
 * @param <T>
 */
public class RequestTemplateHandler<T> implements RequestHandlerFactory.RequestHandler<T> {

    private final List<RequestInterceptor> requestInterceptors;
    private final RequestTemplateFactory buildTemplateFromArgs;
    private final MethodMetadata metadata;

    public RequestTemplateHandler(List<RequestInterceptor> requestInterceptors,
                                  RequestTemplateFactory buildTemplateFromArgs,
                                  MethodMetadata md) {
        // A null argument fails here with a NullPointerException carrying the given message, not
        // later on the first request.
        this.requestInterceptors = Util.checkNotNull(requestInterceptors, "requestInterceptors is null");
        this.buildTemplateFromArgs = Util.checkNotNull(buildTemplateFromArgs, "factory is null");
        this.metadata = Util.checkNotNull(md, "metadata is null");
    }

    @Override
    public RequestHandlerFactory.Meta doWithRequest(Object[] argv, Target<T> target) {

        RequestTemplate template = buildTemplateFromArgs.create(argv);
        Request request = targetRequest(template, target);
        return new RequestHandlerFactory.Meta(template, request, metadata);
    }

    Request targetRequest(RequestTemplate template, Target<T> target) {
        for (RequestInterceptor interceptor : requestInterceptors) {
            interceptor.apply(template);
        }
        // The copy keeps URL changes made by the target, such as a prefixed base URL, out of the
        // template stored in Meta.
        return target.apply(new RequestTemplate(template));
    }
}
