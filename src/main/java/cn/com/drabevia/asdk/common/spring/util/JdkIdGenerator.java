/*
 * Generates IDs by returning a fresh RandomUUID.randomUUID() on each call; it keeps no state of
 * its own.
 */
package cn.com.drabevia.asdk.common.spring.util;

import cn.com.drabevia.asdk.common.util.RandomUUID;

/**
 * 基于{@link RandomUUID#randomUUID()}的{@link IdGenerator}实现
 */
public class JdkIdGenerator implements IdGenerator {

	@Override
	public RandomUUID generateId() {
		return RandomUUID.randomUUID();
	}

}
