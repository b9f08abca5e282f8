/*
 * Holds the whole running level in one object, with much of it in static fields that the unit
 * classes reach through GameUnit.setWorld. Loading runs in numbered steps: runInitStage for
 * one-time assets, then runLoadStage 0 to 9, where step 0 clears, step 1 reads the map and step 7
 * reads a saved world over it. Each frame, update reads keys, advances units, buildings and AI
 * players, then returns the next menu state from checkEnd; paint draws the isometric ground, the
 * depth-sorted things and the HUD. Tile bit sets and pathfinding arrays share the index x *
 * mapHeight + y.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * The game world: the map, the players and their economy, units, buildings and map resources,
 * the AI players, and the human player's view, controls and HUD.
 */
public class GameState implements GameData {

	/**
	 * Owner index of the castle; per-player arrays of length 3 cover only players 0 to 2, which is
	 * why factionSideOf and factionOf return -1 for it.
	 */
	public static final int NEUTRAL = 3;
	/**
	 * Hard ceiling applied by both getSupplyLimit and hasSupplyRoom, however many houses raise
	 * populationCap.
	 */
	private static final int MAX_POPULATION = 35;
	/**
	 * Each time score passes another multiple of this, addScore grants one more shipment use.
	 */
	private static final int SHIPMENT_SCORE = 400;
	/** King of the Hill: how long a team must hold the castle. */
	private static final int HOLD_TIME = 180000;
	/**
	 * Indexed by terrain value: 0 for ordinary ground, 1 for '~', 2 for '^'; paint halves each
	 * channel for explored tiles out of sight.
	 */
	private static final int[] terrainColors = { 0x3c8c32, 0x2850b4, 0x78705a };
	/**
	 * The eight neighbour steps for findPathAStar; index d pairs STEP_X[d] with STEP_Y[d], and the
	 * four pairs with both parts non-zero are diagonals.
	 */
	private static final int[] STEP_X = { -1, -1, -1, 0, 0, 1, 1, 1 };
	private static final int[] STEP_Y = { -1, 0, 1, -1, 1, -1, 0, 1 };

	// ---- players ----
	public static int playerId = 0;
	/**
	 * Slot 0 always stays null: runLoadStage creates controllers only for players 1 to playerCount
	 * - 1, and update, save and load skip null slots or use the same range.
	 */
	public static SquadController[] aiPlayers = new SquadController[3];
	public static int[] unitCount = new int[3];
	public static int[] aliveCount = new int[3];
	public static int[] buildingCounts = new int[3];
	public static int[] localBuildingCounts = new int[12];
	public static int[] playerUnitsByType = new int[9];
	public static byte[][] keyBuildingStates = new byte[3][3];
	public static int[][] techLevels = new int[3][3];
	public static int[][] researchCounts = new int[3][3];
	/**
	 * Per player and unit class; setLevel writes classes 1 and 2 when the slot 0 research
	 * finishes, class 0 stays at 0.
	 */
	public static int[][] classUpgrades = new int[3][3];
	public static int unitsCreated, unitsLost, enemiesKilled, buildingsCompleted, buildingsLost, enemyBuildingsDestroyed;
	public static int campaignIndex;
	public static int[] currentObjective;

	// ---- things on the map ----
	public static Unit[] units = new Unit[0];
	public static Building[] buildings = new Building[0];
	public static Resource[] resources = new Resource[0];
	public static Building[][] buildingGrid;
	/** The player's town centre: shipments arrive there. */
	public static Building statModifiers;

	// ---- the player's view ----
	public static int tileStepX = 16;
	/**
	 * Half the height of a diamond tile, so each tile spans 2 * tileStepY pixels vertically.
	 */
	public static int tileStepY = 8;
	public static BlinkIndicator cursor;
	public static GameUnit focusedUnit;
	public static GameUnit selectedObject;
	public static boolean panelOpen;
	public static boolean queuePanelOpen;
	/** No saving while under attack. */
	public static boolean saveLocked;
	/**
	 * Shipments the player may still call in; addScore and tools command 7 raise it.
	 */
	public static int itemUsesLeft;
	public static ScalableImage[] itemIcons;
	public static int iconWidth;
	public static int iconHeight;
	public static ScalableImage backgroundTile;

	public int mapWidth;
	public int mapHeight;
	/**
	 * [player][0 food, 1 wood, 2 gold]; runLoadStage gives every player 200, 200 and 100 before
	 * any save is read over them.
	 */
	public int[][] playerResources = new int[3][3];
	/**
	 * Changed through addFood, while populationCap is changed through addGold and rebuilt by
	 * recomputeGold.
	 */
	public int[] population = new int[3];
	public int[] populationCap = new int[3];
	public int[][] recruitFlags = new int[3][3];
	/**
	 * The castle, set by newBuilding when a level 11 building is created; checkEnd reads it in
	 * mode 3.
	 */
	public Building targetUnit;
	/**
	 * Building level being placed while the cursor is in state 1; choose sets it from the build
	 * menu and selectedVariant to playerId.
	 */
	public int selectedType;
	public int selectedVariant;

	private int[] ages = new int[4];
	/**
	 * Per tile: 0 open ground, 1 for '~', 2 for '^'; only 0 is walkable.
	 */
	private byte[][] terrain;
	private Resource[][] resourceGrid;
	/**
	 * Three bit sets: layer 0 marks tiles someone stands on, layer 1 mirrors counters, layer 2
	 * marks building tiles; hasFlag reports every tile off the map as set.
	 */
	private byte[][] flagLayers = new byte[3][];
	/**
	 * Overlapping sites each add to a tile's count, so layer 1 stays set until the last one
	 * subtracts.
	 */
	private byte[][] counters;
	/**
	 * Reference count of sight ranges covering each tile; revealArea adds or removes one, and a
	 * tile is visible while the count is above 0.
	 */
	private byte[][] visibility;
	private byte[] explored;
	/**
	 * Entries 0 to 2 are player start tiles and entry NEUTRAL the castle tile; an entry stays null
	 * when the map has no such mark.
	 */
	private int[][] startTiles;
	private int score;
	private String message;
	/**
	 * Reset to 3000 by addMessage and lowered by elapsed in update; the message is dropped once it
	 * reaches 0.
	 */
	private int messageTimer;
	/**
	 * Only the last non-zero sound queued within a frame plays, from update.
	 */
	private int pendingSound;
	private String hudText = "";
	TimeDisplay timer = new TimeDisplay();
	private TimedPanel countdown;
	private boolean shipmentsOpen;
	private boolean buildMenuOpen;
	/**
	 * Building levels while the build menu is open, queue item ids while a production list is
	 * open; choose indexes into it with the list's selection.
	 */
	private int[] menuChoices;
	/**
	 * 0 when off; tools commands 5 and 6 set 2 or 3, which paint passes to aiPlayers[1].paint and
	 * any back or fire key clears.
	 */
	private int debugMap;
	/**
	 * In campaign mode checkEnd runs checkObjectives only when this has counted down through 1000
	 * of elapsed.
	 */
	private int objectiveTimer;
	/** The tools' "Win level". */
	private boolean levelWon;
	/**
	 * One flag per objective row of the level; once true it is never reset within the level.
	 */
	private boolean[] objectivesDone = new boolean[0];
	private BitmapFont font;

	// ---- loading ----

	public static void resetTimers() {
		GameUnit.init();
	}

	/** One-time assets: images, animation banks and fonts for the HUD. */
	public void runInitStage(int stage) {
		switch (stage) {
		case 0:
			GameUnit.setWorld(this);
			Unit.loadImages();
			font = MenuController.screenPanel;
			break;
		case 1: case 2: case 3: case 4: case 5: case 6: case 7: case 8: case 9:
			Unit.refreshColumn(stage - 1);
			break;
		case 10:
			Building.loadSprites();
			break;
		case 22:
			BlinkIndicator.initAssets();
			TimedPanel.setupTimer();
			FloatTextPool.init();
			FloatTextPool.setRenderer(font);
			TimeDisplay.setRenderer(font);
			break;
		case 23:
			// Cuts one icon strip into itemData.length (7) pieces, one per shipment card; every
			// icon is taken to be the size of the first.
			itemIcons = GameState2.splitImage(new ScalableImage(ResourceLoader.loadBytes(0x2209010a)), itemData.length);
			iconWidth = itemIcons[0].getWidth();
			iconHeight = itemIcons[0].getHeight();
			backgroundTile = Renderer.background;
			ItemGridScreen.setup(this);
			break;
		// Stages 11 to 21 land here, so stage 11 loads building sprites for 0 and stage 21 for 10.
		default:
			Building.loadSpritesFor(stage - 11);
		}
	}

