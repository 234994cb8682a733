/*
 * Lets a rule-built adapter hand over the configuration object it fills.
 */
package cn.com.drabevia.asdk.config.rule.adapter;

public interface Adapter<T> {

	T target();
}
