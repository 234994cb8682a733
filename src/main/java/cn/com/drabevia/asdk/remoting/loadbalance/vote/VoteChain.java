/*
 * Runs a server instance past an ordered list of DecisionMaker voters held between two empty
 * sentinel nodes. A voter's plain YES or NO ends the vote at once, so the order built with
 * addFirst and addLast decides which voter wins. Combined answers such as ABSTENTION|YES are only
 * tallied, and the tally decides when no voter is decisive.
 */
package cn.com.drabevia.asdk.remoting.loadbalance.vote;

import cn.com.drabevia.asdk.core.remoting.loadbalance.ServerInstance;
import cn.com.drabevia.logger.Logger;
import cn.com.drabevia.logger.LoggerFactory;

public class VoteChain {

    private static final Logger logger = LoggerFactory.getLogger(VoteChain.class);

    private Node<DecisionMaker> head;

    private Node<DecisionMaker> tail;

    VoteChain() {
        this.head = new Node<DecisionMaker>();
        this.tail = new Node<DecisionMaker>();
        this.head.next = this.tail;
        this.tail.prev = head;
    }

    public boolean vote(ServerInstance instance) {
        if (head == null) {
            return true;
        }
        Node<DecisionMaker> node = head;
        int yesCount = 0, noCount = 0;
        try {
            do {
                // Sentinels carry no maker; continue in a do-while still advances through the loop
                // condition, so the walk moves on.
                if (node == head || node == tail) {
                    continue;
                }
                int ret = node.value.vote(instance);
                // 1 = YES, 2 = NO, 4 = ABSTENTION; combined values are counted
                switch (ret) {
                    case 1:
                        return true;
                    case 2:
                        return false;
                    case 4:
                        break;
                    default:
                        // Combined values count only when exactly one of YES or NO is set: 5 adds
                        // a yes, 6 adds a no, and 3 or 0 are ignored.
                        if (validateVote(ret)) {
                            if (VoteType.isVote(VoteType.YES, ret)) {
                                yesCount++;
                            } else if (VoteType.isVote(VoteType.NO, ret)) {
                                noCount++;
                            }
                        }

                }
            } while ((node = node.next) != null);
        } catch (Throwable e) {
            // A failing maker stops the walk, but the tally gathered so far still decides.
            logger.warn("Vote failed." + e.getMessage());
        }

        // Ties, including no counted votes at all, resolve to true.
        return yesCount >= noCount;
    }

    private boolean validateVote(int ret) {
        boolean no = VoteType.isVote(VoteType.NO, ret);
        boolean yes = VoteType.isVote(VoteType.YES, ret);
        return (no && yes) ? false : (!no && !yes) ? false : true;
    }

    public void addFirst(DecisionMaker maker) {
        Node<DecisionMaker> node = new Node<DecisionMaker>();
        node.value = maker;
        // Links right after the head sentinel, so this maker votes before all earlier ones.
        node.next = head.next;
        node.prev = head;
        head.next.prev = node;
        head.next = node;
    }

    public void addLast(DecisionMaker maker) {
        Node<DecisionMaker> node = new Node<DecisionMaker>();
        node.value = maker;
        node.next = tail;
        node.prev = tail.prev;
        tail.prev.next = node;
        tail.prev = node;
    }

    private static class Node<T> {

        private Node<T> prev;
        private Node<T> next;
        private T value;
    }
}
