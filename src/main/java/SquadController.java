/*
 * Drives one computer-controlled player by reading the shared unit, building and resource arrays
 * and issuing orders back into the game state. Every call to tick counts down to a heavy update
 * that rebuilds a coarse grid of 10 by 10 tile cells holding enemy threat and resource counts. The
 * heavy update then picks a squad target from that grid, works through FIFO-style queues of
 * buildings and units to produce, and sends idle workers to the resource type most in demand. The
 * resources array tracks demand: each queued item's cost is added once when it first reaches the
 * head of its queue. init must run before tick, and load calls init itself before overwriting the
 * saved fields.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public class SquadController implements GameData, Renderable {
	/**
	 * Static, so every controller created overwrites the world that all instances read.
	 */
	public static GameState world;
	public int playerId;
	public int raceIndex;
	public int tickCountdown;
	public boolean active;
	/**
	 * Shared lists filled from GameState by init; clearSharedLists nulls them, so init must run
	 * again before any tick.
	 */
	public static Resource[] mapResources;
	public static Unit[] units;
	public static Building[] buildings;
	/**
	 * Counts of 10 by 10 tile cells, rounded up in init so partial edge cells are included.
	 */
	public int gridRows;
	public int gridCols;
	/**
	 * Flat threat weight per cell, indexed row * gridCols + col, rebuilt from scratch on each
	 * heavy update.
	 */
	public byte[] threatMap;
	/**
	 * Per cell, one count for each of the three resource types, using the same cell index as
	 * threatMap.
	 */
	public byte[][] resourceMap;
	/**
	 * Filled by findMostThreatenedCell as column, row and weighted threat; -1 entries mean no
	 * threatened cell.
	 */
	int[] targetCell;
	/**
	 * Column and row written by findCellForType, -1 when no cell was found.
	 */
	int[] cellBuffer;
	public int targetX;
	public int targetY;
	public int homeCol;
	public int homeRow;
	public boolean hasMarket;
	/**
	 * Number of own level 0 units gathering each resource type, refreshed by countUnitsByType.
	 */
	public byte[] unitCounts;
	/**
	 * Runs from 0 to 2 and indexes the per-phase tables in GameData; phaseTimer counts ticks until
	 * the next phase.
	 */
	public int phase;
	public int phaseTimer;
	/**
	 * In mode 2 moveSquad never sends the squad, and units flagged saved only count as active in
	 * mode 0.
	 */
	public int mode;
	public boolean aggressive;
	/**
	 * Cell the squad was last sent to; -1 in both means no squad order is in progress.
	 */
	public int rallyRow;
	public int rallyCol;
	/**
	 * Demand per resource type, raised by queued costs and lowered only by spendResource or
	 * balanceResources.
	 */
	public int[] resources;
	/**
	 * Both queues hold pairs of (level, flag); the flag turns to 1 once the entry's cost has been
	 * added to resources.
	 */
	public int[] queuedBuildings;
	public int[] queuedUnits;
	/**
	 * Houses placed but not yet finished; trainNextUnit counts 5 extra population per pending
	 * house.
	 */
	public byte pendingHouses;
	
	//initialises the AI controller for one player
	public SquadController(GameState gameState, int factionId)
	{
		// Three slots because findMostThreatenedCell also writes the threat value.
		this.targetCell = new int[3];
		this.cellBuffer = new int[2];
		this.targetX = -1;
		this.targetY = -1;
		this.homeCol = -1;
		this.homeRow = -1;
		this.unitCounts = new byte[3];
		this.resources = new int[3];
		SquadController.world = gameState;
		this.active = true;
		this.playerId = factionId;
		this.raceIndex = GameState.factionSideOf(factionId);
		this.pendingHouses = 0;
	}
	
	//clears the lists shared between controller instances
	public static void clearSharedLists()
	{
		SquadController.mapResources = null;
		SquadController.units = null;
		SquadController.buildings = null;
	}
	
	//takes the position of the first own level 0 unit as the base
	private void locateOwnBase()
	{
		// Units are searched before buildings, and the first match in array order wins; if neither
		// has one, targetX and targetY keep their previous values.
		for (int index = 0; index < SquadController.units.length; ++index)
		{
			final GameUnit unit = SquadController.units[index];
			if (unit != null && unit.level == 0 && unit.ownerId == this.playerId)
			{
				// targetX takes the unit's tileY and targetY its tileX; init and buildNextBuilding
				// read them in that order.
				this.targetX = unit.tileY;
				this.targetY = unit.tileX;
				return;
			}
		}
		for (int index = 0; index < SquadController.buildings.length; ++index)
		{
			final GameUnit unit = SquadController.buildings[index];
			if (unit != null && unit.level == 0 && unit.ownerId == this.playerId)
			{
				this.targetX = unit.tileY;
				this.targetY = unit.tileX;
				return;
			}
		}
	}
	
	//setups the ai
	public void init()
	{
		SquadController.units = GameState.units;
		SquadController.buildings = GameState.buildings;
		SquadController.mapResources = GameState.resources;
		this.active = true;
		this.pendingHouses = 0;
		this.locateOwnBase();
		// Home cell is the base position divided by the 10 tile cell size.
		this.homeRow = this.targetY / 10;
		this.homeCol = this.targetX / 10;
		this.gridCols = SquadController.world.mapWidth / 10;
		// Round up: a 64 tile wide map gives 6 full cells plus 1 partial, so gridCols is 7.
		if (SquadController.world.mapWidth % 10 != 0)
		{
			++this.gridCols;
		}
		this.gridRows = SquadController.world.mapHeight / 10;
		if (SquadController.world.mapHeight % 10 != 0)
		{
			++this.gridRows;
		}
		this.threatMap = new byte[this.gridRows * this.gridCols];
		this.resourceMap = new byte[this.gridRows * this.gridCols][3];
		this.rallyCol = -1;
		this.rallyRow = -1;
		// On a load these queues are left for load() to replace right after init returns.
		if (!GameState2.loaded)
		{
			this.queuedBuildings = new int[0];
			this.queuedUnits = new int[0];
		}
		// A random start staggers heavy updates, so controllers created together don't all run on
		// the same tick.
		this.tickCountdown = GameState2.randomUpTo(GameData.tickDelays[GameState2.difficulty]);
		this.setPhase(SquadController.world.getUpgradeLevel(this.playerId));
	}
	
	//when the upgrade level is below the requirement, queues a random unrecruited type and reports true
	public boolean reserveSlots(final int requiredCount)
	{
		// Returns true while the upgrade level is short, whether or not a recruit could be queued,
		// so buildNextBuilding and trainNextUnit hold their queue head until the level is reached.
		if (SquadController.world.getUpgradeLevel(this.playerId) < requiredCount)
		{
			if (SquadController.world.canRecruit(this.playerId))
			{
				int n;
				// Draws random indices until one whose recruit flag is still 0 turns up; the flag
				// is set right after queueing, so each index is queued at most once.
				do
				{
					n = GameState2.randomUpTo(3);
				}
				while (SquadController.world.recruitFlags[this.playerId][n] != 0);
				this.queueBuilding(GameData.recruitTypes[n], true);
				SquadController.world.recruitFlags[this.playerId][n] = 1;
			}
			return true;
		}
		return false;
	}
	
	//main AI update, the heavy work runs whenever the countdown expires
	public void tick()
	{
		if (!this.active)
		{
			return;
		}
		// Counts down once per call; at zero or below the full update runs and the countdown
		// restarts from the difficulty's delay.
		--this.tickCountdown;
		if (this.tickCountdown <= 0)
		{
			// Both maps and the unit counts are refreshed first, because every decision method
			// below reads them.
			this.rebuildThreatMap();
			this.rebuildFriendlyMap();
			this.tickCountdown = GameData.tickDelays[GameState2.difficulty];
			this.countUnitsByType();
			// A passive controller only moves its squad and sends gatherers; it never builds,
			// trains or trades.
			if (this.aggressive)
			{
				this.moveSquad();
				this.buildNextBuilding();
				this.trainNextUnit();
				this.dispatchIdleUnit();
				this.ensureMinimumTwo();
				this.queueExtras();
				this.ensureMinimumSeven();
			}
			else
			{
				this.moveSquad();
				this.dispatchIdleUnit();
			}
		}
		//progress and level up if necessary
		if (this.phase < 2)
		{
			if (this.phaseTimer <= 0)
			{
				if (!this.isTargetHostile())
				{
					this.setPhase(this.phase + 1);
				}
			}
			else
			{
				--this.phaseTimer;
			}
		}
	}
	
	//sets the phase and restarts its timer
	void setPhase(final int newPhase)
	{
		// phaseDurations is only read for phases 0 and 1, so reaching phase 2 leaves the timer
		// unchanged.
		if (newPhase < 2)
		{
			this.phaseTimer = GameData.phaseDurations[newPhase];
		}
		this.phase = newPhase;
	}
	
	//adds a living non-allied unit's weight to the threat map
	public void markThreat(final GameUnit unit, final boolean flag)
	{
		// Allied and dead units add nothing; anything else adds at least 1 to its cell.
		if (unit != null && unit.isAlive() && !unit.isAlliedTo(this.playerId))
		{
			final int row = unit.tileY / 10;
			final int col = unit.tileX / 10;
			int threat = 1;
			// Units that deal damage weigh 2, or 6 at level 8, and buildings that deal damage
			// weigh 4.
			if (unit.hasDamage())
			{
				if (flag)
				{
					threat = ((unit.level == 8) ? 6 : 2);
				}
				else
				{
					threat = 4;
				}
			}
			// threatMap holds bytes, so a cell total above 127 wraps around to a negative value.
			this.threatMap[row * this.gridCols + col] += threat;
		}
	}
	
	//scan for threats and weight them
	public void rebuildThreatMap()
	{
		// Reset to zero first, since markThreat only adds.
		for (int index = 0; index < this.threatMap.length; ++index)
		{
			this.threatMap[index] = 0;
		}
		for (int index = 0; index < SquadController.units.length; ++index)
		{
			this.markThreat(SquadController.units[index], true);
		}
		for (int index = 0; index < SquadController.buildings.length; ++index)
		{
			this.markThreat(SquadController.buildings[index], false);
		}
	}
	
	//counts resources per cell and type
	public void rebuildFriendlyMap()
	{
		for (int index = 0; index < this.resourceMap.length; ++index)
		{
			for (int n = 0; n < 3; ++n)
			{
				this.resourceMap[index][n] = 0;
			}
		}
		for (int index = 0; index < SquadController.mapResources.length; ++index)
		{
			if (SquadController.mapResources[index] != null)
			{
				// Resources of type -1 are skipped and counted in no cell.
				if (SquadController.mapResources[index].resourceType != -1)
				{
					final int tileX = SquadController.mapResources[index].tileX / 10;
					final int tileY = SquadController.mapResources[index].tileY / 10;
					++this.resourceMap[tileY * this.gridCols + tileX][SquadController.mapResources[index].resourceType];
				}
			}
		}
	}
	
	//finds the threatened cell nearest to home and adds a share of its neighbours' threat
	public void findMostThreatenedCell(final int[] output)
	{
		int maxValue = -1;
		int minDistance = Integer.MAX_VALUE;
		int bestRow = -1;
		int bestCol = -1;
		// Row-major scan; the strict comparison keeps the first cell found among those at equal
		// distance.
		for (int y = 0; y < this.gridRows; ++y)
		{
			for (int x = 0; x < this.gridCols; ++x)
			{
				final byte value = this.threatMap[y * this.gridCols + x];
				final int distance = GameState.chebyshevDistance(this.homeRow, this.homeCol, x, y);
				if (distance < minDistance && value > 0)
				{
					minDistance = distance;
					bestRow = y;
					bestCol = x;
					maxValue = value;
				}
			}
		}
		// Skipped when no cell has positive threat, which leaves all three outputs at -1.
		if (minDistance < Integer.MAX_VALUE)
		{
			int sum = 0;
			// The 3 by 3 block includes the chosen cell itself, so a cell of 4 whose block sums to
			// 12 reports 4 + 12 / 4 = 7.
			for (int ny = bestRow - 1; ny <= bestRow + 1; ++ny)
			{
				for (int nx = bestCol - 1; nx <= bestCol + 1; ++nx)
				{
					if (GameState.inRect(nx, ny, this.gridCols, this.gridRows))
					{
						sum += this.threatMap[ny * this.gridCols + nx];
					}
				}
			}
			maxValue += sum / 4;
		}
		output[0] = bestCol;
		output[1] = bestRow;
		output[2] = maxValue;
	}
	
	//finds the least threatened, nearest cell holding the given resource type
	public void findCellForType(final int[] output, final int resourceType)
	{
		byte maxValue = -1;
		int minDistance = Integer.MAX_VALUE;
		int bestRow = -1;
		int bestCol = -1;
		int minThreat = Integer.MAX_VALUE;
		for (int y = 0; y < this.gridRows; ++y)
		{
			for (int x = 0; x < this.gridCols; ++x)
			{
				final byte value = this.resourceMap[y * this.gridCols + x][resourceType];
				if (value > 0)
				{
					final byte threat = this.threatMap[y * this.gridCols + x];
					final int distance = GameState.chebyshevDistance(this.homeRow, this.homeCol, x, y);
					// Lowest threat wins, then shortest distance to home, then the larger resource
					// count; minThreat starts at Integer.MAX_VALUE, so the first cell with the
					// type is always taken.
					if (threat < minThreat || (threat == minThreat && distance < minDistance) || (threat == minThreat && distance == minDistance && value > maxValue))
					{
						minDistance = distance;
						bestRow = y;
						bestCol = x;
						maxValue = value;
						minThreat = threat;
					}
				}
			}
		}
		output[0] = bestCol;
		output[1] = bestRow;
	}
	
	//add new resources
	public void addResources(final int[] resources)
	{
		for (int index = 0; index < 3; ++index)
		{
			this.resources[index] = this.resources[index] + resources[index];
		}
	}
	
	//lowers a tracked resource without going below zero
	public void spendResource(final int resourceType, final int amount)
	{
		if (resourceType == -1)
		{
			return;
		}
		// Clamped at zero; a type of -1 is ignored.
		this.resources[resourceType] = Math.max(0, this.resources[resourceType] - amount);
	}
	
	//balance a resource
	public void balanceResources()
	{
		int lowIndex = 0;
		int highIndex = 0;
		// Strict comparisons keep the lowest index among equal values, so if all three are equal
		// lowIndex and highIndex are both 0 and the difference is 0.
		for (int index = 1; index < 3; ++index)
		{
			if (this.resources[index] < this.resources[lowIndex])
			{
				lowIndex = index;
			}
			if (this.resources[index] > this.resources[highIndex])
			{
				highIndex = index;
			}
		}
		final int difference = this.resources[highIndex] - this.resources[lowIndex];
		// With demand [200, 80, 150], low is 1 and high is 0; the difference of 120 passes, so
		// demand becomes [150, 130, 150] and the player's type 1 stock drops by 50 while type 0
		// gains 50.
		if (difference >= 100)
		{
			// Nothing moves unless the player holds at least 100 of the low type.
			if (SquadController.world.playerResources[this.playerId][lowIndex] < 100)
			{
				return;
			}
			else
			{
				final int transfer = 50;
				this.resources[lowIndex] = this.resources[lowIndex] + transfer;
				this.resources[highIndex] = this.resources[highIndex] - transfer;
				SquadController.world.playerResources[this.playerId][lowIndex] -= transfer;
				SquadController.world.playerResources[this.playerId][highIndex] += transfer;
			}
		}
	}
	
	//counts own level 0 units per gathered resource type
	public void countUnitsByType()
	{
		// Workers with gatherType -1 are not counted in any slot.
		for (int n = 0; n < 3; ++n)
		{
			this.unitCounts[n] = 0;
		}
		for (int index = 0; index < SquadController.units.length; ++index)
		{
			if (SquadController.units[index] != null)
			{
				if (SquadController.units[index].level == 0 && SquadController.units[index].ownerId == this.playerId)
				{
					final int gatherType = SquadController.units[index].gatherType;
					if (gatherType != -1)
					{
						++this.unitCounts[gatherType];
					}
				}
			}
		}
	}
	
	//sends an idle unit to the most needed resource type
	public void dispatchIdleUnit()
	{
		int bestDeficit = Integer.MAX_VALUE;
		int bestType = -1;
		final int maxUnits = GameData.unitLimits[this.phase];
		// Types with zero demand are skipped; the others allow one gatherer per 30 demand, capped
		// by the phase limit. Demand 150 with a limit of 4 allows min(5, 4) = 4, and 2 gatherers
		// give a deficit of -2; the most negative deficit wins.
		for (int resourceType = 0; resourceType < 3; ++resourceType)
		{
			if (this.resources[resourceType] != 0)
			{
				final int allowedCount = Math.min(this.resources[resourceType] / 30, maxUnits);
				final int deficit = this.unitCounts[resourceType] - allowedCount;
				if (deficit < bestDeficit)
				{
					bestDeficit = deficit;
					bestType = resourceType;
				}
			}
		}
		Unit idleUnit = null;
		int totalSquadUnits = 0;
		// Keeps the last idle worker in array order and counts every own level 0 unit.
		for (int index = 0; index < SquadController.units.length; ++index)
		{
			if (SquadController.units[index] != null)
			{
				if (SquadController.units[index].level == 0 && SquadController.units[index].ownerId == this.playerId)
				{
					++totalSquadUnits;
					if (SquadController.units[index].gatherType == -1)
					{
						idleUnit = SquadController.units[index];
					}
				}
			}
		}
		int targetType = -1;
		chooseType:
		{
			if (idleUnit != null)
			{
				// A deficit of 0 or more means no type is short of gatherers, or none has demand,
				// so the type comes from findLowestStat instead.
				if (bestDeficit >= 0)
				{
					targetType = SquadController.world.findLowestStat(this.playerId);
				}
				else
				{
					targetType = bestType;
				}
			}
			else if (bestDeficit < 0)
			{
				final int secondBuildType = GameData.buildOrder[this.raceIndex][0];
				// No idle worker exists here; if the type 0 shortage coincides with type 0 stock
				// below the cost of the race's first build order item, the first worker gathering
				// another type is moved to type 0.
				if (bestType == 0 && SquadController.world.playerResources[this.playerId][0] < GameData.queueItemCosts[secondBuildType][0])
				{
					targetType = 0;
					for (int i = 0; i < SquadController.units.length; i++)
					{
						final Unit unit = SquadController.units[i];
						if (unit != null && unit.level == 0 && unit.ownerId == this.playerId && unit.gatherType != 0)
						{
							idleUnit = unit;
							break;
						}
					}
					break chooseType;
				}
				// Otherwise a new worker is queued with priority, but only when none is already
				// queued and the count stays under three times the phase limit.
				if (!SquadController.containsValue(this.queuedUnits, 0, 2) && totalSquadUnits < maxUnits * 3)
				{
					this.queueUnit(0, true);
				}
			}
		}
		if (idleUnit != null && targetType != -1)
		{
			this.findCellForType(this.cellBuffer, targetType);
			// When no cell holds the wanted type, the other types are tried in index order and the
			// first one found replaces the target type.
			if (this.cellBuffer[0] == -1)
			{
				for (int otherType = 0; otherType < 3; ++otherType)
				{
					if (otherType != targetType)
					{
						this.findCellForType(this.cellBuffer, otherType);
						if (this.cellBuffer[0] != -1)
						{
							targetType = otherType;
							break;
						}
					}
				}
			}
			if (this.cellBuffer[0] != -1)
			{
				// The target is the middle tile of the chosen cell; cell column 3 gives tile 35.
				final int centerX = this.cellBuffer[0] * 10 + 5;
				final int centerY = this.cellBuffer[1] * 10 + 5;
				final int direction = GameState.directionOf(centerX, centerY, idleUnit.tileX, idleUnit.tileY);
				final int[] path = SquadController.world.findPath(centerX, centerY, 0, direction, 48, null);
				// A null path leaves the unit's current orders and gatherType unchanged.
				if (path != null)
				{
					idleUnit.reset();
					idleUnit.move(path[0], path[1]);
					idleUnit.gatherType = targetType;
				}
			}
		}
	}
	
	//counts queued and in-production entries of the given kind
	public int countAvailable(final int level)
	{
		int count = 0;
		// Level 0 counts queued entries above level 0 and level 1 counts queued level 0 entries;
		// only even indices hold levels.
		for (int index = 0; index < this.queuedUnits.length; index += 2)
		{
			if ((level == 0 && this.queuedUnits[index] != 0) || (level == 1 && this.queuedUnits[index] == 0))
			{
				++count;
			}
		}
		for (int index = 0; index < SquadController.buildings.length; ++index)
		{
			if (SquadController.buildings[index] != null)
			{
				if (SquadController.buildings[index].ownerId == this.playerId)
				{
					final int[] productionQueue = SquadController.buildings[index].productionQueue;
					if (productionQueue != null)
					{
						for (int n = 0; n < productionQueue.length; n += 2)
						{
							// Production queues are (item, count) pairs; only items whose
							// queueItems column 1 is 1 are counted, split by role, and each adds
							// its count.
							if (GameData.queueItems[productionQueue[n]][1] == 1)
							{
								final int roleId = GameData.queueItems[productionQueue[n]][4];
								if ((level == 0 && roleId != 0) || (level == 1 && roleId == 0))
								{
									count += productionQueue[n + 1];
								}
							}
						}
					}
				}
			}
		}
		return count;
	}
	
	//checks every step-th entry for the value
	public static boolean containsValue(final int[] list, final int value, final int step)
	{
		// Stepping by 2 checks only the level slots of the pair queues.
		for (int i = 0; i < list.length; i += step)
		{
			if (list[i] == value)
			{
				return true;
			}
		}
		return false;
	}
	
	//own, living unit that can harvest and is usable in the current mode
	private boolean isActiveUnit(final Unit unit)
	{
		return unit.ownerId == this.playerId && unit.isAlive() && unit.canHarvest() && (!unit.saved || this.mode == 0);
	}
	
	//moves the squad towards the target or the most threatened cell
	public void moveSquad()
	{
		engage:
		{
			// While a squad order is running, the squad first attacks any enemy within 2 of the
			// world target unit, otherwise closes in on the target, and without a target the order
			// ends once the rally cell's threat falls to zero.
			if (this.rallyRow != -1)
			{
				if (SquadController.world.targetUnit != null)
				{
					GameUnit nearestEnemy = SquadController.world.targetUnit.findNearestEnemyOf(this.playerId);
					if (nearestEnemy != null && nearestEnemy.distanceTo(SquadController.world.targetUnit) <= 2)
					{
						for (int index = 0; index < SquadController.units.length; ++index)
						{
							final Unit calledUnit = SquadController.units[index];
							if (calledUnit != null && this.isActiveUnit(calledUnit))
							{
								// Only units in state 0 with no target receive the order, so units
								// already busy keep theirs.
								if (calledUnit.state == 0)
								{
									if (calledUnit.target == null)
									{
										calledUnit.attackTarget(nearestEnemy, true);
									}
								}
							}
						}
						// After the attack order the closing-in loop is skipped.
						break engage;
					}
					for (int index = 0; index < SquadController.units.length; ++index)
					{
						final Unit calledUnit = SquadController.units[index];
						if (calledUnit != null && this.isActiveUnit(calledUnit))
						{
							if (calledUnit.state == 0)
							{
								if (calledUnit.target == null)
								{
									if (calledUnit.distanceTo(SquadController.world.targetUnit) > 1)
									{
										final int[] point = SquadController.world.findApproachPoint(calledUnit, SquadController.world.targetUnit, true);
										calledUnit.move(point[0], point[1]);
									}
								}
							}
						}
					}
				}
				else
				{
					if (this.threatMap[this.rallyRow * this.gridCols + this.rallyCol] == 0)
					{
						this.rallyRow = -1;
						this.rallyCol = -1;
					}
				}
			}
		}
		// A running order blocks choosing a new target until onTargetLost or the threat check
		// clears the rally cell.
		if (this.rallyRow != -1)
		{
			return;
		}
		this.findMostThreatenedCell(this.targetCell);
		int requiredSquadSize = 0;
		int tileY = 0;
		int tileX = 0;
		if (SquadController.world.targetUnit != null)
		{
			// A world target unit overrides the cell found above with its own cell, but the squad
			// size still uses that cell's threat, which is -1 when no cell was threatened, giving
			// a size of 1.
			tileY = SquadController.world.targetUnit.tileX / 10;
			tileX = SquadController.world.targetUnit.tileY / 10;
			this.targetCell[0] = tileY;
			this.targetCell[1] = tileX;
			// Half the threat with a floor of 1, capped by the phase: a threat of 7 asks for 3
			// units.
			requiredSquadSize = Math.min(GameData.maxGroupSize[this.phase], Math.max(1, this.targetCell[2] / 2));
		}
		else
		{
			if (this.targetCell[0] == -1)
			{
				return;
			}
			tileY = this.targetCell[0];
			tileX = this.targetCell[1];
			requiredSquadSize = Math.min(GameData.maxGroupSize[this.phase], Math.max(1, this.targetCell[2] / 2));
		}
		int assaultUnits = 0;
		for (int index = 0; index < SquadController.units.length; ++index)
		{
			if (SquadController.units[index] != null && this.isActiveUnit(SquadController.units[index]))
			{
				++assaultUnits;
			}
		}
		boolean shouldEngage = false;
		if (this.aggressive)
		{
			// Units already queued or in production count toward the squad, so only the rest are
			// queued.
			int shortfall = requiredSquadSize - (assaultUnits + this.countAvailable(0));
			if (shortfall > 0)
			{
				for (int n = 0; n < shortfall; ++n)
				{
					// Each missing unit takes a weighted random pick over unitWeights for the
					// current phase, and index i queues unit level i + 1.
					int totalWeight = GameState2.randomUpTo(100);
					int cumulativeWeight = 0;
					for (int index = 0; index < GameData.unitWeights.length; ++index)
					{
						cumulativeWeight += GameData.unitWeights[index][this.phase];
						if (totalWeight < cumulativeWeight)
						{
							this.queueUnit(1 + index, false);
							break;
						}
					}
				}
			}
			// An aggressive squad waits until it has the full size; a passive one only waits when
			// it has no units at all.
			shouldEngage = (assaultUnits < requiredSquadSize);
		}
		else
		{
			shouldEngage = (assaultUnits == 0);
		}
		if (this.mode != 2 && !shouldEngage)
		{
			for (int index = 0; index < SquadController.units.length; ++index)
			{
				if (SquadController.units[index] != null)
				{
					if (this.isActiveUnit(SquadController.units[index]))
					{
						SquadController.units[index].selected = true;
					}
				}
			}
			// Every active unit is selected and ordered to the center tile of the target cell; the
			// rally cell is recorded only when a path was found.
			final int rallyPointX = this.targetCell[0] * 10 + 5;
			final int rallyPointY = this.targetCell[1] * 10 + 5;
			final int[] path = SquadController.world.findPath(rallyPointX, rallyPointY, 0, -1, 99, null);
			if (path != null)
			{
				for (int index = 0; index < SquadController.units.length; ++index)
				{
					if (SquadController.units[index] != null)
					{
						if (SquadController.units[index].selected && SquadController.units[index].ownerId == this.playerId)
						{
							SquadController.units[index].commandTo(path[0], path[1], false);
						}
					}
				}
				this.rallyCol = tileY;
				this.rallyRow = tileX;
			}
			// Called for this player whether or not a path was found.
			SquadController.world.selectFaction(false, this.playerId);
		}
	}
	
	//queues a building level unless it is already queued
	public void queueBuilding(final int buildingLevel, final boolean priority)
	{
		// Duplicates are dropped, so the ensureMinimum methods can call this on every heavy update
		// without stacking entries.
		if (SquadController.containsValue(this.queuedBuildings, buildingLevel, 2))
		{
			return;
		}
		this.queuedBuildings = GameState2.concatArrays(this.queuedBuildings, new int[] { buildingLevel, 0 }, priority);
	}
	
	//returns a ready building of the type, queueing one when none exists
	public Building getBuilding(final int buildingType)
	{
		// Only a building whose state is not 0 is returned; one in state 0 yields null without
		// queueing another.
		final Building building = (Building)SquadController.world.findUnit(2, buildingType, this.playerId);
		if (building != null && building.state != 0)
		{
			return building;
		}
		if (building == null)
		{
			// A missing building is queued, with priority only for building type 0.
			this.queueBuilding(buildingType, buildingType == 0);
		}
		return null;
	}
	
	//finds the building level that offers the given item
	public int findBuildingGroup(final int itemId)
	{
		final int[][][] buildingRules = GameData.placementRules;
		// Returns the first building level whose rule list for this race contains the item, or -1.
		for (int n = 0; n < buildingRules.length; ++n)
		{
			if (buildingRules[n][this.raceIndex] != null)
			{
				for (int n2 = 0; n2 < buildingRules[n][this.raceIndex].length; ++n2)
				{
					if (buildingRules[n][this.raceIndex][n2] == itemId)
					{
						return n;
					}
				}
			}
		}
		return -1;
	}
	
	//true when a target unit exists that isn't allied to this player
	private boolean isTargetHostile()
	{
		return SquadController.world.targetUnit != null && !SquadController.world.targetUnit.isAlliedTo(this.playerId);
	}
	
	//queues type 2 while there are fewer than the phase requires
	public void ensureMinimumTwo()
	{
		// Skipped while the target is hostile, as are the type 7 and market checks below.
		if (SquadController.world.countUnits(2, 2, this.playerId) < GameData.minType2Count[this.phase] && !this.isTargetHostile())
		{
			this.queueBuilding(2, false);
		}
	}
	
	//queues type 7 while there are fewer than the phase requires
	public void ensureMinimumSeven()
	{
		if (SquadController.world.countUnits(2, 7, this.playerId) < GameData.minType7Count[this.phase] && !this.isTargetHostile())
		{
			this.queueBuilding(7, false);
		}
	}
	
	//queues a market once, and balances resources while it exists
	public void queueExtras()
	{
		// hasMarket is set by onBuildingFinished, so until then the search for an existing
		// building 6 keeps a second one from being queued.
		if (this.phase >= 1 && !this.hasMarket && !this.isTargetHostile() && SquadController.world.findUnit(2, 6, this.playerId) == null)
		{
			this.queueBuilding(6, false);
		}
		if (this.hasMarket)
		{
			this.balanceResources();
		}
	}
	
	//tries to place the first queued building
	public void buildNextBuilding()
	{
		// Only the head entry is tried; if any check fails it stays in place and blocks the rest
		// until a later heavy update.
		if (this.queuedBuildings.length == 0)
		{
			return;
		}
		final int buildingLevel = this.queuedBuildings[0];
		final int itemId = GameData.unitTypes[this.raceIndex][buildingLevel];
		boolean skip = false;
		// The cost is added to demand once, the first time this entry reaches the head, so
		// gatherers are sent for it.
		if (this.queuedBuildings[1] == 0)
		{
			this.queuedBuildings[1] = 1;
			this.addResources(GameData.queueItemCosts[itemId]);
		}
		skip = !SquadController.world.canAfford(this.playerId, GameData.queueItemCosts[itemId]);
		if (!skip)
		{
			// Items whose queueItems column 2 is nonzero also need a usable building 0.
			skip = (GameData.queueItems[itemId][2] != 0 && this.getBuilding(0) == null);
		}
		if (!skip)
		{
			skip = this.reserveSlots(GameData.queueItems[itemId][0]);
		}
		if (!skip)
		{
			// Placement is searched around the base with a range of 500, passing the player and
			// level.
			final int[] path = SquadController.world.findPath(this.targetY, this.targetX, 3, -1, 500, new int[] { this.playerId, buildingLevel });
			if (path != null)
			{
				final int row = path[0];
				final int col = path[1];
				final Building building = SquadController.world.spawnBuilding(buildingLevel, this.playerId, row, col, true);
				if (building != null)
				{
					// A house counts as pending from placement until onBuildingFinished, so
					// trainNextUnit plans on its capacity.
					if (buildingLevel == 1)
					{
						++this.pendingHouses;
					}
					// The head pair is removed only once the building has been spawned.
					this.queuedBuildings = GameState2.copyFrom(this.queuedBuildings, 2, true);
				}
			}
		}
	}
	
	//tracks houses and the market
	public void onBuildingFinished(final Building building, final boolean flag)
	{
		// Only a finish with the flag set lowers the pending house count.
		if (flag && building.level == 1)
		{
			--this.pendingHouses;
		}
		if (building.level == 6)
		{
			this.hasMarket = true;
		}
	}
	
	//clears the market flag when the market is removed
	public void onBuildingLost(final Building building)
	{
		if (building.level == 6)
		{
			this.hasMarket = false;
		}
	}
	
	//queue a unit
	public void queueUnit(final int unitLevel, final boolean priority)
	{
		this.queuedUnits = GameState2.concatArrays(this.queuedUnits, new int[] { unitLevel, 0 }, priority);
	}
	
	//train the next unit
	public void trainNextUnit()
	{
		if (this.queuedUnits.length == 0)
		{
			return;
		}
		final int unitLevel = this.queuedUnits[0];
		final int itemId = GameData.buildOrder[this.raceIndex][unitLevel];
		// Without supply room the entry is left alone and its cost is not yet added to demand.
		boolean skip = !SquadController.world.hasSupplyRoom(this.playerId, GameData.unitStats[this.raceIndex][unitLevel][8], 35);
		if (!skip)
		{
			if (this.queuedUnits[1] == 0)
			{
				this.queuedUnits[1] = 1;
				this.addResources(GameData.queueItemCosts[itemId]);
			}
			skip = !SquadController.world.canAfford(this.playerId, GameData.queueItemCosts[itemId]);
		}
		if (!skip)
		{
			skip = this.reserveSlots(GameData.queueItems[itemId][0]);
		}
		Building building = null;
		if (!skip)
		{
			final int groupIndex = this.findBuildingGroup(itemId);
			building = this.getBuilding(groupIndex);
			skip = (building == null);
		}
		// Population 20 with cap 20 and one pending house gives 20 >= 25, which is false, so
		// training goes on; with no pending house a priority house is queued instead.
		if (!skip && SquadController.world.population[this.playerId] >= SquadController.world.populationCap[this.playerId] + this.pendingHouses * 5)
		{
			this.queueBuilding(1, true);
			skip = true;
		}
		// The head is removed only when the building accepts the item; a refusal leaves it for the
		// next try.
		if (!skip && building.queueItem(itemId))
		{
			this.queuedUnits = GameState2.copyFrom(this.queuedUnits, 2, true);
		}
	}
	
	//drops the rally point when no active units remain
	public void onTargetLost(final GameUnit lostTarget)
	{
		int squadSize = 0;
		for (int index = 0; index < SquadController.units.length; ++index)
		{
			if (SquadController.units[index] != null && this.isActiveUnit(SquadController.units[index]))
			{
				++squadSize;
			}
		}
		// The rally cell stays while any active unit remains, so moveSquad keeps working on the
		// same order.
		if (squadSize == 0)
		{
			this.rallyRow = -1;
			this.rallyCol = -1;
		}
	}
	
	//restores flags
	public void restoreFlags(final byte[] flags)
	{
		this.setMode(flags[0]);
		this.setAggressive(flags[1] == 1);
	}
	
	//changes mode
	public void setMode(final int newMode)
	{
		this.mode = newMode;
	}
	
	//sets aggressive
	public void setAggressive(final boolean value)
	{
		this.aggressive = value;
	}
	
	//saves the AI state
	public void save(final DataOutputStream stream) throws IOException
	{
		// Field order and widths here must match load exactly; rallyRow and rallyCol are single
		// signed bytes, so -1 survives the trip.
		stream.writeByte(this.phase);
		stream.writeInt(this.phaseTimer);
		stream.writeByte(this.mode);
		stream.writeBoolean(this.aggressive);
		stream.writeByte(this.rallyRow);
		stream.writeByte(this.rallyCol);
		GameState2.writeIntArray(stream, this.resources);
		GameState2.writeNullableIntArray(stream, this.queuedBuildings);
		GameState2.writeNullableIntArray(stream, this.queuedUnits);
		stream.writeByte(this.pendingHouses);
	}
	
	//loads the AI state
	public void load(final DataInputStream stream) throws IOException
	{
		// init rebuilds the grids and base, then the saved fields override what it set, including
		// the phase and timer from setPhase.
		this.init();
		this.phase = stream.readByte();
		this.phaseTimer = stream.readInt();
		this.mode = stream.readByte();
		this.aggressive = stream.readBoolean();
		this.rallyRow = stream.readByte();
		this.rallyCol = stream.readByte();
		// Read into the array created by the constructor, so it keeps its length of 3.
		GameState2.readIntArray(stream, this.resources);
		this.queuedBuildings = GameState2.readNullableIntArray(stream);
		this.queuedUnits = GameState2.readNullableIntArray(stream);
		this.pendingHouses = stream.readByte();
	}
	
	//paints a debug grid over the map
	public void paint(final Graphics graphics, final int mode, final int posX, final int posY)
	{
		// Each tile is drawn as 4 pixels, so a 10 tile cell is 40 pixels square, and the map is
		// centered in the buffer.
		final int mapPixelWidth = SquadController.world.mapWidth * 4;
		final int mapPixelHeight = SquadController.world.mapHeight * 4;
		final int offsetX = (GameApp.bufferWidth - mapPixelWidth) / 2;
		final int offsetY = (GameApp.bufferHeight - mapPixelHeight) / 2;
		final int cellSize = 40;
		graphics.setColor(16777215);
		graphics.drawRect(offsetX, offsetY, mapPixelWidth, mapPixelHeight);
		graphics.setClip(offsetX, offsetY, mapPixelWidth, mapPixelHeight);
		for (int row = 0; row < this.gridRows; ++row)
		{
			for (int col = 0; col < this.gridCols; ++col)
			{
				final int cellX = offsetX + cellSize * col;
				final int cellY = offsetY + cellSize * row;
				// The cell containing tile (posX, posY) is drawn in a second colour.
				if (col == posX / 10 && row == posY / 10)
				{
					graphics.setColor(16711680);
				}
				else
				{
					graphics.setColor(16777215);
				}
				graphics.drawRect(cellX, cellY, cellSize, cellSize);
			}
		}
		// The clip is reset before text is drawn, so labels may extend past the map edge.
		graphics.setClip(0, 0, GameApp.bufferWidth, GameApp.bufferHeight);
		// Mode 2 labels each cell with its threat, mode 3 with its three resource counts; other
		// modes draw only the grid.
		if (mode == 2)
		{
			for (int row = 0; row < this.gridRows; ++row)
			{
				for (int col = 0; col < this.gridCols; ++col)
				{
					final byte threatValue = this.threatMap[row * this.gridCols + col];
					MenuController.screenPanel.drawString(graphics, "" + threatValue, offsetX + cellSize * col + 2, offsetY + cellSize * row + 2, 20);
				}
			}
		}
		else if (mode == 3)
		{
			for (int row = 0; row < this.gridRows; ++row)
			{
				for (int col = 0; col < this.gridCols; ++col)
				{
					final byte resource0 = this.resourceMap[row * this.gridCols + col][0];
					final byte resource1 = this.resourceMap[row * this.gridCols + col][1];
					final byte resource2 = this.resourceMap[row * this.gridCols + col][2];
					MenuController.screenPanel.drawString(graphics, "" + resource0 + "," + resource1 + "," + resource2, offsetX + cellSize * col + 2, offsetY + cellSize * row + 2, 20);
				}
			}
		}
	}
}
