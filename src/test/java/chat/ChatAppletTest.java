/*
 * Drives the applet as a page would, through a stub whose only parameter is debug set to true. It
 * checks that init prints the link trace, that the menu offers Log In but neither Quit nor Always
 * On Top, and that destroy posts the guest's log-out to the site.
 */
package chat;

import static chat.ChatSite.item;
import static chat.ChatSite.nextGuest;
import static chat.ChatSite.posted;
import static chat.ChatSite.stdout;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import fresh.MyMethods;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.net.URL;

import org.junit.Test;

/** The applet's job, with the test as its host: the debug parameter, init, then destroy on unload. */
@SuppressWarnings("deprecation")
public class ChatAppletTest {
	@Test
	public void debugParameterTracesMenuHasNoQuitOrOnTopAndDestroyLogsOut() throws Exception {
		// Read before init, because the guest name is the users table's row count at the moment of
		// sign-in.
		String guest = nextGuest();
		ChatApplet applet = new ChatApplet();
		try {
			applet.setStub(new AppletStub() {
				public String getParameter(String name) {
					return name.equals("debug") ? "true" : null;
				}

				public boolean isActive() {
					return true;
				}

				public URL getDocumentBase() {
					return null;
				}

				public URL getCodeBase() {
					return null;
				}

				public AppletContext getAppletContext() {
					return null;
				}

				public void appletResize(int width, int height) {
				}
			});
			applet.init();
			assertTrue(stdout(600).contains("ChatManager.Link()"));
			assertNotNull(item(applet.getJMenuBar(), "Log In"));
			assertNull(item(applet.getJMenuBar(), "Quit"));
			assertNull(item(applet.getJMenuBar(), "Always On Top"));
			applet.destroy();
			assertTrue(posted("admin", "User &#34;" + guest + "&#34; has logged out."));
		} finally {
			// Resets the shared applet flag, then sends debug once more, which toggles the trace
			// back off so later tests in this JVM start without it.
			MyMethods.isApplet = false;
			((ChatManager) applet.getContentPane().getComponent(0)).translate("debug");
		}
	}
}
