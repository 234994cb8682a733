package cn.com.drabevia.asdk.common.spring.util;

import cn.com.drabevia.asdk.common.util.RandomUUID;

/**
 * 唯一ID生成器接口。
 *
 */
public interface IdGenerator {

	/**
	 * 返回一个新的ID
	 */
	RandomUUID generateId();

}
