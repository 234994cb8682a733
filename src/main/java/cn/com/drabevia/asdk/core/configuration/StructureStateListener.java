/*
 * Callback told when a watched structure becomes inactive or activated.
 */
package cn.com.drabevia.asdk.core.configuration;

public interface StructureStateListener {

    public enum State {
        inactive, activated;
    }

    void stateChanged(State state);
}
