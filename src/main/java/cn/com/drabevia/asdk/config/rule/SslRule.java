/*
 * Pairs each sdk/ssl element with a fresh SslConfigAdapter and sets its properties from the
 * element's attributes.
 */
package cn.com.drabevia.asdk.config.rule;

import cn.com.drabevia.asdk.config.rule.adapter.SslConfigAdapter;

import org.apache.commons.digester3.Digester;

public class SslRule extends RuleSetSupport {
	
	@Override
	public void addRuleInstances(Digester digester) {
		digester.addRule("sdk/ssl", createObjectCreateRule(SslConfigAdapter.class));
		digester.addRule("sdk/ssl", createSetPropertiesRule());
	}
}