	/** Builds the level of GameState2.levelData, or the saved world when GameState2.loaded. */
	public void runLoadStage(int stage) {
		// Fields in GameData order: map id, name, players, campaign civs, AI mode, AI aggressive,
		// objectives row or -1.
		int[] level = GameState2.levelData;
		switch (stage) {
		case 0:
			reset();
			unitsCreated = unitsLost = enemiesKilled = buildingsCompleted = buildingsLost = enemyBuildingsDestroyed = score = 0;
			GameUnit.setWorld(this);
			campaignIndex = GameState2.mode == 0 ? GameState2.stage : 0;
			break;
		case 1:
			// Reads the map; when a save is being loaded the map's resources are skipped, since
			// load restores them with their amounts.
			loadMap(level[0]);
			break;
		case 2:
			for (int p = 0; p < 3; p++) {
				playerResources[p][0] = playerResources[p][1] = 200;
				playerResources[p][2] = 100;
			}
			itemUsesLeft = 0;
			// Controllers must exist before players are started and before step 7, because load
			// reads their saved state into them.
			for (int p = 1; p < GameState2.playerCount; p++)
				aiPlayers[p] = new SquadController(this, p);
			break;
		case 3:
		case 4:
		case 5:
			// Steps 3, 4 and 5 start players 0, 1 and 2, only those in the game, and none when the
			// buildings and units come from a save.
			if (!GameState2.loaded && stage - 3 < GameState2.playerCount)
				startPlayer(stage - 3);
			break;
		case 6:
			// startTiles[NEUTRAL] is set only when the map has a 'C' and the mode is 3, because
			// loadMap clears it otherwise.
			if (!GameState2.loaded && startTiles[NEUTRAL] != null)
				spawnBuilding(11, NEUTRAL, startTiles[NEUTRAL][0], startTiles[NEUTRAL][1], false);
			break;
		case 7:
			if (GameState2.loaded)
				load();
			break;
		case 8:
			// The !loaded test is in the loop condition, so a loaded game keeps the AI state that
			// load read.
			for (int p = 1; p < GameState2.playerCount && !GameState2.loaded; p++) {
				aiPlayers[p].init();
				// Hands the level's AI mode and aggressive fields over as two bytes.
				aiPlayers[p].restoreFlags(new byte[] { (byte) level[4], (byte) level[5] });
			}
			break;
		case 9:
			if (!GameState2.loaded) {
				// The cursor starts one tile right and three tiles down from the start tile, which
				// is just past the 3-tile town centre placed there.
				cursor.setTilePosition(startTiles[playerId][0] + 1, startTiles[playerId][1] + 3);
				if (GameState2.mode == 3)
					timer.show(HOLD_TIME);
			}
			// A level with objectives row -1 gets an empty array, so checkObjectives finds nothing
			// to do.
			objectivesDone = new boolean[level[6] < 0 ? 0 : objectives[level[6]].length];
			if (!GameState2.loaded)
				ItemGridScreen.open(factionSideOf(playerId), 0);
			// Marks objectives already met and picks the first unmet one; loaded is cleared only
			// afterwards so every step above still saw it.
			checkObjectives();
			saveTextStats();
			GameState2.loaded = false;
			break;
		}
	}

	/** Clears the level so that the next load starts afresh; the statistics stay for the menus. */
	public void reset() {
		// Fixed capacity: spawnUnit and newBuilding return null once all 96 or 48 slots are taken.
		units = new Unit[96];
		buildings = new Building[48];
		resources = new Resource[0];
		for (int p = 0; p < 3; p++) {
			aiPlayers[p] = null;
			// ages has four slots but only players 0 to 2 are cleared here.
			unitCount[p] = aliveCount[p] = buildingCounts[p] = population[p] = populationCap[p] = ages[p] = 0;
			for (int i = 0; i < 3; i++) {
				keyBuildingStates[p][i] = 0;
				techLevels[p][i] = researchCounts[p][i] = classUpgrades[p][i] = recruitFlags[p][i] = 0;
			}
		}
		for (int i = 0; i < localBuildingCounts.length; i++)
			localBuildingCounts[i] = 0;
		for (int i = 0; i < playerUnitsByType.length; i++)
			playerUnitsByType[i] = 0;
		statModifiers = null;
		targetUnit = null;
		focusedUnit = selectedObject = null;
		currentObjective = null;
		panelOpen = queuePanelOpen = shipmentsOpen = buildMenuOpen = false;
		message = null;
		debugMap = 0;
		levelWon = false;
		timer.hide();
		// A new cursor and countdown per level, so nothing of the last level's cursor state
		// survives.
		cursor = new BlinkIndicator();
		countdown = new TimedPanel();
		SquadController.clearSharedLists();
		GameUnit.init();
	}

	/** Reads the map: a line "width height", then one character a tile. */
	private void loadMap(int mapId) {
		// Carriage returns become spaces so that files with CRLF line ends still split on '\n';
		// the header is trimmed and unknown characters count as open ground.
		String[] rows = StringUtil.split(new String(ResourceLoader.loadBytes(mapId)).replace('\r', ' '), '\n');
		String[] size = StringUtil.split(rows[0].trim(), ' ');
		mapWidth = Integer.parseInt(size[0]);
		mapHeight = Integer.parseInt(size[1]);
		terrain = new byte[mapWidth][mapHeight];
		resourceGrid = new Resource[mapWidth][mapHeight];
		buildingGrid = new Building[mapWidth][mapHeight];
		counters = new byte[mapWidth][mapHeight];
		visibility = new byte[mapWidth][mapHeight];
		explored = BitArray.newBitSet(mapWidth * mapHeight);
		for (int i = 0; i < 3; i++)
			flagLayers[i] = BitArray.newBitSet(mapWidth * mapHeight);
		startTiles = new int[4][];
		// Room for resources on a quarter of the tiles; addResource fills the first free slot.
		resources = new Resource[mapWidth * mapHeight / 4];
		for (int y = 0; y < mapHeight; y++) {
			for (int x = 0; x < mapWidth; x++) {
				// Rows shorter than mapWidth are padded with '.', which becomes open ground.
				char c = x < rows[y + 1].length() ? rows[y + 1].charAt(x) : '.';
				// 'B', 'T' and 'G' give resource types 0, 1 and 2; type 2 starts with 400, the
				// others with 150.
				int type = "BTG".indexOf(c);
				if (c == '~')
					terrain[x][y] = 1;
				else if (c == '^')
					terrain[x][y] = 2;
				else if (type != -1 && !GameState2.loaded)
					addResource(new Resource(type, type == 2 ? 400 : 150), x, y);
				else if (c == 'C')
					startTiles[NEUTRAL] = new int[] { x, y };
				else if (c >= '0' && c <= '2')
					startTiles[c - '0'] = new int[] { x, y };
			}
		}
		// The castle tile is kept only in mode 3, so step 6 places a castle in no other mode.
		if (startTiles[NEUTRAL] != null && GameState2.mode != 3)
			startTiles[NEUTRAL] = null;
	}

	private void addResource(Resource r, int x, int y) {
		r.setTilePosition(x, y);
		r.moveBy(6144, 6144);
		for (int i = 0; i < resources.length; i++) {
			if (resources[i] == null) {
				resources[i] = r;
				break;
			}
		}
		resourceGrid[x][y] = r;
	}

