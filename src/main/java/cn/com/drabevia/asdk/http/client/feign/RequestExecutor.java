/*
 * Sends a Feign request and retries I/O failures. execute clones the retryer so each call starts
 * with a fresh attempt count, then loops over executeAndDecode. That method asks the handler to
 * rebuild the Request from the arguments, sends it with the client and hands the Response to
 * ResponseExtractor.
 */
package cn.com.drabevia.asdk.http.client.feign;

import feign.Client;
import feign.FeignException;
import feign.MethodMetadata;
import feign.Request;
import feign.Response;
import feign.RetryableException;
import feign.Retryer;
import feign.Target;

import java.io.IOException;

/**
 * 请求执行器
 */
public interface RequestExecutor {

    Object execute(Object[] argv) throws Throwable;

    class Default<T> implements RequestExecutor {

        private final Client client;

        private final Retryer retryer;

        private final Request.Options options;

        private final RequestHandlerFactory.RequestHandler<T> handler;

        private final Target<T> target;

        public Default(Target<T> target, RequestHandlerFactory.RequestHandler<T> handler, Client client) {
            super();
            this.retryer = new Retryer.Default();
            this.options = new Request.Options();
            this.target = target;
            this.client = client;
            this.handler = handler;
        }

        @Override
        public Object execute(Object[] argv) throws Throwable {
            // Each attempt rebuilds the request, so with a TargetComposite target every retry goes
            // to the next URL in its list.
            Retryer retryer = this.retryer.clone();
            while (true) {
                try {
                    return executeAndDecode(argv);
                } catch (RetryableException e) {
                    // Returns to retry, or rethrows once the retryer gives up; only
                    // RetryableException is retried here.
                    retryer.continueOrPropagate(e);
                }
            }
        }

        private Object executeAndDecode(Object[] objects) throws Throwable {
            RequestHandlerFactory.Meta meta = handler.doWithRequest(objects, target);

            Request request = meta.request;
            MethodMetadata metadata = meta.metadata;

            Response response;
            try {
                response = client.execute(request, options);
            } catch (IOException e) {
                throw errorExecuting(request, e);
            }

            return ResponseExtractor.extract(response, metadata);
        }

        /**
         * Makes every I/O error retryable, with no retry-after time and a message of the form
         * "<cause message> executing <method> <url>".
         */
        static FeignException errorExecuting(Request request, IOException cause) {
            return new RetryableException(String.format("%s executing %s %s",
                    cause.getMessage(), request.method(), request.url()), cause, null);
        }
    }

}
