/*
 * Runs a controllable unit that walks tile paths, attacks, gathers resources, regenerates health
 * and writes itself to a stream and reads itself back. create() builds a unit and adds it to the
 * GameState tallies, and update() runs a state machine each frame (0 idle and looking for work, 1
 * walking, 2 attacking or gathering, 3 dead) before calling regen(). A trip starts in move():
 * buildPath splits it into waypoints, popWaypoint runs A* to the next one, setPath installs that
 * route, update steers toward each tile centre, and followPath steps the index and pops the next
 * waypoint. World flag 0 marks occupied tiles, and lastTile records the one this unit holds;
 * orderMove, stop, setPath and removeFromWorld keep the two in step. save and load must write and
 * read the fields in the same order.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Controllable unit: path movement, attacking, gathering and save/load.
 */
class Unit extends GameUnit {
    /**
     * Built in create() from the sprite id for this side and level; update advances it every frame
     * and updateAnimation picks its sequence, so it must be set before setState is first called.
     */
    private AnimationPlayer sprite;
    /**
     * Plain flag that save and load carry along; the constructor starts it false.
     */
    public boolean saved;

    /**
     * Per-frame step in fixed point, set by aimAt and zeroed by stop; update also uses its sign to
     * tell when the unit has reached or passed a tile centre.
     */
    public int dirX, dirY;
    /**
     * Index of the next (x, y) pair in path; followPath reads path[2 * pathIndex] and path[2 *
     * pathIndex + 1].
     */
    private int pathIndex;
    /**
     * Last tile of the current path, which followPath re-commands toward when a step on the route
     * turns unwalkable.
     */
    protected int finalX, finalY;
    /**
     * Set by commandTo only for ordered moves onto an empty tile, and cleared again by stop.
     */
    protected boolean moveOrdered;

    /**
     * Flat array of tile pairs x0, y0, x1, y1 and so on; it is null when the unit has no route.
     */
    private int[] path;
    /**
     * Tile the unit is heading toward at the moment; update converts it to a fixed-point centre
     * every frame.
     */
    protected int targetX, targetY;
    /**
     * Queue of int[2] tiles filled by buildPath; popWaypoint takes the head, and followPath pops
     * the next one when a path runs out.
     */
    private Vector waypoints;

    /**
     * Resource type the unit keeps gathering, or -1 for none; think uses it to look for another
     * resource of the same type.
     */
    public int gatherType;
    /**
     * Tile whose flag 0 this unit holds, or -1, -1 when it holds none; isBlocked ignores the flag
     * on this tile.
     */
    public int[] lastTile;
    public boolean awaitingRally;
    /**
     * selectGroup skips units that have this set and sets it on the unit doing the search, which
     * stops its recursion from revisiting units.
     */
    public boolean marked;

    /**
     * Two selection overlay frames; paint uses frame 1 for level 8 and frame 0 for every other
     * level.
     */
    public static ScalableImage[] overlays = new ScalableImage[2];
    /**
     * Direction index into the idle, walk and attack animation tables; setAnimIndex changes it.
     */
    protected int animIndex;

    /**
     * Loads the sprite data for side i and level j; a -1 entry means there is no such unit, so
     * nothing is loaded.
     */
    public static void refreshTile(int i, int j) {
        if (GameData.unitSprites[i][j] != -1)
            DatContainer.ensureLoaded(GameData.unitSprites[i][j], 0);
    }

    /**
     * Passes each first index of unitSprites as the side together with the given level, so one
     * level is loaded for every side.
     */
    public static void refreshColumn(int i) {
        for (int j = 0; j < GameData.unitSprites.length; j++)
            refreshTile(j, i);
    }

    /**
     * Cuts one loaded image into the two overlay frames that paint uses.
     */
    public static void loadImages() {
        overlays = GameState2.splitImage(new ScalableImage(ResourceLoader.loadBytes(570884360)), 2);
    }

    public static void init() {
    }

    /**
     * Sets only defaults; create() is what fills in level, owner, side and sprite.
     */
    public Unit() {
        super(1);
        lastTile = new int[2];
        waypoints = new Vector();
        animIndex = 2;
        group = 0;
        size = 1;
        saved = false;
    }