	/** A town centre, three villagers and, where the mode has one, the hero. */
	private void startPlayer(int p) {
		// Adds a town centre at the start tile, three level 0 units from it, and a level 8 unit
		// for every player in mode 4 but only for the human player in mode 0.
		int x = startTiles[p][0];
		int y = startTiles[p][1];
		Building tc = spawnBuilding(0, p, x, y, false);
		if (p == playerId)
			statModifiers = tc;
		tc.spawnUnits(0, 3, true);
		if (GameState2.mode == 4 || (GameState2.mode == 0 && p == playerId))
			tc.spawnUnits(8, 1, true);
	}

	// ---- players ----

	public static int factionSideOf(int p) {
		// The civilisation of player p, used to index the [civ] tables; factionOf gives the team
		// instead.
		return p < 3 ? GameState2.playerCivs[p] : -1;
	}

	public static int factionOf(int p) {
		return p < 3 ? GameState2.playerTeams[p] : -1;
	}

	public static int[] getCost(int p, int kind, int level) {
		// Maps the building level to the item that builds it and returns that item's cost; for
		// example level 1 for any civ gives item 5, costing {0, 30, 0}.
		return queueItemCosts[unitTypes[factionSideOf(p)][level]];
	}

	public void addStat(int p, int type, int amount) {
		playerResources[p][type] += amount;
	}

	public void subtractStats(int p, int[] costs) {
		for (int i = 0; i < 3; i++)
			playerResources[p][i] -= costs[i];
	}

	public boolean canAfford(int p, int[] costs) {
		for (int i = 0; i < 3; i++)
			if (playerResources[p][i] < costs[i])
				return false;
		return true;
	}

	public int findLowestStat(int p) {
		// Ties keep the lower index: stocks {50, 30, 30} give 1.
		int lowest = 0;
		for (int i = 1; i < 3; i++)
			if (playerResources[p][i] < playerResources[p][lowest])
				lowest = i;
		return lowest;
	}

	/** Population in use. */
	public void addFood(int p, int amount) {
		population[p] += amount;
	}

	/** Population room. */
	public void addGold(int p, int amount) {
		populationCap[p] += amount;
	}

	/** Counts the room again after a town centre or house fell. */
	public void recomputeGold(int p) {
		// Only buildings for which isBusy holds count: 10 per town centre and 5 per house, so one
		// town centre and two houses give 20.
		populationCap[p] = 0;
		for (int i = 0; i < buildings.length; i++) {
			Building b = buildings[i];
			if (b != null && b.ownerId == p && b.isBusy())
				addGold(p, b.level == 0 ? 10 : b.level == 1 ? 5 : 0);
		}
	}

	public int getSupplyLimit(int p) {
		return Math.min(populationCap[p], MAX_POPULATION);
	}

	public boolean hasSupplyRoom(int p, int amount, int limit) {
		// The limit is capped at MAX_POPULATION; with population 34, amount 2 and limit 40 the
		// test is 36 <= 35, so false.
		return population[p] + amount <= Math.min(limit, MAX_POPULATION);
	}

	/** The age. */
	public int getUpgradeLevel(int p) {
		return ages[p];
	}

	public void incrementUpgrade(int p) {
		// Ages run 0 to 2; the message is shown to the player even when the age was already 2.
		if (ages[p] < 2)
			ages[p]++;
		if (p == playerId)
			addMessageId(570360618);
	}

	public boolean canRecruit(int p) {
		// The loop runs only below age 2, so from age 2 on the answer is false; otherwise true
		// while some wonder flag is still 0.
		for (int i = 0; i < 3 && ages[p] < 2; i++)
			if (recruitFlags[p][i] == 0)
				return true;
		return false;
	}

	/** A research is done: slot 0 the blacksmith's armour, 1 the paddies' gold, 2 the gathering bonus. */
	public void setLevel(int p, int slot, int level) {
		// researchCounts falls back by the one queueAt added; slot 0 lifts classes 1 and 2, and
		// slot 1 updates only the level 7 buildings that exist now.
		techLevels[p][slot] = level;
		researchCounts[p][slot]--;
		for (int i = 1; i < 3 && slot == 0; i++)
			classUpgrades[p][i] = level;
		for (int i = 0; i < buildings.length; i++)
			if (slot == 1 && buildings[i] != null && buildings[i].ownerId == p && buildings[i].level == 7)
				buildings[i].upgradeLevel = level;
	}

	// ---- space ----

	public void setFlag(int layer, int x, int y, boolean value) {
		if (inRect(x, y, mapWidth, mapHeight))
			BitArray.setBit(flagLayers[layer], x * mapHeight + y, value);
	}

	public boolean hasFlag(int layer, int x, int y) {
		return !inRect(x, y, mapWidth, mapHeight) || BitArray.getBit(flagLayers[layer], x * mapHeight + y);
	}

	/** Tiles of own buildings under construction. */
	public void addCounter(int x, int y, int delta) {
		counters[x][y] += delta;
		setFlag(1, x, y, counters[x][y] > 0);
	}

	public static boolean inRect(int x, int y, int w, int h) {
		return x >= 0 && y >= 0 && x < w && y < h;
	}

	public static int chebyshevDistance(int x1, int y1, int x2, int y2) {
		return Math.max(Math.abs(x2 - x1), Math.abs(y2 - y1));
	}

	/** 0..3 face right on the screen, 4..7 left. */
	public static int directionOf(int x1, int y1, int x2, int y2) {
		// sx = dx - dy is the screen's horizontal step and sy = dx + dy its vertical one; a target
		// one tile along +x gives sx 1, sy 1, so 2, and the same tile gives 3.
		int sx = sign(x2 - x1) - sign(y2 - y1);
		int sy = sign(x2 - x1) + sign(y2 - y1);
		if (sx > 0)
			return sy < 0 ? 0 : sy == 0 ? 1 : 2;
		if (sx < 0)
			return sy > 0 ? 4 : sy == 0 ? 5 : 6;
		return sy < 0 ? 7 : 3;
	}

	private static int sign(int v) {
		return v > 0 ? 1 : v < 0 ? -1 : 0;
	}

	public boolean isInRangeOf(GameUnit a, GameUnit b, int distance) {
		return a.distanceTo(b) <= distance;
	}

	/** Open ground: no water, rock, building or map resource. */
	public boolean isWalkableTile(int x, int y) {
		// inRect is tested first so the array reads never go outside the map.
		return inRect(x, y, mapWidth, mapHeight) && terrain[x][y] == 0 && !hasFlag(2, x, y) && resourceGrid[x][y] == null;
	}

	public boolean isPassable(int x, int y) {
		return isWalkableTile(x, y);
	}

	/** Someone stands there. */
	public boolean isClearTile(int x, int y) {
		return hasFlag(0, x, y);
	}

	public void revealArea(int x, int y, int range, boolean add) {
		// Covers a square of side 2 * range + 1 clipped to the map; tiles are marked explored even
		// when the count is being removed.
		for (int i = x - range; i <= x + range; i++) {
			for (int j = y - range; j <= y + range; j++) {
				if (inRect(i, j, mapWidth, mapHeight)) {
					visibility[i][j] += add ? 1 : -1;
					BitArray.setBit(explored, i * mapHeight + j, true);
				}
			}
		}
	}

	public boolean isVisible(int x, int y) {
		return inRect(x, y, mapWidth, mapHeight) && visibility[x][y] > 0;
	}

	/** Seen once: the ground and the buildings on it stay shown. */
	public boolean isExplored(int x, int y) {
		return inRect(x, y, mapWidth, mapHeight) && BitArray.getBit(explored, x * mapHeight + y);
	}

	public GameUnit getUnitAt(int x, int y) {
		// Living units win over a building covering the tile, and a building wins over a map
		// resource.
		for (int i = 0; i < units.length; i++)
			if (units[i] != null && units[i].isAlive() && units[i].tileX == x && units[i].tileY == y)
				return units[i];
		Building b = getBuildingAt(x, y);
		return b != null ? (GameUnit) b : getSpriteAt(x, y);
	}

	private Building getBuildingAt(int x, int y) {
		for (int i = 0; i < buildings.length; i++) {
			Building b = buildings[i];
			if (b != null && b.isAlive() && x >= b.tileX && y >= b.tileY && x < b.tileX + b.size && y < b.tileY + b.size)
				return b;
		}
		return null;
	}

