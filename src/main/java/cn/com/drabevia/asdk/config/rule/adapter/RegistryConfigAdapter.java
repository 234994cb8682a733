/*
 * Collects registry settings through bean-style setters and writes each one straight into a single
 * RegistryConfig built with the adapter, which target() hands out. Every setter except setNatives
 * also keeps its value in a field of the adapter, and the getters answer from those fields rather
 * than from the RegistryConfig.
 */
package cn.com.drabevia.asdk.config.rule.adapter;

import cn.com.drabevia.asdk.config.RegistryConfig;

import java.util.List;

public class RegistryConfigAdapter implements Adapter<RegistryConfig> {

  private RegistryConfig target = new RegistryConfig();

  private String name;

  private String address;

  private Integer port;

  private String username;

  private String password;

  private Boolean saveCache;

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
    target.setName(name);
  }

  public String getAddress() {
    return address;
  }

  public void setAddress(String address) {
    this.address = address;
    target.setAddress(address);
  }

  public Integer getPort() {
    return port;
  }

  public void setPort(Integer port) {
    this.port = port;
    target.setPort(port);
  }

  public String getUsername() {
    return username;
  }

  public void setUsername(String username) {
    this.username = username;
    target.setUsername(username);
  }

  public String getPassword() {
    return password;
  }

  public void setPassword(String password) {
    this.password = password;
    target.setPassword(password);
  }

  public Boolean getSaveCache() {
    return saveCache;
  }

  public void setSaveCache(Boolean saveCache) {
    this.saveCache = saveCache;
    target.setSaveCache(saveCache);
  }

  /**
   * Forwards the list to the RegistryConfig only; there is no field or getter for it here, so the
   * value can be read back only through target().
   */
  public void setNatives(List<String> natives) {
    target.setNatives(natives);
  }

  @Override
  public RegistryConfig target() {
    return target;
  }
}
