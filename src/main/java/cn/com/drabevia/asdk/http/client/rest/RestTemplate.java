package cn.com.drabevia.asdk.http.client.rest;

/**
 * The SDK's synchronous http client, on Spring's template.
 */
public class RestTemplate extends org.springframework.web.client.RestTemplate {
}
