package chat;

/**
 * A text and what it is replaced with.
 */
class ReplacedString {
	private String before, after;

	public ReplacedString(String BEFORE, String AFTER) {
		before = BEFORE;
		after = AFTER;
	}

	public String getBefore() {
		return before;
	}

	public String getAfter() {
		return after;
	}
}
