/*
 * Implements the ILifecycle state machine once, so subclasses only supply the *Internal hooks.
 * Each public transition is synchronized on the instance: it checks the current state, moves to an
 * in-progress state, runs its hook, then sets the finished state or FAILED. Every change goes
 * through setStateInternal, which writes the volatile state and notifies the copy-on-write
 * listener list. start runs init first while the component is NEW, and executeCommand applies one
 * ILifecycleCommand across an array of children.
 */
package cn.com.drabevia.asdk.common.lifecycle;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 一般组件的生命周期抽象类
 */
public abstract class AbstractLifecycle implements ILifecycle {

	/** 监听器列表 */
	private List<ILifecycleListener> listeners = new CopyOnWriteArrayList<>();

	/** 状态（生命周期方法调用过程中，状态可能会发生变化） */
	private volatile LifecycleState state = LifecycleState.NEW;

	/** 初始化生命周期组件 */
	@Override
	public final synchronized void init() throws LifecycleException {

		// 该组件已经初始化，不能再次初始化
		if ((!needCheckStateTransition(LifecycleState.INITIALIZED)) || state == LifecycleState.NEW) {
		} else {
			// Any state other than NEW, including FAILED, makes init quietly do nothing; only an
			// override of needCheckStateTransition returning false lets it run again.
			return;
		}

		// 设置状态为正在初始化
		setStateInternal(LifecycleState.INITIALIZING);

		// Throwable is caught, so Errors and runtime exceptions from the hook also leave the
		// component FAILED before surfacing as a LifecycleException.
		try {
			// 执行具体的初始化方法
			initInternal();
		} catch (Throwable t) {
			// 设置状态为初始化失败
			setStateInternal(LifecycleState.FAILED);

			// 异常处理
			if (t instanceof LifecycleException) {
				// Already the right type, so it is rethrown unchanged with its own message and
				// cause.
				throw (LifecycleException) t;
			} else {
				// Gives a message such as "Failed to initialize MyService, Error Msg: boom", where
				// toString supplies the simple class name.
				throw new LifecycleException(formatString("Failed to initialize {0}, Error Msg: {1}", toString(), t.getMessage()), t);
			}
		}

		// 设置状态为已经初始化完成
		setStateInternal(LifecycleState.INITIALIZED);

	}

	/** 具体的初始化工作（真正的初始化方法） */
	protected abstract void initInternal() throws LifecycleException;

	/** 启动生命周期组件 */
	@Override
	public final synchronized void start() throws LifecycleException {

		/*
		 * 如果当前状态为新建，则在启动组件时，先要对组件进行初始化
		 * 如果初始化失败，则不再进行启动动作
		 */
		if (state == LifecycleState.NEW) {
			// A failing init throws here, so start never reaches STARTING; after a successful init
			// the state is INITIALIZED and the next check passes.
			init();
		}

		// 该组件已经启动或者正在启动，不能再次启动
		if ((!needCheckStateTransition(LifecycleState.STARTED)) || state == LifecycleState.INITIALIZED) {
		} else {
			// Reached for STARTING, STARTED, SUSPENDED, FAILED and the rest: start does nothing
			// unless the component is exactly INITIALIZED.
			return;
		}

		// 设置状态为正在启动
		setStateInternal(LifecycleState.STARTING);

		try {
			// 调用具体的启动方法
			startInternal();
		} catch (Throwable t) {
			// 设置状态为启动失败
			setStateInternal(LifecycleState.FAILED);

			// 异常处理
			if (t instanceof LifecycleException) {
				throw (LifecycleException) t;
			} else {
				throw new LifecycleException(formatString("Failed to start {0}, Error Msg: {1}", toString(), t.getMessage()), t);
			}
		}

		// 设置状态为已经启动完成
		setStateInternal(LifecycleState.STARTED);

	}

	/** 具体的启动方法 */
	protected abstract void startInternal() throws LifecycleException;