    /**
     * Returns null when this side has no sprite for the level. Otherwise the new unit is counted
     * in unitCount and aliveCount for its owner, and for the player also in the per-type and
     * created tallies; onDeath and removeFromWorld undo these counts.
     */
    public static Unit create(int lvl, int owner) {
        int group = GameState.factionSideOf(owner);
        if (GameData.unitSprites[group][lvl] == -1) return null;
        Unit unit = new Unit();
        unit.level = lvl;
        unit.ownerId = owner;
        unit.group = group;
        unit.sprite = new AnimationPlayer(GameData.unitSprites[unit.group][lvl], 0);
        // Tile -1 marks the unit as not yet placed, so the first orderMove has no old area to
        // hide.
        unit.tileX = -1;
        unit.tileY = -1;
        unit.animIndex = 2;
        // setState calls updateAnimation, which uses sprite, so this must run after the sprite is
        // assigned.
        unit.setState(0);
        unit.reset();
        unit.gatherType = -1;
        unit.lastTile[1] = -1;
        unit.lastTile[0] = -1;
        // Runs after level and owner are set, because the maximum depends on the owner's class
        // upgrades.
        unit.health = unit.getMaxHp();
        GameState.unitCount[unit.ownerId]++;
        GameState.aliveCount[unit.ownerId]++;
        if (unit.ownerId == GameState.playerId) {
            GameState.playerUnitsByType[unit.level]++;
            GameState.unitsCreated++;
        }
        return unit;
    }

    /**
     * Places the unit directly on a tile instead of walking it there, moves the fog for player
     * units, and then tries to claim the tile flag.
     */
    public void orderMove(int to_x, int to_y) {
        if (isOwnedBy(GameState.playerId)) {
            if (tileX != -1)
                // Hide the area we just left
                world.revealArea(tileX, tileY, getRange(), false);
            setTilePosition(to_x, to_y);
            // Reveal space we are now at
            world.revealArea(to_x, to_y, getRange(), true);
        } else
            setTilePosition(to_x, to_y);
        // Half a tile in 8.8 fixed point: centre on the tile
        moveBy(6144, 6144);
        // Release the tile flag held so far
        world.setFlag(0, lastTile[0], lastTile[1], false);
        // The old flag was released just above, so if the new tile is still flagged another unit
        // holds it; in that case nothing is claimed and lastTile is cleared.
        if (!isBlocked()) {
            lastTile[0] = to_x;
            lastTile[1] = to_y;
            world.setFlag(0, to_x, to_y, true);
        } else {
            lastTile[0] = -1;
            lastTile[1] = -1;
        }
    }

    /**
     * Skipped entirely on hidden tiles; the overlay is drawn first so it sits under the sprite.
     */
    public void paint(Graphics g) {
        if (!world.isVisible(tileX, tileY)) return;
        int frame = level == 8 ? 1 : 0;
        if (selected)
            overlays[frame].drawAnchored(g, screenPos[0], screenPos[1], Graphics.HCENTER | Graphics.VCENTER);
        if (sprite != null)
            sprite.paintAt(g, screenPos[0], screenPos[1]);
        drawStatus(g);
    }

    /**
     * regenTimer counts down only while idle, or while a level-8 unit is dead. Each time it runs
     * out, 5 health is added up to the maximum, shakeTimer is set to 50, and the timer restarts at
     * 40 until health is full. Example: max 100 and health 92 gives 97, then 100, and after that
     * the timer stays at 0.
     */
    public void regen() {
        int newHealth = getMaxHp();

        // Regain health over time
        if ((state == 0 || (level == 8 && !isAlive())) && regenTimer > 0) {
            regenTimer--;
            if (regenTimer <= 0) {
                health = Math.min(newHealth, health + 5);
                shakeTimer = 50;
                if (health < newHealth)
                    regenTimer = 40;
            }
        }

        // Come back to life once half the health has returned
        if (isKeyUnit() && !isAlive() && health >= newHealth / 2) {
            GameState.aliveCount[ownerId]++;
            setState(0);
        }

        if (shakeTimer > 0) shakeTimer--;
    }

    /**
     * The cooldown and action counters drop by one per call whatever dt is; only the sprite uses
     * dt.
     */
    public void update(int dt) {
        if (cooldown > 0) cooldown--;
        if (actionTimer > 0) actionTimer--;

        sprite.advance(dt);

        switch (state) {
            case 0:
                act();
                break;
            case 1:
                // Fixed-point centre of the target tile, which the overshoot test below compares
                // against.
                int nextX = GameState2.toFixedCenter(targetX, true);
                int nextY = GameState2.toFixedCenter(targetY, true);

                // Reached or passed the current tile centre: advance along the path
                if (((dirX < 0 && x <= nextX) || (dirX > 0 && x >= nextX) || x == nextX) &&
                    ((dirY < 0 && y <= nextY) || (dirY > 0 && y >= nextY) || y == nextY)) {
                    followPath();
                } else {
                    aimAt(nextX, nextY);
                }

                // Kept before moveBy because moving can change tileX and tileY, and the fog update
                // needs the old tile.
                int lastTileX = tileX;
                int lastTileY = tileY;
                moveBy(dirX, dirY);

                // Fog of war — update visibility when crossing tile boundaries
                if (tileX != lastTileX || tileY != lastTileY) {
                    if (isOwnedBy(GameState.playerId)) {
                        world.revealArea(lastTileX, lastTileY, getRange(), false);
                        world.revealArea(tileX, tileY, getRange(), true);
                    }
                }
                break;
            case 2:
                act();
                break;
            // Dead units leave the world once the death animation ends; key units stay so that
            // regen can revive them.
            case 3:
                if (sprite.isFinished() && !isKeyUnit())
                    removeFromWorld();
                break;
        }
        // Runs in every state, so a dead key unit keeps healing toward revival.
        regen();
    }

