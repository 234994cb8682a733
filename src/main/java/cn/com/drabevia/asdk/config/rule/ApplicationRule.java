/*
 * Maps each sdk/application element to an ApplicationConfigAdapter carrying the element's
 * attributes.
 */
package cn.com.drabevia.asdk.config.rule;

import cn.com.drabevia.asdk.config.rule.adapter.ApplicationConfigAdapter;

import org.apache.commons.digester3.Digester;

public class ApplicationRule extends RuleSetSupport {

    @Override
	public void addRuleInstances(Digester digester) {
    	digester.addRule("sdk/application", createObjectCreateRule(ApplicationConfigAdapter.class));
    	// Must follow the create rule so the attributes reach the adapter it pushed.
    	digester.addRule("sdk/application", createSetPropertiesRule());
    }
}