	public Resource getSpriteAt(int x, int y) {
		return inRect(x, y, mapWidth, mapHeight) ? resourceGrid[x][y] : null;
	}

	public void updateSlot(int x, int y, Building b) {
		// Besides (x, y), replaces the entry at (x + 1, y + 1) when that entry is a building whose
		// left column is x.
		if (inRect(x + 1, y + 1, mapWidth, mapHeight) && buildingGrid[x + 1][y + 1] != null && buildingGrid[x + 1][y + 1].tileX == x)
			buildingGrid[x + 1][y + 1] = b;
		buildingGrid[x][y] = b;
	}

	/** (dx, dy, construction stage sprite) for every tile a building covers. */
	public int[] getFootprint(int level) {
		int size = buildingSizes[level];
		// Three ints per tile in row order; for size 2 this gives {0,0,1, 1,0,2, 0,1,1, 1,1,2},
		// the stage sprite alternating with the column.
		int[] offsets = new int[size * size * 3];
		for (int i = 0; i < size * size; i++) {
			offsets[i * 3] = i % size;
			offsets[i * 3 + 1] = i / size;
			offsets[i * 3 + 2] = 1 + i % 2;
		}
		return offsets;
	}

	/** The footprint is open ground with nobody on it, and no building touches it. */
	public boolean canPlace(int level, int p, int x, int y) {
		int size = buildingSizes[level];
		// Scans a ring one tile wider than the footprint: inner tiles must be walkable and free,
		// ring tiles must not hold a building, and ring tiles off the map are ignored.
		for (int i = x - 1; i <= x + size; i++) {
			for (int j = y - 1; j <= y + size; j++) {
				boolean inside = i >= x && j >= y && i < x + size && j < y + size;
				if (inside ? !isWalkableTile(i, j) || hasFlag(0, i, j) : inRect(i, j, mapWidth, mapHeight) && hasFlag(2, i, j))
					return false;
			}
		}
		return true;
	}

	/**
	 * The nearest tile around (x, y) within radius that fits the mode: 0 walkable, 1 walkable and free,
	 * 2 a resource of type params[0], 3 a place for building params[1] of player params[0]; or null.
	 */
	public int[] findPath(int x, int y, int mode, int direction, int radius, int[] params) {
		// Searches rings of growing Chebyshev distance, scanning each ring column by column, so
		// among tiles at the same distance the smallest x, then smallest y, wins.
		radius = Math.min(radius, Math.max(mapWidth, mapHeight));
		for (int r = 0; r <= radius; r++) {
			for (int i = x - r; i <= x + r; i++) {
				for (int j = y - r; j <= y + r; j++) {
					if (chebyshevDistance(x, y, i, j) == r && fits(i, j, mode, params))
						return new int[] { i, j };
				}
			}
		}
		return null;
	}

	private boolean fits(int x, int y, int mode, int[] params) {
		switch (mode) {
		case 0:
			return isWalkableTile(x, y);
		case 1:
			return isWalkableTile(x, y) && !hasFlag(0, x, y);
		case 2:
			Resource r = getSpriteAt(x, y);
			return r != null && r.resourceType == params[0];
		default:
			return canPlace(params[1], params[0], x, y);
		}
	}

	/** The steps {x, y, x, y, ...} from (x1, y1) to the goal round water, rock, buildings and resources, or null. */
	public int[] findPathAStar(int x1, int y1, int x2, int y2, int limit) {
		// The goal must be walkable, but the start need only lie on the map, so a unit standing on
		// a blocked tile can still find a path.
		if (!isWalkableTile(x2, y2) || !inRect(x1, y1, mapWidth, mapHeight))
			return null;
		int n = mapWidth * mapHeight;
		int[] cost = new int[n];
		int[] from = new int[n];
		int[] open = new int[n];
		byte[] closed = new byte[n];
		for (int i = 0; i < n; i++)
			cost[i] = Integer.MAX_VALUE;
		int start = x1 * mapHeight + y1;
		int goal = x2 * mapHeight + y2;
		cost[start] = 0;
		from[start] = -1;
		open[0] = start;
		int openCount = 1;
		// Open nodes are picked by a linear scan for the lowest cost plus estimate; straight steps
		// cost 10, diagonals 14, and the estimate is 10 per Chebyshev step.
		while (openCount > 0) {
			int best = 0;
			for (int i = 1; i < openCount; i++)
				if (cost[open[i]] + estimate(open[i], goal) < cost[open[best]] + estimate(open[best], goal))
					best = i;
			int node = open[best];
			// Removes the chosen node by moving the last open entry into its place.
			open[best] = open[--openCount];
			if (node == goal)
				return tracePath(from, node, start);
			closed[node] = 1;
			int nx = node / mapHeight;
			int ny = node % mapHeight;
			for (int d = 0; d < 8; d++) {
				int dx = STEP_X[d];
				int dy = STEP_Y[d];
				int tx = nx + dx;
				int ty = ny + dy;
				// A diagonal step also needs both orthogonal neighbours walkable, so paths never
				// cut a corner of water, rock or a building.
				if (!isWalkableTile(tx, ty) || (dx != 0 && dy != 0 && !(isWalkableTile(nx + dx, ny) && isWalkableTile(nx, ny + dy))))
					continue;
				int next = tx * mapHeight + ty;
				int c = cost[node] + (dx != 0 && dy != 0 ? 14 : 10);
				if (closed[next] == 0 && c < cost[next]) {
					// A node enters the open list only when first reached; a later cheaper route
					// just lowers its cost while it waits there.
					if (cost[next] == Integer.MAX_VALUE)
						open[openCount++] = next;
					cost[next] = c;
					from[next] = node;
				}
			}
		}
		return null;
	}

	private int estimate(int node, int goal) {
		return 10 * chebyshevDistance(node / mapHeight, node % mapHeight, goal / mapHeight, goal % mapHeight);
	}

	private int[] tracePath(int[] from, int node, int start) {
		// Counts the steps back to the start, then fills the array from the end so it runs from
		// the first step to the goal, start excluded.
		int steps = 0;
		for (int i = node; i != start; i = from[i])
			steps++;
		if (steps == 0)
			return new int[] { node / mapHeight, node % mapHeight };
		int[] path = new int[steps * 2];
		for (int i = node; i != start; i = from[i]) {
			path[--steps * 2] = i / mapHeight;
			path[steps * 2 + 1] = i % mapHeight;
		}
		return path;
	}

	/** The ground tile beside the building nearest to the unit (free of others when free is set), or {-1, -1}. */
	public int[] findAdjacentTile(Unit unit, Building b, boolean free) {
		int[] best = { -1, -1 };
		int bestDistance = Integer.MAX_VALUE;
		for (int i = b.tileX - 1; i <= b.tileX + b.size; i++) {
			for (int j = b.tileY - 1; j <= b.tileY + b.size; j++) {
				int d = chebyshevDistance(unit.tileX, unit.tileY, i, j);
				// An occupied tile still counts as free when it is the unit's own last tile.
				boolean taken = free && hasFlag(0, i, j) && !(i == unit.lastTile[0] && j == unit.lastTile[1]);
				if (isWalkableTile(i, j) && !taken && d < bestDistance) {
					bestDistance = d;
					best[0] = i;
					best[1] = j;
				}
			}
		}
		return best;
	}

	public int[] findExitTile(Unit unit, Building b, boolean free) {
		return findAdjacentTile(unit, b, free);
	}

	public int[] findApproachPoint(Unit unit, GameUnit target, boolean free) {
		// The nearest walkable tile within 4 of the target, free of others when asked; failing
		// that, the target's own tile.
		int[] tile = findPath(target.tileX, target.tileY, free ? 1 : 0, -1, 4, null);
		return tile != null ? tile : new int[] { target.tileX, target.tileY };
	}

	// ---- units and buildings ----

	public Unit spawnUnit(int level, int p, int x, int y, boolean place) {
		// Takes the first free slot; with place the unit's population from column 8 is added, so 1
		// for a villager, 2 for a horseman and 0 for a hero.
		for (int i = 0; i < units.length; i++) {
			if (units[i] == null) {
				Unit unit = Unit.create(level, p);
				if (unit == null)
					return null;
				units[i] = unit;
				if (place)
					addFood(p, unitStats[factionSideOf(p)][level][8]);
				unit.orderMove(x, y);
				return unit;
			}
		}
		return null;
	}

