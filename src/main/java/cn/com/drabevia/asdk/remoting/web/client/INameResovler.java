/*
 * Declares a lookup from a service name to an array of strings.
 */
package cn.com.drabevia.asdk.remoting.web.client;

public interface INameResovler {

    String[] resolve(String serviceName);
    
}
