/*
 * Keeps a small table of sound resource paths and MIME types, and plays one at a time through a
 * single MMAPI Player. register fills the first free slot and returns its index, which play takes.
 * play keeps the current Player when asked for the same index again; otherwise it closes that
 * Player and creates a new one. closeAll drops the Player and resets the current index, so the
 * next play recreates it.
 */
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class SoundPlayer {

  private String paths[];
  private String mimeTypes[];
  private Player player;
  private int currentIndex = -1;

  public SoundPlayer(int capacity) {
    paths = new String[5];
    mimeTypes = new String[5];
  }

  public final int register(String path, String mimeType) {
    int index;
    // Finds the first free slot; the method returns -1 when the table is full.
    for (index = 0; index < paths.length; ++index) if (paths[index] == null) break;
    if (index < paths.length) try {
      // The leading slash makes the path absolute for getResourceAsStream.
      paths[index] = new StringBuffer().append("/").append(path).toString();
      mimeTypes[index] = mimeType;
      return index;
    }
    catch (Exception e) {}
    return -1;
  }

  public final void play(int index, int times, int volumeLevel) {
    try {
      // A new Player is created, and the volume set, only when the index changes.
      if (currentIndex != index) {
        if (player != null) closeAll();
        player = Manager.createPlayer(getClass().getResourceAsStream(paths[index]), mimeTypes[index]);
        player.realize();
        try {
          final VolumeControl volume;
          if ((volume = (VolumeControl)player.getControl("VolumeControl")) != null) volume.setLevel(volumeLevel);
        }
        catch (final Exception e) {}
      }
      // Playback starts only if not already started. times goes to setLoopCount, where -1 loops
      // indefinitely.
      if (player.getState() != Player.STARTED) {
        player.setLoopCount(times);
        player.start();
      }
      currentIndex = index;
    }
    catch (final Exception e) {}
  }

  public final void closeAll() {
    for (int i = 0; i < paths.length; ++i) {
      if (paths[i] == null) continue;
      try {
        if (player != null) try {
          player.close();
        }
        catch (Exception e) {}
        finally {
          player = null;
          currentIndex = -1;
        }
      }
      catch (final Exception e) {}
    }
  }

}
