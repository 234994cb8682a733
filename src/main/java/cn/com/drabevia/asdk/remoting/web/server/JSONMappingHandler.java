/*
 * Turns a failure into an HTTP status and a small JSON body holding the error code and message.
 * Non-remoting throwables are wrapped in a RemotingException. The generic SDK0000 code takes its
 * status from the cause; any other code takes it from the code table in Mappings.
 */
package cn.com.drabevia.asdk.remoting.web.server;

import cn.com.drabevia.asdk.common.exception.RemotingException;
import cn.com.drabevia.asdk.common.exception.SDKErrorCode;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import cn.com.drabevia.asdk.http.server.ServerHttpResponse;
import org.springframework.web.server.ResponseStatusException;

import java.io.IOException;

public class JSONMappingHandler implements ExceptionHandler {

	@Override
	public void handle(ServerHttpResponse response, Throwable throwable, String charset) throws Throwable {
		RemotingException remotingException = null;
		HttpHeaders headers = response.getHeaders();
		if (!(throwable instanceof RemotingException)) {
			remotingException = toRemoting(throwable);
		} else {
			remotingException = (RemotingException) throwable;
		}
		SDKErrorCode errorCode = remotingException.getErrorCode();
		HttpStatus status = null;
		// For example, SDK0000 wrapping a TimeoutException gives 504, while SDK1542 gives 404
		// whatever the cause.
		if (errorCode == SDKErrorCode.SDK0000) {
			status = Mappings.map(remotingException.getCause());
		} else {
			status = Mappings.map(errorCode);
		}

		if (status == null) {
			status = HttpStatus.INTERNAL_SERVER_ERROR;
		}

		response.setStatusCode(status);
		String body = buildResponseBody(remotingException);
		response.getBody().write(toBytes(body, charset, headers));
	}

	private String buildResponseBody(RemotingException remotingException) {
		String message = remotingException.getMessage();
		// For the generic code with a ResponseStatusException cause, that exception's reason
		// replaces the wrapper's message.
		if (remotingException.getErrorCode() == SDKErrorCode.SDK0000
				&& remotingException.getCause() instanceof ResponseStatusException) {
			message = ((ResponseStatusException) remotingException.getCause()).getReason();
		}
		// The body has the shape {"errorCode":"...","message":"..."}; a null message appears as
		// the text null inside the quotes.
		return (new StringBuilder(100)).append("{\"errorCode\":\"").append(remotingException.getErrorCode().getErrorCode())
				.append("\",").append("\"message\":\"").append(escape(message)).append("\"}").toString();
	}

	// 转义JSON字符串中的特殊字符
	private static String escape(String text) {
		if (text == null) {
			return null;
		}
		// Backslashes are escaped first, so the backslashes added for quotes and line breaks are
		// not doubled; for example, a"b becomes a\"b. Other control characters, such as tab, are
		// left as they are.
		return text.replace("\\", "\\\\").replace("\"", "\\\"").replace("\r", "\\r").replace("\n", "\\n");
	}

	private RemotingException toRemoting(Throwable throwable) {
		return new RemotingException(throwable);
	}

	private byte[] toBytes(Object result, String charset, HttpHeaders headers) throws IOException {
		if (result == null) {
			result = "";
		}

		// The content type always names the same charset used to encode the body.
		headers.setContentType(MediaType.valueOf("application/json;charset=" + charset));
		return result.toString().getBytes(charset);
	}

}