    /**
     * Re-derives facing and animation after every state change so the sprite sequence always
     * matches the state.
     */
    public void setState(int s) {
        super.setState(s);
        updateFacing();
        updateAnimation();
    }

    /**
     * Level-11 buildings can never be attacked. Linked targets can only be taken on by level 0,
     * and anything else needs positive damage and a target that is not allied.
     */
    public boolean canAttack(GameUnit e) {
        if (e.kind == 2 && e.level == 11)
            return false;
        else {
            if (e.isLinked()) {
                if (level == 0)
                    return true;
                else
                    return false;
            } else
                return getDamage() > 0 && !isAlliedWith(e);
        }
    }

    public int getHeight() {
        return getUnitHeight(group, level);
    }

    /**
     * This table is indexed by level first and side second, the reverse of unitStats.
     */
    public static int getUnitHeight(int civ, int level) {
        return GameData.unitHeights[level][civ];
    }

    public String getName() {
        return typeName(group, level);
    }

    /**
     * Level 8 is named by mode: mode 0 uses the campaign hero table, with string 0 when that entry
     * is 0, and mode 4 uses one fixed string. Any other mode or level falls through to unitNames.
     */
    public static String typeName(int civ, int level) {
        if (level == 8)
            switch (GameState2.mode) {
                case 0:
                    if (GameData.heroNames[GameState.campaignIndex][civ] != 0)
                        return ResourceLoader.getString(GameData.heroNames[GameState.campaignIndex][civ]);
                    else
                        return ResourceLoader.getString(0);
                case 4:
                    return ResourceLoader.getString(570360377);
            }
        return ResourceLoader.getString(GameData.unitNames[civ][level]);
    }

    /**
     * Looks up the owner's upgrade level for this unit's class and turns it into a health
     * percentage.
     */
    public static int calcHealthBonus(int owner, int level) {
        int group = GameState.factionSideOf(owner);
        int cls = getClassIndex(level);
        return levelBonus(group, cls, GameState.classUpgrades[owner][cls]);
    }

    public static int levelBonus(int grp, int cls, int lvl) {
        // Health percentage for the upgrade level
        return 100 + GameData.healthUpgrades[grp][cls][lvl];
    }

    public int getMaxHp() {
        return lookupMaxHp(ownerId, level);
    }

    /**
     * For level 8 the stats row is offset by the game mode, so hero stats differ between modes.
     * The result is base health times the percentage over 100; for example, base 200 with a bonus
     * of 115 gives 230.
     */
    public static int lookupMaxHp(int owner, int lvl) {
        int group = GameState.factionSideOf(owner);
        int config = lvl == 8 ? lvl + GameState2.mode : lvl;
        return GameData.unitStats[group][config][0] * calcHealthBonus(owner, lvl) / 100;
    }

    /**
     * Column 5 is also the radius passed to revealArea. Unlike health and damage, there is no mode
     * offset for level 8 here.
     */
    public int getRange() {
        return GameData.unitStats[group][level][5];
    }

    /**
     * Only state 3 counts as dead.
     */
    public boolean isAlive() {
        return state != 3;
    }

    public int getSpeed() {
        return GameData.unitStats[group][level][2];
    }

    public int computeCooldown() {
        return GameData.unitStats[group][level][3];
    }

    public static int calcDamageBonus(int owner, int level) {
        int group = GameState.factionSideOf(owner);
        int cls = getClassIndex(level);
        return damageBonus(group, cls, GameState.classUpgrades[owner][cls]);
    }

    public static int damageBonus(int grp, int cls, int lvl) {
        return 100 + GameData.damageUpgrades[grp][cls][lvl];
    }

    public int getDamage() {
        return lookupDamage(ownerId, level);
    }