	/** 暂停生命周期组件 */
	@Override
	public final synchronized void suspend() throws LifecycleException {

		// 已经暂停或者正在暂停，不能再次暂停
		if (!(needCheckStateTransition(LifecycleState.SUSPENDED) && (state == LifecycleState.SUSPENDING || state == LifecycleState.SUSPENDED))) {
		} else {
			return;
		}

		// 没有启动的组件不能被暂停
		if (!(needCheckStateTransition(LifecycleState.SUSPENDED) && (state != LifecycleState.STARTED))) {
		} else {
			// 无效的状态转换，抛出异常
			invalidTransition(LifecycleState.SUSPENDING);
		}

		// 设置状态为正在暂停
		setStateInternal(LifecycleState.SUSPENDING);

		// With checks on, only STARTED gets here; any other state threw in invalidTransition just
		// above.
		try {
			// 调用具体的暂停方法
			suspendInternal();
		} catch (Throwable t) {
			// 设置状态为暂停失败
			setStateInternal(LifecycleState.FAILED);

			// 异常处理
			if (t instanceof LifecycleException) {
				throw (LifecycleException) t;
			} else {
				throw new LifecycleException(formatString("Failed to suspend {0}, Error Msg: {1}", toString(), t.getMessage()), t);
			}
		}

		// 设置状态为已经暂停完成
		setStateInternal(LifecycleState.SUSPENDED);

	}

	/** 具体的暂停方法 */
	protected abstract void suspendInternal() throws LifecycleException;

	/** 恢复生命周期组件 */
	@Override
	public final synchronized void resume() throws LifecycleException {

		// 没有暂停的组件不能被恢复
		if ((!needCheckStateTransition(LifecycleState.RESUMED)) || state == LifecycleState.SUSPENDED) {
		} else {
			// 无效的状态转换，抛出异常
			invalidTransition(LifecycleState.RESUMING);
		}

		// 设置状态为正在恢复
		setStateInternal(LifecycleState.RESUMING);

		// Resume needs exactly SUSPENDED, so calling it on a STARTED component throws, unlike the
		// silent returns in init and start.
		try {
			// 调用具体的恢复方法
			resumeInternal();
		} catch (Throwable t) {
			// 设置状态为恢复失败
			setStateInternal(LifecycleState.FAILED);

			// 异常处理
			if (t instanceof LifecycleException) {
				throw (LifecycleException) t;
			} else {
				throw new LifecycleException(formatString("Failed to resume {0}, Error Msg: {1}", toString(), t.getMessage()), t);
			}
		}

		// 恢复完成后状态回到已启动（不触发该状态的事件），只触发恢复事件
		setStateInternal(LifecycleState.STARTED, false);
		// Listeners see RESUMING then RESUMED and never a STARTED event, while getState reports
		// STARTED.
		fireLifecycleEvent(new LifecycleEvent(LifecycleState.RESUMED));

	}

	/** 具体的恢复方法 */
	protected abstract void resumeInternal() throws LifecycleException;

	/** 停止生命周期组件 */
	@Override
	public final synchronized void destroy() throws LifecycleException {

		// 已经停止或者正在停止，不能再次停止
		if (!(needCheckStateTransition(LifecycleState.DESTROYED) && (state == LifecycleState.DESTROYING || state == LifecycleState.DESTROYED))) {
		} else {
			// Destroy proceeds from every other state, including NEW and FAILED, so a failed
			// component can still be torn down.
			return;
		}

		// 设置状态为正在停止
		setStateInternal(LifecycleState.DESTROYING);

		try {
			// 调用具体的停止方法
			destroyInternal();
		} catch (Throwable t) {
			// 设置状态为停止失败
			setStateInternal(LifecycleState.FAILED);

			// 异常处理
			if (t instanceof LifecycleException) {
				throw (LifecycleException) t;
			} else {
				throw new LifecycleException(formatString("Failed to destroy {0}, Error Msg: {1}", toString(), t.getMessage()), t);
			}
		}

		// 设置状态为已经停止完成
		setStateInternal(LifecycleState.DESTROYED);

	}

	/** 具体的停止方法 */
	protected abstract void destroyInternal() throws LifecycleException;

