// Stand-in for the maker's ABus message-bus library, which cannot be had.
// Message: one bus message - id, correlation id, source and destination device, body, error code
// and timeout. A listener may swap source/destination, set a new body and send it back as reply.
package cn.com.drabevia.abus.core.message;

import cn.com.drabevia.abus.core.device.Device;

import java.io.Serializable;

public class Message implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String messageID;
    private String correlationID;
    private Device deviceSource;
    private Device deviceDestination;
    private Object body;
    private String errorCode;
    private int timeout;

    public Message(String messageID) {
        this.messageID = messageID;
    }

    public String getMessageID() {
        return messageID;
    }

    public String getCorrelationID() {
        return correlationID;
    }

    public void setCorrelationID(String correlationID) {
        this.correlationID = correlationID;
    }

    public Device getDeviceSource() {
        return deviceSource;
    }

    public void setDeviceSource(Device deviceSource) {
        this.deviceSource = deviceSource;
    }

    public Device getDeviceDestination() {
        return deviceDestination;
    }

    public void setDeviceDestination(Device deviceDestination) {
        this.deviceDestination = deviceDestination;
    }

    public Object getBody() {
        return body;
    }

    public void setBody(Object body) {
        this.body = body;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    /** Milliseconds; 0 means none. */
    public int getTimeout() {
        return timeout;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    @Override
    public String toString() {
        return "Message[id=" + messageID + ", correlationID=" + correlationID + ", from=" + deviceSource + ", to="
                + deviceDestination + (errorCode == null ? "" : ", errorCode=" + errorCode) + "]";
    }
}
