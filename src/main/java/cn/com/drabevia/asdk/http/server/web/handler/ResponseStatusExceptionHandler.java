/*
 * Turns a failure into a plain-text error response. It forces the connection closed and logs the
 * error. It takes status and reason from a ResponseStatusException, or uses 500 otherwise. It then
 * writes the reason as the body and closes the response.
 */
package cn.com.drabevia.asdk.http.server.web.handler;

import org.springframework.util.StringUtils;
import cn.com.drabevia.asdk.common.util.ExceptionUtils;
import org.springframework.http.HttpStatus;
import org.springframework.web.server.ResponseStatusException;
import cn.com.drabevia.asdk.http.server.web.ServerWebExchange;
import cn.com.drabevia.asdk.http.server.web.WebExceptionHandler;
import cn.com.drabevia.logger.Logger;
import cn.com.drabevia.logger.LoggerFactory;

import java.io.IOException;

/**
 * 异常状态处理类，异常信息将作为响应内容返回。
 */
public class ResponseStatusExceptionHandler implements WebExceptionHandler {

  private static final Logger logger = LoggerFactory.getLogger(ResponseStatusExceptionHandler.class);

  @Override
  public void handle(ServerWebExchange exchange, Throwable ex) {
    //1.非长连接
    exchange.getResponse().getHeaders().setConnection("close");

    // A ResponseStatusException is logged as a one-line URI, status and reason summary, and other
    // throwables are passed to the logger whole.
    if (logger.isErrorEnabled()) {
      if (ex instanceof ResponseStatusException) {
        logger.error(String.format("Uri:%s, Status:%s, Reason:%s",
            exchange.getRequest().getURI().toString(),
            ((ResponseStatusException) ex).getStatus(),
            ((ResponseStatusException) ex).getReason()));
      } else {
        logger.error(ex);
      }
    }

    //2.转化为含有合适的错误码和错误信息的Response
    String reason = null;
    if (ex instanceof ResponseStatusException) {
      exchange.getResponse().setStatusCode(((ResponseStatusException) ex).getStatus());

      reason = ((ResponseStatusException) ex).getReason();
      if (StringUtils.isEmpty(reason)) {
        reason = ex.getMessage();
      }
    } else {
      // For other exceptions the body is the generic status reason phrase.
      exchange.getResponse().setStatusCode(HttpStatus.INTERNAL_SERVER_ERROR);
      reason = HttpStatus.INTERNAL_SERVER_ERROR.getReasonPhrase();
    }

    //3.返回错误信息
    if (StringUtils.isEmpty(reason)) {
      reason = ExceptionUtils.toDetailString(ex);
    }
    // getBytes() without a charset encodes with the platform default charset.
    try {
      // If the write fails, the error is logged and the response is still closed.
      exchange.getResponse().getBody().write(reason.getBytes());
    } catch (IOException e) {
      logger.error("Failed to set response.", e);
    } finally {
      // A close failure is logged and not rethrown.
      try {
        exchange.getResponse().close();
      } catch (Exception closeEx) {
        logger.error("Failed to set response.", closeEx);
      }
    }
  }
}
