package cn.com.drabevia.asdk.common;

import cn.com.drabevia.asdk.common.support.FixedParameters;
import cn.com.drabevia.asdk.common.util.StringUtils;
import cn.com.drabevia.logger.Logger;
import cn.com.drabevia.logger.LoggerFactory;

import java.util.ArrayList;
import java.util.List;

import org.apache.curator.framework.AuthInfo;
import org.apache.curator.framework.api.ACLProvider;
import org.apache.zookeeper.ZooDefs;
import org.apache.zookeeper.data.ACL;
import org.apache.zookeeper.data.Id;

public class EnvironmentACLProvider implements ACLProvider {
    private static final Logger logger = LoggerFactory.getLogger(EnvironmentACLProvider.class);
    private static volatile EnvironmentACLProvider provider;
    /**
     * Only init fills these lists, and the getters hand them out directly, so callers get the live
     * lists.
     */
    private List<ACL> acls = new ArrayList<ACL>();
    private List<AuthInfo> authInfos = new ArrayList<AuthInfo>();

    private EnvironmentACLProvider() {
    }

    @Override
    public List<ACL> getDefaultAcl() {
        return acls;
    }

    @Override
    public List<ACL> getAclForPath(String path) {
        return acls;
    }

    public List<AuthInfo> authInfos() {
        return authInfos;
    }

    private void init() {
        String aclStr = FixedParameters.parameter().get(Constants.CONFIGURATION_ACLS_KEY, null);
        if (aclStr != null && !aclStr.trim().isEmpty()) {
            aclStr = aclStr.trim();
            String[] aclArr = aclStr.split(";");
            for (String acl : aclArr) {
                if (StringUtils.isBlank(acl)) {
                    continue;
                }
                String[] sids = acl.split("://");
                if (sids.length != 2) {
                    continue;
                }
                String scheme = sids[0].trim();
                String id = sids[1];
                acls.add(new ACL(ZooDefs.Perms.ALL, new Id(scheme, id)));
            }
        }
        if (acls.isEmpty()) {
            // With no valid entry, every path falls back to ZooDefs.Ids.OPEN_ACL_UNSAFE.
            acls.addAll(ZooDefs.Ids.OPEN_ACL_UNSAFE);
        }
        String auths = FixedParameters.parameter().get(Constants.CONFIGURATION_AUTHINFOS_KEY, null);
        if (auths != null && !auths.trim().isEmpty()) {
            auths = auths.trim();
            String[] authsArr = auths.split(";");
            for (String auth : authsArr) {
                if (StringUtils.isBlank(auth)) {
                    continue;
                }
                String[] sids = auth.split("://");
                if (sids.length != 2) {
                    continue;
                }
                String scheme = sids[0].trim();
                String id = sids[1];
                // The id becomes bytes in the platform default charset.
                authInfos.add(new AuthInfo(scheme, id.getBytes()));
            }
        }
        logger.info("Using acls:" + acls);
        // only the schemes are logged, the credentials stay out of the log
        List<String> authSchemes = new ArrayList<String>();
        for (AuthInfo authInfo : authInfos) {
            authSchemes.add(authInfo.getScheme());
        }
        logger.info("Using authInfos:" + authSchemes);
    }

    /**
     * Double-checked locking: the volatile field is assigned only after init finishes, so other
     * threads never see a half-filled instance.
     */
    public static EnvironmentACLProvider getInstance() {
        if (provider != null) {
            return provider;
        }
        synchronized (EnvironmentACLProvider.class) {
            if (provider != null) {
                return provider;
            }
            EnvironmentACLProvider aclProvider = new EnvironmentACLProvider();
            aclProvider.init();
            provider = aclProvider;
            return provider;
        }
    }
}
