/*
 * Base object placed on the map, sharing one static GameState world and two countdown timers. kind
 * picks special cases: 1 and 2 alert allies when hit, 2 shifts draw order by footprint, and 3 must
 * be a Resource. Position lives in 8.8 fixed world coordinates, and setPosition derives tile,
 * screen position and sort key from it together. Combat runs through takeDamage, which clamps
 * health, throttles the under-attack message and ally alerts, rewards player kills and calls
 * onDeath. Several members return fixed defaults (isAlive true, max HP 1000, damage 100, height
 * 0).
 */
import javax.microedition.lcdui.Graphics;

public class GameUnit implements GameData, Renderable {
	
	public static GameState world;
	
	
	public static void setWorld(GameState world){
		
		GameUnit.world = world;
	}
	
	public static int globalTimer;
	public static int messageTimer;    // cooldown before the next under-attack message
	public int kind;
	/**
	 * Serials restart from 0 after init, so they are unique only within one world.
	 */
	public static int instanceCount;          // units created since last init()
	public int serial;           // serial assigned at construction
	public int level;
	public int ownerId;
	public int group;
	public int state;
	public int health;              // current HP (0..maxHp)
	public int regenTimer;
	public int shakeTimer;      // health bar stays visible while positive
	protected int cooldown;
	protected int thinkTimer;
	protected int actionTimer;   // delay between ally alerts
	public int x;
	public int y;
	public int[] targetTile = new int[2];
	public boolean selected;
	private int sortKey;  // cached draw order key
	public int[] screenPos = new int[2];
	public int tileX;
	public int tileY;
	public GameUnit target;
	public int flags;
	public int size;              // footprint size in tiles
	
	
	public GameUnit(int kind)
	{
		this.kind = kind;
		this.serial = instanceCount++;
		this.shakeTimer = 0;
		this.regenTimer = 0;
		this.actionTimer = 0;
		this.selected = false;
	}

	public boolean isLinked() {
		// The cast means any kind-3 unit must be a Resource, or a ClassCastException is thrown.
		return (kind == 3) && (((Resource) this).resourceType != -1);
	}
	
	public boolean isKeyUnit()
	{
		return (kind == 1 && level == 8 && GameState2.mode == 0);

	}
	static public void init()
	{
	
		instanceCount = 0;
		globalTimer = 0;
		messageTimer = 0;
	}
	
	
	
	
	/**
	 * Counts down only while positive, so a timer may end slightly below zero; callers test for <=
	 * 0.
	 */
	public static void tickTimers(int dt)
	{
		if (globalTimer > 0) {
			globalTimer -= dt;
		}
	
		if (messageTimer > 0) {
			messageTimer -= dt;
		}
	
	}
	
	public void setState(int state) {
	    this.state = state;
	}
	

	   public int getMaxHealth() {
		   return 100;
	   }

	      public void drawHealthBar(Graphics graphics, int x, int y, int percent, int color, boolean selected) {
	           int barWidth = 12;
	           int barHeight = 2;
	           // Centers the 12-pixel bar on x. The fill is at least 1 pixel wide, so 0% still
	           // shows; 50% fills 6.
	           x -= 6;
	           graphics.setColor(0);
	           graphics.fillRect(x, y, barWidth, barHeight);
	           graphics.setColor(color);
	           graphics.fillRect(x, y, Math.max(1, percent * barWidth / 100), barHeight);
	      }

	      public void drawStatus(Graphics graphics) {
	           // The bar shows while shaking after a hit, when the player's own unit is selected,
	           // for the focused unit, or for a kind-2 unit in state 0.
	           if ((this.shakeTimer > 0) || (this.isOwnedBy(GameState.playerId) && this.selected) || this == GameState.focusedUnit || (this.kind == 2 && this.state == 0)) {
	                int maxHp = this.getMaxHp();
	                int barColor;
	                // With the default max of 1000: health 300 is under 333 and draws red, 500 is
	                // under 666 and draws yellow, and higher values draw blue.
	                if (this.health < maxHp / 3) {
	                     barColor = 0xFF0000;
	                } else if (this.health < 2 * maxHp / 3) {
	                     barColor = 0xFFFF00;
	                } else {
	                     barColor = 0x4D46BE;
	                }
	                int hpPercent = 100 * this.health / maxHp;
	                this.drawHealthBar(graphics, this.screenPos[0], this.screenPos[1] - this.getHeight(), hpPercent, barColor, this.selected);
	           }
	      }
	
