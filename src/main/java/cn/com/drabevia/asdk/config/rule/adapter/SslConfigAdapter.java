/*
 * Carries SSL settings, from key store and trust store details to cipher suites and session
 * caching, into one SSLConfig created with the adapter and returned by target(). Every getter and
 * setter goes straight to that SSLConfig, so reads always match the object target() returns,
 * including changes made on it directly. Since each setter writes through immediately, calls may
 * come in any order and a repeated call replaces the previous value.
 */
package cn.com.drabevia.asdk.config.rule.adapter;

import cn.com.drabevia.asdk.config.SSLConfig;

public class SslConfigAdapter implements Adapter<SSLConfig> {

  private SSLConfig target = new SSLConfig();

  /**是否开启 ssl 功能*/
  private boolean usable;

  /** ssl 传输协议 */
  private String sslType;

  /** ssl 单向认证(false)、双向认证(true) */
  private boolean clientAuth;

  /** 密钥及信任证书一体化存储文件路径 */
  private String storePath;

  /** 密钥及信任证书一体化存储文件密码*/
  private String storePassword;

  /** 信任证书 */
  private String trustRoot;

  /** 密钥库管理器算法*/
  private String keyAlgorithm;

  /** 密钥库类型*/
  private String storeType;

  /** ssl 加密套件 */
  private String cipers;

  /** 信任证书类型 */
  private String trustCertificateType;

  /** 信任证书库管理器算法*/
  private String trustKeyAlgorithm;

  /** 信任证书库类型*/
  private String trustStoreType;

  /** SSL 会话缓存大小 */
  private int sslSessionCacheSize;

  /** SSL 会话 timeout（单位：秒）超时后需要重新协商 SSL 会话*/
  private int sslSessionTimeout;

  /**
   * Primitive return type, so an unset flag can never come back as null.
   */
  public boolean isUsable() {
    return target.isUsable();
  }

  public void setUsable(boolean usable) {
    target.setUsable(usable);
  }

  public String getSslType() {
    return target.getSslType();
  }

  public void setSslType(String sslType) {
    target.setSslType(sslType);
  }

  public boolean isClientAuth() {
    return target.isClientAuth();
  }

  public void setClientAuth(boolean clientAuth) {
    target.setClientAuth(clientAuth);
  }

  public String getStorePath() {
    return target.getStorePath();
  }

  public void setStorePath(String storePath) {
    target.setStorePath(storePath);
  }

  public String getStorePassword() {
    return target.getStorePassword();
  }

  /**
   * The store password is handed to the SSLConfig as a plain String and can be read back in clear
   * through getStorePassword.
   */
  public void setStorePassword(String storePassword) {
    target.setStorePassword(storePassword);
  }

  public String getTrustRoot() {
    return target.getTrustRoot();
  }

  public void setTrustRoot(String trustRoot) {
    target.setTrustRoot(trustRoot);
  }

  public String getKeyAlgorithm() {
    return target.getKeyAlgorithm();
  }

  public void setKeyAlgorithm(String keyAlgorithm) {
    target.setKeyAlgorithm(keyAlgorithm);
  }

  public String getStoreType() {
    return target.getStoreType();
  }

  public void setStoreType(String storeType) {
    target.setStoreType(storeType);
  }

  /**
   * Cipher suites travel as a single String, passed through without being split or checked here.
   */
  public String getCipers() {
    return target.getCipers();
  }

  public void setCipers(String cipers) {
    target.setCipers(cipers);
  }

  public String getTrustCertificateType() {
    return target.getTrustCertificateType();
  }

  public void setTrustCertificateType(String trustCertificateType) {
    target.setTrustCertificateType(trustCertificateType);
  }

  public String getTrustKeyAlgorithm() {
    return target.getTrustKeyAlgorithm();
  }

  public void setTrustKeyAlgorithm(String trustKeyAlgorithm) {
    target.setTrustKeyAlgorithm(trustKeyAlgorithm);
  }

  public String getTrustStoreType() {
    return target.getTrustStoreType();
  }

  public void setTrustStoreType(String trustStoreType) {
    target.setTrustStoreType(trustStoreType);
  }

  public int getSslSessionCacheSize() {
    return target.getSslSessionCacheSize();
  }

  /**
   * Passed through unchecked, so zero or negative values reach the SSLConfig as given.
   */
  public void setSslSessionCacheSize(int sslSessionCacheSize) {
    target.setSslSessionCacheSize(sslSessionCacheSize);
  }

  public int getSslSessionTimeout() {
    return target.getSslSessionTimeout();
  }

  public void setSslSessionTimeout(int sslSessionTimeout) {
    target.setSslSessionTimeout(sslSessionTimeout);
  }

  /**
   * Returns the same SSLConfig on every call, as the field is assigned only at construction;
   * callers share it and can change it.
   */
  @Override
  public SSLConfig target() {
    return target;
  }

}
