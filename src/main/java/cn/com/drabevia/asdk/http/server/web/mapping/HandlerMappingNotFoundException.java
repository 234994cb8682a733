/*
 * Signals that no handler serves the request. As a ResponseStatusException it carries status 404,
 * with a reason that names the path when one is given.
 */
package cn.com.drabevia.asdk.http.server.web.mapping;

import org.springframework.http.HttpStatus;
import org.springframework.web.server.ResponseStatusException;

/**
 * No handler serves the request path; answered with 404.
 */
public class HandlerMappingNotFoundException extends ResponseStatusException {
  private static final long serialVersionUID = 1L;

  public HandlerMappingNotFoundException() {
    super(HttpStatus.NOT_FOUND, "No handler mappings");
  }

  public HandlerMappingNotFoundException(String path) {
    super(HttpStatus.NOT_FOUND, "No handler for " + path);
  }

}
