/*
 * Checks both wire forms: Score tokens must be visible ASCII without whitespace and decode back to
 * the exact text, and parsed site stamps must be epoch seconds.
 */
package fresh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The forms in which values and stamps travel between the program and the chat site. */
public class WireTest {
	@Test
	public void tokensHoldNoWhitespaceAndGiveAnyTextBack() {
		for (String text : new String[] { "a b\tc\nd", "`quoted` 100% &#47; <&>+", "héllo € 日本" }) {
			String token = Score.EncodeString(text);
			assertTrue(token, token.matches("\\p{Graph}+"));
			assertEquals(text, Score.DecodeString(token));
		}
	}

	@Test
	public void parsedStampsDifferByTheSecondsBetweenThem() {
		// Across a year boundary, 23:59:58 to 00:00:03 is 2 + 3 = 5 seconds.
		assertEquals(5, MyMethods.parseDateTime("2027-01-01 00:00:03") - MyMethods.parseDateTime("2026-12-31 23:59:58"), 0);
		// The delta of 2 covers the stamp's truncation to whole seconds.
		assertEquals(System.currentTimeMillis() / 1000.0, MyMethods.parseDateTime(MyMethods.ServerDateTime()), 2);
	}
}
