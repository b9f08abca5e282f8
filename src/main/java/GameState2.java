/*
 * Keeps the match setup in static fields and converts between coordinate systems, with small
 * array, drawing and stream helpers beside them. setStage picks levelData from one of three tables
 * by mode, so mode must be set first. World positions are 8.8 fixed point in units where a tile is
 * 48 wide. toScreen, toTile and toFixed move between those positions, tile indices and isometric
 * screen offsets scaled by GameState's tile steps. save writes the setup to store 1, record 1, and
 * loadGame reads it back in the same field order.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public class GameState2 implements GameData, Renderable {

	public static int mode;

	public static int stage;

	public static int[] levelData;

	/**
	 * Slot 0 is the player's, slot 1 the opponent's, and slot 2 is filled in by setCivs.
	 */
	public static int[] playerCivs = new int[3];

    public static int[] playerTeams = new int[3]; 

	public static int playerCount;

	public static int difficulty;

	public static int menuIndex;

	public static boolean loaded;

	public static ScalableImage imageHud;

	public static ScalableImage imageMap;

	public static ScalableImage imageUi;

	/**
	 * Sized to the buffer width in init and not touched again in this class.
	 */
	public static int[] visitFlags;

    public static void setMode(int mode) {
        GameState2.mode = mode;
    }

    public static int getMode() {
        return mode;
    }

    public static int[] getLevelData() {
		return levelData;
	}

    public static void setStage(int stage) {
	    GameState2.stage = stage;
	
	    // Depends on mode: mode 0 reads campaignLevels, mode 3 reads secondaryMazeSets, and any
	    // other mode reads mazeSets, all indexed by stage.
	    switch (mode) {
	    
	    	default:
	    		levelData = GameData.mazeSets[stage];
	    		break;
	    	case 0:
	    		levelData = GameData.campaignLevels[stage];
	    		break;
	    	case 3:
	    		levelData = GameData.secondaryMazeSets[stage];
	    		break;
	    }
	}

    public static int getStage(){ return stage;}
	
    public static void setDifficulty(int newDifficulty)
    {
    	difficulty = newDifficulty;
    }   
	public static void setPlayerCiv(int civ)
	{
		playerCivs[0] = civ;
	}
	public static int getPlayerCiv()
	{
		return playerCivs[0];
	}

	public static void setOpponentCiv(int civ) {
	     GameState2.setCivs(playerCivs[0], civ);
	}
	public static void setCivs(int playerCiv, int opponentCiv) {
	     playerCivs[0] = playerCiv;
	     playerCivs[1] = opponentCiv;
	     // For two distinct civs out of 0, 1 and 2, slot 2 gets the remaining one: (0,1) gives 2,
	     // (2,0) gives 1 and (1,2) gives 0. (0,0) gives 1.
	     if ((playerCiv != 0) && (opponentCiv != 0)) {
	          playerCivs[2] = 0;
	     } else if ((playerCiv == 1) || (opponentCiv == 1)) {
	          playerCivs[2] = 2;
	     } else {
	          playerCivs[2] = 1;
	     }
	}
	public static void setTeams(int[] teams) {
        playerTeams[0] = teams[0];
        playerTeams[1] = teams[1];
        playerTeams[2] = teams[2];
        // Copies the first three entries, so teams needs at least three. A third team of -1 means
        // a two-player match.
        playerCount = playerTeams[2] == -1? 2 : 3;
   }
	public static void setScreen(int screen) {
        GameState2.menuIndex = screen;
}
    public static int getScreen(){ return menuIndex;}

    public static ScalableImage[] splitImage(ScalableImage image, int sections) {
     // Integer division drops any leftover pixels; for example, a width of 100 split into 3 gives
     // three 33-pixel strips and leaves the last column unused.
     int sectionWidth = image.getWidth() / sections;
     int sectionHeight = image.getHeight();
     ScalableImage[] subImages = new ScalableImage[sections];
     for (int i = 0; i < sections; i++) {
          subImages[i] = new ScalableImage(image, i * sectionWidth, 0, sectionWidth, sectionHeight);
     }
     return subImages;
}
	/**
	 * Drops the fraction, then projects with one tile = 48 units. For example, tile (2,1) is fixed
	 * (24576,12288), which becomes 96 and 48, so out[0] = 48*tileStepX/48 = tileStepX, the same
	 * value as toScreenX(2,1).
	 */
	static public void toScreen(int fixedX, int fixedY, int[] out) {
		int ix = fixedX >> 8;
		int iy = fixedY >> 8;
		out[0] = ((ix - iy) * GameState.tileStepX / 48);
		out[1] = ((ix + iy) * GameState.tileStepY / 48);
	}
	static public int toScreenX(int tileX, int tileY) {
		return (tileX - tileY) * GameState.tileStepX;
	}
	static public int toScreenY(int tileX, int tileY) {
		return (tileX + tileY) * GameState.tileStepY;
	}
	static public int toTile(int fixed) {
		// For example, 24576 >> 8 = 96 world units, and 96 / 48 gives tile 2.
		return (fixed >> 8) / 48;
	}

	static public int toFixed(int tile) {
		return (tile * 48) << 8;
	}

	/**
	 * converts tile coordinate to fixed point, optionally offset by half a tile.
	 */
	static public int toFixedCenter(int tile, boolean half) {
		// For example, tile 2 with half gives (96 + 24) << 8 = 30720.
		return (tile * 48 + (half ? 24 : 0)) << 8;
	}
	static void init() {
	     imageHud = new ScalableImage(AssetLoader.loadResource(571015428));
	     imageMap = new ScalableImage(AssetLoader.loadResource(571015429));
	     imageUi = new ScalableImage(AssetLoader.loadResource(571015430));
	     // Must run before the images are used; each image is built from a loaded resource.
	     visitFlags = new int[GameApp.bufferWidth];
	}
	 public static void debugLog(String message){}
	 public static void debugLogWithCode(int code, String message){}
	 
    /**
	 * @return An int from 0 up to, but not including, the given int
	 */
	public static int randomUpTo(int n) {
		return RandomUtils.randomRange(0, n);
	}
	/**
	 * Divides one 8.8 fixed-point number by
	 * another. Returns the dividend unchanged when the
	 * divisor's integer part is zero.
	 */
	public static int div(int a, int b) {
		int result;
		int bShift = b >> 8;
		if (bShift == 0) // 0 <= b < 256
		{
			result = a;
		} else {
			// The dividend is shifted up so the quotient keeps 8 fraction bits: 512 (2.0) divided
			// by 256 (1.0) gives 512. a must stay under 2^23 in magnitude for the shift to fit in
			// an int.
			result = (a << 8) / b;
		}
		return result;

	}
	/**
	 * Limits value to the range -limit..limit.
	 */
	public static int clamp(int value, int limit) {
		// Expects a non-negative limit; for example, clamp(-300, 256) returns -256 and clamp(100,
		// 256) returns 100.
		if (value < 0) {
			return Math.max(value, -limit);
		}
		if (value > 0) {
			return Math.min(value, limit);
		}
		return value;
	}
	static public int[] concatArrays(int[] array, int[] added, boolean atFront) {
		// An empty array ignores atFront, since both orders give the same result. For example,
		// [1,2] plus [9] at the front gives [9,1,2].
		boolean flag = atFront && (array.length > 0);
		int[] result = new int[array.length + added.length];
		if (flag) {
			System.arraycopy(array, 0, result, added.length, array.length);
		} else {
			System.arraycopy(array, 0, result, 0, array.length);
		}
		for (int i = 0; i < added.length; i++) {
			if (flag) {
				result[i] = added[i];
			} else {
				result[array.length + i] = added[i];
			}
		}
		return result;
	}

	static public int[] copyFrom(int[] array, int dropCount, boolean dropFront) {
		// Drops dropCount items from the front or the back; a count above the length makes the
		// array size negative and the allocation throws.
		int[] result = new int[array.length - dropCount];
		System.arraycopy(array, dropFront ? dropCount : 0, result, 0, result.length);
		return result;
	}

	/**
	 * Removes the inclusive range start..end. For example, for [a,b,c,d,e] with start 1 and end 2,
	 * the prefix is [a] and the suffix has 5-2-1 = 2 items [d,e], so the result is [a,d,e].
	 */
	static public int[] removeAt(int[] array, int start, int end) {
		int[] prefix = new int[start];
		System.arraycopy(array, 0, prefix, 0, prefix.length);
		int[] suffix = new int[Math.max(0, array.length - end - 1)];
		System.arraycopy(array, end + 1, suffix, 0, suffix.length);
		int[] result = new int[array.length - (end - start) - 1];
		System.arraycopy(prefix, 0, result, 0, prefix.length);
		System.arraycopy(suffix, 0, result, prefix.length, suffix.length);
		return result;
	}

	/**
	 * Returns the second value of the first pair whose first value equals key, scanning in order.
	 */
	static public int lookupPair(int[][] pairs, int key) {
		for (int i = 0; i < pairs.length; i++) {
			if (pairs[i][0] == key) {
				return pairs[i][1];
			}
		}
		return -1;
	}

	
	static public void fillColorRect(Graphics g, int col, int x, int y, int w, int h) {
		g.setColor(col);
		g.fillRect(x, y, w, h);
	}

	static public void writeUnit(DataOutputStream out, GameUnit unit) throws IOException {
		if (unit == null) {
			// -1 stands for no unit; otherwise the unit's construction serial is written.
			out.writeInt(-1);
		} else {
			out.writeInt(unit.serial);
		}
	}
	
	static public int readIntValue(DataInputStream in) throws IOException {
		return in.readInt();
	}

	static public void writeIntArray(DataOutputStream out, int[] values) throws IOException {
		for (int i = 0; i < values.length; i++) {
			out.writeInt(values[i]);
		}
	}
	
	static public void readIntArray(DataInputStream in, int[] values) throws IOException {
		for (int i = 0; i < values.length; i++) {
			values[i] = in.readInt();
		}
	}

	static public void writeBytes(DataOutputStream out, byte[] values) throws IOException {
		out.write(values, 0, values.length);
	}
	
	static public void readBytes(DataInputStream in, byte[] values) throws IOException {
		in.read(values, 0, values.length);
	}

	static public void writeNullableIntArray(DataOutputStream out, int[] values) throws IOException {
		if (values == null) {
			// A length of -1 marks null, so null and an empty array stay distinct when read back.
			out.writeInt(-1);
		} else {
			out.writeInt(values.length);
			for (int i = 0; i < values.length; i++) {
				out.writeInt(values[i]);
			}
		}
	}

	static public int[] readNullableIntArray(DataInputStream in) throws IOException {
		int[] result = null;
		int count = in.readInt();
		if (count != -1) {
			result = new int[count];
			for (int i = 0; i < result.length; i++) {
				result[i] = in.readInt();
			}
		}
		return result;
	}
    public static void save() {
         ByteArrayOutputStream bas = null;
         DataOutputStream outDs = null;
         try {
              bas = new ByteArrayOutputStream();
              outDs = new DataOutputStream(bas);
              // Field order: mode, stage, three civs, three teams, player count, difficulty.
              // loadGame depends on the same order.
              outDs.writeInt(mode);
              outDs.writeInt(stage);
              for (int i = 0; i < playerCivs.length; i++) {
                   outDs.writeInt(playerCivs[i]);
              }
              for (int i = 0; i < playerTeams.length; i++) {
                   outDs.writeInt(playerTeams[i]);
              }
              outDs.writeInt(playerCount);
              outDs.writeInt(difficulty);
              bas.close();
              byte[] recordData = bas.toByteArray();
              RecordStoreHelper.writeRecord(1, 1, recordData);
         } catch (IOException e) {
              // ignored
         } finally {
              try {
                   if (bas != null) {
                        bas.close();
                   }
                   if (outDs != null) {
                        outDs.close();
                   }
              } catch (IOException e) {
              }
         }
    }
    public static boolean loadGame() {
         if (RecordStoreHelper.hasSavedData(1)) {
              ByteArrayInputStream bais = null;
              DataInputStream inDs = null;
              try {
                   byte[] recordData = RecordStoreHelper.readRecord(1, 1);
                   bais = new ByteArrayInputStream(recordData);
                   inDs = new DataInputStream(bais);
                   // Set before reading; reset to false if a read fails.
                   GameState2.loaded = true;
                   // Mode is read first because setStage uses it to choose the level table.
                   GameState2.setMode(inDs.readInt());
                   GameState2.setStage(inDs.readInt());
                   for (int i = 0; i < playerCivs.length; i++) {
                        playerCivs[i] = inDs.readInt();
                   }
                   for (int i = 0; i < playerTeams.length; i++) {
                        playerTeams[i] = inDs.readInt();
                   }
                   GameState2.playerCount = inDs.readInt();
                   GameState2.setDifficulty(inDs.readInt());
              } catch (IOException e) {
                   // An unreadable record is deleted so that the next call finds no saved data.
                   RecordStoreHelper.deleteStore(1);
                   GameState2.loaded = false;
                   return false;
              } finally {
                   try {
                        if (bais != null) {
                             bais.close();
                        }
                        if (inDs != null) {
                             inDs.close();
                        }
                   } catch (IOException e) {
                   }
              }
              return true;
         }
         return false;
    }

}
