/*
 * Contract for turning one handler method parameter into an argument: supportsParameter selects
 * parameters, and resolveArgument builds the value.
 */
package cn.com.drabevia.asdk.http.server.web;

import org.springframework.core.MethodParameter;
import org.springframework.lang.Nullable;
import cn.com.drabevia.asdk.data.binder.web.WebDataBinderFactory;

/**
 * 方法参数解析接口定义。
 */
public interface HandlerMethodArgumentResolver {

  boolean supportsParameter(MethodParameter parameter);

  /**
   * The result may be null, and binderFactory may be null.
   */
  @Nullable
  Object resolveArgument(MethodParameter parameter, ServerWebExchange exchange,
      @Nullable WebDataBinderFactory binderFactory) throws Exception;

}
