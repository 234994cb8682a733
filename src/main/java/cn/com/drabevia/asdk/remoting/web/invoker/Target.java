package cn.com.drabevia.asdk.remoting.web.invoker;

import cn.com.drabevia.asdk.common.URI;

/**
 * 
 * <p>Title:Target </p>
 * <p>Description: </p>
 *
 */
public class Target {

	private URI uri;
	private java.net.URI toUri;

	Target(URI uri) {
		this.uri = uri;
		String scheme=this.uri.getName();
		// The URI's name serves as the scheme. With SSL on and a name other than "https", an "s"
		// is appended, so "http" becomes "https". create throws IllegalArgumentException if the
		// result is not a valid URI.
		if(uri.isUseSSL()&&!"https".equals(scheme)){
			scheme+="s";
		}
		this.toUri = java.net.URI.create(scheme + "://" + this.uri.getHost() + ":" + this.uri.getPort());
	}

	/**
	 * 
	 * getUri
	 * @return
	 */
	public URI getUri() {

		return uri;
	}

	/**
	 * 
	 * host
	 * @return
	 */
	public String host() {

		return uri.getHost();
	}

	/**
	 * 
	 * port
	 * @return
	 */
	public int port() {

		return uri.getPort();
	}

	/**
	 * 
	 * scheme
	 * @return
	 */
	public String scheme() {

		return toUri.getScheme();
	}

	/**
	 * 
	 * toString
	 * @return
	 */
	@Override
	public String toString() {
		return "Target [schema=" + scheme() + ", host=" + host() + ", port=" + port() + "]";
	}

	/**
	 * 
	 * asURI
	 * @return
	 */
	public java.net.URI asURI() {
		return toUri;
	}
}