		public void paint(Graphics g) {

		}
		
        public int getHeight()
        {
        	return 0;
        }
		  
		public String getName() {
			return typeName(group, level);
		}
	 public static String typeName(int group, int level)
	 {
		return null;
	 }
	 public void select(boolean s)
	 {
		 selected = s;
	 }
	 /**
	  * The key grows with x+y, the isometric depth. Kind 2 adds its footprint in fixed units
	  * (size*48 << 8), and kind 3 adds 12 << 10 = 12288, which is one tile.
	  */
	 private void updateSortKey() {
	        if (kind == 2) {
	            sortKey = x + y + (size * 48 << 8);
	        } else if (kind == 3) {
	            sortKey = x + y + (12 << 10);
	        } else {
	            sortKey = x + y;
	        }
	    }

	    /**
	     * The only place that keeps x, y, tile, screen position and sort key in step, so every
	     * move should pass through it.
	     */
	    public void setPosition(int x, int y) {
	        this.x = x;
	        this.y = y;
	        tileX = GameState2.toTile(x);
	        tileY = GameState2.toTile(y);
	        GameState2.toScreen(x, y, screenPos);
	        updateSortKey();
	    }

	    public int getSortKey() {
	        return sortKey;
	    }
	    public void setTilePosition(int tx, int ty) {
	        setPosition(GameState2.toFixed(tx), GameState2.toFixed(ty));
	    }
	    public void moveBy(int dx, int dy) {
	        setPosition(x + dx, y + dy);
	    }
	    public boolean isOwnedBy(int owner)
	    {
	    	return ownerId == owner;
	    }
	   public boolean isAlliedWith(GameUnit other) {
		  return isAlliedTo(other.ownerId);
	    }
	    public boolean isAlliedTo(int otherOwner)
	    {
	    	return GameState.factionOf(ownerId) == GameState.factionOf(otherOwner);
	    }
	    public int getMaxHp()
	    {
	    	return lookupMaxHp(ownerId, level);
	    }
	    public static int lookupMaxHp(int type, int level)
	    {	
	    	return 1000;
	    }
	    public int getTargetClass()
	    {
	    	return 0;
	    }
	    public int getDamage()
	    {
	    	return lookupDamage(ownerId, level);
	    }
	    public static  int lookupDamage(int type, int level)
	    {
	    	return 100;
	    }
	    public void refreshCooldown()
	    {
	    	this.cooldown = computeCooldown();
	    }
	    public int computeCooldown()
	    {
	    	return 0;
	    }
	    public int distanceTo(GameUnit other) {
	    	
	        return computeDistance(other.tileX, other.tileY, other.size);
	    }
	    public  boolean canReach(GameUnit other, int maxDistance)
	    {
	   	 return world.isInRangeOf(this, other, maxDistance);
	    }
	    /**
	     * On each axis, moves toward the other footprint to the nearest tile of its own, then
	     * measures between those tiles. For example, me at (0,0) with size 2 against (5,0) with
	     * size 1 gives curx 1, so (1,0) and (5,0) go to chebyshevDistance. A footprint lying left
	     * or above is moved instead.
	     */
	    public int computeDistance(int tx, int ty, int otherSize) {
	        int myTileX1 = tileX;
			int myTileY1 = tileY;
			int myTileX2 = myTileX1 + size - 1;
			int myTileY2 = myTileY1 + size - 1;
			int otherX1 = tx;
			int otherY1 = ty;
			int otherX2 = otherX1 + otherSize - 1;
			int otherY2 = otherY1 + otherSize - 1;
			int curx = myTileX1;
			if (myTileX1 < otherX1) {
				curx += Math.min(myTileX2 - myTileX1, otherX1 - myTileX1);
			} else {
				otherX1 += Math.min(otherX2 - otherX1, myTileX1 - otherX1);
			}
			int cury = myTileY1;
			if (myTileY1 < otherY1) {
				cury += Math.min(myTileY2 - myTileY1, otherY1 - myTileY1);
			} else {
				otherY1 += Math.min(otherY2 - otherY1, myTileY1 - otherY1);
			}
			return GameState.chebyshevDistance(curx, cury, otherX1, otherY1);
	    }
	    public boolean isComputerOwned()
	    {
	    	 return  ownerId != GameState.playerId;
	    }
	    
	    public GameUnit findNearestEnemy()
	 	{
	 		return findNearestEnemyOf( this.ownerId);
	 	}
	 	
