/*
 * A kind-4 unit that plays sequence 0 of animation 50 at its screen position after show(), and
 * hides itself once updateTimer finds the animation finished.
 */
import javax.microedition.lcdui.Graphics;

class TimedPanel extends GameUnit {

	private AnimationPlayer countdown = new AnimationPlayer(50, 0);

	public boolean visible = false;

	static public void setupTimer() {
		DatContainer.ensureLoaded(50, 0);
	}

	static public void init() {

	}

	public TimedPanel() {
		super(4);
	}

	public void show() {
		visible = true;
		countdown.playSequenceLoop(0, false);
	}

	public void paint(Graphics g) {
		if (visible) {

			countdown.paintAt(g, screenPos[0], screenPos[1]);
		}
	}

	public void updateTimer(int dt) {
		countdown.advance(dt);
		if (countdown.isFinished()) {
			visible = false;
		}

	}
}
