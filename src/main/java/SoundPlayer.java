/*
 * Static MMAPI sound manager with three modes chosen by GameApp flags. With noSounds, most calls
 * return at once. With soundNoCacheCpet, no cache is kept and only currentPlayer is tracked, with
 * its id in pendingId. Otherwise players are kept in a Hashtable keyed by sound id, and under
 * soundCpet each one is released and rebuilt whenever it is cached or played. playNow stops the
 * same id first, so playing a sound again restarts it, and stop returns players to a prefetched
 * state for reuse.
 */
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public class SoundPlayer {
    public static boolean soundEnabled = true;
    public static boolean vibrationEnabled = true;
    private static Player currentPlayer = null;
    private static Hashtable playerCache = null;
    private static int pendingId = 0;
    public static int volume = 70;

    public static void preload(int id) {
        cacheSound(id, null, 0);
    }

    public static void cacheSound(int id, byte[] data, int type) {
        if (id == 0) {
            return;
        }
        if (GameApp.noSounds || GameApp.soundNoCacheCpet) {
            if (data == null) {
                ResourceLoader.uncache(id);
                return;
            }
            return;
        }
        if (playerCache == null) {
            playerCache = new Hashtable();
        }
        Integer key = new Integer(id);
        Player player = (Player) playerCache.get(key);
        // Under soundCpet any cached player is closed and replaced by a newly built one.
        if (player == null || GameApp.soundCpet) {
            if (GameApp.soundCpet) {
                release(id);
            }
            player = createPlayer(id, data, type);
            if (player != null) {
                playerCache.put(key, player);
            }
            ResourceLoader.uncache(id);
        }
    }

    private static Player createPlayer(int id, byte[] data, int type) {
        Player player = null;
        if (data == null) {
            // Without supplied data, the type comes from the id's high bits (mask 0x1F000000), so
            // the id itself selects the MIME type. Values that match nothing fall back to WAV.
            type = id & 0x1F000000;
        }
        String mimeType;
        if (type == 184549376) {
            mimeType = "audio/midi";
        } else if (type == 167772160) {
            mimeType = "audio/mpeg";
        } else if (type == 301989888) {
            mimeType = "audio/amr";
        } else if (type == 268435456) {
            mimeType = "audio/adpcm";
        } else {
            mimeType = "audio/x-wav";
        }
        InputStream is = null;
        try {
            if (data == null) {
                is = ResourceLoader.openStream(id);
            } else {
                is = new ByteArrayInputStream(data);
            }
            player = Manager.createPlayer(is, mimeType);
            // The player is realized and given the stored volume only when GameApp.soundVolume is
            // positive; otherwise it is returned unrealized.
            if (GameApp.soundVolume > 0) {
                player.realize();
                VolumeControl vc = (VolumeControl) player
                        .getControl("VolumeControl");
                if (vc != null) {
                    vc.setLevel(volume);
                }
            }
        } catch (Exception exc) {
            try {
                // If setup throws, the stream is closed only when no player owns it. A player that
                // failed later in setup is still returned.
                if (player == null && is != null) {
                    is.close();
                }
            } catch (Exception e) {
            }
        }
        return player;
    }

    public static void play(int id, boolean loop) {
        if (GameApp.noSounds) {
            return;
        }
        if (!soundEnabled || id == 0) {
            return;
        }
        playNow(id, loop);
    }

    public static void playNow(int id, boolean loop) {
        if (GameApp.noSounds) {
            return;
        }
        if (!soundEnabled || id == 0) {
            return;
        }
        // In no-cache mode the previous player is closed before a new one is made, so at most one
        // player exists at a time.
        if (GameApp.soundNoCacheCpet && currentPlayer != null) {
            currentPlayer.close();
        }
        stop(id);
        Player player = null;
        // If the cache has never been created, preload builds it along with this player. Otherwise
        // the player comes from a plain lookup, and createPlayer is the fallback when either path
        // yields null.
        if (GameApp.soundCpet || playerCache == null) {
            if (!GameApp.soundNoCacheCpet) {
                preload(id);
                Integer key = new Integer(id);
                player = (Player) playerCache.get(key);
            } else {
                pendingId = id;
            }
        } else {
            Integer key = new Integer(id);
            player = (Player) playerCache.get(key);
        }
        if (player == null) {
            player = createPlayer(id, null, 0);
        }
        currentPlayer = player;
        try {
            if (loop) {
                // A loop count of -1 repeats until stopped; 1 plays the sound once.
                player.setLoopCount(-1);
            } else {
                player.setLoopCount(1);
            }
            player.start();
        } catch (Exception e) {
        }
    }

    public static void adjustVolume(boolean increase) {
        if (increase) {
            // Volume moves in steps of 10, clamped to 0..100, so 95 goes to 100 and 5 goes to 0.
            // The new level is applied to the current player at once.
            volume += 10;
            if (volume > 100) {
                volume = 100;
            }
        } else {
            volume -= 10;
            if (volume < 0) {
                volume = 0;
            }
        }
        try {
            Controllable player = currentPlayer;
            if (player != null) {
                VolumeControl vc = (VolumeControl) player.getControl("VolumeControl");
                if (vc != null) {
                    vc.setLevel(volume);
                }
            }
        } catch (Exception e) {
        }
    }

    public static void stopAll() {
        if (GameApp.noSounds) {
            return;
        }
        if (GameApp.soundNoCacheCpet) {
            // Without a cache, only the pending sound can be stopped.
            stop(pendingId);
            return;
        }
        if (playerCache == null) {
            return;
        }
        Enumeration keys = playerCache.keys();
        while (keys.hasMoreElements()) {
            stop((Integer) keys.nextElement());
        }
    }

    public static void stop(int id) {
        if (GameApp.noSounds) {
            return;
        }
        Player player = null;
        if (GameApp.soundNoCacheCpet) {
            if (id == pendingId) {
                player = currentPlayer;
                pendingId = 0;
            }
        } else if (playerCache != null) {
            Integer key = new Integer(id);
            player = (Player) playerCache.get(key);
        }
        if (player != null
                && (player.getState() == 400 || player.getState() == 300)) {
            try {
                player.stop();
                player.deallocate();
                player.prefetch();
            } catch (Exception e) {
            }
            if (currentPlayer == player) {
                currentPlayer = null;
            }
            // No-cache players are closed after stopping, and soundCpet players are removed from
            // the cache, to be rebuilt on the next play.
            if (GameApp.soundNoCacheCpet) {
                player.close();
            } else if (GameApp.soundCpet) {
                release(id);
            }
        }
    }

    public static synchronized void vibrate(int duration) {
        if (!vibrationEnabled) {
            return;
        }
        GameApp.display.vibrate(duration / 1);
    }

    public static void release(int id) {
        Player player;
        if (GameApp.noSounds) {
            return;
        }
        if (id != 0 && playerCache != null) {
            player = null;
            if (GameApp.soundNoCacheCpet) {
                if (id == pendingId) {
                    player = currentPlayer;
                    pendingId = 0;
                }
            } else {
                Integer key = new Integer(id);
                // Removing the player from the cache before closing it means a later play builds a
                // new one rather than reusing a closed player.
                player = (Player) playerCache.remove(key);
            }
            if (player != null) {
                player.close();
            }
        }
    }
}