	/** Places a new building; with notify it is paid for and starts as a construction site. */
	public Building spawnBuilding(int level, int p, int x, int y, boolean notify) {
		Building b = newBuilding(level, p);
		if (b != null)
			b.place(x, y, notify, notify);
		return b;
	}

	private Building newBuilding(int level, int p) {
		for (int i = 0; i < buildings.length; i++) {
			if (buildings[i] == null) {
				Building b = Building.create(level, p);
				buildings[i] = b;
				// Wonder levels set the player's recruitFlags entry, which openBuildMenu and
				// canRecruit read; the p < 3 test keeps the castle owner out of those arrays.
				if (level == 11)
					targetUnit = b;
				for (int k = 0; k < 3 && p < 3; k++)
					if (level == recruitTypes[k])
						recruitFlags[p][k] = 1;
				return b;
			}
		}
		return null;
	}

	public void removeUnit(GameUnit u) {
		// kind 1 means the units list, 2 buildings, anything else resources; only resources also
		// leave resourceGrid.
		Object[] list = u.kind == 1 ? (Object[]) units : u.kind == 2 ? (Object[]) buildings : (Object[]) resources;
		for (int i = 0; i < list.length; i++)
			if (list[i] == u)
				list[i] = null;
		if (u.kind == 3)
			resourceGrid[u.tileX][u.tileY] = null;
		if (u == statModifiers)
			statModifiers = (Building) findUnit(2, 0, playerId);
		if (u == selectedObject)
			clearSelection();
		if (u == focusedUnit)
			focusedUnit = null;
	}

	/** First living unit (kind 1) or building (kind 2) of the level owned by p, or null. */
	public GameUnit findUnit(int kind, int level, int p) {
		GameUnit[] list = kind == 1 ? (GameUnit[]) units : (GameUnit[]) buildings;
		for (int i = 0; i < list.length; i++)
			if (owns(list[i], level, p))
				return list[i];
		return null;
	}

	public int countUnits(int kind, int level, int p) {
		GameUnit[] list = kind == 1 ? (GameUnit[]) units : (GameUnit[]) buildings;
		int count = 0;
		for (int i = 0; i < list.length; i++)
			if (owns(list[i], level, p))
				count++;
		return count;
	}

	/** A living thing of the level that p owns. */
	private static boolean owns(GameUnit u, int level, int p) {
		return u != null && u.level == level && u.ownerId == p && u.isAlive();
	}

	public void selectFaction(boolean selected, int p) {
		for (int i = 0; i < units.length; i++)
			if (units[i] != null && units[i].ownerId == p)
				units[i].selected = selected;
	}

	/** The castle belongs to the only team whose units stand beside it. */
	public void refreshOwnership(Building castle) {
		// team -2 means nobody seen yet; a second team next to the castle contests it and leaves
		// the owner unchanged.
		int team = -2;
		int owner = -1;
		for (int i = 0; i < units.length; i++) {
			Unit u = units[i];
			if (u != null && u.isAlive() && castle.distanceTo(u) <= 1) {
				if (team != -2 && team != factionOf(u.ownerId))
					return;
				team = factionOf(u.ownerId);
				owner = u.ownerId;
			}
		}
		// Ownership changes only when the lone team differs from the castle's current team, and it
		// restarts the hold timer at HOLD_TIME.
		if (owner != -1 && team != factionOf(castle.ownerId)) {
			castle.ownerId = owner;
			castle.group = factionSideOf(owner);
			castle.reset();
			timer.set(HOLD_TIME);
			if (owner == playerId)
				addMessageId(570360619);
		}
	}

	// ---- score, messages, sounds ----

	public void addScore(int points, boolean show, GameUnit unit) {
		// Compares whole multiples before and after: 390 + 20 gives 410, raising the multiple from
		// 0 to 1 and granting one use; a jump of 800 grants two.
		int before = score / SHIPMENT_SCORE;
		score += points;
		if (score / SHIPMENT_SCORE > before) {
			itemUsesLeft += score / SHIPMENT_SCORE - before;
			addMessageId(570360620);
		}
		if (show)
			FloatTextPool.spawn("+" + points, unit.screenPos[0], unit.screenPos[1] - unit.getHeight());
	}

	public void rewardKill(int hp, boolean show, GameUnit unit) {
		// Half the victim's hp, so 160 hp gives 80 points.
		addScore(hp / 2, show, unit);
	}

	public void queueMessage(String text, int x, int y) {
		addMessage(text);
		countdown.setTilePosition(x, y);
		countdown.moveBy(6144, 6144);
		countdown.show();
	}

	public void addMessage(String text) {
		message = text;
		messageTimer = 3000;
	}

	public void addMessageId(int id) {
		addMessage(ResourceLoader.getString(id));
	}

	public void queueSound(int id, boolean interfaceSound) {
		if (id != 0)
			pendingSound = id;
	}

	/** Rebuilds the HUD's line of stocks, population and age. */
	public void saveTextStats() {
		int[] stock = playerResources[playerId];
		hudText = ResourceLoader.getString(570360621) + stock[0] + " " + ResourceLoader.getString(570360622) + stock[1] + " "
				+ ResourceLoader.getString(570360623) + stock[2] + " " + population[playerId] + "/" + getSupplyLimit(playerId)
				+ " " + ResourceLoader.getString(570360624) + (ages[playerId] + 1);
	}

	public String getItemName(int card, int civ) {
		int value = itemData[card][4];
		return itemData[card][1] == 1 ? Unit.typeName(civ, value) : ResourceLoader.getString(resourceNames[value]);
	}

	public String buildStatsText() {
		int[] values = { unitsCreated, unitsLost, enemiesKilled, buildingsCompleted, buildingsLost, enemyBuildingsDestroyed, score };
		String text = "";
		for (int i = 0; i < values.length; i++)
			text += ResourceLoader.getString(570360625 + i) + " " + values[i] + "\n";
		return text;
	}

	// ---- objectives ----

	public int getQueuedType(int i) {
		// 1 done, 0 still open, -1 past the end of the level's list.
		return i < objectivesDone.length ? (objectivesDone[i] ? 1 : 0) : -1;
	}

	public String getQueuedText(int i) {
		return ResourceLoader.getString(objectives[GameState2.levelData[6]][i][3]);
	}

	private void checkObjectives() {
		currentObjective = null;
		for (int i = 0; i < objectivesDone.length; i++) {
			int[] o = objectives[GameState2.levelData[6]][i];
			if (!objectivesDone[i]) {
				// Kind 0 counts finished buildings, kind 1 living units of the level, and any
				// other kind asks that no enemy remains; currentObjective ends as the first unmet
				// one.
				objectivesDone[i] = o[0] == 0 ? countStanding(o[1]) >= o[2]
						: o[0] == 1 ? countUnits(1, o[1], playerId) >= o[2] : !enemiesLeft();
				if (objectivesDone[i])
					addMessage(ResourceLoader.getString(570360514) + ResourceLoader.getString(o[3]));
				else if (currentObjective == null)
					currentObjective = o;
			}
		}
	}

	/** The player's finished buildings of the level. */
	private int countStanding(int level) {
		int count = 0;
		for (int i = 0; i < buildings.length; i++)
			if (owns(buildings[i], level, playerId) && buildings[i].isBusy())
				count++;
		return count;
	}

	private boolean enemiesLeft() {
		// An enemy is any player on another team that still has living units or buildings by the
		// aliveCount and buildingCounts totals.
		for (int p = 0; p < GameState2.playerCount; p++)
			if (factionOf(p) != factionOf(playerId) && (aliveCount[p] > 0 || buildingCounts[p] > 0))
				return true;
		return false;
	}

	private boolean heroAlive(boolean own) {
		for (int i = 0; i < units.length; i++)
			if (units[i] != null && units[i].level == 8 && units[i].isAlive() && (factionOf(units[i].ownerId) == factionOf(playerId)) == own)
				return true;
		return false;
	}

