/**
 * Five countdown slots, indexed 0 to 4. start arms a one-shot timer, and startRepeating also sets
 * its period. tick subtracts delta and returns true when the timer expires. A repeating timer adds
 * its period back and keeps the overshoot: with period 100, timer 20 and delta 30, the timer ends
 * at 90.
 */
public class CooldownTimers
{
	private static boolean[] active = new boolean[5];
	private static int[] timer = new int[5];
	private static int[] period = new int[5];

	public static boolean isActive (int index)
	{
		return active[index];
	}

	public static void start (int index, int duration)
	{
		period[index] = 0;
		timer[index] = duration;
		active[index] = true;
	}

	public static void startRepeating (int index, int duration)
	{
		start(index, duration);
		period[index] = duration;
	}

	public static boolean tick (int index, int delta)
	{
		boolean flag = false;

		if (active[index])
		{
			timer[index] -= delta;

			if (timer[index] <= 0)
			{
				if (period[index] > 0)
					timer[index] += period[index];
				else
					active[index] = false;

				flag = true;
			}
		}

		return flag;
	}
}
