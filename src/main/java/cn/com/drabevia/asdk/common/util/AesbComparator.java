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
    public static final Comparator<Object> ACTIVATE_COMPARATOR = Comparator.comparingInt(o -> {
        Activate activate = o == null ? null : o.getClass().getAnnotation(Activate.class);
        return activate == null ? 0 : activate.order();
    });

    /** Ascending {@link Plugin#order()}, used for plugins. */
    public static final Comparator<Object> PLUGIN_COMPARATOR = Comparator.comparingInt(o -> {
        Plugin plugin = o == null ? null : o.getClass().getAnnotation(Plugin.class);
        return plugin == null ? 0 : plugin.order();
    });

    private AesbComparator() {
    }
}
