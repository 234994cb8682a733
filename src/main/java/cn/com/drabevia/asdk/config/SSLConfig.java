/*
 * Holds the SSL settings of one endpoint as mutable fields with getter and setter pairs, and each
 * getter is tagged with a @Parameter key from Constants.PARAMETERS. The settings cover the key
 * store (path, password, type, key algorithm), the trust side (root, store type, certificate type,
 * key algorithm), the cipers string, client authentication, and session cache size and timeout.
 * Nothing is checked when a value is set. The only logic is equals, which compares configs by
 * value and treats any two disabled configs as the same.
 */
package cn.com.drabevia.asdk.config;

import cn.com.drabevia.asdk.common.Constants;
import cn.com.drabevia.asdk.common.annotation.Parameter;

import java.util.Objects;

public class SSLConfig extends AbstractConfig {

    /**
     * Null until setUsable is called; equals unboxes it, so it must be set on a config before that
     * config is compared.
     */
    private Boolean usable;

    private String sslType;

    /**
     * Starts as Boolean.FALSE, so an untouched config does not ask for client authentication.
     */
    private Boolean clientAuth = Boolean.FALSE;

    private String storePath;

    private String storePassword;

    private String trustRoot;

    private String keyAlgorithm;

    private String storeType;

    private String cipers;

    private String trustCertificateType;

    private String trustKeyAlgorithm;

    private String trustStoreType;

    /**
     * Both session values are 0 when never set, and equals compares them as plain ints.
     */
    private int sslSessionCacheSize;

    private int sslSessionTimeout;

    /**
     * Returns the boxed field, so callers get null rather than false while usable has not been
     * set.
     */
    @Parameter(key = Constants.PARAMETERS.SSL_USABLE_KEY)
    public Boolean isUsable() {
		return usable;
	}

	/**
	 * Takes a primitive, so the stored value is always the autoboxed Boolean.TRUE or Boolean.FALSE
	 * that the reference comparison in equals relies on.
	 */
	public void setUsable(boolean usable) {
		this.usable = usable;
	}

	@Parameter(key = Constants.PARAMETERS.SSL_SSLTYPE_KEY)
	public String getSslType() {
		return sslType;
	}

	public void setSslType(String sslType) {
		this.sslType = sslType;
	}

	@Parameter(key = Constants.PARAMETERS.SSL_CLIENTAUTH_KEY)
	public Boolean isClientAuth() {
		return clientAuth;
	}

	/**
	 * Boxes the primitive the same way as setUsable, which keeps the == check on clientAuth in
	 * equals valid.
	 */
	public void setClientAuth(boolean clientAuth) {
		this.clientAuth = clientAuth;
	}

	@Parameter(key = Constants.PARAMETERS.SSL_STOREPATH_KEY)
	public String getStorePath() {
		return storePath;
	}

	public void setStorePath(String storePath) {
		this.storePath = storePath;
	}

	@Parameter(key = Constants.PARAMETERS.SSL_STOREPASSWORD_KEY)
	public String getStorePassword() {
		return storePassword;
	}

	public void setStorePassword(String storePassword) {
		this.storePassword = storePassword;
	}

	@Parameter(key = Constants.PARAMETERS.SSL_TRUSTROOT_KEY)
	public String getTrustRoot() {
		return trustRoot;
	}

	public void setTrustRoot(String trustRoot) {
		this.trustRoot = trustRoot;
	}

	@Parameter(key = Constants.PARAMETERS.SSL_KEYALGORITHM_KEY)
	public String getKeyAlgorithm() {
		return keyAlgorithm;
	}

	public void setKeyAlgorithm(String keyAlgorithm) {
		this.keyAlgorithm = keyAlgorithm;
	}

	@Parameter(key = Constants.PARAMETERS.SSL_STORETYPE_KEY)
	public String getStoreType() {
		return storeType;
	}

	public void setStoreType(String storeType) {
		this.storeType = storeType;
	}

	@Parameter(key = Constants.PARAMETERS.SSL_CIPERS_KEY)
	public String getCipers() {
		return cipers;
	}

	public void setCipers(String cipers) {
		this.cipers = cipers;
	}

	@Parameter(key = Constants.PARAMETERS.SSL_TRUSTCERTIFICATETYPE_KEY)
	public String getTrustCertificateType() {
		return trustCertificateType;
	}

	public void setTrustCertificateType(String trustCertificateType) {
		this.trustCertificateType = trustCertificateType;
	}

	@Parameter(key = Constants.PARAMETERS.SSL_TRUSTKEYALGORITHM_KEY)
	public String getTrustKeyAlgorithm() {
		return trustKeyAlgorithm;
	}

	public void setTrustKeyAlgorithm(String trustKeyAlgorithm) {
		this.trustKeyAlgorithm = trustKeyAlgorithm;
	}

	@Parameter(key = Constants.PARAMETERS.SSL_TRUSTSTORETYPE_KEY)
	public String getTrustStoreType() {
		return trustStoreType;
	}

	public void setTrustStoreType(String trustStoreType) {
		this.trustStoreType = trustStoreType;
	}

	@Parameter(key = Constants.PARAMETERS.SSL_SSLSESSIONCACHESIZE_KEY)
	public int getSslSessionCacheSize() {
		return sslSessionCacheSize;
	}

	public void setSslSessionCacheSize(int sslSessionCacheSize) {
		this.sslSessionCacheSize = sslSessionCacheSize;
	}

	@Parameter(key = Constants.PARAMETERS.SSL_SSLSESSIONTIMEOUT_KEY)
	public int getSslSessionTimeout() {
		return sslSessionTimeout;
	}

	public void setSslSessionTimeout(int sslSessionTimeout) {
		this.sslSessionTimeout = sslSessionTimeout;
	}

	/**
	 * Worked cases: usable false on both sides with different store paths gives true; usable true
	 * on both with storeType JKS against PKCS12 gives false; a null storeType on both sides counts
	 * as a match.
	 */
	@Override
    public boolean equals(Object obj) {
        if (obj instanceof SSLConfig) {
            SSLConfig other = (SSLConfig)obj;
            // Two disabled configs are equal whatever their other fields hold. Otherwise every
            // field must match. The String fields are compared null-safely, so they may be
            // unset. The Boolean fields are compared with ==, which works because autoboxing in
            // the setters always yields the shared Boolean.TRUE or Boolean.FALSE.
            return (!usable && !other.usable) ||
            		(usable == other.usable
                    && Objects.equals(sslType, other.sslType)
                    && clientAuth == other.clientAuth
                    && Objects.equals(storePath, other.storePath)
                    && Objects.equals(storePassword, other.storePassword)
                    && Objects.equals(trustRoot, other.trustRoot)
                    && Objects.equals(keyAlgorithm, other.keyAlgorithm)
                    && Objects.equals(storeType, other.storeType)
                    && Objects.equals(cipers, other.cipers)
                    && Objects.equals(trustCertificateType, other.trustCertificateType)
                    && Objects.equals(trustKeyAlgorithm, other.trustKeyAlgorithm)
                    && Objects.equals(trustStoreType, other.trustStoreType)
                    && sslSessionCacheSize == other.sslSessionCacheSize
                    && sslSessionTimeout == other.sslSessionTimeout
                    );
        }
        // Any object that is not an SSLConfig, null included, is unequal.
        return false;
    }
}
