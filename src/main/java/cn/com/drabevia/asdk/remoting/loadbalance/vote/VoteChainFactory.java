/*
 * Builds vote chains for one load balance client; each chain gets a single FailureRateMaker
 * configured from the given URI, which reads its stats from that client.
 */
package cn.com.drabevia.asdk.remoting.loadbalance.vote;

import cn.com.drabevia.asdk.common.URI;
import cn.com.drabevia.asdk.core.remoting.loadbalance.LoadBalanceClient;
import cn.com.drabevia.asdk.core.remoting.loadbalance.ServerInstance;
import cn.com.drabevia.asdk.remoting.loadbalance.vote.maker.FailureRateMaker;

public class VoteChainFactory {

    private final LoadBalanceClient<?, ? extends ServerInstance> balanceClient;

    public VoteChainFactory(LoadBalanceClient<?, ? extends ServerInstance> balanceClient) {
        this.balanceClient = balanceClient;
    }

    public VoteChain newChain(URI uri) {
        VoteChain voteChain = new VoteChain();
        // Each call creates a new maker with its own sliding rate state.
        voteChain.addLast(new FailureRateMaker(this.balanceClient, uri));
        return voteChain;
    }
}