    /**
     * Works like lookupMaxHp but uses column 1 and the damage upgrade table; for example, base 12
     * at 125 percent gives 15.
     */
    public static int lookupDamage(int owner, int lvl) {
        int group = GameState.factionSideOf(owner);
        int config = lvl == 8 ? lvl + GameState2.mode : lvl;
        return GameData.unitStats[group][config][1] * calcDamageBonus(owner, lvl) / 100;
    }

    public int getTargetClass() {
        return getClassIndex(level);
    }

    /**
     * The class picked here indexes the upgrade tables, the animation tables and classBonus.
     */
    public static int getClassIndex(int i) {
        return GameData.unitClasses[i];
    }

    /**
     * Only a positive bonus against the target's class changes damage; zero or a negative value
     * leaves base damage. For example, damage 10 with a bonus of 50 gives 15.
     */
    public int damageAgainst(GameUnit e) {
        int v = GameData.classBonus[group][level][e.getTargetClass()];
        if (v > 0) {
            // Multiplier for matching class
            v = getDamage() * (100 + v) / 100;
        } else
            v = getDamage();
        return v;
    }

    /**
     * Dead units ignore commands. An empty tile means a plain move; an attackable unit there is
     * attacked; anything else on the tile is walked to. gatherType is cleared first, and
     * attackTarget sets it again only for linked targets.
     */
    public void commandTo(int to_x, int to_y, boolean ordered) {
        if (!isAlive()) return;

        reset();
        GameUnit en = world.getUnitAt(to_x, to_y);
        gatherType = -1;
        if (en == null) {
            move(to_x, to_y);
            if (ordered) moveOrdered = true;
        } else if (canAttack(en))
            attackTarget(en, true);
        else
            move(to_x, to_y);
    }

    /**
     * Scans the 3x3 block around (x, y) for the tile this unit already holds, or for passable
     * tiles where isClearTile is false. It keeps the one with the smallest Manhattan distance from
     * the unit's own tile; ties go to the first found, scanning rows from the top left. It returns
     * null when nothing matches.
     */
    public int[] findFreeTile(int x, int y) {
        int min_i = 0x7fffffff;

        int min_x = -1;
        int min_y = -1;
        for (int j = y - 1; j <= y + 1; j++) {
            for (int i = x - 1; i <= x + 1; i++) {
                if ((j == lastTile[1] && i == lastTile[0]) || world.isPassable(i, j) && !world.isClearTile(i, j)) {
                    int manhatten = Math.abs(tileY - j) + Math.abs(tileX - i);
                    if (manhatten < min_i) {
                        min_i = manhatten;
                        min_x = i;
                        min_y = j;
                        continue;
                    }
                }
            }

        }

        if (min_y == -1)
            return null;
        else
            return (new int[] {
                    min_x, min_y
            });
    }

    /**
     * True only for non-level-8 units whose AI owner is in mode 0 with a rally row set; think then
     * drops its reach limit for them.
     */
    public boolean canEnter() {
        if (GameState.aiPlayers[ownerId].mode == 0 && GameState.aiPlayers[ownerId].rallyRow != -1
                && level != 8)
            return true;
        else
            return false;
    }

    /**
     * Throttled so that the real work runs once every 11 calls. Gatherers search for the
     * remembered resource type, with a larger search argument for computer owners, and on failure
     * give up the type and may show a message. Fighters take the nearest enemy; pickT stays -1,
     * meaning any distance, only for computer units with canEnter and no current objective.
     */
    public void think(boolean showMessage) {
        if (thinkTimer > 0) {
            thinkTimer--;
            return;
        }
        thinkTimer = 10;
        if (level == 0) {
            if (gatherType != -1) {
                int path[] = world.findPath(tileX, tileY, 2, -1, isComputerOwned() ? 500 : 48, new int[] {gatherType});
                Resource resource = null;
                if (path != null)
                    resource = world.getSpriteAt(path[0], path[1]);
                if (resource != null)
                    attackTarget(resource, true);
                else {
                    gatherType = -1;
                    if (isOwnedBy(GameState.playerId) && showMessage)
                        world.queueMessage(ResourceLoader.getString(570360308), tileX, tileY);
                }
            }
        } else if (hasDamage()) {
            GameUnit en = findNearestEnemy();
            if (en != null) {
                int pickT = -1;
                if (!isComputerOwned() || !canEnter() || GameState.currentObjective != null)
                    pickT = Math.max(GameData.unitStats[group][level][4], getRange());
                if (pickT == -1 || canReach(en, pickT))
                    attackTarget(en, true);
            }
        }
    }

