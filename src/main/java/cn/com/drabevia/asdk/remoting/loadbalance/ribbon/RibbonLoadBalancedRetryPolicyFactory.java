/*
 * Builds Ribbon-backed retry policies from one client configuration. A constructor builds that
 * configuration once, either from a URI or from a parameter map. Each create call wraps the
 * configuration in a fresh load-balance context and passes it, with the service id and chooser, to
 * a new RibbonLoadBalancedRetryPolicy.
 */
package cn.com.drabevia.asdk.remoting.loadbalance.ribbon;

import cn.com.drabevia.asdk.common.URI;
import cn.com.drabevia.asdk.common.support.ParameterCompose;
import cn.com.drabevia.asdk.core.remoting.IContext;
import cn.com.drabevia.asdk.core.remoting.loadbalance.LoadBalancedRetryPolicy;
import cn.com.drabevia.asdk.core.remoting.loadbalance.LoadBalancedRetryPolicyFactory;
import cn.com.drabevia.asdk.core.remoting.loadbalance.ServiceInstanceChooser;

import com.netflix.client.config.IClientConfig;

public class RibbonLoadBalancedRetryPolicyFactory implements LoadBalancedRetryPolicyFactory {

    /**
     * Client configuration shared by every policy this factory creates; it is set once, in a
     * constructor.
     */
    private IClientConfig client;

    public RibbonLoadBalancedRetryPolicyFactory(URI uri) {
        client = ClientSupports.configWithURI(uri);
    }

    public RibbonLoadBalancedRetryPolicyFactory(ParameterCompose parameters) {
        client = ClientSupports.configWithPros(parameters.toMap());
    }

    @Override
    public <T> LoadBalancedRetryPolicy create(String serviceId, ServiceInstanceChooser<T> loadBalanceChooser, IContext context) {
        // initWithClientConfig builds a new context on every call, so each policy gets its own
        // context while all of them read the same client config.
        RibbonLoadBalanceContext lbContext = initWithClientConfig(client, context);
        return new RibbonLoadBalancedRetryPolicy<T>(serviceId, lbContext, loadBalanceChooser);
    }

    protected RibbonLoadBalanceContext initWithClientConfig(IClientConfig client, IContext request) {
        RibbonLoadBalanceContext context = new RibbonLoadBalanceContext(null);
        context.initWithNiwsConfig(client);
        return context;
    }

}
