package cn.com.drabevia.asdk.core.sleuth;

/**
 * An event logged on a span, such as "cs" or "sr", with its time in microseconds.
 */
public class Log {

    private final long timestamp;
    private final String event;

    public Log(long timestamp, String event) {
        this.timestamp = timestamp;
        this.event = event;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public String getEvent() {
        return event;
    }

    @Override
    public String toString() {
        return event + "@" + timestamp;
    }
}
