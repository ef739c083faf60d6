/**
 * Dialog text shown once play reaches its time; shown starts cleared.
 */
class Label {
	String text;
	int time;
	boolean shown;

	public Label(int time, String text) {
		this.text = text;
		this.time = time;
		shown = false;
	}

	public void setText(String text) {
		this.text = text;
	}
}
