/**
 * The game's tables. Three civilisations (0..2), resources 0 food, 1 wood, 2 gold.
 * Unit levels: 0 villager, 1 spearman, 2 archer, 3 horseman, 4..7 unused, 8 hero (stats row 8 + mode).
 * Building levels: 0 town centre, 1 house, 2 barracks, 3 archery range, 4 stable, 5 blacksmith,
 * 6 market, 7 rice paddy, 8..10 wonders, 11 the neutral castle.
 * String ids are 0x21ff0000 | local id of the string group.
 */
public interface GameData {

	// ---- units ----

	/** [civ][unit level][0 hp, 1 damage, 2 speed, 3 cooldown, 4 reach, 5 sight, 6, 7, 8 population, 9 batch] */
	public static final int[][][] unitStats = {
		{
			{ 100, 0, 900, 10, 1, 4, 0, 0, 1, 5 },
			{ 160, 12, 900, 12, 1, 5, 0, 0, 1, 5 },
			{ 110, 9, 900, 14, 4, 6, 0, 0, 1, 5 },
			{ 220, 14, 1400, 12, 1, 6, 0, 0, 2, 5 },
			{ 160, 12, 900, 12, 1, 5, 0, 0, 1, 5 },
			{ 160, 12, 900, 12, 1, 5, 0, 0, 1, 5 },
			{ 160, 12, 900, 12, 1, 5, 0, 0, 1, 5 },
			{ 160, 12, 900, 12, 1, 5, 0, 0, 1, 5 },
			{ 600, 30, 1000, 12, 1, 6, 0, 0, 0, 1 },
			{ 500, 25, 1000, 12, 1, 6, 0, 0, 0, 1 },
			{ 500, 25, 1000, 12, 1, 6, 0, 0, 0, 1 },
			{ 500, 25, 1000, 12, 1, 6, 0, 0, 0, 1 },
			{ 400, 20, 1000, 12, 1, 6, 0, 0, 0, 1 },
		},
		{
			{ 100, 0, 900, 10, 1, 4, 0, 0, 1, 5 },
			{ 180, 11, 900, 12, 1, 5, 0, 0, 1, 5 },
			{ 100, 10, 900, 14, 4, 6, 0, 0, 1, 5 },
			{ 200, 15, 1400, 12, 1, 6, 0, 0, 2, 5 },
			{ 180, 11, 900, 12, 1, 5, 0, 0, 1, 5 },
			{ 180, 11, 900, 12, 1, 5, 0, 0, 1, 5 },
			{ 180, 11, 900, 12, 1, 5, 0, 0, 1, 5 },
			{ 180, 11, 900, 12, 1, 5, 0, 0, 1, 5 },
			{ 600, 30, 1000, 12, 1, 6, 0, 0, 0, 1 },
			{ 500, 25, 1000, 12, 1, 6, 0, 0, 0, 1 },
			{ 500, 25, 1000, 12, 1, 6, 0, 0, 0, 1 },
			{ 500, 25, 1000, 12, 1, 6, 0, 0, 0, 1 },
			{ 400, 20, 1000, 12, 1, 6, 0, 0, 0, 1 },
		},
		{
			{ 110, 0, 900, 10, 1, 4, 0, 0, 1, 5 },
			{ 160, 12, 900, 12, 1, 5, 0, 0, 1, 5 },
			{ 110, 9, 900, 12, 4, 6, 0, 0, 1, 5 },
			{ 210, 14, 1400, 12, 1, 6, 0, 0, 2, 5 },
			{ 160, 12, 900, 12, 1, 5, 0, 0, 1, 5 },
			{ 160, 12, 900, 12, 1, 5, 0, 0, 1, 5 },
			{ 160, 12, 900, 12, 1, 5, 0, 0, 1, 5 },
			{ 160, 12, 900, 12, 1, 5, 0, 0, 1, 5 },
			{ 600, 30, 1000, 12, 1, 6, 0, 0, 0, 1 },
			{ 500, 25, 1000, 12, 1, 6, 0, 0, 0, 1 },
			{ 500, 25, 1000, 12, 1, 6, 0, 0, 0, 1 },
			{ 500, 25, 1000, 12, 1, 6, 0, 0, 0, 1 },
			{ 400, 20, 1000, 12, 1, 6, 0, 0, 0, 1 },
		},
	};