	/** 103 lost, 104 won, else 0. */
	private int checkEnd(int elapsed) {
		// Loss comes first: a player with no units and no buildings, or in mode 4 with no living
		// level 8 unit on the player's team.
		if (aliveCount[playerId] == 0 && buildingCounts[playerId] == 0 || GameState2.mode == 4 && !heroAlive(true))
			return 103;
		boolean won;
		switch (GameState2.mode) {
		case 0:
			if ((objectiveTimer -= elapsed) <= 0) {
				objectiveTimer = 1000;
				checkObjectives();
			}
			won = currentObjective == null;
			break;
		case 3:
			// The hold timer runs only while a player owns the castle; at zero the player loses
			// unless the castle is allied, and otherwise wins.
			if (targetUnit != null && targetUnit.ownerId != NEUTRAL)
				timer.set(timer.getTime() - elapsed);
			if (timer.getTime() <= 0 && !targetUnit.isAlliedTo(playerId))
				return 103;
			won = timer.getTime() <= 0 || !enemiesLeft();
			break;
		case 4:
			// Mode 4 is won once no level 8 unit of another team is alive.
			won = !heroAlive(false);
			break;
		default:
			won = !enemiesLeft();
		}
		won |= levelWon;
		// A campaign win unlocks the next level only if one exists and it is beyond the current
		// unlock, then saves settings.
		if (won && GameState2.mode == 0 && GameState2.stage + 1 < campaignLevels.length && GameState2.stage + 1 > MenuController.currentLevel) {
			MenuController.currentLevel = GameState2.stage + 1;
			GameApp.saveSettings();
		}
		return won ? 104 : 0;
	}

	// ---- the tick ----

	/** Runs one frame of the world; returns the next menu state or 0. */
	public int update(int elapsed) {
		// Timers run before keys so saveLocked reflects this frame; keys come before the world so
		// a menu state can leave at once, and checkEnd comes last.
		GameUnit.tickTimers(elapsed);
		saveLocked = GameUnit.messageTimer > 0;
		int next = handleKeys();
		if (next != 0)
			return next;
		for (int i = 0; i < units.length; i++)
			if (units[i] != null)
				units[i].update(elapsed);
		for (int i = 0; i < buildings.length; i++)
			if (buildings[i] != null)
				buildings[i].update(elapsed);
		for (int p = 0; p < aiPlayers.length; p++)
			if (aiPlayers[p] != null)
				aiPlayers[p].tick();
		Building.advanceMarkers(elapsed);
		cursor.tick(elapsed);
		countdown.updateTimer(elapsed);
		FloatTextPool.updateAll(elapsed);
		if ((messageTimer -= elapsed) <= 0)
			message = null;
		if (pendingSound != 0) {
			SoundPlayer.play(pendingSound, false);
			pendingSound = 0;
		}
		refreshHoverInfo();
		saveTextStats();
		return checkEnd(elapsed);
	}

	// ---- the player's controls ----

	private int handleKeys() {
		// The SoftKeys codes are key masks; fire and back each accept either of two keys.
		boolean action = SoftKeys.isPressed(16) || SoftKeys.isPressed(4194304);
		boolean back = SoftKeys.isPressed(8388608) || SoftKeys.isPressed(2097152);
		// Order of priority: shipment screen, open list menu, AI debug map, back, then cursor
		// commands.
		if (shipmentsOpen) {
			ItemGridScreen.handleInput(0);
			shipmentsOpen = !back;
			return 0;
		}
		if (ListMenu.active) {
			if (back)
				closePanels();
			else if (action)
				choose(ListMenu.getSelectedIndex());
			return 0;
		}
		if (debugMap != 0) {
			debugMap = back || action ? 0 : debugMap;
			return 0;
		}
		if (back) {
			if (cursor.state != 0) {
				resetCursor();
				return 0;
			}
			// Back while only pointing leaves the game view by returning state 29.
			return 29;
		}
		moveCursor();
		if (action)
			act();
		else if (SoftKeys.isPressed(524288))
			selectGroupAtCursor();
		else if (SoftKeys.isPressed(131072))
			openBuildMenu();
		else if (SoftKeys.isPressed(8192))
			clearSelection();
		else if (SoftKeys.isPressed(2048)) {
			shipmentsOpen = true;
			ItemGridScreen.setMaxRow(ages[playerId]);
		} else if (SoftKeys.isPressed(1048576) && statModifiers != null)
			cursor.setTilePosition(statModifiers.tileX + 1, statModifiers.tileY + 1);
		return 0;
	}

	private void moveCursor() {
		int dx = 0;
		int dy = 0;
		// Only one direction moves per frame, up and down before left and right.
		if (SoftKeys.tryRepeat(256))
			dy = -1;
		else if (SoftKeys.tryRepeat(128))
			dy = 1;
		else if (SoftKeys.tryRepeat(64))
			dx = -1;
		else if (SoftKeys.tryRepeat(32))
			dx = 1;
		if (dx != 0 || dy != 0) {
			// The footprint size is read before and written back after setTilePosition, so a
			// building being placed keeps its outline size.
			int size = cursor.size;
			cursor.setTilePosition(Math.max(0, Math.min(mapWidth - 1, cursor.tileX + dx)), Math.max(0, Math.min(mapHeight - 1, cursor.tileY + dy)));
			cursor.size = size;
		}
	}

	/** Fire: place the building, select what is under the cursor, or command the selection there. */
	private void act() {
		int x = cursor.tileX;
		int y = cursor.tileY;
		// Cursor state 1 places selectedType; spawning with notify charges the cost and starts a
		// construction site.
		if (cursor.state == 1) {
			if (canPlace(selectedType, playerId, x, y) && canAfford(playerId, getCost(playerId, 2, selectedType))) {
				spawnBuilding(selectedType, playerId, x, y, true);
				resetCursor();
			} else
				addMessageId(570360632);
			return;
		}
		GameUnit there = getUnitAt(x, y);
		// Resources never count as own, since their kind is 3.
		boolean ownThere = there != null && there.kind != 3 && there.ownerId == playerId;
		if (ownThere && there.kind == 2) {
			clearSelection();
			selectedObject = there;
			there.select(true);
			openProduction();
		} else if (ownThere) {
			// Picking an own unit that is already selected keeps the rest of the group selected.
			if (!there.selected)
				clearSelection();
			selectedObject = there;
			there.select(true);
		} else if (selectedObject != null && selectedObject.kind == 2) {
			Building b = (Building) selectedObject;
			b.rallyPoint[0] = x;
			b.rallyPoint[1] = y;
			addMessageId(570360633);
		} else {
			for (int i = 0; i < units.length; i++)
				if (units[i] != null && units[i].selected && units[i].ownerId == playerId)
					units[i].commandTo(x, y, true);
		}
		updateCursorMode();
	}

	private void selectGroupAtCursor() {
		GameUnit there = getUnitAt(cursor.tileX, cursor.tileY);
		if (there != null && there.kind == 1 && there.ownerId == playerId) {
			clearSelection();
			selectedObject = there;
			there.select(true);
			((Unit) there).selectGroup(false);
			for (int i = 0; i < units.length; i++)
				if (units[i] != null)
					units[i].marked = false;
		}
		updateCursorMode();
	}

	private void openBuildMenu() {
		int civ = factionSideOf(playerId);
		int count = 0;
		int[] choices = new int[11];
		String[] labels = new String[11];
		for (int level = 0; level < 11; level++) {
			int item = unitTypes[civ][level];
			// Levels 8 to 10 map to recruitFlags entries 0 to 2, so a wonder already placed is
			// left out of the list.
			boolean wonderTaken = level >= 8 && recruitFlags[playerId][level - 8] != 0;
			if (queueItems[item][0] <= ages[playerId] && !wonderTaken) {
				choices[count] = level;
				labels[count++] = Building.typeName(civ, level) + costText(item);
			}
		}
		String[] items = new String[count];
		System.arraycopy(labels, 0, items, 0, count);
		menuChoices = choices;
		buildMenuOpen = true;
		ListMenu.showItems(items, ResourceLoader.getString(570360634), font, 0, 0, GameApp.bufferWidth, GameApp.bufferHeight);
	}

