package cn.com.drabevia.asdk.config.rule;

import org.apache.commons.digester3.CallMethodRule;
import org.apache.commons.digester3.CallParamRule;
import org.apache.commons.digester3.RuleSetBase;
import org.apache.commons.digester3.SetNextRule;
import org.apache.commons.digester3.SetPropertiesRule;

/**
 * Base of the configuration file's rule sets: the rules each set registers on its patterns.
 */
public abstract class RuleSetSupport extends RuleSetBase {

	/** Creates the object of the element; its id and ref attributes share one object. */
	protected ObjectCreateRule createObjectCreateRule(Class<?> clazz) {
		return new ObjectCreateRule(clazz);
	}

	/** Sets the element's attributes as properties of the object on top of the stack. */
	protected SetPropertiesRule createSetPropertiesRule() {
		return new SetPropertiesRule();
	}

	/** Hands the object on top of the stack to the named method of its parent. */
	protected SetNextRule createSetNextRule(String method) {
		return new SetNextRule(method);
	}

	protected CallMethodRule createCallMethodRule(String method, int paramCount) {
		return new CallMethodRule(method, paramCount);
	}

	protected CallParamRule createCallParamRule(int index, String attribute) {
		return new CallParamRule(index, attribute);
	}
}
