/*
 * Supports the chat tests. Loading the class starts the chat site server as a child process on a
 * free local port and sends all of this JVM's HTTP through it as a proxy, so the program's
 * requests land there. ask calls the site's scripts directly to set up or check state, while find,
 * item, button, answer and press reach into Swing windows by type, text or title. await polls a
 * condition and fails after ten seconds.
 */
package chat;

import static org.junit.Assert.assertTrue;

import fresh.Score;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;
import java.util.function.BooleanSupplier;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;

/**
 * Runs the stand-in chat site (stubs/ChatServer.java) for the tests, points this JVM at it through
 * the HTTP proxy setting, and reads the program's windows the way a user sees them.
 */
class ChatSite {
	/**
	 * Chosen once per JVM; the site process and the proxy setting both use this port.
	 */
	static final int PORT = freePort();

	static {
		try {
			// Runs the server source file with the java launcher, merging its error output into
			// its standard output.
			Process site = new ProcessBuilder("java", "stubs/ChatServer.java", String.valueOf(PORT))
					.redirectErrorStream(true).start();
			// The site process is destroyed when this JVM exits.
			Runtime.getRuntime().addShutdownHook(new Thread(site::destroy));
			// Blocks until the server prints its first line, which it does after starting, so no
			// request goes out before it listens.
			new BufferedReader(new InputStreamReader(site.getInputStream())).readLine();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		// Any http URL opened in this JVM, whatever its host, now goes to the site, including the
		// program's own requests.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(PORT));
	}

	static int freePort() {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The decoded lines a script answers; a form makes it a POST. */
	static List<List<String>> ask(String script, String... form) throws IOException {
		URLConnection c = new URL("http://chat.example/java/scripts/" + script).openConnection();
		if (form.length > 0) {
			c.setDoOutput(true);
			StringBuilder body = new StringBuilder();
			// Reads the form as name and value pairs. Each value is Score-encoded, then
			// URL-encoded again, because the server URL-decodes each field once and stores the
			// Score token; for example, "a b" becomes "a+b" and then "a%2Bb".
			for (int i = 0; i < form.length; i += 2)
				body.append(i == 0 ? "" : "&").append(form[i]).append('=')
						.append(URLEncoder.encode(Score.EncodeString(form[i + 1]), "UTF-8"));
			try (OutputStream os = c.getOutputStream()) {
				os.write(body.toString().getBytes(StandardCharsets.US_ASCII));
			}
		}
		List<List<String>> lines = new ArrayList<>();
		try (BufferedReader br = new BufferedReader(new InputStreamReader(c.getInputStream()))) {
			// Each answer line is split on whitespace and each token decoded, so a readChat line
			// gives user, room, message, date and time.
			for (String line; (line = br.readLine()) != null;) {
				List<String> values = new ArrayList<>();
				for (StringTokenizer t = new StringTokenizer(line); t.hasMoreTokens();)
					values.add(Score.DecodeString(t.nextToken()));
				lines.add(values);
			}
		}
		return lines;
	}

	/** The name the next guest gets: the users table's row count. */
	static String nextGuest() throws IOException {
		// The row count is the first token of the first line.
		return "Guest #" + ask("rows.php", "table", "users").get(0).get(0);
	}

	static boolean posted(String user, String message) throws IOException {
		// In a readChat line the user is token 0 and the message token 2.
		for (List<String> post : ask("readChat.php"))
			if (post.get(0).equals(user) && post.get(2).equals(message))
				return true;
		return false;
	}

	static void await(String what, BooleanSupplier condition) throws InterruptedException {
		// The condition is tested before the clock, so one that already holds passes at once;
		// otherwise the assertion fails once ten seconds have passed.
		for (long end = System.currentTimeMillis() + 10000; !condition.getAsBoolean();) {
			assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
			Thread.sleep(50);
		}
	}

	static ChatManager manager(ChatApplication app) {
		// The manager is the content pane's first child.
		return (ChatManager) app.getContentPane().getComponent(0);
	}

	static String logText(ChatManager cm) {
		// Depth first, the second text pane is the log and the first is the users pane.
		return text((JTextPane) find(cm, JTextPane.class, 1));
	}

	static String usersText(ChatManager cm) {
		return text((JTextPane) find(cm, JTextPane.class, 0));
	}

	private static String text(JTextPane pane) {
		try {
			// Returns the document's plain text, without the pane's HTML markup.
			return pane.getDocument().getText(0, pane.getDocument().getLength());
		} catch (javax.swing.text.BadLocationException e) {
			throw new IllegalStateException(e);
		}
	}

	static JMenuItem item(JMenuBar bar, String text) {
		for (int m = 0; m < bar.getMenuCount(); m++) {
			JMenu menu = bar.getMenu(m);
			// Separators give null from getItem, so they are skipped.
			for (int i = 0; i < menu.getItemCount(); i++)
				if (menu.getItem(i) != null && menu.getItem(i).getText().equals(text))
					return menu.getItem(i);
		}
		return null;
	}

	static void click(AbstractButton button) {
		// invokeLater rather than invokeAndWait, so a click that opens a modal dialog does not
		// block the caller who has to answer it.
		SwingUtilities.invokeLater(button::doClick);
	}

	/** Waits for the dialog with this title, types the text into its field if it has one, and presses OK. */
	static void answer(String title, String text) throws InterruptedException {
		// A one-element array lets the polling lambda hand the dialog out.
		JDialog[] dialog = new JDialog[1];
		await("dialog " + title, () -> {
			for (Window w : Window.getWindows())
				if (w instanceof JDialog && w.isShowing() && ((JDialog) w).getTitle().equals(title))
					dialog[0] = (JDialog) w;
			return dialog[0] != null;
		});
		JTextField field = find(dialog[0], JTextField.class, 0);
		// Message dialogs have no text field, so only OK is pressed.
		if (field != null)
			field.setText(text);
		click(button(dialog[0], "OK"));
		await("dialog closed", () -> !dialog[0].isShowing());
	}

	static AbstractButton button(Container c, String text) {
		List<Component> found = new ArrayList<>();
		collect(c, AbstractButton.class, found);
		for (Component b : found)
			if (text.equals(((AbstractButton) b).getText()))
				return (AbstractButton) b;
		return null;
	}

	/** Hands a key press to the component's key listeners, as AWT does. */
	static void press(Component c, int modifiers, int key) {
		// The synthetic event runs the listeners on the calling thread, bypassing focus and the
		// event queue.
		KeyEvent e = new KeyEvent(c, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), modifiers, key, KeyEvent.CHAR_UNDEFINED);
		for (KeyListener l : c.getKeyListeners())
			l.keyPressed(e);
	}

	/** The n-th component of a type, depth first. */
	@SuppressWarnings("unchecked")
	static <T> T find(Container c, Class<T> type, int n) {
		List<Component> found = new ArrayList<>();
		collect(c, type, found);
		// Null when fewer than n + 1 matches exist.
		return n < found.size() ? (T) found.get(n) : null;
	}

	private static void collect(Container c, Class<?> type, List<Component> found) {
		for (Component child : c.getComponents()) {
			if (type.isInstance(child))
				found.add(child);
			// Recurses into matching containers too, so nested matches keep depth-first order.
			if (child instanceof Container)
				collect((Container) child, type, found);
		}
	}

	/** What the program prints on standard output in the given time. */
	static String stdout(long millis) throws InterruptedException {
		PrintStream out = System.out;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// Auto-flush is on, and everything any thread prints during the wait is captured.
		System.setOut(new PrintStream(bytes, true));
		Thread.sleep(millis);
		// Restores the real stream so that later output is not lost.
		System.setOut(out);
		return bytes.toString();
	}

	static void close(ChatApplication app) {
		// Shuts the manager down before the window is disposed.
		manager(app).shutDown();
		app.dispose();
	}
}
