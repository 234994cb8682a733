/*
 * Turns an sdk/provider element into a ServiceConfigAdapter, attaches nested protocol adapters
 * through setProtocol and passes each property's key and value to addAppendParam. Unlike the
 * consumer rules, no balance path or BalanceRule is registered.
 */
package cn.com.drabevia.asdk.config.rule;

import cn.com.drabevia.asdk.config.rule.adapter.ProtocolConfigAdapter;
import cn.com.drabevia.asdk.config.rule.adapter.ServiceConfigAdapter;

import org.apache.commons.digester3.Digester;

public class ProviderRule extends RuleSetSupport {
	private final static String protocol = "sdk/provider/protocols/protocol";
	private final static String property = "sdk/provider/properties/property";

	@Override
	public void addRuleInstances(Digester digester) {
		digester.addRule("sdk/provider", createObjectCreateRule(ServiceConfigAdapter.class));
		digester.addRule("sdk/provider", createSetPropertiesRule());
		digester.addRule(protocol, createObjectCreateRule(ProtocolConfigAdapter.class));
		digester.addRule(protocol, createSetNextRule("setProtocol"));
		digester.addRule(property, createCallMethodRule("addAppendParam", 2));
		digester.addRule(property, createCallParamRule(0, "key"));
		digester.addRule(property, createCallParamRule(1, "value"));
		// These sets match only their own top-level sdk paths, and none of them attaches its
		// object to the provider.
		digester.addRuleSet(new ApplicationRule());
		digester.addRuleSet(new ConfigurationRule());
		digester.addRuleSet(new RegistryRule());
		digester.addRuleSet(new SleuthRule());
		digester.addRuleSet(new SslRule());
		digester.addRuleSet(new ProtocolRule());
	}
}
