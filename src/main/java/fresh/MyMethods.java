package fresh;

import java.awt.Image;
import java.awt.Toolkit;
import java.net.URL;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;

/**
 * Helpers shared by the chat's classes: logging, the chat site's date and time form, and images.
 */
public class MyMethods {
	/**
	 * True when running inside an applet host. Must be set before the menus are built.
	 */
	public static boolean isApplet = false;

	/**
	 * The form in which the chat site stamps users and posts: date, a space, time, local time.
	 */
	private static final DateTimeFormatter SERVER_DATE_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

	public static void println(String s) {
		System.out.println(s);
	}

	public static String TimeStamp() {
		return LocalDateTime.now().format(DateTimeFormatter.ISO_LOCAL_TIME);
	}

	public static String ServerDateTime() {
		return LocalDateTime.now().format(SERVER_DATE_TIME);
	}

	/**
	 * @return the seconds since the epoch of a "date time" text in the chat site's form
	 */
	public static double parseDateTime(String dateTime) {
		return LocalDateTime.parse(dateTime, SERVER_DATE_TIME).atZone(ZoneId.systemDefault()).toEpochSecond();
	}

	public static Image LoadImage(URL url) {
		return Toolkit.getDefaultToolkit().getImage(url);
	}
}
