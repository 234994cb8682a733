/*
 * Votes are separate bits that makers OR together; isVote tests for one type's bits, so
 * isVote(YES, 5) is true.
 */
package cn.com.drabevia.asdk.remoting.loadbalance.vote;

public enum VoteType {

    /**
     * 同意
     */
    YES(1),

    /**
     * 否决
     */
    NO(2),

    /**
     * 弃权
     */
    ABSTENTION(4);

    private int value;

    private VoteType(int value) {
        this.value = value;
    }

    public int vote() {
        return this.value;
    }

    public static boolean isVote(VoteType voteType, int voteValue) {
        return (voteType.value & voteValue) == voteType.value;
    }

}
