/*
 * Builds SSLContext and SSLEngine objects from settings read through a ParameterCompose.
 * createEngine calls createContext, which validates four required settings and falls back to
 * createDefaultContext and its bundled classpath key store if any is blank. Otherwise it loads the
 * configured key store file into key managers. With client auth on, it builds trust managers from
 * every PEM certificate in the trustRoot directory, through createTrustManagers,
 * getCertificatesFromDir, readCertificates and getCertificatesFromBuffers in that order. It then
 * applies optional session limits. When no trust managers were built, def2Trust picks between
 * TRUST_ALL and the platform default.
 */
package cn.com.drabevia.asdk.common.util;

import cn.com.drabevia.asdk.common.Constants;
import cn.com.drabevia.asdk.common.spring.util.Base64Utils;
import cn.com.drabevia.asdk.common.support.ParameterCompose;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLSessionContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * 读取配置参数，构建ssl相关context
 */
public class SSLHelper {


    private static final TrustManager TRUST_ALL = new X509TrustManager() {
        @Override
        public void checkClientTrusted(X509Certificate[] x509Certificates, String s) throws CertificateException {

        }

        @Override
        public void checkServerTrusted(X509Certificate[] x509Certificates, String s) throws CertificateException {
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            return new X509Certificate[0];
        }
    };

    /**
     * 构建ssl context，参数校验失败时使用默认context
     */
    public static SSLContext createContext(ParameterCompose parameterCompose, boolean def2Trust)
            throws KeyStoreException, IOException, CertificateException, NoSuchAlgorithmException,
            UnrecoverableKeyException, KeyManagementException {

        KeyStore store;
        // Only sslType has a fallback (TLS). The other three settings come back null when unset,
        // and validate rejects null.
        String sslType = parameterCompose.get(Constants.SSL_SSLTYPE_KEY, "TLS");//必填
        String storePath = parameterCompose.get(Constants.SSL_STOREPATH_KEY, null);//必填
        String storePassword = parameterCompose.get(Constants.SSL_STOREPASSWORD_KEY, null);//必填
        String trustRoot = parameterCompose.get(Constants.SSL_TRUSTROOT_KEY, null);//必填,开启客户端认证时作为信任证书目录
        SSLContext context;

        KeyManagerFactory kmf = null;
        try {
            // A blank or missing setting is not an error to callers. The message goes to stderr,
            // and the classpath default context is returned with the same def2Trust choice.
            validate(sslType, storePath, storePassword, trustRoot);
        } catch (RuntimeException e) {
            System.err.printf("Failed to validate ssl parameters.Use default." + e.getMessage());
            return createDefaultContext(def2Trust);
        }
        InputStream in = null;
        try {
            // Store type defaults to KeyStore.getDefaultType(). The path is trimmed, so spaces
            // around the configured value do not break the file lookup.
            String storeType = parameterCompose.get(Constants.SSL_STORETYPE_KEY, KeyStore.getDefaultType()); //非必填
            store = KeyStore.getInstance(storeType);
            in = new FileInputStream(new File(storePath.trim()));
            store.load(in, storePassword.toCharArray());
            String keyAlgorithm = parameterCompose.get(Constants.SSL_KEYALGORITHM_KEY, KeyManagerFactory.getDefaultAlgorithm());//非必填
            kmf = KeyManagerFactory.getInstance(keyAlgorithm);
            // The same password unlocks both the store and the private keys inside it, so every
            // key entry must share the store password.
            kmf.init(store, storePassword.toCharArray());

            KeyManager[] keyManagers = kmf.getKeyManagers();

            // Here the flag only decides whether trust managers are built from trustRoot; nothing
            // in this method turns on client certificate requests.
            boolean isClientAuth = parameterCompose.getBoolean(Constants.SSL_CLIENTAUTH_KEY, false);//非必填,默认为false不开启客户端认证

            TrustManager[] trustManagers = null;
            if (isClientAuth) {
                String trustStoreType = parameterCompose.get(Constants.SSL_TRUSTSTORETYPE_KEY, null);//非必填
                String trustCertificateType = parameterCompose.get(Constants.SSL_TRUSTCERTIFICATETYPE_KEY, null);//非必填

                String trustKeyAlgorithm = parameterCompose.get(Constants.SSL_TRUSTKEYALGORITHM_KEY, null);//非必填

                trustManagers = createTrustManagers(trustRoot, trustStoreType, trustCertificateType, trustKeyAlgorithm);
            }
            // With client auth off, trustManagers is still null at this point, so def2Trust alone
            // decides between TRUST_ALL and null.
            if (trustManagers == null && def2Trust) {
                trustManagers = new TrustManager[]{TRUST_ALL};
            }

            context = SSLContext.getInstance(sslType);
            // Null trust managers make SSLContext use the platform default trust store, and a null
            // SecureRandom uses the default source.
            context.init(keyManagers, trustManagers, null);

            int sslSessionTimeout = parameterCompose.getInt(Constants.SSL_SSLSESSIONTIMEOUT_KEY, 0);
            int sslSessionCacheSize = parameterCompose.getInt(Constants.SSL_SSLSESSIONCACHESIZE_KEY, 0);
            // Limits apply only when both values are non-zero. For example, timeout 300 with cache
            // size 0 leaves both at their defaults. Only the server-side session context is tuned.
            if (sslSessionTimeout != 0 && sslSessionCacheSize != 0) {
                SSLSessionContext sessionContext = context.getServerSessionContext();
                sessionContext.setSessionTimeout(sslSessionTimeout);
                sessionContext.setSessionCacheSize(sslSessionCacheSize);
            }
            return context;
        } finally {
            // Runs on every path after the file is opened, including failures in store load or key
            // manager init.
            if (in != null) {
                in.close();
            }
        }
    }

