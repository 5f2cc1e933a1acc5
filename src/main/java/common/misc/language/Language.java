package common.misc.language;

import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

/**
 * The words that the server's replies use, read from the class-path file words.properties. An
 * unknown key is returned as it is.
 */
public class Language {

	private static final Properties words = new Properties();

	static {
		try (InputStreamReader in = new InputStreamReader(Language.class.getResourceAsStream("/words.properties"), StandardCharsets.UTF_8)) {
			words.load(in);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public static String getWord(String key) {
		return words.getProperty(key, key);
	}
}
