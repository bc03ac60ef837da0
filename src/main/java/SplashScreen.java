import javax.microedition.lcdui.Graphics;

/**
 * First screen: shows the start page, loads the shared resources once and hands over to the title
 * menu. It is also the ending screen (state 8) that the last dialogue leads to, which returns to
 * the title.
 */
public final class SplashScreen extends BaseScreen
{
  // Frames the current page has been shown.
  private int frames = 0;
  // GameCanvas.loadResources runs only once per application start.
  private boolean loaded = false;
  private String[] endingLines = null;

  public SplashScreen(GameCanvas canvas)
  {
    super(canvas);
    // GameCanvas makes this screen current directly, so its first page is set here.
    this.state = 0;
  }

  public final void loadForState(byte action)
  {
    switch (action)
    {
    case 8:
      // Cases 1 to 3 of Game.specialState each add one line; any other value leaves only the
      // heading and the closing lines.
      String s = "    \u5168\u5267\u7ec8\n\n";
      switch (Game.specialState)
      {
      case 1:
        s += "    \u975e\u70df\u4e0e\u82cf\u5c0f\u5c0f\u90fd\u56de\u5230\u4e86\u4f60\u7684\u8eab\u8fb9\u3002\n";
        break;
      case 2:
        s += "    \u975e\u70df\u56de\u5230\u4e86\u4f60\u7684\u8eab\u8fb9\u3002\n";
        break;
      case 3:
        s += "    \u82cf\u5c0f\u5c0f\u56de\u5230\u4e86\u4f60\u7684\u8eab\u8fb9\u3002\n";
        break;
      default:
        break;
      }
      s += "    \u611f\u8c22\u60a8\u7684\u6e38\u73a9\uff01\n\n    \u6309\u786e\u8ba4\u952e\u8fd4\u56de\u4e3b\u83dc\u5355";
      // Wrapped to 180 px with the canvas font once here, not on each paint.
      this.endingLines = Game.wrapText(s, 180, this.canvas.font, true);
      break;
    }
  }

  public final void onInterrupt()
  {
  }

  public final void onLeave(byte code)
  {
    // The wrapped lines are dropped on leaving, so loadForState(8) has to run again before the
    // ending shows them.
    this.endingLines = null;
    System.gc();
  }

  public final void setMode(byte mode)
  {
    this.state = mode;
    // Both pages count frames from the mode change: the one-frame delay before loading and the
    // 10-frame pause on the ending.
    this.frames = 0;
    // A key still held from the previous screen must not count as a press here.
    clearKeys();
    if (mode == 8)
    {
      // The map music is not wanted on the ending page; the progress (with the ending's reward)
      // is kept for Continue.
      if (Game.bgMusic != null)
        Game.bgMusic.rewind();
      // Starts the ending text at its top.
      this.canvas.scrollY = 0;
      GameCanvas.saveGame();
    }
  }

  public final void paintContent(Graphics g)
  {
    switch (this.state)
    {
    case 0:
      GameCanvas.fillScreen(g, 0, null);
      Game.drawOutlinedText(g, "\u6b63\u5728\u8f7d\u5165...", 120, 160, 17, 16777215, 146920);
      g.setColor(16777215);
      drawProgress(g);
      // The first frame shows the page before the loading blocks the frame loop.
      if (this.frames++ > 0 && !this.loaded)
      {
        this.loaded = true;
        this.canvas.loadResources();
        // Set after loading so the progress bar reads full.
        Game.loadProgress = 99;
        this.canvas.switchScreen(this.canvas.archiveScreen, (byte)1, (byte)0);
      }
      break;
    case 8:
      GameCanvas.fillScreen(g, 0, null);
      // Without loadForState(8) the page shows only the confirm icon.
      if (this.endingLines != null)
        this.canvas.drawScrollLines(g, this.endingLines, 60, 200, GameCanvas.FONT_HEIGHT);
      SpriteImage.resetClip(g, 0, 0, 240, 320);
      if (this.canvas.confirmImages[0] != null)
        this.canvas.confirmImages[0].draw(g, 6, 318, 36);
      // A short pause so the confirm that closed the last dialogue does not skip the page.
      if (this.frames++ > 10 && isKeyPressed(GameCanvas.confirmKeys))
      {
        this.canvas.switchScreen(this.canvas.archiveScreen, (byte)1, (byte)0);
      }
      break;
    }
  }
}
