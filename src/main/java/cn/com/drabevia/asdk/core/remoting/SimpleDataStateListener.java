/*
 * Implements DataStateListener with an empty event method, so every change notification is
 * ignored.
 */
package cn.com.drabevia.asdk.core.remoting;

import cn.com.drabevia.asdk.core.IDataManager;
import cn.com.drabevia.asdk.core.Modifies;

import java.util.Set;

public class SimpleDataStateListener implements DataStateListener {

    @Override
    public void event(Set<Event> events, IDataManager dataManager, Modifies modifies) {

    }

}
