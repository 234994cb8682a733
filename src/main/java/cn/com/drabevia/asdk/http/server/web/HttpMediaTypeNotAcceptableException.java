package cn.com.drabevia.asdk.http.server.web;

/**
 * None of the media types the request accepts can be produced.
 */
public class HttpMediaTypeNotAcceptableException extends Exception {
  private static final long serialVersionUID = 1L;

  public HttpMediaTypeNotAcceptableException(String message) {
    super(message);
  }

}
