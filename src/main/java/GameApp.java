/*
 * Holds the game's global device state and drives it. loadConfig reads descriptor properties,
 * initDevice builds the canvas and screen size, and loadSettings and saveSettings keep a 512-byte
 * settings record. run is the main loop: it steps input and menu logic under the midlet lock,
 * paints into the back buffer when double buffering is on, and repaints the canvas. pause, resume
 * and startControlLoop start and stop that loop through controlThread and runThread. paint either
 * blits the back buffer, pixel-doubled if asked, or draws the scene directly.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameApp
{
	
	/**
	 * Index 0 is set when upsell is enabled and index 2 when demo mode is enabled, both from
	 * descriptor properties read in loadConfig.
	 */
	public static final boolean[] flags = new boolean[3];
	public static GameCanvas canvas;
	public static AOEasian midlet;
	public static int idleThreshold = 0;
	public static Thread[] threads = new Thread[6];
	/**
	 * threadId and threadArgs are shared by every thread started through startThread, so each call
	 * overwrites what the previous call left.
	 */
	public static int threadId;
	public static Object[] threadArgs;
	/**
	 * Set true before each repaint in run and cleared at the end of paint.
	 */
	public static boolean repaintNeeded = true;
	/**
	 * Starts true, so no logic runs until resume clears it.
	 */
	public static boolean paused = true;
	/**
	 * run clears this at the top of every pass and pause sets it. While it is set, paint fills the
	 * screen after drawing the scene.
	 */
	public static boolean overlayActive = false;
	public static Display display;
	/**
	 * Logical buffer size, after the variance is added and after the halving in double pixel mode.
	 */
	public static int bufferHeight;
	public static int bufferWidth;
	public static int pageIndex = 0;
	public static int halfHeight;
	public static int halfWidth;
	public static boolean doubleBuffer;
	public static Image backBuffer = null;
	public static Graphics backGraphics = null;
	public static String pendingUrl = null;
	/**
	 * lastTime is when the last update pass began. deltaTime is the clamped step fed to game
	 * logic, and totalTime adds up those steps.
	 */
	private static long lastTime;
	private static long deltaTime;
	private static long totalTime;
	private static boolean suspended;
	public static int sleepMode = 0;
	public static Thread controlThread;
	public static Thread runThread;
	public static String wapType;
	public static String upsellUrl;
	public static int platReqMode = 0;
	public static boolean noSounds = false;
	public static boolean soundCpet = false;
	public static boolean soundNoCacheCpet = false;
	public static boolean sfxEnabled = false;
	public static boolean musicEnabled = false;
	public static int soundVolume = 0;
	public static byte gameSoundMode;
	public static char[] charBuffer = new char[10];
	public static boolean cheatsEnabled;
	public static boolean ignoreNotify = true;
	public static int screenVariance;
	public static String version;
	/**
	 * When true, the next direct paint clears the screen before drawing. pause sets it again.
	 */
	public static boolean needsInit = true;
	private static long unusedLongW = 0L;
	private static boolean unusedFlagX = false;
	/**
	 * Only "landscape" and "portrait" make run and paint check the orientation; any other value
	 * skips the check.
	 */
	public static String screenMode = "";
	public static boolean doublePixel = false;
	public static int leftKeyOffset = 0;
	public static int rightKeyOffset = 0;
	public static boolean exitRequested = false;
	private static String[] messageLines = null;
	private static int messageWidth = 0;
	private static int messageHeight = 0;
	/**
	 * Twice the back buffer's width, this holds the column-stretched copy used by paintDoubled.
	 */
	public static Image doubleImage = null;
	public static Graphics doubleGraphics = null;

	/**
	 * midlet must already be set, because the display and the descriptor properties come from it.
	 * The variance is read before setScreenSize because that method adds it to the height.
	 */
	public static GameCanvas initDevice()
	{
		log("initDevice()");

		canvas = new GameCanvas();
		display = Display.getDisplay(midlet);

		// A non-numeric property value throws NumberFormatException out of this method.
		screenVariance = Integer.parseInt( getAppProperty2("Glu-Canvas-Variance", "0") );
		setScreenSize(canvas.getWidth(), canvas.getHeight());

		GameState.resetTimers();

		MenuController.screenPanel = new BitmapFont(144117593307874032L);

		return canvas;
	}

	public static void gc()
	{
		System.gc();
	}

	/**
	 * Does nothing when skipConfig is true. Otherwise each field below is set from a descriptor
	 * property or from its default. doubleBuffer and doublePixel only affect buffers that a later
	 * setScreenSize creates.
	 */
	public static void loadConfig(boolean skipConfig)
	{

		int i = 0;

		if(!skipConfig)
		{
			
			version = getAppProperty2("MIDlet-Version", "1.0.0");

			// Work out locale based on JAD property
			ResourceLoader.selectGroup( getAppProperty2("Glu-Locale", null) );

			// The soft-key codes default to -6, -7 and 8 when the properties are absent. A
			// malformed value throws NumberFormatException.
			SoftKeys.keyPrev = Integer.parseInt( getAppProperty2("Glu-Left-Key-Code", String.valueOf(-6)) );
			SoftKeys.keyNext = Integer.parseInt( getAppProperty2("Glu-Right-Key-Code", String.valueOf(-7)) );
			SoftKeys.keyCancel = Integer.parseInt( getAppProperty2("Glu-Back-Key-Code", String.valueOf(8)) );
			SoftKeys.init( StringUtil.parseBoolean(getAppProperty2("Glu-Softkey-Reverse", null)), StringUtil.parseBoolean(getAppProperty2("Glu-Command-Reverse", null)) );
			SoftKeys.clearOnRelease = StringUtil.parseBoolean( getAppProperty2("Glu-Release-All-Keys", null) );

			// Read in the translate table
			String keyTable = getAppProperty2("Glu-Translate-Table", "");

			if (!"".equals(keyTable))
			{
				try
				{
					String[] keyArray = StringUtil.split(keyTable, ' ');

					// The table must hold an even number of space-separated integers, and an odd
					// count is ignored; for example "-6 21 -7 22" gives a four-entry map. A
					// non-numeric entry falls into the empty catch and leaves the previous keyMap
					// in place.
					if ( (keyArray.length & 1) == 0)
					{
						int[] keyMap = new int[keyArray.length];

						for (i = 0; i < keyMap.length; i++)
							keyMap[i] = Integer.parseInt( keyArray[i] );

						SoftKeys.keyMap = keyMap;
					}

				}
				catch (Exception e) {}
			}

			ignoreNotify = StringUtil.parseBoolean( getAppProperty2("Glu-Ignore-Notify", null) );
			flags[2] = StringUtil.parseBoolean( getAppProperty2("Glu-Demo-Enabled", null) );

			if (flags[2])
				DemoController.loadConfig();

			wapType = getAppProperty2("Glu-Wap-Type", "0");
			flags[0] = StringUtil.parseBoolean( getAppProperty2("Glu-Upsell-Enabled", null) );

			if( flags[0] )
				upsellUrl = getAppProperty2("Glu-Upsell-URL", null);

			// The PlatReq mode is read only for WAP type "2". Otherwise it stays 0, and run exits
			// on request only when the mode is 5.
			if( "2".equals(wapType) )
				platReqMode = Integer.parseInt( getAppProperty2("Glu-PlatReq-Mode", Integer.toString(0)) );

			noSounds = StringUtil.parseBoolean( getAppProperty2("Glu-No-Sounds", null) );
			if (!noSounds)
			{
				soundNoCacheCpet = StringUtil.parseBoolean( getAppProperty2("Glu-Sound-No-Cache-CPET", null) );
				// The no-cache CPET option turns on the CPET option as well.
				soundCpet = soundNoCacheCpet || StringUtil.parseBoolean( getAppProperty2("Glu-Sound-CPET", null) );

				soundVolume = Integer.parseInt( getAppProperty2("Glu-Sound-Volume-Init", "0") );

				// Only a positive initial volume replaces the player's default.
				if (soundVolume > 0)
					SoundPlayer.volume = soundVolume;

				String audioType = getAppProperty2("Glu-Game-Sound", null);

				// A missing or unrecognised value leaves gameSoundMode unchanged.
				if ( (null != audioType) && (!"".equals(audioType)) )
				{
					if (audioType.equals("both"))
						gameSoundMode = 0;
					else if (audioType.equals("sfx"))
						gameSoundMode = 1;
					else if (audioType.equals("music"))
						gameSoundMode = 2;
					else if (audioType.equals("mutex"))
						gameSoundMode = 3;
				}
			}

			doubleBuffer = StringUtil.parseBoolean( getAppProperty2("Glu-Double-Buffer", null) );
			cheatsEnabled = StringUtil.parseBoolean( getAppProperty2("Glu-Cheats-Enable", null) );
			ResourceLoader.numericStrings = StringUtil.parseBoolean( getAppProperty2("Glu-Test-Localisation", null) );
			idleThreshold = Integer.parseInt( getAppProperty2("Glu-Idle-Threshold", "0") );
			screenMode = getAppProperty2("Glu-Screen-Mode", "");
			// double pixel mode can only be used with offscreen buffer
			doublePixel = StringUtil.parseBoolean( getAppProperty2("Glu-Double-Pixel","false") );
			// run paints into the back buffer, and paint blits or doubles it, only when
			// doubleBuffer is set. Without double buffering, double pixel mode is therefore turned
			// off.
			if (! doubleBuffer)
				doublePixel = false;

			// Both key offsets stay 0 when their property is absent.
			String keyOffset = getAppProperty2("Glu-Left-Key-Offset", null);

			if (keyOffset != null)
				leftKeyOffset = Integer.parseInt(keyOffset);

			keyOffset = getAppProperty2("Glu-Right-Key-Offset", null);

			if (keyOffset != null)
				rightKeyOffset = Integer.parseInt(keyOffset);
			SoftKeys.keyReleasedNotWorking = StringUtil.parseBoolean( getAppProperty2("Glu-Key-Released-Not-Work","false") );
			SoftKeys.handleC6620KeyPressed = StringUtil.parseBoolean( getAppProperty2("Glu-Handle-C6620-Key-Pressed","false") );
		}

	}

	/**
	 * Reads the record that saveSettings writes, in the same order: a boolean and then three ints.
	 * On an IOException the whole store is deleted, and any values read before the failure stay
	 * applied. The only default set here is vibration off; every other value keeps what it held.
	 */
	public static void loadSettings()
	{

		ByteArrayInputStream bInstream = null;
		DataInputStream dInstream = null;
		boolean settingsLoaded = false;

		if (RecordStoreHelper.hasSavedData(0))
		{

			try
			{

				log("loadSettings() Loading...");
				byte[] record = RecordStoreHelper.readRecord(0, 1);
				bInstream = new ByteArrayInputStream(record);
				dInstream = new DataInputStream(bInstream);

				SoundPlayer.vibrationEnabled = dInstream.readBoolean();
				GameState2.setScreen( dInstream.readInt() );
				MenuController.currentLevel = dInstream.readInt();
				MenuController.campaignDifficulty = dInstream.readInt();

				settingsLoaded = true;
			}
			catch (IOException e)
			{
				RecordStoreHelper.deleteStore(0);
			}
			finally
			{
				try
				{
					if (bInstream != null)
						bInstream.close();

					if (dInstream != null)
						dInstream.close();
				}
				catch (IOException e)
				{
				}
			}
	
		}

		if (!settingsLoaded)
		{
			log("loadSettings() Using default settings...");
			SoundPlayer.vibrationEnabled = false;
		}


		// The demo plays left are loaded whether or not the settings came from the store.
		if (flags[2])
			DemoController.loadPlaysLeft();

	}

	/**
	 * The write order must match the read order in loadSettings. An IOException skips the write,
	 * so the settings are not saved.
	 */
	public static void saveSettings()
	{

		ByteArrayOutputStream bOutstream = null;
		DataOutputStream dOutstream = null;

		try
		{

			log("saveSettings() Saving settings...");

			bOutstream = new ByteArrayOutputStream(512);
			dOutstream = new DataOutputStream(bOutstream);

			// DataOutputStream writes straight through to bOutstream, so bOutstream.size() counts
			// these 13 bytes. The padding loop then adds 499 zeros, making the record exactly 512
			// bytes.
			dOutstream.writeBoolean(SoundPlayer.vibrationEnabled);
			dOutstream.writeInt( GameState2.getScreen() );
			dOutstream.writeInt(MenuController.currentLevel);
			dOutstream.writeInt(MenuController.campaignDifficulty);

			// Fill out the rest of the record
			for (int i = 512 - bOutstream.size(); i > 0; --i)
				bOutstream.write(0);

			// Closing a ByteArrayOutputStream has no effect, so toByteArray still returns the
			// padded bytes.
			bOutstream.close();
			RecordStoreHelper.writeRecord(0, 1, bOutstream.toByteArray());

		}
		catch (IOException e)
		{
		}
		finally
		{

			try
			{

				if (bOutstream != null)
					bOutstream.close();

				if (dOutstream != null)
					dOutstream.close();

			}
			catch (IOException e) {}

		}
	}

	/**
	 * Adds the variance to the height first. Double pixel mode then halves both sides and always
	 * rebuilds both buffers: 240x320 becomes 120x160, with a 120x160 back buffer, a 240x160
	 * doubled image and halfWidth 60. With plain double buffering, the back buffer is only
	 * reallocated when it is missing or the new size is larger in either direction, so shrinking
	 * keeps the larger image.
	 */
	public static void setScreenSize(int width, int height)
	{
		height += screenVariance;

		if (doublePixel)
		{
			width = width / 2;
			height = height / 2;
			createBuffers(width, height);
		}
		else if (doubleBuffer)
		{
			if ((doubleBuffer) && ((backBuffer == null) || (height > bufferHeight) || (width > bufferWidth)))
			{
				backBuffer = null;
				backBuffer = Image.createImage(width, height);
				backGraphics = backBuffer.getGraphics();
			}
		}
		bufferWidth = width;
		halfWidth = width >>> 1;
		bufferHeight = height;
		halfHeight = height >>> 1;

		MenuController.recalcLayout();

		MenuController.refreshLayout();
	}

	public static void startControlLoop()
	{

		// Resetting lastTime measures the first delta from now. Seeding deltaTime with 1000 means
		// a first delta over 1000 falls back to that value.
		lastTime = System.currentTimeMillis();
		deltaTime = 1000;

		log("startControlLoop() starting thread loop");

		// The new thread becomes controlThread, and an older run loop treats that change as its
		// signal to stop.
		controlThread = new Thread(canvas);
		controlThread.start();
	}

	/**
	 * Only one run loop is active at a time. A new thread waits, holding the canvas lock, until
	 * runThread is cleared; it gives up if it is no longer controlThread, and otherwise claims
	 * runThread. Each pass releases stale keys, steps logic by the elapsed time, repaints and
	 * sleeps.
	 */
	public static void run ()
	{
		Thread t = Thread.currentThread();

		synchronized(canvas)
		{
			while (runThread != null)
			{
				// kill myself if control thread has signalled me
				if (controlThread != t)
					return;

				RandomUtils.sleep(50L);
			}

			runThread = t;
		}

		long timeWait = 0;

		log("run() started");

		while(true)
		{

			overlayActive = false;

			// When keys are held but no key event has come for over 200 ms, every key is marked
			// released. timeSinceLastKey is only updated while keys are held, as part of this
			// test.
			if ((SoftKeys.heldKeyCount > 0) && ((SoftKeys.timeSinceLastKey = System.currentTimeMillis() - SoftKeys.lastKeyTime) > 200))
				SoftKeys.markReleased(-1);

			// A deferred key release fires once releaseDelay ms have passed since it was recorded.
			if ( (SoftKeys.pendingReleaseKey != 0) && ((System.currentTimeMillis() - SoftKeys.pendingReleaseTime) > SoftKeys.releaseDelay) )
				canvas.keyReleased(SoftKeys.pendingReleaseKey);

			if ((platReqMode == 5) && (exitRequested) )
			{

				// Waits until the canvas is on screen again before destroying the midlet.
				while (!canvas.isShown())
					RandomUtils.sleep(100L);

				midlet.notifyDestroyed();

			}

			try
			{

				// Find how much time has elapsed from last update call.
				// Minimum time period of 10 ms between updates.
				long time;
				// The loop spins until at least 10 ms have passed since lastTime, so delta is
				// always 10 or more.
				long delta;
				while ( (delta = (time = System.currentTimeMillis()) - lastTime) < 10 );

				lastTime = time;

				// Pause game if idle past threshold.
				if (idleThreshold > 0 && delta > idleThreshold)
				{
					// A pass that arrives more than idleThreshold ms after the previous one
					// triggers a non-system pause; with a threshold of 3000, a 5000 ms gap pauses.
					// A threshold of 0 turns this off.
					log("run() Trying to pause due to inactivity.");
					pause(false);
				}

				// Do not allow large time deltas; keep the previous one instead.
				if (delta > 1000)
					delta = deltaTime;

				// A delta over 1000 is replaced by the previous step, so logic never advances more
				// than 1000 ms at once.
				deltaTime = delta;

				// Pause when the screen orientation doesn't match the required mode
				if((MenuController.state > 5) &&  ( ("landscape".equals(screenMode) && isPortrait()) || ("portrait".equals(screenMode) && !isPortrait()) ))
					pause(false);

				// While paused or suspended no logic runs, but the loop still turns every 50 ms,
				// so it can see a stop signal.
				if (paused || suspended)
				{
					RandomUtils.sleep(50L);
				}
				else
				{
					// SYNC BLOCK (midlet)
					synchronized (midlet)
					{
						// Logic runs under the midlet lock, which paint also takes, so a frame is
						// never drawn in the middle of an update.
						ResourceRegistry.setMode((int) deltaTime);
						SoftKeys.update((int) deltaTime);
						MenuController.handleInput( (int) deltaTime);
					}

					// End the program.
					if (MenuController.state == 0x26)
					{
						// State 0x26 ends the program. Clearing controlThread makes this the last
						// pass, and then the pending URL is opened or the midlet is destroyed.
						log("run() Ending program execution now.");
						controlThread = null;

						SoundPlayer.stopAll();

						if (pendingUrl != null)
						{
							log("run() Pushing URL )");
							log(pendingUrl);

							GameCanvas.pushUrl(midlet, pendingUrl);
							pendingUrl = null;
						}
						else
						{
							log("run() Exitting application here.");
							midlet.notifyDestroyed();
						}
					}
				}

				if (!paused)
				{
					repaintNeeded = true;

					// With double buffering the frame is drawn into backGraphics here, so the
					// canvas paint that follows only blits that image.
					if ((doubleBuffer) && (backGraphics != null))
						paint(backGraphics);

					canvas.repaint();
					canvas.serviceRepaints();
				}

				timeWait = 100L; // by default wait for 0.1 seconds

				// deltaTime is at least 10 here, so 0 - deltaTime is negative and the wait comes
				// out as 60 ms. Any other sleepMode waits 100 ms.
				if (sleepMode == 0)
					timeWait = Math.max(0L - deltaTime, 60L);

				totalTime += deltaTime;

				if (timeWait > 0)
					RandomUtils.sleep(timeWait);

			}
			catch (Exception e)
			{
			}

			// The catch above swallows any exception from a pass, and the loop goes on. The loop
			// stops once controlThread no longer matches runThread, that is, once pause or the
			// exit state clears it or startControlLoop replaces it.
			if (controlThread != runThread)
				break;
		}

		log("run() Thread ending.");

		// Clearing runThread lets a waiting loop thread claim it.
		runThread = null;
	}

	/**
	 * Shows a full-screen message from ResourceLoader in white on black. The lines are wrapped
	 * once and cached in messageLines. Wrapping uses the back buffer size if a back buffer exists
	 * and the canvas size otherwise, and later size changes do not rewrap them.
	 */
	private static void paintTextPage(Graphics g)
	{
		int i;

		if (messageLines == null)
		{
			if (null != backBuffer)
			{
				messageWidth = backBuffer.getWidth();
				messageHeight = backBuffer.getHeight();
			}
			else
			{
				messageWidth = canvas.getWidth();
				messageHeight = canvas.getHeight();
			}

			String[] wordArray = StringUtil.split(ResourceLoader.getString(570360268), ' ');
			int wordCurrIndex = 0;
			int wordWidth = 0;
			StringBuffer currStr = new StringBuffer();
			Vector lines = new Vector();

			// Position each word
			while (wordCurrIndex < wordArray.length)
			{
				// Words are added while the running width stays under 90% of the page; on a
				// 200-pixel page the limit is 180. The word that crosses the limit is not
				// appended, and because break skips the index increment, it starts the next line.
				// A single word wider than the limit is kept when the line is empty.
				for (; wordWidth < messageWidth * 9 / 10 && wordCurrIndex < wordArray.length; wordCurrIndex++)
				{
					wordWidth +=
						g.getFont().substringWidth(wordArray[wordCurrIndex], 0, wordArray[wordCurrIndex].length()) +
						g.getFont().substringWidth(" ", 0, " ".length());

					if (wordWidth >= messageWidth * 9 / 10 && currStr.length() > 0)
						break;

					currStr.append(wordArray[wordCurrIndex]);
					currStr.append(" ");
				}

				lines.addElement(currStr.toString());
				wordWidth = 0;
				currStr.delete(0, currStr.length());
			}

			messageLines = StringUtil.toStringArray(lines);
		}

		g.setClip(0, 0, messageWidth, messageHeight);
		g.setColor(0x000000);
		g.fillRect(0, 0, messageWidth, messageHeight);

		g.setColor(0xffffff);
		// Lines sit two font heights apart around the vertical centre. With 3 lines, font height
		// 10 and page height 100, the line tops are 30, 50 and 70.
		for (i = 0; i < messageLines.length; i++)
			g.drawString(
				messageLines[i],
				(messageWidth >> 1),
				(messageHeight >> 1) - g.getFont().getHeight() * (messageLines.length / 2 - i) * 2,
				Graphics.TOP | Graphics.HCENTER
			);
	}

	/**
	 * Any exception is swallowed, so one failed frame does not stop later painting.
	 */
	public static void paint(Graphics g)
	{
		try
		{
			// SYNC BLOCK (midlet)
			synchronized (midlet)
			{
				// With double buffering the canvas only receives the finished back buffer; the
				// scene itself is drawn when run passes backGraphics.
				if ((doubleBuffer) && (g != backGraphics))
				{
					if (null != backBuffer)
					{
						if (doublePixel)
							paintDoubled(g, backBuffer.getWidth(), backBuffer.getHeight());
						else
							g.drawImage(backBuffer, 0, 0, 0);
					}
				}
				else
				{
					if ("landscape".equals(screenMode) || "portrait".equals(screenMode))
					{
						// In a state above 5 with the wrong orientation, sound stops, a menu
						// refresh is flagged and the text page replaces the scene.
						if ((MenuController.state > 5) && (("landscape".equals(screenMode) && isPortrait()) || ("portrait".equals(screenMode) && !isPortrait())))
						{
							SoundPlayer.stopAll();
							MenuController.needRefresh = true;
							paintTextPage(g);
							return;
						}
					}

					// needsInit clears the screen once, before the next scene is drawn.
					if (needsInit)
					{
						ClipStack.resetClip(g);
						ClipStack.fillScreen(g, pageIndex);
						needsInit = false;
					}

					MenuController.paint(g);
					SoftKeys.paint(g);

					// overlayActive is set by pause, so the scene just drawn is covered by the
					// fill.
					if (overlayActive)
					{
						ClipStack.resetClip(g);
						ClipStack.fillScreen(g, pageIndex);
					}
				}

				repaintNeeded = false;
			}
		}
		catch (Exception ee)
		{
		}
	}

	/**
	 * An already paused game and states 2 to 5 skip the pause steps, but overlayActive is set in
	 * every case. Only a system interrupt stops the loop: it clears controlThread, marks the game
	 * paused and stops sound. An idle or orientation pause only flags a transition, releases keys
	 * and asks for a screen clear.
	 */
	protected static void pause(boolean systemInterrupt)
	{
		log("pause()");

		if ((!paused) && (MenuController.state != 3) && (MenuController.state != 2) && (MenuController.state != 5) && (MenuController.state != 4))
		{

			if (systemInterrupt)
			{
				controlThread = null;
				paused = true;
				ResourceLoader.paused = true;

				SoundPlayer.stopAll();
			}
			GameController.transitionPending = true;

			//Release all softkeys
			SoftKeys.markReleased(-1);

			needsInit = true;
		}

		overlayActive = true;
	}

	protected static void resume()
	{
		log("resume()");

		// Does nothing unless paused. Otherwise it starts a new loop thread, which takes over once
		// the old loop has ended.
		if (paused)
		{

			paused = false;
			ResourceLoader.paused = false;

			startControlLoop();

		}

	}

	public static String getAppProperty2(String key, String def)
	{
		String val = midlet.getAppProperty(key);

		if (val == null)
			return def;

		// Property values are trimmed, while defaults are returned as given.
		return val.trim();
	}

	public static void startThread(int index, Object[] args)
	{
		threadId = index;
		threadArgs = args;

		// The started thread runs midlet. The index and arguments reach it only through the shared
		// threadId and threadArgs fields.
		threads[index] = new Thread(midlet);
		threads[index].start();
	}

	private static void log(String s)
	{
	}

	public static boolean isPortrait()
	{
		// A square screen counts as landscape.
		return (canvas.getWidth() < canvas.getHeight());
	}

	/**
	 * Creates the back buffer and the column-doubled image used in double pixel mode.
	 */

	public static void createBuffers(int width, int height)
	{
		// The old references are dropped before the new images are allocated, so the old images
		// can be collected first.
		backBuffer = null;
		doubleGraphics = null;
		doubleImage = null;
		backBuffer = Image.createImage(width, height);
		backGraphics = backBuffer.getGraphics();
		// The doubled image is twice as wide as the back buffer and the same height.
		doubleImage = Image.createImage(width << 1, height);
		doubleGraphics = doubleImage.getGraphics();
	}

	/**
	 * Draws the back buffer scaled up by two in both directions.
	 */
	private static void paintDoubled(Graphics g, int w, int h)
	{
		// first stretch the columns
		int x = 0;
		// Each pass clips to a narrow strip and draws the whole back buffer at an offset, so the
		// strip receives the column that offset selects; at i = 0, the strip at columns 1 and 2
		// shows source columns 1 and 2. Columns go into doubleImage first, and then rows go from
		// doubleImage to g the same way, which leaves g's clip on the last strip.
		int i = 0;
		doubleGraphics.setClip(0, 0, 1, h);
		doubleGraphics.drawImage(backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);

		for (i = 0, x = 1;  i < w; i++, x += 2)
		{
			doubleGraphics.setClip(x, 0, 2, h);
			doubleGraphics.drawImage(backBuffer, i, 0, Graphics.TOP | Graphics.LEFT);
		}
		doubleGraphics.setClip((w - 1) << 1, 0, 2, h);
		doubleGraphics.drawImage(backBuffer, w, 0, Graphics.TOP | Graphics.LEFT);
		doubleGraphics.drawImage(backBuffer, w - 1, 0, Graphics.TOP | Graphics.LEFT);

		int y = 0;
		// copy it up to main graphics
		g.setClip(0, 0, w << 1, 1);
		g.drawImage(doubleImage, 0, 0, Graphics.TOP | Graphics.LEFT);

		for (i = 0, y = 1; i < h << 1; i++, y += 2)
		{
			g.setClip(0, y, w << 1, 2);
			g.drawImage(doubleImage, 0, i, Graphics.TOP | Graphics.LEFT);
		}

		g.setClip(0, (h - 1) << 1, w << 1, 2);
		g.drawImage(doubleImage, 0, h, Graphics.TOP | Graphics.LEFT);
		g.drawImage(doubleImage, 0, h - 1, Graphics.TOP | Graphics.LEFT);
	}
}
