package cn.com.drabevia.asdk.common.support;

/**
 * A single value container that can be updated atomically.
 *
 * @param <T> the type of the value
 */
public interface Attribute<T> {
    /**
     * Returns the key of this attribute.
     *
     * @return 键值
     */
    AttributeKey<T> key();

    /**
     * 返回当前值，如果不存在则返回 {@code null}
     *
     * @return 当前值
     */
    T get();

    /**
     * 设置新值
     *
     * @param value 值
     */
    void set(T value);

    /**
     * 设置新值并返回旧值
     *
     * @param value 新值
     * @return 旧值
     */
    T getAndSet(T value);

    /**
     * 设置新值，前提是这个属性当前是 null。
     *
     * @param value 将设置的新值
     * @return the 旧值 {@code null}
     */
    T setIfAbsent(T value);

    /**
     * 获取之前的旧值并将此属性设置为 {@code null}
     *
     * @return the old value
     */
    T getAndRemove();

    /**
     * 原子地设置为给定值更新的值
     * 前提是当前值 {@code ==} 预期值。
     */
    boolean compareAndSet(T oldValue, T newValue);

    /**
     * 删除此属性
     */
    void remove();

    T getOrDefault(T dv);

    /**
     * IllegalArgumentException is unchecked, so declaring it on these getters only documents it.
     */
    short getAsShort() throws IllegalArgumentException;

    short getAsShort(short dv) throws IllegalArgumentException;

    int getAsInt() throws IllegalArgumentException;

    int getAsInt(int dv) throws IllegalArgumentException;

    long getAsLong() throws IllegalArgumentException;

    long getAsLong(long dv) throws IllegalArgumentException;

    /**
     * Unlike the other numeric getters, the float getters declare no IllegalArgumentException.
     */
    float getAsFloat();

    float getAsFloat(float dv);

    double getAsDouble() throws IllegalArgumentException;

    double getAsDouble(double dv) throws IllegalArgumentException;

    /**
     * getAsBoolean() declares nothing, while getAsBoolean(boolean) declares
     * IllegalArgumentException.
     */
    boolean getAsBoolean();

    boolean getAsBoolean(boolean dv) throws IllegalArgumentException;

    String getAsString() throws IllegalArgumentException;

    String getAsString(String dv) throws IllegalArgumentException;
}
