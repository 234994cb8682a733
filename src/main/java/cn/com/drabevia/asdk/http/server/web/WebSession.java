package cn.com.drabevia.asdk.http.server.web;

import org.springframework.lang.Nullable;

import java.util.Map;

/**
 * 会话定义。
 */
public interface WebSession {

  /**
   * Identifier of this session.
   */
  String getId();

  /**
   * The attribute map held by this session.
   */
  Map<String, Object> getAttributes();

  /**
   * Return the optional value for the given attribute name.
   *
   * @param name the attribute name
   * @param <T> the attribute type
   * @return the attribute value or {@code null}
   */
  @Nullable
  <T> T getAttribute(String name);

  /**
   * Return the required value for the given attribute name.
   *
   * @param name the attribute name
   * @param <T> the attribute type
   * @return the attribute value
   */
  <T> T getRequiredAttribute(String name);

  /**
   * Return an attribute value, or a default fallback value.
   *
   * @param name the attribute name
   * @param defaultValue a default value
   * @param <T> the attribute type
   * @return the attribute value or the default value
   */
  <T> T getAttributeOrDefault(String name, T defaultValue);

  /**
   * Explicitly start the session.
   */
  void start();

  /**
   * Determine if {@link #start()} has been called.
   *
   * @return {@code true} if the session started
   */
  boolean isStarted();

  /**
   * Generate a new session identifier.
   */
  void changeSessionId();

  /**
   * Invalidate the current session.
   */
  void invalidate();

  /**
   * Save the session.
   */
  void save();

  /**
   * Check whether the session has ended.
   *
   * @return {@code true} if this session has expired
   */
  boolean isExpired();

  /**
   * Return the instant when this session was first created.
   */
  long getCreationTime();

  /**
   * Return the time when the most recent request for the session occurred.
   *
   * @return the last time when the session was accessed
   */
  long getLastAccessTime();

  /**
   * Set the timeout period for this session, measured from the last access time for the session.
   */
  void setMaxIdleTime(long maxIdleTime);

  /**
   * Return the configured maximum idle time after which the session will be invalidated.
   */
  long getMaxIdleTime();

}