	private String costText(int item) {
		int[] c = queueItemCosts[item];
		return " " + c[0] + "/" + c[1] + "/" + c[2];
	}

	/** The list of what the selected building offers, and its queue. */
	private void openProduction() {
		Building b = (Building) selectedObject;
		// Only finished buildings offer anything, and the row is chosen by group, which holds the
		// civilisation.
		int[] offers = b.isBusy() ? placementRules[b.level][b.group] : null;
		if (offers == null)
			return;
		// productionQueue holds item and count pairs; when it is not empty an extra last entry
		// opens the queue view.
		String[] items = new String[offers.length + (b.productionQueue.length > 0 ? 1 : 0)];
		for (int i = 0; i < offers.length; i++)
			items[i] = ResourceLoader.getString(queueItems[offers[i]][3]) + costText(offers[i]);
		if (items.length > offers.length)
			items[offers.length] = ResourceLoader.getString(570360635);
		menuChoices = offers;
		panelOpen = true;
		queuePanelOpen = false;
		ListMenu.showItems(items, b.getName(), font, 0, 0, GameApp.bufferWidth, GameApp.bufferHeight);
	}

	private void choose(int index) {
		if (buildMenuOpen) {
			selectedType = menuChoices[index];
			selectedVariant = playerId;
			closePanels();
			if (!canAfford(playerId, getCost(playerId, 2, selectedType))) {
				addMessageId(570360636);
				return;
			}
			clearSelection();
			cursor.setState(1);
			cursor.size = buildingSizes[selectedType];
		} else if (queuePanelOpen || index >= menuChoices.length) {
			queuePanelOpen = true;
			updateDetail();
		} else
			queueAt((Building) selectedObject, menuChoices[index]);
	}

	/** Queues an item at the building, or says why not. */
	private void queueAt(Building b, int item) {
		// Research items get their slot from the building level (5 gives 0, 7 gives 1, 0 gives 2);
		// other items use -1.
		int slot = queueItems[item][1] == 2 ? GameState2.lookupPair(researchBuildingTypes, b.level) : -1;
		if (queueItems[item][0] > ages[playerId])
			addMessageId(570360637);
		else if (slot != -1 && (researchCounts[playerId][slot] > 0 || techLevels[playerId][slot] >= GameState2.lookupPair(researchItems, item)))
			addMessageId(570360638);
		else if (!canAfford(playerId, queueItemCosts[item]))
			addMessageId(570360636);
		else if (b.queueItem(item)) {
			if (slot != -1)
				researchCounts[playerId][slot]++;
			addMessage(ResourceLoader.getString(queueItems[item][3]) + costText(item));
			// Reopens the list so the queue entry appears after the first item is queued.
			openProduction();
		}
	}

	private void closePanels() {
		ListMenu.active = false;
		panelOpen = queuePanelOpen = buildMenuOpen = false;
	}

	/** Shows the queue of the selected building. */
	public void updateDetail() {
		Building b = (Building) selectedObject;
		String[] items = new String[b.productionQueue.length / 2];
		for (int i = 0; i < items.length; i++)
			items[i] = ResourceLoader.getString(queueItems[b.productionQueue[i * 2]][3]) + " x" + b.productionQueue[i * 2 + 1];
		ListMenu.showItems(items, ResourceLoader.getString(570360635), font, 0, 0, GameApp.bufferWidth, GameApp.bufferHeight);
	}

	/** Back from the queue to what the building offers. */
	public void reselectUnit() {
		openProduction();
	}

	public void clearSelection() {
		for (int i = 0; i < units.length; i++)
			if (units[i] != null)
				units[i].select(false);
		for (int i = 0; i < buildings.length; i++)
			if (buildings[i] != null)
				buildings[i].select(false);
		selectedObject = null;
		if (panelOpen)
			closePanels();
	}

	/** Soft keys for the game, and the cursor back to pointing once nothing is left to command. */
	public void updateCursorMode() {
		SoftKeys.layoutSoftKeys(4 | 8);
		boolean commanding = false;
		for (int i = 0; i < units.length; i++)
			commanding |= units[i] != null && units[i].selected && units[i].ownerId == playerId;
		// Placing (state 1) is left alone; otherwise the state becomes 2 while any own unit is
		// selected and 0 when none is.
		if (cursor.state != 1 && cursor.state != (commanding ? 2 : 0))
			cursor.setState(commanding ? 2 : 0);
	}

	/** Leaves placing a building. */
	public void resetCursor() {
		cursor.setState(0);
		updateCursorMode();
	}

	/** Keeps the cursor on the map. */
	public void centerCursor() {
		cursor.setTilePosition(Math.min(cursor.tileX, mapWidth - 1), Math.min(cursor.tileY, mapHeight - 1));
	}

	public void refreshHoverInfo() {
		GameUnit there = getUnitAt(cursor.tileX, cursor.tileY);
		// Units show only on tiles in sight, buildings only on explored tiles, and map resources
		// always.
		focusedUnit = there != null && (there.kind == 1 ? isVisible(there.tileX, there.tileY) : there.kind != 2 || isExplored(there.tileX, there.tileY)) ? there : null;
	}

	// ---- drawing ----

	public void paint(Graphics g) {
		if (shipmentsOpen) {
			ItemGridScreen.paint(g);
			return;
		}
		// The camera keeps the cursor at the centre of the buffer.
		int camX = cursor.screenPos[0] - GameApp.halfWidth;
		int camY = cursor.screenPos[1] - GameApp.halfHeight;
		g.translate(-camX, -camY);
		for (int x = 0; x < mapWidth; x++) {
			for (int y = 0; y < mapHeight; y++) {
				// Isometric projection: tile (3, 1) lands at sx = (3 - 1) * 16 = 32, sy = (3 + 1)
				// * 8 = 32.
				int sx = (x - y) * tileStepX;
				int sy = (x + y) * tileStepY;
				// Skips tiles wholly outside the view and tiles never explored.
				if (sx + tileStepX < camX || sx - tileStepX > camX + GameApp.bufferWidth || sy + 2 * tileStepY < camY
						|| sy > camY + GameApp.bufferHeight || !isExplored(x, y))
					continue;
				int color = terrainColors[terrain[x][y]];
				// Dims by halving each channel; the mask drops bits shifted in from the next
				// channel, so 0x3c8c32 becomes 0x1e4619.
				g.setColor(isVisible(x, y) ? color : (color >> 1) & 0x7f7f7f);
				// Two triangles share the horizontal middle line and make the top and bottom
				// halves of the diamond.
				g.fillTriangle(sx, sy, sx + tileStepX, sy + tileStepY, sx - tileStepX, sy + tileStepY);
				g.fillTriangle(sx, sy + 2 * tileStepY, sx + tileStepX, sy + tileStepY, sx - tileStepX, sy + tileStepY);
			}
		}
		GameUnit[] sorted = sortedThings();
		// The sorted list is packed, so the first null ends the drawing.
		for (int i = 0; i < sorted.length && sorted[i] != null; i++)
			sorted[i].paint(g);
		cursor.paint(g);
		countdown.paint(g);
		FloatTextPool.drawAll(g, 0, 0);
		g.translate(camX, camY);
		drawHud(g);
		timer.draw(g);
		if (debugMap != 0)
			aiPlayers[1].paint(g, debugMap, cursor.tileX, cursor.tileY);
	}

	private GameUnit[] sortedThings() {
		GameUnit[] list = new GameUnit[units.length + buildings.length + resources.length];
		int count = 0;
		for (int k = 0; k < 3; k++) {
			GameUnit[] from = k == 0 ? (GameUnit[]) units : k == 1 ? (GameUnit[]) buildings : (GameUnit[]) resources;
			for (int i = 0; i < from.length; i++) {
				if (from[i] == null)
					continue;
				int j = count++;
				// Insertion by getSortKey; equal keys keep arrival order, so units draw under
				// buildings and buildings under resources on a tie.
				for (; j > 0 && list[j - 1].getSortKey() > from[i].getSortKey(); j--)
					list[j] = list[j - 1];
				list[j] = from[i];
			}
		}
		return list;
	}

