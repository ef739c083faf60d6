/**
 * Text paired with a numeric code; dirty starts cleared.
 */
class Label {
	String text;
	int code;
	boolean dirty;

	public Label(int code, String text) {
		this.text = text;
		this.code = code;
		dirty = false;
	}

	public void setText(String text) {
		this.text = text;
	}
}
