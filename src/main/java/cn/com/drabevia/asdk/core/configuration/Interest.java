/*
 * Value object naming one key of interest, with a force flag and an optional lock string. equals
 * and hashCode cover all three fields, so instances can serve as keys in sets and maps.
 */
package cn.com.drabevia.asdk.core.configuration;

public class Interest {

    private String interest;

    private boolean force;

    public Interest(String interest) {
        this.interest = interest;
    }

    public String getInterest() {
        return interest;
    }

    /* 说明 父key发生变化不影响子key的变化 */
    protected String lock;

    public Interest setForce(boolean force) {
        this.force = force;
        return this;
    }

    public boolean isForce() {
        return force;
    }

    /**
     * True when no lock is set; this class never assigns lock, so only a subclass can make this
     * false.
     */
    public boolean isSync() {
        return lock == null;
    }

    public String sync() {
        return lock;
    }


    /**
     * The interest string must be non-null here and in hashCode, or a NullPointerException
     * follows.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Interest interest1 = (Interest) o;
        if (force != interest1.force) return false;
        if (!interest.equals(interest1.interest)) return false;
        return lock != null ? lock.equals(interest1.lock) : interest1.lock == null;
    }

    @Override
    public int hashCode() {
        int result = interest.hashCode();
        result = 31 * result + (force ? 1 : 0);
        result = 31 * result + (lock != null ? lock.hashCode() : 0);
        return result;
    }
}