	/** [civ][unit level] */
	public static final int[][] unitNames = {
		{ 570360576, 570360577, 570360578, 570360579, 570360577, 570360577, 570360577, 570360577, 570360580 },
		{ 570360576, 570360577, 570360578, 570360579, 570360577, 570360577, 570360577, 570360577, 570360580 },
		{ 570360576, 570360577, 570360578, 570360579, 570360577, 570360577, 570360577, 570360577, 570360580 },
	};

	/** [campaign][civ] */
	public static final int[][] heroNames = {
		{ 570360592, 570360592, 570360592 },
		{ 570360593, 570360593, 570360593 },
		{ 570360594, 570360594, 570360594 },
	};

	/** [unit level][civ], pixels above the feet */
	public static final int[][] unitHeights = {
		{ 16, 16, 16 }, { 18, 18, 18 }, { 18, 18, 18 }, { 22, 22, 22 }, { 18, 18, 18 },
		{ 18, 18, 18 }, { 18, 18, 18 }, { 18, 18, 18 }, { 22, 22, 22 },
	};

	/** [unit level]: 0 civilian, 1 melee, 2 ranged */
	public static final int[] unitClasses = { 0, 1, 2, 1, 1, 1, 1, 1, 1 };

	/** [civ][unit level][target class 0..3 (3 a building)]: percent more damage */
	public static final int[][][] classBonus = {
		{ { 0, 0, 0, 0 }, { 0, 0, 25, 0 }, { 0, 25, 0, -50 }, { 50, 0, 25, 0 }, { 0, 0, 0, 0 }, { 0, 0, 0, 0 }, { 0, 0, 0, 0 }, { 0, 0, 0, 0 }, { 0, 25, 25, 25 } },
		{ { 0, 0, 0, 0 }, { 0, 0, 25, 0 }, { 0, 25, 0, -50 }, { 50, 0, 25, 0 }, { 0, 0, 0, 0 }, { 0, 0, 0, 0 }, { 0, 0, 0, 0 }, { 0, 0, 0, 0 }, { 0, 25, 25, 25 } },
		{ { 0, 0, 0, 0 }, { 0, 0, 25, 0 }, { 0, 25, 0, -50 }, { 50, 0, 25, 0 }, { 0, 0, 0, 0 }, { 0, 0, 0, 0 }, { 0, 0, 0, 0 }, { 0, 0, 0, 0 }, { 0, 25, 25, 25 } },
	};

	/** [civ][class][upgrade level]: percent added */
	public static final int[][][] healthUpgrades = {
		{ { 0, 0, 0 }, { 0, 20, 40 }, { 0, 15, 30 } },
		{ { 0, 0, 0 }, { 0, 25, 50 }, { 0, 10, 20 } },
		{ { 0, 0, 0 }, { 0, 20, 40 }, { 0, 20, 40 } },
	};

	public static final int[][][] damageUpgrades = {
		{ { 0, 0, 0 }, { 0, 15, 30 }, { 0, 20, 40 } },
		{ { 0, 0, 0 }, { 0, 20, 40 }, { 0, 15, 30 } },
		{ { 0, 0, 0 }, { 0, 15, 30 }, { 0, 15, 30 } },
	};

	/** [civ][resource]: extra per trip once the town centre's research is done */
	public static final int[][] gatherBonus = { { 1, 1, 1 }, { 2, 1, 0 }, { 1, 0, 2 } };

