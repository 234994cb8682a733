package cn.com.drabevia.asdk.common.util;

import cn.com.drabevia.asdk.common.annotation.Activate;
import cn.com.drabevia.asdk.common.annotation.Plugin;

import java.util.Comparator;

/**
 * Orders SPI instances by the order() of their class's {@link Activate} or {@link Plugin}
 * annotation, ascending; a class without the annotation counts as order 0. The sort is stable,
 * so equal orders keep the loader's order.
 */
public final class AesbComparator {

    /** Ascending {@link Activate#order()}, used for filters. */
    public static final Comparator<Object> ACTIVATE_COMPARATOR = new Comparator<Object>() {
        @Override
        public int compare(Object o1, Object o2) {
            return Integer.compare(activateOrder(o1), activateOrder(o2));
        }
    };

    /** Ascending {@link Plugin#order()}, used for plugins. */
    public static final Comparator<Object> PLUGIN_COMPARATOR = new Comparator<Object>() {
        @Override
        public int compare(Object o1, Object o2) {
            return Integer.compare(pluginOrder(o1), pluginOrder(o2));
        }
    };

    private AesbComparator() {
    }

    private static int activateOrder(Object o) {
        if (o == null) {
            return 0;
        }
        Activate activate = o.getClass().getAnnotation(Activate.class);
        return activate == null ? 0 : activate.order();
    }

    private static int pluginOrder(Object o) {
        if (o == null) {
            return 0;
        }
        Plugin plugin = o.getClass().getAnnotation(Plugin.class);
        return plugin == null ? 0 : plugin.order();
    }
}
