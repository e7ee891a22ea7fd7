/*
 * Holds a user's name with last-connected date and time, returned separately or as "date time";
 * toString puts that in parentheses after the name.
 */
package chat;

class User {
	private String name, lastConnectedDate, lastConnectedTime;

	public User(String USER, String TIME, String DATE) {
		name = USER;
		lastConnectedDate = DATE;
		lastConnectedTime = TIME;
	}

	public String getLastConnectedDateTime() {
		return lastConnectedDate + " " + lastConnectedTime;
	}

	public String getLastConnectedDate() {
		return lastConnectedDate;
	}

	public String getLastConnectedTime() {
		return lastConnectedTime;
	}

	public String getName() {
		return name;
	}

	@Override
	public String toString() {
		return name + " (" + lastConnectedDate + " " + lastConnectedTime + ")";
	}
}
