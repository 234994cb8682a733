/*
 * Adapts the RestTemplate to Feign's Client interface. execute copies the Feign request's method,
 * URL, headers and body bytes into an exchange call. toResponse then turns the returned status,
 * headers and body back into a Feign Response.
 */
package cn.com.drabevia.asdk.http.client.feign;

import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import cn.com.drabevia.asdk.http.client.rest.RestTemplate;

import feign.Client;
import feign.Request;
import feign.Response;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RestClient implements Client {

    private RestTemplate template;

    private RestClient(RestTemplate template) {
        super();
        this.template = template;
    }

    public static RestClient get(RestTemplate template) {
        return new RestClient(template);
    }

    @Override
    public Response execute(Request request, Request.Options options) throws IOException {
        byte[] body = request.body();
        String method = request.method();
        HttpHeaders headers = new HttpHeaders();

        // Each header keeps all its values, because the Feign collection is copied into a list
        // before being added.
        for(Map.Entry<String, Collection<String>> entry: request.headers().entrySet()) {
            headers.addAll(entry.getKey(), new ArrayList(entry.getValue()));
        }

        HttpEntity<byte[]> entity = new HttpEntity<byte[]>(body, headers);

        try {
            // A malformed URL or any failure of the exchange ends in the IOException below, which
            // RequestExecutor.Default turns into a retryable error.
            ResponseEntity<byte[]> response = template.exchange(new URI(request.url()), HttpMethod.valueOf(method), entity, byte[].class);
            return toResponse(response);
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    private Response toResponse(ResponseEntity<byte[]> response) {
        return Response.builder().status(response.getStatusCodeValue())
                .headers(toHeaders(response.getHeaders())).body(response.getBody()).build();
    }

    private Map<String, Collection<String>> toHeaders(HttpHeaders headers) {
        // The order of the reply's headers is not kept, since values go into a HashMap; the value
        // lists themselves are put in as they are.
        Map<String, Collection<String>> hMap = new HashMap<String, Collection<String>>();
        for(Map.Entry<String, List<String>> entry: headers.entrySet()) {
            hMap.put(entry.getKey(), entry.getValue());
        }
        return hMap;
    }
}
