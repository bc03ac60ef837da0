/*
 * Runs the MIDP canvas that hosts every game screen. showNotify starts a thread that repaints at a
 * fixed frame delay, and paint hands the Graphics to the current BaseScreen, starting with the
 * splash screen. Key events are folded into a bitmask, and the static action arrays list which bit
 * indices count as confirm, back or a direction. The canvas also reads a config resource, loads
 * the shared sprites, resets progress, and saves or restores it through the "save" and "buydata"
 * records of Game.saveRecord. It draws numbers and scrolling text for the screens. loadResources
 * has to run before loadGame or resetGame, because those use the Game.player and Game.ghostSprite
 * objects it creates.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas
  implements Runnable
{
  // Bit indices into the key state, one set per action
  public static byte[] downKeys;
  public static byte[] leftKeys;
  public static byte[] backKeys;
  public static byte[] confirmKeys;
  public static byte[] rightKeys;
  public static byte[] upKeys;
  /**
   * Price factor per purchase option, one entry per purchaseTexts line. loadConfig multiplies each
   * entry by the config multiplier, then multiplies by priceUnit when it builds the text.
   */
  public byte[] prices;
  /**
   * Read from the config resource. It stays 0 if the read fails before that byte, which makes
   * every price shown in purchaseTexts 0.
   */
  public byte priceUnit;
  /**
   * Minimum milliseconds per frame in run. The default of 70 gives about 14 frames a second.
   */
  public int frameDelay;
  /**
   * Fixed at 4 in the constructor.
   */
  public final byte pageSize;
  public final byte[] menuIndices;
  public byte subState;
  public byte menuMode;
  /**
   * The screen that paint delegates to. Only switchScreen replaces it after construction.
   */
  private BaseScreen currentScreen;
  DialogBox dialogBox;
  public static Font measureFont;
  public static final byte FONT_HEIGHT;
  public Font font;
  GameMIDlet midlet = null;
  /**
   * run keeps looping only while this still refers to its own thread. stopThread nulls it, and
   * startThread replaces it, so either one ends the old loop at its next check.
   */
  private volatile Thread thread;
  /**
   * Row pitch in pixels for drawScrollText, taken from FONT_HEIGHT.
   */
  private byte lineHeight;
  // Title menu background (menu.png); bannerImage holds the title's arrow (door.png).
  SpriteImage overlayImage;
  SpriteImage blackImage;
  SpriteImage[] buttonImages;
  SpriteImage panelImage;
  SpriteImage comboImage;
  SpriteImage combo2Image;
  SpriteImage[] buttonFrames;
  SpriteImage levelUpImage;
  SpriteImage bannerImage;
  SpriteImage dialogImage;
  SpriteImage[] menuSelectImages;
  SpriteImage[] menuSelectBackImages;
  SpriteImage missImage;
  SpriteImage[] bigDigits;
  SpriteImage[] comboDigits;
  SpriteImage[] greenDigits;
  SpriteImage[] normalDigits;
  SpriteImage[] digits;
  SpriteImage[] confirmImages;
  SpriteImage[] iconImages;
  SpriteImage[] frameImages;
  SpriteImage[] itemImages;
  SpriteImage ui1Image;
  SpriteImage ui2Image;
  // Loaded per map by GameScreen: the place-select art and names, and the pause menu image.
  SpriteImage menuImage;
  SpriteImage[] placeImages;
  SpriteImage[] placeNameImages;
  private boolean shown;
  public static boolean configFlag;
  // One bit per held key
  int keyState;
  /**
   * Copy of keyState taken at the latest key press and cleared after every paint. A press is
   * therefore visible for exactly the next painted frame, even if the key is released before then,
   * because keyReleased does not touch this field.
   */
  int pressedKeys;
  public BaseScreen previousScreen;
  /**
   * Largest scrollY that drawScrollText allows, recomputed on every call from the row count and
   * the box height.
   */
  private int maxScroll;
  /**
   * One entry per purchase option at start. loadConfig replaces it with the stored "buydata"
   * record when one exists, and savePurchases writes it back.
   */
  public byte[] purchaseData;
  public String[] purchaseTexts;
  /**
   * Holds the unloadCode passed to switchScreen.
   */
  public byte nextState;
  /**
   * Scroll offset in pixels, shared by drawScrollText and drawScrollLines and clamped by whichever
   * one runs.
   */
  public int scrollY;
  public SplashScreen splashScreen;
  public GameScreen gameScreen;
  public ArchiveScreen archiveScreen;
  String[] textLines;
  String[] helpLines;
  public String configText;
  String[] infoLines;
  String[] tipLines;
  private String[] tips;
  /**
   * Holds the frame's start time, then run overwrites it with the elapsed milliseconds.
   */
  private long frameStart;

  /**
   * Field order matters here. prices and purchaseData must exist before loadConfig, which scales
   * the first and may replace the second. The screens are built with this canvas after the config
   * has been read.
   */
  public GameCanvas(GameMIDlet hostMidlet)
  {
    frameDelay = 70;
    keyState = 0;
    pressedKeys = 0;
    subState = 0;
    nextState = 0;
    archiveScreen = null;
    gameScreen = null;
    splashScreen = null;
    currentScreen = null;
    previousScreen = null;
    font = null;
    dialogBox = null;
    infoLines = null;
    helpLines = null;
    textLines = null;
    bannerImage = null;
    blackImage = null;
    levelUpImage = null;
    comboImage = null;
    combo2Image = null;
    itemImages = null;
    overlayImage = null;
    missImage = null;
    normalDigits = new SpriteImage[12];
    digits = new SpriteImage[11];
    greenDigits = new SpriteImage[11];
    bigDigits = new SpriteImage[10];
    comboDigits = new SpriteImage[10];
    dialogImage = null;
    ui1Image = null;
    ui2Image = null;
    buttonImages = new SpriteImage[3];
    buttonFrames = new SpriteImage[3];
    confirmImages = new SpriteImage[2];
    iconImages = null;
    frameImages = new SpriteImage[9];
    menuSelectBackImages = null;
    menuSelectImages = null;
    panelImage = null;
    tipLines = null;
    tips = new String[] { "商店里的物品会不断变化，记的经常去看看有什么好东西。", "锻造可以大大提高武器的攻击力，但是提升的越高也越容易失败和损坏。", "每件装备的属性都是不固定的，“人品”在这个游戏中很是重要。", "每把武器都会按其品质随机选择不同的技能。", "装备分为白、蓝、紫、橙四种品质。", "切记不要忘记做支线任务，一些基本的装备都是这样获得的。", "试着搭配不同的技能攻击，才能体验到畅快的打击感。", "打不过敌人的最好办法是更换更高级的武器。", "不要小瞧帽子，没有它你是打不到敌人的。", "鞋的好坏决定你的行走速度和闪避率。", "运气值会影响到暴击，命中，闪避，掉宝率，是个很重要的属性。", "不要和BOSS硬碰硬，你会很吃亏的。", "从百宝箱里也能得到全套极品装备，运气决定一切。", "这个游戏是有秘技的哦，和魂斗罗有关！", "如果你够强，对夏商的第一战也是可以赢的！想知道会奖励什么吗？", "相信我，就算只开启了正版验证，你也可以很开心的融入幻剑奇侠的世界中。", "这显然不是一个用几个小时花几块钱就会感到厌烦的游戏！", "只有当关卡内的怪物全部被消灭的时候才能继续前进，这个时候你就无法攻击了。" };
    shown = false;
    scrollY = 0;
    maxScroll = 0;
    lineHeight = FONT_HEIGHT;
    menuMode = 0;
    pageSize = 4;
    configText = null;
    priceUnit = 0;
    // Base price factors. Index 2 has no price because its purchase text is a plain line.
    this.prices = new byte[] { 2, 1, 1, 1, 1, 2, 1, 1, 1, 2, 1 };
    this.purchaseData = new byte[this.prices.length];
    // Full-screen mode makes the 240x320 area used by fillScreen and the clip resets the whole
    // drawing surface.
    setFullScreenMode(true);
    // Runs before the midlet and screens are set. It only touches prices, priceUnit, configFlag,
    // Game.gameSpeed, BaseScreen's config strings, purchaseTexts and purchaseData.
    loadConfig();
    this.midlet = hostMidlet;
    this.archiveScreen = new ArchiveScreen(this);
    this.gameScreen = new GameScreen(this);
    this.splashScreen = new SplashScreen(this);
    // The first paint draws the splash screen.
    this.currentScreen = this.splashScreen;
    this.font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    this.menuIndices = new byte[] { 0, 18, 3, 5 };
    // The menu music player is created here, before any screen switch.
    Game.music = new MidiPlayer("/res/backmenu.mid");
  }

  /**
   * Synchronized with stopThread, so assigning a new thread and nulling it cannot interleave.
   */
  private synchronized void startThread()
  {
    this.thread = new Thread(this);
    this.thread.start();
  }

  public final void clearScreen(Graphics screenGfx)
  {
    fillScreen(screenGfx, 0, null);
  }

  /**
   * Draws numValue left to right starting at penX, one sprite per character, all the same width as
   * sprite 0. The y position is fixed at 43 and the anchor is TOP|LEFT (20). It returns the total
   * width. For example, -12 with 8-pixel sprites draws the minus at penX, then 1 at penX+8 and 2
   * at penX+16, and returns 24. Negative values need a sprite at index 10.
   */
  public static int drawNumber(Graphics screenGfx, SpriteImage[] digitSprites, int numValue, int penX, int unusedY, boolean unusedAlign)
  {
    int w = digitSprites[0].getWidth();
    char[] digitChars = String.valueOf(numValue).toCharArray();
    int t = 0;
    // String.valueOf puts the sign first, so only index 0 can be '-'. The loop then starts after
    // it.
    if (digitChars[0] == '-')
    {
      digitSprites[10].draw(screenGfx, penX, 43, 20);
      penX += w;
      t += 1;
    }
    for (int u = t; u < digitChars.length; u++)
    {
      // Subtracting '0' maps each digit character to its sprite index 0 to 9.
      digitSprites[(digitChars[u] - '0')].draw(screenGfx, penX, 43, 20);
      penX += w;
    }
    // The width counts the minus sign as one character.
    return w * digitChars.length;
  }

  /**
   * Scrolls and draws black rows clipped to a full-width box, with lineHeight as the row pitch.
   * Each call moves the view by 5 pixels while down or up is held, as reported by gameScreen. It
   * only draws the rows that intersect the box.
   */
  public final void drawScrollText(Graphics screenGfx, String[] textRows, int textLeft, int boxTop, int boxHeight, int unusedArg)
  {
    // Example: 20 rows at 16 pixels in a 100-pixel box gives 320 - 100 = 220. When the text is
    // shorter than the box, the result is clamped to 0, so it cannot scroll.
    this.maxScroll = (textRows.length * this.lineHeight - boxHeight);
    if (this.maxScroll < 0)
      this.maxScroll = 0;
    // Down takes priority when both keys are held, because the up branch is an else.
    if (this.gameScreen.isKeyPressed(downKeys))
    {
      this.scrollY += 5;
      if (this.scrollY > this.maxScroll)
        this.scrollY = this.maxScroll;
    }
    else if (this.gameScreen.isKeyPressed(upKeys))
    {
      this.scrollY -= 5;
      if (this.scrollY < 0)
        this.scrollY = 0;
    }
    screenGfx.setClip(0, boxTop, 240, boxHeight);
    int u;
    // Last row to draw. Example: scrollY 40, pitch 16, box 100 gives 2 + 6 + 1 = 9. It is capped
    // at length - 1, so an empty array gives -1 and the loop draws nothing.
    if ((u = this.scrollY / this.lineHeight + boxHeight / this.lineHeight + 1) >= textRows.length)
      u = textRows.length - 1;
    screenGfx.setColor(0);
    // The first row is the one scrollY falls into. Each row's y is shifted up by scrollY, and the
    // clip hides the part above boxTop.
    for (int w = this.scrollY / this.lineHeight; w <= u; w++)
      screenGfx.drawString(textRows[w], textLeft, boxTop + w * this.lineHeight - this.scrollY, 20);
    // Restores the full-screen clip so later drawing in the same frame is not cut to the box.
    screenGfx.setClip(0, 0, 240, 320);
  }

  /**
   * Same scrolling as drawScrollText, but it draws white text at x 30 with a row pitch of
   * textHeight + 2, reads keys from currentScreen, and keeps its limit in a local instead of
   * maxScroll.
   */
  public final void drawScrollLines(Graphics screenGfx, String[] textRows, int boxTop, int boxHeight, int textHeight)
  {
    // Example: 10 rows with textHeight 14 give 10 * 16 = 160, so a 100-pixel box scrolls at most
    // 60 pixels.
    int u = textRows.length * (textHeight + 2) - boxHeight;
    if (u < 0)
      u = 0;
    if (this.currentScreen.isKeyPressed(downKeys))
    {
      this.scrollY += 5;
      if (this.scrollY > u)
        this.scrollY = u;
    }
    else if (this.currentScreen.isKeyPressed(upKeys))
    {
      this.scrollY -= 5;
      if (this.scrollY < 0)
        this.scrollY = 0;
    }
    screenGfx.setClip(0, boxTop, 240, boxHeight);
    int w;
    // The last row is estimated with textHeight rather than the 2-pixel-wider pitch, so it can
    // include a row or two below the box. The clip keeps those rows from showing.
    if ((w = this.scrollY / textHeight + boxHeight / textHeight + 1) >= textRows.length)
      w = textRows.length - 1;
    // 16777215 is 0xFFFFFF, white.
    screenGfx.setColor(16777215);
    // The first row uses the real pitch so that y = boxTop + t * pitch - scrollY lines up with the
    // clip.
    for (int t = this.scrollY / (textHeight + 2); t <= w; t++)
      screenGfx.drawString(textRows[t], 30, boxTop + t * (textHeight + 2) - this.scrollY, 20);
    screenGfx.setClip(0, 0, 240, 320);
  }

  /**
   * Covers the whole 240x320 area in fillColor. The third parameter is not read.
   */
  public static void fillScreen(Graphics g, int fillColor, int[] unusedInts)
  {
    g.setColor(fillColor);
    g.fillRect(0, 0, 240, 320);
  }

  /**
   * onHide runs on every hide. The pause and the thread stop happen only once per shown period,
   * because shown is cleared first and showNotify is what sets it again.
   */
  protected final void hideNotify()
  {
    if (this.currentScreen != null)
      this.currentScreen.onHide();
    if (this.shown)
    {
      this.shown = false;
      this.currentScreen.onPause();
      stopThread();
    }
  }

  /**
   * Sets one keyState bit per key. The numeric keys 0 to 9 use bits 0 to 9. Codes -3, -1, -4, -2
   * and -5 use bits 10 to 14, star uses 15, pound 16, -6 uses 17, -7 uses 18 and 99 uses 19.
   * Unlisted codes change nothing except the copy into pressedKeys.
   */
  protected final void keyPressed(int pressedCode)
  {
    switch (pressedCode)
    {
    case -6:
      this.keyState |= 131072;
      break;
    case -7:
      this.keyState |= 262144;
      break;
    case -3:
      this.keyState |= 1024;
      break;
    case -1:
      this.keyState |= 2048;
      break;
    case -2:
      this.keyState |= 8192;
      break;
    case -4:
      this.keyState |= 4096;
      break;
    case -5:
      this.keyState |= 16384;
      break;
    case KEY_NUM0:
      this.keyState |= 1;
      break;
    case KEY_NUM1:
      this.keyState |= 2;
      break;
    case KEY_NUM2:
      this.keyState |= 4;
      break;
    case KEY_NUM3:
      this.keyState |= 8;
      break;
    case KEY_NUM4:
      this.keyState |= 16;
      break;
    case KEY_NUM5:
      this.keyState |= 32;
      break;
    case KEY_NUM6:
      this.keyState |= 64;
      break;
    case KEY_NUM7:
      this.keyState |= 128;
      break;
    case KEY_NUM8:
      this.keyState |= 256;
      break;
    case KEY_NUM9:
      this.keyState |= 512;
      break;
    case KEY_POUND:
      this.keyState |= 65536;
      break;
    case KEY_STAR:
      this.keyState |= 32768;
      break;
    case 99:
      this.keyState |= 524288;
    }
    // pressedKeys gets every key held at this moment, not just the new one, so a held key shows up
    // again each time another key goes down.
    this.pressedKeys = this.keyState;
  }

  /**
   * Clears the same bit that keyPressed set. Each constant is the bitwise NOT of that bit, for
   * example -131073 is ~131072. pressedKeys is left alone so that a quick tap still reaches the
   * next paint.
   */
  protected final void keyReleased(int releasedCode)
  {
    switch (releasedCode)
    {
    case -6:
      this.keyState &= -131073;
      break;
    case -7:
      this.keyState &= -262145;
      break;
    case -5:
      this.keyState &= -16385;
      break;
    case -2:
      this.keyState &= -8193;
      break;
    case -1:
      this.keyState &= -2049;
      break;
    case -4:
      this.keyState &= -4097;
      break;
    case -3:
      this.keyState &= -1025;
      break;
    case KEY_NUM0:
      this.keyState &= -2;
      break;
    case KEY_NUM1:
      this.keyState &= -3;
      break;
    case KEY_NUM2:
      this.keyState &= -5;
      break;
    case KEY_NUM3:
      this.keyState &= -9;
      break;
    case KEY_NUM4:
      this.keyState &= -17;
      break;
    case KEY_NUM5:
      this.keyState &= -33;
      break;
    case KEY_NUM6:
      this.keyState &= -65;
      break;
    case KEY_NUM7:
      this.keyState &= -129;
      break;
    case KEY_NUM8:
      this.keyState &= -257;
      break;
    case KEY_NUM9:
      this.keyState &= -513;
      break;
    case KEY_POUND:
      this.keyState &= -65537;
      break;
    case KEY_STAR:
      this.keyState &= -32769;
      break;
    case 99:
      this.keyState &= -524289;
    }
  }

  /**
   * Restores progress from the "save" record. The read order must match saveGame field for field.
   * Stats are recomputed after the equipment is read. Returns false only when no record exists. A
   * read error is logged and still returns true, leaving whatever was read before the failure.
   */
  protected static boolean loadGame()
  {
    // Nothing changes this flag, so every path that reaches a record returns true.
    boolean bool = true;
    byte[] saveBytes;
    // Reading the record with the read flag set and no data. A null result means no save exists.
    if ((saveBytes = Game.saveRecord(true, null, "save")) == null)
      return false;
    try
    {
      ByteArrayInputStream saveByteIn = new ByteArrayInputStream(saveBytes);
      DataInputStream saveReader = new DataInputStream(saveByteIn);
      Game.specialState = saveReader.readByte();
      Game.expMultiplier = saveReader.readByte();
      Game.hero.hp = saveReader.readInt();
      CreatureStats.scaleBase = saveReader.readInt();
      CreatureStats.baseArmor = saveReader.readInt();
      CreatureStats.rollCeiling = saveReader.readInt();
      CreatureStats.defaultJ = saveReader.readInt();
      CreatureStats.baseB = saveReader.readInt();
      CreatureStats.baseA = saveReader.readInt();
      CreatureStats.baseC = saveReader.readInt();
      CreatureStats.baseD = saveReader.readInt();
      // Reads exactly CreatureStats.flags.length booleans, so the flags array must keep the length
      // it had when the save was written.
      for (int t = 0; t < CreatureStats.flags.length; t++)
        CreatureStats.flags[t] = saveReader.readBoolean();
      Game.spawnX = saveReader.readShort();
      Game.spawnY = saveReader.readShort();
      Game.exitX = saveReader.readShort();
      Game.exitY = saveReader.readShort();
      // Game.player must already exist, which loadResources ensures. It reads its own section in
      // the order writeState wrote it.
      Game.player.readState(saveReader);
      // Derived stats are recomputed from the restored base values and equipment rather than read
      // from the record.
      CreatureStats.computeStats(Game.hero);
      saveByteIn.close();
      saveReader.close();
      return bool;
    }
    catch (Exception readFailure)
    {
      // Fields read before the exception keep their new values, and the rest keep the old ones.
      Game.log("load data error");
    }
    return bool;
  }

  /**
   * Loads the shared sheets, animators and UI sprites, and builds a fresh Game.player. loadGame
   * and resetGame use these objects, so this has to run before either one.
   */
  protected final void loadResources()
  {
    // Gives the archive screen the raw save bytes, or null when no save exists.
    this.archiveScreen.saveData = Game.saveRecord(true, null, "save");
    // Default flag values: indices 13, 187 to 197 and 199 to 203 start false, and every other
    // index, including 198, starts true. resetGame applies the same list.
    for (int t = 0; t < CreatureStats.flags.length; t++)
      switch (t)
      {
      case 13:
      case 187:
      case 188:
      case 189:
      case 190:
      case 191:
      case 192:
      case 193:
      case 194:
      case 195:
      case 196:
      case 197:
      case 199:
      case 200:
      case 201:
      case 202:
      case 203:
        CreatureStats.flags[t] = false;
        break;
      default:
    	      CreatureStats.flags[t] = true;
      }
    // Game.player is replaced here, so any state it held is gone until loadGame or resetGame fills
    // it.
    Game.player = new MenuPanel(this.gameScreen);
    Game.resetSlots();
    Game.shadowSheet = new SpriteSheet("shadow");
    Game.iconSprite = new SpriteSheet("itemicon");
    Game.cursorSheet = new SpriteSheet("th");
    // Each animator is paired with the sheet given to setSprite right after it is created.
    Game.stunMarker = new SpriteAnimator();
    Game.stunMarker.setSprite(Game.cursorSheet);
    Game.playerSheet = new SpriteSheet("player");
    Game.ghostSheet = new SpriteSheet("ghost");
    Game.weaponSheet = new SpriteSheet("weapon", false);
    Game.weaponSprite = new SpriteAnimator();
    Game.weaponSprite.setSprite(Game.weaponSheet);
    Game.wcSheet = new SpriteSheet("wc");
    Game.questIconSheet = new SpriteSheet("questicon");
    Game.gateSprite = new SpriteSheet("door");
    Game.bubble = new SpriteAnimator();
    Game.bubble.setSprite(Game.questIconSheet);
    Game.statusBar = new SpriteAnimator();
    Game.statusBar.setSprite(Game.wcSheet);
    Game.itemSprite = new SpriteAnimator();
    Game.itemSprite.setSprite(Game.iconSprite);
    Game.shadowSprite = new SpriteAnimator();
    Game.shadowSprite.setSprite(Game.shadowSheet);
    Game.ghostSprite = new SpriteAnimator();
    Game.ghostSprite.setSprite(Game.ghostSheet);
    // Single UI images, loaded by file name.
    this.blackImage = Game.loadSpriteDefault("black.png");
    this.levelUpImage = Game.loadSpriteDefault("levelup.png");
    this.comboImage = Game.loadSpriteDefault("combo.png");
    this.combo2Image = Game.loadSpriteDefault("combo2.png");
    this.ui1Image = Game.loadSpriteDefault("ui1.png");
    this.ui2Image = Game.loadSpriteDefault("ui2.png");
    this.buttonImages[0] = Game.loadSpriteDefault("botton0.png");
    this.buttonImages[1] = Game.loadSpriteDefault("botton1.png");
    this.buttonImages[2] = Game.loadSpriteDefault("botton2.png");
    this.confirmImages[0] = Game.loadSpriteDefault("ok.png");
    this.confirmImages[1] = Game.loadSpriteDefault("cancel.png");
    // The loop bounds come from the array sizes set in the constructor. For example, normalDigits
    // holds 12 sprites, numnormal0.png to numnormal11.png, and digits holds num0.png to num10.png.
    // The empty append does not change the name.
    for (int t = 0; t < this.normalDigits.length; t++)
      this.normalDigits[t] = Game.loadSpriteDefault(new StringBuffer().append("numnormal").append(t).append("").append(".png").toString());
    for (int t = 0; t < this.digits.length; t++)
      this.digits[t] = Game.loadSpriteDefault(new StringBuffer().append("num").append(t).append("").append(".png").toString());
    for (int t = 0; t < this.greenDigits.length; t++)
      this.greenDigits[t] = Game.loadSpriteDefault(new StringBuffer().append("numgreen").append(t).append("").append(".png").toString());
    for (int t = 0; t < this.bigDigits.length; t++)
      this.bigDigits[t] = Game.loadSpriteDefault(new StringBuffer().append("numbig").append(t).append("").append(".png").toString());
    for (int t = 0; t < this.comboDigits.length; t++)
      this.comboDigits[t] = Game.loadSpriteDefault(new StringBuffer().append("numcombo").append(t).append("").append(".png").toString());
    this.missImage = Game.loadSpriteDefault("miss.png");
    this.menuSelectBackImages = new SpriteImage[2];
    this.menuSelectImages = new SpriteImage[2];
    // Two pairs, menuselectback0/1.png and menuselect0/1.png, loaded in the same loop so index t
    // matches in both arrays.
    for (int t = 0; t < this.menuSelectImages.length; t++)
    {
      this.menuSelectBackImages[t] = Game.loadSpriteDefault(new StringBuffer().append("menuselectback").append(t).append(".png").toString());
      this.menuSelectImages[t] = Game.loadSpriteDefault(new StringBuffer().append("menuselect").append(t).append(".png").toString());
    }
  }

  /**
   * Reads fixed-layout settings from the /res/mc.png resource and then builds the purchase texts
   * from the scaled prices. Any read failure is swallowed. Values read before the failure stay,
   * and the rest keep their defaults.
   */
  private void loadConfig()
  {
    // A plain Object only supplies a Class for getResourceAsStream. The path is absolute, so the
    // class does not affect where the resource is found.
    Object anchorObject = new Object();
    InputStream configStream = anchorObject.getClass().getResourceAsStream("/res/mc.png");
    DataInputStream configReader = new DataInputStream(configStream);
    try
    {
      // The first 16 bytes are skipped.
      configReader.readInt();
      configReader.readInt();
      configReader.readInt();
      configReader.readInt();
      Game.gameSpeed = configReader.readByte();
      this.priceUnit = configReader.readByte();
      // Scales every price below. Example: a base factor of 2 with multiplier 3 becomes 6, and
      // with priceUnit 2 the text shows 12.
      byte multiplier = configReader.readByte();
      configFlag = configReader.readBoolean();
      configReader.readByte();
      // This runs before the three UTF reads, so a failure in those strings still leaves the
      // prices scaled.
      for (int t = 0; t < this.prices.length; t++)
        this.prices[t] *= multiplier;
      // The three strings come last in the resource. If reading one fails, the ones after it are
      // not set.
      BaseScreen.primaryConfig = configReader.readUTF();
      BaseScreen.secondaryConfig = configReader.readUTF();
      this.configText = configReader.readUTF();
    }
    catch (Exception configFailure)
    {
    }
    // Built after the config read, because each priced line uses prices[i] * priceUnit. The entry
    // at index 2 has no price. The array has as many entries as prices.
    this.purchaseTexts = new String[] {
      new StringBuffer().append("    \u5f00\u542f\u6240\u6709\u5173\u5361\uff0c\u7acb\u5373\u5f00\u59cb\u548c\u5c0f\u5c0f\u7b79\u5907\u4f60\u4eec\u7684\u5a5a\u793c\uff0c\u4efb\u603b\u6355\u5934\u671f\u95f4\u8fd8\u4f1a\u6709\u5f88\u591a\u6709\u610f\u601d\u7684\u4e8b\u4ef6\u7b49\u4f60\u6765\u53c2\u4e0e\u3002\u53e6\u6709\u4e00\u6bb5\u548c\u52a9\u624b\u975e\u70df\u7684\u5343\u4e16\u60c5\u7f18\uff0c\u4e00\u573a\u5730\u72f1\u95f4\u5e73\u606f\u53db\u4e71\u8bdb\u6740\u9b3c\u738b\u7684\u8840\u96e8\u8165\u98ce\u3002\u8fd8\u53ef\u8d60\u9001\u5f3a\u529b\u65b0\u624b\u5305\u4e00\u4efd\uff08\u5305\u62ec\u5168\u5957\u50b2\u7237\u5957\u88c5[\u50b2\u7237\u5200\uff0c\u8def\u5947\u8863\uff0c\u5f3a\u88ad\u76d4\uff0c\u5948\u514b\u978b\uff0c\u95ea\u7535\u6273\u6307]\uff0c\u5927\u6cbb\u7597\u5242\u5927\u4fee\u590d\u5242\u5927\u795e\u5947\u836f\u5242\u54043\u4e2a\uff0c\u8fd8\u7075\u6c341\u4e2a\uff09,\u8fd9\u4e00\u5207\u53ea\u9700").append(this.prices[0] * this.priceUnit).append("\u7834\u89e3").toString(),
      new StringBuffer().append("    \u5acc\u5347\u7ea7\u4e0d\u591f\u5feb\uff1f\u53ea\u9700").append(this.prices[1] * this.priceUnit).append("\u7834\u89e3\u4fbf\u53ef\u62e5\u6709\u53cc\u500d\u6740\u602a\u7ecf\u9a8c\u3002").toString(),
      "    \u53d6\u6d88",
      new StringBuffer().append("    \u8fd8\u662f\u4e0d\u6ee1\u610f\u5417\uff1f\u7ee7\u7eed\u7834\u89e3\u77ed\u4fe1\u83b7\u5f97\u56db\u500d\u6740\u602a\u7ecf\u9a8c\uff0c\u5149\u901f\u822c\u5347\u7ea7\u6548\u679c\u4e0d\u518d\u662f\u68a6\u60f3\uff0c\u53ea\u9700").append(this.prices[3] * this.priceUnit).append("\u7834\u89e3\u3002").toString(),
      new StringBuffer().append("    \u6b66\u5668\u5347\u7ea7\u7684\u552f\u4e00\u6750\u6599-\u9b54\u6676\u77f3\u5927\u793c\u5305\uff08\u5305\u62ec10\u5757\u9b54\u6676\u77f3\uff09\uff0c\u53ea\u9700").append(this.prices[4] * this.priceUnit).append("\u7834\u89e3\u5373\u53ef\u83b7\u5f97\u3002").toString(),
      new StringBuffer().append("    \u53ea\u9700").append(this.prices[5] * this.priceUnit).append("\u7834\u89e3\u5373\u53ef\u83b7\u5f97\u4e00\u5957\u6a59\u8272\u6781\u54c1\u88c5\u5907\uff08\u8bdb\u85e9\uff0c\u8650\u69c3\u62ab\u98ce\uff0c\u9006\u5929\u51a0\uff0c\u9707\u72f1\u9690\uff0c\u94ed\u7eb9\u7389\u4f69\uff09\u3002").toString(),
      new StringBuffer().append("    \u5305\u62ec\u5927\u6cbb\u7597\u5242\uff0c\u5927\u4fee\u590d\u5242\uff0c\u5927\u795e\u5947\u836f\u5242\u540410\u4e2a\uff0c\u9644\u8d60\u8fd8\u7075\u6c34(\u590d\u6d3b\u4f7f\u7528\u5e76\u53ef\u4ee5\u5f71\u54cd\u6700\u7ec8\u5267\u60c5)1\u4e2a\u3002\u53ea\u9700").append(this.prices[6] * this.priceUnit).append("\u7834\u89e3\u5373\u53ef\u83b7\u5f97").toString(),
      new StringBuffer().append("    \u8d85\u503c\u767e\u5b9d\u7bb1\u793c\u530510\u4e2a\u53ea\u9700").append(this.prices[7] * this.priceUnit).append("\u7834\u89e3\uff0c\u4f7f\u7528\u540e\u6709\u673a\u4f1a\u83b7\u5f97\u7edd\u4e16\u795e\u5668\uff01\u9644\u8d60\u4e07\u80fd\u94a5\u5319(\u53ef\u4ee5\u5f00\u542f\u6240\u6709\u5b9d\u7bb1\u5e76\u4e14\u4e0d\u4f1a\u88ab\u6d88\u8017\u6389\u7684\u795e\u5947\u94a5\u5319\u54e6!)").toString(),
      new StringBuffer().append("    \u53ea\u9700").append(this.prices[8] * this.priceUnit).append("\u7834\u89e3\u4fbf\u53ef\u5151\u6362\u6e38\u620f\u5e013000\u91d1\u3002").toString(),
      new StringBuffer().append("    \u53ea\u9700").append(this.prices[9] * this.priceUnit).append("\u7834\u89e3\u4fbf\u53ef\u5151\u6362\u6e38\u620f\u5e018000\u91d1\u3002").toString(),
      new StringBuffer().append("    \u4fe1\u6625\u54e5-\u539f\u5730\u590d\u6d3b\uff01\u4fe1\u66fe\u54e5-\u6ee1\u8840\u6ee1\u9b54\uff01\u53ea\u9700").append(this.prices[10] * this.priceUnit).append("\u7834\u89e3\uff01\uff0c\u9644\u8d60\u8fd8\u7075\u6c34(\u590d\u6d3b\u7528\u5e76\u53ef\u4ee5\u5f71\u54cd\u6700\u7ec8\u5267\u60c5)1\u4e2a(\u6ce8\u610f\uff1a\u5982\u679c\u80cc\u5305\u5df2\u6ee1\uff0c\u5219\u65e0\u6cd5\u6536\u5230\u8fd8\u7075\u6c34\u53ea\u6709\u590d\u6d3b\u4f5c\u7528!)").toString() };
    byte[] storedBuys;
    // A stored "buydata" record replaces the fresh array. Its length comes from the record and is
    // not checked against prices.
    if ((storedBuys = Game.saveRecord(true, null, "buydata")) != null)
      this.purchaseData = storedBuys;
  }

  /**
   * Sets the flags, base stats and Game state to their new-game values and reallocates the
   * creature, attack, drop, effect, path and event arrays. It uses Game.player and
   * Game.ghostSprite, which loadResources creates.
   */
  public final void resetGame()
  {
    // Same default flag list as loadResources: 13, 187 to 197 and 199 to 203 false, all others
    // true.
    for (int t = 0; t < CreatureStats.flags.length; t++)
      switch (t)
      {
      case 13:

      case 187:
      case 188:
      case 189:
      case 190:
      case 191:
      case 192:
      case 193:
      case 194:
      case 195:
      case 196:
      case 197:
      case 199:
      case 200:
      case 201:
      case 202:
      case 203:
        CreatureStats.flags[t] = false;
        break;
      default:
        CreatureStats.flags[t] = true;
      }
    // These base values are the same fields saveGame writes and loadGame reads back.
    Game.specialState = 0;
    Game.expMultiplier = 1;
    CreatureStats.scaleBase = 0;
    CreatureStats.baseArmor = 0;
    CreatureStats.rollCeiling = 100;
    CreatureStats.defaultJ = 1;
    CreatureStats.baseB = 39;
    CreatureStats.baseA = 15;
    CreatureStats.baseC = 9;
    CreatureStats.baseD = 6;
    Game.exitInfo = new byte[] { 0, 0 };

    Game.eventPending = false;
    Game.storageExpansions = 0;
    Game.player.resetGame();
    Game.questStarted = false;
    Game.hasToNextMap = false;
    Game.hasToPreviousMap = false;
    Game.bear = false;
    Game.hiddenFlag = false;
    Game.gameOverFlag = false;
    // -1 is written to both coordinates, and writeShort in saveGame stores it unchanged, so it
    // survives a save and a load.
    Game.exitX = -1;
    Game.spawnX = -1;
    Game.effects = null;
    Game.effects = new MapEffect[100];
    Game.dialogName = "";
    Game.autoPlay = false;
    Game.autoHit = false;
    Game.difficulty = 0;
    Game.hasMove = false;
    Game.hasSkip = false;
    Game.coin = 0;
    Game.hitCount = 0;
    Game.debuffByte = 0;
    Game.creature1MossillyineLord = 0;
    Game.creature2MossillyineLord = 0;
    Game.minigameDelay = 0;
    Game.lastSlot = 0;
    Game.consecutiveHits = 0;
    Game.sequenceActive = false;
    Game.sequenceDelay = 53;
    Game.sequenceMode = 2;
    Game.sequenceStep = 0;
    Game.attackCount = 0;
    Game.resetSlots();
    Game.pathNodes = null;
    Game.pathNodes = new int[30][];
    Game.pathCount = 0;
    Game.eventList = null;
    Game.eventList = new int[30][];
    Game.eventCount = 0;
    Game.visibleCount = 0;
    // Every visible index is set to -1 after the count is zeroed.
    for (byte t = 0; t < Game.visibleIndices.length; t++)
      Game.visibleIndices[t] = -1;
    Game.creatures = null;
    Game.creatures = new Creature[50];
    Game.attacks = null;
    Game.attacks = new Attack[50];
    Game.drops = null;
    Game.drops = new SceneGate[50];
    Game.itemCount = 0;
    Game.gateCount = 0;
    Game.hasEnoughMp = false;
    Game.characterIdx = 0;
    Game.dropCount = 0;
    Game.itemCount = 0;
    Game.gateCount = 0;
    Game.visibleCount = 0;
    Game.messageCount = 0;
    Game.pieceCount = 0;
    CreatureStats.baseArmor = 0;
    CreatureStats.rollCeiling = 100;
    CreatureStats.defaultJ = 1;
    Game.rewardCount = 0;
    Game.levelUp = false;
    Game.flashTimer = 0;
    Game.effectTimer = 0;
    Game.sceneLocked = false;
    // A new hero replaces the old one, and the ghost sprite is moved onto its position so the two
    // start together.
    Game.hero = new Creature(60, 450);
    Game.ghostSprite.posX = Game.hero.posX;
    Game.ghostSprite.posY = Game.hero.posY;
  }

  /**
   * Any exception from the screen is printed and the frame is dropped. The finally block still
   * clears pressedKeys, so a press is never handled twice.
   */
  protected final void paint(Graphics g)
  {
    try
    {
      g.setFont(this.font);
      // The font is set on every frame, before the screen draws.
      this.currentScreen.paintScreen(g);
    }
    catch (Exception paintFailure)
    {
      paintFailure.printStackTrace();
    }
    finally
    {
      this.pressedKeys = 0;
    }
  }

  /**
   * Frame loop. Each pass advances Game.frameCount, repaints and waits for the repaint to finish,
   * then sleeps the rest of frameDelay. Example: a 25 ms frame with frameDelay 70 waits 45 ms. A
   * frame longer than frameDelay only yields.
   */
  public final void run()
  {
    Thread loopThread = Thread.currentThread();
    // This ends once stopThread nulls the field or startThread replaces it.
    while (loopThread == this.thread)
      try
      {
        // The counter wraps back to 0 instead of going negative after an int overflow.
        if (++Game.frameCount < 0)
          Game.frameCount = 0;
        this.frameStart = System.currentTimeMillis();
        // When the canvas is hidden, no painting happens, but the counter and timing still run.
        if (isShown())
        {
          repaint();
          serviceRepaints();
        }
        this.frameStart = (System.currentTimeMillis() - this.frameStart);
        if (this.frameStart < this.frameDelay)
          synchronized (this)
          {
            // wait must hold the monitor on this, which the synchronized block provides. The
            // continue skips the yield.
            wait(this.frameDelay - this.frameStart);
            continue;
          }
        // Every exception, including an interrupted wait, is ignored so the loop keeps running.
        Thread.yield();
      }
      catch (Exception loopFailure)
      {
      }
  }

  /**
   * Serializes progress into the "save" record in the exact order loadGame reads it: two bytes,
   * nine ints, one boolean per flag, four shorts, then Game.player's own section. Errors are only
   * logged.
   */
  public static void saveGame()
  {
    try
    {
      ByteArrayOutputStream saveByteOut = new ByteArrayOutputStream();
      DataOutputStream saveWriter = new DataOutputStream(saveByteOut);
      // byte and short writes keep only the low 8 or 16 bits, so these values must stay in range
      // to read back unchanged.
      saveWriter.writeByte(Game.specialState);
      saveWriter.writeByte(Game.expMultiplier);
      saveWriter.writeInt(Game.hero.hp);
      saveWriter.writeInt(CreatureStats.scaleBase);
      saveWriter.writeInt(CreatureStats.baseArmor);
      saveWriter.writeInt(CreatureStats.rollCeiling);
      saveWriter.writeInt(CreatureStats.defaultJ);
      saveWriter.writeInt(CreatureStats.baseB);
      saveWriter.writeInt(CreatureStats.baseA);
      saveWriter.writeInt(CreatureStats.baseC);
      saveWriter.writeInt(CreatureStats.baseD);
      for (int t = 0; t < CreatureStats.flags.length; t++)
        saveWriter.writeBoolean(CreatureStats.flags[t]);
      saveWriter.writeShort(Game.spawnX);
      saveWriter.writeShort(Game.spawnY);
      saveWriter.writeShort(Game.exitX);
      saveWriter.writeShort(Game.exitY);
      Game.player.writeState(saveWriter);
      // Writing happens before the streams are closed. toByteArray already holds every byte
      // written, so the order does not lose data.
      Game.saveRecord(false, saveByteOut.toByteArray(), "save");
      saveWriter.close();
      saveByteOut.close();
    }
    catch (Exception writeFailure)
    {
      Game.log("save data error");
    }
  }

  /**
   * Writes the purchase bytes that loadConfig reads back on the next start.
   */
  public final void savePurchases()
  {
    Game.saveRecord(false, this.purchaseData, "buydata");
  }

  /**
   * Picks a random tip, wrapped to 180 pixels, for display during the switch. The outgoing screen
   * is kept as previousScreen before the new screen's beginLoad runs.
   */
  public final void switchScreen(BaseScreen incomingScreen, byte enterState, byte unloadCode)
  {
    // Builds the tip from a fixed header plus one tip picked by Game.randomRange over the tip
    // indices. wrapText splits it into lines that fit within 180 pixels of the canvas font.
    String str = new StringBuffer().append("小提示:\n\n        ").append(this.tips[Game.randomRange(0, this.tips.length - 1)]).toString();
    this.tipLines = Game.wrapText(str, 180, this.font, true);
    // previousScreen is assigned before beginLoad, so the incoming screen can see the one it
    // replaces while it loads.
    this.previousScreen = this.currentScreen;
    this.currentScreen = incomingScreen;
    this.currentScreen.beginLoad(enterState);
    // Stored after beginLoad has run.
    this.nextState = unloadCode;
  }

  /**
   * The shown flag makes repeated show events start only one thread. hideNotify clears it again.
   */
  protected final void showNotify()
  {
    if (!this.shown)
    {
      this.shown = true;
      startThread();
    }
  }

  /**
   * Nulling the field ends run's loop at its next check. A wait already in progress still finishes
   * its current delay.
   */
  public final synchronized void stopThread()
  {
    this.thread = null;
  }

  /**
   * Class setup for the measuring font, the fixed row height and the key bit lists.
   */
  static
  {
    (measureFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL)).stringWidth("国");
    // FONT_HEIGHT is the small system font's height stored as a byte, and lineHeight copies it.
    FONT_HEIGHT = (byte)measureFont.getHeight();
    configFlag = false;
    // Each list holds the bit indices that keyPressed sets. Confirm is bits 5, 17 and 14 (key 5,
    // code -6, code -5). Back is bit 18 (code -7). Up is 11 and 2, left is 10 and 4, right is 12
    // and 6, and down is 13 and 8, each pairing a negative key code with a numeric key.
    confirmKeys = new byte[] { 5, 17, 14 };
    backKeys = new byte[] { 18 };
    upKeys = new byte[] { 11, 2 };
    leftKeys = new byte[] { 10, 4 };
    rightKeys = new byte[] { 12, 6 };
    downKeys = new byte[] { 13, 8 };
  }
}
