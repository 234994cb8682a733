/*
 * Interest that also carries a lock value, stored in an inherited field and included in toString
 * through sync().
 */
package cn.com.drabevia.asdk.configuration;

public class LockableInterest extends DefaultInterest {

    public LockableInterest(String category, String interest, String lock) {
        super(category, interest);
        this.lock = lock;
    }

    @Override
    public String toString() {
        return super.toString() + ", Lock=" + this.sync();
    }

}