    /**
     * Fallback for parameters that fail validation. It uses TLS and a JKS store read from the
     * classpath rather than the file system, with the default key manager algorithm and no
     * trustRoot loading.
     */
    private static SSLContext createDefaultContext(boolean def2Trust) throws KeyStoreException, CertificateException,
            NoSuchAlgorithmException, IOException, UnrecoverableKeyException, KeyManagementException {
        KeyStore store;
        String sslType = "TLS";//必填
        String storePath = "META-INF/ssl/agree.jks";//必填
        String storePassword = "CHANGE_ME";//必填
        SSLContext context;
        KeyManagerFactory kmf = null;
        InputStream in = null;
        try {
            String storeType = "jks"; //非必填
            store = KeyStore.getInstance(storeType);
            in = SSLHelper.class.getClassLoader().getResourceAsStream(storePath);
            // getResourceAsStream returns null instead of throwing when the resource is absent, so
            // this check turns absence into an explicit error.
            if (in == null) {
                throw new RuntimeException("Resource not found." + storePath);
            }
            store.load(in, storePassword.toCharArray());
            String keyAlgorithm = KeyManagerFactory.getDefaultAlgorithm();//非必填
            kmf = KeyManagerFactory.getInstance(keyAlgorithm);
            kmf.init(store, storePassword.toCharArray());

            KeyManager[] keyManagers = kmf.getKeyManagers();
            TrustManager[] trustManagers = def2Trust ? new TrustManager[]{TRUST_ALL} : null;
            context = SSLContext.getInstance(sslType);
            context.init(keyManagers, trustManagers, null);

            return context;
        } finally {
            if (in != null) {
                in.close();
            }
        }
    }

    /**
     * Checks run in the order path, password, protocol, trust root, and only the first blank one
     * is reported. trustRoot is required even when client auth is off and it would go unused.
     */
    private static void validate(String sslType, String storePath, String storePassword, String trustRoot) {
        if (storePath == null || storePath.trim().isEmpty()) {
            throw new RuntimeException("storePath mustn't be null or an empty String");
        }

        if (storePassword == null || storePassword.trim().isEmpty()) {
            throw new RuntimeException("storePassword mustn't be null or an empty String");
        }

        if (sslType == null || sslType.trim().isEmpty()) {
            throw new RuntimeException("sslType mustn't be null or an empty String");
        }

        if (trustRoot == null || trustRoot.trim().isEmpty()) {
            throw new RuntimeException("trustRoot mustn't be null or an empty String");
        }

    }

    /**
     * 根据context和配置创建服务/客户端侧 SSLEngine
     */
    public static SSLEngine createEngine(ParameterCompose parameterCompose, boolean isClientSide)
            throws CertificateException, UnrecoverableKeyException, NoSuchAlgorithmException, KeyStoreException, KeyManagementException, IOException {
        // def2Trust is always true here, so whenever no trust managers come from trustRoot, the
        // engine uses TRUST_ALL.
        SSLContext context = createContext(parameterCompose, true);
        SSLEngine engine = context.createSSLEngine();
        String ciphers = parameterCompose.get(Constants.SSL_CIPERS_KEY, null);

        if (StringUtils.isNotEmpty(ciphers)) {
            // Suite names are split on commas without trimming. "A,B" yields A and B, while "A, B"
            // keeps a leading space on the second name.
            engine.setEnabledCipherSuites(ciphers.split(","));
        }
        // Client mode has to be set before the first handshake. The caller chooses the side
        // through isClientSide.
        engine.setUseClientMode(isClientSide);
        return engine;
    }


