package server.businessrules.electronicdocuments;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

/**
 * Hashes of the electronic documents: CUFE, CUDE, CUNE and the software security code are the
 * SHA-384 of their text.
 */
public class Crypto {

	/**
	 * SHA-384 of the UTF-8 bytes of text, as 96 lowercase hex characters.
	 */
	public static String toSha384(String text) {
		try {
			return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-384").digest(text.getBytes(StandardCharsets.UTF_8)));
		} catch (NoSuchAlgorithmException e) {
			// Every Java platform has SHA-384.
			throw new IllegalStateException(e);
		}
	}
}
