/*
 * Runs the front-end state machine of a MIDP game. It covers the boot and loading steps, the logo
 * and splash animations, every menu, prompt and text panel, and it hands control to GameController
 * for any state of 100 or more. Each tick, handleInput reads the soft keys and elapsed time and
 * picks a next state. changeState then runs exit actions for the old state, may redirect the
 * target, builds the new screen and stores it in state. paint draws according to the same state.
 * Menus are built from localized strings, and the handlers compare the selected label against
 * those same strings. A stack of packed ints lets Back return to an earlier screen with its old
 * selection.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class MenuController implements GameData {

	/**
	 * Slot 0 holds the raw prompt text for state 30, slots 1 and 2 hold its title and body after
	 * splitting on '|', and slot 3 holds a label that appears only in the demo main menu.
	 */
	public static final String[] messages = new String[7];

	public static String[] mainMenuItems;

	public static String[] settingsItems;

	public static String[] optionsItems;

	public static String[] promptItems;

	public static String[] levelItems;

	public static String[] newGameItems;

	public static String[] levelSelectItems;

	public static String[] helpItems;

	public static String[] difficultyItems;

	public static String[] speedItems;

	public static String[][] levelSets;

	public static String[][] levelSetDetails;

	public static String[] extrasItems;

	public static String[] levelDetailItems;

	public static String[] toolsItems;

	/**
	 * Text for the queue panel, rebuilt each time state 44 opens.
	 */
	private static String queueText;

	public static boolean resourcesLoaded = false;

	/**
	 * Starts in boot state 2. Values of 100 and above belong to GameController, which both
	 * handleInput and paint delegate to.
	 */
	public static int state = 2;

	public static BitmapFont screenPanel;

	public static BitmapFont previousPanel;

	/**
	 * Records whether the last prompt was answered with the OK label. States 7 and 8 copy it into
	 * SoundPlayer.soundEnabled.
	 */
	public static boolean pressedOk;

	/**
	 * Target state used when the prompt in state 30 is confirmed. It is reset to 0 each time the
	 * prompt is left.
	 */
	public static int okState;

	/**
	 * Target state for a cancelled prompt. The default of 1 means "pop back to the previous
	 * screen", and leaving state 30 restores this default.
	 */
	public static int cancelState = 1;

	private static int settingMode;

	public static String pendingInfo;

	private static boolean ignoreInput = false;

	private static boolean pausedFlag = false;

	/**
	 * Each entry packs a state in its low 16 bits and the list selection in the bits above. There
	 * is room for ten entries.
	 */
	public static int[] stateStack = new int[10];

	public static int stackDepth = 0;

	/**
	 * Draw position of the logo. handleInput resets it to the resting spot on each tick, and state
	 * 9 then overrides it.
	 */
	private static int cursorX;

	private static int cursorY;

	/**
	 * Right-edge reference for the sliding logo, computed in state 9 as half of the buffer width
	 * plus the logo width.
	 */
	private static int centerX;

	private static int offsetY;

	private static int count;

	private static int offsetX;

	private static int baseY;

	private static ScalableImage logoSprite;

	private static ScalableImage currentSprite;

	/**
	 * Holds the three logo crops for states 9 and 10. After loadLevels runs, it holds the splash
	 * images that state 14 steps through one by one.
	 */
	private static ScalableImage[] frames;

	/**
	 * Numerator of the loading progress in state 12, counted up by loadLevels as each splash image
	 * loads.
	 */
	private static int loadedFrames;

	private static int totalFrames;

	private static int frameIndex;

	/**
	 * True when settings are opened from the main menu and false when opened from the pause menu.
	 * This decides whether buildSettingsMenu offers the delete entry.
	 */
	public static boolean showDeleteOption = true;

	/**
	 * Makes the next input tick in the main menu stop all sounds and restart its tune.
	 */
	public static boolean needRefresh;

	/**
	 * Set when the pause menu (29) is left. If a prompt later leads to the main menu, the running
	 * game is restarted first.
	 */
	public static boolean resumePending = false;

	/**
	 * Origin of menu lists. paddingY equals the header height, so lists start below the header.
	 */
	private static int paddingX;

	private static int paddingY;

	private static int screenWidth;

	private static int screenHeight;

	/**
	 * Rectangle used for every ScrollPanel. Its origin is set in initResources and its size is
	 * recomputed by recalcLayout.
	 */
	public static int dialogX;

	public static int dialogY;

	public static int dialogWidth;

	public static int dialogHeight;

	/**
	 * Line prefixes and the empty text used by state 44. buildMenus loads them.
	 */
	private static String completedPrefix;

	private static String pendingPrefix;

	private static String emptyText;

	/**
	 * Highest unlocked campaign level index. Level select lists entries 0 through this value, and
	 * the delete action resets it to 0.
	 */
	public static int currentLevel = 0;

	public static int campaignDifficulty = 0;

	/**
	 * Tells state 55 whether a finished campaign stage should move on to the next stage.
	 */
	public static boolean levelAdvanced = false;

	/**
	 * Set when a campaign starts from its first level, so the difficulty picked next is stored as
	 * campaignDifficulty.
	 */
	public static boolean levelChosen = false;

	/**
	 * Switches to newState in three phases. First it runs exit actions for the current state. Then
	 * it rewrites some targets (pop, sound question, splash stepping, delete, save). Finally it
	 * builds the screen for the result, unless the demo controller has taken it over, before
	 * storing it in state.
	 */
	public static void changeState(int newState) {
		// A finished game is restarted before any menu takes over.
		if (GameController.gameOver) {
			GameController.restartGame();
		}
		if (state == 29) {
			resumePending = true;
		}
		int selectedIndex = -1;
		// Exit actions for the outgoing state. Leaving settings saves them. Leaving the prompt
		// clears its text and restores the default OK and Cancel targets, so the next prompt only
		// needs to set what differs.
		switch (state) {
		case 23:
			GameApp.saveSettings();
			break;
		case 30:
			messages[0] = null;
			okState = 0;
			cancelState = 1;
			break;
		}
		int softKeyMode = 0;
		switch (newState) {
		// Expects at least one pushed entry. For example, the entry 23 | (2 << 16) = 131095
		// restores state 23 with item 2 selected, and that selection is applied at the end of this
		// method.
		case 1:
			// Pop the previous state: low 16 bits hold the state, high bits the selected item
			int packed = stateStack[--stackDepth];
			newState = packed & 0xFFFF;
			selectedIndex = packed >>> 16;
			break;
		// Turns the sound question into a generic prompt: OK leads to 7 and Cancel to 8, and
		// handleInput handles both the same way using pressedOk.
		case 6:
			if (!GameApp.noSounds) {
			}
			okState = 7;
			cancelState = 8;
			messages[0] = ResourceLoader.getString(570360280);
			newState = 30;
			break;
		// Each request for 14 shows the next splash image. The tune plays when the last image
		// appears. One request after that clears the images and moves on to 17. handleInput
		// re-requests state 14 each time its timer fires.
		case 14:
			if (frameIndex < frames.length) {
				currentSprite = frames[frameIndex];
				frameIndex++;
				if (frameIndex == frames.length) {
					SoundPlayer.play(184549853, false);
				}
			} else {
				frames = null;
				frameIndex = 0;
				currentSprite = null;
				newState = 17;
			}
			break;
		// Deletes both record stores, resets campaign progress and then pops back. The value 1 is
		// resolved by the recursive call near the end of this method.
		case 24:
			RecordStoreHelper.deleteStore(1);
			RecordStoreHelper.deleteStore(0);
			currentLevel = 0;
			campaignDifficulty = 0;
			newState = 1;
			break;
		case 34:
			newState = 35;
			break;
		// Saves both the game settings and the world, then shows the confirmation panel in state
		// 57.
		case 56:
			GameState2.save();
			GameController.currentWorld.save();
			newState = 57;
			break;
		}
		// Becomes 1 when the demo controller replaces the target with its own screen, so nothing
		// is built here. A demo redirect to the prompt (30) still builds the prompt normally.
		int u = 0;
		if (GameApp.flags[2]) {
			int demoState = DemoController.handleState(newState);
			if (demoState != 0) {
				newState = demoState;
				u = demoState == 30 ? 0 : 1;
			}
		}
		if (u == 0) {
			// Game states discard the menu history, so Back inside the game never pops into an old
			// menu.
			if (newState >= 100) {
				stackDepth = 0;
				GameController.changeState(newState);
			} else {
				switch (newState) {
				case 4:
					ListMenu.showItems(ResourceLoader.groupPaths, null, screenPanel, 0, 0, GameApp.bufferWidth,
							GameApp.bufferHeight);
					softKeyMode = 1;
					break;
				// Builds three growing crops of the logo, 60 pixels wide, 79 pixels wide and full
				// size, for the reveal in state 10. For example, with a 240-pixel buffer and a
				// 120-pixel logo, centerX is 180 and offsetX is 60.
				case 9:
					Renderer.clearFlags();
					int itemHeight = logoSprite.getHeight();
					MenuController.frames = new ScalableImage[3];
					MenuController.frames[0] = new ScalableImage(logoSprite, 0, 0, 60, itemHeight);
					MenuController.frames[1] = new ScalableImage(logoSprite, 0, 0, 79, itemHeight);
					MenuController.frames[2] = logoSprite;
					MenuController.count = 0;
					MenuController.centerX = (GameApp.bufferWidth + logoSprite.getWidth()) >> 1;
					MenuController.offsetY = (GameApp.bufferHeight - itemHeight) / 2;
					MenuController.offsetX = (GameApp.bufferWidth - logoSprite.getWidth()) / 2;
					MenuController.baseY = MenuController.offsetY;
					SoundPlayer.play(184549857, false);
					break;
				// Places the logo at its resting spot and starts a repeating 250 ms timer. Each
				// tick of that timer shows the next crop.
				case 10:
					count = 0;
					cursorX = offsetX;
					cursorY = baseY;
					CooldownTimers.startRepeating(1, 250);
					break;
				// The full logo stays on screen for 800 ms, or until OK is pressed.
				case 11:
					currentSprite = logoSprite;
					CooldownTimers.start(1, 800);
					break;
				// Shows the progress bar 10 pixels below the logo and starts worker thread 0.
				// State 12 polls that thread until it finishes.
				case 12:
					ProgressDialog.show(ResourceLoader.getString(570360535),
							screenPanel, baseY + logoSprite.getHeight() + screenPanel.getHeight() + 10, false);
					GameApp.startThread(0, null);
					break;
				// Starts the 1000 ms wipe-out of the logo. count drives the thickness of the wipe
				// lines in paint.
				case 13:
					count = 0;
					Renderer.clearFlags();
					CooldownTimers.start(1, 1000);
					SoundPlayer.stopAll();
					break;
				// The main menu is rebuilt on every entry because its entries depend on saved data
				// and flags. Emptying the stack makes Back here ask to quit instead of popping.
				case 18:
					if (DemoController.statusFlag) {
						DemoController.statusFlag = false;
					}
					buildMainMenu();
					ListMenu.showItems(mainMenuItems,
							ResourceLoader.getString(GameApp.flags[2] ? 570360508 : 570360195),
							screenPanel, paddingX, paddingY, screenWidth, screenHeight);
					pendingInfo = null;
					softKeyMode = 3;
					stackDepth = 0;
					break;
				case 23:
					buildSettingsMenu();
					ListMenu
							.showItems(optionsItems, ResourceLoader.getString(570360320),
									screenPanel, paddingX, paddingY, screenWidth, screenHeight);
					softKeyMode = 4;
					break;
				case 25:
					ListMenu
							.showItems(extrasItems, ResourceLoader.getString(570360490),
									screenPanel, paddingX, paddingY, screenWidth, screenHeight);
					softKeyMode = 4;
					break;
				// Fills the about template with strings and the version. One extra paragraph is
				// appended when cheats are enabled.
				case 26:
					String text = StringUtil.formatArgs(
							ResourceLoader.getString(570360544),
							new String[] { ResourceLoader.getString(570360511),
									GameApp.version,
									ResourceLoader.getString(570360265),
									ResourceLoader.getString(570360386),
									ResourceLoader.getString(570360363),
									GameApp.cheatsEnabled ? "$Name: AOEASIAN_20100226-2200_J $" : "" });
					if (GameController.cheatEnabled) {
						text += "\n\n" + ResourceLoader.getString(570360162);
					}
					ScrollPanel.open(text, ResourceLoader.getString(570360556),
							screenPanel, dialogX, dialogY, dialogWidth, dialogHeight);
					break;
				// Clears the history and any held keys just before handleInput moves on to the
				// game state 100.
				case 27:
					stackDepth = 0;
					SoftKeys.heldKeys = 0;
					break;
				// Returns the in-game cursor to its idle state before the pause menu is shown.
				case 29:
					if (GameController.currentWorld != null) {
						if (GameState.cursor.state != 0) {
							GameController.currentWorld.resetCursor();
						}
					}
					ListMenu
							.showItems(settingsItems,
									ResourceLoader.getString(570360361), screenPanel,
									paddingX, paddingY, screenWidth, screenHeight);
					softKeyMode = 3;
					break;
				case 30:
					// The prompt text may hold a title and a body separated by '|'
					String msg = messages[0];
					String line1 = msg;
					String line2 = null;
					if (msg != null) {
						int idx = msg.indexOf('|');
						if (idx != -1) {
							line1 = msg.substring(0, idx);
							line2 = msg.substring(idx + 1);
						}
					}
					messages[1] = line1;
					messages[2] = line2;
					// With the demo status flag set, the prompt uses the whole buffer height from
					// the top instead of the area below the header.
					if (DemoController.statusFlag) {
						int iPx = 0;
						int y = GameApp.bufferHeight - iPx;
						ListMenu.showWithTitle(MenuController.promptItems, messages[1], messages[2], screenPanel,
								paddingX, iPx, screenWidth, y);
					} else {
						ListMenu.showWithTitle(MenuController.promptItems, messages[1], messages[2], screenPanel,
								paddingX, paddingY, screenWidth, screenHeight);
					}
					softKeyMode = 1;
					break;
				case 35:
					// The text depends on wapType. The text for values other than "2" also gets
					// "%0s" replaced with the upsell URL. In both cases '|' becomes a line break.
					if ("2".equals(GameApp.wapType)) {
						ScrollPanel.open(
								StringUtil.replaceAll(ResourceLoader.getString(570360459),
										"|", "\n"),
								null, screenPanel, dialogX, dialogY, dialogWidth, dialogHeight);
					} else {
						ScrollPanel.open(
								StringUtil.replaceAll(
										StringUtil.replaceAll(
												ResourceLoader.getString(570360186),
												"|", "\n"),
										"%0s", GameApp.upsellUrl),
								null, screenPanel, dialogX, dialogY, dialogWidth, dialogHeight);
					}
					softKeyMode = 3;
					break;
				// Both states clear the screen flags and the history. handleInput passes the
				// pending URL on in state 36 before reaching 38.
				case 36:
				case 38:
					Renderer.clearFlags();
					stackDepth = 0;
					break;
				case 40:
					ScrollPanel.open(ResourceLoader.getString(570360462),
							null, screenPanel, dialogX, dialogY, dialogWidth, dialogHeight);
					softKeyMode = 1;
					break;
				// The entry leading to level select appears only after level 1 is beaten, so a new
				// player sees a single entry.
				case 41:
					Vector levelOptions = new Vector(3);
					if (currentLevel > 0) {
						levelOptions.addElement(ResourceLoader.getString(570360524));
					}
					levelOptions.addElement(ResourceLoader.getString(570360255));
					MenuController.newGameItems = StringUtil.toStringArray(levelOptions);
					ListMenu.showItems(MenuController.newGameItems,
							ResourceLoader.getString(570360220), screenPanel,
							paddingX, paddingY, screenWidth, screenHeight);
					pendingInfo = null;
					softKeyMode = 3;
					levelChosen = false;
					break;
				// Lists levels 0 through currentLevel, capped at the table length, with numbers
				// starting from "1. ". For example, currentLevel 2 gives three entries with the
				// third one preselected.
				case 42:
					Vector levelList = new Vector(GameData.campaignLevels.length);
					for (int j = 0; j < GameData.campaignLevels.length && j <= currentLevel; j++) {
						levelList.addElement(
								MenuController.formatItemNumber(j) + ResourceLoader.getString(GameData.campaignLevels[j][1]));
					}
					MenuController.levelSelectItems = StringUtil.toStringArray(levelList);
					ListMenu.showItems(MenuController.levelSelectItems,
							ResourceLoader.getString(570360524), screenPanel,
							paddingX, paddingY, screenWidth, screenHeight);
					ListMenu.setSelectedIndex(currentLevel);
					pendingInfo = null;
					softKeyMode = 3;
					break;
				case 43:
					ListMenu.showItems(MenuController.levelItems,
							ResourceLoader.getString(570360443), screenPanel, paddingX,
							paddingY, screenWidth, screenHeight);
					pendingInfo = null;
					softKeyMode = 3;
					break;
				// Walks the world's queue until it returns type -1. Type 0 lines get the pending
				// prefix and type 1 lines the completed prefix. Other types are skipped but still
				// counted, so they do not trigger the empty text.
				case 44:
					queueText = "";
					int i = 0;
					int queueType;
					while ((queueType = GameController.currentWorld.getQueuedType(i)) != -1) {
						switch (queueType) {
						case 0:
							queueText = queueText + pendingPrefix + GameController.currentWorld.getQueuedText(i) + "\n";
							break;
						case 1:
							queueText = queueText + completedPrefix + GameController.currentWorld.getQueuedText(i) + "\n";
							break;
						}
						i++;
					}
					if (i == 0) {
						queueText = emptyText;
					}
					ScrollPanel.open(queueText, ResourceLoader.getString(GameState2.levelData[1]), screenPanel, dialogX,
							dialogY, dialogWidth, dialogHeight);
					softKeyMode = 2;
					break;
				case 46:
					ListMenu.showItems(MenuController.helpItems,
							ResourceLoader.getString(570360555), screenPanel, paddingX,
							paddingY, screenWidth, screenHeight);
					pendingInfo = null;
					softKeyMode = 3;
					break;
				case 47:
					ListMenu.showItems(MenuController.difficultyItems,
							ResourceLoader.getString(570360438), screenPanel,
							paddingX, paddingY, screenWidth, screenHeight);
					pendingInfo = null;
					softKeyMode = 3;
					break;
				case 48:
					ListMenu.showItems(MenuController.speedItems,
							ResourceLoader.getString(570360198), screenPanel,
							paddingX, paddingY, screenWidth, screenHeight);
					pendingInfo = null;
					softKeyMode = 3;
					break;
				// A level whose data[2] is 2 offers the two-entry set. Any other level offers the
				// six-entry set. Both are indexed by the player civilization chosen in state 48.
				case 49:
					int[] data = GameState2.getLevelData();
					int primary = GameState2.getPlayerCiv();
					if (data[2] != 2) {
						ListMenu.showItems(MenuController.levelSetDetails[primary],
								ResourceLoader.getString(570360482), screenPanel,
								paddingX, paddingY, screenWidth, screenHeight);
					} else {
						ListMenu.showItems(MenuController.levelSets[primary],
								ResourceLoader.getString(570360482), screenPanel,
								paddingX, paddingY, screenWidth, screenHeight);
					}
					pendingInfo = null;
					softKeyMode = 3;
					break;
				case 50:
					ScrollPanel.open(ResourceLoader.getString(570360517),
							ResourceLoader.getString(570360499), screenPanel,
							dialogX, dialogY, dialogWidth, dialogHeight);
					break;
				case 51:
					ScrollPanel.open(ResourceLoader.getString(570360552),
							ResourceLoader.getString(570360521),
							screenPanel, dialogX, dialogY, dialogWidth, dialogHeight);
					break;
				case 52:
					ScrollPanel.open(ResourceLoader.getString(570360240),
							ResourceLoader.getString(570360282),
							screenPanel, dialogX, dialogY, dialogWidth, dialogHeight);
					break;
				case 53:
					ScrollPanel.open(ResourceLoader.getString(570360478) + "\n\n"
							+ ResourceLoader.getString(570360534) + "\n\n"
							+ ResourceLoader.getString(570360398) + "\n\n"
							+ ResourceLoader.getString(570360233) + "\n\n"
							+ ResourceLoader.getString(570360177) + "\n\n"
							+ ResourceLoader.getString(570360133) + "\n\n"
							+ ResourceLoader.getString(570360525)
							+ "\n\n"
							+ ResourceLoader.getString(570360466)
							+ "\n\n"
							+ ResourceLoader.getString(570360406) + "\n\n"
							+ ResourceLoader.getString(570360311),
							ResourceLoader.getString(570360249),
							screenPanel, dialogX, dialogY, dialogWidth, dialogHeight);
					break;
				case 54:
					ListMenu.showItems(levelDetailItems, ResourceLoader.getString(570360443),
							MenuController.screenPanel, paddingX, paddingY, screenWidth, screenHeight);
					pendingInfo = null;
					softKeyMode = 3;
					break;
				case 55:
					ScrollPanel.open(GameController.currentWorld.buildStatsText(),
							ResourceLoader.getString(570360436),
							MenuController.screenPanel, dialogX, dialogY, dialogWidth, dialogHeight);
					softKeyMode = 1;
					break;
				case 57:
					ScrollPanel.open(ResourceLoader.getString(570360287), null,
							MenuController.screenPanel, dialogX, dialogY, dialogWidth, dialogHeight);
					softKeyMode = 1;
					break;
				case 58:
					ListMenu.showItems(MenuController.toolsItems,
							ResourceLoader.getString(570360298), MenuController.screenPanel,
							paddingX, paddingY, screenWidth, screenHeight);
					softKeyMode = 3;
					break;
				case 61:
					ScrollPanel.open(ResourceLoader.getString(570360172),
							ResourceLoader.getString(570360382), screenPanel, dialogX,
							dialogY, dialogWidth, dialogHeight);
					softKeyMode = 1;
					break;
				}
				// Adds bit 2 whenever there is history to pop, so a Back key is laid out. For
				// example, mode 1 becomes 3.
				if (stackDepth > 0) {
					softKeyMode |= 2;
				}
				SoftKeys.layoutSoftKeys(softKeyMode);
				GameApp.needsInit = true;
			}
		}
		// A target that is still 1 here, such as after the delete in state 24 or a demo redirect,
		// recurses so the pop from the stack actually happens.
		if (newState == 1) {
			changeState(newState);
		} else {
			state = newState;
		}
		// Restores the saved selection only after a pop and only when a list is on screen.
		if (ListMenu.active && selectedIndex != -1) {
			ListMenu.setSelectedIndex(selectedIndex);
		}
	}

	/**
	 * Called every tick, where i is the elapsed time in milliseconds as used by the counters and
	 * timers below. It collects at most one next state and applies it with a single changeState
	 * call at the end.
	 */
	public static void handleInput(int i) {
		Renderer.update(i);
		// okPressed is also true when the resource registry reports ready, which skips the logo
		// and loading steps as if OK had been pressed.
		boolean okPressed = SoftKeys.isPressed(16) || ResourceRegistry.ready;
		boolean backPressed = SoftKeys.isPressed(8388608) || SoftKeys.isPressed(2097152);
		boolean actionPressed = SoftKeys.isPressed(16) || SoftKeys.isPressed(4194304);
		boolean altOneHeld = SoftKeys.isPressed(64) || SoftKeys.isPressed(65536);
		boolean altTwoHeld = SoftKeys.isPressed(32) || SoftKeys.isPressed(16384);
		if (state == 18 && needRefresh) {
			SoundPlayer.stopAll();
			SoundPlayer.play(184549853, false);
			needRefresh = false;
		}
		int nextState = 0;
		// Back in the pause screens resumes the running game state 102.
		if ((state == 29 || state == 39) && backPressed) {
			nextState = 102;
		}
		// Accepting the upsell text remembers the URL. With wapType "2" the URL is passed on
		// through state 36, and otherwise the flow goes straight to 38.
		if (state == 35 && actionPressed) {
			nextState = "2".equals(GameApp.wapType) ? 36 : 38;
			pendingInfo = GameApp.upsellUrl;
		}
		cursorX = offsetX;
		cursorY = baseY;
		int nextScreen = 0;
		if (GameApp.flags[2]) {
			nextScreen = DemoController.nextState(i);
		}
		if (nextScreen != 0) {
			nextState = nextScreen;
		} else if (state >= 100) {
			if (SoftKeys.labelHeight > 0 && state == 102) {
			}
			nextState = GameController.update(i);
		} else {
			// Back pops when there is history. In the main menu it asks to quit, with 38 as the OK
			// target. In the demo text screens 32 and 33 it returns to the main menu.
			if (backPressed) {
				if (stackDepth > 0) {
					nextState = 1;
				} else if (state == 18) {
					messages[0] = ResourceLoader.getString(570360394);
					okState = 38;
					nextState = 30;
					pushState();
				} else if (GameApp.flags[2] && backPressed
						&& (state == 32 || state == 33)) {
					needRefresh = true;
					nextState = 18;
				}
			}
			// Actions match the selected label against the same resource strings used to build the
			// menus, so menu text and these comparisons must stay in step.
			if (actionPressed) {
				int selectedIndex = ListMenu.getSelectedIndex();
				String label = ListMenu.getSelectedValue();
				switch (state) {
				// A main-menu label that matches none of the branches, such as the last entry
				// added by buildMainMenu, falls through to the quit prompt.
				case 18:
					if (label.equals(ResourceLoader.getString(570360220))) {
						if (GameApp.flags[2]) {
							settingMode = 1;
							DemoController.currentText = DemoController.unavailableText;
							nextState = 32;
							break;
						}
						nextState = 41;
						// Starting a campaign sets mode 0 with the first preset teams before the
						// new-game menu in state 41.
						GameState2.setMode(0);
						GameState2.setTeams(GameData.presetStats[0]);
						break;
					}
					if (label.equals(ResourceLoader.getString(570360337))) {
						nextState = 47;
						break;
					}
					if (label.equals(ResourceLoader.getString(0))) {
						nextState = 20;
						break;
					}
					// Enters the game only when loading succeeds. Otherwise the main menu stays.
					if (label.equals(ResourceLoader.getString(570360237))) {
						if (GameState2.loadGame()) {
							nextState = 27;
						}
						break;
					}
					if (label.equals(ResourceLoader.getString(570360320))) {
						nextState = 23;
						MenuController.showDeleteOption = true;
						break;
					}
					if (label.equals(ResourceLoader.getString(570360490))) {
						nextState = 25;
						break;
					}
					if (label.equals(ResourceLoader.getString(570360556))) {
						nextState = 26;
						break;
					}
					if (label.equals(ResourceLoader.getString(570360472))) {
						nextState = 34;
						break;
					}
					if (GameApp.flags[2] && label.equals(MenuController.messages[3])) {
						settingMode = 1;
						DemoController.currentText = DemoController.upgradePrompt;
						nextState = 32;
						break;
					}
					if (GameApp.flags[2] && label
							.equals(ResourceLoader.getString(570360484))) {
						nextState = 47;
						break;
					}
					MenuController.messages[0] = ResourceLoader.getString(570360394);
					MenuController.okState = 38;
					nextState = 30;
					break;
				// Settings entries carry on/off suffixes, so they are matched by prefix. A toggle
				// leaves nextState at 0, so nothing is pushed. The list is rebuilt in place with
				// the same item still selected.
				case 23:
					if (label.equals(ResourceLoader.getString(570360433))) {
						MenuController.messages[0] = ResourceLoader.getString(570360153);
						MenuController.okState = 24;
						nextState = 30;
						break;
					}
					if (label.equals(ResourceLoader.getString(570360298))) {
						nextState = 58;
						break;
					}
					// With gameSoundMode 3, effects and music are toggled separately. Otherwise
					// the first entry toggles sound as a whole.
					if (!GameApp.noSounds) {
						if (GameApp.gameSoundMode == 3) {
							if (label.startsWith(ResourceLoader.getString(570360146))) {
								toggleMusic(false);
								needRefresh = true;
							} else if (label
									.startsWith(ResourceLoader.getString(570360356))) {
								toggleMusic(true);
								needRefresh = true;
							}
						} else if (label.startsWith(ResourceLoader.getString(570360146))) {
							toggleSound(false);
							needRefresh = true;
						}
					}
					if (label.startsWith(ResourceLoader.getString(570360442))) {
						toggleSound(true);
					}
					if (label.startsWith(ResourceLoader.getString(570360161))) {
						GameState2
								.setScreen(GameState2.getScreen() == 0 ? 1 : 0);
					}
					MenuController.buildSettingsMenu();
					ListMenu
							.showItems(
									MenuController.optionsItems, ResourceLoader
											.getString(570360320),
									MenuController.screenPanel, paddingX, paddingY, screenWidth, screenHeight);
					ListMenu.setSelectedIndex(selectedIndex);
					break;
				case 25:
					if (label.equals(ResourceLoader.getString(570360499))) {
						nextState = 50;
						break;
					}
					if (label.equals(ResourceLoader.getString(570360521))) {
						nextState = 51;
						break;
					}
					if (label.equals(ResourceLoader.getString(570360282))) {
						nextState = 52;
						break;
					}
					if (label.equals(ResourceLoader.getString(570360249))) {
						nextState = 53;
						break;
					}
					break;
				// Every action in the pause menu marks all keys released, so the press does not
				// carry over into the next screen.
				case 29:
					if (label.equals(ResourceLoader.getString(570360348))) {
						MenuController.messages[0] = ResourceLoader.getString(570360547);
						MenuController.okState = 100;
						nextState = 30;
					} else if (label.equals(ResourceLoader.getString(570360141))) {
						nextState = 44;
					} else if (label.equals(ResourceLoader.getString(570360474))) {
						// Saving is refused while locked. If a save already exists, the player is
						// asked before it is overwritten with state 56. Otherwise the game saves
						// directly.
						if (GameState.saveLocked) {
							nextState = 40;
						} else if (RecordStoreHelper.hasSavedData(1)) {
							MenuController.messages[0] = ResourceLoader.getString(570360392);
							MenuController.okState = 56;
							nextState = 30;
						} else {
							nextState = 56;
						}
					} else if (label.equals(ResourceLoader.getString(570360490))) {
						nextState = 25;
					} else if (label.equals(ResourceLoader.getString(570360320))) {
						nextState = 23;
						MenuController.showDeleteOption = false;
					} else if (label.equals(ResourceLoader.getString(570360195))) {
						MenuController.messages[0] = ResourceLoader.getString(570360453);
						MenuController.okState = 18;
						nextState = 30;
					} else {
						nextState = 102;
					}
					SoftKeys.markReleased(-1);
					break;
				// Starting from level 0 sets levelChosen, so the difficulty picked in state 46
				// becomes the campaign difficulty. Resuming jumps straight to the game with the
				// stored level and difficulty.
				case 41:
					if (label.equals(ResourceLoader.getString(570360255))) {
						GameState2.setStage(0);
						int statsIndex = GameData.campaignLevels[0][3];
						GameState2.setCivs(GameData.campaignStats[statsIndex][0], GameData.campaignStats[statsIndex][1]);
						nextState = 46;
						levelChosen = true;
						MenuController.levelAdvanced = true;
						break;
					}
					if (label.equals(ResourceLoader.getString(570360550))) {
						GameState2.setStage(currentLevel);
						GameState2.setDifficulty(campaignDifficulty);
						int stage = GameData.campaignLevels[currentLevel][3];
						GameState2.setCivs(GameData.campaignStats[stage][0], GameData.campaignStats[stage][1]);
						MenuController.levelAdvanced = true;
						nextState = 27;
						break;
					}
					if (label.equals(ResourceLoader.getString(570360524))) {
						nextState = 42;
					}
					break;
				// Replaying an earlier level does not advance the campaign. For example, with
				// currentLevel 3, picking index 1 sets levelAdvanced to false and picking index 3
				// sets it to true.
				case 42: {
					GameState2.setStage(selectedIndex);
					int statsIndex = GameData.campaignLevels[selectedIndex][3];
					GameState2.setCivs(GameData.campaignStats[statsIndex][0], GameData.campaignStats[statsIndex][1]);
					nextState = 46;
					MenuController.levelAdvanced = selectedIndex >= currentLevel;
					levelChosen = false;
					break;
				}
				case 43:
					GameState2.setStage(selectedIndex);
					nextState = 48;
					break;
				case 46:
					GameState2.setDifficulty(selectedIndex);
					GameState2.loaded = false;
					if (levelChosen) {
						campaignDifficulty = selectedIndex;
						levelChosen = false;
					}
					nextState = 27;
					break;
				// In the demo, only the first mode is allowed. Any other choice shows the
				// unavailable text instead.
				case 47:
					if (label.equals(ResourceLoader.getString(570360503))) {
						GameState2.setMode(1);
						nextState = 43;
						break;
					}
					if (GameApp.flags[2]) {
						settingMode = 1;
						DemoController.currentText = DemoController.unavailableText;
						nextState = 32;
						break;
					}
					if (label.equals(ResourceLoader.getString(570360132))) {
						GameState2.setMode(2);
						nextState = 43;
						break;
					}
					if (label.equals(ResourceLoader.getString(570360215))) {
						GameState2.setMode(3);
						nextState = 54;
						break;
					}
					if (label.equals(ResourceLoader.getString(570360504))) {
						GameState2.setMode(4);
						nextState = 43;
					}
					break;
				case 48:
					GameState2.setPlayerCiv(selectedIndex);
					nextState = 49;
					break;
				// The opponent comes from the row for the chosen player civilization, and the same
				// index picks the preset teams.
				case 49:
					GameState2.setOpponentCiv(GameData.statsByPrimary[GameState2.getPlayerCiv()][selectedIndex]);
					GameState2.setTeams(GameData.presetStats[selectedIndex]);
					nextState = 46;
					break;
				case 54:
					GameState2.setStage(selectedIndex);
					nextState = 48;
					break;
				// After a campaign stage, the game moves straight on to the next stage when
				// levelAdvanced is set. After the last stage it shows the ending panel 61. Other
				// modes go back to the main menu.
				case 55:
					if (GameState2.getMode() == 0) {
						int nextLevel = GameState2.getStage() + 1;
						if (nextLevel < GameData.campaignLevels.length) {
							if (MenuController.levelAdvanced) {
								GameState2.setStage(nextLevel);
								int stage = GameData.campaignLevels[nextLevel][3];
								GameState2.setCivs(GameData.campaignStats[stage][0], GameData.campaignStats[stage][1]);
								nextState = 100;
								break;
							}
							nextState = 18;
							break;
						}
						nextState = 61;
						break;
					}
					nextState = 18;
					break;
				// The unlock entry opens every campaign level. Other entries run a world command,
				// but only while the game is in state 102, and the command's result becomes the
				// next state.
				case 58:
					if (label.equals(ResourceLoader.getString(570360169))) {
						currentLevel = GameData.campaignLevels.length - 1;
						break;
					}
					if (GameController.state == 102) {
						nextState = GameController.currentWorld.runDebugCommand(selectedIndex);
					}
					break;
				case 61:
					nextState = 18;
					break;
				}
				// Pushes before moving on, so Back returns to this screen with its selection.
				// Answers handled in the next switch never push, because nextState is still 0 for
				// those states.
				if (nextState != 0) {
					pushState();
				}
				switch (state) {
				case 4:
					ResourceLoader.selectGroup(ResourceLoader.groupNames[selectedIndex]);
					nextState = 5;
					break;
				case 20:
					nextState = 18;
					break;
				// The answer is OK only if the label equals the OK string, which is
				// promptItems[1]. Any route back to the main menu also restarts a paused game and
				// restarts the menu tune.
				case 30:
					nextState = label.equals(ResourceLoader.getString(570360330)) ? okState
							: cancelState;
					pressedOk = label.equals(ResourceLoader.getString(570360330));
					if ((pressedOk && okState == 18) || (!pressedOk && cancelState == 18)) {
						if (resumePending) {
							resumePending = false;
							GameController.restartGame();
						}
						needRefresh = true;
					}
					break;
				case 40:
				case 57:
					nextState = 1;
					break;
				}
			}
			// Automatic transitions that happen each tick whether or not a key is pressed.
			switch (state) {
			// Spends one tick in state 2, which paint draws as the same "..." screen as states 3
			// and 5.
			case 2:
				state = 3;
				break;
			case 3:
				ResourceLoader.init();
				GameApp.loadConfig(false);
				GameApp.setScreenSize(GameApp.canvas.getWidth(),
						GameApp.canvas.getHeight());
				GameApp.loadSettings();
				Renderer.init();
				GameState2.init();
				// Without a chosen resource group, the group picker opens with its own font before
				// resources are loaded.
				if (ResourceLoader.currentGroup == -1) {
					screenPanel = new BitmapFont(144117593307874032L);
					nextState = 4;
				} else {
					nextState = 5;
				}
				break;
			case 5:
				initResources();
				if (!GameApp.noSounds) {
					nextState = 6;
				} else {
					nextState = 9;
				}
				break;
			// gameSoundMode 0 turns both channels on. Mode 2 makes music follow the answer and
			// turns effects off. Any other mode makes effects follow the answer and turns music
			// off.
			case 7:
			case 8:
				SoundPlayer.soundEnabled = pressedOk;
				nextState = 9;
				if (GameApp.gameSoundMode == 0) {
					GameApp.musicEnabled = true;
					GameApp.sfxEnabled = true;
				} else if (GameApp.gameSoundMode == 2) {
					GameApp.sfxEnabled = false;
					GameApp.musicEnabled = SoundPlayer.soundEnabled;
				} else if (0 != (GameApp.gameSoundMode | 1)) {
					GameApp.sfxEnabled = SoundPlayer.soundEnabled;
					GameApp.musicEnabled = false;
				}
				break;
			// count collects elapsed time, but at most 200 ms per tick, so a long pause cannot
			// skip the slide. After 1500 ms the reveal in state 10 begins.
			case 9: {
				count += Math.min(i, 200);
				if (okPressed) {
					nextState = 12;
					break;
				}
				if (count > 1500) {
					nextState = 10;
					break;
				}
				// Bouncing logo: parabolic height within each 500 ms period while sliding in
				int phase = count % 500 - 250;
				cursorY = offsetY * (phase * phase) / 62500;
				// At count 0 this gives the buffer width, which puts the logo fully off the right
				// edge. At count 1500 it gives bufferWidth minus centerX, which equals offsetX.
				cursorX = GameApp.bufferWidth - centerX + centerX * (1500 - count) / 1500;
				currentSprite = frames[0];
				break;
			}
			case 10:
				if (okPressed) {
					nextState = 12;
					break;
				}
				// Each 250 ms timer tick reveals a wider crop. After the third crop, the full logo
				// is held in state 11.
				if (CooldownTimers.tick(1, i)) {
					count++;
				}
				if (count < frames.length) {
					currentSprite = frames[count];
					break;
				}
				nextState = 11;
				break;
			case 11:
				if (!okPressed && !CooldownTimers.tick(1, i)) {
					break;
				}
				nextState = 12;
				break;
			// Polls worker thread 0. For example, 31 images loaded with a loadedCount of 0 gives
			// 3100 / 63 = 49 percent.
			case 12:
				if (GameApp.threads[0] == null) {
					ProgressDialog.progress = 100;
					nextState = 13;
				} else {
					ProgressDialog.progress = (loadedFrames + ResourceLoader.loadedCount) * 100 / (totalFrames + 1);
				}
				break;
			// The wipe ends when its timer fires or OK is pressed. The logo is released at that
			// point, while count keeps thickening the wipe lines until then.
			case 13:
				if (okPressed || CooldownTimers.tick(1, i)) {
					logoSprite = null;
					nextState = 14;
				} else {
					count += i;
				}
				break;
			// The first tick starts a 3000 ms timer. When it fires or OK is pressed, the same
			// state is requested again, and changeState then shows the next splash image.
			case 14:
			case 15:
				if (!CooldownTimers.isActive(0)) {
					CooldownTimers.start(0, 3000);
				} else if (CooldownTimers.tick(0, i) || okPressed) {
					nextState = state;
				}
				break;
			case 17:
				nextState = 18;
				break;
			case 27:
				SoundPlayer.stopAll();
				nextState = 100;
				break;
			// Hands the remembered upsell URL to the application before moving on to 38.
			case 36:
				GameApp.pendingUrl = pendingInfo;
				nextState = 38;
				break;
			case 50:
				GameController.checkCheatCode();
				break;
			}
		}
		if (nextState != 0) {
			changeState(nextState);
		}
	}

	/**
	 * Draws the current state. States of 100 or more are drawn by GameController. Renderer.render
	 * runs last in every case, on top of what the state drew.
	 */
	public static void paint(Graphics graphics) {
		if (state >= 100) {
			GameController.paint(graphics);
		} else {
			switch (state) {
			case 2:
			case 3:
			case 5:
				ClipStack.resetClip(graphics);
				ClipStack.fillScreen(graphics, 0);
				graphics.setColor(16777215);
				// Anchor 17 is TOP | HCENTER, so the dots are centred horizontally with their top
				// edge at mid-height.
				graphics.drawString("...", GameApp.halfWidth, GameApp.bufferHeight / 2, 17);
				break;
			case 9:
			case 10:
			case 11:
				GameApp.needsInit = true;
				if (currentSprite != null) {
					currentSprite.draw(graphics, cursorX, cursorY);
				}
				break;
			case 12:
				GameApp.needsInit = true;
				logoSprite.draw(graphics, offsetX, baseY);
				break;
			case 13:
				GameApp.needsInit = true;
				graphics.setColor(0);
				logoSprite.draw(graphics, offsetX, baseY);
				// Wipe the logo with ten bands of lines that thicken over time
				int lineCount = logoSprite.getHeight() * count * 4 / 1000 / 10 / 3 + 1;
				for (int band = 0; band < 10; band++) {
					int width = logoSprite.getWidth();
					int bandY = cursorY + logoSprite.getHeight() * band / 10;
					for (int line = 0; line < lineCount; line++) {
						graphics.drawLine(cursorX, bandY + line, cursorX + width, bandY + line);
					}
				}
				break;
			case 14:
			case 15:
				// frameIndex has already been advanced, so 4 means frames[3] is showing, and it
				// gets a non-black background.
				if (frameIndex == 4) {
					graphics.setColor(5574912);
				} else {
					graphics.setColor(0);
				}
				graphics.fillRect(0, 0, GameApp.bufferWidth, GameApp.bufferHeight);
				// Anchor 20 is TOP | LEFT, used for images taller than the buffer. Anchor 3 is
				// HCENTER | VCENTER, which centres the image on the screen.
				if (currentSprite.getHeight() > GameApp.bufferHeight) {
					currentSprite.drawTransformed(graphics, 0, 0, 20, 0);
				} else {
					currentSprite.drawTransformed(graphics, GameApp.halfWidth, GameApp.halfHeight, 3, 0);
					break;
				}
				break;
			}
		}
		Renderer.render(graphics);
	}

	/**
	 * Saves the current state and list selection. For example, state 18 with item 4 selected is
	 * stored as 18 | (4 << 16) = 262162. Callers must not push more than ten entries without
	 * popping.
	 */
	public static void pushState() {
		stateStack[stackDepth++] = state | (ListMenu.getSelectedIndex() << 16);
	}

	/**
	 * Flips exactly one setting and keeps the other. With isFeedback set, vibration flips and a
	 * 800 ms vibration confirms turning it on. Otherwise sound flips, stopping all playback when
	 * turning off and playing a sample when turning on.
	 */
	private static void toggleSound(boolean isFeedback) {
		boolean oldSound = SoundPlayer.soundEnabled;
		boolean oldVibrate = SoundPlayer.vibrationEnabled;
		// For example, with isFeedback false and sound on, this is false || false, so sound goes
		// off. With isFeedback true, sound keeps its old value.
		SoundPlayer.soundEnabled = !isFeedback && !oldSound || true & isFeedback & oldSound;
		SoundPlayer.vibrationEnabled = isFeedback && !oldVibrate || true & !isFeedback & oldVibrate;
		if (isFeedback && !oldVibrate) {
			SoundPlayer.vibrate(800);
		} else if (!isFeedback) {
			if (oldSound) {
				SoundPlayer.stopAll();
			} else {
				SoundPlayer.play(184549857, false);
			}
		}
	}

	/**
	 * The two channels exclude each other. Toggling effects flips them and turns music off, and
	 * toggling music flips it and turns effects off. A sample plays whenever either channel ends
	 * up on.
	 */
	private static void toggleMusic(boolean isBgm) {
		SoundPlayer.stopAll();
		GameApp.sfxEnabled = !isBgm && !GameApp.sfxEnabled;
		GameApp.musicEnabled = isBgm && !GameApp.musicEnabled;
		SoundPlayer.soundEnabled = GameApp.sfxEnabled || GameApp.musicEnabled;
		if (SoundPlayer.soundEnabled) {
			SoundPlayer.play(184549857, false);
		}
	}

	/**
	 * Index 0 gives "1. ", which numbers list entries from one.
	 */
	public static String formatItemNumber(int index) {
		return "" + (index + 1) + ". ";
	}

	/**
	 * Fills the fixed menus from localized strings once resources are loaded. The pause menu omits
	 * its save entry in the demo. Both level lists keep only the first gameLimit entries in the
	 * demo when that limit is positive. For example, a limit of 2 keeps entries 0 and 1.
	 */
	public static void buildMenus() {
		Vector tempList = new Vector(20);
		tempList.removeAllElements();
		tempList.addElement(ResourceLoader.getString(570360468));
		tempList.addElement(ResourceLoader.getString(570360245));
		tempList.addElement(ResourceLoader.getString(570360422));
		tempList.addElement(ResourceLoader.getString(570360461));
		tempList.addElement(ResourceLoader.getString(570360185));
		tempList.addElement(ResourceLoader.getString(570360446));
		tempList.addElement(ResourceLoader.getString(570360247));
		tempList.addElement(ResourceLoader.getString(570360210));
		tempList.addElement(ResourceLoader.getString(570360169));
		toolsItems = StringUtil.toStringArray(tempList);
		tempList.removeAllElements();
		tempList.addElement(ResourceLoader.getString(570360435));
		tempList.addElement(ResourceLoader.getString(570360348));
		tempList.addElement(ResourceLoader.getString(570360141));
		if (!GameApp.flags[2]) {
			tempList.addElement(ResourceLoader.getString(570360474));
		}
		tempList.addElement(ResourceLoader.getString(570360320));
		tempList.addElement(ResourceLoader.getString(570360490));
		tempList.addElement(ResourceLoader.getString(570360195));
		settingsItems = StringUtil.toStringArray(tempList);
		tempList.removeAllElements();
		for (int i = 0; i < GameData.mazeSets.length; i++) {
			if (!GameApp.flags[2] || DemoController.gameLimit <= 0
					|| i < DemoController.gameLimit) {
				// Each level entry reads "N. name (x)", where x is the third column of the level
				// table.
				tempList.addElement(MenuController.formatItemNumber(i)
						+ ResourceLoader.getString(GameData.mazeSets[i][1]) + " ("
						+ GameData.mazeSets[i][2] + ")");
			}
		}
		levelItems = StringUtil.toStringArray(tempList);
		tempList.removeAllElements();
		for (int j = 0; j < GameData.secondaryMazeSets.length; j++) {
			if (!GameApp.flags[2] || DemoController.gameLimit <= 0
					|| j < DemoController.gameLimit) {
				tempList.addElement(MenuController.formatItemNumber(j)
						+ ResourceLoader.getString(GameData.secondaryMazeSets[j][1]) + " ("
						+ GameData.secondaryMazeSets[j][2] + ")");
			}
		}
		levelDetailItems = StringUtil.toStringArray(tempList);
		tempList.removeAllElements();
		tempList.addElement(ResourceLoader.getString(570360352));
		tempList.addElement(ResourceLoader.getString(570360537));
		helpItems = StringUtil.toStringArray(tempList);
		difficultyItems = new String[] { ResourceLoader.getString(570360503),
				ResourceLoader.getString(570360215),
				ResourceLoader.getString(570360504) };
		if (GameApp.flags[2]) {
			speedItems = new String[] { ResourceLoader.getString(570360297),
					ResourceLoader.getString(570360205) };
		} else {
			speedItems = new String[] { ResourceLoader.getString(570360297),
					ResourceLoader.getString(570360205),
					ResourceLoader.getString(570360528) };
		}
		// Both tables have one row per player civilization, and state 49 picks a row by
		// GameState2.getPlayerCiv(). The short rows are the first two entries of the longer ones.
		levelSets = new String[][] {
				new String[] { ResourceLoader.getString(570360236),
						ResourceLoader.getString(570360494) },
				new String[] { ResourceLoader.getString(570360522),
						ResourceLoader.getString(570360156) },
				new String[] { ResourceLoader.getString(570360375),
						ResourceLoader.getString(570360286) }
		};
		levelSetDetails = new String[][] {
				new String[] { ResourceLoader.getString(570360236),
						ResourceLoader.getString(570360494),
						ResourceLoader.getString(570360140),
						ResourceLoader.getString(570360212),
						ResourceLoader.getString(570360430),
						ResourceLoader.getString(570360349) },
				new String[] { ResourceLoader.getString(570360522),
						ResourceLoader.getString(570360156),
						ResourceLoader.getString(570360135),
						ResourceLoader.getString(570360527),
						ResourceLoader.getString(570360321),
						ResourceLoader.getString(570360370) },
				new String[] { ResourceLoader.getString(570360375),
						ResourceLoader.getString(570360286),
						ResourceLoader.getString(570360258),
						ResourceLoader.getString(570360238),
						ResourceLoader.getString(570360246),
						ResourceLoader.getString(570360476) }
		};
		tempList.removeAllElements();
		tempList.addElement(ResourceLoader.getString(570360499));
		tempList.addElement(ResourceLoader.getString(570360521));
		tempList.addElement(ResourceLoader.getString(570360282));
		tempList.addElement(ResourceLoader.getString(570360249));
		extrasItems = StringUtil.toStringArray(tempList);
		completedPrefix = ResourceLoader.getString(570360514);
		pendingPrefix = ResourceLoader.getString(570360441);
		emptyText = ResourceLoader.getString(570360374);
	}

	/**
	 * Loads the core strings and the logo, then fixes the list and dialog areas below the header.
	 * Flag-2 builds also load the demo texts. The logo is copied into a ScalableImage before its
	 * source is uncached.
	 */
	public static void initResources() {
		ResourceLoader.loadAll(ResourceLoader.loadKeySet(622264641));
		messages[3] = ResourceLoader.getString(570360371);
		if (GameApp.flags[2]) {
			DemoController.infoText = ResourceLoader.getString(570360150);
			DemoController.playExpiredText = ResourceLoader.getString(570360419);
			DemoController.timeExpiredPrompt = ResourceLoader
					.getString(570360228);
			DemoController.unavailableText = ResourceLoader
					.getString(570360415);
			DemoController.upgradePrompt = ResourceLoader.getString(570360489);
		}
		MenuController.logoSprite = new ScalableImage(
				AssetLoader.loadResource(33555105));
		ResourceLoader.uncache(33555105);
		// The OK label is the second entry. handleInput compares prompt answers against this same
		// string.
		promptItems = new String[] { ResourceLoader.getString(570360139),
				ResourceLoader.getString(570360330) };
		SoftKeys.okLabel = ResourceLoader.getString(570360334).toCharArray();
		SoftKeys.rightLabelOne = ResourceLoader.getString(570360331).toCharArray();
		SoftKeys.leftLabelOne = ResourceLoader.getString(570360231).toCharArray();
		SoftKeys.leftLabelTwo = ResourceLoader.getString(570360456).toCharArray();
		SoftKeys.rightLabelTwo = ResourceLoader.getString(570360262).toCharArray();
		screenPanel = new BitmapFont(144117593307874032L);
		paddingX = 0;
		paddingY = (Renderer.header == null ? 0 : Renderer.header.getHeight()) - 0;
		screenWidth = GameApp.bufferWidth - paddingX;
		screenHeight = GameApp.bufferHeight - paddingY;
		dialogX = 0;
		dialogY = (Renderer.header == null ? 0 : Renderer.header.getHeight()) - 0;
		dialogWidth = GameApp.bufferWidth - dialogX;
		dialogHeight = GameApp.bufferHeight - dialogY;
		SoundPlayer.preload(184549857);
	}

	/**
	 * Loads the remaining strings, builds the static menus and loads every splash image into
	 * frames, counting loadedFrames for the progress bar. totalFrames is fixed at 62 whatever the
	 * number of keys, and ResourceLoader.noCache stays set only while the images load.
	 */
	public static void loadLevels() {
		RandomUtils.sleep(20L);
		int[] tileKeys = ResourceLoader.loadKeySet(622264642);
		int[] frameKeys = ResourceLoader.loadKeySet(622264637);
		MenuController.totalFrames = 62;
		MenuController.loadedFrames = 0;
		ResourceLoader.loadAll(tileKeys);
		MenuController.buildMenus();
		ResourceLoader.noCache = true;
		SoundPlayer.preload(184549853);
		MenuController.frames = new ScalableImage[frameKeys.length];
		for (int i = 0; i < frameKeys.length; i++) {
			MenuController.frames[i] = new ScalableImage(AssetLoader.loadResource(frameKeys[i]));
			MenuController.loadedFrames++;
		}
		ResourceLoader.noCache = false;
		MenuController.previousPanel = MenuController.screenPanel;
	}

	/**
	 * Entries depend on the build flags and on saved data. The demo label leads the list, the
	 * continue entry appears only outside the demo when store 1 holds data, and the last entry has
	 * no handler of its own, so it opens the quit prompt.
	 */
	public static void buildMainMenu() {
		Vector tempList = new Vector(20);
		if (GameApp.flags[2]) {
			tempList.addElement(messages[3]);
		}
		if (GameApp.flags[2]) {
			tempList.addElement(ResourceLoader.getString(570360484));
			tempList.addElement(ResourceLoader.getString(570360220));
		} else {
			tempList.addElement(ResourceLoader.getString(570360220));
			tempList.addElement(ResourceLoader.getString(570360337));
		}
		if (!GameApp.flags[2] && RecordStoreHelper.hasSavedData(1)) {
			tempList.addElement(ResourceLoader.getString(570360237));
		}
		if (GameApp.flags[0]) {
			tempList.addElement(ResourceLoader.getString(570360472));
		}
		tempList.addElement(ResourceLoader.getString(570360320));
		tempList.addElement(ResourceLoader.getString(570360490));
		tempList.addElement(ResourceLoader.getString(570360556));
		if (GameApp.flags[1]) {
			tempList.addElement(ResourceLoader.getString(0));
		}
		tempList.addElement(ResourceLoader.getString(570360426));
		MenuController.mainMenuItems = StringUtil.toStringArray(tempList);
	}

	/**
	 * Each toggle entry is a fixed label plus a state word chosen by the current flag. handleInput
	 * matches only the fixed label as a prefix. The delete and tools entries depend on
	 * showDeleteOption and cheatEnabled.
	 */
	public static void buildSettingsMenu() {
		Vector tempList = new Vector(4);
		if (!GameApp.noSounds) {
			if (GameApp.gameSoundMode == 3) {
				tempList.addElement(ResourceLoader.getString(570360146) + " "
						+ (GameApp.sfxEnabled ? ResourceLoader.getString(570360444)
								: ResourceLoader.getString(570360385)));
				tempList.addElement(ResourceLoader.getString(570360356) + " "
						+ (GameApp.musicEnabled ? ResourceLoader.getString(570360444)
								: ResourceLoader.getString(570360385)));
			} else {
				tempList.addElement(ResourceLoader.getString(570360146) + " "
						+ (SoundPlayer.soundEnabled ? ResourceLoader.getString(570360444)
								: ResourceLoader.getString(570360385)));
			}
		}
		tempList.addElement(ResourceLoader.getString(570360161) + " " + (GameState2
				.getScreen() == 0
						? ResourceLoader.getString(570360269)
						: ResourceLoader.getString(570360182)));
		if (MenuController.showDeleteOption) {
			tempList.addElement(ResourceLoader.getString(570360433));
		}
		if (GameController.cheatEnabled) {
			tempList.addElement(ResourceLoader.getString(570360298));
		}
		optionsItems = StringUtil.toStringArray(tempList);
	}

	public static void refreshLayout() {
		Renderer.refreshLayout();
	}

	public static int getScreenWidth() {
		return screenWidth;
	}

	public static int getScreenHeight() {
		return screenHeight;
	}

	/**
	 * Recomputes list and dialog sizes from the current buffer while keeping their origins. It
	 * should be called after the buffer size changes.
	 */
	public static void recalcLayout() {
		screenWidth = GameApp.bufferWidth - paddingX;
		screenHeight = GameApp.bufferHeight - paddingY;
		dialogWidth = GameApp.bufferWidth - dialogX;
		dialogHeight = GameApp.bufferHeight - dialogY;
	}
}
