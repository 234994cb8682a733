/*
 * Sends HTTP requests over HttpURLConnection through a small template hierarchy. A caller takes
 * Get, Post, Put or Delete from the static factories, sets a url, may set a JSON payload, then
 * calls execute. execute opens the connection, applies fixed settings, and lets the subclass
 * choose the method through doConnectionConfig. It then writes any payload through
 * doConfigPayload, reads the whole body as UTF-8, and returns that body with the response headers
 * in a FullHttpResponse. Get ignores any payload; Post, Put and Delete write one as JSON when it
 * was set.
 */
package cn.com.drabevia.asdk.registry.consul.util;

import cn.com.drabevia.asdk.registry.consul.model.FullHttpResponse;

import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * java基于httpURLconnection的http工具类。
 *        说明：
 *          1、默认设置 ContentType ，即application/json;charset='UTF-8'
 *          2、post payload默认为JsonObject,即json数据，如需其他格式，更改doConfigPayload(HttpURLConnection urlConnection)方法即可。
 */
@SuppressWarnings("all")
public final class HttpUtil {

    private static final Logger logger = LoggerFactory.getLogger(HttpUtil.class);

    /**
     * Fluent contract: url and payload both return a request so calls can chain, and execute
     * performs the call.
     */
    public interface HttpRequest {
        HttpRequest url(String addr);

        HttpRequest payload(JSONObject object);

        FullHttpResponse execute() throws Exception;
    }

    public abstract static class AbstractHttpRequest implements HttpRequest {
        /**
         * Must be set before execute; if it is null, execute logs an error and returns a response
         * with an empty header map and a null body.
         */
        private String url;

        @Override
        public AbstractHttpRequest url(String url) {
            this.url = url;
            return this;
        }

        /**
         * Applies the shared settings: input and output on, 3000 ms connect and read timeouts, and
         * a JSON content type. It then calls the subclass hook that sets the method. All of this
         * must happen before the payload step opens the output stream, because that connects the
         * request and request settings can no longer change after it.
         */
        private void configConnection(HttpURLConnection urlConnection) throws ProtocolException {
            urlConnection.setDoInput(true);
            urlConnection.setDoOutput(true);
            urlConnection.setConnectTimeout(3000);
            urlConnection.setReadTimeout(3000);
            urlConnection.setRequestProperty("Content-Type","application/json;charset='UTF-8'");

            doConnectionConfig(urlConnection);
        }


        // 配置post请求实体
        private void configPayload(HttpURLConnection urlConnection) throws IOException {
            doConfigPayload(urlConnection);
        }


        @Override
        public FullHttpResponse execute() throws Exception {
            HttpURLConnection urlConnection = null;
            InputStream is = null;
            ByteArrayOutputStream baos = null;

            String result = null;
            // Starts as an empty map, so a failed call still returns non-null headers alongside a
            // null body.
            Map<String, List<String>> headers = new HashMap<>(2);
            try {
                // The exception is caught and logged below instead of reaching the caller.
                if (this.url == null) {
                    throw new Exception("url is null");
                }

                URL urls = new URL(this.url);
                urlConnection = (HttpURLConnection) urls.openConnection();

                // 配置httpConnection
                configConnection(urlConnection);

                // 配置请求实体
                doConfigPayload(urlConnection);

                is = urlConnection.getInputStream();
                // Headers are read only after getInputStream succeeds. A 4xx or 5xx status makes
                // getInputStream throw an IOException, which lands in the catch, so such a
                // response carries the empty map and a null body.
                headers = urlConnection.getHeaderFields();

                // 缓存响应数据
                byte[] buffer = new byte[256];
                int len = 0;
                baos = new ByteArrayOutputStream();
                while((len = is.read(buffer)) != -1){
                    baos.write(buffer,0,len);
                }
                byte[] byte_arr = baos.toByteArray();

                // 响应数据
                result = new String(byte_arr, Charset.forName("UTF-8"));
            } catch (Exception e) {
                logger.error("failure occur when do http request", e);
            } finally{
                if(is != null){
                    is.close();
                }
                if(baos != null){
                    baos.close();
                }
                if(urlConnection != null){
                    urlConnection.disconnect();
                }
            }

            return new FullHttpResponse(headers, result);
        }

