/*
 * Mutable record with a value, note, title, index and level; only value is exposed through
 * getValue. It does not override equals or hashCode, so instances compare by identity.
 */
package records;

public final class LevelRecord extends Record {

	private String value;
	private int index;
	private String note;
	private String title;
	private int level;

	@Override
	public final String getValue() {
		return value;
	}

	public final int getIndex() {
		return index;
	}

	public final String getNote() {
		return note;
	}

	public final String getTitle() {
		return title;
	}

	public final int getLevel() {
		return level;
	}

	public final void setValue(String newValue) {
		value = newValue;
	}

	public final void setIndex(int newIndex) {
		index = newIndex;
	}

	public final void setNote(String newNote) {
		note = newNote;
	}

	public final void setTitle(String newTitle) {
		title = newTitle;
	}

	public final void setLevel(int newLevel) {
		level = newLevel;
	}
}
