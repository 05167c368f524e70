package uk.co.privevel.resources;

import java.util.ResourceBundle;

/**
 * The program's texts, from the bundle uk/co/privevel/resources/strings.properties
 * 
 */
public class Resources {

	private static ResourceBundle bundle = ResourceBundle.getBundle("uk.co.privevel.resources.strings");

	/**
	 * @param key
	 * @return the text under key
	 */
	public static String getString(String key) {
		return bundle.getString(key);
	}
}
