/*
 * Exercises the desktop program end to end. Each test gets a fresh window, built on the Swing
 * thread and signed in as the next guest, and reaches the site both through the window's controls
 * and directly through ChatSite's script calls. Most checks poll with await, because panes and the
 * site change some time after a click rather than at once. The After hook shuts the manager down
 * and disposes the window before the next test.
 */
package chat;

import static chat.ChatSite.answer;
import static chat.ChatSite.ask;
import static chat.ChatSite.await;
import static chat.ChatSite.button;
import static chat.ChatSite.click;
import static chat.ChatSite.find;
import static chat.ChatSite.item;
import static chat.ChatSite.logText;
import static chat.ChatSite.nextGuest;
import static chat.ChatSite.posted;
import static chat.ChatSite.press;
import static chat.ChatSite.stdout;
import static chat.ChatSite.usersText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import fresh.Console;

import java.awt.Frame;
import java.awt.Image;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.lang.ProcessBuilder.Redirect;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javax.swing.AbstractButton;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The desktop program's jobs, each through the window that ChatApplication.main builds. */
public class ChatApplicationTest {
	/**
	 * Fixed before the window opens, since the program names its guest after the users row count
	 * at sign-in.
	 */
	private String guest;
	private ChatApplication app;
	private ChatManager cm;
	private ChatMenu menu;
	private JTextField box;

	@Before
	public void start() throws Exception {
		guest = nextGuest();
		// Built with invokeAndWait so that app is set before the lookups below run.
		SwingUtilities.invokeAndWait(() -> app = new ChatApplication());
		cm = ChatSite.manager(app);
		menu = (ChatMenu) app.getJMenuBar();
		// The message box is the first text field found depth first inside the manager.
		box = find(cm, JTextField.class, 0);
		// Each test starts only once the sign-in has reached the users pane.
		await("own name in the users pane", () -> usersText(cm).contains(guest));
	}

	@After
	public void quit() {
		ChatSite.close(app);
	}

	@Test
	public void startSignsInAsGuestNamedByTheUsersRowCount() throws Exception {
		assertEquals("Fresh Chat - chatsite.example", app.getTitle());
		assertTrue(posted("admin", "User &#34;" + guest + "&#34; has logged in."));
	}

	@Test
	public void sendEscapesThePostShowsItInRedAndSkipsEmptyText() throws Exception {
		// Counted before anything is sent, so the count check below proves that the empty send
		// adds nothing and Send adds exactly one post.
		int posts = ask("readChat.php").size();
		box.postActionEvent();
		// The site's copy must hold these characters as HTML character references (slash as &#47;,
		// backslash as &#92;, dollar as &#36;), while the log pane shows them unchanged.
		box.setText("a/b <i> \\ \" $1");
		button(cm, "Send").doClick();
		await("own post", () -> logText(cm).contains("<<" + guest + ">> a/b <i> \\ \" $1"));
		assertTrue(posted(guest, "a&#47;b &lt;i&gt; &#92; &#34; &#36;1"));
		assertEquals(posts + 1, ask("readChat.php").size());
		// Own posts are red; html() collapses whitespace so that a match can span line breaks in
		// the pane's markup.
		assertTrue(html().contains("<font color=\"red\">&lt;&lt;" + guest));
	}

	@Test
	public void othersPostsAndNamesShowAndAStaleUserIsMarkedOut() throws Exception {
		// Written straight to the site as another user, with markup in the name, so the window
		// must pick it up by itself and show it as text.
		ask("writeToUsers.php", "user", "<b>Other</b>", "loggedin", "T");
		ask("writeToChat.php", "user", "<b>Other</b>", "message", "hi all", "room", ChatManager.publicRoom);
		await("other's post and name, markup as text", () -> logText(cm).contains("<<<b>Other</b>>> hi all")
				&& usersText(cm).contains("<b>Other</b>"));
		// Posts by others are blue, and the name's angle brackets arrive escaped in the markup.
		assertTrue(html().contains("<font color=\"blue\">&lt;&lt;&lt;b&gt;Other"));
		// The row written above is never refreshed, so the program is expected to mark it out; the
		// site lists only rows whose loggedin field is T.
		await("stale user marked out", () -> !usersText(cm).contains("Other"));
		assertFalse(ask("readActiveUsers.php").toString().contains("Other"));
	}

	@Test
	public void iconFlashesOnAnotherUsersPostUntilAKeyIsPressed() throws Exception {
		ask("writeToChat.php", "user", "Other", "message", "look", "room", ChatManager.publicRoom);
		Set<Image> icons = new HashSet<>();
		// Collects the distinct icons seen; null is dropped because the frame may have no icon
		// yet, and two distinct icons mean the icon alternates.
		await("two icons alternating", () -> {
			icons.add(app.getIconImage());
			icons.remove(null);
			return icons.size() == 2;
		});
		// A key press in the box stops the flashing; the icon sampled right after must be
		// unchanged 1.6 seconds later.
		press(box, 0, KeyEvent.VK_A);
		Image stopped = app.getIconImage();
		Thread.sleep(1600);
		assertEquals(stopped, app.getIconImage());
	}

