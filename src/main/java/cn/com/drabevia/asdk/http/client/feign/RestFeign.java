/*
 * Configures a Feign builder preset with RestContract, RestEncoder and RestDecoder, and returns
 * the proxy built from it. Each setter forwards straight to the wrapped builder and returns this,
 * so calls chain. A setting only reaches a proxy if it is made before target.
 */
package cn.com.drabevia.asdk.http.client.feign;

import cn.com.drabevia.asdk.http.client.rest.RestTemplate;

import feign.Contract;
import feign.Feign;
import feign.InvocationHandlerFactory;
import feign.Logger;
import feign.Request;
import feign.RequestInterceptor;
import feign.ResponseMapper;
import feign.Retryer;
import feign.Target;
import feign.codec.Decoder;
import feign.codec.Encoder;
import feign.codec.ErrorDecoder;

public class RestFeign {

	public static Builder builder() {
		return new Builder();
	}

	public static class Builder {
		/**
		 * The constructor pushes these defaults into the wrapped builder, so setters called
		 * afterwards override them.
		 */
		private Contract contract = new RestContract();
		private Encoder encoder = new RestEncoder();
		private Decoder decoder = new RestDecoder();
		private feign.Feign.Builder feignBuilder = Feign.builder();

		public Builder() {
			feignBuilder.contract(contract);
			feignBuilder.encoder(encoder);
			feignBuilder.decoder(decoder);
		}

		public Builder restTemplate(RestTemplate template) {
			// Without this call, Feign's own default client sends the requests instead of the
			// RestTemplate.
			feignBuilder.client(RestClient.get(template));
			return this;
		}

		public Builder logLevel(Logger.Level logLevel) {
			feignBuilder.logLevel(logLevel);
			return this;
		}

		public Builder retryer(Retryer retryer) {
			feignBuilder.retryer(retryer);
			return this;
		}

		public Builder logger(Logger logger) {
			feignBuilder.logger(logger);
			return this;
		}

		public Builder mapAndDecode(ResponseMapper mapper, Decoder decoder) {
			this.feignBuilder.mapAndDecode(mapper, decoder);
			return this;
		}

		public Builder decode404() {
			this.feignBuilder.decode404();
			return this;
		}

		public Builder errorDecoder(ErrorDecoder errorDecoder) {
			feignBuilder.errorDecoder(errorDecoder);
			return this;
		}

		public Builder options(Request.Options options) {
			feignBuilder.options(options);
			return this;
		}

		/**
		 * Appends one interceptor, whereas requestInterceptors replaces every interceptor set so
		 * far.
		 */
		public Builder requestInterceptor(RequestInterceptor requestInterceptor) {
			feignBuilder.requestInterceptor(requestInterceptor);
			return this;
		}

		public Builder requestInterceptors(Iterable<RequestInterceptor> requestInterceptors) {
			feignBuilder.requestInterceptors(requestInterceptors);
			return this;
		}

		public Builder contract(RestContract contract) {
			feignBuilder.contract(contract);
			return this;
		}

		public Builder invocationHandlerFactory(InvocationHandlerFactory invocationHandlerFactory) {
			feignBuilder.invocationHandlerFactory(invocationHandlerFactory);
			return this;
		}

		/**
		 * Builds the proxy from the settings made up to this call.
		 */
		public <T> T target(Target<T> target) {
			return feignBuilder.target(target);
		}
	}

}