	/** Stocks, population and age on top; what the cursor points at and the last message below. */
	public void drawHud(Graphics g) {
		// Both bars are one font line plus 2 pixels high.
		int h = font.getHeight() + 2;
		g.setColor(0);
		g.fillRect(0, 0, GameApp.bufferWidth, h);
		font.drawString(g, hudText, 2, 1);
		String info = message;
		if (info == null && focusedUnit != null)
			info = focusedUnit.getName() + (focusedUnit.kind == 3 ? " " + ((Resource) focusedUnit).amount : " " + focusedUnit.health + "/" + focusedUnit.getMaxHp());
		if (info != null) {
			// The lower bar sits just above the soft key bar.
			int y = GameApp.bufferHeight - SoftKeys.barHeight - h;
			g.setColor(0);
			g.fillRect(0, y, GameApp.bufferWidth, h);
			font.drawString(g, info, 2, y + 1);
		}
	}

	// ---- the tools menu ----

	/** Runs a command of the tools menu (cheats on) and returns the state to go to. */
	public int runDebugCommand(int index) {
		switch (index) {
		case 0:
			// A range of the larger map side from the centre covers every tile, and the count is
			// never removed, so the whole map stays visible.
			revealArea(mapWidth / 2, mapHeight / 2, Math.max(mapWidth, mapHeight), true);
			break;
		case 1:
			for (int i = 0; i < 3; i++)
				addStat(playerId, i, 1000);
			break;
		case 2:
			incrementUpgrade(playerId);
			break;
		case 3:
			// Kills every enemy unit and every enemy building except the castle, and sets levelWon
			// so checkEnd reports a win.
			for (int i = 0; i < units.length; i++)
				if (units[i] != null && units[i].isAlive() && !units[i].isAlliedTo(playerId))
					units[i].takeDamage(null, units[i].health);
			for (int i = 0; i < buildings.length; i++)
				if (buildings[i] != null && buildings[i].isAlive() && buildings[i].level != 11 && !buildings[i].isAlliedTo(playerId))
					buildings[i].takeDamage(null, buildings[i].health);
			levelWon = true;
			break;
		case 4:
			// Finishes each own building whose state is 0.
			for (int i = 0; i < buildings.length; i++)
				if (buildings[i] != null && buildings[i].ownerId == playerId && buildings[i].state == 0)
					buildings[i].finish(true);
			break;
		case 5:
		case 6:
			debugMap = index - 3;
			break;
		case 7:
			itemUsesLeft++;
			break;
		}
		return 102;
	}

	// ---- saving ----

	/** Writes the world to record 2 of store 1 (GameState2 holds record 1). */
	public void save() {
		// The write order here must match load exactly, item for item.
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			for (int p = 0; p < 3; p++) {
				GameState2.writeIntArray(out, playerResources[p]);
				out.writeInt(population[p]);
				out.writeInt(ages[p]);
				GameState2.writeIntArray(out, recruitFlags[p]);
				GameState2.writeIntArray(out, techLevels[p]);
				GameState2.writeIntArray(out, researchCounts[p]);
				GameState2.writeIntArray(out, classUpgrades[p]);
				GameState2.writeBytes(out, keyBuildingStates[p]);
			}
			// Eight totals, read back by load into counts in the same order.
			GameState2.writeIntArray(out, new int[] { score, itemUsesLeft, unitsCreated, unitsLost, enemiesKilled, buildingsCompleted, buildingsLost, enemyBuildingsDestroyed });
			cursor.save(out);
			timer.save(out);
			ItemGridScreen.save(out);
			out.write(explored);
			out.writeInt(countOf(resources));
			for (int i = 0; i < resources.length; i++) {
				if (resources[i] != null) {
					// Coordinates are single bytes and are read back signed, so the format holds
					// tiles 0 to 127; the amount is read back as a signed short.
					out.writeByte(resources[i].tileX);
					out.writeByte(resources[i].tileY);
					out.writeByte(resources[i].resourceType);
					out.writeShort(resources[i].amount);
				}
			}
			out.writeInt(countOf(buildings));
			for (int i = 0; i < buildings.length; i++) {
				if (buildings[i] != null) {
					writePlace(out, buildings[i]);
					out.writeByte(buildings[i].state);
					buildings[i].save(out);
				}
			}
			out.writeInt(countOf(units));
			for (int i = 0; i < units.length; i++) {
				if (units[i] != null) {
					writePlace(out, units[i]);
					units[i].save(out);
				}
			}
			for (int p = 1; p < GameState2.playerCount; p++)
				aiPlayers[p].save(out);
			out.close();
			RecordStoreHelper.writeRecord(1, 2, bytes.toByteArray());
		} catch (IOException e) {
		}
	}

	/** Level, owner and tile, for load() to create the thing again. */
	private static void writePlace(DataOutputStream out, GameUnit u) throws IOException {
		out.writeByte(u.level);
		out.writeByte(u.ownerId);
		out.writeByte(u.tileX);
		out.writeByte(u.tileY);
	}

	private static int countOf(Object[] list) {
		int count = 0;
		for (int i = 0; i < list.length; i++)
			if (list[i] != null)
				count++;
		return count;
	}

	/** Reads the world that save() wrote, over the freshly read map. */
	private void load() {
		try {
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(RecordStoreHelper.readRecord(1, 2)));
			for (int p = 0; p < 3; p++) {
				GameState2.readIntArray(in, playerResources[p]);
				population[p] = in.readInt();
				ages[p] = in.readInt();
				GameState2.readIntArray(in, recruitFlags[p]);
				GameState2.readIntArray(in, techLevels[p]);
				GameState2.readIntArray(in, researchCounts[p]);
				GameState2.readIntArray(in, classUpgrades[p]);
				GameState2.readBytes(in, keyBuildingStates[p]);
			}
			int[] counts = new int[8];
			GameState2.readIntArray(in, counts);
			score = counts[0];
			itemUsesLeft = counts[1];
			cursor.load(in);
			timer.load(in);
			// The shipment screen is opened for the player's civ before its saved state is read
			// into it.
			ItemGridScreen.open(factionSideOf(playerId), 0);
			ItemGridScreen.load(in);
			explored = BitArray.readBitSet(in);
			for (int i = in.readInt(); i > 0; i--) {
				int x = in.readByte();
				int y = in.readByte();
				addResource(new Resource(in.readByte(), in.readShort()), x, y);
			}
			for (int i = in.readInt(); i > 0; i--) {
				byte[] place = new byte[4];
				in.readFully(place);
				int state = in.readByte();
				Building b = newBuilding(place[0], place[1]);
				// Placed without paying; the fourth argument is true only for buildings saved in
				// state 0, and the saved state is then applied.
				b.place(place[2], place[3], false, state == 0);
				b.load(in);
				b.setState(state);
			}
			for (int i = in.readInt(); i > 0; i--) {
				byte[] place = new byte[4];
				in.readFully(place);
				// Spawned without adding population, since population was restored from the save.
				spawnUnit(place[0], place[1], place[2], place[3], false).load(in);
			}
			for (int p = 1; p < GameState2.playerCount; p++)
				aiPlayers[p].load(in);
			unitsCreated = counts[2];
			unitsLost = counts[3];
			enemiesKilled = counts[4];
			buildingsCompleted = counts[5];
			buildingsLost = counts[6];
			enemyBuildingsDestroyed = counts[7];
			// Runs once every unit and building exists, so a saved serial can be matched to any of
			// them.
			relinkTargets();
		} catch (IOException e) {
		}
	}

	/** Targets were saved by serial number. */
	private void relinkTargets() {
		// Each thing's flags field carries the saved target serial, -1 for none; when several
		// things share that serial the last match wins, buildings after units.
		GameUnit[][] lists = { units, buildings };
		for (int k = 0; k < 2; k++) {
			for (int i = 0; i < lists[k].length; i++) {
				GameUnit u = lists[k][i];
				if (u != null) {
					u.target = null;
					for (int m = 0; m < 2 && u.flags != -1; m++)
						for (int j = 0; j < lists[m].length; j++)
							if (lists[m][j] != null && lists[m][j].serial == u.flags)
								u.target = lists[m][j];
				}
			}
		}
	}
}
