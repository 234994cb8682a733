/*
 * Hands out a new in-memory session on every call and keeps no store, so nothing put in a session
 * outlives that session object. Each session tracks an id, attributes, creation and access times,
 * and an idle limit of 30 minutes. save only refreshes the access time, while invalidate clears
 * the attributes and marks the session expired.
 */
package cn.com.drabevia.asdk.http.server.web.session;

import cn.com.drabevia.asdk.http.server.web.ServerWebExchange;
import cn.com.drabevia.asdk.http.server.web.WebSession;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Gives every request a session of its own: nothing is stored between requests, so the session
 * ends with its exchange.
 */
public class OneoffWebSessionManager {

  public WebSession getSession(ServerWebExchange exchange) {
    return new OneoffWebSession();
  }

  static class OneoffWebSession implements WebSession {
    private final Map<String, Object> attributes = new ConcurrentHashMap<>();
    private final long creationTime = System.currentTimeMillis();
    private volatile String id = UUID.randomUUID().toString();
    private volatile long lastAccessTime = creationTime;
    /**
     * 30 * 60 * 1000 ms is 30 minutes. isExpired compares it with the time since the last save, or
     * since creation if save was never called.
     */
    private volatile long maxIdleTime = 30 * 60 * 1000L;
    private volatile boolean started;
    private volatile boolean invalid;

    @Override
    public String getId() {
      return id;
    }

    @Override
    public Map<String, Object> getAttributes() {
      return attributes;
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T> T getAttribute(String name) {
      return (T) attributes.get(name);
    }

    @Override
    public <T> T getRequiredAttribute(String name) {
      T value = getAttribute(name);
      if (value == null) {
        throw new IllegalArgumentException("Required attribute '" + name + "' is missing.");
      }
      return value;
    }

    @Override
    public <T> T getAttributeOrDefault(String name, T defaultValue) {
      T value = getAttribute(name);
      return value != null ? value : defaultValue;
    }

    @Override
    public void start() {
      started = true;
    }

    @Override
    public boolean isStarted() {
      // A session counts as started once start was called or once any attribute is present, even
      // if start was never called.
      return started || !attributes.isEmpty();
    }

    @Override
    public void changeSessionId() {
      id = UUID.randomUUID().toString();
    }

    @Override
    public void invalidate() {
      invalid = true;
      // Invalidation is permanent: nothing resets the flag, so isExpired stays true even if
      // attributes are added again.
      attributes.clear();
    }

    /**
     * Nothing outlives the request, so saving only records the access.
     */
    @Override
    public void save() {
      lastAccessTime = System.currentTimeMillis();
    }

    @Override
    public boolean isExpired() {
      return invalid || System.currentTimeMillis() - lastAccessTime > maxIdleTime;
    }

    @Override
    public long getCreationTime() {
      return creationTime;
    }

    @Override
    public long getLastAccessTime() {
      return lastAccessTime;
    }

    @Override
    public void setMaxIdleTime(long maxIdleTime) {
      this.maxIdleTime = maxIdleTime;
    }

    @Override
    public long getMaxIdleTime() {
      return maxIdleTime;
    }
  }

}
