/*
 * Provides a main method with an empty body, so running it does nothing.
 */
package cn.com.drabevia.asdk.registry.consul;

public class Test {
    public static void main(String[] args) {
        
        
    }
}
