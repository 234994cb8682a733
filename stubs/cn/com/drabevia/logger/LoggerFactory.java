// Stand-in for the maker's logging library (cn.com.drabevia.logger), which cannot be had.
// It replaces cn.com.drabevia.logger.LoggerFactory and hands every logger on to slf4j.
package cn.com.drabevia.logger;

public final class LoggerFactory {

	private LoggerFactory() {
	}

	public static Logger getLogger(Class<?> clazz) {
		return new Logger(org.slf4j.LoggerFactory.getLogger(clazz));
	}

}
