/*
 * Loads four players from bundled MIDI and MP3 resources when constructed, realizing and
 * prefetching each so that start can begin playback without loading first. It plays or stops them
 * by index. Playback only happens while GameScreens.soundSetting is 1, and player exceptions are
 * caught and ignored.
 */
package LordaNix;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public class SoundManager {

    public static final int SFX_CAROL = 0;
    public static final int SFX_ITEM = 1;
    public static final int SFX_CRASH = 2;
    public static final int SFX_SNOW = 3;
    /**
     * A value outside 0..3 that stopSound treats as every player.
     */
    public static final int ALL_SOUNDS = 999;

    /**
     * Indexed by the SFX_ constants. If one load throws, the try block ends there and the players
     * after it stay null.
     */
    public Player[] players = new Player[4];

    public SoundManager() {
        try {
            InputStream is;
            is = this.getClass().getResourceAsStream("/LordaNix/sfx/christmass_carol.mid");
            players[SFX_CAROL] = Manager.createPlayer(is, "audio/midi");
            players[SFX_CAROL].realize();
            players[SFX_CAROL].prefetch();

            is = this.getClass().getResourceAsStream("/LordaNix/sfx/item.mid");
            players[SFX_ITEM] = Manager.createPlayer(is, "audio/midi");
            players[SFX_ITEM].realize();
            players[SFX_ITEM].prefetch();

            is = this.getClass().getResourceAsStream("/LordaNix/sfx/crash.mid");
            players[SFX_CRASH] = Manager.createPlayer(is, "audio/midi");
            players[SFX_CRASH].realize();
            players[SFX_CRASH].prefetch();

            is = this.getClass().getResourceAsStream("/LordaNix/sfx/snowmove.mp3");
            players[SFX_SNOW] = Manager.createPlayer(is, "audio/mpeg");
            players[SFX_SNOW].realize();
            players[SFX_SNOW].prefetch();
        } catch (Exception e) {
        }
    }

    public void stopSound(int sound) {
        try {

            switch (sound) {
                case ALL_SOUNDS:
                    for (int i = 0; i < players.length; i++) {
                        players[i].stop();
                    }
                    break;

                default:
                    players[sound].stop();
                    break;
            }
        } catch (Exception e) {
        }
    }

    public void playSound(int sound) {
        // 1 is the sound-on value, and it is the default that loadOptions sets when no options
        // record exists.
        if (GameScreens.soundSetting == 1) {
            try {
                players[sound].start();
            } catch (Exception e) {
            }
        }
    }
}
