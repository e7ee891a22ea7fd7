package fresh;

/**
 * Receives an integer action code whose meaning is shared between caller and implementer.
 */
public interface CodeListener {
	/**
	 * Handles the given action code.
	 * 
	 * @param flag
	 *            the action code
	 */
	public void takeAction(int flag);
}
