/*
 * Plays MIDI music through the Mobile Media API with one current Player at a time. playTrack maps
 * a track index to a resource in songPaths, then builds, prefetches and starts a player at the
 * scaled volume, or reuses the existing one when the same track is requested again. As listener of
 * that player, playerUpdate keeps a count of start and stop events and replays the current track
 * while repeat is set. The mode byte gates playback and selects which shared label getText
 * returns, and setMode stops players when it changes.
 */
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public final class MidiPlayer
  extends GameCanvas
  implements PlayerListener
{
  private String[] songPaths = { "/0.mid", "/1.mid", "/01.mid", "/02.mid"};
  
  private int maxVolume = 100;
  public int volume = 50;
  private Vector activePlayers = new Vector(8);
  private int startedCount;
  private static StringBuffer[] texts = new StringBuffer[4];
  public byte mode;
  private Player player;
  private VolumeControl volumeControl;
  private int currentTrack;
  public boolean repeat;
  
  public MidiPlayer()
  {
    this.mode = 5;
    this.currentTrack = -1;
    this.repeat = false;
  }
  
  private int getScaledVolume()
  {
    // Multiplies before dividing; volume 50 with maxVolume 100 gives 50*100/100 = 50.
    return this.volume * this.maxVolume / 100;
  }
  
  public final void stopAll(boolean stopCurrentFirst)
  {
    if (stopCurrentFirst)
    {
      stopCurrent();
    }
    // Stops every open player held in activePlayers, skipping null or closed ones and ignoring
    // errors from stop.
    for (int i = 0; i < this.activePlayers.size(); i++)
    {
      Player activePlayer;
      if (((activePlayer = (Player)this.activePlayers.elementAt(i)) != null) && (activePlayer.getState() != Player.CLOSED)) {
        try
        {
          activePlayer.stop();
        }
        catch (Exception e) {}
      }
    }
  }
  
  public final synchronized void playTrack(int trackIndex, int loopMode)
  {
    // No playback at zero or negative volume, or in any mode other than 1, 3 or 5.
    if (this.volume <= 0) {
      return;
    }
    if ((this.mode != 1) && (this.mode != 3) && (this.mode != 5)) {
      return;
    }
    try
    {
      // The same track, still open, is resumed rather than reloaded, and only if it is not already
      // started.
      if ((this.player != null) && (this.currentTrack == trackIndex) && (this.player.getState() != Player.CLOSED))
      {
        if (this.player.getState() != Player.STARTED) {
          this.player.start();
        }
      }
      else
      {
        // stopCurrent clears repeat, so only a loopMode of -1 below turns it back on.
        stopCurrent();
        this.player = createPlayer(this.songPaths[trackIndex]);
        if (this.player != null)
        {
          this.player.addPlayerListener(this);
          this.currentTrack = trackIndex;
          // The player goes through realize and prefetch before start, and the volume is applied
          // after prefetch.
          this.player.realize();
          // -1 requests endless looping
          if (loopMode == -1) {
            this.repeat = true;
          }
          this.player.prefetch();
          this.volumeControl = ((VolumeControl)this.player.getControl("javax.microedition.media.control.VolumeControl"));
          if (this.volumeControl != null) {
            this.volumeControl.setLevel(getScaledVolume());
          }
          this.player.start();
        }
      }
      return;
    }
    catch (Exception x)
    {
      // On failure the exception text is drawn at (40, 40) on screen and the current player and
      // track are reset to none.
      canvas.graphics.drawString(x.toString(), 40, 40, 0);
      canvas.flushGraphics();
      try
      {
        stopCurrent();
      }
      catch (Exception ey) { }
      this.currentTrack = -1;
      this.player = null;
    }
  }
  
  private void stopCurrent()
  {
    // repeat is cleared before stop so the STOPPED event this raises does not make playerUpdate
    // replay the track.
    this.repeat = false;
    if (this.player != null) {
      try
      {
        this.player.stop();
      }
      catch (Exception e) {}
      this.player.deallocate();
      this.player.close();
      this.player = null;
      this.volumeControl = null;
      this.currentTrack = -1;
    }
  }
  
  private static Player createPlayer(String path)
  {
    InputStream stream;
    // Returns null when the resource is missing or the player cannot be created; in the latter
    // case the stream is closed.
    if ((stream = path.getClass().getResourceAsStream(path)) != null) {
      try
      {
        return Manager.createPlayer(stream, "audio/midi");
      }
      catch (Exception x)
      {
        canvas.graphics.drawString(x.toString(), 40, 40, 0);
        canvas.flushGraphics();
        try
        {
          stream.close();
          return null;
        }
        catch (Exception e) {}
      }
    }
    return null;
  }
  
  public final void playerUpdate(Player updatedPlayer, String event, Object eventData)
  {
    // Events are compared by reference against the PlayerListener constants.
    if (event == PlayerListener.STARTED) {
      this.startedCount += 1;
    } else if ((event == PlayerListener.END_OF_MEDIA) || (event == PlayerListener.STOPPED)) {
      this.startedCount -= 1;
      if (this.repeat) {
        // With the same track still open, playTrack just starts it again; loopMode 1 leaves repeat
        // set, so the track keeps looping.
        playTrack(this.currentTrack, 1);
      }
    }
  }
  
  public final void setMode(int mode)
  {
    // Normalizes mode to 0, 1, 2 or 5: 3, 4 and anything above 5 become 0, negatives become 2. For
    // example setMode(7) yields 0, which stops every player including the current one.
    if ((mode > 2) && (mode != 5)) {
      mode = 0;
    }
    if (mode < 0) {
      mode = 2;
    }
    if (this.mode != mode)
    {
      this.mode = ((byte)mode);
      if (this.mode == 1) {
        stopAll(false);
      } else if ((this.mode == 0) || (this.mode == 2)) {
        stopAll(true);
      } else if (this.mode == 1) {
        stopCurrent();
      }
    }
  }
  
  public final StringBuffer getText()
  {
    // Mode 5 shares the label in slot 2; other modes index texts directly.
    if (this.mode == 5) {
      return texts[2];
    }
    return texts[this.mode];
  }
  
  public static void setTexts(StringBuffer[] newTexts)
  {
    // Stores the given array itself, shared by every instance since texts is static.
    texts = newTexts;
  }
}
