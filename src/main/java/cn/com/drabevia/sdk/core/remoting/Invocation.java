package cn.com.drabevia.sdk.core.remoting;

import java.io.Serializable;

/**
 * Request of the old SDK, received as an ABus message body. Current code only recognises the
 * type and answers it with a {@link Result}; it reads none of its members.
 */
public interface Invocation extends Serializable {
}