	/** 是否需要检查转换到nextState时的状态合法性 */
	protected boolean needCheckStateTransition(LifecycleState nextState) {
		// Returning false makes every guard pass, so each transition runs its hook whatever the
		// current state.
		return true;
	}

	/** 添加生命周期事件监听器 */
	@Override
	public void addLifecycleListener(ILifecycleListener listener) {
		listeners.add(listener);
	}

	/** 移除生命周期事件监听器 */
	@Override
	public void removeLifecycleListener(ILifecycleListener listener) {
		listeners.remove(listener);
	}

	/**
	 * 触发生命周期事件
	 * 
	 * @param event
	 */
	private void fireLifecycleEvent(final LifecycleEvent event) {
		// The CopyOnWriteArrayList iterator walks a snapshot, so a listener that adds or removes
		// listeners during an event does not disturb this loop.
		for (Iterator<ILifecycleListener> it = listeners.iterator(); it.hasNext();) {
			ILifecycleListener lifecycleListener = it.next();
			// A listener exception propagates to the caller; when it happens on a final state set
			// outside the try block, the state has already changed.
			lifecycleListener.lifecycleEvent(event);
		}
	}

	/**
	 * 返回当前的状态
	 * 
	 * @return 如果没有操作状态，则为：新建；
	 *         在生命周期转换过程中（如：停止），状态如下：
	 *         进行中：正在停止，（成功）已经停止，停止失败
	 */
	protected LifecycleState getState() {
		// Volatile read, so callers outside the lock see the latest state, possibly an in-progress
		// one.
		return state;
	}

	/**
	 * 设置对象的状态，并触发事件
	 * 
	 * @param newState 要设为的状态
	 */
	private synchronized void setStateInternal(LifecycleState newState) throws LifecycleException {
		setStateInternal(newState, true);
	};

	/**
	 * 设置对象的状态
	 * 
	 * @param newState 要设为的状态
	 * @param fireEvent 是否触发事件
	 */
	private synchronized void setStateInternal(LifecycleState newState, boolean fireEvent) throws LifecycleException {
		// Written before listeners run, so a listener calling getState sees newState.
		this.state = newState;

		if (fireEvent) {
			fireLifecycleEvent(new LifecycleEvent(state));
		}
	}

	/***
	 * 企图进行的状态转换是无效的。抛出异常
	 * 
	 * @param attemptedState 企图进行转换变成的状态
	 */
	private synchronized void invalidTransition(LifecycleState attemptedState) throws LifecycleException {
		// For example "…([RESUMING]) for component [MyService] in state [STARTED]".
		String msg = formatString("An invalid lifecycle transition was attempted ([{0}]) for component [{1}] in state [{2}]", attemptedState, toString(), state);
		throw new LifecycleException(msg);
	}

	/***
	 * 格式化字符串，用参数arguments替换pattern中出现的“{n}”
	 * 
	 * @param pattern
	 * @param arguments
	 * @return
	 */
	private String formatString(String pattern, Object... arguments) {
		return MessageFormat.format(pattern, arguments);
	}

	/**
	 * 执行给定的生命周期命令（lifecycles不为null）
	 * 
	 * @param command
	 * @param lifecycles
	 * @throws LifecycleException
	 */
	protected void executeCommand(ILifecycleCommand command, ILifecycle[] lifecycles) throws LifecycleException {
		// Null entries are skipped, and one failure does not stop the rest: with three children
		// where the second throws, the third still runs and the collected failure is thrown at the
		// end.
		List<Exception> exceptions = new ArrayList<>();
		for (ILifecycle lifecycle : lifecycles) {
			try {
				if (lifecycle != null) {
					command.execute(lifecycle);
				}
			} catch (Exception e) {
				exceptions.add(e);
			}
		}
		if (!exceptions.isEmpty()) {
			// wrap returns a lone LifecycleException unchanged; otherwise it joins all messages
			// into one new exception.
			throw LifecycleException.wrap(exceptions);
		}
	}

	/** toString():类名 */
	@Override
	public String toString() {
		// Appears in every failure message, so overriding it changes those texts.
		return this.getClass().getSimpleName();
	}

}