	@Test
	public void logInRenamesAndRefusesReservedTakenAndEmptyNames() throws Exception {
		// The nanoTime suffix keeps the name unique, because the site keeps every user it has seen
		// for as long as it runs.
		String name = "Alice" + System.nanoTime();
		assertTrue(logIn(name, null));
		assertTrue(posted("admin", "User &#34;" + guest + "&#34; will now be known as &#34;" + name + "&#34;."));
		await("new name in the users pane", () -> usersText(cm).contains(name) && !usersText(cm).contains(guest));
		// Marked as logged in straight at the site, so the program should refuse the name just as
		// it refuses the reserved Admin.
		ask("writeToUsers.php", "user", "Taken", "loggedin", "T");
		assertFalse(logIn("Admin", "Invalid User Name"));
		assertFalse(logIn("Taken", "Invalid User Name"));
		// An empty name gives false with no refusal dialog to answer.
		assertFalse(logIn("", null));
		await("name kept", () -> usersText(cm).contains(name));
	}

	@Test
	public void logOutPostsAndLeavesTheUsersPaneThenSendingAsksToLogIn() throws Exception {
		click(item(menu, "Log Out"));
		await("name gone", () -> !usersText(cm).contains(guest));
		assertTrue(posted("admin", "User &#34;" + guest + "&#34; has logged out."));
		box.setText("anyone?");
		click(button(cm, "Send"));
		// Sending while logged out raises this dialog instead of posting.
		answer("Not Logged In", null);
		String name = "Bob" + System.nanoTime();
		assertTrue(logIn(name, null));
		assertTrue(posted("admin", "User &#34;" + name + "&#34; has logged in."));
		// Nothing listens on the new port, so the log-out cannot reach the site. The test only
		// requires that the Swing thread stays responsive, which it shows by running a no-op task
		// within ten seconds.
		System.setProperty("http.proxyPort", String.valueOf(ChatSite.freePort())); // the site unreachable
		try {
			click(item(menu, "Log Out"));
			FutureTask<Void> after = new FutureTask<>(() -> {}, null);
			SwingUtilities.invokeLater(after);
			after.get(10, TimeUnit.SECONDS);
		} finally {
			// Restored in finally so that later tests reach the site again.
			System.setProperty("http.proxyPort", String.valueOf(ChatSite.PORT));
		}
	}

	@Test
	public void quitLogsOutAndExits() throws Exception {
		String child = nextGuest();
		// Runs in a separate JVM because Quit ends the process. The proxy flags are passed because
		// ChatSite's static setup never runs there, and output is discarded so that a full pipe
		// cannot stall the child.
		Process p = new ProcessBuilder("java", "-cp", System.getProperty("java.class.path"), "-Dhttp.proxyHost=127.0.0.1",
				"-Dhttp.proxyPort=" + ChatSite.PORT, QuitFromMenu.class.getName()).redirectOutput(Redirect.DISCARD).start();
		assertTrue("exited", p.waitFor(30, TimeUnit.SECONDS));
		assertEquals(0, p.exitValue());
		// The child signs in as the guest whose name was read just before it started, and Quit
		// must post that guest's log-out.
		assertTrue(posted("admin", "User &#34;" + child + "&#34; has logged out."));
	}

	/** Starts the program as a user does, then chooses File > Quit (ChatSite left out: it starts a site). */
	public static class QuitFromMenu {
		public static void main(String[] args) {
			ChatApplication.main(args);
			SwingUtilities.invokeLater(() -> {
				// main returns no handle to its window, so the window is found among all frames.
				for (Frame f : Frame.getFrames())
					if (f instanceof ChatApplication) {
						JMenu file = ((ChatApplication) f).getJMenuBar().getMenu(0);
						// Expects Quit to be the last item of the first menu.
						file.getItem(file.getItemCount() - 1).doClick();
					}
			});
		}
	}

	@Test
	public void adminPostsHideAndShow() throws Exception {
		// The item starts checked, so the first click hides admin posts and the second brings them
		// back.
		AbstractButton admin = item(menu, "Show Admin Posts");
		click(admin);
		await("admin posts hidden", () -> !logText(cm).contains("has logged in.") && !admin.isSelected());
		click(admin);
		await("admin posts shown", () -> logText(cm).contains("has logged in.") && admin.isSelected());
	}

	@Test
	public void dateAndTimeStampsGoBeforeTheName() throws Exception {
		box.setText("stamp");
		box.postActionEvent();
		String post = "<<" + guest + ">> stamp";
		JMenuItem date = item(menu, "Date"), time = item(menu, "Time");
		click(date);
		// A date stamp is set off in double angle brackets just before the name; (?s) lets the
		// dots match across lines of the log.
		await("date", () -> logText(cm).matches("(?s).*<<\\d{4}-\\d\\d-\\d\\d>>" + post + ".*") && date.isSelected());
		click(time);
		// With both settings on, the stamp holds the date, a space and then the time.
		await("date and time", () -> logText(cm).matches("(?s).*<<\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d>>" + post + ".*"));
		click(date);
		await("time", () -> logText(cm).matches("(?s).*<<\\d\\d:\\d\\d:\\d\\d>>" + post + ".*") && !date.isSelected());
	}

