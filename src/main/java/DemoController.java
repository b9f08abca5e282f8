/**
 * Enforces demo limits: loadConfig reads limits and texts from application properties,
 * loadPlaysLeft restores the remaining plays from record store 2, handleState enters the demo
 * screens and returns the state it actually entered, and nextState turns elapsed time and soft-key
 * presses into the next state, with 0 meaning no change. A play is spent at most once per run,
 * guarded by playDeducted, and time is counted only while both controllers are in play states.
 */
public class DemoController {
	public static String demoUrl;
	public static String upgradePrompt;
	public static String unavailableText;
	public static String infoText;
	public static String playExpiredText;
	public static String timeExpiredPrompt;
	public static int playLimit;
	public static int playsLeft;
	public static int timeLimit;
	public static int timeUsed;
	public static int gameLimit;
	public static String pendingText;
	public static String currentText;
	/**
	 * Once set, state 27 no longer deducts a play or reports an expired play limit for the rest of
	 * the run.
	 */
	private static boolean playDeducted = false;
	private static int savedState = 0;
	public static boolean demoActive = false;
	public static boolean statusFlag = false;
	public static boolean allowInput = true;
	private static boolean isPremium = false;

	public static boolean notifyFlag = false;

	public static int handleState(int state) {
		switch (state) {
			case 18:
				allowInput = false;
				break;
			case 27:
				// Worked case: limit 3 with 1 play left saves 0 and opens the info screen; on the
				// next run 0 plays are left, nothing is deducted, and state 33 shows the expired
				// text.
				if (!playDeducted && playsLeft > 0) {
					--playsLeft;
					RecordStoreHelper.writeRecord(2, 1, new byte[] { (byte) playsLeft });
					playDeducted = true;
				}

				if (shouldShowPlayExpired()) {
					pendingText = playExpiredText;
					return handleState(33);
				}

				return handleState(31);
			case 31:
				String info = StringUtil.replaceAll(infoText, "|", "\n");
				// Each line is empty when its limit is zero or less; the two lines fill the first
				// two placeholders of the info text.
				String playsLine = playLimit <= 0 ? ""
						: StringUtil.formatArgs(ResourceLoader.getString(570360372), new String[] { String.valueOf(playsLeft) });
				String timeLine = timeLimit <= 0 ? ""
						: StringUtil.formatArgs(ResourceLoader.getString(570360143),
								new String[] { String.valueOf((timeLimit - timeUsed) / 1000) });
				ScrollPanel.open(StringUtil.formatArgs(info, new String[] { playsLine, timeLine }), null,
						MenuController.screenPanel, MenuController.dialogX,
						MenuController.dialogY, MenuController.dialogWidth, MenuController.dialogHeight);
				SoftKeys.layoutSoftKeys(3);
				return 31;
			case 32:
				isPremium = "2".equals(GameApp.wapType);
				ScrollPanel.open(currentText, null, MenuController.screenPanel, MenuController.dialogX,
						MenuController.dialogY, MenuController.dialogWidth, MenuController.dialogHeight);
				SoftKeys.layoutSoftKeys(3);
				return 32;
			case 33:
				currentText = pendingText;
				savedState = MenuController.state;
				return handleState(32);
		}

		return 0;
	}

	public static void loadConfig() {
		demoUrl = GameApp.getAppProperty2("Glu-Demo-URL", null);
		MenuController.messages[3] = GameApp.getAppProperty2("Glu-Demo-Menu", ResourceLoader.getString(570360371));
		playLimit = Integer.parseInt(GameApp.getAppProperty2("Glu-Demo-Play-Limit", "0"));
		timeLimit = Integer.parseInt(GameApp.getAppProperty2("Glu-Demo-Time-Limit", "0"));
		gameLimit = Integer.parseInt(GameApp.getAppProperty2("Glu-Demo-Game-Limit", "0"));
		infoText = GameApp.getAppProperty2("Glu-Demo-Info-Text", ResourceLoader.getString(570360150));
		playExpiredText = GameApp.getAppProperty2("Glu-Demo-Play-Exp", ResourceLoader.getString(570360419));
		timeExpiredPrompt = GameApp.getAppProperty2("Glu-Demo-Time-Exp-Prompt", ResourceLoader.getString(570360228));
		upgradePrompt = GameApp.getAppProperty2("Glu-Demo-Upgrade-Prompt", ResourceLoader.getString(570360489));
		unavailableText = GameApp.getAppProperty2("Glu-Demo-Unavailable-Text", ResourceLoader.getString(570360415));
	}

	public static void loadPlaysLeft() {
		if (RecordStoreHelper.hasSavedData(2))
			playsLeft = RecordStoreHelper.readRecord(2, 1)[0];
		else
			playsLeft = playLimit;
	}

	public static boolean addTimeUsed(int elapsed) {
		timeUsed += elapsed;
		// Time still accrues while sleepMode is raised, but expiry is reported only when no
		// background task is running.
		if (GameApp.sleepMode == 0 && timeUsed > timeLimit) {
			pendingText = timeExpiredPrompt;
			return true;
		}

		return false;
	}

	public static boolean shouldShowPlayExpired() {
		if (playLimit > 0 && playsLeft <= 0 && !playDeducted) {
			pendingText = playExpiredText;
			return true;
		}

		return false;
	}

	public static int nextState(int elapsed) {
		boolean backPressed = SoftKeys.isPressed(8388608) || SoftKeys.isPressed(2097152);
		boolean confirmPressed = SoftKeys.isPressed(16) || SoftKeys.isPressed(4194304);
		// During play with a time limit only the clock is checked; otherwise confirm presses
		// advance the demo screens.
		if (MenuController.state >= 100 && GameController.state >= 102 && timeLimit > 0) {
			if (addTimeUsed(elapsed)) {
				pendingText = timeExpiredPrompt;
				return 33;
			}
		} else {
			switch (MenuController.state) {
				case 31:
					if (confirmPressed) {
						SoundPlayer.stopAll();
						return 100;
					}
					break;
				case 32:
					if (confirmPressed) {
						MenuController.pendingInfo = demoUrl;
						// The demo URL is handed over through pendingInfo, and the target state
						// depends on isPremium, which was set when state 32 opened.
						return isPremium ? 36 : 38;
					}
					break;
				case 33:
					if (confirmPressed)
						return 32;
			}
		}
		return 0;
	}

}
