/*
 * Runs the chat as a standalone window: main builds the frame on Swing's event thread, and the
 * constructor places a ChatManager and a ChatMenu in it. Window events then drive the manager.
 * Activating, opening or deiconifying the window stops the manager's flashing, and resizing copies
 * the frame size to the manager. Closing goes through SystemQuit, which hides the window, shuts
 * the manager down and exits.
 */
package chat;

import fresh.MyMethods;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.security.AccessControlException;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

@SuppressWarnings("serial")
public class ChatApplication extends JFrame implements KeyListener, WindowListener, Runnable, ComponentListener {

	private ChatManager cm;
	private ChatMenu menu;

	public ChatApplication() {
		// ----- Init ------------------
		setVisible(false);
		Container contentPane = getContentPane();
		contentPane.setPreferredSize(new Dimension(500, 500));

		setEnabled(true);
		setLocation(100, 100);
		setMinimumSize(new Dimension(300, 300));
		setTitle("Fresh Chat - chatsite.example");
		// The close button does nothing by itself; windowClosing calls SystemQuit so the manager
		// is shut down before exit.
		setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
		addWindowListener(this);
		addComponentListener(this);

		cm = new ChatManager(this);
		contentPane.add(cm);

		// ---- Menus ---------
		menu = new ChatMenu(cm, this);
		setJMenuBar(menu);

		// Sized once before pack; componentResized keeps the manager in step after that.
		cm.setSize(getSize());

		// ----- Finish ----------
		pack();
		setVisible(true);
	}

	/**
	 * Also reached from the Quit menu item, which passes the frame it was built with.
	 */
	public static void SystemQuit(ChatApplication ca) {
		MyMethods.println("ChatApplication.SystemQuit(ChatApplication)");
		ca.setVisible(false);
		ca.cm.shutDown();
		// System.exit throws AccessControlException when a security manager forbids exiting; that
		// failure is only logged, so the process keeps running with the window hidden.
		try {
			System.exit(0);
		} catch (AccessControlException e) {
			MyMethods.println("Failed To Sucsesfully terminate this Aplication");
		}

	}

	public static void main(String[] args) {
		// Built on Swing's event thread, where the link thread also changes the panes.
		SwingUtilities.invokeLater(ChatApplication::new);
	}

	@Override
	public void windowActivated(WindowEvent e) {
		cm.stopFlashing();
	}

	@Override
	public void windowClosed(WindowEvent e) {
	}

	@Override
	public void windowClosing(WindowEvent e) {
		SystemQuit(this);
	}

	@Override
	public void windowDeactivated(WindowEvent e) {
	}

	@Override
	public void windowDeiconified(WindowEvent e) {
		cm.stopFlashing();
	}

	@Override
	public void windowIconified(WindowEvent e) {
	}

	@Override
	public void windowOpened(WindowEvent e) {
		cm.stopFlashing();
	}

	@Override
	public void componentHidden(ComponentEvent e) {
	}

	@Override
	public void componentMoved(ComponentEvent e) {
	}

	@Override
	public void componentResized(ComponentEvent e) {
		cm.setSize(getSize());
	}

	@Override
	public void componentShown(ComponentEvent e) {
	}

	@Override
	public void keyPressed(KeyEvent e) {
	}

	@Override
	public void keyReleased(KeyEvent e) {
	}

	@Override
	public void keyTyped(KeyEvent e) {
	}

	@Override
	public void run() {
	}

}
