/*
 * Builds a BalanceConfigAdapter for each sdk/balance element and fills its properties from the
 * element's attributes.
 */
package cn.com.drabevia.asdk.config.rule;

import cn.com.drabevia.asdk.config.rule.adapter.BalanceConfigAdapter;

import org.apache.commons.digester3.Digester;

public class BalanceRule extends RuleSetSupport {  
	
	@Override
	public void addRuleInstances(Digester digester) {
		digester.addRule("sdk/balance", createObjectCreateRule(BalanceConfigAdapter.class));
		digester.addRule("sdk/balance", createSetPropertiesRule());
	}
}