        /**
         * Subclasses set the HTTP method here; it runs inside configConnection, before anything is
         * written.
         */
        protected abstract void doConnectionConfig(HttpURLConnection urlConnection) throws ProtocolException;
        /**
         * Subclasses write the request body here, or write nothing; it runs after the connection
         * has been configured.
         */
        protected abstract void doConfigPayload(HttpURLConnection urlConnection) throws IOException;
    }

    // 幂等的请求：payload不起作用
    public abstract static class AbstractIdempotentHttpRequest extends AbstractHttpRequest {
        @Override
        public AbstractIdempotentHttpRequest payload(JSONObject object) {
            return this;
        }

        @Override
        public void doConnectionConfig(HttpURLConnection urlConnection) throws ProtocolException {
            doConnectionConfig0(urlConnection);
        }

        protected abstract void doConnectionConfig0(HttpURLConnection urlConnection) throws ProtocolException;

        @Override
        public void doConfigPayload(HttpURLConnection urlConnection) {

        }
    }

    // 非幂等请求
    public abstract static class AbstractNoIdempotentHttpRequest extends AbstractHttpRequest {
        /**
         * Stays null until payload is called, and a later call replaces the earlier object.
         */
        private JSONObject payload;

        @Override
        public AbstractNoIdempotentHttpRequest payload(JSONObject object) {
            this.payload = object;
            return this;
        }

        @Override
        protected void doConfigPayload(HttpURLConnection urlConnection) throws IOException {
            // With no payload nothing is written. With one, its JSON text is sent as UTF-8 bytes;
            // for example {"a":1} goes out as 7 bytes.
            if (payload != null) {
                OutputStream outputStream = urlConnection.getOutputStream();

                String payStr = payload.toJSONString();
                byte[] bytes = payStr.getBytes("UTF-8");

                outputStream.write(bytes);
                // 注意关流顺序
                outputStream.flush();
                outputStream.close();
            }

        }

        @Override
        protected void doConnectionConfig(HttpURLConnection urlConnection) throws ProtocolException {
            doConnectionConfig0(urlConnection);
        }

        protected abstract void doConnectionConfig0(HttpURLConnection urlConnection) throws ProtocolException;
    }

    public static class Get extends AbstractIdempotentHttpRequest {

        @Override
        protected void doConnectionConfig0(HttpURLConnection urlConnection) throws ProtocolException {
            urlConnection.setRequestMethod("GET");
        }
    }

    public static class Post extends AbstractNoIdempotentHttpRequest {

        @Override
        protected void doConnectionConfig0(HttpURLConnection urlConnection) throws ProtocolException {
            urlConnection.setRequestMethod("POST");
        }
    }

    public static class Put extends AbstractNoIdempotentHttpRequest {

        @Override
        protected void doConnectionConfig0(HttpURLConnection urlConnection) throws ProtocolException {
            urlConnection.setRequestMethod("PUT");
        }

    }

    /**
     * Extends the non-idempotent base, so a payload set on a Delete is written as a request body.
     */
    public static class Delete extends AbstractNoIdempotentHttpRequest {

        @Override
        protected void doConnectionConfig0(HttpURLConnection urlConnection) throws ProtocolException {
            urlConnection.setRequestMethod("DELETE");
        }

    }

    // 简易工厂生产请求实体
    public static Post post() {
        // Each factory call returns a new request object, so url and payload settings are never
        // shared between calls.
        return new Post();
    }

    public static Get get() {
        return new Get();
    }

    public static Delete delete() {
        return new Delete();
    }

    public static Put put() {
        return new Put();
    }

}
