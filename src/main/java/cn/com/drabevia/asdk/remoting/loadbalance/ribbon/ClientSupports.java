/*
 * Builds Ribbon client configuration from either a URI's parameters or a string map, and provides
 * static factories for the Ribbon parts a dynamic load balancer needs: rule, ping, server list,
 * list updater and balancer. Both config builders start from Ribbon's values for a named client
 * and set 1000 ms connect and read timeouts. They then overwrite each common Ribbon key that has a
 * non-empty "loadbalance.<lowercased key>" entry, converted to the key's declared type. The rule,
 * server list, updater and balancer factories hand such a config to the Ribbon components they
 * build.
 */
package cn.com.drabevia.asdk.remoting.loadbalance.ribbon;

import cn.com.drabevia.asdk.common.Constants;
import cn.com.drabevia.asdk.common.URI;
import cn.com.drabevia.asdk.common.util.CollectionsUtils;
import cn.com.drabevia.asdk.common.util.StringUtils;

import com.netflix.client.config.CommonClientConfigKey;
import com.netflix.client.config.DefaultClientConfigImpl;
import com.netflix.client.config.IClientConfig;
import com.netflix.client.config.IClientConfigKey;
import com.netflix.loadbalancer.ConfigurationBasedServerList;
import com.netflix.loadbalancer.DummyPing;
import com.netflix.loadbalancer.DynamicServerListLoadBalancer;
import com.netflix.loadbalancer.IPing;
import com.netflix.loadbalancer.IRule;
import com.netflix.loadbalancer.PollingServerListUpdater;
import com.netflix.loadbalancer.Server;
import com.netflix.loadbalancer.ServerList;
import com.netflix.loadbalancer.ServerListFilter;
import com.netflix.loadbalancer.ServerListUpdater;
import com.netflix.loadbalancer.ZoneAvoidanceRule;
import com.netflix.loadbalancer.ZoneAwareLoadBalancer;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class ClientSupports {
  public static final int DEFAULT_CONNECT_TIMEOUT = 1000;
  public static final int DEFAULT_READ_TIMEOUT = 1000;
  private static String DEFAULT_NAME = "client";
  /**
   * Parameter name, taken from the common application constant, under which both builders look up
   * the Ribbon client name.
   */
  private static final String KEY_NAME = Constants.COMMON_APPLICATION_KEY.name();

  public static IClientConfig configWithURI(URI uri) {
    DefaultClientConfigImpl config = new DefaultClientConfigImpl();
    // loadProperties names the client after the URI's application parameter, or "client" when it
    // is absent, and loads its properties before the timeouts and URI values set below override
    // them.
    config.loadProperties(uri.getParameter(KEY_NAME, DEFAULT_NAME));
    config.set(CommonClientConfigKey.ConnectTimeout, DEFAULT_CONNECT_TIMEOUT);
    config.set(CommonClientConfigKey.ReadTimeout, DEFAULT_READ_TIMEOUT);
    for (IClientConfigKey key : CommonClientConfigKey.keys()) {
      String keyStr = toKey(key);
      String val = uri.getParameter(keyStr);
      // Missing or empty parameters are skipped, so the 1000 ms timeouts and Ribbon's values stay
      // in place for those keys.
      if (StringUtils.isEmpty(val)) {
        continue;
      }
      config.set(key, toValue(val, key.type()));
    }

    return config;
  }

  /**
   * Maps a Ribbon key to its lookup name; for example, ConnectTimeout becomes
   * "loadbalance.connecttimeout". Locale.ENGLISH keeps the lowercasing independent of the JVM's
   * default locale.
   */
  private static String toKey(IClientConfigKey config) {
    String key = config.key();
    return "loadbalance." + key.toLowerCase(Locale.ENGLISH);
  }

  /**
   * Strings pass through unchanged; any other type is converted by reflectively calling its public
   * valueOf(String) with no target. Only when that reflective call fails are the boxed-number and
   * Boolean parsers tried directly. For an Integer key with value "abc", the reflective call fails
   * with a wrapped NumberFormatException, Integer.valueOf runs again, and its
   * NumberFormatException reaches the caller. A type with neither route ends in
   * IllegalArgumentException.
   */
  private static Object toValue(String val, Class<?> type) {
    if (type == String.class) {
      return val;
    }

    try {
      Method m = type.getMethod("valueOf", new Class<?>[] { String.class });
      return m.invoke(null, val);
    } catch (SecurityException | NoSuchMethodException | IllegalArgumentException | IllegalAccessException
        | InvocationTargetException e) {
      if (type == Integer.class) {
        return Integer.valueOf(val);
      } else if (type == Boolean.class) {
        return Boolean.valueOf(val);
      } else if (type == Long.class) {
        return Long.valueOf(val);
      } else if (type == Byte.class) {
        return Byte.valueOf(val);
      } else if (type == Short.class) {
        return Short.valueOf(val);
      } else if (type == Double.class) {
        return Double.valueOf(val);
      } else if (type == Float.class) {
        return Float.valueOf(val);
      }
      throw new IllegalArgumentException(String.format("unsupported type[%s]", type.getName()));
    }
  }

  public static IClientConfig configWithPros(final Map<String, String> pros) {
    DefaultClientConfigImpl config = new DefaultClientConfigImpl();
    // Unlike configWithURI, only the client name and Ribbon's default values are set here, before
    // the timeouts and the map entries override them.
    config.setClientName(CollectionsUtils.getOrDefault(pros, KEY_NAME, DEFAULT_NAME));
    config.loadDefaultValues();
    config.set(CommonClientConfigKey.ConnectTimeout, DEFAULT_CONNECT_TIMEOUT);
    config.set(CommonClientConfigKey.ReadTimeout, DEFAULT_READ_TIMEOUT);
    for (IClientConfigKey key : CommonClientConfigKey.keys()) {
      String keyStr = toKey(key);
      String val = CollectionsUtils.getOrDefault(pros, keyStr, null);
      if (StringUtils.isEmpty(val)) {
        continue;
      }
      config.set(key, toValue(val, key.type()));
    }

    return config;
  }

  public static IRule ruleWithConfig(IClientConfig config) {
    ZoneAvoidanceRule rule = new ZoneAvoidanceRule();
    rule.initWithNiwsConfig(config);
    return rule;
  }

  public static IPing pingWithConfig(IClientConfig config) {
    return new DummyPing();
  }

  public static ServerList<Server> ServerWithConfig(IClientConfig config) {
    ConfigurationBasedServerList serverList = new ConfigurationBasedServerList();
    serverList.initWithNiwsConfig(config);
    return serverList;
  }

  public static ServerListUpdater updaterWithConfig(IClientConfig config) {
    return new PollingServerListUpdater(config);
  }

  public static <T extends Server> DynamicServerListLoadBalancer<T> balancerWithConfig(IClientConfig config,
      ServerList<T> serverList, ServerListFilter<T> serverListFilter, IRule rule, IPing ping,
      ServerListUpdater serverListUpdater) {
    return new SafeBalancer<>(config, rule, ping, serverList, serverListFilter, serverListUpdater);
  }

  public static <T extends Server> DynamicServerListLoadBalancer<T> zoneAwareBalancerWithConfig(String zone,
      IClientConfig config, ServerList<T> serverList, ServerListFilter<T> serverListFilter, IRule rule, IPing ping,
      ServerListUpdater serverListUpdater) {
    return new ZoneAwareLoadBalancer<>(config, rule, ping, serverList, serverListFilter, serverListUpdater);
  }

  public static <T extends Server> DynamicServerListLoadBalancer<T> orderZoneAwareBalancerWithConfig(String zone,
      IClientConfig config, ServerList<T> serverList, ServerListFilter<T> serverListFilter, IRule rule, IPing ping,
      ServerListUpdater serverListUpdater) {
    return new OrderZoneAwareLoadBalancer<>(zone, config, rule, ping, serverList, serverListFilter, serverListUpdater);
  }

  /**
   * Dynamic list balancer whose getAllServers builds a new list on each call, so callers that
   * change the returned list leave the one from super untouched.
   */
  private static class SafeBalancer<T extends Server> extends DynamicServerListLoadBalancer<T> {

    public SafeBalancer(IClientConfig clientConfig, IRule rule, IPing ping, ServerList<T> serverList,
        ServerListFilter<T> filter, ServerListUpdater serverListUpdater) {
      super(clientConfig, rule, ping, serverList, filter, serverListUpdater);
    }

    @Override
    public List<Server> getAllServers() {
      List<Server> servers = super.getAllServers();
      List<Server> rets = new ArrayList<Server>(servers.size());
      for (Server server : servers) {
        rets.add(server);
      }
      return rets;
    }
  }
}
