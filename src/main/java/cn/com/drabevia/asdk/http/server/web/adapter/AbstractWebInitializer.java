/*
 * Declares an abstract class with no fields or methods.
 */
package cn.com.drabevia.asdk.http.server.web.adapter;

public abstract class AbstractWebInitializer {

}
