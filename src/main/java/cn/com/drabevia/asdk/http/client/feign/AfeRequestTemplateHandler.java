/*
 * Prepares a Feign request for methods whose last two arguments are a headers map and the raw
 * body. doWithRequest strips both off, builds the template from the remaining arguments, and sets
 * the body and headers. It then runs the interceptors and lets the target build the Request from a
 * copy; RequestExecutor.Default sends the result.
 */
package cn.com.drabevia.asdk.http.client.feign;

import feign.MethodMetadata;
import feign.Request;
import feign.RequestInterceptor;
import feign.RequestTemplate;
import feign.Target;
import feign.Util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class AfeRequestTemplateHandler<T> implements RequestHandlerFactory.RequestHandler<T> {

    private final List<RequestInterceptor> requestInterceptors;
    private final RequestTemplateFactory buildTemplateFromArgs;
    private final MethodMetadata metadata;

    public AfeRequestTemplateHandler(List<RequestInterceptor> requestInterceptors,
                                     RequestTemplateFactory buildTemplateFromArgs,
                                     MethodMetadata md) {
        this.requestInterceptors =
                Util.checkNotNull(requestInterceptors, "requestInterceptors is null");
        this.buildTemplateFromArgs =
                Util.checkNotNull(buildTemplateFromArgs, "factory is null");
        this.metadata = Util.checkNotNull(md, "metadata is null");
    }

    @Override
    public RequestHandlerFactory.Meta doWithRequest(Object[] argv, Target<T> target) {

        //最后两个参数依次为请求头和请求体，从参数列表中移除后单独设置到模板
        List<Object> paramsList = new ArrayList<>();
        Collections.addAll(paramsList, argv);

        // Needs at least two arguments, or remove(-1) throws IndexOutOfBoundsException; for
        // example, argv [42, headers, "{}"] leaves [42] for the template.
        Object bodyObject = paramsList.remove(paramsList.size() - 1);
        Object headersObject = paramsList.remove(paramsList.size() - 1);

        // Throws ClassCastException unless the body is a String or null.
        String body = (String) bodyObject;
        // Only the local argv changes, so a retry receives the full argument array again.
        argv = paramsList.toArray();

        RequestTemplate template = buildTemplateFromArgs.create(argv);
        template.body(body);
        // Headers of any other type, such as a HashMap, are ignored, and each entry becomes one
        // single-valued header.
        if (headersObject instanceof LinkedHashMap) {
            LinkedHashMap<String, String> headers = (LinkedHashMap) headersObject;
            for (Map.Entry<String, String> header : headers.entrySet()) {
                template.header(header.getKey(), new String[]{header.getValue()});
            }
        }


        Request request = targetRequest(template, target);
        return new RequestHandlerFactory.Meta(template, request, metadata);
    }


    /**
     * Interceptors change the template in place, while the target gets a copy, so its URL edits
     * stay out of the template kept in Meta.
     */
    Request targetRequest(RequestTemplate template, Target<T> target) {
        for (RequestInterceptor interceptor : requestInterceptors) {
            interceptor.apply(template);
        }
        return target.apply(new RequestTemplate(template));
    }

}
