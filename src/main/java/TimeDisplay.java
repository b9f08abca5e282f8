/*
 * Shows a millisecond time as m:ss text at a fixed spot and blinks it during the last 10 seconds.
 * set clamps the value and rebuilds the cached text, and show, addTime and load all go through it.
 * save and load keep the time and the visibility in that order.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

class TimeDisplay implements GameData
{
	private int time;
	private String timeText;
	private boolean visible = false;

	private static BitmapFont renderer;

	/**
	 * Takes whole seconds: 75 gives "1:15" and 65 gives "1:05".
	 */
	public static String formatTime (int currentTime)
	{
		int minutes = currentTime / 60;
		int seconds = currentTime % 60;

		String result = "" + minutes + ":";

		// Add zero padding if less than 10 seconds.
		if( seconds < 10 )
			result += "0";

		result += seconds;

		return result;
	}

	static void setRenderer (BitmapFont r)
	{
		renderer = r;
	}

	public void set (int time)
	{
		/*
			"time" is in milliseconds; below 10 seconds the text
			flashes on/off every 200 ms
		*/

		if (time < 0)
			time = 0;

		// The text is blank when time/200 is even: 9600 ms gives 48 and blanks, while 9800 ms
		// gives 49 and shows "0:09".
		if (time < 10000 && ((time / 200) % 2 == 0))
		{ 
			timeText = "";
		}
		else
		{ 
			timeText = formatTime(time / 1000);	// round down
		}

		this.time = time;
	}

	public int getTime()
	{
		return time;
	}

	public boolean isVisible()
	{
		return visible;
	}

	public void addTime( int time )
	{
		set( this.time + time );
	}

	public void draw (Graphics g)
	{
		if (visible)
		{
			//Drawing time
			renderer.drawString( g, timeText, 5, 18 );
							
		}
	}

	public void show (int time)
	{
		set(time);
		visible = true;
	}

	public void hide()
	{
		visible = false;
	}

	public void save (DataOutputStream out) throws IOException
	{
		out.writeInt(time);
		out.writeBoolean(visible);
	}

	public void load (DataInputStream in) throws IOException
	{
		set(in.readInt());
		visible = in.readBoolean();
	}
}
