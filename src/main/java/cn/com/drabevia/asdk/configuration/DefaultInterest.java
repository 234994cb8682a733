package cn.com.drabevia.asdk.configuration;

import cn.com.drabevia.asdk.core.configuration.Interest;

/**
 * An interest path together with the category of the values found under it, for example category
 * "serviceflowcontrol" for "/agree/services/M0001/1.0.0/configs/flowcontrol/whole".
 * <p>
 * Equality and hash are inherited from {@link Interest} (interest, force and lock); the category
 * is not part of them, since one path always carries one category.
 */
public class DefaultInterest extends Interest {

    private final String category;

    public DefaultInterest(String category, String interest) {
        super(interest);
        this.category = category;
    }

    public String getCategory() {
        return category;
    }

    @Override
    public String toString() {
        return "Category=" + category + ", Interest=" + getInterest() + ", Force=" + isForce();
    }

}
