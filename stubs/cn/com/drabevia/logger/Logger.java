// Stand-in for the maker's logging library (cn.com.drabevia.logger), which cannot be had.
// It replaces cn.com.drabevia.logger.Logger: a thin wrapper that hands every call on to slf4j,
// with the same "{}" message formats.
package cn.com.drabevia.logger;

public class Logger {

	private final org.slf4j.Logger delegate;

	Logger(org.slf4j.Logger delegate) {
		this.delegate = delegate;
	}

	public boolean isTraceEnabled() {
		return delegate.isTraceEnabled();
	}

	public boolean isDebugEnabled() {
		return delegate.isDebugEnabled();
	}

	public boolean isInfoEnabled() {
		return delegate.isInfoEnabled();
	}

	public boolean isWarnEnabled() {
		return delegate.isWarnEnabled();
	}

	public boolean isErrorEnabled() {
		return delegate.isErrorEnabled();
	}

	public void trace(String msg) {
		delegate.trace(msg);
	}

	public void debug(String msg) {
		delegate.debug(msg);
	}

	public void debug(String msg, Throwable t) {
		delegate.debug(msg, t);
	}

	public void info(String msg) {
		delegate.info(msg);
	}

	public void info(String format, Object arg) {
		delegate.info(format, arg);
	}

	public void info(String msg, Throwable t) {
		delegate.info(msg, t);
	}

	public void warn(String msg) {
		delegate.warn(msg);
	}

	public void warn(String msg, Throwable t) {
		delegate.warn(msg, t);
	}

	public void warn(Throwable t) {
		delegate.warn(String.valueOf(t), t);
	}

	public void error(String msg) {
		delegate.error(msg);
	}

	public void error(String format, Object arg) {
		delegate.error(format, arg);
	}

	public void error(String msg, Throwable t) {
		delegate.error(msg, t);
	}

	public void error(String format, Object arg, Throwable t) {
		delegate.error(format, arg, t);
	}

	public void error(Throwable t) {
		delegate.error(String.valueOf(t), t);
	}

}