    /**
     * Records the target and the tile to approach, using a tile next to it for buildings. Ranged
     * units (column 4 above 1) first try to attack from where they stand. Otherwise the unit heads
     * for the target tile, a tile beside the building, or a free tile near the target; if none is
     * found it falls back to findPath near the target or near itself, and it stops if that fails
     * too.
     */
    public void attackTarget(GameUnit obj, boolean nearTarget) {
        int x = obj.tileX;
        int y = obj.tileY;
        if (obj.kind == 2) {
            int t[] = world.findAdjacentTile(this, (Building) obj, false);
            x = t[0];
            y = t[1];
        }
        target = obj;
        targetTile[0] = x;
        targetTile[1] = y;
        // Linked targets are resources, so their type is remembered for think to find the next
        // resource once this one runs out.
        if (obj.isLinked())
            gatherType = ((Resource) obj).resourceType;
        int[] spot = null;
        if (GameData.unitStats[group][level][4] > 1) {
            if (tryAttack(obj))
                return;
            else
                spot = (new int[] {
                        x, y
                });
        } else if (obj.kind == 2)
            spot = world.findAdjacentTile(this, (Building) obj, true);
        else
            spot = findFreeTile(x, y);
        if (spot != null && spot[0] != -1 && spot[1] != -1)
            move(spot[0], spot[1]);
        else {
            // stop calls this with nearTarget false when the unit's tile is taken, so that branch
            // searches around the unit itself.
            if (nearTarget)
                spot = world.findPath(x, y, 0, -1, 48, null);
            else {
                reset();
                spot = world.findPath(tileX, tileY, 1, -1, 48, null);
            }
            if (spot != null)
                move(spot[0], spot[1]);
            else {
                reset();
                stop();
            }
        }
    }

    /**
     * A kind-1 target that has moved off its recorded tile gets a new approach plan, and the
     * method returns false; otherwise it returns true.
     */
    public boolean checkTarget() {
        if (target != null && target.kind == 1 && (targetTile[1] != target.tileY || targetTile[0] != target.tileX)) {
            attackTarget(target, true);
            return false;
        } else
            return true;
    }

    /**
     * Ends movement and goes idle. If another unit holds this tile, the unit moves on, toward its
     * target or to a tile found from its own position. Only when it is not blocked does it claim
     * the current tile flag, so a blocked unit never claims a tile even when no new tile is found.
     */
    public void stop() {
        setState(0);
        path = null;
        dirX = 0;
        dirY = 0;
        boolean moved = false;
        if (moveOrdered)
            moveOrdered = false;
        if (isBlocked()) {
            moved = true;
            if (target != null) {
                attackTarget(target, false);
            } else {
                int i[] = world.findPath(tileX, tileY, 1, -1, 48, null);
                if (i != null)
                    move(i[0], i[1]);
            }
        }
        if (!moved) {
            lastTile[0] = tileX;
            lastTile[1] = tileY;
            world.setFlag(0, tileX, tileY, true);
        }
    }

    /**
     * Waits out the cooldown and re-plans if the target is out of reach. Otherwise it restarts the
     * attack animation, either by entering state 2 or by resetting the sprite if already in it,
     * and then deals class-adjusted damage. A dead target sends the unit back to idle.
     */
    public void attackUnit() {
        if (cooldown > 0) return;
        if (target.isAlive()) {
            if (!canReach(target, GameData.unitStats[group][level][4]))
                attackTarget(target, true);
            else {
                if (state != 2)
                    setState(2);
                else
                    sprite.reset();
                refreshCooldown();
                target.takeDamage(this, damageAgainst(target));
                playSound();
            }
        } else {
            reset();
            stop();
        }
    }

    /**
     * Each hit takes cnt units, plus the side's bonus for that resource type when tech slot 2 is
     * at level 2; a bonus of 1 gives 2 per hit. Computer owners also report the amount through
     * spendResource before it is credited to the owner. At zero or below the resource is removed
     * and the unit stops, but gatherType is left as it was.
     */
    public void gather() {
        if (cooldown > 0) return;
        if (!canReach(target, GameData.unitStats[group][level][4]))
            attackTarget(target, true);
        else {
            Resource resource = (Resource) target;
            int cnt = 1;
            if (GameState.techLevels[ownerId][2] == 2)
                cnt += GameData.gatherBonus[group][resource.resourceType];
            if (!(isOwnedBy(GameState.playerId)))
                GameState.aiPlayers[ownerId].spendResource(resource.resourceType, cnt);
            world.addStat(ownerId, resource.resourceType, cnt);
            resource.amount -= cnt;
            refreshCooldown();
            if (state != 2)
                setState(2);
            else
                sprite.reset();
            if (resource.amount > 0) {
                resource.onAmountChanged();
                world.refreshHoverInfo();
            } else {
                resource.removeFromWorld();
                reset();
                stop();
            }
        }
    }

