/*
 * Keeps a fixed pool of ten floating text labels that rise and then vanish. init must run first,
 * and setRenderer must run before drawAll. spawn takes the first hidden slot and drops the text
 * when all ten are busy. Each updateAll call ages a visible label by one, whatever the delta, and
 * each step raises it 5 pixels. A label hides on its eleventh update.
 */
import javax.microedition.lcdui.Graphics;

public class FloatTextPool implements GameData,
	Renderable
{
	static FloatTextPool[] pool;
	static BitmapFont renderer;
	private boolean visible;
	private int[] position = new int[2];
	private String text;
	private int age;

	public static void init ()
	{
		pool = new FloatTextPool[10];

		for (int i = 0; i < pool.length; ++i)
			pool[i] = new FloatTextPool();
	}

	public static void setRenderer (BitmapFont r)
	{
		renderer = r;
	}

	public static void spawn (String text, int x, int y)
	{
		for (int i = 0; i < pool.length; ++i)
			if (!pool[i].visible)
			{
				pool[i].activate(text, x, y);
				break;
			}
	}

	public static void drawAll (Graphics g, int startx, int starty)
	{
		for (int i = 0; i < pool.length; ++i)
			pool[i].draw(g, startx, starty);
	}

	public static void updateAll (int delta)
	{
		for (int i = 0; i < pool.length; ++i)
			pool[i].update(delta);
	}

	FloatTextPool ()
	{
		visible = false;
		text = "";
	}

	private void update (int delta)
	{
		if (!visible)
			return;

		if (++age > 10)
			visible = false;
	}

	private void draw (Graphics g, int startx, int starty)
	{
		if (visible)
			renderer.drawString(g, text, position[0] + startx, position[1] - 5 * age + starty, Graphics.HCENTER | Graphics.VCENTER);
	}

	private void activate (String text, int x, int y)
	{
		visible = true;
		position[0] = x;
		position[1] = y;
		this.text = text;
		age = 0;
	}
}
