/*
 * A checked exception carrying only a message. HealthCheck does not import it, so its references
 * of the same name resolve to java.lang.
 */
package cn.com.drabevia.asdk.registry.consul.exception;

public class IllegalStateException extends Exception {
    public IllegalStateException(String message) {
        super(message);
    }
}
