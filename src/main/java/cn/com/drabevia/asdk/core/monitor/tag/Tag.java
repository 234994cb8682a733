package cn.com.drabevia.asdk.core.monitor.tag;

/**
 * <pre>
 *     The Tag is able to manage the different monitor dimensions metadata.
 * </pre>
 */
public interface Tag {

    /**
     * The Tag key.
     */
    String getKey();

    /**
     * The Tag value.
     */
    String getValue();

    /**
     * Serializes the dimension set.
     */
    String tagString();
}
