/*
 * Builds a RegistryConfigAdapter from sdk/registry and gathers the texts of nested native elements
 * into a list passed to setNatives.
 */
package cn.com.drabevia.asdk.config.rule;

import cn.com.drabevia.asdk.config.rule.adapter.RegistryConfigAdapter;

import java.util.ArrayList;

import org.apache.commons.digester3.Digester;

public class RegistryRule extends RuleSetSupport {
	private final static String natives = "sdk/registry/natives";
	private final static String nativeElement = "sdk/registry/natives/native";

	@Override
	public void addRuleInstances(Digester digester) {
		digester.addRule("sdk/registry", createObjectCreateRule(RegistryConfigAdapter.class));
		digester.addRule("sdk/registry", createSetPropertiesRule());
		digester.addRule(natives, createObjectCreateRule(ArrayList.class));
		digester.addRule(natives, createSetNextRule("setNatives"));
		// Zero parameters means add gets the element's body text, so bodies a then b yield the
		// list [a, b].
		digester.addRule(nativeElement, createCallMethodRule("add", 0));
	}
}
