package cn.com.drabevia.asdk.common.spring.util;

import java.io.IOException;
import java.io.InputStream;

/**
 * Spring's StreamUtils plus {@link #copyToByteArray(InputStream, boolean)}.
 */
public abstract class StreamUtils extends org.springframework.util.StreamUtils {

	/**
	 * Reads the whole stream into a new byte array, closing the stream afterwards when
	 * closeAfter is true. A null stream gives an empty array.
	 */
	public static byte[] copyToByteArray(InputStream in, boolean closeAfter) throws IOException {
		try {
			return copyToByteArray(in);
		} finally {
			if (closeAfter && in != null) {
				in.close();
			}
		}
	}

}
