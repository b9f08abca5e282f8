/*
 * Runs the top-level state machine around a match. changeState sets state and does the entry work
 * for it. update runs one frame of the current state and returns a signal code to its caller, 0
 * when nothing happens, and paint draws only in state 102. Entering 100 opens a progress dialog
 * and moves on to 101, where loadNextStep builds the world one step per call and finishLoading
 * repeats it until loadStep passes 43. loadStep and startStep are static, so a later load skips
 * init steps that have already run, and state 102 hands update and paint to currentWorld.
 */
import javax.microedition.lcdui.Graphics;

public class GameController implements GameData {

	private static String playLabel = "Play";

	public static boolean gameOver;

	public static boolean transitionPending;

	private static String pendingMessage;

	/**
	 * Half the back-buffer size, taken with a right shift; for example, a width of 240 gives 120.
	 */
	public static final int centerX = GameApp.bufferWidth >> 1;

	public static final int centerY = GameApp.bufferHeight >> 1;

	public static int state;

	public static boolean paused = false;

	public static GameState currentWorld;

	/**
	 * Sound id chosen on entering 100 and started on entering 102, only when music is enabled.
	 */
	public static int pendingSound;

	 /**
	  * Step that a reload starts from. It is set to one past each init step, so it stays at 26
	  * once steps 0 to 25 have run, and later loads repeat only the load stages.
	  */
	 public static int startStep = 0;
	 
	 public static int loadStep = 0;

	private static boolean loaded = false;

	/**
	 * String resource ids passed to ResourceLoader.getString; changeState(100) picks one with
	 * randomRange as the dialog's second text.
	 */
	private static int[] messageIds = { 570360478, 570360534, 570360398, 570360233, 570360177, 570360133, 570360525, 570360466,
			570360406, 570360311 };

	public static boolean cheatEnabled = false;

	/**
	 * Key masks that must be pressed in this order; cheatIndex counts how many have matched so
	 * far.
	 */
	private static final int[] cheatCodes = {
			2048,
			16384,
			8192,
			262144,
			16384,
			65536,
			131072,
			8192
	};

	private static int cheatIndex = 0;

	public static void paint(Graphics g) {
		// Only state 102 draws here: it fills the screen with colour 0, then paints the world.
		switch (state) {
		default:
			break;
		case 102:
		{
			ClipStack.fillScreen(g, 0);
			currentWorld.paint(g);
			break;
		}
		}
	}

	private static void loadNextStep()
	     {
	          // Steps 0 to 25 build the world: gc, then DatContainer and a new GameState, then
	          // init stages 0 to 23. Steps 26 to 43 run load stages 0 to 17.
	          if (loadStep < 26) {
	               switch (loadStep) {
	               case 0:
	                    GameApp.gc();
	                    break;
	               case 1:
	                    DatContainer.init();
	                    currentWorld = new GameState();
	                    break;
	               default:
	                    currentWorld.runInitStage(loadStep - 2);
	                    break;
	               }
	               startStep = loadStep + 1;
	          } else {
	               currentWorld.runLoadStage(loadStep - 26);
	          }
	          loadStep++;
	          // Percent of 43 steps; for example, after step 20, loadStep 21 gives 21*100/43 = 48.
	          ProgressDialog.progress = loadStep * 100 / 43;
	     }

	     public static void restartGame()
	     {
	          gameOver = false;
	          currentWorld.reset();
	          GameApp.gc();
	     }

	      public static void finishLoading()
	      {
	           // The loop test both stores loaded and stops once step 43 has run, so update leaves
	           // state 101 only after every step. The yield lets other threads run between steps.
	           while (!(loaded = loadStep > 43)) {
	                Thread.yield();
	                loadNextStep();
	           }
	      }

