package cn.com.drabevia.asdk.core.remoting;

import cn.com.drabevia.asdk.core.IDataManager;
import cn.com.drabevia.asdk.core.Modifies;

import java.util.Set;

/**
 * One call can carry several event types at once, with the changes behind them.
 */
public interface DataStateListener {

    /**
     * 数据发生了变更
     *
     * @param events      事件
     * @param dataManager 数据管理器
     * @param modifies    变更内容
     */
    void event(final Set<Event> events, final IDataManager dataManager, final Modifies modifies);

}
