/*
 * Holds one chat post (user, room, text, optional time and date) with value equality over all five
 * fields and a tab-separated save form.
 */
package chat;

import fresh.Score;

import java.util.Objects;

class Message {
	public static final String separator = "\t";
	public static final String spaceReplacement = "`";
	private String date, room, time, user, msg;

	public Message(String USER, String ROOM, String MSG, String TIME, String DATE) {
		date = DATE;
		time = TIME;
		msg = MSG;
		user = USER;
		room = ROOM;
	}

	/**
	 * Date and time stay null; equals and hashCode use Objects methods, so null fields compare and
	 * hash without error.
	 */
	public Message(String USER, String ROOM, String MSG) {
		msg = MSG;
		user = USER;
		room = ROOM;

	}

	public String getUser() {
		return user;
	}

	public String getMessage() {
		return msg;
	}

	public String getRoom() {
		return room;
	}

	public String getDate() {
		return date;
	}

	public String getTime() {
		return time;
	}

	@Override
	public boolean equals(Object o) {
		// Delegates to the Message overload after the cast; an argument of any other class fails
		// the cast and yields false.
		try {
			Message testmsg = (Message) o;
			return equals(testmsg);
		} catch (ClassCastException e) {
			return false;
		}
	}

	public boolean equals(Message testmsg) {
		if (Objects.equals(testmsg.user, user) && Objects.equals(testmsg.msg, msg) && Objects.equals(testmsg.room, room)
				&& Objects.equals(testmsg.date, date) && Objects.equals(testmsg.time, time))
			return true;
		else
			return false;
	}

	@Override
	public int hashCode() {
		return Objects.hash(user, msg, room, date, time);
	}

	public String saveString() {
		// Only user, room and text are saved, each passed through Score.EncodeString and joined by
		// tabs; date and time are dropped.
		return Score.EncodeString(user) + separator + Score.EncodeString(room) + separator + Score.EncodeString(msg);
	}

	@Override
	public String toString() {
		return "<<" + user + ">> (" + room + ") " + msg;
	}
}
