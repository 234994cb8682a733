/*
 * Turns each sdk/configuration element into a ConfigurationConfigAdapter whose setters receive the
 * element's attributes by name.
 */
package cn.com.drabevia.asdk.config.rule;

import cn.com.drabevia.asdk.config.rule.adapter.ConfigurationConfigAdapter;

import org.apache.commons.digester3.Digester;

public class ConfigurationRule extends RuleSetSupport {
	
	@Override
	public void addRuleInstances(Digester digester) {
		digester.addRule("sdk/configuration", createObjectCreateRule(ConfigurationConfigAdapter.class));
		// Acts on the object pushed by the rule registered just before it.
		digester.addRule("sdk/configuration", createSetPropertiesRule());
	}
}
