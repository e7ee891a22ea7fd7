/*
 * Hosts a ChatManager as the applet's content under a ChatMenu bar; init passes "debug" to the
 * manager when the debug parameter is "True" in any case, and destroy shuts the manager down.
 */
package chat;

import fresh.MyMethods;

import java.awt.Container;

import javax.swing.JApplet;

@SuppressWarnings("serial")
public class ChatApplet extends JApplet {

	private ChatManager cm;
	private ChatMenu menu;

	public ChatApplet() {
		// Set before ChatMenu is built, so its menus leave out Quit and Always On Top.
		MyMethods.isApplet = true;
		// ------ Init ------------
		Container panel = getContentPane();
		cm = new ChatManager();
		panel.add(cm);
		// ------ Menu ----------
		menu = new ChatMenu(cm);
		setJMenuBar(menu);
	}

	private void LoadParameters() {
		String debugInput = getParameter("debug");
		if (debugInput != null && debugInput.equalsIgnoreCase("True"))
			cm.translate("debug");
	}

	public void init() {
		LoadParameters();

	}

	public void destroy() {
		cm.shutDown();
	}

}
