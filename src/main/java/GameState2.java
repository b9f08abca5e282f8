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

	public static int[] stats = new int[3];

    public static int[] savedStats = new int[3]; 

	public static int difficulty;

	public static int credits;

	public static int menuIndex;

	public static boolean loaded;

	public static ScalableImage imageHud;

	public static ScalableImage imageMap;

	public static ScalableImage imageUi;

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
	
    public static void setCredits(int newCredits)
    {
    	credits = newCredits;
    }   
	public static void setPrimaryStat(int p0)
	{
		stats[0] = p0;
	}
	public static int getPrimaryStat()
	{
		return stats[0];
	}

	public static void setStatsFrom(int p0) {
	     GameState2.setStats(stats[0], p0);
	}
	public static void setStats(int p0, int p1) {
	     stats[0] = p0;
	     stats[1] = p1;
	     if ((p0 != 0) && (p1 != 0)) {
	          stats[2] = 0;
	     } else if ((p0 == 1) || (p1 == 1)) {
	          stats[2] = 2;
	     } else {
	          stats[2] = 1;
	     }
	}
	public static void setSavedStats(int[] stats) {
        savedStats[0] = stats[0];
        savedStats[1] = stats[1];
        savedStats[2] = stats[2];
        difficulty = savedStats[2] == -1? 2 : 3;
   }
	public static void setScreen(int screen) {
        GameState2.menuIndex = screen;
}
    public static int getScreen(){ return menuIndex;}

    public static ScalableImage[] splitImage(ScalableImage image, int sections) {
     int sectionWidth = image.getWidth() / sections;
     int sectionHeight = image.getHeight();
     ScalableImage[] subImages = new ScalableImage[sections];
     for (int i = 0; i < sections; i++) {
          subImages[i] = new ScalableImage(image, i * sectionWidth, 0, sectionWidth, sectionHeight);
     }
     return subImages;
}
	static public void toScreen(int p0, int p1, int[] out) {
		int ix = p0 >> 8;
		int iy = p1 >> 8;
		out[0] = ((ix - iy) * GameState.tileStepX / 48);
		out[1] = ((ix + iy) * GameState.tileStepY / 48);
	}
	static public int toScreenX(int p0, int p1) {
		return (p0 - p1) * GameState.tileStepX;
	}
	static public int toScreenY(int p0, int p1) {
		return (p0 + p1) * GameState.tileStepY;
	}
	static public int toTile(int p0) {
		return (p0 >> 8) / 48;
	}

	static public int toFixed(int p0) {
		return (p0 * 48) << 8;
	}

	/**
	 * converts tile coordinate to fixed point, optionally offset by half a tile.
	 */
	static public int toFixedCenter(int p0, boolean half) {
		return (p0 * 48 + (half ? 24 : 0)) << 8;
	}
	static void init() {
	     imageHud = new ScalableImage(AssetLoader.loadResource(571015428));
	     imageMap = new ScalableImage(AssetLoader.loadResource(571015429));
	     imageUi = new ScalableImage(AssetLoader.loadResource(571015430));
	     visitFlags = new int[GameApp.bufferWidth];
	}
	 public static void debugLog(String p0){}
	 public static void debugLogWithCode(int p0, String p1){}
	 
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
			result = (a << 8) / b;
		}
		return result;

	}
	/**
	 * Limits value to the range -limit..limit.
	 */
	public static int clamp(int value, int limit) {
		if (value < 0) {
			return Math.max(value, -limit);
		}
		if (value > 0) {
			return Math.min(value, limit);
		}
		return value;
	}
	static public int[] concatArrays(int[] p0, int[] p1, boolean p2) {
		boolean flag = p2 && (p0.length > 0);
		int[] m = p0;
		int[] result = new int[p0.length + p1.length];
		if (flag) {
			System.arraycopy(m, 0, result, p1.length, m.length);
		} else {
			System.arraycopy(m, 0, result, 0, m.length);
		}
		for (int i = 0; i < p1.length; i++) {
			if (flag) {
				result[i] = p1[i];
			} else {
				result[p0.length + i] = p1[i];
			}
		}
		return result;
	}

	static public int[] copyFrom(int[] p0, int p1, boolean p2) {
		int[] result = new int[p0.length - p1];
		System.arraycopy(p0, p2 ? p1 : 0, result, 0, result.length);
		return result;
	}

	static public int[] removeAt(int[] p0, int p1, int p2) {
		int m = p1;
		int[] prefix = new int[m];
		System.arraycopy(p0, 0, prefix, 0, prefix.length);
		int[] suffix = new int[Math.max(0, p0.length - p2 - 1)];
		System.arraycopy(p0, p2 + 1, suffix, 0, suffix.length);
		int[] result = new int[p0.length - (p2 - m) - 1];
		System.arraycopy(prefix, 0, result, 0, prefix.length);
		System.arraycopy(suffix, 0, result, prefix.length, suffix.length);
		return result;
	}

	static public int lookupPair(int[][] p0, int p1) {
		for (int i = 0; i < p0.length; i++) {
			if (p0[i][0] == p1) {
				return p0[i][1];
			}
		}
		return -1;
	}

	
	static public void fillColorRect(Graphics g, int col, int x, int y, int w, int h) {
		g.setColor(col);
		g.fillRect(x, y, w, h);
	}

	static public void writeUnit(DataOutputStream p0, GameUnit p1) throws IOException {
		if (p1 == null) {
			p0.writeInt(-1);
		} else {
			p0.writeInt(p1.serial);
		}
	}
	
	static public int readIntValue(DataInputStream p0) throws IOException {
		return p0.readInt();
	}

	static public void writeIntArray(DataOutputStream p0, int[] p1) throws IOException {
		for (int i = 0; i < p1.length; i++) {
			p0.writeInt(p1[i]);
		}
	}
	
	static public void readIntArray(DataInputStream p0, int[] p1) throws IOException {
		for (int i = 0; i < p1.length; i++) {
			p1[i] = p0.readInt();
		}
	}

	static public void writeBytes(DataOutputStream p0, byte[] p1) throws IOException {
		p0.write(p1, 0, p1.length);
	}
	
	static public void readBytes(DataInputStream p0, byte[] p1) throws IOException {
		p0.read(p1, 0, p1.length);
	}

	static public void writeNullableIntArray(DataOutputStream p0, int[] p1) throws IOException {
		if (p1 == null) {
			p0.writeInt(-1);
		} else {
			p0.writeInt(p1.length);
			for (int i = 0; i < p1.length; i++) {
				p0.writeInt(p1[i]);
			}
		}
	}

	static public int[] readNullableIntArray(DataInputStream p0) throws IOException {
		int[] result = null;
		int count = p0.readInt();
		if (count != -1) {
			result = new int[count];
			for (int i = 0; i < result.length; i++) {
				result[i] = p0.readInt();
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
              outDs.writeInt(mode);
              outDs.writeInt(stage);
              for (int i = 0; i < stats.length; i++) {
                   outDs.writeInt(stats[i]);
              }
              for (int i = 0; i < savedStats.length; i++) {
                   outDs.writeInt(savedStats[i]);
              }
              outDs.writeInt(difficulty);
              outDs.writeInt(credits);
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
                   GameState2.loaded = true;
                   GameState2.setMode(inDs.readInt());
                   GameState2.setStage(inDs.readInt());
                   for (int i = 0; i < stats.length; i++) {
                        stats[i] = inDs.readInt();
                   }
                   for (int i = 0; i < savedStats.length; i++) {
                        savedStats[i] = inDs.readInt();
                   }
                   GameState2.difficulty = inDs.readInt();
                   GameState2.setCredits(inDs.readInt());
              } catch (IOException e) {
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