    /**
     * Called in the idle and acting states. Units with damage fight; otherwise level-0 units
     * gather; with no target, both ask think for one.
     */
    public void act() {
        if (hasDamage()) {
            if (target == null)
                think(true);
            else
                attackUnit();
        } else if (level == 0) {
            if (target == null)
                think(true);
            else
                gather();
        }
    }

    /**
     * Within attack reach, the unit stops where it is if its tile is free, and act then attacks on
     * later frames. If its tile is held, it moves to a tile found near the target. It returns
     * false when out of reach or when no tile is found.
     */
    public boolean tryAttack(GameUnit obj) {
        if (canReach(obj, GameData.unitStats[group][level][4]))
            if (!isBlocked()) {
                stop();
                return true;
            } else {
                int spot[] = world.findPath(obj.tileX, obj.tileY, 1, -1, 48, null);
                if (spot != null) {
                    move(spot[0], spot[1]);
                    return true;
                }
            }
        return false;
    }

    /**
     * When both axes are non-zero, speed is scaled by 10/14, about 1/sqrt 2, to keep diagonal
     * speed near straight speed: 256 becomes 182 per axis. The speed is then passed to clamp as
     * the limit for each axis.
     */
    public void aimAt(int gotoX, int gotoY) {
        int speed = getSpeed();
        int toX = gotoX - x;
        int toY = gotoY - y;
        if (toX != 0 && toY != 0)
            speed = speed * 10 / 14;
        dirX = GameState2.clamp(toX, speed);
        dirY = GameState2.clamp(toY, speed);
    }

    /**
     * A null path or a dead unit leaves the state as it is. Starting to walk from idle releases
     * the flag on the current tile, since a moving unit holds no tile.
     */
    private void setPath(int[] p) {
        path = p;
        if (isAlive() && path != null) {
            pathIndex = 0;
            finalX = path[path.length - 2];
            finalY = path[path.length - 1];
            targetX = path[0];
            targetY = path[1];
            setAnimIndex(GameState.directionOf(tileX, tileY, targetX, targetY));
            if (state != 1) {
                setState(1);
                if (lastTile[1] != -1) {
                    world.setFlag(0, tileX, tileY, false);
                    lastTile[1] = -1;
                    lastTile[0] = -1;
                }
            }
        }
    }

    /**
     * Called when a tile centre is reached. Past the last pair, it pops the next waypoint or
     * stops. A step that has turned unwalkable re-issues the command toward the final tile;
     * reaching a final tile that is already flagged stops the unit one step short. After each
     * step, ranged units check whether they can fire, and checkTarget re-plans if the target has
     * moved.
     */
    public void followPath() {
        if (path == null)
            stop();
        else {
            int count = path.length / 2;
            if (pathIndex > count - 1)
                if (waypoints.size() > 0)
                    popWaypoint();
                else
                    stop();
            else {
                int tx = path[2 * pathIndex];
                int ty = path[2 * pathIndex + 1];
                if (!world.isWalkableTile(tx, ty))
                    commandTo(finalX, finalY, false);
                else if (ty == finalY && tx == finalX && world.hasFlag(0, tx, ty))
                    stop();
                else {
                    targetX = tx;
                    targetY = ty;
                    if (tileX != targetX || tileY != targetY) {
                        setAnimIndex(GameState.directionOf(tileX, tileY, targetX, targetY));
                        aimAt(GameState2.toFixedCenter(targetX, true), GameState2.toFixedCenter(targetY, true));
                    }
                }
                pathIndex++;
            }
            if (target != null && GameData.unitStats[group][level][4] > 1)
                tryAttack(target);
            checkTarget();
        }
    }

    /**
     * buildPath always queues at least one waypoint, so popWaypoint has a head to take.
     */
    public void move(int to_x, int to_y) {
        buildPath(tileX, tileY, to_x, to_y);
        popWaypoint();
    }

    /**
     * Expects a non-empty queue. If A* finds no route, path becomes null, and the next followPath
     * call stops the unit.
     */
    private void popWaypoint() {
        int p[] = (int[]) waypoints.elementAt(0);
        waypoints.removeElementAt(0);
        int astarPath[] = world.findPathAStar(tileX, tileY, p[0], p[1], -1);
        setPath(astarPath);
    }

