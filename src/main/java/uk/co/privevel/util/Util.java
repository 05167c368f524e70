package uk.co.privevel.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

/**
 * Shared helpers
 * 
 */
public class Util {

	/**
	 * @param text
	 * @return SHA-1 of the text's UTF-8 bytes, as lower-case hex
	 */
	public static String SHA1(String text) {
		try {
			return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8)));
		} catch (NoSuchAlgorithmException e) {
			// Every Java platform has SHA-1.
			throw new IllegalStateException(e);
		}
	}
}
