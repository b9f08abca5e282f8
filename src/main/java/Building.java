/*
 * Buildings as game units: each is created with an owner, placed on the map as a footprint of
 * tiles, built up over several updates and then finished, after which it works through a
 * production queue, fires on enemies, and finally becomes a ruin before it leaves the world. The
 * update method drives a small state machine, with state 0 for under construction, 1 for idle, 2
 * for producing and 3 for ruin. It calls place, finish, produceNext, onDeath and removeFromWorld
 * at the matching transitions. Shared sprite tables are static and must be filled by loadSprites
 * before any building is drawn.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

class Building extends GameUnit
{
    /**
     * Only reset when an attack lands in chase; it is never drawn here.
     */
    private AnimationPlayer pathing;
    private AnimationPlayer animation;
    /**
     * One looping marker per side, indexed by the side passed to drawBuilding.
     */
    static public AnimationPlayer[] playerMarkers = new AnimationPlayer[3];
    /**
     * Construction-stage tiles; drawBuilding picks one as footprint sprite value minus one, plus
     * two once that tile's build threshold is reached.
     */
    static public AnimationPlayer[] levelSprites = new AnimationPlayer[4];
    /**
     * Indexed [side][level][upgrade frame]; the outer two levels are allocated by loadSprites and
     * the frames by loadSpritesFor.
     */
    static public AnimationPlayer[][][] sprites;
    static public AnimationPlayer castleSprite;
    public int trainTime;
    public int trainProgress;
    private boolean moving;
    private int ruinTimer;
    public int upgradeLevel;
    public int[] rallyPoint = new int[2];
    /**
     * Flat list of (queue item index, count) pairs; pair 0 is the item in progress.
     */
    public int[] productionQueue;
    public int buildProgress;
    private int auxCounter;
    private int auxTimer;
    /**
     * Largest footprint tile coordinates seen in place, as {x, y}.
     */
    public int[] maxExtent = new int[2];

    /**
     * Needs loadSprites to have run first, because it writes into the sprites arrays allocated
     * there. For each side, entry [0] of the sprite info is a resource id, with -1 meaning that
     * side has no sprite for this level, and entry [1] is the frame count. Each frame gets its own
     * player looping that sequence.
     */
    static public void loadSpritesFor(int level)
    {
        for (int side = 0; side < GameData.buildingSpriteInfo.length; side++) {
            if (GameData.buildingSpriteInfo[side][level][0] == -1) {
                continue;
            }

            DatContainer.ensureLoaded(GameData.buildingSpriteInfo[side][level][0], 0);
            int count = GameData.buildingSpriteInfo[side][level][1];
            sprites[side][level] = new AnimationPlayer[count];
            for (int frame = 0; frame < count; frame++) {
                sprites[side][level][frame] = new AnimationPlayer(GameData.buildingSpriteInfo[side][level][0], 0);
                sprites[side][level][frame].playSequenceLoop(frame, true);
            }
        }
    }

    static public void loadSprites()
    {
        // Only the outer two levels are created here; frames stay null until loadSpritesFor is
        // called for a level.
        sprites = new AnimationPlayer[GameData.buildingSpriteInfo.length][][];

        for (int i = 0; i < sprites.length; i++) {
            sprites[i] = new AnimationPlayer[GameData.buildingSpriteInfo[i].length][];
        }

        DatContainer.ensureLoaded(48, 0);
        castleSprite = new AnimationPlayer(48, 0);
        castleSprite.playSequenceLoop(0, true);
        DatContainer.ensureLoaded(29, 0);

        for (int i = 0; i < levelSprites.length; i++) {
            levelSprites[i] = new AnimationPlayer(29, 0);
            // Stage sprites do not loop, unlike the castle and markers.
            levelSprites[i].playSequenceLoop(i, false);
        }

        DatContainer.ensureLoaded(49, 0);

        for (int i = 0; i < playerMarkers.length; i++) {
            playerMarkers[i] = new AnimationPlayer(49, 0);
            playerMarkers[i].playSequenceLoop(i, true);
        }
    }

    static public void init()
    {
    }

    public Building()
    {
        super(2);
        group = 0;
    }

    /**
     * Level 11 is the castle throughout this class: it is left out of buildingCounts here and in
     * removeFromWorld, so the two stay paired.
     */
    static public Building create(int level, int ownerId)
    {
        Building building = new Building();
        building.level = level;
        building.ownerId = ownerId;
        building.group = GameState.factionSideOf(ownerId);
        building.productionQueue = new int[0];
        building.auxCounter = 0;
        building.auxTimer = 0;
        building.moving = false;
        if (building.level != 11) {
            GameState.buildingCounts[ownerId]++;
        }

        return building;
    }

    /**
     * Marks the footprint tiles as occupied and records key buildings as placed (state 1). It then
     * either leaves the building under construction (skipAnim true) or finishes it at once with
     * full health. With notify set it charges the build cost.
     */
    public void place(int x, int y, boolean notify, boolean skipAnim)
    {
        setTilePosition(x, y);
        int maxY = y;
        int maxX = x;
        int[] offsets = GameUnit.world.getFootprint(level);
        size = GameData.buildingSizes[level];

        for (int i = 0; i < offsets.length; i += 3) {
            int tileX = x + offsets[i + 0];
            int tileY = y + offsets[i + 1];
            GameUnit.world.setFlag(0, tileX, tileY, true);
            GameUnit.world.setFlag(2, tileX, tileY, true);
            // Larger buildings register in buildingGrid one tile in from their origin.
            if (size > 2) {
                GameState.buildingGrid[x + 1][y + 1] = this;
            } else {
                GameState.buildingGrid[x][y] = this;
            }

            maxY = Math.max(maxY, tileY);
            maxX = Math.max(maxX, tileX);
        }

        if (isOwnedBy(GameState.playerId) || level == 11) {
            // Bumps the tile counters for the local player's view; finish undoes this with
            // markTiles(false, true).
            markTiles(true, true);
        }

        maxExtent[1] = maxY;
        maxExtent[0] = maxX;
        rallyPoint[1] = y;
        // The default rally point is the tile spawnUnits uses as its spawn tile, so units only
        // walk to a rally point after it has been moved.
        rallyPoint[0] = x + size;
        setState(0);
        if (level != 11) {
            for (int i = 0; i < 3; i++) {
                if (level == GameData.keyBuildingTypes[i]) {
                    GameState.keyBuildingStates[ownerId][i] = 1;
                }
            }
        }

        // skipAnim true keeps the building in state 0, so update grows it 25 hit points per call
        // until finish(true) fires.
        if (!skipAnim) {
            finish(false);
        }

        if (notify) {
            if (ownerId == GameState.playerId) {
                GameUnit.world.queueSound(0, true);
            }

            GameUnit.world.subtractStats(ownerId, GameState.getCost(ownerId, 2, level));
        }
    }

    /**
     * With flag true every footprint tile gets flag 1 and its counter moves by +1 or -1. With flag
     * false the building's sight range is revealed (add true) or hidden around each footprint
     * tile.
     */
    public void markTiles(boolean add, boolean flag)
    {
        int[] offsets = GameUnit.world.getFootprint(level);

        for (int i = 0; i < offsets.length; i += 3) {
            int tileX = this.tileX + offsets[i + 0];
            int tileY = this.tileY + offsets[i + 1];
            if (flag) {
                GameUnit.world.setFlag(1, tileX, tileY, true);
                GameUnit.world.addCounter(tileX, tileY, add ? 1 : -1);
            } else {
                GameUnit.world.revealArea(tileX, tileY, getSightRange(), add);
            }
        }
    }

    /**
     * notify is true when construction completes during play, which adds a message and score. When
     * false (instant placement) health is set straight to the maximum.
     */
    public void finish(boolean notify)
    {
        if (isOwnedBy(GameState.playerId) || level == 11) {
            // Swaps the construction counter mark for the finished building's sight reveal.
            markTiles(false, true);
            markTiles(true, false);
        }

        thinkTimer = 60;
        buildProgress = getMaxHp();
        setState(1);
        if (notify) {
            if (ownerId == GameState.playerId) {
                GameUnit.world.queueMessage(StringUtil.replaceAll(ResourceLoader.getString(570360403), "%0s", getName()), tileX, tileY);
                GameUnit.world.addScore(getMaxHp() / 4, true, this);
            }
        } else {
            health = getMaxHp();
        }

        switch (level) {
            case 0:
                GameUnit.world.addGold(ownerId, 10);
                break;
            case 1:
                GameUnit.world.addGold(ownerId, 5);
                break;
            case 7:
                upgradeLevel = 0;
                break;
            // Level 8 falls through into the shared 9/10 handling after refreshing neighbours.
            case 8:
                if (notify) {
                    refreshNeighbours();
                }
            case 9:
            case 10:
                for (int i = 0; i < 3; i++) {
                    if (level == GameData.keyBuildingTypes[i]) {
                        // Key building state 2 means finished; lookupDamage gives a bonus once key
                        // slot 1 reaches it.
                        GameState.keyBuildingStates[ownerId][i] = 2;
                    }
                }

                if (notify) {
                    GameUnit.world.incrementUpgrade(ownerId);
                    if (ownerId == GameState.playerId) {
                        GameUnit.world.queueSound(0, true);
                    }
                }
        }

        if (level != 11) {
            if (ownerId == GameState.playerId) {
                GameState.localBuildingCounts[level]++;
                if (notify) {
                    GameState.buildingsCompleted++;
                }
            } else {
                // Buildings not owned by the local player report to their owner's AI.
                GameState.aiPlayers[ownerId].onBuildingFinished(this, notify);
            }
        }
    }

    /**
     * Returns build progress as a percentage, not a health value. For example buildProgress 150 of
     * a 300 maximum gives 50. A ruin returns 101, which drawBuilding's range checks skip, so only
     * the ruin animation in paint is drawn.
     */
    public int getMaxHealth()
    {
        return state == 3 ? 101 : 100 * buildProgress / getMaxHp();
    }

    /**
     * Below 100 percent the footprint is drawn as construction tiles. At exactly 100 the finished
     * sprite and owner marker are drawn, and nothing is drawn above 100.
     */
    static public void drawBuilding(Graphics g, int x, int y, int side, int level, int upgradeLevel, int buildPct)
    {
        if (buildPct < 100) {
            // footprint entries are (dx, dy, sprite) triples
            int[] offsets = GameUnit.world.getFootprint(level);
            for (int i = 0; i < offsets.length; i += 3) {
                int dx = offsets[i + 0];
                int dy = offsets[i + 1];
                int tile = offsets[i + 2];
                if (tile > 0) {

                    // Each footprint entry has its own threshold, so tiles switch to the later
                    // stage one by one as buildPct rises.
                    if (buildPct >= GameData.buildStageThresholds[i / 3]) {
                        tile += 2;
                    }
                    levelSprites[tile - 1].paintAt(g, x + GameState2.toScreenX(dx, dy), y + GameState2.toScreenY(dx, dy));
                }
            }
        } else if (buildPct <= 100) {
            if (level == 11) {
                castleSprite.paintAt(g, x, y);
            } else {
                // Clamps the upgrade frame to the last one available, e.g. upgradeLevel 3 with two
                // frames draws frame 1.
                int frame = sprites[side][level].length - 1 < upgradeLevel ? sprites[side][level].length - 1 : upgradeLevel;
                sprites[side][level][frame].paintAt(g, x, y);
            }

            if (side > -1) {
                // Upgraded buildings use the second marker offset pair when the table supplies
                // one.
                int offset = upgradeLevel != 0 && GameData.markerOffsets[side][level].length > 2 ? 2 : 0;
                byte markerX = GameData.markerOffsets[side][level][0 + offset];
                byte markerY = GameData.markerOffsets[side][level][1 + offset];
                playerMarkers[side].paintAt(g, x + markerX, y + markerY);
            }
        }
    }

    public void onAnimate(int elapsed)
    {
    }

    public void paint(Graphics g)
    {
        // Unexplored buildings are not drawn at all.
        if (!GameUnit.world.isExplored(tileX, tileY)) return;
        drawBuilding(g, screenPos[0], screenPos[1], group, level, GameUnit.world.getUpgradeLevel(ownerId), getMaxHealth());
        switch (state) {
            case 0:
                drawStatus(g);
                break;
            case 3:
                if (animation != null) {
                    int[] offsets = GameUnit.world.getFootprint(level);
                    for (int i = 0; i < offsets.length; i += 3) {
                        int tileX = offsets[i + 0];
                        int tileY = offsets[i + 1];
                        int px = screenPos[0] + GameState2.toScreenX(tileX, tileY);
                        int py = screenPos[1] + GameState2.toScreenY(tileX, tileY);
                        animation.paintAt(g, px, py);
                    }
                }
                break;
            default:
                drawProgress(g);
                drawStatus(g);
                break;
        }
    }

    /**
     * Units appear at the tile right of the building origin. If that tile is a building footprint
     * tile (flag 0), each unit is sent to an exit tile, falling back to a pathfinder search and
     * then to the spawn tile itself. A null from spawnUnit stops the loop early.
     */
    public void spawnUnits(int unitLevel, int count, boolean place)
    {
        int spawnY = tileY;
        int spawnX = tileX + size;
        // place true or an unmoved rally point means the units stay put.
        boolean sendToRally = !place && (spawnX != rallyPoint[0] || spawnY != rallyPoint[1]);
        Unit unit = null;

        for (int i = 0; i < count; i++) {
            unit = GameUnit.world.spawnUnit(unitLevel, ownerId, spawnX, spawnY, place);
            if (unit == null) {
                break;
            }

            if (GameUnit.world.hasFlag(0, spawnX, spawnY)) {
                int[] path = GameUnit.world.findExitTile(unit, this, true);
                if (path[0] == -1) {
                    path = GameUnit.world.findPath(spawnX, spawnY, 1, -1, 99, null);
                }

                if (path != null) {
                    unit.orderMove(path[0], path[1]);
                } else {
                    unit.orderMove(spawnX, spawnY);
                }
            }

            unit.awaitingRally = sendToRally;
        }

        if (sendToRally) {
            for (int i = 0; i < GameState.units.length; i++) {
                // Sends every flagged unit in the world to this rally point, not just those
                // spawned in this call, then clears the flag.
                if (GameState.units[i] != null && GameState.units[i].awaitingRally) {
                    GameState.units[i].commandTo(rallyPoint[0], rallyPoint[1], false);
                    GameState.units[i].awaitingRally = false;
                }
            }
        }

        // The message names the last unit spawned; nothing is announced if the first spawn failed.
        if (unit != null) {
            if (ownerId == GameState.playerId) {
                GameUnit.world.queueSound(0, true);
                GameUnit.world.addMessage(StringUtil.replaceAll(ResourceLoader.getString(570360296), "%0s", unit.getName()));
            }
        }
    }

    /**
     * Completes the whole head entry at once. Kind 1 spawns its count of units and kind 2 applies
     * a research level. It then removes the entry and awards score, a quarter of the time for unit
     * batches. For example trainTime 80 times 2 units gives 160 / 4 = 40.
     */
    public void produceNext()
    {
        int item = productionQueue[0];
        int amount = productionQueue[1];
        switch (GameData.queueItems[item][1]) {
            case 1:
                spawnUnits(GameData.queueItems[item][4], amount, false);
                break;
            case 2:
                int researchSlot = GameState2.lookupPair(GameData.researchBuildingTypes, level);
                int researchItem = GameState2.lookupPair(GameData.researchItems, item);
                GameUnit.world.setLevel(ownerId, researchSlot, researchItem);
        }

        consumeItem(0, amount);
        if (isOwnedBy(GameState.playerId)) {
            int time = trainTime * amount;
            if (GameData.queueItems[item][1] == 1) {
                time /= 4;
            }

            GameUnit.world.addScore(time, true, this);
        }
    }

    static public void advanceMarkers(int elapsed)
    {
        for (int i = 0; i < playerMarkers.length; i++) {
            playerMarkers[i].advance(elapsed);
        }
    }

	/**
	 * Repairs in steps: when regenTimer runs out, 50 hit points are added and the timer is rearmed
	 * to 40 ticks while still below maximum. Each step also starts a 50-tick shake.
	 */
	public void tickTimers()
    {
        int maxHp = getMaxHp();
        if ((state == 1 || state == 2) && regenTimer > 0) {
            regenTimer--;
            if (regenTimer <= 0) {
                health = Math.min(maxHp, health + 50);
                shakeTimer = 50;
                if (health < maxHp) {
                    regenTimer = 40;
                }
            }
        }

        if (shakeTimer > 0) {
            shakeTimer--;
        }
    }

    /**
     * Loads the head item's time from column 5 of its queue item row; returns false on a null or
     * empty queue so the caller stays idle.
     */
    public boolean startNextTask()
    {
        if (productionQueue == null || productionQueue.length <= 0) {
            return false;
        } else {
            trainProgress = 0;
            trainTime = GameData.queueItems[productionQueue[0]][5];
            return true;
        }
    }

    public void update(int elapsed)
    {
        if (cooldown > 0) {
            cooldown--;
        }

        if (actionTimer > 0) {
            actionTimer--;
        }

        switch (state) {
            case 0:
                int maxHp = getMaxHp();
                // Construction adds 25 per update, so a 300 hit point building needs 12 updates to
                // reach finish(true).
                buildProgress += 25;
                health += 25;
                if (buildProgress >= maxHp) {
                    health = Math.min(health, maxHp);
                    buildProgress = maxHp;
                    finish(true);
                }
                break;
            case 1:
                // Level 7 pays out a stat each time its cooldown expires; upgradeLevel chooses
                // which stat and amount.
                if (level == 7 && cooldown == 0) {
                    if (upgradeLevel == 0) {
                        GameUnit.world.addStat(ownerId, 0, 14);
                    } else {
                        GameUnit.world.addStat(ownerId, 2, 10);
                    }

                    refreshCooldown();
                }

                if (level == 11) {
                    GameUnit.world.refreshOwnership(this);
                }

                if (startNextTask()) {
                    setState(2);
                }

                act(elapsed);
                break;
            case 2:
                // Post-increment means the item completes on the update after progress reaches
                // trainTime. With trainTime 3, progress values 0 to 3 are compared, and the fourth
                // update produces.
                if (trainProgress++ >= trainTime) {
                    produceNext();
                    if (!startNextTask()) {
                        setState(1);
                    }
                }

                act(elapsed);
                break;
            case 3:
                if (animation != null) {
                    animation.advance(elapsed);
                }

                ruinTimer -= elapsed;
                // onDeath sets ruinTimer to 0, so the first state 3 update with a positive elapsed
                // removes the building.
                if (ruinTimer < 0) {
                    removeFromWorld();
                }
        }

        tickTimers();
    }

    public void setState(int newState)
    {
        super.setState(newState);
    }

    /**
     * Scans for an enemy only once every 61 calls, counting thinkTimer down from 60. A candidate
     * is taken only if it is within sight range.
     */
    public void findTarget(boolean immediate)
    {
        if (thinkTimer > 0) {
            thinkTimer--;
        } else {
            thinkTimer = 60;
            GameUnit candidate = findNearestEnemy();
            if (candidate != null && canReach(candidate, getSightRange())) {
                target = candidate;
                targetTile[0] = candidate.tileX;
                targetTile[1] = candidate.tileY;
            }
        }
    }

    public void chase()
    {
        // During cooldown nothing happens. An unreachable or dead target is dropped through reset
        // so findTarget runs next time.
        if (cooldown > 0) {
        } else if (target.isAlive() && canReach(target, getSightRange())) {
            moving = true;
            if (pathing != null) {
                pathing.reset();
            }

            refreshCooldown();
            target.takeDamage(this, getDamage());
            playSound();
        } else {
            reset();
        }
    }

    public void act(int elapsed)
    {
        if (hasDamage()) {
            if (target != null) {
                chase();
            } else {
                findTarget(true);
            }
        }

        onAnimate(elapsed);
    }

    /**
     * Unit items (kinds other than 2 and 3) first need supply room for their food cost from column
     * 8 of the unit stats. A matching kind 1 entry grows by one unless it is at the cap in column
     * 9, in which case the search moves on and a new pair is appended. Kinds 2 and 3 are always
     * appended as new pairs. Costs are subtracted before the queue changes, and false is returned
     * only when supply is short.
     */
    public boolean queueItem(int queueIndex)
    {
        int[] costs = GameData.queueItemCosts[queueIndex];
        int kind = GameData.queueItems[queueIndex][1];
        if (kind != 3 && kind != 2) {
            int unitLevel = GameData.queueItems[queueIndex][4];
            if (GameUnit.world.hasSupplyRoom(ownerId, GameData.unitStats[group][unitLevel][8], GameUnit.world.getSupplyLimit(ownerId))) {
                GameUnit.world.subtractStats(ownerId, costs);
                GameUnit.world.addFood(ownerId, GameData.unitStats[group][unitLevel][8]);
                boolean found = false;
                for (int i = 0; i < productionQueue.length; i += 2) {
                    if (productionQueue[i] == queueIndex) {
                        if (kind == 1) {
                            int queued = productionQueue[i + 1];
                            if (queued == GameData.unitStats[group][unitLevel][9]) {
                                continue;
                            }

                            productionQueue[i + 1]++;
                        }

                        found = true;
                        break;
                    }
                }

                if (!found) {
                    productionQueue = GameState2.concatArrays(productionQueue, new int[]{queueIndex, 1}, false);
                }
            } else {
                if (isOwnedBy(GameState.playerId)) {
                    GameUnit.world.addMessageId(570360347);
                }
                return false;
            }
        } else {
            GameUnit.world.subtractStats(ownerId, costs);
            productionQueue = GameState2.concatArrays(productionQueue, new int[]{queueIndex, 1}, false);
        }

        // A single pair with count 1 means this request made the queue non-empty, so production
        // starts immediately.
        if (productionQueue.length == 2 && productionQueue[1] == 1) {
            if (startNextTask()) {
                setState(2);
            }
        }

        return true;
    }

    public int getHeight()
    {
        // The castle always uses the height column for faction 0.
        return heightOf(level == 11 ? 0 : group, level);
    }

    static public int heightOf(int faction, int level)
    {
        return GameData.buildingHeights[level][faction];
    }

    public String getName()
    {
        return typeName(group, level);
    }

    static public String typeName(int side, int level)
    {
        return level == 11 ? ResourceLoader.getString(570360391) : ResourceLoader.getString(GameData.buildingNameIds[side][level]);
    }

    public int getMaxHp()
    {
        return lookupMaxHp(ownerId, level);
    }

    static public int lookupMaxHp(int ownerId, int level)
    {
        int side = GameState.factionSideOf(ownerId);
        return level == 11 ? GameData.castleStats[0] : GameData.buildingStats[side][level][0];
    }

    public int getSightRange()
    {
        return level == 11 ? GameData.castleStats[3] : GameData.buildingStats[group][level][3];
    }

    public int computeCooldown()
    {
        return level == 11 ? GameData.castleStats[2] : GameData.buildingStats[group][level][2];
    }

    public int getDamage()
    {
        return lookupDamage(ownerId, level);
    }

    /**
     * Once key slot 1 is finished for the owner, damage rises by 20 percent with integer division.
     * For example 15 * 120 / 100 = 18.
     */
    static public int lookupDamage(int ownerId, int level)
    {
        int side = GameState.factionSideOf(ownerId);
        int result;
        if (level == 11) {
            result = GameData.castleStats[1];
        } else {
            result = GameData.buildingStats[side][level][1];
            if (GameState.keyBuildingStates[ownerId][1] == 2) {
                result = result * 120 / 100;
            }
        }

        return result;
    }

    public void drawProgress(Graphics g)
    {
        if (isOwnedBy(GameState.playerId) && state == 2) {
            // trainTime is taken from the head queue item by startNextTask before state 2 is
            // entered.
            int percent = 100 * trainProgress / trainTime;
            drawHealthBar(g, screenPos[0], screenPos[1] - getHeight() + 2 + 3, percent, -1776689094, selected);
        }
    }

    public int getTargetClass()
    {
        return 3;
    }

    public boolean isAlive()
    {
        return state != 3;
    }

    public boolean isBusy()
    {
        return state == 1 || state == 2;
    }

    /**
     * Removes a whole pair when amount equals its count, dropping to idle if it was the head.
     * Otherwise the count is reduced. An open queue panel for this building is refreshed, or
     * closed when the queue is now empty.
     */
    public void consumeItem(int index, int amount)
    {
        if (productionQueue[2 * index + 1] == amount) {
            productionQueue = GameState2.removeAt(productionQueue, 2 * index, 2 * index + 1);
            if (index == 0) {
                setState(1);
            }
        } else {
            productionQueue[2 * index + 1] -= amount;
        }

        if (GameState.panelOpen) {
            if (GameState.queuePanelOpen) {
                if (this == GameState.selectedObject) {
                    if (productionQueue.length != 0) {
                        GameUnit.world.updateDetail();
                    } else {
                        GameState.queuePanelOpen = false;
                        GameUnit.world.reselectUnit();
                    }
                }
            }
        }
    }

    /**
     * Gives back the food reserved for queued units and reduces research counts for queued
     * research; spent costs are not returned here.
     */
    public void refundQueue()
    {
        for (int i = 0; i < productionQueue.length; i += 2) {
            int item = productionQueue[i];
            int count = productionQueue[i + 1];
            switch (GameData.queueItems[item][1]) {
                case 1:
                    int unitLevel = GameData.queueItems[item][4];
                    GameUnit.world.addFood(this.ownerId, -GameData.unitStats[group][unitLevel][8] * count);
                    break;
                case 2:
                    int researchSlot = GameState2.lookupPair(GameData.researchBuildingTypes, level);
                    GameState.researchCounts[this.ownerId][researchSlot]--;
            }
        }
    }

    public void onDeath()
    {
        refundQueue();
        if (isOwnedBy(GameState.playerId)) {
            if (this == GameState.selectedObject) {
                GameUnit.world.clearSelection();
            }
        } else {
            GameState.aiPlayers[ownerId].onBuildingLost(this);
        }

        for (int i = 0; i < 3; i++) {
            if (level == GameData.keyBuildingTypes[i]) {
                // Key building slots go to 0 if lost while under construction and 3 if lost after
                // being finished.
                GameState.keyBuildingStates[ownerId][i] = state == 0 ? (byte)0 : (byte)3;
            }
        }

        GameUnit.world.queueSound(0, true);
        ruinTimer = 0;
        setState(3);
        if (level == 0 || level == 1) {
            GameUnit.world.recomputeGold(ownerId);
        }
    }

    /**
     * Undoes place and create. The local player's building clears its counter mark if unfinished,
     * or its sight reveal if finished, matching what finish swapped. Enemy-faction losses count
     * toward enemyBuildingsDestroyed.
     */
    public void removeFromWorld()
    {
        if (level != 11) {
            GameState.buildingCounts[ownerId]--;
        }

        if (isOwnedBy(GameState.playerId)) {
            GameState.localBuildingCounts[level]--;
            GameState.buildingsLost++;
            GameUnit.world.updateSlot(tileX, tileY, null);
            markTiles(false, buildProgress < getMaxHp());
        } else {
            int faction = GameState.factionOf(ownerId);
            if (faction != GameState.factionOf(GameState.playerId)) {
                GameState.enemyBuildingsDestroyed++;
            }
        }

        int[] offsets = GameUnit.world.getFootprint(level);
        for (int i = 0; i < offsets.length; i += 3) {
            int px = tileX + offsets[i + 0];
            int py = tileY + offsets[i + 1];
            GameUnit.world.setFlag(0, px, py, false);
            GameUnit.world.setFlag(2, px, py, false);
        }

        super.removeFromWorld();
        GameUnit.world.centerCursor();
    }

    /**
     * Only runs for the local player's buildings, and applies or withdraws the sight reveal of
     * every building with a different owner.
     */
    private void updateNeighbours(boolean flag)
    {
        if (ownerId == GameState.playerId) {
            for (int i = 0; i < GameState.buildings.length; i++) {
                Building building = GameState.buildings[i];
                if (building != null && building.ownerId != ownerId) {
                    building.markTiles(flag, false);
                }
            }
        }
    }

    public void refreshNeighbours()
    {
        updateNeighbours(true);
        updateNeighbours(false);
    }

    /**
     * Field order here must stay in step with load; an IOException ends writing silently.
     */
    public void save(DataOutputStream out)
    {
        try {
            out.writeInt(serial);
            out.writeByte(group);
            out.writeShort(health);
            GameState2.writeUnit(out, target);
            out.writeInt(trainTime);
            out.writeInt(trainProgress);
            out.writeBoolean(moving);
            out.writeShort(ruinTimer);
            out.writeInt(upgradeLevel);
            GameState2.writeIntArray(out, rallyPoint);
            GameState2.writeNullableIntArray(out, productionQueue);
            out.writeInt(buildProgress);
        } catch (IOException e) {
        }
    }

    /**
     * Reads fields in the stream order written by save; an IOException stops reading and leaves
     * the remaining fields unchanged.
     */
    public void load(DataInputStream input)
    {
        try {
            serial = input.readInt();
            group = input.readByte();
            health = input.readShort();
            flags = GameState2.readIntValue(input);
            trainTime = input.readInt();
            trainProgress = input.readInt();
            moving = input.readBoolean();
            ruinTimer = input.readShort();
            upgradeLevel = input.readInt();
            GameState2.readIntArray(input, rallyPoint);
            productionQueue = GameState2.readNullableIntArray(input);
            buildProgress = input.readInt();
        } catch (IOException e) {
        }
    }
}
