package unnamed;

import java.io.ByteArrayInputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

// Plays the scripts' sounds (game.loadSound) looping; players are kept by name.
public final class SoundManager {

    private Hashtable players;
    private Player current;

    public SoundManager() {
        this.players = new Hashtable();
    }

    // Plays the resource looping when sound is on; a failure is quiet.
    public final void loadSound(String name) {
        if (!GameEngine.getInstance().isSoundEnabled()) {
            return;
        }
        try {
            this.stop();
            Player player = (Player) this.players.get(name);
            if (player == null) {
                String type = name.endsWith(".mid") || name.endsWith(".midi") ? "audio/midi" : "audio/x-wav";
                player = Manager.createPlayer(new ByteArrayInputStream(ResourceLoader.getInstance().readBytes(name)), type);
                player.setLoopCount(-1);
                this.players.put(name, player);
            }
            this.current = player;
            player.start();
        } catch (Exception e) {
        }
    }

    // Stops the sound playing now.
    public final void stop() {
        stop(this.current, false);
        this.current = null;
    }

    // Stops every sound; they stay loaded.
    public final void stopAll() {
        this.stopAll(false);
    }

    // Stops every sound; close also releases the players.
    public final void stopAll(boolean close) {
        Enumeration e = this.players.elements();
        while (e.hasMoreElements()) {
            stop((Player) e.nextElement(), close);
        }
        if (close) {
            this.players.clear();
        }
        this.current = null;
    }

    private static void stop(Player player, boolean close) {
        try {
            if (player != null) {
                player.stop();
                if (close) {
                    player.close();
                }
            }
        } catch (Exception e) {
        }
    }
}
