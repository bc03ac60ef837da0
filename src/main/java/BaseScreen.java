import javax.microedition.lcdui.Graphics;

/**
 * Base of every screen: holds the canvas and the page state, answers key queries over the held
 * keys (canvas.keyState) and the one-frame snapshot (canvas.pressedKeys), runs the deferred load
 * that GameCanvas.switchScreen starts, and shows the purchase page that buy opens.
 */
public abstract class BaseScreen
{
  // Purchase parameters read from /res/mc.png by GameCanvas.loadConfig; handed to the billing
  // stand-in with every payment request.
  public static String primaryConfig = null;
  public static String secondaryConfig = null;
  protected GameCanvas canvas;
  // Current page of the screen; paintContent switches on it.
  public byte state = 0;
  // State that beginLoad asked for; -1 when no load is pending.
  private byte loadState = -1;
  // Frames the loading page has been shown for the pending load.
  private byte loadFrames = 0;
  // Purchase page: the index being offered (-1 = none), the mode to return to and its text.
  private byte purchaseIdx = -1;
  private byte purchaseMode = 0;
  private String[] purchaseLines = null;

  public BaseScreen(GameCanvas canvas)
  {
    this.canvas = canvas;
  }

  /** Loads the resource group of the given state (1 = the screen's own art or map). */
  public abstract void loadForState(byte action);

  /** Called when the application is interrupted while this screen is shown. */
  public abstract void onInterrupt();

  /** Frees what the screen loaded; the code is the nextState of the switch that left it. */
  public abstract void onLeave(byte code);

  /** Sets the page state, clears keys and starts or rewinds the music of that page. */
  public abstract void setMode(byte mode);

  public abstract void paintContent(Graphics g);

  /** Purchase result: ret is the mode buy was called from, item the index, paid the outcome. */
  public void onPurchaseResult(byte ret, byte item, boolean paid)
  {
    setMode(ret);
  }

  protected void onDefault(byte a, byte b)
  {
  }

  /**
   * Called by GameCanvas.switchScreen when this screen becomes current. The unload code of the
   * previous screen (canvas.nextState) is written only after this returns, so the load itself
   * runs from paintScreen on a later frame.
   */
  public final void beginLoad(byte newState)
  {
    this.loadState = newState;
    this.loadFrames = 0;
    // Closes any open purchase page so it does not come back after the load.
    this.purchaseIdx = -1;
    Game.loadProgress = 0;
  }

  public void onHide()
  {
    clearKeys();
  }

  public void onPause()
  {
    // While a load is pending the screen has nothing loaded, so there is nothing to interrupt.
    if (this.loadState < 0)
      onInterrupt();
  }

  /**
   * Draws one frame: the loading page while a load is pending, the purchase page while one is
   * open, otherwise the screen's own content.
   */
  public final void paintScreen(Graphics g)
  {
    if (this.loadState >= 0)
    {
      // The first frame shows the loading page before the load blocks the frame loop.
      if (this.loadFrames++ > 0)
      {
        byte b = this.loadState;
        if (this.canvas.previousScreen != null)
          this.canvas.previousScreen.onLeave(this.canvas.nextState);
        loadForState(b);
        Game.loadProgress = 99;
        // Cleared before setMode so the next frame paints content, and so onPause goes back to
        // calling onInterrupt.
        this.loadState = -1;
        // The mode is entered only after its resources are loaded.
        setMode(b);
      }
      drawLoading(g);
      // Keys pressed while loading are dropped on every loading frame, so none of them carries
      // over into the content.
      clearKeys();
      return;
    }
    if (this.purchaseIdx >= 0)
    {
      drawPurchase(g);
      return;
    }
    paintContent(g);
  }

  private void drawLoading(Graphics g)
  {
    GameCanvas.fillScreen(g, 0, null);
    // 16777215 is 0xFFFFFF, white. Anchor 20 is TOP|LEFT and anchor 17 is TOP|HCENTER.
    g.setColor(16777215);
    if (this.canvas.tipLines != null)
      for (int i = 0; i < this.canvas.tipLines.length; i++)
        g.drawString(this.canvas.tipLines[i], 30, 80 + i * GameCanvas.FONT_HEIGHT, 20);
    drawProgress(g);
    g.drawString("Loading...", 120, 262, 17);
  }

