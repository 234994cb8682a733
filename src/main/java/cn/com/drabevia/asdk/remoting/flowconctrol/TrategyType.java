/*
 * Lists the two strategy kinds, each tagged with a byte label. The two lookups map a byte label or
 * an exact constant name back to its constant and return null when nothing matches.
 */
package cn.com.drabevia.asdk.remoting.flowconctrol;

public enum TrategyType {
    TPS((byte) 0x33),
    CV((byte) 0x34);
    private final byte type;

    private TrategyType(byte type) {
        this.type = type;
    }

    public byte label() {
        return type;
    }

    /**
     * 根据id类型值获取类型
     * @param value
     * @return
     */
    public static TrategyType get(byte value) {
        TrategyType pt;
        for (TrategyType trategyType : TrategyType.values()){
            pt = trategyType;
            if (pt.label() == value){
                return pt;
            }
        }
        return null;
    }

    public static TrategyType get(String value){
        TrategyType pt;
        for (TrategyType trategyType : TrategyType.values()){
            pt = trategyType;
            // Matching is case-sensitive, and a null value matches nothing, so it returns null.
            if (pt.name().equals(value)){
                return pt;
            }
        }
        return null;
    }
}
