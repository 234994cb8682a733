package cn.com.drabevia.asdk.common.spring.util;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Base64 decoding that, unlike Spring's Base64Utils, accepts line breaks inside the encoded text
 * (as in multi-line PEM files): the MIME decoder skips every character outside the Base64
 * alphabet.
 */
public abstract class Base64Utils {

	public static byte[] decode(byte[] src) {
		if (src.length == 0) {
			return src;
		}
		return Base64.getMimeDecoder().decode(src);
	}

	public static byte[] decodeFromString(String src) {
		if (src.isEmpty()) {
			return new byte[0];
		}
		return decode(src.getBytes(StandardCharsets.UTF_8));
	}

}
