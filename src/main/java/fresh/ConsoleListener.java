package fresh;

/**
 * Receives console input. A false return from translate means the text was not handled.
 */
public interface ConsoleListener {
	/**
	 * Handles text entered into the console.
	 * 
	 * @param text
	 *            text that was entered into the console
	 * @return true if the text was handled
	 */
	public boolean translate(String text);

	public void requestFocus();
}
