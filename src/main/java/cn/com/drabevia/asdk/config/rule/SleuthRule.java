/*
 * Creates a SleuthConfigAdapter per sdk/sleuth element, then applies the element's attributes to
 * it through its setters.
 */
package cn.com.drabevia.asdk.config.rule;

import cn.com.drabevia.asdk.config.rule.adapter.SleuthConfigAdapter;

import org.apache.commons.digester3.Digester;

public class SleuthRule extends RuleSetSupport {
	
	@Override
	public void addRuleInstances(Digester digester) {
		digester.addRule("sdk/sleuth", createObjectCreateRule(SleuthConfigAdapter.class));
		digester.addRule("sdk/sleuth", createSetPropertiesRule());
	}
}
