/*
 * Implements zipkin2's Sender over the project's RestTemplate. The async reporter sizes batches
 * with messageSizeInBytes against the 5 MiB cap. sendSpans then joins the encoded spans into one
 * message, which a PostCall posts to the spans endpoint with a content type that matches the
 * encoding.
 */
package cn.com.drabevia.asdk.sleuth.zipkin.sender;

import cn.com.drabevia.asdk.http.client.rest.RestTemplate;

import java.io.IOException;
import java.net.URI;
import java.util.List;

import org.springframework.http.MediaType;
import org.springframework.http.RequestEntity;

import zipkin2.Call;
import zipkin2.Callback;
import zipkin2.codec.BytesEncoder;
import zipkin2.codec.Encoding;
import zipkin2.reporter.BytesMessageEncoder;
import zipkin2.reporter.Sender;

/**
 * Posts each batch of encoded spans to the Zipkin server's "api/v2/spans".
 */
class RestTemplateSender extends Sender {

	private final RestTemplate restTemplate;
	private final URI url;
	private final Encoding encoding;
	private final MediaType mediaType;

	RestTemplateSender(RestTemplate restTemplate, String baseUrl, BytesEncoder<zipkin2.Span> encoder) {
		this.restTemplate = restTemplate;
		// A slash is added only when missing, so a base of "x" and one of "x/" both yield
		// "x/api/v2/spans".
		this.url = URI.create(baseUrl + (baseUrl.endsWith("/") ? "" : "/") + "api/v2/spans");
		this.encoding = encoder.encoding();
		// Protobuf batches are sent as application/x-protobuf and every other encoding as
		// application/json.
		this.mediaType = encoding == Encoding.PROTO3 ? MediaType.parseMediaType("application/x-protobuf")
				: MediaType.APPLICATION_JSON;
	}

	@Override
	public Encoding encoding() {
		return encoding;
	}

	@Override
	public int messageMaxBytes() {
		return 5 * 1024 * 1024;
	}

	@Override
	public int messageSizeInBytes(List<byte[]> encodedSpans) {
		return encoding.listSizeInBytes(encodedSpans);
	}

	@Override
	public Call<Void> sendSpans(List<byte[]> encodedSpans) {
		return new PostCall(BytesMessageEncoder.forEncoding(encoding).encode(encodedSpans));
	}

	@Override
	public String toString() {
		return "RestTemplateSender{" + url + "}";
	}

	private class PostCall extends Call.Base<Void> {

		private final byte[] message;

		PostCall(byte[] message) {
			this.message = message;
		}

		@Override
		protected Void doExecute() throws IOException {
			restTemplate.exchange(RequestEntity.post(url).contentType(mediaType).body(message), Void.class);
			return null;
		}

		@Override
		protected void doEnqueue(Callback<Void> callback) {
			try {
				// Enqueue runs the post on the calling thread and reports the outcome through the
				// callback rather than throwing.
				doExecute();
				callback.onSuccess(null);
			} catch (IOException | RuntimeException e) {
				callback.onError(e);
			}
		}

		@Override
		public Call<Void> clone() {
			// A clone shares the same message bytes, so the same batch can be posted again.
			return new PostCall(message);
		}
	}
}
