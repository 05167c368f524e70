package uk.co.privevel.pdv.startup;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JWindow;
import javax.swing.SwingConstants;

public class StartupCheck {

	private static final String MAIN_CLASS = "uk.co.privevel.pdv.PAYEDesktopViewer";
	
	/**
	 * Launcher Construction is called by a small Main routine in a jar file.
	 * It's job is to check to see if there is a suitable VM installed locally
	 * and if so - transfers control to the main application.
	 */
	public StartupCheck() {
		// Class file version 50.0 is Java 6, which matches the "< 1.6" message below.
		double validJavaVersion = 50.0;
		double classVersion = Double.valueOf(System.getProperty("java.class.version")).doubleValue();
		if (classVersion >= validJavaVersion) {
			try {
				// The main class is loaded by name only after the version check, so this launcher
				// has no direct link to it.
				Class controller = Class.forName(MAIN_CLASS);
				Method main = controller.getDeclaredMethod("main", String[].class);
	            // The String[] is wrapped as the single element of the argument array. The
	            // launcher's own args are not passed on.
	            Object[] mainArgs = {new String[0]} ;
	            // A null target is used because main is static. An exception thrown by the
	            // application's main arrives as InvocationTargetException.
	            main.invoke(null, mainArgs);
			} catch (ClassNotFoundException ex) {
				InfoScreen is = new InfoScreen(this);
				is.showScreen("Error: Cannot find main class");
			} catch (SecurityException ex) {
				InfoScreen is = new InfoScreen(this);
				is.showScreen("Error: SecureClassLoader issues");
			} catch (NoSuchMethodException ex) {
				InfoScreen is = new InfoScreen(this);
				is.showScreen("Error: Couldn't find main method");
			} catch (IllegalArgumentException ex) {
				InfoScreen is = new InfoScreen(this);
				is.showScreen("Error: Illegal Arguments passed");
			}  catch (IllegalAccessException ex) {	
				InfoScreen is = new InfoScreen(this);
				is.showScreen("Error: Illegal Access problem");
			} catch (InvocationTargetException ex) {	
				InfoScreen is = new InfoScreen(this);
				is.showScreen("Error: Cannot invoke method");
			}
		} else {
			InfoScreen is = new InfoScreen(this);
			is.showScreen("Java Version too old :" + System.getProperty("java.specification.version") + " < 1.6");
		}
	}

	public static void main(String[] args) {
		new StartupCheck();

	}
	
	/**
	 * Warning window - this screen is shown when the main application cannot
	 * be started.
	 * 
	 */
	static class InfoScreen extends JWindow implements ActionListener {
		
		/**
		 * 0 means the window stays open until Dismiss is pressed.
		 */
		private int duration;
		final StartupCheck startupCheck;

		public InfoScreen(StartupCheck startupCheck) {
			this.startupCheck = startupCheck;
			duration = 0;
		}

		public void showScreen(String message) {
			JPanel content = (JPanel) getContentPane();
			content.setBackground(Color.white);

			// Set the window's bounds, centering the window
			int width = 450;
			int height = 115;
			Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
			// Centres the window. Example: on a 1920-pixel-wide screen, x = (1920 - 450) / 2 =
			// 735.
			int x = (screen.width - width) / 2;
			int y = (screen.height - height) / 2;
			setBounds(x, y, width, height);

			// Build the splash screen
			JLabel labelTop = new JLabel(
					"WARNING: Unable to start PAYE Desktop Viewer", JLabel.CENTER);
			labelTop.setForeground(Color.black);
			JLabel labelCentre = new JLabel(message, JLabel.CENTER);
			labelCentre.setForeground(Color.black);
			JButton dismissButton = new JButton("Dismiss");
			dismissButton.addActionListener(this);
			dismissButton.setHorizontalAlignment(SwingConstants.CENTER);

			// Add the labels and button to the window content panel
			content.add(labelTop, BorderLayout.NORTH);
			content.add(labelCentre, BorderLayout.CENTER);
			content.add(dismissButton, BorderLayout.SOUTH);

			// Add a border
			content.setBorder(BorderFactory.createLineBorder(Color.red, 10));

			// Display it
			setVisible(true);

			// Hide again after the duration, if one is set
			if (duration > 0) {
				try {
					// Blocks the calling thread for the whole duration.
					Thread.sleep(duration);
				} catch (Exception e) {
				}
				setVisible(false);
			}
		}

		public void hideSplash() {
			setVisible(false);
		}

		public void actionPerformed(ActionEvent e) {
			hideSplash();
			// Dismissing ends the VM with status -2, because the application never started.
			System.exit(-2);
		}
	}

}
