package uk.co.privevel.pdv;

import uk.co.privevel.pdv.model.helper.ProfileManager;

/**
 * The program's main class, which StartupCheck loads by name
 * 
 */
public class PAYEDesktopViewer {

	/**
	 * Opens or creates the local database and loads or creates the profiles
	 * 
	 * @param args
	 */
	public static void main(String[] args) {
		ProfileManager.getInstance();
	}
}
