package com.talmefen.tvatv.mobile;

/**
 * Keeps reminders (reservations) that are shown when due.
 */
public interface IReservationManager {

	/**
	 * One reminder. type 2 is a play url, other types open a web window; delay and deadline are
	 * in ms, deadline being the due time.
	 */
	class ItemInfo {
		public String url;
		public String title;
		public String content;
		public int type;
		public long delay;
		public long deadline;
	}

	int addItem(String key, ItemInfo info);

	int removeItem(String key);
}