	 	/**
	 	 * Searches units, then buildings, skipping null, dead or allied entries and level-11
	 	 * buildings. A tie keeps the first one found, since only a strictly smaller distance
	 	 * replaces it.
	 	 */
	 	public GameUnit findNearestEnemyOf( int player)
	 	{
	 		GameUnit best = null;
	 		int bestDist = Integer.MAX_VALUE;
	 
	 		for (int i = 0; i < GameState.units.length; i++) {
	 			GameUnit otherUnit = GameState.units[i];
	 			if ((otherUnit != null) && otherUnit.isAlive() && !otherUnit.isAlliedTo(player)) {
	 				int dist = distanceTo(otherUnit);
	 				// In mode 4, a computer-owned searcher sees level-8 units at a third of their
	 				// distance, so it prefers them.
	 				if ((GameState2.mode == 4) && isComputerOwned() && (otherUnit.level == 8)) {
	 					dist /= 3;
	 				}
	 				if ((best == null) || (dist < bestDist)) {
	 					best = otherUnit;
	 					bestDist = dist;
	 				}
	 			}
	 		}

			for (int i = 0; i < GameState.buildings.length; i++) {
				GameUnit otherUnit = GameState.buildings[i];
				if ((otherUnit != null) && otherUnit.isAlive() && !otherUnit.isAlliedTo(player) && (otherUnit.level != 11)) {
					int dist = distanceTo(otherUnit);
					if ((best == null) || (dist < bestDist)) {
						best = otherUnit;
						bestDist = dist;
					}
				}
			}
	 		return best;
	 	}
	 	
	 	public boolean hasDamage() {
	 		return (getDamage() > 0);
	 	}
	 	
	 	/**
	 	 * Each idle same-owner unit that can deal damage and is within reach 2 of this unit
	 	 * attacks its own nearest enemy, not necessarily this unit's attacker.
	 	 */
	 	public void alertAllies()
	 	{
	 		for (int i=0; i < GameState.units.length; i++) {
	 			Unit otherUnit = GameState.units[i];
	 			if ((otherUnit != null) && otherUnit.isOwnedBy(ownerId) && otherUnit.hasDamage() && otherUnit.isAlive() && otherUnit.target == null && otherUnit.canReach(this, 2)) {
	 				GameUnit attacker = otherUnit.findNearestEnemy();
	 				if (attacker != null) {
	 					otherUnit.attackTarget(attacker, true);
	 				}
	 			}
	 		}
	 	}
	 	
	 	
	 	public   void takeDamage(GameUnit attacker, int amount)
		{

			health -= amount;

			if (health < 0) {
				health = 0;
			}

			// Player units post an under-attack message at the unit's tile, at most once per 8000
			// of messageTimer, shared by all units.
			if ((ownerId == GameState.playerId) && (messageTimer <= 0) && (attacker != null)) {
				messageTimer = 8000;
				world.queueMessage(ResourceLoader.getString(570360144), tileX, tileY);
			}

			// Computer-owned units of kind 1 or 2 alert allies, then wait for actionTimer to run
			// out before alerting again.
			if ((ownerId != GameState.playerId) && (actionTimer <= 0)) {

				if (kind == 2) {
					alertAllies();
				} else if (kind == 1) {
					alertAllies();
				}
				actionTimer = 20;
			}

		    if (health <= 0) {
		    	// The kill reward, based on max HP, goes only to the player's attacks; onDeath
		    	// runs on every kill.
		    	if( (attacker != null)&&(attacker.ownerId == GameState.playerId) )
				{
		    		world.rewardKill(this.getMaxHp(), true, this);

				}
				onDeath();

			} else {
				// A surviving unit starts regeneration and shake; while shakeTimer is positive,
				// drawStatus shows its bar.
				regenTimer = 40;
				shakeTimer = 50;
			}
		}
	 	public void onDeath()
	 	{
	 		
	 	}
		 public void removeFromWorld()
			{
				world.removeUnit( this);
			}
		 public boolean isAlive()
		 {
			 return true;
		 }


			public void playSound() {
				if (kind == 1) {
					// An empty sound list for this group and level plays nothing; other kinds
					// queue sound 0.
					int c = unitSounds[group][level].length;
					if(c>0)
						world.queueSound(unitSounds[group][level][GameState2.randomUpTo(c)], false);
				}
				else
				{
					world.queueSound(0, false);
				}
			}
			public void reset() {
				target = null;
				// -1 in both cells marks no target tile.
				targetTile[0] = -1;
				targetTile[1] = -1;
			}
		
}
