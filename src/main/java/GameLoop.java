/*
 * Runs the game on its own thread: start installs a menu screen and launches run, which shows
 * three full-screen splash images for two seconds each, then loads and shows the current screen
 * and loops, updating and painting it at a fixed frame period until stop clears running. The
 * shared screen field holds whichever screen is active. startGame, startLevel and showMenu swap it
 * by unloading the old screen, installing a new one with setScreen, then loading and showing that.
 * setPaused makes the loop idle and silences music.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameLoop
  extends GameCanvas
  implements Runnable
{
  private GameScreen gameScreen;
  public MenuScreen menuScreen;
  private StartScreen startScreen;
  
  public GameLoop()
  {
    // Publishes this object through the static instance field.
    instance = this;
  }
  
  private volatile boolean running = false;
  private volatile boolean paused;
  private int errorCount = 0;
  /**
   * At 0, the first exception that escapes the main loop makes errorCount 1, which is not below 0,
   * so the app exits.
   */
  private int maxErrors = 0;
  public static int updatesPerFrame = 1;
  /**
   * Target frame period in milliseconds; run sleeps until each frame has taken at least this long.
   */
  public static int frameTime = 31;
  private boolean skipFrame = false;
  
  public final void start()
    throws Exception
  {
    this.menuScreen = new MenuScreen();
    // The screen is installed before the thread starts, so load and show in run act on this menu.
    setScreen(this.menuScreen);
    
    this.running = true;
    new Thread(this).start();
  }
  
  public final void stop()
  {
    this.running = false;
  }
  
  public final void run()
  {
    // splash sequence, two seconds per image
    try
    {
      splashImage = Image.createImage("/cn.png");
      canvas.prepareGraphics();
      canvas.graphics.setColor(0xFFFFFF);
      canvas.graphics.fillRect(0, 0, canvas.getWidth(), canvas.getHeight());
      canvas.graphics.drawImage(splashImage, canvas.getWidth() / 2, canvas.getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
      canvas.flushGraphics();
      System.gc();
      Thread.sleep(2000L);
      splashImage = Image.createImage("/cs.png");
      canvas.prepareGraphics();
      canvas.graphics.setColor(bannerColor);
      canvas.graphics.fillRect(0, 0, canvas.getWidth(), canvas.getHeight());
      canvas.graphics.drawImage(splashImage, canvas.getWidth() / 2, canvas.getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
      canvas.flushGraphics();
      System.gc();
      Thread.sleep(2000L);
      splashImage = Image.createImage("/splash.png");
      canvas.prepareGraphics();
      canvas.graphics.setColor(0x000000);
      canvas.graphics.fillRect(0, 0, canvas.getWidth(), canvas.getHeight());
      canvas.graphics.drawImage(splashImage, canvas.getWidth() / 2, canvas.getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
      canvas.flushGraphics();
      System.gc();
      Thread.sleep(2000L);

      splashImage = Image.createImage("/cs.png");
      screen.load();
      screen.show();
    }
    catch (Exception x) {}
    try
    {
      while (this.running)
      {
        // While paused, polls every 300 ms; the running check lets stop end the thread even when
        // paused.
        while (this.paused && this.running) {
          try
          {
            Thread.sleep(300L);
          }
          catch (InterruptedException ix) {}
        }
        // GameCanvas.frameTime is a different field from the frameTime period declared here and
        // advances by the number of updates in each frame.
        GameCanvas.frameTime += updatesPerFrame;
        long startTime = System.currentTimeMillis();
        if (screen != null)
        {
          // Runs updatesPerFrame input-and-update steps before one paint; checking running lets
          // stop cut the batch short.
          for (int i = 0; (i < updatesPerFrame) && (this.running); i++)
          {
            processInput();
            screen.update();
          }
          if (!this.running) {
            return;
          }
          if (this.skipFrame)
          {
            // The continue skips both painting and the frame-rate sleep, so the first frame after
            // startLevel is updated but not drawn.
            this.skipFrame = false;
            continue;
          }
          screen.paint(canvas.graphics);
          canvas.flushGraphics();
        }
        Thread.sleep(1L);
        // Elapsed time for this frame, including the 1 ms sleep; with frameTime 31 and 12 ms
        // elapsed, the thread sleeps 19 ms more.
        long sleepTime = System.currentTimeMillis() - startTime;
        try
        {
          if (sleepTime < frameTime) {
            Thread.sleep(frameTime - sleepTime);
          }
        }
        catch (InterruptedException ix)
        {
          System.out.println("Sleep error." + ix);
        }
        Thread.yield();
      }
    }
    catch (Exception x)
    {
      this.errorCount += 1;
      if (this.errorCount < this.maxErrors) {
        try
        {
          Thread.sleep(100L);
        }
        catch (Exception xa) { }
      } else {
        app.exit();
      }
    }
  }
  
  public final void setPaused(boolean pause)
  {
    // The screen is told to pause only when pausing; resuming just clears the flag and does not
    // restart the music stopped below.
    if ((pause) && (screen != null)) {
      screen.pause();
    }
    this.paused = pause;
    if (this.paused) {
      midiPlayer.stopAll(true);
    }
  }
  
  public final void startGame()
  {
    // The old screen is unloaded before the new one is built; garbage collection then runs twice
    // around a yield.
    screen.unload();
    this.startScreen = new StartScreen();
    setScreen(this.startScreen);
    screen.load();
    screen.show();
    System.gc();
    Thread.yield();
    System.gc();
  }
  
  public final void startLevel(int levelIndex)
  {
    screen.unload();
    this.gameScreen = new GameScreen();
    setScreen(this.gameScreen);
    // Cast to byte, so indices above 127 wrap to negative values; it is set before load runs.
    GameCanvas.levelIndex = ((byte)levelIndex);
    screen.load();
    screen.show();
    this.skipFrame = true;
  }
  
  public final void showMenu(int page)
  {
    screen.unload();
    this.menuScreen = new MenuScreen();
    setScreen(this.menuScreen);
    // The page is set before load and show run on the new menu.
    this.menuScreen.page = page;
    screen.load();
    screen.show();
    System.gc();
    Thread.yield();
    System.gc();
  }
}