    // Splits a long move into intermediate waypoints
    private void buildPath(int x1, int y1, int x2, int y2) {
        // Positions are converted to fixed point; mag is the longer axis distance divided by a
        // fixed span, and div is its whole part plus one, which gives the number of equal
        // segments. A trip shorter than that span gives div 1 and a single waypoint at the
        // destination; at 2.5 spans it gives three waypoints, each a third of the way along.
        waypoints.removeAllElements();
        int ix1 = GameState2.toFixed(x1);
        int iy1 = GameState2.toFixed(y1);
        int ix2 = GameState2.toFixed(x2);
        int iy2 = GameState2.toFixed(y2);
        int ix = ix2 - ix1;
        int iy = iy2 - iy1;
        int mag = GameState2.div(Math.max(Math.abs(ix), Math.abs(iy)), 0x69000);
        int div = (mag >> 8) + 1;
        if (div > 0) {
            int xdist = ix / div;
            int ydist = iy / div;
            for (int i = 0; i < div; i++) {
                // >> 8 drops the fraction and / 48 turns a pixel position into a tile.
                int wx = (ix1 + xdist * (i + 1) >> 8) / 48;
                int wy = (iy1 + ydist * (i + 1) >> 8) / 48;
                // A waypoint on an unwalkable tile is replaced by a findPath result around it, and
                // is kept unchanged if none is found.
                if (!world.isWalkableTile(wx, wy)) {
                    int tile[] = world.findPath(wx, wy, 0, -1, 500, null);
                    if (tile != null) {
                        wx = tile[0];
                        wy = tile[1];
                    }
                }
                waypoints.addElement(new int[] {wx, wy});
            }

        } else
            waypoints.addElement(new int[] {x2, y2});
    }

    /**
     * Restarts the animation only on a real change of direction, so repeated calls with the same
     * index do not reset the sprite.
     */
    public void setAnimIndex(int n) {
        if (animIndex != n) {
            animIndex = n;
            updateAnimation();
        }
    }

    /**
     * Only the attack state turns the unit to face the target tile.
     */
    public void updateFacing() {
        if (state == 2)
            setAnimIndex(GameState.directionOf(tileX, tileY, targetTile[0], targetTile[1]));
    }

    /**
     * Each table entry holds a sequence at index 0 and a transform at index 1, picked by class and
     * direction. Idle and walking pass true to playSequenceLoop, while attack and death pass
     * false; update waits for isFinished in state 3, and attackUnit resets the sprite for each
     * hit.
     */
    private void updateAnimation() {
        switch (state) {
            case 0:
                sprite.playSequenceLoop(GameData.idleAnims[getClassIndex(level)][animIndex][0], true);
                sprite.setTransform(GameData.idleAnims[getClassIndex(level)][animIndex][1]);
                break;
            case 1:
                sprite.playSequenceLoop(GameData.walkAnims[getClassIndex(level)][animIndex][0], true);
                sprite.setTransform(GameData.walkAnims[getClassIndex(level)][animIndex][1]);
                break;
            case 2:
                sprite.playSequenceLoop(GameData.attackAnims[getClassIndex(level)][animIndex][0], false);
                sprite.setTransform(GameData.attackAnims[getClassIndex(level)][animIndex][1]);
                break;
            case 3:
                sprite.playSequenceLoop(3, false);
                sprite.setTransform(0);
                break;
        }
    }

    public boolean canHarvest() {
        // The level-8 unit is excluded only in mode 4.
        return hasDamage() && (GameState2.mode != 4 || level != 8);
    }

    public boolean isIdleHome() {
        return ownerId == GameState.playerId && level == 0 && state == 0;
    }

    /**
     * True when the tile is flagged and it is not the tile this unit holds itself.
     */
    public boolean isBlocked() {
        return world.hasFlag(0, tileX, tileY) && (tileY != lastTile[1] || tileX != lastTile[0]);
    }

    /**
     * Grows the selection from this unit to living units of the same owner within reach 2,
     * recursing from each unit it adds, so chains of nearby units are all picked up. Filters apply
     * for same level when sameType is set, for gatherer status, and, among gatherers, for whether
     * a resource type is assigned. It returns true if any unit that was not already selected
     * became selected.
     */
    public boolean selectGroup(boolean sameType) {
        boolean changed = false;
        boolean isGatherer = level == 0;
        boolean hasTarget = gatherType != -1;
        Unit units[] = GameState.units;
        for (int i = 0; i < units.length; i++) {
            Unit other = units[i];
            if (other == null)
                continue;
            if (other.ownerId == ownerId && other != this && other.isAlive() && !other.marked && other.canReach(this, 2)) {
                boolean otherGatherer = other.level == 0;
                boolean otherHasTarget = other.gatherType != -1;
                if (sameType && other.level != level)
                    continue;
                if (isGatherer != otherGatherer)
                    continue;
                if (isGatherer && hasTarget != otherHasTarget)
                    continue;
                marked = true;
                if (!other.selected)
                    changed = true;
                other.select(true);
                changed |= other.selectGroup(sameType);
            }
        }

        return changed;
    }