	      public static void changeState(int newState)
	      {
	           // Cleared so that update does not return 29 straight away for the state just
	           // entered.
	           transitionPending = false;
	           state = newState;

	           switch (newState) {
	           case 100:
	                // randomUpTo(2) yields 0 or 1, so one of two consecutive sound ids is chosen.
	                pendingSound = 184549632 + GameState2.randomUpTo(2);
	                SoftKeys.layoutSoftKeys(0);
	                // When the demo check holds, state becomes 105 and the dialog is skipped;
	                // update then returns 33.
	                if (DemoController.shouldShowPlayExpired()) {
	                     DemoController.pendingText = DemoController.playExpiredText;
	                     state = 105;
	                     break;
	                }
	     ProgressDialog.show(ResourceLoader.getString(570360535), ResourceLoader.getString(messageIds[RandomUtils.randomRange(0, messageIds.length - 1)]), ResourceLoader.getString(570360181), MenuController.screenPanel, centerY, true);
	                ProgressDialog.showBackground = true;
	                ProgressDialog.progress = 0;
	                state = 101;
	                loadStep = startStep;
	                GameApp.startThread(4, null);
	                break;

               case 102:
	                Renderer.clearFlags();
	                if (GameApp.musicEnabled) {
	                     SoundPlayer.stop(184549857);
	                     SoundPlayer.play(pendingSound, true);
	                }
	                currentWorld.updateCursorMode();
	                break;
          }

	           // Runs after every state change: a stored message opens a scroll panel and switches
	           // to soft-key layout 2.
	           if (pendingMessage != null) {
	                ScrollPanel.open(pendingMessage, null, MenuController.screenPanel);
	                SoftKeys.layoutSoftKeys(2);
	           }
	      }

	      public static int update(int elapsed)
	      {
	           int signal = 0;

	           SoftKeys.isPressed(2097152);
	           boolean selectPressed = SoftKeys.isPressed(4194304) || SoftKeys.isPressed(16);

	           // A transition pending outside loading stops all sounds and returns 29 without
	           // running the state.
	           if (transitionPending && state != 101)
	           {
	                SoundPlayer.stopAll();
	                return 29;
	           }

	           switch (state) {

	           case 101:
	                if (loaded && SoftKeys.isPressed(16)) {
	                     changeState(102);
	                }
	                break;

	           case 102:
	                signal = currentWorld.update(elapsed);
	                break;

	           // Sets gameOver and fills the menu message and its OK and cancel targets (100 and
	           // 18), then returns 30.
	           case 103:
	                Renderer.clearFlags();
	                pendingMessage = null;
	                gameOver = true;
	                MenuController.needRefresh = true;
	                MenuController.messages[0] = ResourceLoader.getString(570360557);
	                MenuController.okState = 100;
	                MenuController.cancelState = 18;
	                signal = 30;
	                break;

	           case 104:
	                Renderer.clearFlags();
	                pendingMessage = null;
	                gameOver = true;
	                MenuController.needRefresh = true;
	                signal = 55;
	                break;

	           case 105:
	               signal = 33;
	               break;

	          }

	          return signal;
	     }

	     // Cheat-code detection.
	     public static final void checkCheatCode()
	     {
	          // Skipped when no key is down, so idle frames keep the progress made so far.
	          if (GameApp.cheatsEnabled && (SoftKeys.lastPressedKeys != 0)) {
	               if (SoftKeys.isPressed(cheatCodes[cheatIndex])) {
	                    if (++cheatIndex >= cheatCodes.length) {
	                         cheatIndex = 0;
	                         cheatEnabled = true;
	                         SoundPlayer.play(184549857, false);
	                         GameState2.debugLog("Cheat Enable");
	                    }
	               }
	               else {
	                    // A wrong key resets progress, but if it is the first code it starts a new
	                    // attempt; for example, at index 3, pressing 2048 sets the index to 1.
	                    cheatIndex = SoftKeys.isPressed(cheatCodes[0]) ? 1 : 0;
	               }
	          }
	     }
}
