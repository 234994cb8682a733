/*
 * Supplies parameters from process environment variables and reports an _order of 2.
 */
package cn.com.drabevia.asdk.common.support;

/**
 * 环境变量参数，从{@link System#getenv(String)}读取
 *
 */
public class EnvironmentProvider extends StaticPropertyProvider {

    @Override
    protected String getProperty(String s) {
        return System.getenv(s);
    }

    @Override
    public int _order() {
        return 2;
    }
}
