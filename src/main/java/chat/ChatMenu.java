/*
 * Builds the File and View menus for a ChatManager and turns each menu click into a call on it.
 * GenerateMenu registers this bar as listener on every item, then adds the items; Quit and Always
 * On Top are added only when MyMethods.isApplet is false. actionPerformed finds the clicked item
 * by identity, and for check items it sets the box from the value the manager's toggle returns, so
 * the box shows the manager's state.
 */
package chat;

import fresh.MyMethods;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;

@SuppressWarnings("serial")
public class ChatMenu extends JMenuBar implements ActionListener {
	private ChatApplication parentFrame;
	private ChatManager parent;

	private JMenu fileMenu = new JMenu("File");
	private JMenuItem fileLogInItem = new JMenuItem("Log In");
	private JMenuItem fileLogOutItem = new JMenuItem("Log Out");
	private JCheckBoxMenuItem fileSoundItem = new JCheckBoxMenuItem("Sound", true);
	private JMenuItem fileQuitItem = new JMenuItem("Quit");

	private JMenu viewMenu = new JMenu("View");
	private JCheckBoxMenuItem viewAdminItem = new JCheckBoxMenuItem("Show Admin Posts", true);
	private JCheckBoxMenuItem viewDateItem = new JCheckBoxMenuItem("Date", false);
	private JCheckBoxMenuItem viewTimeItem = new JCheckBoxMenuItem("Time", false);
	private JMenuItem viewUsersRightItem = new JMenuItem("Move Users Pane");
	private JCheckBoxMenuItem viewTopItem = new JCheckBoxMenuItem("Always On Top", false);

	/**
	 * parentFrame stays null here; Quit, the only item that uses it, is left out of the menu when
	 * isApplet is true, which ChatApplet sets before building this.
	 */
	public ChatMenu(ChatManager parentX) { // applet
		parent = parentX;
		GenerateMenu();
	}

	public ChatMenu(ChatManager parentX, ChatApplication parentFrameX) { // application
		parent = parentX;
		parentFrame = parentFrameX;
		GenerateMenu();
	}

	private void GenerateMenu() {
		// ------------Listeners--------------------
		fileLogInItem.addActionListener(this);
		fileLogOutItem.addActionListener(this);
		fileSoundItem.addActionListener(this);
		fileQuitItem.addActionListener(this);

		viewAdminItem.addActionListener(this);
		viewDateItem.addActionListener(this);
		viewTimeItem.addActionListener(this);
		viewUsersRightItem.addActionListener(this);
		viewTopItem.addActionListener(this);

		// ---------File Menue------------------
		add(fileMenu);
		fileMenu.add(fileLogInItem);
		fileMenu.add(fileLogOutItem);
		fileMenu.addSeparator();
		fileMenu.add(fileSoundItem);
		if (!MyMethods.isApplet) {
			fileMenu.addSeparator();
			fileMenu.add(fileQuitItem);
		}

		// ----------View Menu-------------
		add(viewMenu);
		viewMenu.add(viewAdminItem);
		viewMenu.addSeparator();
		viewMenu.add(viewDateItem);
		viewMenu.add(viewTimeItem);
		viewMenu.addSeparator();
		viewMenu.add(viewUsersRightItem);
		if (!MyMethods.isApplet) {
			viewMenu.addSeparator();
			viewMenu.add(viewTopItem);
		}
	}

	private void UpdateCheckItems() {

	}

	@Override
	public void actionPerformed(ActionEvent e) {
		// Each source is a JMenuItem, because only the items above register this listener in this
		// class.
		JMenuItem jmenuitem = (JMenuItem) e.getSource();
		if (jmenuitem == fileLogInItem) {
			parent.logIn();
		} else if (jmenuitem == fileLogOutItem) {
			parent.logOut();
		} else if (jmenuitem == fileQuitItem) {
			ChatApplication.SystemQuit(parentFrame);
			// ------------View Menu-------------
		} else if (jmenuitem == viewAdminItem) {
			// Swing has already flipped the box on click; overwriting it with the toggle's result
			// keeps it matching whatever state the manager reports.
			viewAdminItem.setSelected(parent.toggleViewAdminLogs());
		} else if (jmenuitem == viewDateItem) {
			viewDateItem.setSelected(parent.toggleViewDateStamp());
		} else if (jmenuitem == viewTimeItem) {
			viewTimeItem.setSelected(parent.toggleViewTimeStamp());
		} else if (jmenuitem == viewUsersRightItem) {
			// A plain item, so there is no check state to sync.
			parent.toggleUsersRight();
		} else if (jmenuitem == viewTopItem) {
			viewTopItem.setSelected(parent.toggleAlwaysOnTop());
		}
	}

	/************ Variable Controls ***********************************************************************************************/

	public boolean isSoundEnabled() {
		// Sound has no branch in actionPerformed; Swing toggles the box on click, this reads it,
		// and it starts true.
		return fileSoundItem.isSelected();
	}

}
