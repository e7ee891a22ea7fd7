package fresh;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * The token form in which values travel to and from the chat site: plain ASCII with no
 * whitespace, so that a line of tokens splits on whitespace.
 */
public class Score {
	public static String EncodeString(String s) {
		return URLEncoder.encode(s, StandardCharsets.UTF_8);
	}

	public static String DecodeString(String token) {
		return URLDecoder.decode(token, StandardCharsets.UTF_8);
	}
}