	/** [civ][unit level]: animation bank, or -1 */
	public static final int[][] unitSprites = {
		{ 0, 1, 2, 3, -1, -1, -1, -1, 4 },
		{ 5, 6, 7, 8, -1, -1, -1, -1, 9 },
		{ 10, 11, 12, 13, -1, -1, -1, -1, 14 },
	};

	/** [class][direction 0..7] = { sequence, transform } */
	public static final int[][][] idleAnims = {
		{ { 0, 0 }, { 0, 0 }, { 0, 0 }, { 0, 0 }, { 0, 2 }, { 0, 2 }, { 0, 2 }, { 0, 2 } },
		{ { 0, 0 }, { 0, 0 }, { 0, 0 }, { 0, 0 }, { 0, 2 }, { 0, 2 }, { 0, 2 }, { 0, 2 } },
		{ { 0, 0 }, { 0, 0 }, { 0, 0 }, { 0, 0 }, { 0, 2 }, { 0, 2 }, { 0, 2 }, { 0, 2 } },
	};

	public static final int[][][] walkAnims = {
		{ { 1, 0 }, { 1, 0 }, { 1, 0 }, { 1, 0 }, { 1, 2 }, { 1, 2 }, { 1, 2 }, { 1, 2 } },
		{ { 1, 0 }, { 1, 0 }, { 1, 0 }, { 1, 0 }, { 1, 2 }, { 1, 2 }, { 1, 2 }, { 1, 2 } },
		{ { 1, 0 }, { 1, 0 }, { 1, 0 }, { 1, 0 }, { 1, 2 }, { 1, 2 }, { 1, 2 }, { 1, 2 } },
	};

	public static final int[][][] attackAnims = {
		{ { 2, 0 }, { 2, 0 }, { 2, 0 }, { 2, 0 }, { 2, 2 }, { 2, 2 }, { 2, 2 }, { 2, 2 } },
		{ { 2, 0 }, { 2, 0 }, { 2, 0 }, { 2, 0 }, { 2, 2 }, { 2, 2 }, { 2, 2 }, { 2, 2 } },
		{ { 2, 0 }, { 2, 0 }, { 2, 0 }, { 2, 0 }, { 2, 2 }, { 2, 2 }, { 2, 2 }, { 2, 2 } },
	};

	/** [civ][unit level][]: sounds played on a blow */
	public static final int[][][] unitSounds = {
		{ {}, { 184549634 }, { 184549635 }, { 184549634 }, {}, {}, {}, {}, { 184549634 } },
		{ {}, { 184549634 }, { 184549635 }, { 184549634 }, {}, {}, {}, {}, { 184549634 } },
		{ {}, { 184549634 }, { 184549635 }, { 184549634 }, {}, {}, {}, {}, { 184549634 } },
	};

	// ---- buildings ----

	/** [building level]: footprint side in tiles */
	public static final int[] buildingSizes = { 3, 1, 2, 2, 2, 2, 2, 2, 2, 2, 2, 3 };

	/** [building level][civ], pixels */
	public static final int[][] buildingHeights = {
		{ 40, 40, 40 }, { 20, 20, 20 }, { 30, 30, 30 }, { 30, 30, 30 }, { 30, 30, 30 }, { 30, 30, 30 },
		{ 30, 30, 30 }, { 12, 12, 12 }, { 44, 44, 44 }, { 44, 44, 44 }, { 44, 44, 44 }, { 50, 50, 50 },
	};

	/** [civ][building level] */
	public static final int[][] buildingNameIds = {
		{ 570360581, 570360582, 570360583, 570360584, 570360585, 570360586, 570360587, 570360588, 570360589, 570360590, 570360591 },
		{ 570360581, 570360582, 570360583, 570360584, 570360585, 570360586, 570360587, 570360588, 570360589, 570360590, 570360591 },
		{ 570360581, 570360582, 570360583, 570360584, 570360585, 570360586, 570360587, 570360588, 570360589, 570360590, 570360591 },
	};