    /**
     * Starts the death state and lowers aliveCount, while unitCount stays until removeFromWorld.
     * The player's units are also deselected, and an AI owner is told it has lost the unit.
     */
    public void onDeath() {
        setState(3);
        GameState.aliveCount[ownerId]--;
        if (ownerId == GameState.playerId) {
            if (selected) {
                selected = false;
                world.updateCursorMode();
            }
        } else
            GameState.aiPlayers[ownerId].onTargetLost(this);
    }

    /**
     * Gives back the food in stats column 8 and lowers unitCount; for the player it also counts
     * the loss and hides the fog area. It counts a kill when the owner's faction differs from the
     * player's, and releases any tile flag held.
     */
    public void removeFromWorld() {
        world.addFood(ownerId, -GameData.unitStats[group][level][8]);
        GameState.unitCount[ownerId]--;
        if (ownerId == GameState.playerId) {
            GameState.playerUnitsByType[level]--;
            GameState.unitsLost++;
            world.revealArea(tileX, tileY, getRange(), false);
        } else if (GameState.factionOf(ownerId) != GameState.factionOf(GameState.playerId))
            GameState.enemiesKilled++;
        if (lastTile[1] != -1)
            world.setFlag(0, lastTile[0], lastTile[1], false);
        super.removeFromWorld();
    }

    /**
     * Stores the position as an offset within the tile, the route and target tiles as bytes, and
     * only the last waypoint; load rebuilds the rest of the queue from finalX, finalY to that
     * waypoint.
     */
    public void save(DataOutputStream out) {
        try {
            out.writeInt(serial);
            out.writeByte(group);
            out.writeByte(state);
            out.writeShort(health);
            out.writeByte(x - GameState2.toFixed(tileX));
            out.writeByte(y - GameState2.toFixed(tileY));
            out.writeShort(regenTimer);
            out.writeShort(shakeTimer);
            out.writeShort(cooldown);
            out.writeShort(thinkTimer);
            out.writeInt(dirX);
            out.writeInt(dirY);
            GameState2.writeNullableIntArray(out, path);
            out.writeInt(pathIndex);
            out.writeByte(animIndex);
            out.writeByte(targetX);
            out.writeByte(targetY);
            out.writeByte(finalX);
            out.writeByte(finalY);
            int[] lastWaypoint = null;
            int size = waypoints.size();
            if (size > 0) {
                lastWaypoint = (int[]) waypoints.elementAt(size - 1);
            }
            GameState2.writeNullableIntArray(out, lastWaypoint);
            out.writeByte(gatherType);
            GameState2.writeUnit(out, target);
            GameState2.writeIntArray(out, targetTile);
            out.writeBoolean(saved);
        } catch (IOException e) {
            logError(2, new StringBuffer().append("Could not save game: ").append(e).toString());
        }
    }

    /**
     * Must read in exactly the order save writes. setState and setAnimIndex drive the sprite, so
     * this expects a unit that already has its sprite, such as one made by create().
     */
    public void load(DataInputStream in) {
        try {
            serial = in.readInt();
            group = in.readByte();
            setState(in.readByte());
            health = in.readShort();
            // moveBy applies the saved offsets to the current position, so the saved offset within
            // the tile is only restored if the unit already sits at its tile origin.
            moveBy(in.readByte(), in.readByte());
            regenTimer = in.readShort();
            shakeTimer = in.readShort();
            cooldown = in.readShort();
            thinkTimer = in.readShort();
            dirX = in.readInt();
            dirY = in.readInt();
            path = GameState2.readNullableIntArray(in);
            pathIndex = in.readInt();
            setAnimIndex(in.readByte());
            targetX = in.readByte();
            targetY = in.readByte();
            finalX = in.readByte();
            finalY = in.readByte();
            int wp[] = GameState2.readNullableIntArray(in);
            if (wp != null)
                buildPath(finalX, finalY, wp[0], wp[1]);
            gatherType = in.readByte();
            flags = GameState2.readIntValue(in);
            GameState2.readIntArray(in, targetTile);
            saved = in.readBoolean();
        } catch (IOException e) {
            logError(2, new StringBuffer().append("Could not load game: ").append(e).toString());
        }
    }

    /**
     * Adds a unit prefix to the message and hands it to the shared debug logger along with the
     * code.
     */
    public static void logError(int i, String s) {
        GameState2.debugLogWithCode(i, new StringBuffer().append("[AOEUnit].").append(s).toString());
    }
}
