/*
 * Chooses how each interface method turns its arguments into a request. create returns a
 * RequestHandler bound to the interceptors, the template factory and the metadata. Default gives a
 * RequestTemplateHandler, which uses every argument as a template value, and AfeImpl gives an
 * AfeRequestTemplateHandler, which treats the last two arguments as headers and body.
 */
package cn.com.drabevia.asdk.http.client.feign;

import feign.MethodMetadata;
import feign.Request;
import feign.RequestInterceptor;
import feign.RequestTemplate;
import feign.Target;

import java.util.List;

public interface RequestHandlerFactory<T> {

    RequestHandler<T> create(List<RequestInterceptor> requestInterceptors,
                             RequestTemplateFactory buildTemplateFromArgs,
                             MethodMetadata md);

    interface RequestHandler<T> {
        /**
         * Called once per send attempt; implementations run the interceptors and let the target
         * build the Request.
         */
        Meta doWithRequest(Object[] argv, Target<T> target);
    }

    class Default<T> implements RequestHandlerFactory<T> {
        @Override
        public RequestHandler<T> create(List<RequestInterceptor> requestInterceptors,
                                        RequestTemplateFactory buildTemplateFromArgs,
                                        MethodMetadata md) {
            return new RequestTemplateHandler<T>(requestInterceptors, buildTemplateFromArgs, md);
        }
    }

    class AfeImpl<T> implements RequestHandlerFactory<T> {
        @Override
        public RequestHandler<T> create(List<RequestInterceptor> requestInterceptors,
                                        RequestTemplateFactory buildTemplateFromArgs,
                                        MethodMetadata md) {
            return new AfeRequestTemplateHandler<T>(requestInterceptors, buildTemplateFromArgs, md);
        }
    }

    /**
     * Carries the intercepted template, the sendable Request and the metadata that
     * ResponseExtractor uses to decode the reply.
     */
    class Meta {

        public final RequestTemplate template;
        public final Request request;
        public final MethodMetadata metadata;

        Meta(RequestTemplate template, Request request, MethodMetadata metadata) {
            this.template = template;
            this.request = request;
            this.metadata = metadata;
        }

    }
}
