package cn.com.drabevia.asdk.remoting.service;

import java.io.Serializable;

/**
 * Serializable description of one parameter, or of the return value, of a MethodDefinition.
 */
public class ParamDefinition implements Serializable {

	private static final long serialVersionUID = 2470113618302554379L;

	private final Class<?> type;

	public ParamDefinition(Class<?> type) {
		this.type = type;
	}

	public Class<?> getType() {
		return type;
	}
}
