/*
 * Ribbon Server that carries the ServerInstance it was built from. It takes name, host and port
 * from the instance URI and the instance id as uid, so the instance can be recovered once Ribbon
 * has chosen this server.
 */
package cn.com.drabevia.asdk.remoting.loadbalance.ribbon;

import cn.com.drabevia.asdk.core.remoting.loadbalance.ServerInstance;

import com.netflix.loadbalancer.Server;

import org.jetbrains.annotations.NotNull;

public class InstanceServer extends Server implements Comparable<InstanceServer>{
  private ServerInstance instance;

  //冗余数据
  private volatile String uid;
  public InstanceServer(ServerInstance instance) {
    super(instance.uri().getName(),instance.uri().getHost(),instance.uri().getPort());
    setUid(instance.uri().getInstanceId());
    this.instance = instance;
  }

  public ServerInstance getInstance() {
    return instance;
  }

  public void setUid(String uid) {
    this.uid = uid;
  }

  public String getUid() {
    return uid;
  }

  @Override
  public int compareTo(@NotNull InstanceServer o) {
    // Compared as text, so port 8080 sorts before port 9 when the other parts match.
    String o1 = getScheme() + "://" +getZone() +"@"+ getHost() + ":" + getPort();
    String o2 = o.getScheme()+ "://" +o.getZone()+"@"+o.getHost() + ":" + o.getPort();
    return o1.compareTo(o2);
  }
}