	/** [civ][building level] = { hp, damage, cooldown, sight } */
	public static final short[][][] buildingStats = {
		{ { 1200, 6, 15, 6 }, { 300, 0, 0, 3 }, { 600, 0, 0, 4 }, { 600, 0, 0, 4 }, { 600, 0, 0, 4 }, { 500, 0, 0, 4 },
		  { 500, 0, 0, 4 }, { 200, 0, 30, 2 }, { 1500, 0, 0, 5 }, { 1500, 0, 0, 5 }, { 1500, 0, 0, 5 } },
		{ { 1300, 6, 15, 6 }, { 300, 0, 0, 3 }, { 650, 0, 0, 4 }, { 600, 0, 0, 4 }, { 600, 0, 0, 4 }, { 500, 0, 0, 4 },
		  { 500, 0, 0, 4 }, { 200, 0, 30, 2 }, { 1500, 0, 0, 5 }, { 1500, 0, 0, 5 }, { 1500, 0, 0, 5 } },
		{ { 1200, 7, 15, 6 }, { 320, 0, 0, 3 }, { 600, 0, 0, 4 }, { 650, 0, 0, 4 }, { 600, 0, 0, 4 }, { 500, 0, 0, 4 },
		  { 500, 0, 0, 4 }, { 200, 0, 30, 2 }, { 1500, 0, 0, 5 }, { 1500, 0, 0, 5 }, { 1500, 0, 0, 5 } },
	};

	/** the neutral castle: hp, damage, cooldown, sight */
	public static final short[] castleStats = { 2000, 15, 15, 6 };

	/** [civ][building level] = { bank, frames (one per age) } */
	public static final int[][][] buildingSpriteInfo = {
		{ { 65, 3 }, { 66, 3 }, { 67, 3 }, { 68, 3 }, { 69, 3 }, { 70, 3 }, { 71, 3 }, { 72, 3 }, { 73, 3 }, { 74, 3 }, { 75, 3 }, { -1, 0 } },
		{ { 76, 3 }, { 77, 3 }, { 78, 3 }, { 79, 3 }, { 80, 3 }, { 81, 3 }, { 82, 3 }, { 83, 3 }, { 84, 3 }, { 85, 3 }, { 86, 3 }, { -1, 0 } },
		{ { 87, 3 }, { 88, 3 }, { 89, 3 }, { 90, 3 }, { 91, 3 }, { 92, 3 }, { 93, 3 }, { 94, 3 }, { 95, 3 }, { 96, 3 }, { 97, 3 }, { -1, 0 } },
	};

	/** [civ][building level] = player marker x, y (and x, y once upgraded) */
	public static final byte[][][] markerOffsets = {
		{ { -4, -40 }, { -4, -20 }, { -4, -30 }, { -4, -30 }, { -4, -30 }, { -4, -30 }, { -4, -30 }, { -4, -12 }, { -4, -44 }, { -4, -44 }, { -4, -44 }, { -4, -50 } },
		{ { -4, -40 }, { -4, -20 }, { -4, -30 }, { -4, -30 }, { -4, -30 }, { -4, -30 }, { -4, -30 }, { -4, -12 }, { -4, -44 }, { -4, -44 }, { -4, -44 }, { -4, -50 } },
		{ { -4, -40 }, { -4, -20 }, { -4, -30 }, { -4, -30 }, { -4, -30 }, { -4, -30 }, { -4, -30 }, { -4, -12 }, { -4, -44 }, { -4, -44 }, { -4, -44 }, { -4, -50 } },
	};

	/** [footprint tile]: build percent from which the tile shows the later stage */
	public static final int[] buildStageThresholds = { 50, 60, 70, 40, 50, 60, 30, 40, 50 };

	/** the wonders */
	public static final int[] keyBuildingTypes = { 8, 9, 10 };

	// ---- production ----

