/*
 * Supplies parameters from the classpath defaults file through Defaults.get, with _order 30 and an
 * empty prefix.
 */
package cn.com.drabevia.asdk.common.support;

/**
 * 默认参数，需要配置在defaults.properties中
 *
 */
public class DefaultPropertiesProvider extends StaticPropertyProvider {
    @Override
    protected String getProperty(String s) {
        return Defaults.get(s);
    }

    @Override
    protected int _order() {
        return 30;
    }

    @Override
    protected String prefix() {
        return "";
    }
}
