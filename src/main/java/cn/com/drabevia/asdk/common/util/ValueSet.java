/*
 * A mutable holder of two public int fields, value and pos, with no behaviour.
 */
package cn.com.drabevia.asdk.common.util;

class ValueSet {
    public int value;
    public int pos;
}