	/** [item] = { age needed, kind (1 unit, 2 research, 3 building), needs a town centre, name, level, ticks } */
	public static final int[][] queueItems = {
		{ 0, 1, 0, 570360576, 0, 40 },
		{ 0, 1, 0, 570360577, 1, 50 },
		{ 1, 1, 0, 570360578, 2, 50 },
		{ 1, 1, 0, 570360579, 3, 60 },
		{ 0, 3, 0, 570360581, 0, 0 },
		{ 0, 3, 1, 570360582, 1, 0 },
		{ 0, 3, 1, 570360583, 2, 0 },
		{ 1, 3, 1, 570360584, 3, 0 },
		{ 1, 3, 1, 570360585, 4, 0 },
		{ 0, 3, 1, 570360586, 5, 0 },
		{ 1, 3, 1, 570360587, 6, 0 },
		{ 0, 3, 1, 570360588, 7, 0 },
		{ 0, 3, 1, 570360589, 8, 0 },
		{ 0, 3, 1, 570360590, 9, 0 },
		{ 0, 3, 1, 570360591, 10, 0 },
		{ 0, 2, 0, 570360595, 5, 80 },
		{ 1, 2, 0, 570360596, 5, 120 },
		{ 1, 2, 0, 570360597, 7, 80 },
		{ 0, 2, 0, 570360598, 0, 80 },
	};

	/** [item] = { food, wood, gold } */
	public static final int[][] queueItemCosts = {
		{ 50, 0, 0 }, { 40, 20, 0 }, { 30, 30, 10 }, { 70, 0, 30 },
		{ 0, 200, 50 }, { 0, 30, 0 }, { 0, 80, 0 }, { 0, 100, 0 }, { 0, 100, 20 }, { 0, 80, 0 }, { 0, 100, 0 }, { 0, 40, 0 },
		{ 150, 150, 100 }, { 150, 150, 100 }, { 150, 150, 100 },
		{ 60, 0, 40 }, { 100, 0, 80 }, { 0, 50, 50 }, { 80, 40, 0 },
	};

	/** [building level][civ] = the items that building offers, or null */
	public static final int[][][] placementRules = {
		{ { 0, 18 }, { 0, 18 }, { 0, 18 } },
		{ null, null, null },
		{ { 1 }, { 1 }, { 1 } },
		{ { 2 }, { 2 }, { 2 } },
		{ { 3 }, { 3 }, { 3 } },
		{ { 15, 16 }, { 15, 16 }, { 15, 16 } },
		{ null, null, null },
		{ { 17 }, { 17 }, { 17 } },
		{ null, null, null },
		{ null, null, null },
		{ null, null, null },
	};

	/** { building level, research slot } pairs */
	public static final int[][] researchBuildingTypes = { { 5, 0 }, { 7, 1 }, { 0, 2 } };

	/** { item, level reached } pairs */
	public static final int[][] researchItems = { { 15, 1 }, { 16, 2 }, { 17, 1 }, { 18, 2 } };

	/** [civ][building level] = the item that builds it */
	public static final int[][] unitTypes = {
		{ 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14 },
		{ 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14 },
		{ 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14 },
	};

	/** [civ][unit level] = the item that trains it */
	public static final int[][] buildOrder = { { 0, 1, 2, 3 }, { 0, 1, 2, 3 }, { 0, 1, 2, 3 } };

	/** the wonder levels */
	public static final int[] recruitTypes = { 8, 9, 10 };

	// ---- AI ----

	/** [difficulty]: ticks between the AI's turns */
	public static final int[] tickDelays = { 30, 15, 10 };

	public static final int[] phaseDurations = { 1500, 3000 };

	public static final int[] unitLimits = { 4, 6, 8 };

	public static final int[] maxGroupSize = { 3, 5, 8 };

	public static final int[] minType2Count = { 1, 1, 2 };

