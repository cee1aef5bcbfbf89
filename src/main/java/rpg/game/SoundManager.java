/*
 * Plays bundled MIDI tracks through the MMAPI Player, one at a time. playTrack stops every slot,
 * rebuilds the requested player from a numbered resource, then realizes, prefetches and starts it,
 * and records it as currentTrack and activePlayer. setVolume acts only on that active player.
 * Nothing plays while hud.soundOn is false. Most media calls sit in try blocks that ignore their
 * exceptions.
 */
package rpg.game;

import java.io.InputStream;

import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public class SoundManager {
    Player musicPlayer;
    Player activePlayer;
    public static final byte TRACK_0 = 0;
    public static final byte TRACK_1 = 1;
    public static final byte TRACK_2 = 2;
    public static final byte TRACK_3 = 3;
    public static final byte TRACK_4 = 4;
    public static final byte TRACK_5 = 5;
    public static final byte TRACK_6 = 6;
    public static final byte TRACK_7 = 7;
    public static final byte TRACK_8 = 8;
    BattleCanvas game;
    public byte currentTrack;
    Player[] players;

    public SoundManager(BattleCanvas canvas) {
        game = canvas;
        // Slots are indexed by track number; eight slots cover indices 0 to 7.
        players = new Player[8];
        // -1 means no track, so the first playTrack of any index takes the rebuild path.
        currentTrack = -1;
    }

    public void setVolume(byte vol) {
        if (activePlayer != null) {
            try {
                // A player that offers no VolumeControl gives null and is left unchanged.
                VolumeControl vc = (VolumeControl)((Controllable)activePlayer).getControl("VolumeControl");
                if (vc != null) {
                    vc.setLevel(vol);
                }
            } catch (Exception e) {
            }
        }
    }

    public boolean isPlaying(byte idx) {
        // The state check matters for one-shot tracks: one that has finished stays in currentTrack
        // but no longer reports STARTED, so this returns false.
        if (currentTrack == idx && players[idx] != null && players[idx].getState() == Player.STARTED) {
            return true;
        }
        return false;
    }

    public void closePlayer(byte idx) {
        try {
            if (players[idx] != null) {
                // The player is stopped, then its resources are released, then it is closed. The
                // slot is nulled so later calls see no player.
                players[idx].stop();
                players[idx].deallocate();
                players[idx].close();
                players[idx] = null;
            }
        } catch (Exception e) {
        }
    }

    public void createPlayer(byte idx) {
        InputStream is = null;
        try {
            is = getClass().getResourceAsStream("/res/" + (idx + 1) + ".mid");
            players[idx] = Manager.createPlayer(is, "audio/midi");
        } catch (Exception e) {
            System.out.println("DDGAudio Constructor: " + e);
        }
        // Tracks 0, 1, 6 and 7 loop without end (-1); every other track plays once.
        if (idx == TRACK_0 || idx == TRACK_1 || idx == TRACK_6 || idx == TRACK_7) {
            players[idx].setLoopCount(-1);
        } else {
            players[idx].setLoopCount(1);
        }
    }

    public void playTrack(byte idx) {
        if (!game.hud.soundOn) {
            return;
        }
        // A rebuild happens only when switching to a different track. Asking again for the current
        // track goes straight to the stop and start below.
        if (idx >= 0 && currentTrack != idx) {
            stopAll();
            closePlayer(idx);
            try {
                createPlayer(idx);
                players[idx].realize();
                players[idx].prefetch();
            } catch (Exception e) {
            }
        }
        if (idx >= 0) {
            try {
                players[idx].stop();
                players[idx].start();
                // currentTrack and activePlayer change only if start did not throw.
                currentTrack = idx;
                activePlayer = players[idx];
            } catch (Exception e) {
            }
        }
    }

    public void stopAll() {
        for (byte i = 0; i < players.length; i++) {
            stopTrack(i);
        }
        // Reset after stopping, so the next playTrack rebuilds even the same index.
        currentTrack = -1;
    }

    public void stopTrack(byte idx) {
        try {
            if (players[idx] != null) {
                players[idx].stop();
                // Unlike closePlayer, this keeps the player object in its slot.
                players[idx].deallocate();
            }
        } catch (Exception e) {
        }
    }
}
