/*
 * Turns an sdk/protocol element into a ProtocolConfigAdapter with the element's attributes. For
 * each nested application, registry, configuration, sleuth or ssl element it creates the matching
 * adapter and hands it to the protocol through the named setter. The nested adapters get no
 * set-properties rule from this set.
 */
package cn.com.drabevia.asdk.config.rule;

import cn.com.drabevia.asdk.config.rule.adapter.ApplicationConfigAdapter;
import cn.com.drabevia.asdk.config.rule.adapter.ConfigurationConfigAdapter;
import cn.com.drabevia.asdk.config.rule.adapter.ProtocolConfigAdapter;
import cn.com.drabevia.asdk.config.rule.adapter.RegistryConfigAdapter;
import cn.com.drabevia.asdk.config.rule.adapter.SleuthConfigAdapter;
import cn.com.drabevia.asdk.config.rule.adapter.SslConfigAdapter;

import org.apache.commons.digester3.Digester;

public class ProtocolRule extends RuleSetSupport {
	private final static String application = "sdk/protocol/application";
	private final static String registry = "sdk/protocol/registry";
	private final static String configuration = "sdk/protocol/configuration";
	private final static String sleuth = "sdk/protocol/sleuth";
	private final static String ssl = "sdk/protocol/ssl";

	@Override
	public void addRuleInstances(Digester digester) {
		digester.addRule("sdk/protocol", createObjectCreateRule(ProtocolConfigAdapter.class));
		digester.addRule("sdk/protocol", createSetPropertiesRule());
		digester.addRule(application, createObjectCreateRule(ApplicationConfigAdapter.class));
		// Set-next passes the child adapter to the object beneath it, here the protocol adapter,
		// which installs the child's target.
		digester.addRule(application, createSetNextRule("setApplication"));
		digester.addRule(registry, createObjectCreateRule(RegistryConfigAdapter.class));
		digester.addRule(registry, createSetNextRule("setRegistry"));
		digester.addRule(configuration, createObjectCreateRule(ConfigurationConfigAdapter.class));
		// The name must match the adapter's setConfiguraton exactly, or no method is found for the
		// call.
		digester.addRule(configuration, createSetNextRule("setConfiguraton"));
		digester.addRule(sleuth, createObjectCreateRule(SleuthConfigAdapter.class));
		digester.addRule(sleuth, createSetNextRule("setSleuthConfig"));
		digester.addRule(ssl, createObjectCreateRule(SslConfigAdapter.class));
		digester.addRule(ssl, createSetNextRule("setSsl"));
	}
}
