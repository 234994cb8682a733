package cn.com.drabevia.asdk.common.lifecycle;

/**
 * 生命周期常见的状态。
 */
public enum LifecycleState {
	/** 新建 */
	NEW,

	/** 正在初始化 */
	INITIALIZING,

	/** 成功初始化 */
	INITIALIZED,

	/** 正在启动 */
	STARTING,

	/** 成功开始启动 */
	STARTED,

	/** 正在暂停 */
	SUSPENDING,

	/** 成功暂停 */
	SUSPENDED,

	/** 正在恢复 */
	RESUMING,

	/** 成功恢复 */
	RESUMED,

	/** 正在销毁 */
	DESTROYING,

	/** 成功销毁 */
	DESTROYED,

	/** 失败 */
	FAILED;
}
