/*
 * A voter in a VoteChain, answering an instance with VoteType bits.
 */
package cn.com.drabevia.asdk.remoting.loadbalance.vote;

import cn.com.drabevia.asdk.core.remoting.loadbalance.ServerInstance;

public interface DecisionMaker {

    int vote(ServerInstance instance);
}