  /** The loading bar, filled to Game.loadProgress percent. */
  protected static void drawProgress(Graphics g)
  {
    // Negative progress draws as empty. The bar is (p + 1)% of 180 px: p = 0 gives 1 px, p = 99
    // gives 180 px, which is full.
    int p = Game.loadProgress < 0 ? 0 : Game.loadProgress;
    g.drawRect(30, 250, 180, 8);
    g.fillRect(30, 250, 180 * (p + 1) / 100, 8);
  }

  private void drawPurchase(Graphics g)
  {
    GameCanvas.fillScreen(g, 0, null);
    Game.drawPanel(g, 44, 59, 2);
    this.canvas.drawScrollText(g, this.purchaseLines, 50, 70, 181, 0);
    // Restores the full 240x320 clip before the soft-key images are drawn at the bottom corners.
    // Anchor 36 is BOTTOM|LEFT and anchor 40 is BOTTOM|RIGHT.
    SpriteImage.resetClip(g, 0, 0, 240, 320);
    if (this.canvas.confirmImages[0] != null)
      this.canvas.confirmImages[0].draw(g, 6, 318, 36);
    if (this.canvas.confirmImages[1] != null)
      this.canvas.confirmImages[1].draw(g, 234, 318, 40);
    // Kept in a local because purchaseIdx is reset to -1 before the request and the result are
    // handled.
    byte idx = this.purchaseIdx;
    if (isKeyPressed(GameCanvas.confirmKeys))
    {
      // The page closes and keys clear before the request, so the confirm press does not act on
      // the page that onPurchaseResult returns to.
      this.purchaseIdx = -1;
      clearKeys();
      // The operator's SMS billing is not available here; the stand-in answers for it.
      boolean paid = SmsBilling.requestPayment(primaryConfig, secondaryConfig, this.canvas.prices[idx] * this.canvas.priceUnit, idx);
      if (paid)
      {
        // The item is marked and saved only on a paid result.
        this.canvas.purchaseData[idx] = 1;
        this.canvas.savePurchases();
      }
      onPurchaseResult(this.purchaseMode, idx, paid);
    }
    else if (isKeyPressed(GameCanvas.backKeys))
    {
      this.purchaseIdx = -1;
      clearKeys();
      onPurchaseResult(this.purchaseMode, idx, false);
    }
  }

  /**
   * Opens the purchase page for item idx; the result arrives in onPurchaseResult with the mode that
   * was current here. Always returns true: the page has taken over.
   */
  public final boolean buy(byte idx)
  {
    // The mode is remembered so the result can return to it.
    this.purchaseMode = this.state;
    this.purchaseLines = Game.wrapText(this.canvas.purchaseTexts[idx], 140, this.canvas.font, true);
    this.canvas.scrollY = 0;
    this.purchaseIdx = idx;
    clearKeys();
    return true;
  }

  public final boolean isBought(byte idx)
  {
    // Indexes at or past purchaseData.length read as not bought.
    return idx < this.canvas.purchaseData.length && this.canvas.purchaseData[idx] != 0;
  }

  /** True while the purchase page is open. */
  public final boolean isBuying()
  {
    return this.purchaseIdx >= 0;
  }

  /** True when any key bit listed in keys was pressed this frame. */
  public final boolean isKeyPressed(byte[] keys)
  {
    // keys holds bit numbers, not masks. An empty array returns false.
    for (int i = 0; i < keys.length; i++)
      if ((this.canvas.pressedKeys & (1 << keys[i])) != 0)
        return true;
    return false;
  }

  /** True when any key bit listed in keys is held. */
  public final boolean isKeyHeld(byte[] keys)
  {
    for (int i = 0; i < keys.length; i++)
      if ((this.canvas.keyState & (1 << keys[i])) != 0)
        return true;
    return false;
  }

  public final boolean isNumKeyPressed(byte bit)
  {
    return (this.canvas.pressedKeys & (1 << bit)) != 0;
  }

  public final boolean hasHeldNumKey(byte bit)
  {
    return (this.canvas.keyState & (1 << bit)) != 0;
  }

  public final boolean consumeKeyAndClear(byte bit)
  {
    // Clears every key, not only this bit.
    if (isNumKeyPressed(bit))
    {
      clearKeys();
      return true;
    }
    return false;
  }

  public final void clearKeys()
  {
    // Clears both the held keys and this frame's presses.
    this.canvas.keyState = 0;
    this.canvas.pressedKeys = 0;
  }
}