	public static final int[] minType7Count = { 0, 1, 2 };

	/** [military type][phase]: percent */
	public static final int[][] unitWeights = { { 70, 40, 30 }, { 30, 40, 30 }, { 0, 20, 40 } };

	// ---- levels: { map id, name, players, campaign civs or 0, AI mode, AI aggressive, objectives or -1 } ----

	public static final int[][] campaignLevels = {
		{ 0x0e00, 570360599, 2, 0, 0, 0, 0 },
		{ 0x0e01, 570360600, 2, 1, 0, 1, 1 },
		{ 0x0e02, 570360601, 2, 2, 0, 1, 2 },
	};

	public static final int[][] mazeSets = {
		{ 0x0e03, 570360602, 2, 0, 0, 1, -1 },
		{ 0x0e04, 570360603, 3, 0, 0, 1, -1 },
	};

	public static final int[][] secondaryMazeSets = {
		{ 0x0e05, 570360604, 2, 0, 1, 1, -1 },
		{ 0x0e06, 570360605, 3, 0, 1, 1, -1 },
	};

	/** [campaign civs] = { player civ, enemy civ } */
	public static final int[][] campaignStats = { { 0, 1 }, { 0, 2 }, { 0, 1 } };

	/** the team of each player, -1 absent */
	public static final int[][] presetStats = {
		{ 0, 1, -1 }, { 0, 1, -1 }, { 0, 1, 1 }, { 0, 1, 1 }, { 0, 1, 2 }, { 0, 1, 2 },
	};

	/** [player civ][choice] = opponent civ */
	public static final int[][] statsByPrimary = {
		{ 1, 2, 1, 2, 1, 2 }, { 0, 2, 0, 2, 0, 2 }, { 0, 1, 0, 1, 0, 1 },
	};

	/** [objectives][] = { kind (0 buildings standing, 1 units alive, 2 no enemy left), level, count, text } */
	public static final int[][][] objectives = {
		{ { 0, 1, 2, 570360606 }, { 1, 0, 8, 570360607 }, { 2, 0, 0, 570360608 } },
		{ { 0, 2, 1, 570360609 }, { 1, 1, 5, 570360610 }, { 2, 0, 0, 570360608 } },
		{ { 0, 8, 1, 570360611 }, { 2, 0, 0, 570360608 } },
	};

	// ---- Home City shipments ----

	/** [civ][age row][] card ids */
	public static final int[][][] inventoryItems = {
		{ { 0, 1, 2, 3 }, { 4, 1, 2, 3 }, { 5, 6, 4, 3 } },
		{ { 0, 1, 2, 3 }, { 4, 1, 2, 3 }, { 5, 6, 4, 3 } },
		{ { 0, 1, 2, 3 }, { 4, 1, 2, 3 }, { 5, 6, 4, 3 } },
	};

	/** [row][col] = { amount, uses (-1 unlimited) } */
	public static final int[][][] inventoryQuantities = {
		{ { 3, 1 }, { 200, 1 }, { 200, 1 }, { 100, 1 } },
		{ { 4, 1 }, { 300, 1 }, { 300, 1 }, { 150, 1 } },
		{ { 4, 1 }, { 3, 1 }, { 6, 1 }, { 250, -1 } },
	};

	/** [card] = { -, effect (1 units, 7 resources), -, -, unit level or resource type } */
	public static final int[][] itemData = {
		{ 0, 1, 0, 0, 0 }, { 1, 7, 0, 0, 0 }, { 2, 7, 0, 0, 1 }, { 3, 7, 0, 0, 2 },
		{ 4, 1, 0, 0, 1 }, { 5, 1, 0, 0, 2 }, { 6, 1, 0, 0, 3 },
	};

	public static final int[] TXT_INVENTORY_0 = { 570360612, 570360613, 570360614 };

	/** resource names */
	public static final int[] resourceNames = { 570360615, 570360616, 570360617 };
}