    /**
     * Blank settings fall back to the JVM default store type, X.509 certificates and the default
     * trust algorithm.
     */
    private static TrustManager[] createTrustManagers(String trustRoot,
                                                      String trustStoreType,
                                                      String trustCertificateType,
                                                      String trustAlgorithm)
            throws NoSuchAlgorithmException, KeyStoreException, CertificateException, IOException {
        if (StringUtils.isEmpty(trustStoreType)) {
            trustStoreType = KeyStore.getDefaultType();
        }

        if (StringUtils.isEmpty(trustCertificateType)) {
            trustCertificateType = "X.509";
        }

        if (StringUtils.isEmpty(trustAlgorithm)) {
            trustAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
        }

        TrustManagerFactory factory = null;
        factory = TrustManagerFactory.getInstance(trustAlgorithm);
        KeyStore ks = KeyStore.getInstance(trustStoreType);

        // Loading with a null stream initialises an empty in-memory store, which must happen
        // before setCertificateEntry is allowed.
        ks.load(null, null);
        // Aliases are sequential numbers starting at "1", so three certificates become entries 1,
        // 2 and 3. Which certificate gets which number follows the directory listing order.
        int i = 1;
        List<Certificate> certificates = getCertificatesFromDir(trustRoot, trustCertificateType);

        for (Certificate cert : certificates) {
            String alias = Integer.toString(i);
            ks.setCertificateEntry(alias, cert);
            i += 1;
        }


        factory.init(ks);
        return factory.getTrustManagers();
    }


    private static List<Certificate> getCertificatesFromDir(String filestr, String trustCertificateType) throws CertificateException, IOException {

        File dir = new File(filestr);

        // A missing trust root aborts trust setup with FileNotFoundException, which propagates out
        // of createContext.
        if (!dir.exists())
            throw new FileNotFoundException();

        // Only names ending in .crt or .cer are read. The suffix check is case-sensitive, so
        // CERT.CRT is skipped.
        File[] files = dir.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                if (!name.endsWith(".crt") && !name.endsWith(".cer")) {
                    return false;
                }
                return true;
            }
        });

        List<Certificate> certificates = new ArrayList<Certificate>();
        for (File certFile : files) {
            // One file may hold several PEM blocks, and all of them are appended in file order.
            Certificate[] certs = getCertificatesFromBuffers(readCertificates(certFile), trustCertificateType);
            for (Certificate cert : certs)
                certificates.add(cert);
        }
        return certificates;
    }


    private static Certificate[] getCertificatesFromBuffers(List<byte[]> certs, String trustCertificateType) throws CertificateException {
        // Each DER buffer becomes its own certificate. One malformed buffer throws
        // CertificateException and fails the whole trust setup.
        CertificateFactory cf = CertificateFactory.getInstance(trustCertificateType);
        Certificate[] x509Certs = new Certificate[certs.size()];
        for (int i = 0; i < certs.size(); i++) {
            x509Certs[i] = cf.generateCertificate(new ByteArrayInputStream(certs.get(i)));
        }
        return x509Certs;
    }

    /**
     * Captures the Base64 body between a BEGIN…CERTIFICATE line and an END…CERTIFICATE line,
     * case-insensitively, and allows line breaks inside the body. Because of the .* part, headers
     * such as BEGIN TRUSTED CERTIFICATE also match.
     */
    private final static Pattern CERT_PATTERN = Pattern.compile(
            "-+BEGIN\\s+.*CERTIFICATE[^-]*-+" +           // Header
                    "(?:\\s|\\r|\\n)+" +                          // Separator
                    "([a-z0-9+/=\\r\\n]+)" +                      // Base64 text
                    "-+END\\s+.*CERTIFICATE[^-]*-+",              // Footer
            Pattern.CASE_INSENSITIVE);

    /**
     * Reads the whole file into memory in 8 KB chunks, then extracts each PEM block and
     * Base64-decodes it into DER bytes.
     */
    private static List<byte[]> readCertificates(File file) throws CertificateException, IOException {
        String content;
        InputStream in = new FileInputStream(file);
        ByteArrayOutputStream out = null;
        try {
            out = new ByteArrayOutputStream();

            byte[] buf = new byte[8192];
            while (true) {
                int ret = in.read(buf);
                if (ret < 0) {
                    break;
                }
                out.write(buf, 0, ret);
            }
            // PEM text is ASCII. Any other bytes become replacement characters, which cannot match
            // the Base64 group.
            content = out.toString("ASCII");

        } finally {
            if (in != null) {
                in.close();
            }
        }
        List<byte[]> certs = new ArrayList<byte[]>();
        Matcher m = CERT_PATTERN.matcher(content);
        // Each search resumes at the end of the previous match, so consecutive blocks are found in
        // order without overlap.
        for (int start = 0; m.find(start); start = m.end()) {
            byte[] base64 = m.group(1).getBytes("ASCII");
            byte[] der = Base64Utils.decode(base64);
            certs.add(der);
        }

        // A .crt or .cer file with no PEM block fails here, which fails the whole trust manager
        // build rather than skipping that file.
        if (certs.isEmpty()) {
            throw new CertificateException("found no certificates in input stream");
        }

        return certs;
    }

    public static void main(String[] args) throws CertificateException, UnrecoverableKeyException, NoSuchAlgorithmException, KeyStoreException, KeyManagementException, IOException {
        System.out.println(createDefaultContext(true));
    }
}