	@Test
	public void usersPaneMovesBetweenRightAndLeft() throws Exception {
		// Depth first, the users pane is the first scroll pane and the log the second.
		JScrollPane users = find(cm, JScrollPane.class, 0), log = find(cm, JScrollPane.class, 1);
		assertTrue(users.getX() > log.getX());
		click(item(menu, "Move Users Pane"));
		await("users on the left", () -> users.getX() < log.getX());
		click(item(menu, "Move Users Pane"));
		await("users on the right", () -> users.getX() > log.getX());
	}

	@Test
	public void alwaysOnTopFollowsTheCheckMark() throws Exception {
		AbstractButton top = item(menu, "Always On Top");
		click(top);
		await("on top", () -> app.isAlwaysOnTop() && top.isSelected());
		click(top);
		await("not on top", () -> !app.isAlwaysOnTop() && !top.isSelected());
	}

	@Test
	public void panesBoxAndButtonFollowTheFrameSize() throws Exception {
		JScrollPane users = find(cm, JScrollPane.class, 0), log = find(cm, JScrollPane.class, 1);
		AbstractButton send = button(cm, "Send");
		// Waits out one more layout pass so that the sizes read below are the settled ones.
		Thread.sleep(500); // the link thread's first pass lays the panes out once more
		int logWidth = log.getWidth(), boxWidth = box.getWidth(), sendX = send.getX(), height = users.getHeight();
		SwingUtilities.invokeAndWait(() -> app.setSize(app.getWidth() + 200, app.getHeight() + 100));
		// The extra 200 pixels of width all go to the log and the box, and shift Send right by the
		// same 200; the extra height goes to both panes, which stay equally tall.
		await("resized", () -> log.getWidth() == logWidth + 200 && box.getWidth() == boxWidth + 200
				&& send.getX() == sendX + 200 && users.getHeight() >= height + 100 && log.getHeight() == users.getHeight());
	}

	@Test
	public void escapeClearsTheMessageBox() {
		box.setText("never mind");
		// press calls the listeners synchronously, so the box can be checked at once without
		// await.
		press(box, 0, KeyEvent.VK_ESCAPE);
		assertEquals("", box.getText());
	}

	@Test
	public void soundSettingToggles() throws Exception {
		assertTrue(menu.isSoundEnabled());
		click(item(menu, "Sound"));
		await("sound off", () -> !menu.isSoundEnabled());
	}

	@Test
	public void consoleOpensAndDebugTogglesTheTrace() throws Exception {
		// Ctrl+Alt+Shift+backquote in the message box opens the console.
		press(box, InputEvent.CTRL_DOWN_MASK | InputEvent.ALT_DOWN_MASK | InputEvent.SHIFT_DOWN_MASK, KeyEvent.VK_BACK_QUOTE);
		Console console = null;
		// Takes a Console that is showing, in case an earlier one is still listed among the
		// windows.
		for (Window w : Window.getWindows())
			if (w instanceof Console && w.isShowing())
				console = (Console) w;
		JTextField input = find(console, JTextField.class, 0);
		input.setText("debug");
		input.postActionEvent();
		// Captures 600 ms of standard output; with the trace on, the link thread logs its passes.
		assertTrue(stdout(600).contains("ChatManager.Link()"));
		input.setText("hello");
		input.postActionEvent();
		// Commands the program knows are reported as handled, and any other text as not handled.
		assertTrue(find(console, JTextArea.class, 0).getText().endsWith("> debug\nhandled\n> hello\nnot handled\n"));
		input.setText("debug");
		input.postActionEvent();
		// A second debug turns the trace off again.
		assertFalse(stdout(600).contains("ChatManager.Link()"));
		console.dispose();
	}

	private String html() {
		// The second text pane, depth first, is the log; its HTML has whitespace collapsed to
		// single spaces.
		return find(cm, JTextPane.class, 1).getText().replaceAll("\\s+", " ");
	}

	/** Log In with a name typed into the dialog; a refusal is answered by its dialog. */
	private boolean logIn(String name, String refusal) throws Exception {
		// Runs logIn on the Swing thread, since it shows modal dialogs; invokeLater leaves this
		// thread free to answer them.
		FutureTask<Boolean> result = new FutureTask<>(cm::logIn);
		SwingUtilities.invokeLater(result);
		answer("Input", name);
		// A refusal dialog follows the Input dialog and must be dismissed before logIn can return.
		if (refusal != null)
			answer(refusal, null);
		// Bounded, so that a dialog nobody answers fails the test instead of hanging it.
		return result.get(10, TimeUnit.SECONDS);
	}
}
