/*
 * Supplies parameters from JVM system properties and reports an _order of 1.
 */
package cn.com.drabevia.asdk.common.support;

/**
 * 系统属性参数，从{@link System#getProperty(String)}读取
 *
 */
public class ApplicationProvider extends StaticPropertyProvider {
    @Override
    protected String getProperty(String s) {
        return System.getProperty(s);
    }

    @Override
    protected int _order() {
        // This is lower than the environment provider's 2 and the defaults-file provider's 30.
        return 1;
    }
}
