/*
 * Turns an sdk/consumer element into a ReferenceConfigAdapter, attaches nested protocol and
 * balance adapters to it and feeds property entries to addAppendParam. The rule sets for the other
 * top-level sdk elements are registered alongside it.
 */
package cn.com.drabevia.asdk.config.rule;

import cn.com.drabevia.asdk.config.rule.adapter.BalanceConfigAdapter;
import cn.com.drabevia.asdk.config.rule.adapter.ProtocolConfigAdapter;
import cn.com.drabevia.asdk.config.rule.adapter.ReferenceConfigAdapter;

import org.apache.commons.digester3.Digester;

public class ConsumerRule extends RuleSetSupport {
	private static final String protocol = "sdk/consumer/protocols/protocol";
	private static final String property = "sdk/consumer/properties/property";
	private static final String balance = "sdk/consumer/balance";

	@Override
	public void addRuleInstances(Digester digester) {
		digester.addRule("sdk/consumer", createObjectCreateRule(ReferenceConfigAdapter.class));
		digester.addRule("sdk/consumer", createSetPropertiesRule());
		// This nested path gets no set-properties rule, only creation and attachment to the
		// consumer.
		digester.addRule(protocol, createObjectCreateRule(ProtocolConfigAdapter.class));
		digester.addRule(protocol, createSetNextRule("setProtocol"));
		// The properties wrapper creates no object, so the consumer adapter is on top; key=k
		// value=v calls addAppendParam(k, v).
		digester.addRule(property, createCallMethodRule("addAppendParam", 2));
		digester.addRule(property, createCallParamRule(0, "key"));
		digester.addRule(property, createCallParamRule(1, "value"));
		digester.addRule(balance, createObjectCreateRule(BalanceConfigAdapter.class));
		digester.addRule(balance, createSetNextRule("setBalance"));
		digester.addRuleSet(new ApplicationRule());
		digester.addRuleSet(new ConfigurationRule());
		digester.addRuleSet(new ProtocolRule());
		digester.addRuleSet(new RegistryRule());
		digester.addRuleSet(new SleuthRule());
		digester.addRuleSet(new SslRule());
		digester.addRuleSet(new BalanceRule());
	}
}
