/*
 * Runs a chat client panel that polls a web server over HTTP and shows the shared message log and
 * the active-user list as HTML. A background link thread calls Link every 250 ms. ReadMessages and
 * ReadUsers replace the messages and users lists from the server's text replies, and
 * UpdateMessages and UpdateUsers render those lists on the Swing event thread. Users whose last
 * heartbeat is too old are marked logged out, and this client's own name is refreshed. Posts go
 * from the message box through Send, which escapes the text, to AddToDatabase, and log-in, rename
 * and log-out are announced as admin messages. The same run method also drives a second thread
 * that flashes the frame icon when someone else posts.
 */
package chat;

import fresh.Console;
import fresh.ConsoleListener;
import fresh.MyMethods;
import fresh.Score;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.security.AccessControlException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.PatternSyntaxException;

import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;

/**
 * Implements the listener interfaces so that it can register itself on its own components, and
 * Runnable so that one run method serves both the link thread and the flash thread.
 */
public class ChatManager extends JPanel implements Runnable, KeyListener, ActionListener, ConsoleListener,
        MouseListener {
    /**
     * Static, so it is shared by every instance; translate flips it on the console command DEBUG,
     * and it gates the step tracing in Link, ReadMessages, logIn and logOut.
     */
    private static boolean debugBO = false;

    private static final int VERSION = 2;

    private ChatApplication frame = null;
    /**
     * Stays true until the first Link pass, which then lays out the panes and loads the icons
     * once.
     */
    private boolean justStarted = true;

    private Thread linkThread;
    /**
     * Cleared by StopLinkThread; the run loop also requires the current thread to still be
     * linkThread.
     */
    private boolean linkThreadRunning = false;
    /**
     * Milliseconds slept between polls.
     */
    private int linkThreadPause = 250;

    private JScrollPane usersScrollPane;
    private JTextPane usersTextPane;
    private JScrollPane logScrollPane;
    private JTextPane logTextPane;
    private JTextField messageBox;
    private JButton submitBtn;

    /**
     * When true, Arrange insets every component by border pixels on all four sides.
     */
    private boolean edgeBorderOn = true;
    public static final boolean USERS_ON_LEFT_DEFAULT = false;
    public static final boolean ROOMS_ON_LEFT_DEFAULT = false;
    private boolean usersOnLeft = USERS_ON_LEFT_DEFAULT;
    private boolean roomsOnLeft = ROOMS_ON_LEFT_DEFAULT;

    /**
     * Pixel sizes that Arrange combines; see the worked layout there.
     */
    private int border = 10;
    private int messageHeight = 40;
    private int buttonWidth = 75;
    private int usersWidth = 125;

    private Color backgroundColor = new Color(50, 50, 50);

    /**
     * Applied in list order by Send and by Escape. Each replacement text holds only '&', '#',
     * digits, letters and ';', none of which any rule matches, so one pass settles a string.
     * Converting '$' and backslash keeps replaceAll in UpdateMessages from reading posted text as
     * a group reference or an escape.
     */
    private ArrayList<ReplacedString> strConversions = new ArrayList<>();
    /**
     * Names that logIn refuses, compared ignoring case; Send does not check them, which lets
     * WriteAdminMessage post as admin.
     */
    private ArrayList<String> reservedUsers = new ArrayList<>();
    /**
     * Both lists are cleared and refilled from the server on each poll while this object's lock is
     * held.
     */
    private ArrayList<Message> messages = new ArrayList<>();
    private ArrayList<User> users = new ArrayList<>();

    /**
     * The empty string means not logged in: Send refuses to post and Link sends no heartbeat.
     */
    private String user = "";

    public static final boolean VIEW_ALWAYS_ON_TOP_DEFAULT = false;
    public static final boolean VIEW_ADMIN_LOGS_DEFAULT = true;
    public static final boolean VIEW_TIME_STAMP_DEFAULT = false;
    public static final boolean VIEW_DATE_STAMP_DEFAULT = false;
    private boolean viewAdminLogs = VIEW_ADMIN_LOGS_DEFAULT;
    private boolean viewTimeStamp = VIEW_TIME_STAMP_DEFAULT;
    private boolean viewDateStamp = VIEW_DATE_STAMP_DEFAULT;

    private String yourUserColor = "red";
    private String otherUserColor = "blue";
    private String adminLogColor = "green";
    /**
     * DATE, TIME and MSG are placeholders filled in by UpdateMessages, and the entities show as
     * literal double angle brackets. The colour is fixed into the string when the field is built,
     * so a later change to adminLogColor does not reach it.
     */
    private String adminLogStructure = "<font color=" + adminLogColor + ">&lt;&lt;DATE TIME&gt;&gt;  &lt;&lt;MSG&gt;&gt;</font>";
    /**
     * RGB becomes a colour name, chosen by whether the post is this client's, and USER becomes the
     * escaped name.
     */
    private String logStructure = "<font color=RGB>&lt;&lt;USER&gt;&gt;</font> MSG";
    private String logDateStructure = "<font color=RGB>&lt;&lt;DATE&gt;&gt;&lt;&lt;USER&gt;&gt;</font> MSG";
    private String logTimeStructure = "<font color=RGB>&lt;&lt;TIME&gt;&gt;&lt;&lt;USER&gt;&gt;</font> MSG";
    private String logDateTimeStructure = "<font color=RGB>&lt;&lt;DATE TIME&gt;&gt;&lt;&lt;USER&gt;&gt;</font> MSG";
    /**
     * The HTML last put into the log pane; an unchanged poll is skipped so the pane is not reset
     * and does not jump.
     */
    private String beforeText = "";
    private String userStructure = "USER";
    private String beforeUsers = "";
    /**
     * Compared with a difference of two MyMethods.parseDateTime results, so its unit is whatever
     * that method returns.
     */
    private int disconnectTime = 5;

    /**
     * The room given to every post from Send(String) and from WriteAdminMessage.
     */
    public static String publicRoom = "Public";

    private Image icon = null;
    private Image iconInverted = null;
    private Thread flashThread;
    private boolean flashThreadRunning = false;
    /**
     * Milliseconds between icon swaps while flashing.
     */
    private int flashThreadPause = 750;

    /**
     * Shown by the Ctrl+Alt+Shift+backquote key combination in keyPressed.
     */
    private Console console = new Console(this);

    public ChatManager() {
        // -------------------------------
        // Variables
        // -------------------------------
        super();
        // Null layout, so each component is placed only by the absolute bounds that Arrange sets.
        setLayout(null);

        // Upper-case entries suffice because logIn compares ignoring case.
        reservedUsers.add("ADMIN");
        reservedUsers.add("ADMINISTRATOR");

        strConversions.add(new ReplacedString("/", "&#47;"));
        strConversions.add(new ReplacedString("<", "&lt;"));
        strConversions.add(new ReplacedString(">", "&gt;"));
        strConversions.add(new ReplacedString("\\", "&#92;"));
        strConversions.add(new ReplacedString("\"", "&#34;"));
        strConversions.add(new ReplacedString("$", "&#36;"));

        // Clicks on the panel itself also reach mouseClicked and stop the flashing.
        addMouseListener(this);

        if (backgroundColor != null) setBackground(backgroundColor);

        // -------------------------------
        // usersTextPane
        // -------------------------------
        usersTextPane = new JTextPane();
        usersTextPane.setEditable(false);
        usersTextPane.setBackground(new Color(225, 225, 225));
        usersTextPane.setFont(new Font("Arial", Font.PLAIN, 15));
        usersTextPane.setForeground(Color.black);
        // HTML content type, so the markup that UpdateUsers and UpdateMessages build is rendered
        // rather than shown as text.
        usersTextPane.setContentType("text/html");
        // Key and mouse listeners on the read-only panes let Escape, the console combination and
        // stop-flashing work while those panes have focus.
        usersTextPane.addKeyListener(this);
        usersTextPane.addMouseListener(this);
        usersTextPane.setVisible(true);
        usersTextPane.setEnabled(true);

        // -------------------------------
        // usersTextPane - ScrollPane
        // -------------------------------
        usersScrollPane = new JScrollPane(usersTextPane);
        usersScrollPane.setVisible(true);
        usersScrollPane.setEnabled(true);
        usersScrollPane.setDoubleBuffered(true);
        add(usersScrollPane);

        // -------------------------------
        // logTextPane
        // -------------------------------
        logTextPane = new JTextPane();
        logTextPane.setEditable(false);
        logTextPane.setBackground(new Color(225, 225, 225));
        logTextPane.setFont(new Font("Arial", Font.PLAIN, 16));
        logTextPane.setForeground(Color.black);
        logTextPane.setContentType("text/html");
        logTextPane.addKeyListener(this);
        logTextPane.addMouseListener(this);
        logTextPane.setVisible(true);
        logTextPane.setEnabled(true);

        // -------------------------------
        // logTextPane - ScrollPane
        // -------------------------------
        logScrollPane = new JScrollPane(logTextPane);
        logScrollPane.setVisible(true);
        logScrollPane.setEnabled(true);
        logScrollPane.setDoubleBuffered(true);
        add(logScrollPane);

        // -------------------------------
        // submitBtn
        // -------------------------------
        submitBtn = new JButton("Send");
        // The button and Enter in the message box both reach actionPerformed.
        submitBtn.addActionListener(this);
        submitBtn.addMouseListener(this);
        submitBtn.setVisible(true);
        submitBtn.setEnabled(true);
        add(submitBtn);

        // -------------------------------
        // messageBox
        // -------------------------------
        messageBox = new JTextField("");
        // A JTextField fires its action on Enter, so pressing Enter posts the message.
        messageBox.addActionListener(this);
        messageBox.addKeyListener(this);
        messageBox.addMouseListener(this);
        messageBox.setVisible(true);
        messageBox.setEnabled(true);
        add(messageBox);

        // -------------------------------
        // Set Size
        // -------------------------------
        setSize(550, 550);

        // -------------------------------
        // StartLinkThread
        // -------------------------------
        StartLinkThread();
        // Runs after the link thread has started, so early polls may happen before the guest name
        // is set; until then Link sends no heartbeat. It also blocks the constructing thread on a
        // network request.
        AutoLogIn();

        if (frame != null) frame.setAlwaysOnTop(false);
    }

    /**
     * The frame is assigned only after this() returns, so during construction frame is null and
     * icon and flash features stay off until then.
     */
    public ChatManager(ChatApplication frame) {
        this();
        this.frame = frame;
    }

    /**
     * Lays out the four components from the panel size. For a 550 by 550 panel outside an applet:
     * 544 by 494, then with the 10-pixel edge border, left = top = 10 and 524 by 474. The scroll
     * panes are 424 high (474 - 40 - 10); the users pane is 125 wide and the log pane is 389 wide
     * (524 - 125 - 10).
     */
    private void Arrange() {
        // --------------------------------------
        // Dimensions
        // --------------------------------------
        int width = getWidth(), height = getHeight();

        // Outside an applet, 6 pixels of frame border come off both sizes and a further 50 off the
        // height.
        if (!MyMethods.isApplet) {
            int frameBorder = 6;
            width = getWidth() - frameBorder;
            height = getHeight() - 50 - frameBorder;
        }

        int left = 0, top = 0;

        if (edgeBorderOn) {
            left = border;
            top = border;
            width -= border * 2;
            height -= border * 2;
        }

        // --------------------------------------
        // ScrollPanes
        // --------------------------------------
        usersScrollPane.setSize(new Dimension(usersWidth, height - messageHeight - border));
        logScrollPane.setSize(new Dimension(width - usersWidth - border, height - messageHeight - border));

        if (usersOnLeft) {
            usersScrollPane.setLocation(left, top);
            // Users on the left: the log pane starts at 10 + 125 + 10 = 145 in the worked example.
            logScrollPane.setLocation(left + usersScrollPane.getWidth() + border, top);
        } else {
            // Users on the right: x = 524 - 125 + 10 = 409 in the worked example, leaving a
            // 10-pixel gap after the log pane, which spans 10 to 399.
            usersScrollPane.setLocation(width - usersScrollPane.getWidth() + border, top);
            logScrollPane.setLocation(left, top);
        }

        // --------------------------------------
        // Message Box
        // --------------------------------------
        messageBox.setSize(width - border - buttonWidth, messageHeight);
        messageBox.setLocation(left, top + usersScrollPane.getHeight() + border);

        submitBtn.setSize(buttonWidth, messageHeight);
        // The button's right edge meets the right inset: x = 10 + 524 - 75 = 459.
        submitBtn.setLocation(left + width - buttonWidth, top + usersScrollPane.getHeight() + border);

        // --------------------------------------
        // Fix
        // --------------------------------------
        usersScrollPane.setVisible(false);
        usersScrollPane.setVisible(true);

        logScrollPane.setVisible(false);
        logScrollPane.setVisible(true);

        // A relayout keeps the newest message in view.
        ScrollToBottom(logTextPane);
    }

    /**
     * Posts as the current user to the public room; an empty user leads to the not-logged-in
     * dialog in the three-argument Send.
     */
    private void Send(String msg) {
        Send(user, publicRoom, msg);
    }

    private void Send(String user, String room, String msg) {
        // An empty user shows a dialog, while an empty message is dropped without any notice.
        if (user.length() > 0) {
            if (msg.length() > 0) {
                int tries = 0;
                int lineno = 0;
                int xx = 0;
                ReplacedString rs2 = new ReplacedString("NULL", "NULL");
                // --------------------------------
                // Clean String
                // --------------------------------
                try {
                    // Each rule is replaced until the string stops changing. For "a<b" the "<"
                    // rule gives "a&lt;b" on its first pass, and the second pass changes nothing
                    // and ends the loop; tries counts these passes.
                    for (xx = 0; xx < strConversions.size(); xx++) {
                        lineno = 0;
                        ReplacedString rs = strConversions.get(xx);
                        lineno++;
                        rs2 = rs;
                        lineno++;
                        String oldMsg = "";
                        lineno++;
                        while (!oldMsg.equals(msg)) {
                            tries++;
                            lineno++;
                            oldMsg = msg;
                            lineno++;
                            msg = msg.replace(rs.getBefore(), rs.getAfter());
                        }
                        lineno++;
                    }
                }
                // --------------------------------
                // PatternSyntaxException
                // --------------------------------                
                catch (PatternSyntaxException e) {
                    MyMethods.println("ChatManager.PatternSyntaxException");
                    MyMethods.println("xx = " + xx);
                    MyMethods.println("lineno = " + lineno);
                    MyMethods.println("rs2.before = " + rs2.getBefore());
                    MyMethods.println("rs2.after = " + rs2.getAfter());
                }
                // The three-argument Message carries no date or time; the timestamps come back
                // from the server when ReadMessages next reads the log.
                Message m = new Message(user, room, msg);
                AddToDatabase(m);
            }
        } else {
            JOptionPane.showMessageDialog(this, "You must log in before you can chat", "Not Logged In", JOptionPane.ERROR_MESSAGE);
            messageBox.requestFocus();
        }
    }

    private void TestDBMS() {
        try {
            String host = "10.6.171.102";
            String login = "DB_USER";
            String password = "DB_PASSWORD";
            Connection conn = DriverManager.getConnection(host, login, password);
            Statement stmt = conn.createStatement();
            try {
                stmt.executeUpdate("INSERT INTO chat (user, room, message, datetime) VALUES ('testUser', 'testRoom', 'testMSG', 'TestTime')");
            } finally {
                stmt.close();
            }
        } catch (SQLException e) {
            System.err.println("SQLException e::");
            System.err.println(e);
            e.printStackTrace();
            System.err.println("SQLException e:: - END");
        }
    }

    /**
     * Rebuilds the whole log as HTML, one line per message joined with <BR>. It is synchronized
     * with ReadMessages, which does not hold the lock while the event thread runs this, so the two
     * cannot deadlock.
     */
    private synchronized void UpdateMessages() {
        String breakSet = "<BR>";
        String lastuser = "";
        String txt = "";
        boolean firstLine = true;
        for (int xx = 0; xx < messages.size(); xx++) {
            Message m = messages.get(xx);
            String s;
            // Posts by "admin" in any case use the admin structure, and they are skipped entirely
            // when viewAdminLogs is off.
            if (m.getUser().equalsIgnoreCase("admin")) {
                if (viewAdminLogs) {
                    s = adminLogStructure;
                } else {
                    continue;
                }
            } else {
                // The two stamp flags choose among the four structures: neither, date only, time
                // only, or both.
                if (!viewDateStamp && !viewTimeStamp) {
                    s = logStructure;
                } else if (viewDateStamp && !viewTimeStamp) {
                    s = logDateStructure;
                } else if (!viewDateStamp && viewTimeStamp) {
                    s = logTimeStructure;
                } else {
                    s = logDateTimeStructure;
                }
            }
            // The date and time are replaced first and MSG last, so the text of a message is never
            // scanned for the other placeholders.
            s = s.replaceAll("DATE", m.getDate());
            s = s.replaceAll("TIME", m.getTime());
            if (m.getUser().equalsIgnoreCase(user)) s = s.replaceAll("RGB", yourUserColor);
            else s = s.replaceAll("RGB", otherUserColor);
            // Names are escaped like posts and quoted, so a '$' or backslash in a name cannot act
            // as a group reference.
            s = s.replaceAll("USER", Matcher.quoteReplacement(Escape(m.getUser())));
            // The message is passed to replaceAll unquoted; Send's escaping has already turned '$'
            // and backslash into entities.
            s = s.replaceAll("MSG", m.getMessage());
            if (!firstLine) txt += breakSet;
            txt += s;
            firstLine = false;
            lastuser = m.getUser();
        }
        // Only a real change resets the pane, scrolls it, and may start flashing.
        if (!txt.equalsIgnoreCase(beforeText)) {
            logTextPane.setText(txt);
            ScrollToBottom(logTextPane);
            beforeText = txt;
            // Flashes only when the newest shown line comes from another named user, not from
            // admin or this user, and a frame exists.
            if (!lastuser.equalsIgnoreCase("admin") && !lastuser.equalsIgnoreCase(user) && !lastuser.equalsIgnoreCase("") && frame != null) {
                StartFlashThread();
            }
        }
    }

    /**
     * A name is shown as text in the HTML panes, escaped as Send escapes a post.
     */
    private String Escape(String s) {
        // A single pass gives the same output as Send's loop, because no replacement text contains
        // any rule's search string.
        for (int xx = 0; xx < strConversions.size(); xx++) {
            ReplacedString rs = strConversions.get(xx);
            s = s.replace(rs.getBefore(), rs.getAfter());
        }
        return s;
    }

    /**
     * Moving the caret to the end makes the pane scroll there. On an empty document the position
     * is -1, so the IllegalArgumentException is caught and logged.
     */
    private void ScrollToBottom(JTextPane t) {
        try {
            t.setCaretPosition(0);
            t.setCaretPosition(t.getDocument().getLength() - 1);
        } catch (IllegalArgumentException e) {
            MyMethods.println(MyMethods.TimeStamp() + " ChatManager.ScrollToBottom(JTextPane) - IllegalArgumentException");
            MyMethods.println(e.getMessage());
        }
    }

    private void ScrollToTop(JTextPane t) {
        try {
            t.setCaretPosition(5);
            t.setCaretPosition(0);
        } catch (IllegalArgumentException e) {
            MyMethods.println(MyMethods.TimeStamp() + " ChatManager.ScrollToTop(JTextPane) - IllegalArgumentException");
            MyMethods.println(e.getMessage());
        }
    }

    /**
     * Lists one escaped name per line. With no users the caret position is -1, and the resulting
     * exception is logged.
     */
    private void UpdateUsers() {
        String breakSet = "<BR>";
        String txt = "";
        for (int xx = 0; xx < users.size(); xx++) {
            if (xx != 0) txt += breakSet;
            User u = users.get(xx);
            String s = userStructure;
            s = s.replaceAll("USER", Matcher.quoteReplacement(Escape(u.getName())));
            txt += s;
        }
        // As with the log, an unchanged list is not written again.
        if (!txt.equalsIgnoreCase(beforeUsers)) {
            usersTextPane.setText(txt);
            try {
                usersTextPane.setCaretPosition(usersTextPane.getDocument().getLength() - 1);
            } catch (IllegalArgumentException e) {
                MyMethods.println("ChatManager.UpdateUsers() - IllegalArgumentException");
                MyMethods.println(e.getMessage());
            }
            beforeUsers = txt;
        }
    }

    /**
     * Posts under the name "admin", so it works even when not logged in, and UpdateMessages shows
     * the line in admin style.
     */
    private void WriteAdminMessage(String s) {
        Send("admin", publicRoom, s);
    }

    /**
     * Starts only if no link thread exists, so repeated calls do not start a second poller.
     */
    private void StartLinkThread() {
        if (linkThread == null) {
            linkThread = new Thread(this, "Chat Link Thread");
            linkThreadRunning = true;
            linkThread.start();
        }
    }

    /**
     * Only clears the reference and the flag; the thread leaves its loop after its current Link
     * call and sleep.
     */
    private void StopLinkThread() {
        if (linkThread != null) {
            linkThread = null;
            linkThreadRunning = false;
        }
    }

    /**
     * A flash already in progress is left running, so new posts do not start more threads.
     */
    private void StartFlashThread() {
        if (flashThread == null) {
            flashThread = new Thread(this, "Chat Flash Thread");
            flashThreadRunning = true;
            flashThread.start();
        }
    }

    /**
     * Restores the normal icon, even if the stop happens while the inverted one is showing.
     */
    private void StopFlashThread() {
        if (flashThread != null) {
            flashThread = null;
            flashThreadRunning = false;
        }
        if (frame != null) frame.setIconImage(icon);
    }

    /**
     * One poll. Messages are read and shown, then users are read, stale ones are marked logged
     * out, and the list is shown.
     */
    private void Link() {
        if (debugBO) MyMethods.println("ChatManager.Link()");
        ReadMessages();
        OnSwingThread(this::UpdateMessages);
        ReadUsers();
        CheckForOutDatedUsers();
        OnSwingThread(this::UpdateUsers);

        // The heartbeat refreshes this client's last-connected time so that other clients do not
        // time it out in CheckForOutDatedUsers.
        if (user.length() > 0) SyncUser(user, "T");

        // The first pass lays out the panes on the event thread and loads the icons.
        if (justStarted) {
            justStarted = false;
            OnSwingThread(this::Arrange);
            LoadIcons();
        }
    }

    /**
     * Swing's components may only be changed on its event thread; the link thread waits there for
     * each change, so that it never lays out the panes while the window is being built or painted.
     */
    private void OnSwingThread(Runnable change) {
        try {
            SwingUtilities.invokeAndWait(change);
        } catch (InterruptedException | InvocationTargetException e) {
            MyMethods.println("ChatManager.OnSwingThread(Runnable) - " + e);
        }
    }

    /**
     * Builds a guest name from the server's count of user rows, announces the log-in, and marks
     * the name active.
     */
    private void AutoLogIn() {
        // --------------------------------
        // Setup
        // --------------------------------
        String rowsST = "";
        boolean DEBUG = false;
        String root = "http://chat.example/java/scripts/";

        // --------------------------------
        // Ask the server for the user row count to build a guest name
        // --------------------------------
        try {
            URL url = new URL(root + "rows.php");
            URLConnection urlConn = url.openConnection();
            urlConn.setDoInput(true);
            urlConn.setDoOutput(true);
            urlConn.setUseCaches(false);
            urlConn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

            DataOutputStream dos = new DataOutputStream(urlConn.getOutputStream());
            // The table name is encoded with Score.EncodeString and then URL-encoded, as every
            // value posted in this class is.
            String message = new StringBuffer("table=")
                    .append(URLEncoder.encode(Score.EncodeString("users"), "UTF-8"))
                    .toString();
            dos.writeBytes(message);
            dos.flush();
            dos.close();
            BufferedReader br = new BufferedReader(new InputStreamReader(urlConn.getInputStream()));
            String s = br.readLine();
            // Only the first line of the reply is used, as the row count.
            rowsST = s.trim();
            if (DEBUG) {
                MyMethods.println(s);
                while (s != null) {
                    s = br.readLine();
                    MyMethods.println(s);
                }
            }
            br.close();
        } catch (MalformedURLException e) {
            MyMethods.println("MalformedURLException in ChainShot.CreateCompleteServerFile() - " + e);
        } catch (IOException e) {
            MyMethods.println("IOException in ChainShot.CreateCompleteServerFile() - " + e);
        }

        // If the request failed, rowsST is still empty and the name is just "Guest #"; a reply of
        // "12" gives "Guest #12".
        user = "Guest #" + rowsST;
        WriteAdminMessage("User \"" + user + "\" has logged in.");
        SyncUser(user, "T");
        requestFocus();
    }

    /**
     * Every client checks every user against the server clock. This client's own entry may be
     * marked logged out here too, and the heartbeat later in the same Link pass marks it active
     * again.
     */
    private synchronized void CheckForOutDatedUsers() {
        // ---------------------------
        // Set Date Time
        // ---------------------------
        double time = MyMethods.parseDateTime(MyMethods.ServerDateTime());
        double sync;

        for (int r = 0; r < users.size(); r++) {
            User u = users.get(r);
            sync = MyMethods.parseDateTime(u.getLastConnectedDateTime());

            // check if sync is outdated
            if ((time - sync) >= disconnectTime) {
                SyncUser(u.getName(), "F");
            }
        }
    }

    /**
     * Swaps between the two icons by comparing references. Any icon other than the normal one,
     * including none, is replaced by the normal one.
     */
    private void Flash() {
        boolean DEBUGBO = false;
        if (frame.getIconImage() == icon) {
            if (DEBUGBO) MyMethods.println("flash - part1");
            frame.setIconImage(iconInverted);
        } else {
            if (DEBUGBO) MyMethods.println("flash - part2");
            frame.setIconImage(icon);

        }
    }

    /**
     * Runs on the link thread during the first Link pass; until then both icons are null.
     */
    private void LoadIcons() {
        try {
            icon = MyMethods.LoadImage(new URL("http://chat.example/images/JavaCup.gif"));
            iconInverted = MyMethods.LoadImage(new URL("http://chat.example/images/JavaCupInverted.gif"));
        } catch (MalformedURLException e) {
            MyMethods.println("ChatManager.LoadIcons() - MalformedURLException");
            MyMethods.println(e.getMessage());
        }
    }

    // --------------------------------
    // PHP
    // --------------------------------
    private synchronized boolean ReadMessages() {
        String root = "http://chat.example/java/";
        boolean connected = true;

        try {
            URL url = new URL(root + "scripts/readChat.php");
            if (debugBO) MyMethods.println("ChatManager.ReadMessages() - Step 1/8");
            URLConnection urlConn = url.openConnection();
            if (debugBO) MyMethods.println("ChatManager.ReadMessages() - Step 2/8");
            urlConn.setDoInput(true);
            if (debugBO) MyMethods.println("ChatManager.ReadMessages() - Step 3/8");
            urlConn.setUseCaches(false);
            if (debugBO) MyMethods.println("ChatManager.ReadMessages() - Step 4/8");
            // Waits up to 5 seconds to connect.
            urlConn.setConnectTimeout(5000);
            BufferedReader br = new BufferedReader(new InputStreamReader(urlConn.getInputStream()));
            if (debugBO) MyMethods.println("ChatManager.ReadMessages() - Step 5/8");
            String nextLine;
            // Clearing happens only after the stream has opened, so a failed connection leaves the
            // old list in place.
            messages.clear();
            while ((nextLine = br.readLine()) != null) {
                try {
                    if (debugBO) MyMethods.println("ChatManager.ReadMessages() - Step 6/8");
                    // nextLine can look like ...
                    // "[Encoded_User] [Encoded_Room] [Encoded_Msg] [Encoded_Date] [Encoded_Time]"
                    if (debugBO) MyMethods.println("ChatManager.ReadMessages() - nextLine = " + nextLine);
                    // Each line holds five whitespace-separated encoded fields; the Message
                    // constructor takes time before date, the reverse of the line's order.
                    StringTokenizer s = new StringTokenizer(nextLine);
                    String userST = Score.DecodeString(s.nextToken());
                    String roomST = Score.DecodeString(s.nextToken());
                    String msgST = Score.DecodeString(s.nextToken());
                    String dateST = Score.DecodeString(s.nextToken());
                    String timeST = Score.DecodeString(s.nextToken());
                    if (debugBO) MyMethods.println("ChatManager.ReadMessages() - user=" + userST);
                    if (debugBO) MyMethods.println("ChatManager.ReadMessages() - room=" + roomST);
                    if (debugBO) MyMethods.println("ChatManager.ReadMessages() - msg=" + msgST);
                    if (debugBO) MyMethods.println("ChatManager.ReadMessages() - date=" + dateST);
                    if (debugBO) MyMethods.println("ChatManager.ReadMessages() - time=" + timeST);
                    messages.add(new Message(userST, roomST, msgST, timeST, dateST));
                    if (debugBO) MyMethods.println("ChatManager.ReadMessages() - Step 7/8");
                } catch (NoSuchElementException e) {
                    MyMethods.println("NoSuchElementException in ChatManager.ReadMessages() - " + e);
                    MyMethods.println(e.getMessage());
                }
            }
            br.close();
            if (debugBO) MyMethods.println("ChatManager.ReadMessages() - Step 8/8");
        } catch (MalformedURLException e) {
            MyMethods.println("MalformedURLException in ChatManager.ReadMessages() - " + e);
            MyMethods.println(e.getMessage());
            connected = false;
        } catch (IOException e) {
            MyMethods.println("IOException in ChatManager.ReadMessages() - " + e);
            MyMethods.println(e.getMessage());
            connected = false;
        } catch (AccessControlException e) {
            MyMethods.println("AccessControlException in ChatManager.ReadMessages() - " + e);
            MyMethods.println(e.getMessage());
            connected = false;
        }
        return connected;
    }

    /**
     * Replaces users with the server's active-user list, three fields per line, and returns false
     * on any failure.
     */
    private synchronized boolean ReadUsers() {
        boolean DEBUG = false;
        String root = "http://chat.example/java/";
        boolean connected = true;

        try {
            URL url = new URL(root + "scripts/readActiveUsers.php");
            URLConnection urlConn = url.openConnection();
            urlConn.setDoInput(true);
            urlConn.setUseCaches(false);
            urlConn.setConnectTimeout(5000);
            BufferedReader br = new BufferedReader(new InputStreamReader(urlConn.getInputStream()));
            String nextLine;
            users.clear();
            while ((nextLine = br.readLine()) != null) {
                // Blank lines are skipped.
                if (nextLine.trim().length() > 0) {
                    if (DEBUG) MyMethods.println(nextLine);
                    StringTokenizer s = new StringTokenizer(nextLine);
                    String userST = Score.DecodeString(s.nextToken());
                    String dateST = Score.DecodeString(s.nextToken());
                    String timeST = Score.DecodeString(s.nextToken());
                    if (DEBUG) {
                        MyMethods.println("--user=" + userST);
                        MyMethods.println("--date=" + dateST);
                        MyMethods.println("--time=" + timeST);
                    }
                    // The User constructor takes time before date, the reverse of the line's
                    // order.
                    User u = new User(userST, timeST, dateST);
                    users.add(u);
                }
            }
            br.close();
        } catch (MalformedURLException e) {
            MyMethods.println(MyMethods.TimeStamp() + " MalformedURLException in ChatManager.ReadUsers() - " + e);
            MyMethods.println(e.getMessage());
            connected = false;
        } catch (IOException e) {
            MyMethods.println(MyMethods.TimeStamp() + " IOException in ChatManager.ReadUsers() - " + e);
            MyMethods.println(e.getMessage());
            connected = false;
        } catch (AccessControlException e) {
            MyMethods.println(MyMethods.TimeStamp() + " AccessControlException in ChatManager.ReadUsers() - " + e);
            MyMethods.println(e.getMessage());
            connected = false;
        } catch (NoSuchElementException e) {
            MyMethods.println(MyMethods.TimeStamp() + " NoSuchElementException in ChatManager.ReadUsers() - " + e);
            MyMethods.println(e.getMessage());
            connected = false;
        }
        return connected;
    }

    /**
     * Posts one message as user, message and room form fields, blocking the calling thread until
     * the server replies.
     */
    private static void AddToDatabase(Message m) {
// --------------------------------
// PHP
// --------------------------------        
        boolean DEBUG = false;
        String root = "http://chat.example/java/scripts/";

        try {
            URL url = new URL(root + "writeToChat.php");
            URLConnection urlConn = url.openConnection();
            urlConn.setDoInput(true);
            urlConn.setDoOutput(true);
            urlConn.setUseCaches(false);
            urlConn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

            DataOutputStream dos = new DataOutputStream(urlConn.getOutputStream());
            String message = new StringBuffer("user=")
                    .append(URLEncoder.encode(Score.EncodeString(m.getUser()), "UTF-8"))
                    .append("&message=")
                    .append(URLEncoder.encode(Score.EncodeString(m.getMessage()), "UTF-8"))
                    .append("&room=")
                    .append(URLEncoder.encode(Score.EncodeString(m.getRoom()), "UTF-8"))
                    .toString();
            dos.writeBytes(message);
            dos.flush();
            dos.close();
            BufferedReader br = new BufferedReader(new InputStreamReader(urlConn.getInputStream()));
            // The reply is read but only printed when DEBUG is on.
            String s = br.readLine();
            if (DEBUG) {
                MyMethods.println(s);
                while (s != null) {
                    s = br.readLine();
                    MyMethods.println(s);
                }
            }
            br.close();
        } catch (MalformedURLException e) {
            MyMethods.println(MyMethods.TimeStamp() + " MalformedURLException in ChainShot.AddToDatabase() - " + e);
        } catch (IOException e) {
            MyMethods.println(MyMethods.TimeStamp() + " IOException in ChainShot.CreateCompleteServerFile() - " + e);
        }
    }

    /**
     * Marks a name active ("T") or logged out ("F") on the server.
     */
    private static void SyncUser(String user, String loggedIn) {
// --------------------------------
// PHP
// --------------------------------
        boolean DEBUG = false;
        String root = "http://chat.example/java/scripts/";
        // a log-out ("F") is retried until the server accepts it, in three tries at most
        boolean mustComplete = loggedIn.equalsIgnoreCase("F");
        boolean done = false;
        int tries = 0;

        while (!done) {
            tries++;
            // With "T", done is set before the first attempt, so there is exactly one try with no
            // sleep. With "F", three failures run as: try 1 fails and sleeps 250 ms, try 2 fails
            // and sleeps, and try 3 sets done first and ends the loop whatever its outcome.
            if (!mustComplete || tries == 3) done = true;
            try {
                URL url = new URL(root + "writeToUsers.php");
                URLConnection urlConn = url.openConnection();
                urlConn.setDoInput(true);
                urlConn.setDoOutput(true);
                urlConn.setUseCaches(false);
                urlConn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

                DataOutputStream dos = new DataOutputStream(urlConn.getOutputStream());
                String message = new StringBuffer("user=")
                        .append(URLEncoder.encode(Score.EncodeString(user), "UTF-8"))
                        .append("&loggedin=")
                        .append(URLEncoder.encode(Score.EncodeString(loggedIn), "UTF-8"))
                        .toString();
                dos.writeBytes(message);
                dos.flush();
                dos.close();
                BufferedReader br = new BufferedReader(new InputStreamReader(urlConn.getInputStream()));
                String s = br.readLine();
                if (DEBUG) {
                    MyMethods.println(s);
                    while (s != null) {
                        s = br.readLine();
                        MyMethods.println(s);
                    }
                }
                br.close();
                // A successful request ends the loop at once.
                done = true;
            } catch (MalformedURLException e) {
                MyMethods.println(MyMethods.TimeStamp() + " MalformedURLException in ChainShot.CreateCompleteServerFile() - " + e);
            } catch (IOException e) {
                MyMethods.println(MyMethods.TimeStamp() + " IOException in ChainShot.CreateCompleteServerFile() - " + e);
            }
            try {
                // Only failed attempts that will be retried sleep.
                if (!done) Thread.sleep(250);
            } catch (InterruptedException e) {
            }
        }
    }

    /**
     * The link thread is stopped first so that no new Link pass sends another "T" heartbeat after
     * the log-out; a pass already running may still finish.
     */
    public void shutDown() {
        StopLinkThread();
        StopFlashThread();
        logOut();
    }

    /**
     * Asks for a name and returns true only if it was accepted. When already logged in, the
     * current name is the default and the call acts as a rename.
     */
    public boolean logIn() {
        if (debugBO) MyMethods.println("ChatManager.logIn() - Step 1/2");

        // ---------------------------
        // Variables
        // ---------------------------
        boolean result = false;
        String defaultText = "Your Name Here...";
        boolean change = false;
        if (user.length() > 0) {
            change = true;
            defaultText = user;
        }

        // ---------------------------
        // Log In
        // ---------------------------
        String name = JOptionPane.showInputDialog("Enter Your Name:", defaultText);
        boolean valid = true;
        boolean taken = false;

        // ---------------------------
        // Check Name
        // ---------------------------
        if (name != null) {
            for (int xx = 0; xx < reservedUsers.size(); xx++) {
                String s = reservedUsers.get(xx);
                if (name.equalsIgnoreCase(s)) valid = false;
            }

            // The user list is reread under this object's lock, so the link thread cannot clear it
            // during the check.
            synchronized (this) {
                ReadUsers();
                for (int xx = 0; xx < users.size(); xx++) {
                    User u = users.get(xx);
                    if (name.equalsIgnoreCase(u.getName())) taken = true;
                }
            }
        }

        // ---------------------------
        // Display Greeting
        // ---------------------------
        if (!taken && valid && name != null && name.length() > 0 && !name.equalsIgnoreCase(defaultText)) {
            if (change) {
                // On a rename the old name is announced and marked logged out before the new name
                // is set and marked active.
                WriteAdminMessage("User \"" + user + "\" will now be known as \"" + name + "\".");
                SyncUser(user, "F");
            } else {
                WriteAdminMessage("User \"" + name + "\" has logged in.");
            }
            user = name;
            SyncUser(user, "T");
            requestFocus();
            result = true;
        } else if (!valid) {
            JOptionPane.showMessageDialog(this, "You have chosen a reserved user name. You are not logged in.", "Invalid User Name", JOptionPane.ERROR_MESSAGE);
        } else if (taken) {
            JOptionPane.showMessageDialog(this, "You name you have chosen is already in use. You are not logged in.", "Invalid User Name", JOptionPane.ERROR_MESSAGE);
        } else if (!change) {
            JOptionPane.showMessageDialog(this, "An invalid user name has been entered. You are not logged in.", "Invalid User Name", JOptionPane.ERROR_MESSAGE);
        }
        if (debugBO) MyMethods.println("ChatManager.logIn() - Step 2/2 - " + result);
        return result;
    }

    /**
     * Announces the log-out before clearing user; the announcement posts as admin, so it does not
     * depend on user.
     */
    public void logOut() {
        if (debugBO) MyMethods.println("ChatManager.logOut() - Step 1/2");
        if (user.length() > 0) {
            WriteAdminMessage("User \"" + user + "\" has logged out.");
            SyncUser(user, "F");
            user = "";
        }
        if (debugBO) MyMethods.println("ChatManager.logOut() - Step 2/2");
    }

    /**
     * Flashing only exists with a frame, so without one this does nothing.
     */
    public void stopFlashing() {
        if (frame != null) StopFlashThread();
    }

    // --------------------------------
    // Size and Thread
    // --------------------------------
    public void setSize(Dimension d) {
        super.setSize(d);
        Arrange();
    }

    public void setSize(int width, int height) {
        super.setSize(width, height);
        Arrange();
    }

    /**
     * Both threads enter here. The link thread passes the first loop and skips the second; the
     * flash thread fails the first loop's identity check and runs the second. Each loop ends once
     * its flag is cleared or its reference no longer points to the current thread.
     */
    public void run() {
        while (linkThreadRunning && Thread.currentThread() == linkThread) {
            try {
                Link();
                Thread.sleep(linkThreadPause);
            } catch (InterruptedException e) {
            }
        }
        while (flashThreadRunning && Thread.currentThread() == flashThread) {
            try {
                Flash();
                Thread.sleep(flashThreadPause);
            } catch (InterruptedException e) {
            }
        }
    }

    // --------------------------------
    // Keys
    // --------------------------------
    public void keyPressed(KeyEvent e) {
        if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
            messageBox.setText("");
        }
        stopFlashing();
        if (e.isAltDown() && e.isControlDown() && e.isShiftDown() && e.getKeyCode() == KeyEvent.VK_BACK_QUOTE) {
            console.setVisible(true);
        }
    }

    public void keyReleased(KeyEvent e) {
    }

    public void keyTyped(KeyEvent e) {
    }

    // --------------------------------
    // Mouse
    // --------------------------------
    public void mouseClicked(MouseEvent e) {
        stopFlashing();
    }

    public void mouseEntered(MouseEvent e) {
    }

    public void mouseExited(MouseEvent e) {
    }

    public void mousePressed(MouseEvent e) {
    }

    public void mouseReleased(MouseEvent e) {
    }

    // --------------------------------
    // Action
    // --------------------------------
    public void actionPerformed(ActionEvent e) {
        String msg = messageBox.getText();
        messageBox.setText("");
        Send(msg);
    }

    /**
     * Only DEBUG is recognised: it flips debugBO and returns true, and any other command returns
     * false.
     */
    public boolean translate(String cmd) {
        boolean result = false;
        if (cmd.equalsIgnoreCase("DEBUG")) {
            debugBO = !debugBO;
            result = true;
        }
        return result;
    }

    // --------------------------------
    // Functions
    // --------------------------------
    public void requestFocus() {
        messageBox.requestFocus();
    }

    /**
     * Each toggle rerenders the log at once on the calling thread and returns the new flag value.
     */
    public boolean toggleViewAdminLogs() {
        viewAdminLogs = !viewAdminLogs;
        UpdateMessages();
        return viewAdminLogs;
    }

    public boolean toggleViewDateStamp() {
        viewDateStamp = !viewDateStamp;
        UpdateMessages();
        return viewDateStamp;
    }

    public boolean toggleViewTimeStamp() {
        viewTimeStamp = !viewTimeStamp;
        UpdateMessages();
        return viewTimeStamp;
    }

    public void rearrange() {
        Arrange();
    }

    /**
     * Returns true when the users pane ends up on the right.
     */
    public boolean toggleUsersRight() {
        usersOnLeft = !usersOnLeft;
        Arrange();
        return !usersOnLeft;
    }

    /**
     * Needs a frame, and returns the state read back from the frame after the change.
     */
    public boolean toggleAlwaysOnTop() {
        frame.setAlwaysOnTop(!frame.isAlwaysOnTop());
        return frame.isAlwaysOnTop();
    }
}
