/*
 * Builds per-method handlers for an interface: the Builder gathers interceptors and a contract,
 * and target wires them with a RestEncoder and a RequestHandlerFactory.Default into a
 * ParseHandlersByName.
 */
package cn.com.drabevia.asdk.http.client.feign;

import feign.Contract;
import feign.RequestInterceptor;
import feign.codec.Encoder;

import java.util.ArrayList;
import java.util.List;

public class RequestFeign {

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {

        /**
         * Holds interceptors in call order: requestInterceptor appends one, while
         * requestInterceptors replaces the whole list.
         */
        private final List<RequestInterceptor> requestInterceptors = new ArrayList();
        /**
         * Always a RestEncoder, since the builder has no setter for it.
         */
        private Encoder encoder = new RestEncoder();
        private Contract contract = new RestContract();

        public RequestFeign.Builder requestInterceptor(RequestInterceptor requestInterceptor) {
            this.requestInterceptors.add(requestInterceptor);
            return this;
        }


        public RequestFeign.Builder requestInterceptors(Iterable<RequestInterceptor> requestInterceptors) {
            this.requestInterceptors.clear();
            for (RequestInterceptor requestInterceptor : requestInterceptors) {
                this.requestInterceptors.add(requestInterceptor);
            }
            return this;
        }

        public RequestFeign.Builder contract(RestContract contract) {
            this.contract = contract;
            return this;
        }

        public <T> ParseHandlersByName<T> target(Class<T> subject) {
            // Uses the Default factory, so methods get a RequestTemplateHandler and every argument
            // becomes a template value rather than headers or body.
            RequestHandlerFactory.Default<T> factory = new RequestHandlerFactory.Default<>();
            ParseHandlersByName<T> result = new ParseHandlersByName<>(subject, contract, encoder, factory, requestInterceptors);
            return result;
        }
    }
}
