/*
 * Shared static state and helpers for the whole game. Attacks, creatures, scene gates and map
 * effects live in fixed pools. Each spawn helper takes the first empty slot at or after a start
 * index that wraps round, moves that index past it and raises a count, and drops the request when
 * the pool is full. Attacks are also listed by index in flying or ground lists, which resetSlots
 * must set to -1 first. Positions are fixed point: whole units shifted left by 7. Other helpers
 * resolve hits, use items, roll drops and shop stock, rebuild packed images into PNG bytes, read
 * text resources and read or write a record store.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class Game {

    /** 各地图掉落表 [地图][条目]{道具ID, 概率(万分比)} */
    private static int[][][] mapDropTables = {
        {{160, 152}, {163, 152}, {171, 303}, {176, 8929}, {178, 129}, {186, 303}, {183, 151}, {198, 4465}, {191, 3030}},
        {{160, 152}, {163, 152}, {161, 76}, {164, 76}, {171, 303}, {176, 8929}, {178, 129}, {186, 303}, {183, 151}, {198, 4465}, {201, 227}},
        {{160, 152}, {163, 152}, {161, 76}, {164, 76}, {171, 303}, {176, 8929}, {178, 129}, {186, 303}, {183, 151}, {198, 4465}, {197, 4286}, {189, 286}, {195, 286}, {196, 286}},
        {{161, 132}, {164, 132}, {162, 66}, {165, 66}, {172, 263}, {176, 8929}, {181, 4465}, {179, 44}, {183, 263}, {185, 132}, {198, 4465}, {104, 44}, {119, 44}, {134, 44}, {149, 44}, {208, 44}},
        {{161, 132}, {164, 132}, {162, 66}, {165, 66}, {172, 263}, {176, 8929}, {181, 4465}, {179, 44}, {183, 263}, {185, 132}, {198, 4465}, {199, 256}, {187, 2564}, {188, 1282}, {104, 44}, {119, 44}, {134, 44}, {149, 44}, {208, 44}},
        {{162, 132}, {165, 132}, {166, 66}, {172, 263}, {176, 8929}, {181, 4465}, {179, 44}, {183, 263}, {185, 132}, {198, 4465}, {202, 763}, {203, 763}, {104, 44}, {119, 44}, {134, 44}, {149, 44}, {208, 44}},
        {{162, 104}, {165, 104}, {166, 52}, {170, 208}, {175, 104}, {176, 8929}, {181, 4465}, {182, 2232}, {180, 35}, {185, 208}, {184, 26}, {198, 4465}, {190, 5208}, {109, 35}, {124, 35}, {139, 35}, {154, 35}, {213, 35}},
        {{166, 104}, {167, 52}, {170, 208}, {175, 104}, {176, 8929}, {181, 4465}, {182, 2232}, {180, 35}, {185, 208}, {184, 26}, {198, 4465}, {200, 130}, {109, 35}, {124, 35}, {139, 35}, {154, 35}, {213, 35}},
        {{167, 104}, {168, 52}, {170, 208}, {175, 104}, {176, 8929}, {181, 4465}, {182, 2232}, {180, 35}, {185, 208}, {184, 26}, {198, 4465}, {109, 35}, {124, 35}, {139, 35}, {154, 35}, {213, 35}},
        {{198, 4465}, {160, 1667}, {163, 1667}, {171, 3333}, {176, 8929}, {178, 556}, {186, 3333}, {183, 1667}, {191, 3030}, {101, 556}, {116, 556}, {131, 556}, {146, 556}, {205, 556}},
        {{198, 4465}, {160, 1667}, {163, 1667}, {161, 834}, {164, 834}, {171, 3333}, {176, 8929}, {178, 556}, {186, 3333}, {183, 1667}, {201, 227}, {194, 9999}, {102, 556}, {117, 556}, {132, 556}, {147, 556}, {206, 556}},
        {{198, 4465}, {160, 1667}, {163, 1667}, {161, 834}, {164, 834}, {171, 3333}, {176, 8929}, {178, 556}, {186, 3333}, {183, 1667}, {197, 4286}, {189, 286}, {195, 286}, {196, 286}, {103, 556}, {118, 556}, {133, 556}, {148, 556}, {207, 556}},
        {{192, 5000}, {198, 4465}, {161, 1667}, {164, 1667}, {162, 834}, {165, 834}, {172, 3333}, {176, 8929}, {181, 4465}, {179, 556}, {183, 3333}, {185, 1667}, {106, 556}, {121, 556}, {136, 556}, {151, 556}, {210, 556}},
        {{198, 4465}, {161, 1667}, {164, 1667}, {162, 834}, {165, 834}, {172, 3333}, {176, 8929}, {181, 4465}, {179, 556}, {183, 3333}, {185, 1667}, {187, 2564}, {188, 1282}, {107, 556}, {122, 556}, {137, 556}, {152, 556}, {211, 556}},
        {{198, 4465}, {162, 1667}, {165, 1667}, {166, 834}, {172, 3333}, {176, 8929}, {181, 4465}, {179, 556}, {183, 3333}, {185, 1667}, {108, 556}, {123, 556}, {138, 556}, {153, 556}, {212, 556}},
        {{198, 744}, {162, 278}, {165, 278}, {166, 139}, {170, 556}, {175, 556}, {176, 1488}, {181, 744}, {182, 372}, {180, 93}, {185, 556}, {184, 69}, {190, 868}, {111, 93}, {126, 93}, {141, 93}, {156, 93}, {215, 93}},
        {{198, 4465}, {166, 1667}, {167, 834}, {170, 3333}, {175, 3333}, {176, 8929}, {181, 4465}, {182, 2232}, {180, 556}, {185, 3333}, {184, 417}, {112, 556}, {127, 556}, {142, 556}, {157, 556}, {216, 556}},
        {{169, 3333}, {198, 4465}, {167, 1667}, {168, 834}, {170, 3333}, {175, 3333}, {176, 8929}, {181, 4465}, {182, 2232}, {180, 556}, {185, 3333}, {184, 417}, {193, 9999}, {113, 556}, {128, 556}, {143, 556}, {158, 556}, {217, 556}},
    };

    /** 另一组掉落表 [组][条目]{道具ID, 概率(万分比)} */
    public static int[][][] boxDropTables = {
        {{160, 556}, {163, 556}, {161, 278}, {164, 278}, {176, 8929}, {178, 185}, {198, 4465}, {100, 185}, {115, 185}, {130, 185}, {145, 185}, {219, 185}},
        {{161, 556}, {164, 556}, {162, 278}, {165, 278}, {176, 8929}, {181, 4465}, {179, 185}, {198, 4465}, {166, 139}, {105, 185}, {120, 185}, {135, 185}, {150, 185}, {209, 185}},
        {{162, 556}, {165, 556}, {166, 278}, {167, 139}, {175, 1111}, {176, 8929}, {181, 4465}, {182, 2233}, {180, 185}, {198, 4465}, {110, 185}, {125, 185}, {140, 185}, {155, 185}, {214, 185}},
        {{167, 556}, {168, 278}, {175, 1111}, {176, 8929}, {181, 4465}, {182, 2233}, {180, 139}, {198, 4465}, {114, 139}, {129, 139}, {144, 139}, {159, 139}, {218, 139}},
    };

    public static byte mode = 0;
    /** 6 的定点数（左移 7 位） */
    public static final int BASE_SPEED = 6 << 7;
    public static boolean paused = false;
    public static byte frameDelay = 20;
    public static boolean loading = false;
    public static byte soundLevel = 1;

    /**
     * Two rows of 51 entries, indexed 0..50. Row 1 maps every index to itself. Row 0 sends 0..4 to
     * 14..18, moves each of 18..24 to a higher value, and leaves the rest unchanged.
     */
    public final static byte[][] stateTable = {
        {14,15,16,17,18,5,6,7,8,9,10,11,12,13,14,15,16,17,19,21,21,23,23,24,25,25,26,27,28,29,30,31,32,33,34,35,36,37,38,39,40,41,42,43,44,45,46,47,48,49,50},
        {0,1,2,3,4,5,6,7,8,9,10,11,12,13,14,15,16,17,18,19,20,21,22,23,24,25,26,27,28,29,30,31,32,33,34,35,36,37,38,39,40,41,42,43,44,45,46,47,48,49,50},
    };

    /** PNG 文件头与各数据块的固定字节 */
    private static short[][] pngChunks = {
        {137, 80, 78, 71, 13, 10, 26, 10, 0, 0, 0, 13, 73, 72, 68, 82},
        {80, 76, 84, 69},
        {116, 82, 78, 83},
        {1, 116, 82, 78, 83, 0, 64, 230, 216, 102},
        {73, 68, 65, 84},
        {73, 69, 78, 68, 174, 66, 96, 130},
    };

    /** 0..90 度的正弦表（16384 = 1.0） */
    private static short[] sinTable = {0, 286, 571, 858, 1143, 1428, 1712, 1997, 2280, 2562, 2844, 3126, 3406, 3684, 3963, 4240, 4515,
        4790, 5062, 5332, 5603, 5872, 6137, 6401, 6663, 6923, 7182, 7438, 7692, 7942, 8192, 8437, 8681, 8922,
        9161, 9397, 9630, 9859, 10085, 10310, 10531, 10749, 10962, 11173, 11381, 11585, 11785, 11983, 12174,
        12365, 12550, 12732, 12910, 13084, 13254, 13421, 13582, 13741, 13893, 14044, 14188, 14329, 14465, 14598,
        14725, 14848, 14966, 15081, 15191, 15296, 15396, 15491, 15582, 15668, 15748, 15825, 15897, 15964, 16025,
        16082, 16134, 16182, 16223, 16261, 16293, 16321, 16344, 16361, 16374, 16380, 16384};

    public final static int[][] levelRanges = {
        {100, 1, 0, 0},
        {100, 1, 0, 10},
        {200, 2, 0, 20},
        {200, 2, 10, 40},
        {300, 3, 25, 50},
    };

    public static SpriteAnimator[] hudSprites = new SpriteAnimator[2];
    public static SpriteAnimator[] menuSprites = new SpriteAnimator[3];
    public static int tick;
    /**
     * Top-left of the 240x320 view in whole units. isOnScreen, isNearScreen and overlapsView
     * measure positions shifted right by 7 against it.
     */
    public static int cameraX = 24;
    public static int cameraY = 24;
    /** 各对象池下一次查找空槽的起点与当前数量 */
    public static int attackStart = 0;
    public static int creatureStart = 0;
    public static int dropStart = 0;
    public static int effectStart = 0;
    /**
     * Live count of attacks. spawnProjectile and spawnEffectWithArgs only ever increment it, so
     * code that empties an attack slot must decrement it.
     */
    public static int attackCount = 0;
    /**
     * Must equal the number of non-null creatures. refreshVisible stops after seeing that many, so
     * a value that is too low leaves later creatures out of visibleIndices.
     */
    public static int creatureCount = 0;
    public static int dropCount = 0;
    /**
     * Next free pathNodes index. addTile has no bound check, so at most 30 nodes fit before this
     * is reset.
     */
    public static int pathCount = 0;
    public static int scanCount = 0;
    /**
     * Number of valid entries in slotIndices; refreshVisible zeroes it and registerVisible
     * advances it.
     */
    public static int trackedCount = 0;
    /**
     * Next free eventList index, with the same 30-entry limit and no bound check in addEventNode.
     */
    public static int eventCount = 0;
    public static int effectCount = 0;
    /**
     * Occupied entries in flyingAttackSlots, raised by registerSlot and lowered by unregisterSlot.
     * resetSlots does not touch it, and groundAttackCount works the same way for the ground list.
     */
    public static byte flyingAttackCount = 0;
    /**
     * Number of leading entries in use in visibleIndices.
     */
    public static int visibleCount = 0;
    public static byte groundAttackCount = 0;
    public static boolean sceneChanged = false;
    /**
     * hitCreature treats a non-null statusEffects[0] as making type 99 targets immune.
     */
    public static StatusEffect[] statusEffects = new StatusEffect[6];
    /**
     * Attack pool of 50 entries. The flying and ground slot lists store these indices as bytes,
     * which fits because every index is below 128.
     */
    public static Attack[] attacks = new Attack[50];
    /** 命中敌人次数 */
    public static int hitCount = 0;
    /** 主角被击中次数 */
    public static int hurtCount = 0;
    /**
     * Zeroed by hitCreature each time it lands a hit on a non-99 target; hurtTimer is zeroed
     * instead when the target is type 99.
     */
    public static byte hitTimer = 0;
    public static byte hurtTimer = 0;
    /**
     * Built by crc32 on its first call and kept for later calls.
     */
    private static int[] crcTable = null;
    public static int bonusScore = 0;
    public static int reviveCount = 0;
    public final static int[][] expansionTable = {
        {20, 1000},
    };
    public static boolean victory = false;
    public static boolean messageActive = false;
    public final static int[] palette = {16777215, 255, 10617087, 15604743};
    /**
     * Pool of 50 SceneGates filled by spawnEvent, with positions in fixed point.
     */
    public static SceneGate[] drops = new SceneGate[50];
    public static int lastScore = 0;
    public static byte difficulty = 1;
    /**
     * Entries of the form {x, y, ox, oy, len}, appended by addTile.
     */
    public static int[][] pathNodes = new int[30][];
    public static int menuIndex = 0;
    public static short spawnX = -1;
    public static short spawnY = -1;
    public static short exitX = -1;
    public static short exitY = -1;
    /**
     * Pool indices of the creatures on screen; spawnEnemy reuses an entry holding -1 as a hole.
     */
    public static int[] visibleIndices = new int[50];
    public static int[] drawOrder = new int[50];
    /**
     * Positions in visibleIndices recorded by registerVisible; the first trackedCount of them are
     * valid.
     */
    public static int[] slotIndices = new int[50];
    /**
     * Attack pool indices, split between this list and the ground list by Attack.flies; -1 marks a
     * free entry. Both arrays start filled with 0, so resetSlots must run before they are used.
     */
    public static byte[] flyingAttackSlots = new byte[50];
    public static byte[] groundAttackSlots = new byte[50];
    public static boolean soundOn = true;
    public static boolean pendingMap = false;
    public static boolean inShop = false;
    public static boolean inDialog = false;
    public static boolean inCutscene = false;
    public static boolean lockMove = false;
    public static byte[] keyStates = {0, 0};
    /**
     * hitCreature switches this off when a type 99 target is hit in state 10.
     */
    public static boolean comboActive = false;
    public static boolean showMap = false;
    public static boolean showHelp = false;
    public static boolean saving = false;
    public static boolean loaded = false;
    public static boolean firstRun = false;
    public static boolean bossMode = false;
    /**
     * While true, setShake ignores requests; a new shake can start only after this is set back to
     * false.
     */
    public static boolean hintLocked = false;
    public static boolean fadeIn = false;
    public static boolean fadeOut = false;
    public static boolean gameWon = false;
    /**
     * hitCreature and useItem treat slot 0 of its inventory as the equipped weapon and read that
     * weapon's passive and durability.
     */
    public static MenuPanel player = null;
    /**
     * Entries of the form {x, y, len, type, tile}, appended by addEventNode.
     */
    public static int[][] eventList = new int[30][];
    /**
     * Kept in 0..99 by addProgress, even though a byte wraps past 127.
     */
    public static byte loadProgress = 0;
    public static byte loadStep = 0;
    public static int loadTotal;
    public static byte[][] tileGrid = null;
    public static byte[][] collisionMap = null;
    /**
     * useItem refuses item 174 while this is 53 or 54.
     */
    public static int currentMap = 0;
    public static int nextMap = 0;
    public static int mapCount;
    public final static byte[][] slotGroups = {
        {0, 1, 5, 3, 4, 6},
        {1, 2, 3, 6},
    };
    public static byte weather = 0;
    /**
     * Pool of 100 MapEffects filled by spawnMapEffect.
     */
    public static MapEffect[] effects = new MapEffect[100];
    public static int scrollX = 0;
    public static int scrollY = 0;
    public static byte menuState = 0;
    public static byte dialogState = 0;
    public static int bossHp = 0;
    public static int frameCount = 0;
    /**
     * One generator shared by nextRandom, randomRange and every roll in this class.
     */
    private static Random random = new Random();
    public static byte saveState = 0;
    /**
     * Marquee offsets for drawScrollingText, one for each index 0..2.
     */
    public static int[] pressFlags = {0, 0, 0};
    public static int timer = 0;
    public static int[][] skillGrid = new int[5][5];
    public static int[][] equipGrid = new int[4][5];
    public static int shakeTimer = 0;
    public static int hudX = 0;
    public static int hudY = 0;
    public static SpriteImage[] numberImages = new SpriteImage[10];
    public static SpriteImage[] iconImages = new SpriteImage[20];
    public static SpriteImage titleImage = null;
    public static SpriteImage[] portraitImages = new SpriteImage[20];
    public static SpriteImage frameImage = null;
    public static SpriteImage barImage = null;
    public static SpriteImage bgImage = null;
    public static SpriteImage hpImage = null;
    public static SpriteImage mpImage = null;
    public static SpriteImage logoImage = null;
    public static SpriteImage cursorImage = null;
    public static SpriteImage arrowImage = null;
    public static SpriteImage dialogImage = null;
    public static SpriteImage menuImage = null;
    public static SpriteImage shopImage = null;
    public static SpriteImage bagImage = null;
    public static SpriteImage mapImage = null;
    public static SpriteImage[] fontImages = new SpriteImage[10];
    public static SpriteAnimator heroSprite = null;
    public static SpriteAnimator[] weaponSprites = new SpriteAnimator[3];
    public static SpriteAnimator effectSprite = null;
    public static SpriteAnimator itemSprite = null;
    public static SpriteAnimator hitSprite = null;
    public static SpriteAnimator dustSprite = null;
    public static SpriteAnimator bossSprite = null;
    public static SpriteSheet npcSprite = null;
    public static SpriteAnimator doorSprite = null;
    public static SpriteAnimator chestSprite = null;
    public static SpriteAnimator coinSprite = null;
    public static SpriteAnimator fxSprite = null;
    public static SpriteAnimator uiSprite = null;
    public static int messageKind = 0;
    public static String message = null;
    /**
     * Loaded once when the class initialises, so getString works from its first call.
     */
    private static final String[] resTexts = readLines("/res/res.txt");
    public static byte saveSlot = 0;
    public static int messageTimer = 0;
    public static SceneGate nearbyNpc = null;
    /**
     * Creature pool of 50 entries; spawnEnemy gives each Creature its own slot index when it
     * creates it.
     */
    public static Creature[] creatures = new Creature[50];
    /**
     * The helpers here read its position, hp, maxHp and luck.
     */
    public static Creature hero = null;
    public static Creature boss = null;
    /** 地图尺寸（格）与镜头可到的右/下边界（像素） */
    public static int mapWidth = 0;
    public static int mapHeight = 0;
    public static int maxScrollX = 0;
    public static int maxScrollY = 0;
    /** 进入地图的位置：0 上一图标记，1 下一图标记，2 起点，3 首领战 */
    public static int entryMode = 0;
    public static int sideIndex = 0;
    public static boolean mapSelectRequested = false;
    public static boolean respawnFlag = false;
    /** [0] 为 1 时显示出口提示，[1] 出口种类：0 上一场景，1 下一场景，3 城镇 */
    public static byte[] exitInfo = {0, 0};
    public static byte overlayState = 0;
    /** 剧情进度，随存档保存 */
    public static byte specialState = 0;
    /** 经验倍率，随存档保存 */
    public static byte expMultiplier = 1;
    /** 主角水平速度（定点数），也驱动远景滚动 */
    public static int scrollSpeed = 0;
    public static boolean scrollingLeft = false;
    public static boolean scrollingRight = false;
    /** 画面顶部额外的纵向偏移与震屏偏移 */
    public static int hudOffset = 0;
    public static int shakeOffsetY = 0;
    public static boolean inputEnabled = true;
    public static int inputLockTimer = 0;
    /** 对话：名称为 "dialogN" 或事件编号，dialogRequested 在下一帧打开它 */
    public static String dialogName = "";
    public static boolean dialogRequested = false;
    public static boolean talkRequested = false;
    public static boolean nearNpc = false;
    public static int scrollIndex = 0;
    public static byte storageExpansions = 0;
    public static byte gameSpeed = 0;
    public static boolean gameOverFlag = false;
    public static boolean eventPending = false;
    public static boolean bossSignal = false;
    public static boolean flashActive = false;
    public static boolean showBanner = false;
    public static boolean showCompass = false;
    public static boolean skillUsed = false;
    public static boolean trailAlt = false;
    public static boolean partyVisible = false;
    public static boolean playerVisible = false;
    public static int frameHits = 0;
    public static int frameKills = 0;
    public static int frameDamageDealt = 0;
    public static int frameDamageTaken = 0;
    /** GameCanvas.resetGame 清零的状态 */
    public static boolean questStarted = false;
    public static boolean hasToNextMap = false;
    public static boolean hasToPreviousMap = false;
    public static boolean bear = false;
    public static boolean hiddenFlag = false;
    public static boolean autoPlay = false;
    public static boolean autoHit = false;
    public static boolean hasMove = false;
    public static boolean hasSkip = false;
    public static boolean hasEnoughMp = false;
    public static boolean levelUp = false;
    public static boolean sceneLocked = false;
    public static boolean sequenceActive = false;
    public static int sequenceDelay = 53;
    public static int sequenceMode = 2;
    public static int sequenceStep = 0;
    public static int coin = 0;
    public static byte debuffByte = 0;
    public static int creature1MossillyineLord = 0;
    public static int creature2MossillyineLord = 0;
    public static int minigameDelay = 0;
    public static int lastSlot = 0;
    public static int consecutiveHits = 0;
    public static int itemCount = 0;
    public static int gateCount = 0;
    public static int characterIdx = 0;
    public static int messageCount = 0;
    public static int pieceCount = 0;
    public static int rewardCount = 0;
    public static int flashTimer = 0;
    public static int effectTimer = 0;
    public static MidiPlayer music = null;
    public static MidiPlayer bgMusic = null;
    /** 共用的精灵表 */
    public static SpriteSheet shadowSheet = null;
    public static SpriteSheet iconSprite = null;
    public static SpriteSheet cursorSheet = null;
    public static SpriteSheet playerSheet = null;
    public static SpriteSheet ghostSheet = null;
    public static SpriteSheet weaponSheet = null;
    public static SpriteSheet questIconSheet = null;
    public static SpriteSheet gateSprite = null;
    public static SpriteSheet wcSheet = null;
    public static SpriteSheet npcSheet2 = null;
    public static SpriteSheet xboxSheet = null;
    public static SpriteSheet lightSheet = null;
    public static SpriteSheet slashSheet = null;
    public static SpriteSheet[] enemySheets = new SpriteSheet[20];
    public static SpriteSheet[] bulletSheets = new SpriteSheet[13];
    public static SpriteSheet[] blastSheets = new SpriteSheet[5];
    public static SpriteSheet[] hurtSheets = new SpriteSheet[3];
    /** 共用的动画 */
    public static SpriteAnimator stunMarker = null;
    public static SpriteAnimator weaponSprite = null;
    public static SpriteAnimator bubble = null;
    public static SpriteAnimator statusBar = null;
    public static SpriteAnimator shadowSprite = null;
    public static SpriteAnimator ghostSprite = null;
    public static SpriteAnimator blastAnim = null;
    public static SpriteAnimator slashAnim = null;
    public static SpriteAnimator compass = null;
    public static SpriteAnimator lightA = null;
    public static SpriteAnimator lightB = null;
    public static SpriteAnimator lure = null;
    public static SpriteAnimator[] hurtAnims = new SpriteAnimator[3];
    public static SpriteAnimator[] party = new SpriteAnimator[3];

    /**
     * loadProgress is a byte, so the compound add narrows and can wrap. For example, 95 + 40 = 135
     * is stored as -121; the negative check catches that and clamps it to 99, just like any sum
     * above 99.
     */
    public static void addProgress(int amount) {
        if((loadProgress += amount) > 99 || loadProgress < 0) {
            loadProgress = 99;
        }
    }

    /**
     * Pool allocation. The search starts at attackStart and wraps round the pool, so freed slots
     * are reused; the start is moved past the slot just used. When the pool is full the attack is
     * dropped.
     */
    public static void spawnProjectile(int _x, int _y, byte idx, int p, int direction, byte srcIdx, int extra, Creature src) {
        // Probes at most 50 slots, starting from the cursor modulo the pool size and wrapping. For
        // example, with attackStart 49 and slot 49 taken, the next probe is slot 0.
        for(int n = 0, i = attackStart % attacks.length; n < attacks.length; n++, i = (i + 1) % attacks.length) {
            if(attacks[i] == null) {
                attacks[i] = new Attack(_x, _y, idx, p, direction, srcIdx, extra, src);
                // Must come after the store, because registerSlot reads attacks[i].flies to choose
                // the flying or ground list.
                registerSlot(i);
                // The cursor may become 50 here; the modulo at the next call brings it back to 0.
                i++;
                attackStart = i;
                attackCount++;
                return;
            }
        }
    }

    /**
     * Uses the same allocation as spawnProjectile and shares attackStart and attackCount with it,
     * but builds the Attack from a type, an argument array, a source creature and a direction.
     */
    public static void spawnEffectWithArgs(byte type, int[] args, Creature bullet, byte direction) {
        for(int n = 0, i = attackStart % attacks.length; n < attacks.length; n++, i = (i + 1) % attacks.length) {
            if(attacks[i] == null) {
                attacks[i] = new Attack(type, args, bullet, direction);
                registerSlot(i);
                i++;
                attackStart = i;
                attackCount++;
                return;
            }
        }
    }

    /**
     * The hero position is shifted right by 7 to whole units and spawnEvent shifts it back, so the
     * fractional part is lost: posX 1000 becomes 7, which is stored as 896. The gate gets kind 19
     * and the payload {8, _n}.
     */
    public static void spawnMarker(int _n) {
        spawnEvent(hero.posX >> 7, hero.posY >> 7, (short)19, new int[] {8, _n});
    }

    /**
     * Creates a Creature in the first free pool slot and passes it that slot index. When b is
     * true, it also spawns map effect 10 at the spawn point, converted to fixed point, and
     * registers the creature as visible at once instead of waiting for refreshVisible.
     */
    public static void spawnEnemy(int _x, int _y, short _kind, byte _n, boolean hostile, boolean b, int atk) {
        for(int n = 0, i = creatureStart % creatures.length; n < creatures.length; n++, i = (i + 1) % creatures.length) {
            if(creatures[i] == null) {
                creatures[i] = new Creature(_x, _y, _kind, _n, hostile, i, atk);
                if(b) {
                    spawnMapEffect((byte)10, _x << 7, _y << 7, 0, null);
                    // 放入第一个空的可见槽，没有空槽时追加到末尾
                    byte checked = 0;
                    int slot = 0;
                    // Probes slots 0, 1, ... while fewer than visibleCount have been checked. With
                    // visibleCount 3 and visibleIndices {4, -1, 9}, slot 1 is reused. With {4, 7}
                    // and visibleCount 2, no hole is found after two checks, and the creature is
                    // written at index 2.
                    while(true) {
                        if(slot < visibleIndices.length) {
                            if(visibleIndices[slot] == -1) {
                                visibleIndices[slot] = i;
                                // With actor false, registerVisible skips the slot if slotIndices
                                // already lists it, which can happen when a hole is refilled.
                                registerVisible(creatures[i], slot, false);
                                visibleCount++;
                                break;
                            }
                            if(++checked < visibleCount) {
                                slot++;
                                continue;
                            }
                        }
                        // Reached when the scan has checked visibleCount slots without finding a
                        // hole, or has run past the end of visibleIndices.
                        visibleIndices[visibleCount] = i;
                        registerVisible(creatures[i], visibleCount, false);
                        visibleCount++;
                        break;
                    }
                }
                i++;
                creatureStart = i;
                creatureCount++;
                return;
            }
        }
    }

    /**
     * Stores a SceneGate in the drop pool, shifting both coordinates left by 7, so callers pass
     * whole units. As dropItem and spawnMarker show, m is the x position and direction is the y
     * position. When the pool is full, the request is dropped.
     */
    public static void spawnEvent(int m, int direction, short _kind, int[] atk) {
        for(int n = 0, i = dropStart % drops.length; n < drops.length; n++, i = (i + 1) % drops.length) {
            if(drops[i] == null) {
                drops[i] = new SceneGate(m << 7, direction << 7, _kind, atk);
                i++;
                dropStart = i;
                dropCount++;
                return;
            }
        }
    }

    /**
     * Appends {x, y, ox, oy, len} at pathCount with no bound check, so 30 entries are the most
     * that can be added before pathCount is cleared.
     */
    public static void addTile(int x, int y, int ox, int oy, int len) {
        pathNodes[pathCount] = new int[] {x, y, ox, oy, len};
        pathCount++;
    }

    /**
     * Same limit as addTile: 30 entries in eventList.
     */
    public static void addEventNode(int x, int y, int len, int type, int tile) {
        eventList[eventCount] = new int[] {x, y, len, type, tile};
        eventCount++;
    }

    /**
     * Coordinates are stored as given; callers in this class pass fixed-point positions. Type
     * codes used here: 0 for a damage number, 1 for critical damage, 2 for a heal amount, 3 for a
     * miss, 8, 9 and 11 with a message string, and 10 at an enemy spawn. xx carries the number to
     * show.
     */
    public static void spawnMapEffect(byte a, int _x, int _y, int xx, String _message) {
        for(int n = 0, i = effectStart % effects.length; n < effects.length; n++, i = (i + 1) % effects.length) {
            if(effects[i] == null) {
                effects[i] = new MapEffect(a, _x, _y, xx, _message);
                i++;
                effectStart = i;
                effectCount++;
                return;
            }
        }
    }

    /**
     * Returns a new array one entry longer, with text last; a null array gives a one-element
     * array. Each call copies every earlier entry, so building n lines costs about n*n/2 copies.
     */
    public static String[] appendString(String[] data, String text) {
        if(data == null) {
            return new String[] {text};
        }
        String[] out = new String[data.length + 1];
        for(int e = 0; e < out.length - 1; e++) {
            out[e] = data[e];
        }
        out[out.length - 1] = text;
        return out;
    }

    /**
     * Fills the shop's pending slots with 18 items in a fixed order: item 174, one of 163/160/166,
     * one of 164/161/167, item 169, a random id from 170..172, a random id from 178..180, item
     * 192, ten equipment ids, and a last slot of 175 or 198.
     */
    public static void buildShopList() {
        // Sized to exactly the 18 inserts that follow.
        player.pendingSlots.resizeSlot(18, 0);
        player.pendingSlots.resetSlots();
        player.pendingSlots.insert(new LootRoll(174));
        int a = 0;
        // randomRange(0, 2) returns 0, 1 or 2, so the default branch is never taken and a is
        // always set.
        switch(randomRange(0, 2)) {
        case 0:
            a = 163;
            break;
        case 1:
            a = 160;
            break;
        case 2:
            a = 166;
            break;
        default:
            break;
        }
        player.pendingSlots.insert(new LootRoll(a));
        switch(randomRange(0, 2)) {
        case 0:
            a = 164;
            break;
        case 1:
            a = 161;
            break;
        case 2:
            a = 167;
            break;
        default:
            break;
        }
        player.pendingSlots.insert(new LootRoll(a));
        player.pendingSlots.insert(new LootRoll(169));
        player.pendingSlots.insert(new LootRoll(randomRange(170, 172)));
        player.pendingSlots.insert(new LootRoll(randomRange(178, 180)));
        player.pendingSlots.insert(new LootRoll(192));
        // One pick per id band. Ids that fall outside every band are 106, 114, 129, 144, 159 and
        // 218, so the shop never offers them. Id 219 comes only from band 8.
        for(int e = 0; e < 10; e++) {
            switch(e) {
            case 0:
                a = randomRange(100, 105);
                break;
            case 1:
                a = randomRange(107, 113);
                break;
            case 2:
                a = randomRange(115, 121);
                break;
            case 3:
                a = randomRange(122, 128);
                break;
            case 4:
                a = randomRange(130, 136);
                break;
            case 5:
                a = randomRange(137, 143);
                break;
            case 6:
                a = randomRange(145, 151);
                break;
            case 7:
                a = randomRange(152, 158);
                break;
            case 8:
                // nextRandom() % 7 == 0 holds about one time in seven; otherwise an id from 205 to
                // 210 is picked.
                if(nextRandom() % 7 == 0) {
                    a = 219;
                    break;
                }
                a = randomRange(205, 210);
                break;
            case 9:
                a = randomRange(211, 217);
                break;
            default:
                break;
            }
            player.pendingSlots.insert(new LootRoll(a));
        }
        // One chance in twenty gives 175; otherwise the slot gets 198.
        if(randomRange(0, 19) == 0) {
            player.pendingSlots.insert(new LootRoll(175));
        } else {
            player.pendingSlots.insert(new LootRoll(198));
        }
    }

    /**
     * Returns the cosine of an angle in degrees, scaled so that 16384 is 1.0, from the 0..90
     * quarter table. For example, cos(120) gives -sinTable[30] = -8192, and cos(0) gives 16384.
     */
    public static final short cos(int _n) {
        // Normalises the angle into 0..360: 450 becomes 90 and -90 becomes 270. Exactly 360 is
        // left as it is and falls to the last branch, which returns sinTable[90].
        if(_n > 360) {
            _n %= 360;
        } else if(_n < 0) {
            _n = 360 - (-_n % 360);
        }
        if(_n < 180) {
            if(_n < 90) {
                return sinTable[(90 - _n)];
            } else {
                return (short)(-sinTable[(_n - 90)]);
            }
        } else if(_n < 270) {
            return ((short)(-sinTable[(270 - _n)]));
        } else {
            return sinTable[(_n - 270)];
        }
    }

    /**
     * Breaks text into lines no wider than _w pixels in the given font and returns them in order,
     * or null for null input. Words made of ASCII letters stay whole when they fit; every other
     * character is a one-character piece, so text without such words can break between any two
     * characters. A '\n' ends the current line.
     */
    public static String[] wrapText(String _string, int _w, Font _font, boolean _json) {
        if(_string == null) {
            return null;
        }
        String[] s = null;
        char[] ch = _string.toCharArray();
        int a = 0;
        boolean b = false;
        String c = "";
        String d = null;
        String e = null;
        while(!b) {
            // Builds one line; the outer loop appends it and starts the next until b marks the end
            // of the input.
            while(!b) {
                // The newline is consumed but not copied, which ends the line. When it is the last
                // character, the whole text ends here.
                if(ch[a] == '\n') {
                    a++;
                    if(a >= ch.length) {
                        b = true;
                    }
                    break;
                }
                String param = c;
                String f;
                // A space at the start of a line is skipped, so wrapped lines do not begin with a
                // blank. If that space was the last character, the line ends with what it already
                // has.
                if(ch[a] == ' ' && param.length() == 0) {
                    // 行首空格跳过
                    a++;
                    if(a >= ch.length) {
                        b = true;
                        break;
                    }
                    f = readWord(ch, a, _w, _font);
                } else {
                    f = readWord(ch, a, _w, _font);
                }
                // Tentatively appends the piece. If the line becomes too wide, the line is
                // restored and a is not advanced, so the same piece starts the next line. For 'ab
                // cd' when all of it is too wide, the first line is 'ab ' and the next one begins
                // with 'cd'.
                c += f;
                if(_font.stringWidth(c) > _w) {
                    c = param;
                    break;
                } else {
                    a += f.length();
                    if(a >= ch.length) {
                        b = true;
                    }
                }
            }
            s = appendString(s, c);
            c = "";
        }
        return s;
    }

    /**
     * Draws the string four times in the background colour, shifted one pixel left, right, up and
     * down, then once in the foreground colour on top, which gives a one-pixel outline.
     */
    public static void drawOutlinedText(Graphics g, String s, int x, int y, int anchor, int foreground, int background) {
        g.setColor(background);
        g.drawString(s, (x - 1), y, anchor);
        g.drawString(s, (x + 1), y, anchor);
        g.drawString(s, x, (y - 1), anchor);
        g.drawString(s, x, (y + 1), anchor);
        g.setColor(foreground);
        g.drawString(s, x, y, anchor);
    }

    /**
     * 绘制物品外框
     */
    public static void drawItemSlot(Graphics g, int x, int y, LootRoll item, int w, SpriteImage[] sprites) {
        // A null item draws nothing, not even the box.
        if(item == null) {
            return;
        }
        // Resets any clip to the full 240x320 screen before drawing.
        SpriteImage.resetClip(g, 0, 0, 240, 320);
        g.setColor(2949432);
        // A 17x17 filled square covering x-8..x+8 and y-8..y+8, so (x, y) is its centre.
        g.fillRect((x - 8), (y - 8), 17, 17);
        itemSprite.setFrame(item.icon);
        itemSprite.draw(g, x + 1, y + 9);
        // The count is shown only for stacks larger than one, right-aligned with its right edge at
        // x+7.
        if(w > 1) {
            drawNumber(g, sprites, w, x + 7, y + 1, false);
        }
    }

    /**
     * Draws number with digit images: sprites[d] shows digit d and sprites[10] the minus sign, and
     * every image is assumed to be as wide as sprites[0]. Anchor 20 is Graphics.TOP |
     * Graphics.LEFT. Returns the total width, including the sign.
     */
    public static int drawNumber(Graphics g, SpriteImage[] sprites, int number, int _x, int y, boolean isLeft) {
        int w = sprites[0].getWidth();
        char[] ch = String.valueOf(number).toCharArray();
        int a = 0;
        if(isLeft) {
            if(ch[0] == '-') {
                sprites[10].draw(g, _x, y, 20);
                _x += w;
                a++;
            }
            for(; a < ch.length; a++) {
                // ch[a] - 48 turns the characters '0'..'9' into 0..9.
                sprites[(ch[a] - 48)].draw(g, _x, y, 20);
                _x += w;
            }
        } else {
            // Right-aligned mode: _x is the right edge, and digits are drawn from the last one
            // leftwards. For 305 with width 6 and _x 100, '5' lands at 94, '0' at 88 and '3' at
            // 82, and 18 is returned.
            int e = ch.length - 1;
            if(ch[0] == '-') {
                while(e > 0) {
                    _x -= w;
                    sprites[(ch[e] - 48)].draw(g, _x, y, 20);
                    e--;
                }
                // For a negative number, the loop stops before the '-' at index 0, and the sign is
                // drawn one width left of the leading digit.
                sprites[10].draw(g, _x - w, y, 20);
            } else {
                while(e >= 0) {
                    _x -= w;
                    sprites[(ch[e] - 48)].draw(g, _x, y, 20);
                    e--;
                }
            }
        }
        return w * ch.length;
    }

    /**
     * w selects the panel size: 1 fills 170x200, 2 fills 151x201, and any other value only resets
     * the clip to the full 240x320 screen.
     */
    public static void drawPanel(Graphics g, int _x, int y, int w) {
        SpriteImage.resetClip(g, 0, 0, 240, 320);
        switch(w) {
        case 1:
            g.setColor(11119017);
            g.fillRect(_x, y, 170, 200);
            return;
        case 2:
            g.setColor(11119017);
            g.fillRect(_x, y, 151, 201);
            break;
        default:
            break;
        }
    }

    /**
     * Text wider than the box scrolls as a marquee. Two copies are drawn 60 pixels apart, and the
     * offset drops 2 pixels per call and wraps by width+60. Each pressFlags index (0..2) must
     * be used by one text only. Text that fits is centred and does not scroll.
     */
    public static void drawScrollingText(Graphics g, String s, int _x, int y, int width, int index, Font _font, int _color) {
        g.setColor(_color);
        int w = _font.stringWidth(s);
        // a is how many pixels the text overflows the box; zero or less means it fits.
        int a = w - width;
        if(a > 0) {
            // Clips to the box, one font line high, so both scrolling copies are cut at its edges.
            g.setClip(_x, y, width, _font.getHeight());
            // The two copies are always w+60 apart. With w 200 and offset 0 they sit at x+60 and
            // x-200. Once the offset drops below 0 it gains 260, so at offset 258 the copies sit
            // at x+318 and x+58, carrying on from x+60 without a jump.
            g.drawString(s, _x + pressFlags[index] + 60, y, Graphics.LEFT | Graphics.TOP);
            g.drawString(s, _x + pressFlags[index] - w, y, Graphics.LEFT | Graphics.TOP);
            // Restores the full-screen clip for later drawing.
            g.setClip(0, 0, 240, 320);
            pressFlags[index] -= 2;
            if(pressFlags[index] < 0) {
                pressFlags[index] += w + 60;
            }
        } else {
            // Text that fits is centred on the box, and its pressFlags entry is left unchanged.
            g.drawString(s, _x + width / 2, y, Graphics.HCENTER | Graphics.TOP);
        }
    }

    /**
     * Rolls every entry of mapDropTables[a] on its own, so one call can drop several items. An
     * entry drops only when CreatureStats.flags[id] is true and a roll of 0..9999 is below its
     * chance plus hero.luck. For example, chance 303 with luck 50 succeeds for rolls 0..352, which
     * is 3.53%.
     */
    public static void dropItem(int a, int _x, int y) {
        // Shifted to whole units because spawnEvent shifts them back.
        int tileX = _x >> 7;
        int tileY = y >> 7;
        for(int i = 0; i < mapDropTables[a].length; i++) {
            int roll = randomRange(0, 9999);
            if(CreatureStats.flags[mapDropTables[a][i][0]] && roll < mapDropTables[a][i][1] + hero.luck) {
                // Each drop becomes a kind-50 SceneGate placed up to 10 units left or right at the
                // same height, with the item id as its only payload value.
                spawnEvent(tileX + randomRange(-10, 10), tileY, (short)50, new int[] {(short)mapDropTables[a][i][0]});
            }
        }
    }

    /**
     * Records score in lastScore, adds it to CreatureStats.baseArmor, and starts message kind 50
     * with its timer at zero.
     */
    public static void addScore(int score) {
        lastScore = score;
        CreatureStats.baseArmor += score;
        messageActive = true;
        messageTimer = 0;
        messageKind = 50;
    }

    /** 读取一行文本，支持 \n、\e（结束）和 // 注释 */
    private static String readLineText(DataInputStream is, boolean[] end, boolean b) {
        // Characters are read with readChar, two bytes each in big-endian order; any failure is
        // caught at the end.
        String line = null;
        try {
            line = "";
            // b2 holds a character read ahead while checking for an escape or a comment; when f is
            // false, the next pass reuses it instead of reading a new one.
            char b2 = ' ';
            boolean f = true;
            char c;
            do {
                if(f) {
                    c = is.readChar();
                } else {
                    c = b2;
                    f = true;
                }
                // Backslash escapes: \e ends the whole file at once by setting end[0], and \n adds
                // a newline. Any other character keeps the backslash, and the character after it
                // is processed normally on the next pass.
                if(c == '\\') {
                    switch(b2 = is.readChar()) {
                    case 'e':
                        end[0] = true;
                        return line;
                    case 'n':
                        line += '\n';
                        f = true;
                        break;
                    default:
                        line += c;
                        f = false;
                        break;
                    }
                } else if(c == '/') {
                    switch(b2 = is.readChar()) {
                    case '/':
                        try {
                            while(is.readChar() != '\r') {
                            }
                            is.readChar();
                            return line;
                        } catch(Exception e) {
                            // Reaching the end of the stream inside a comment ends the file,
                            // keeping the text read before the comment.
                            end[0] = true;
                            return line;
                        }
                    default:
                        line += c;
                        f = false;
                        break;
                    }
                } else if(c != '\r') {
                    line += c;
                }
            } while(c != '\r');
            // Consumes the character after '\r', which the format expects to be '\n' (CRLF line
            // endings).
            is.readChar();
            return line;
        } catch(Exception e) {
            // Any read failure, normally the end of the stream, marks the end and returns the
            // partial line, which may be empty.
            end[0] = true;
            return line;
        }
    }

    public static int abs(int a) {
        return a < 0 ? -a : a;
    }

    /**
     * Rebuilds visibleIndices from scratch with the pool indices of on-screen creatures, in pool
     * order, after first resetting visibleCount, trackedCount and scanCount.
     */
    public static void refreshVisible() {
        byte a = 0;
        visibleCount = 0;
        trackedCount = 0;
        scanCount = 0;
        for(byte i = 0; i < creatures.length; i++) {
            if(creatures[i] != null) {
                if(isOnScreen(creatures[i])) {
                    visibleIndices[visibleCount] = i;
                    // With actor true, the slot is appended to slotIndices without a duplicate
                    // check; this is fine because trackedCount was just zeroed.
                    registerVisible(creatures[i], visibleCount, true);
                    visibleCount++;
                }
                // Stops once creatureCount live creatures have been seen, skipping the rest of the
                // pool.
                if(++a >= creatureCount) {
                    return;
                }
            }
        }
    }

    /**
     * Maps an item or creature kind to its display name. Unlisted ids, such as 0..9 or 204, return
     * null. Some ids share a name: 11 and 222 use one case, and 12 and 20, as well as 216 and 219,
     * return equal strings.
     */
    public static String getItemName(short i) {
        String s = null;
        switch(i) {
        case 10:
            s = "\u5546\u4eba";
            break;
        case 11:
        case 222:
            s = "\u975e\u70df";
            break;
        case 12:
            s = "\u5927\u5934\u9b3c";
            break;
        case 13:
            s = "\u82cf\u5c0f\u5c0f";
            break;
        case 14:
            s = "\u5d14\u5224\u5b98";
            break;
        case 15:
            s = "\u5305\u6253\u542c";
            break;
        case 16:
            s = "\u8def\u897f\u6cd5";
            break;
        case 17:
            s = "\u76d6\u53eb\u996d";
            break;
        case 18:
            s = "\u571f\u5730";
            break;
        case 19:
            s = "\u95e8";
            break;
        case 20:
            s = "\u5927\u5934\u9b3c";
            break;
        case 21:
            s = "\u9b3c\u5352";
            break;
        case 22:
            s = "\u5b54\u660e\u706f";
            break;
        case 23:
            s = "\u96c5\u881b\u8776";
            break;
        case 24:
            s = "\u9556\u884c\u8005";
            break;
        case 25:
            s = "\u960e\u7f57\u6267\u5251\u9b3c";
            break;
        case 26:
            s = "\u7f57\u5239";
            break;
        case 27:
            s = "\u706b\u7130\u884c\u8005";
            break;
        case 28:
            s = "\u753b\u9b42";
            break;
        case 29:
            s = "\u591c\u53c9";
            break;
        case 30:
            s = "\u997f\u9b3c";
            break;
        case 31:
            s = "\u8d4c\u9b3c";
            break;
        case 32:
            s = "\u7f50\u53df";
            break;
        case 33:
            s = "\u6bd2\u96fe\u884c\u8005";
            break;
        case 34:
            s = "\u9a7b\u6d77\u9b3c";
            break;
        case 50:
            s = "\u6389\u843d\u9053\u5177";
            break;
        case 51:
            s = "\u5b9d\u7bb1";
            break;
        case 90:
            s = "\u9ed1\u767d\u65e0\u5e38";
            break;
        case 91:
            s = "\u7ec7";
            break;
        case 92:
            s = "\u590f\u5546";
            break;
        case 97:
            s = "\u975e\u70df\u6218\u6597\u5f62\u6001";
            break;
        case 98:
            s = "\u5b5f\u5f81\u9e3f\u4e4b\u5f71";
            break;
        case 99:
            s = "\u5b5f\u5f81\u9e3f";
            break;
        case 100:
            s = "\u6728\u5251";
            break;
        case 101:
            s = "\u94dc\u5251";
            break;
        case 102:
            s = "\u65a9\u9b3c\u5200";
            break;
        case 103:
            s = "\u523b\u821f\u6c42\u5251";
            break;
        case 104:
            s = "\u50b2\u7237\u5200";
            break;
        case 105:
            s = "\u53e3\u871c\u8179\u5251";
            break;
        case 106:
            s = "\u96ea\u6ce5\u9e3f\u722a";
            break;
        case 107:
            s = "\u51fb\u8863";
            break;
        case 108:
            s = "\u592a\u767d";
            break;
        case 109:
            s = "\u5f71\u88ad";
            break;
        case 110:
            s = "\u6df7\u4e16\u9b54\u738b";
            break;
        case 111:
            s = "\u62db\u9b42";
            break;
        case 112:
            s = "\u9b54\u949f\u9997";
            break;
        case 113:
            s = "\u6cfe\u6cb3\u9b42";
            break;
        case 114:
            s = "\u8bdb\u85e9";
            break;
        case 115:
            s = "\u8d34\u5e03\u886b";
            break;
        case 116:
            s = "\u6821\u670d";
            break;
        case 117:
            s = "\u901d\u98ce\u670d";
            break;
        case 118:
            s = "\u67ab\u53f6\u8863";
            break;
        case 119:
            s = "\u8def\u5947\u8863";
            break;
        case 120:
            s = "\u5fcd\u88c5";
            break;
        case 121:
            s = "\u8840\u8863";
            break;
        case 122:
            s = "\u5f52\u9b42\u888d";
            break;
        case 123:
            s = "\u6789\u6b7b\u94e0";
            break;
        case 124:
            s = "\u9b3c\u523a\u7532";
            break;
        case 125:
            s = "\u592a\u7a7a\u670d";
            break;
        case 126:
            s = "\u5408\u91d1\u94e0";
            break;
        case 127:
            s = "\u90aa\u5149\u7532";
            break;
        case 128:
            s = "\u6b7b\u795e\u62ab\u98ce";
            break;
        case 129:
            s = "\u8650\u69c3\u62ab\u98ce";
            break;
        case 130:
            s = "\u9e2d\u820c\u5e3d";
            break;
        case 131:
            s = "\u5c0f\u7ea2\u5e3d";
            break;
        case 132:
            s = "\u9ec4\u8272\u5934\u5dfe";
            break;
        case 133:
            s = "\u8bef\u6740\u5e3d";
            break;
        case 134:
            s = "\u5f3a\u88ad\u76d4";
            break;
        case 135:
            s = "\u77ac\u6740\u5934\u5dfe";
            break;
        case 136:
            s = "\u72d9\u51fb\u955c";
            break;
        case 137:
            s = "\u5524\u9b54\u51a0";
            break;
        case 138:
            s = "\u7eff\u5e3d";
            break;
        case 139:
            s = "\u805a\u7075\u5934\u73af";
            break;
        case 140:
            s = "\u7fd4\u7a7a";
            break;
        case 141:
            s = "\u76d7";
            break;
        case 142:
            s = "\u7eef\u6708\u76d4";
            break;
        case 143:
            s = "\u9b3c\u9e23";
            break;
        case 144:
            s = "\u9006\u5929\u51a0";
            break;
        case 145:
            s = "\u8349\u978b";
            break;
        case 146:
            s = "\u76f8\u4f4d\u978b";
            break;
        case 147:
            s = "\u6811\u6ca1\u53f6";
            break;
        case 148:
            s = "\u91cd\u75d5\u9774";
            break;
        case 149:
            s = "\u5948\u514b\u978b";
            break;
        case 150:
            s = "\u7a7f\u4e91\u7eb5";
            break;
        case 151:
            s = "\u6e38\u9b42\u9774";
            break;
        case 152:
            s = "\u5f71\u821e\u8005";
            break;
        case 153:
            s = "\u88c2\u6ce2\u900f";
            break;
        case 154:
            s = "\u7834\u519b";
            break;
        case 155:
            s = "\u5357\u661f\u51cc";
            break;
        case 156:
            s = "\u503e\u96e8";
            break;
        case 157:
            s = "\u9b3c\u9501";
            break;
        case 158:
            s = "\u8e0f\u4e91";
            break;
        case 159:
            s = "\u9707\u72f1\u9690";
            break;
        case 160:
            s = "\u5c0f\u6cbb\u7597\u5242";
            break;
        case 161:
            s = "\u4e2d\u6cbb\u7597\u5242";
            break;
        case 162:
            s = "\u5927\u6cbb\u7597\u5242";
            break;
        case 163:
            s = "\u5c0f\u4fee\u590d\u5242";
            break;
        case 164:
            s = "\u4e2d\u4fee\u590d\u5242";
            break;
        case 165:
            s = "\u5927\u4fee\u590d\u5242";
            break;
        case 166:
            s = "\u5c0f\u795e\u5947\u836f\u5242";
            break;
        case 167:
            s = "\u4e2d\u795e\u5947\u836f\u5242";
            break;
        case 168:
            s = "\u5927\u795e\u5947\u836f\u5242";
            break;
        case 169:
            s = "\u8fd8\u7075\u6c34";
            break;
        case 170:
            s = "\u91d1\u94a5\u5319";
            break;
        case 171:
            s = "\u94dc\u94a5\u5319";
            break;
        case 172:
            s = "\u94f6\u94a5\u5319";
            break;
        case 173:
            s = "\u4e07\u80fd\u94a5\u5319";
            break;
        case 174:
            s = "\u5730\u7075\u73e0";
            break;
        case 175:
            s = "\u9b54\u6676\u77f3";
            break;
        case 176:
            s = "\u94dc\u5e01";
            break;
        case 177:
            s = "\u5e03\u888b";
            break;
        case 178:
            s = "\u77ff\u7269\u5305";
            break;
        case 179:
            s = "\u7075\u7eb9\u5e03\u5305";
            break;
        case 180:
            s = "\u5927\u50a8\u7269\u7bb1";
            break;
        case 181:
            s = "\u94f6\u5e01";
            break;
        case 182:
            s = "\u91d1\u5e01";
            break;
        case 183:
            s = "\u94f6\u5b9d\u7bb1";
            break;
        case 184:
            s = "\u767e\u5b9d\u7bb1";
            break;
        case 185:
            s = "\u91d1\u5b9d\u7bb1";
            break;
        case 186:
            s = "\u94dc\u5b9d\u7bb1";
            break;
        case 187:
            s = "\u6d01\u767d\u7684\u7fbd\u6bdb";
            break;
        case 188:
            s = "\u8840\u8272\u7684\u7fbd\u6bdb";
            break;
        case 189:
            s = "\u67d0\u4eba\u7684\u5893\u7891";
            break;
        case 190:
            s = "\u575a\u786c\u7684\u7259";
            break;
        case 191:
            s = "\u795e\u79d8\u7269\u8d28";
            break;
        case 192:
            s = "\u94bb\u6212";
            break;
        case 193:
            s = "\u751f\u6b7b\u7c3f\u795e\u4ed9\u7bc7";
            break;
        case 194:
            s = "\u751f\u6b7b\u7c3f\u5996\u9b54\u7bc7";
            break;
        case 195:
            s = "\u67d0\u4eba\u7684\u65e5\u8bb0";
            break;
        case 196:
            s = "\u67d0\u4eba\u7684\u9057\u4e66";
            break;
        case 197:
            s = "\u767d\u8272\u6ce1\u6ce1";
            break;
        case 198:
            s = "\u5c0f\u9b54\u6676\u77f3";
            break;
        case 199:
            s = "\u8c03\u5175\u864e\u7b26";
            break;
        case 200:
            s = "\u7d2b\u6c34\u6676";
            break;
        case 201:
            s = "\u91d1\u7816";
            break;
        case 202:
            s = "\u517d\u76ae";
            break;
        case 203:
            s = "\u7834\u70c2\u62a4\u80a9";
            break;
        case 205:
            s = "\u5b88\u62a4\u6273\u6307";
            break;
        case 206:
            s = "\u78b3\u624b\u956f";
            break;
        case 207:
            s = "\u9576\u94f6\u7389\u4f69";
            break;
        case 208:
            s = "\u95ea\u7535\u6273\u6307";
            break;
        case 209:
            s = "\u66d9\u5149\u6273\u6307";
            break;
        case 210:
            s = "\u706b\u7130\u6273\u6307";
            break;
        case 211:
            s = "\u667a\u6167\u4f69\u9970";
            break;
        case 212:
            s = "\u7d2b\u5b9d\u77f3\u4f69\u9970";
            break;
        case 213:
            s = "\u56db\u69fd\u7389\u4f69";
            break;
        case 214:
            s = "\u52c7\u58eb\u9879\u94fe";
            break;
        case 215:
            s = "\u795e\u7f57\u9879\u94fe";
            break;
        case 216:
            s = "\u666e\u901a\u7389\u4f69";
            break;
        case 217:
            s = "\u53e4\u7eb9\u7389\u4f69";
            break;
        case 218:
            s = "\u94ed\u7eb9\u7389\u4f69";
            break;
        case 219:
            s = "\u666e\u901a\u7389\u4f69";
            break;
        case 220:
            s = "\u6597\u7f57\u4e4b\u9b42";
            break;
        case 221:
            s = "\u666e\u4e50\u6d77\u5a01\u7684\u5236\u88c1";
            break;
        default:
            break;
        }
        return s;
    }

    /**
     * Returns a new {group, number} pair for a place id, grouped in runs: 0..5 give group 2 with
     * numbers 1..6, 6..10 give group 8, 11..15 give group 1, and so on. Id 53, negative ids and
     * anything above 57 return null, and 54..57 repeat the pairs of 6..9.
     */
    public static int[] getPlaceLabel(int item) {
        int[] r = null;
        switch(item) {
        case 0:
            r = new int[] {2, 1};
            break;
        case 1:
            r = new int[] {2, 2};
            break;
        case 2:
            r = new int[] {2, 3};
            break;
        case 3:
            r = new int[] {2, 4};
            break;
        case 4:
            r = new int[] {2, 5};
            break;
        case 5:
            r = new int[] {2, 6};
            break;
        case 6:
            r = new int[] {8, 1};
            break;
        case 7:
            r = new int[] {8, 2};
            break;
        case 8:
            r = new int[] {8, 3};
            break;
        case 9:
            r = new int[] {8, 4};
            break;
        case 10:
            r = new int[] {8, 5};
            break;
        case 11:
            r = new int[] {1, 1};
            break;
        case 12:
            r = new int[] {1, 2};
            break;
        case 13:
            r = new int[] {1, 3};
            break;
        case 14:
            r = new int[] {1, 4};
            break;
        case 15:
            r = new int[] {1, 5};
            break;
        case 16:
            r = new int[] {3, 1};
            break;
        case 17:
            r = new int[] {3, 2};
            break;
        case 18:
            r = new int[] {3, 3};
            break;
        case 19:
            r = new int[] {3, 4};
            break;
        case 20:
            r = new int[] {3, 5};
            break;
        case 21:
            r = new int[] {6, 1};
            break;
        case 22:
            r = new int[] {6, 2};
            break;
        case 23:
            r = new int[] {6, 3};
            break;
        case 24:
            r = new int[] {6, 4};
            break;
        case 25:
            r = new int[] {6, 5};
            break;
        case 26:
            r = new int[] {4, 1};
            break;
        case 27:
            r = new int[] {4, 2};
            break;
        case 28:
            r = new int[] {4, 3};
            break;
        case 29:
            r = new int[] {4, 4};
            break;
        case 30:
            r = new int[] {4, 5};
            break;
        case 31:
            r = new int[] {4, 6};
            break;
        case 32:
            r = new int[] {5, 1};
            break;
        case 33:
            r = new int[] {5, 2};
            break;
        case 34:
            r = new int[] {5, 3};
            break;
        case 35:
            r = new int[] {5, 4};
            break;
        case 36:
            r = new int[] {5, 5};
            break;
        case 37:
            r = new int[] {7, 1};
            break;
        case 38:
            r = new int[] {7, 2};
            break;
        case 39:
            r = new int[] {7, 3};
            break;
        case 40:
            r = new int[] {7, 4};
            break;
        case 41:
            r = new int[] {7, 5};
            break;
        case 42:
            r = new int[] {7, 6};
            break;
        case 43:
            r = new int[] {7, 7};
            break;
        case 44:
            r = new int[] {7, 8};
            break;
        case 45:
            r = new int[] {7, 9};
            break;
        case 46:
            r = new int[] {7, 10};
            break;
        case 47:
            r = new int[] {0, 1};
            break;
        case 48:
            r = new int[] {0, 2};
            break;
        case 49:
            r = new int[] {0, 3};
            break;
        case 50:
            r = new int[] {0, 4};
            break;
        case 51:
            r = new int[] {0, 5};
            break;
        case 52:
            r = new int[] {0, 6};
            break;
        case 54:
            r = new int[] {8, 1};
            break;
        case 55:
            r = new int[] {8, 2};
            break;
        case 56:
            r = new int[] {8, 3};
            break;
        case 57:
            r = new int[] {8, 4};
            break;
        default:
            break;
        }
        return r;
    }

    /** 非负随机整数 */
    public static int nextRandom() {
        // Shifting left and then unsigned-right by one bit clears the sign bit, so the result is
        // in 0..2147483647; for example, -5 becomes 2147483643.
        return random.nextInt() << 1 >>> 1;
    }

    /**
     * Inclusive at both ends: randomRange(-10, 10) takes the remainder modulo 21 and adds -10. end
     * must not be below start, or the divisor becomes zero or negative.
     */
    public static int randomRange(int start, int end) {
        return nextRandom() % (end - start + 1) + start;
    }

    /**
     * Names for effect codes; any other code gives null. The negative codes include -4 and -7,
     * which hitCreature compares with the equipped weapon's passive.
     */
    public static String getEffectName(byte i) {
        String s = null;
        switch(i) {
        case -7:
            s = "\u55dc\u8840";
            break;
        case -6:
            s = "\u5c38\u7206";
            break;
        case -5:
            s = "\u51cc\u6ce2";
            break;
        case -4:
            s = "\u9eef\u706d";
            break;
        case 10:
            s = "\u4e09\u8fde\u6740";
            break;
        case 26:
            s = "\u534a\u6708\u65a9";
            break;
        case 27:
            s = "\u6d8c\u6cc9";
            break;
        case 28:
            s = "\u5373\u6b7b\u672f";
            break;
        case 29:
            s = "\u65cb\u98ce\u65a9-\u5c9a";
            break;
        case 33:
            s = "\u5347\u9f99\u65a9";
            break;
        case 34:
            s = "\u65cb\u98ce\u65a9-\u5377";
            break;
        case 35:
            s = "\u4e00\u95ea";
            break;
        case 36:
            s = "\u9b3c\u9b45\u4e4b\u51fb";
            break;
        case 37:
            s = "\u4e71\u821e";
            break;
        case 38:
            s = "\u593a\u9b44";
            break;
        case 39:
            s = "\u6280\u80fd\u5237\u65b0";
            break;
        case 40:
            s = "\u795e\u5723\u62a4\u7532";
            break;
        case 41:
            s = "\u72c2\u66b4";
            break;
        case 42:
            s = "\u9738\u4f53\u672f";
            break;
        case 43:
            s = "\u9f9f\u7532";
            break;
        default:
            break;
        }
        return s;
    }

    /**
     * Groups ids into categories 0..8. Unlisted ids, including 5, 10, 15, 20, 25, 31, 36, 46, 52
     * and anything above 57, return 0, the same value as 6..9 and 54..57, so a result of 0 does
     * not tell them apart.
     */
    public static int getCategory(int a) {
        int b = 0;
        switch(a) {
        case 0:
        case 1:
        case 2:
        case 3:
        case 4:
        case 53:
            b = 2;
            break;
        case 6:
        case 7:
        case 8:
        case 9:
        case 54:
        case 55:
        case 56:
        case 57:
            b = 0;
            break;
        case 11:
        case 12:
        case 13:
        case 14:
            b = 1;
            break;
        case 16:
        case 17:
        case 18:
        case 19:
            b = 3;
            break;
        case 21:
        case 22:
        case 23:
        case 24:
            b = 4;
            break;
        case 26:
        case 27:
        case 28:
        case 29:
        case 30:
            b = 5;
            break;
        case 32:
        case 33:
        case 34:
        case 35:
            b = 6;
            break;
        case 37:
        case 38:
        case 39:
        case 40:
        case 41:
        case 42:
        case 43:
        case 44:
        case 45:
            b = 7;
            break;
        case 47:
        case 48:
        case 49:
        case 50:
        case 51:
            b = 8;
            break;
        default:
            break;
        }
        return b;
    }

    /**
     * Line _id of /res/res.txt, counting from 0, as loaded into resTexts when the class
     * initialises.
     */
    public final static String getString(int _id) {
        return resTexts[_id];
    }

    /** 取出一个英文单词（不超过宽度），非字母字符单独成词 */
    private static String readWord(char[] ch, int index, int width, Font _font) {
        String word = "";
        // Only ASCII letters form multi-character words; anything else, digits included, is
        // returned one character at a time.
        if(ch[index] >= 'A' && ch[index] <= 'Z' || ch[index] >= 'a' && ch[index] <= 'z') {
            do {
                String previous = word;
                word += ch[index];
                // Stops before the letter that would make the word wider than width, so an
                // over-long word is split. If even the first letter is too wide, an empty string
                // comes back.
                if(_font.stringWidth(word) > width) {
                    return previous;
                }
                index++;
            } while(index < ch.length && (ch[index] >= 'A' && ch[index] <= 'Z' || ch[index] >= 'a' && ch[index] <= 'z'));
            return word;
        }
        word += ch[index];
        return word;
    }

    /**
     * Converts whole units to fixed point: 5 becomes 640.
     */
    public static int toFixed(int a) {
        return a << 7;
    }

    /**
     * Tests a rectangle in whole units against the 240x320 view at the camera; touching edges
     * count as overlap.
     */
    public static boolean overlapsView(int _x, int _y, int w, int h) {
        if(overlapsRect(_x, _y, w, h, cameraX, cameraY, 240, 320)) {
            return true;
        }
        return false;
    }

    /**
     * Loose culling test in whole units, relative to the camera: x from -240 to 480 and y from
     * -240 to 560. That is one screen width beyond each side horizontally, and 240 beyond the top
     * and the bottom of the 320-high view.
     */
    public static boolean isOnScreen(SpriteAnimator m) {
        int relX = ((m.posX >> 7) - cameraX);
        int k = ((m.posY >> 7) - cameraY);
        return (relX >= -240 && k >= -240) && (relX <= 480 && k <= 560);
    }

    /**
     * Tighter test: the 240x320 view with a 20-unit margin on every side.
     */
    public static boolean isNearScreen(SpriteAnimator m) {
        int a = ((m.posX >> 7) - cameraX);
        int b = ((m.posY >> 7) - cameraY);
        if(a >= -20 && b >= -20 && a <= 260 && b <= 340) {
            return true;
        }
        return false;
    }

    /**
     * Centres a box on b in fixed point: 30720 >> 7 is 240 and 40960 >> 7 is 320, so the box is
     * 480 wide and 640 tall in whole units. It is then tested against the rectangle from
     * hero.getPartRect(0, true, true).
     */
    public static boolean isInView(SpriteAnimator b) {
        int h = 40960;
        int[] from = hero.getPartRect(0, true, true);
        int[] to = new int[] {b.posX - 30720, b.posY - h, 30720 << 1, h << 1};
        if(overlapsRect(from[0], from[1], from[2], from[3], to[0], to[1], to[2], to[3])) {
            return true;
        }
        return false;
    }

    /**
     * A smaller box around b: 10240 >> 7 is 80 and 5120 >> 7 is 40, so it spans 160 by 80 units,
     * centred on b.
     */
    public static boolean isInLoadRange(SpriteAnimator b) {
        int[] from = hero.getPartRect(0, true, true);
        int[] to = new int[] {b.posX - 10240, b.posY - 5120, 20480, 10240};
        if(overlapsRect(from[0], from[1], from[2], from[3], to[0], to[1], to[2], to[3])) {
            return true;
        }
        return false;
    }

    /**
     * Inclusive on all sides, so rectangles that only share an edge, or that have zero width or
     * height, still count as overlapping.
     */
    private static boolean overlapsRect(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
        if(y2 + h2 >= y1 && y2 <= y1 + h1 &&
        x2 + w2 >= x1 && x2 <= x1 + w1) {
            return true;
        }
        return false;
    }

    /**
     * Marks every entry of both attack slot lists free (-1). The byte arrays start as 0, which
     * registerSlot would treat as taken, so this must run before the first attack is spawned. The
     * two counts are not changed here.
     */
    public static void resetSlots() {
        for(int i = 0; i < flyingAttackSlots.length; i++) {
            flyingAttackSlots[i] = -1;
        }
        for(int i = 0; i < groundAttackSlots.length; i++) {
            groundAttackSlots[i] = -1;
        }
    }

    /**
     * Loads /res/fileName with Image.createImage; on failure it prints a message and returns null.
     * Load progress advances by 1 either way.
     */
    public final static Image loadImage(String fileName) {
        Image image = null;
        try {
            image = Image.createImage(new StringBuffer().append("/res/").append(fileName).toString());
        } catch(Exception ex) {
            String message = new StringBuffer().append("Image :\"").append(fileName).append("\" load fail.").toString();
            System.out.println(message);
        }
        Game.addProgress(1);
        return image;
    }

    /** 把压缩后的图片数据还原为完整的 PNG 字节 */
    public static byte[] decodePng(DataInputStream are, byte[][] resLine) {
        byte[] valArr = "0011".getBytes();
        try {
            // The stream starts with the full output length, so the array is allocated once and
            // never grows.
            byte[] br = new byte[are.readInt()];
            boolean a = are.readBoolean();
            int idx = 0;
            // Copies the 16 fixed leading bytes, so the first chunk's type starts at offset 12 and
            // its data at offset 16.
            for(int i = 0; i < pngChunks[0].length; i++) {
                br[idx++] = (byte)pngChunks[0][i];
            }
            // 宽、高的低位字节经过异或
            idx += 2;
            // The two high bytes of the width and of the height stay zero, so both must be below
            // 65536. The width occupies offsets 16..19 and the height 20..23.
            br[idx++] = (byte)(valArr[0] ^ are.readByte());
            br[idx++] = (byte)(valArr[1] ^ are.readByte());
            idx += 2;
            br[idx++] = (byte)(valArr[2] ^ are.readByte());
            br[idx++] = (byte)(valArr[3] ^ are.readByte());
            // Two raw bytes follow, at the bit depth and colour type positions of PNG's header
            // layout; the three bytes after them stay zero.
            br[idx++] = are.readByte();
            br[idx++] = are.readByte();
            idx += 3;
            // The CRC covers offsets 12..28, the 4 type bytes plus 13 data bytes; writeInt returns
            // 33, where the next chunk starts.
            int end = writeInt(br, crc32(br, 12, 17), idx);
            // a marks an indexed image that carries a palette chunk.
            if(a) {
                boolean type = are.readBoolean();
                // temp is the number of palette entries, each 3 bytes long, so the chunk data is
                // temp*3 bytes and its CRC covers that plus the 4 type bytes.
                short temp = are.readShort();
                int b = temp * 3;
                int m;
                int chunkStart = m = writeInt(br, b, end);
                b += 4;
                for(int i = 0; i < pngChunks[1].length; i++) {
                    br[m++] = (byte)pngChunks[1][i];
                }
                // When type is true, each entry is a one-byte index into resLine, a shared table
                // of 3-byte colours, so resLine must be non-null. When false, the 3 bytes are read
                // directly.
                if(type) {
                    for(int e = 0; e < temp; e++) {
                        int data = are.readByte() & 0xff;
                        br[m++] = resLine[data][0];
                        br[m++] = resLine[data][1];
                        br[m++] = resLine[data][2];
                    }
                } else {
                    for(int e = 0; e < temp; e++) {
                        br[m++] = are.readByte();
                        br[m++] = are.readByte();
                        br[m++] = are.readByte();
                    }
                }
                end = writeInt(br, crc32(br, chunkStart, b), m);
                // transIdx -1 means no transparency chunk, 1 copies a ready-made chunk, and any
                // other value builds a chunk with that many data bytes.
                short transIdx = are.readShort();
                if(transIdx != -1) {
                    if(transIdx == 1) {
                        // Skips the three zero high bytes of the length; the ten table bytes
                        // supply the rest of a 13-byte chunk.
                        end += 3;
                        for(int e = 0; e < pngChunks[3].length; e++) {
                            br[end++] = (byte)pngChunks[3][e];
                        }
                    } else {
                        int t;
                        int transStart = t = writeInt(br, transIdx, end);
                        int typeLen = transIdx + 4;
                        for(int i = 0; i < pngChunks[2].length; i++) {
                            br[t++] = (byte)pngChunks[2][i];
                        }
                        // The first transIdx-1 entries are 255 and the last one stays 0, so
                        // transIdx 5 writes 255 255 255 255 0.
                        for(int j = 0; j < transIdx - 1; j++) {
                            br[t++] = -1;
                        }
                        // Skips the final data byte, leaving it zero.
                        t++;
                        end = writeInt(br, crc32(br, transStart, typeLen), t);
                    }
                }
            }
            // chunkLen counts the image data plus its 4-byte CRC, which the stream supplies
            // already computed, so the length field holds chunkLen - 4.
            int chunkLen = are.readInt();
            int m = writeInt(br, chunkLen - 4, end);
            for(int i = 0; i < pngChunks[4].length; i++) {
                br[m++] = (byte)pngChunks[4][i];
            }
            // Reads the data and its CRC straight into place after the type bytes.
            are.readFully(br, m, chunkLen);
            // Skips four bytes after the data's CRC, which stay zero as the final chunk's length,
            // then writes the 8 closing bytes.
            int n = m + (chunkLen + 4);
            for(int i = 0; i < pngChunks[5].length; i++) {
                br[n++] = (byte)pngChunks[5][i];
            }
            return br;
        } catch(Exception e) {
            return null;
        }
    }

    /**
     * Tries the packed format first. If decodePng fails, it builds the SpriteImage from the file
     * name as an ordinary image and prints a notice. Progress advances by x only for a non-null
     * result.
     */
    public static SpriteImage loadSprite(String fileName, int x) {
        // Resources are looked up through Object's class, so the path must begin with '/'.
        DataInputStream dis = new DataInputStream(new Object().getClass().getResourceAsStream(new StringBuffer().append("/res/").append(fileName).toString()));
        SpriteImage spriteImage;
        if((spriteImage = loadSpriteFrom(dis, null)) == null) {
            spriteImage = new SpriteImage(fileName);
            String message = new StringBuffer().append("fileName (").append(fileName).append(") is nomal png file.").toString();
            System.out.println(message);
        }
        try {
            dis.close();
        } catch(Exception e) {
        }
        if(spriteImage != null) {
            spriteImage.setSource(fileName);
            Game.addProgress(x);
        }
        return spriteImage;
    }

    /**
     * Same as loadSprite with a progress weight of 1.
     */
    public static SpriteImage loadSpriteDefault(String fileName) {
        return loadSprite(fileName, 1);
    }

    /**
     * Passes resLine through to decodePng; null is enough only for images whose palette entries
     * are stored as raw bytes or that have no palette.
     */
    public static SpriteImage loadSpriteFrom(DataInputStream spriteStream, byte[][] resLine) {
        byte[] data;
        if((data = decodePng(spriteStream, resLine)) == null) {
            return null;
        }
        return new SpriteImage(data);
    }

    /**
     * Reads a text resource into one array entry per line, calling readLineText until it reports
     * the end. The last line is kept too, even if partial or empty. An IOException from the first
     * read or from close returns whatever has been collected.
     */
    private static String[] readLines(String fileName) {
        String[] out = null;
        InputStream in = new Object().getClass().getResourceAsStream(fileName);
        DataInputStream dis = new DataInputStream(in);
        try {
            // Discards the first character of the file before reading lines.
            dis.readChar();
            boolean[] isEnd = {false};
            while(!isEnd[0]) {
                out = appendString(out, readLineText(dis, isEnd, false));
            }
            dis.close();
            return out;
        } catch(IOException ioe) {
        }
        return out;
    }

    /**
     * Records attack index slot in the first free (-1) entry of the flying list when the attack
     * flies, otherwise in the ground list, and raises that list's count. If the chosen list is
     * full, nothing is recorded.
     */
    private static void registerSlot(int slot) {
        if(attacks[slot].flies) {
            for(int e = 0; e < flyingAttackSlots.length; e++) {
                if(flyingAttackSlots[e] < 0) {
                    flyingAttackSlots[e] = ((byte)slot);
                    flyingAttackCount++;
                    return;
                }
            }
            return;
        }
        for(int e = 0; e < groundAttackSlots.length; e++) {
            if(groundAttackSlots[e] < 0) {
                groundAttackSlots[e] = ((byte)slot);
                groundAttackCount++;
                return;
            }
        }
    }

    public static void log(String msg) {
        System.out.println(msg);
    }

    /**
     * Clears the entry holding slot in the list chosen by attacks[slot].flies, so it must run
     * while attacks[slot] still holds the attack. Returns false when no entry matched.
     */
    public static boolean unregisterSlot(int slot) {
        boolean succeed = false;
        if(attacks[slot].flies) {
            for(int e = 0; e < flyingAttackSlots.length; e++) {
                if(flyingAttackSlots[e] == slot) {
                    flyingAttackSlots[e] = -1;
                    flyingAttackCount--;
                    succeed = true;
                    break;
                }
            }
        } else {
            for(int e = 0; e < groundAttackSlots.length; e++) {
                if(groundAttackSlots[e] == slot) {
                    groundAttackSlots[e] = -1;
                    groundAttackCount--;
                    succeed = true;
                    break;
                }
            }
        }
        return succeed;
    }

    /** read 为 true 时读取第 1 条记录，否则先删库再写入 record */
    public final static byte[] saveRecord(boolean read, byte[] record, String name) {
        byte[] data = null;
        RecordStore store = null;
        // A write with no record returns null without touching the store.
        if(record == null && !read) {
            return null;
        }
        // A write first deletes the whole store, ignoring failures, so the reopened store is
        // normally empty and the record is added as id 1. setRecord is reached only if the delete
        // failed.
        if(!read)
            try {
                RecordStore.deleteRecordStore(name);
            } catch(Exception ex) {

            }

        try {
            store = RecordStore.openRecordStore(name, true);
            // Reading an empty store returns null; writes always return null.
            if(store.getNumRecords() == 0) {
                if(!read) {
                    store.addRecord(record, 0, record.length);
                }
            } else {
                // Record id 1 is the first record ever added to a record store.
                if(read) {
                    data = store.getRecord(1);
                } else {
                    store.setRecord(1, record, 0, record.length);
                }
            }
            store.closeRecordStore();
        } catch(Exception ex) {
            // The store is closed on failure too; it is null when it could not be opened.
            try {
                store.closeRecordStore();
            } catch(Exception e) {
            }
        }
        return data;
    }

    /**
     * Opens dialog or event `id` on the next frame (file "<id>.txt"). When it closes,
     * GameScreen.runNpcEvent(id) runs, which may chain the next one.
     */
    public static void showText(int id) {
        dialogName = String.valueOf(id);
        dialogRequested = true;
    }

    /**
     * Assigns a quick-key item: slot 0 ('*') stores the item kind and its icon frame in exitX/exitY,
     * any other slot ('#') in spawnX/spawnY. -1 means no item; the pairs are saved with the game.
     */
    public static void setExit(short _x, short y, short direction) {
        if(direction == 0) {
            exitX = _x;
            exitY = y;
        } else {
            spawnX = _x;
            spawnY = y;
        }
    }

    /**
     * Adds visible position x to slotIndices. actor true is the bulk path used by refreshVisible
     * and appends directly; actor false first returns if x is already listed.
     */
    private static void registerVisible(Creature m, int x, boolean actor) {
        if(actor) {
            slotIndices[trackedCount++] = x;
            return;
        }
        for(int i = 0; i < trackedCount; i++) {
            if(slotIndices[i] == x) {
                return;
            }
        }
        slotIndices[trackedCount++] = x;
    }

    /**
     * Starts a shake only when none is locked, so the first request wins until hintLocked is set
     * back to false. During one hit, a critical's 6 blocks the later 8.
     */
    public static void setShake(int _shakeIntensity) {
        if(!hintLocked) {
            shakeTimer = _shakeIntensity;
            hintLocked = true;
        }
    }

    /**
     * Sine in degrees, with 16384 as 1.0 and the same normalisation as cos. sin(150) reads
     * sinTable[30] = 8192, sin(210) gives -8192, and sin(-30) becomes sin(330), which is -8192.
     */
    public final static short sin(int val) {
        if(val > 360) {
            val %= 360;
        } else if(val < 0) {
            val = 360 - (-val % 360);
        }
        if(val < 180) {
            if(val < 90) {
                return sinTable[val];
            } else {
                return sinTable[(180 - val)];
            }
        } else if(val < 270) {
            return ((short)(-sinTable[(val - 180)]));
        } else {
            return ((short)(-sinTable[(360 - val)]));
        }
    }

    /** 逐位求整数平方根 */
    public static int isqrt(int a) {
        // Builds the root one bit at a time, from bit 15 down, so results are in 0..65535 and a
        // negative input gives 0; square tracks root*root. Each step tests (root + n)^2 = square +
        // 2*root*n + n*n. root << i + 1 shifts by i+1, giving 2*root*n, and n << i is n*n.
        // isqrt(10): bit 1 gives root 2 with square 4, then bit 0 tests 4 + 4 + 1 = 9 <= 10,
        // giving 3.
        int n = 32768;
        int root = 0;
        int square = 0;
        for(int i = 15; i >= 0; i--) {
            int temp = square + (root << i + 1) + (n << i);
            if(temp <= a) {
                root |= n;
                square = temp;
            }
            n >>= 1;
        }
        return root;
    }

    /** 计算一次攻击对目标的伤害与受击效果，目标被击杀时返回 true */
    public static boolean hitCreature(Creature target, int power, Attack attack) {
        boolean hit = false;
        boolean killed = false;
        boolean critical = false;
        // A target in state 7 takes nothing unless the attack ignores dodge; such a call changes
        // nothing and returns false.
        if(target.state != 7 || attack.ignoresDodge) {
            boolean immune = false;
            // Type 99 is the target counted in hurtCount. It is immune in states 29, 35, 36, 37,
            // 38 and 42, or while statusEffects[0] is set, and an immune target is left untouched.
            if(target.type == 99) {
                switch(target.state) {
                case 29:
                case 35:
                case 36:
                case 37:
                case 38:
                case 42:
                    immune = true;
                    break;
                default:
                    break;
                }
                if(statusEffects[0] != null) {
                    immune = true;
                }
            }
            if(!immune) {
                target.prevDirection = target.frameIndex;
                target.hurtState = 1;
                // Base damage is power minus armor, then scaled by the attack's rank. For example,
                // power 120 against armor 20 with rank 2 gives 100 * 7 / 10 = 70. Ranks 9 to 11
                // add half, several ranks divide by 2, 4, 8, 10 or 16, and unlisted ranks keep the
                // base value.
                int damage = power - target.armor;
                switch(attack.rank) {
                case 1:
                    damage >>= 1;
                    break;
                case 2:
                    damage = damage * 7 / 10;
                    break;
                case 3:
                    damage = damage * 9 / 10;
                    break;
                case 4:
                    damage >>= 3;
                    break;
                case 6:
                    damage >>= 4;
                    break;
                case 8:
                case 31:
                    damage >>= 4;
                    break;
                case 9:
                    damage += damage >> 1;
                    break;
                case 10:
                    damage += damage >> 1;
                    break;
                case 11:
                    damage += damage >> 1;
                    break;
                case 13:
                    damage >>= 4;
                    break;
                case 14:
                case 21:
                    damage >>= 4;
                    break;
                case 15:
                    damage >>= 3;
                    break;
                case 16:
                    damage >>= 4;
                    break;
                case 17:
                case 18:
                    damage >>= 3;
                    break;
                case 22:
                case 23:
                case 24:
                    damage >>= 2;
                    break;
                case 25:
                case 26:
                case 38:
                case 39:
                case 40:
                    damage /= 10;
                    break;
                // Rank 33 only requests a shake and keeps full damage.
                case 33:
                    setShake(8);
                    break;
                case 34:
                    damage >>= 3;
                    break;
                default:
                    break;
                }
                // sureHit skips the accuracy roll. Critical chance is per mille: critChance 150
                // means rolls 0..149 out of 0..999 double the damage.
                if(attack.sureHit) {
                    hit = true;
                    if(randomRange(0, 999) < attack.critChance) {
                        critical = true;
                        damage <<= 1;
                        setShake(6);
                    }
                    // With an equipped weapon whose passive is -4, targets other than 97 and 99
                    // get a further 2% chance to multiply damage by 4. This stacks with a
                    // critical, so 70 can become 140 and then 560.
                    if(target.type != 99 && target.type != 97 && player.getItemAt(0) != null && player.getItemAt(0).owner.passive == -4 && randomRange(0, 99) < 2) {
                        critical = true;
                        damage <<= 2;
                        setShake(8);
                    }
                } else {
                    int hitChance;
                    // Hit chance per mille is accuracy minus evasion, clamped to 0..950, so a hit
                    // is never more than 95% likely. For example, 900 accuracy against 100 evasion
                    // gives 800, an 80% chance.
                    if((hitChance = attack.hitAccuracy - target.evasion) > 950) {
                        hitChance = 950;
                    } else if(hitChance < 0) {
                        hitChance = 0;
                    }
                    if(randomRange(0, 999) < hitChance) {
                        hit = true;
                        if(randomRange(0, 999) < attack.critChance) {
                            critical = true;
                            damage <<= 1;
                            setShake(6);
                        }
                        if(target.type != 99 && target.type != 97 && player.getItemAt(0) != null && player.getItemAt(0).owner.passive == -4 && randomRange(0, 99) < 2) {
                            critical = true;
                            damage <<= 2;
                            setShake(8);
                        }
                    } else {
                        // A miss shows effect 3 and leaves the target untouched.
                        spawnMapEffect((byte)3, target.posX, target.posY, 0, null);
                    }
                }
                if(hit) {
                    // 嗜血：按伤害为主角回血
                    if(target.type != 99 && target.type != 97 && player.getItemAt(0) != null && player.getItemAt(0).owner.passive == -7) {
                        int heal;
                        if((heal = (damage << 1) / 100) == 0) {
                            heal = 1;
                        }
                        hero.hp += heal;
                        spawnMapEffect((byte)2, target.posX, target.posY, heal, null);
                        if(hero.hp > hero.maxHp) {
                            hero.hp = hero.maxHp;
                        }
                    }
                    // Every landed hit deals at least 1 damage.
                    if(damage <= 0) {
                        damage = 1;
                    }
                    if(critical) {
                        spawnMapEffect((byte)1, target.posX, target.posY, damage, null);
                    } else {
                        spawnMapEffect((byte)0, target.posX, target.posY, damage, null);
                    }
                    target.recoverTimer = 0;
                    // Labelled block: rank 12 sets hp to 0 outright and jumps past the
                    // subtraction, except on types 90, 91, 92 and 98, which shake and take normal
                    // damage.
                    applyDamage: {
                        switch(attack.rank) {
                        case 5:
                        case 26:
                        case 32:
                        case 36:
                            setShake(8);
                            break;
                        case 12:
                            switch(target.type) {
                            case 90:
                            case 91:
                            case 92:
                            case 98:
                                setShake(8);
                                break;
                            default:
                                // 即死
                                target.hp = 0;
                                break applyDamage;
                            }
                            break;
                        case 17:
                        case 31:
                        case 34:
                            setShake(6);
                            break;
                        default:
                            break;
                        }
                        target.hp -= damage;
                    }
                    // A type 99 target hit in state 10 has fallFlag cleared and comboActive
                    // switched off.
                    if(target.type == 99) {
                        switch(target.state) {
                        case 10:
                            target.fallFlag = 0;
                            comboActive = false;
                            break;
                        default:
                            break;
                        }
                    }
                    target.hitFlash = true;
                    // Every landed hit restarts the target's stun from its stunTime, even when no
                    // knockback follows.
                    target.stunTimer = target.stunTime;
                    // Knockback applies only when the attack's stagger exceeds the target's poise;
                    // an equal or lower value skips this whole block.
                    if(attack.hitStagger > target.poise) {
                        // Tier 2 sets facing 0 and, further down, mirrors knockX; other tiers set
                        // facing 2.
                        if(attack.tier == 2) {
                            target.facing = 0;
                        } else {
                            target.facing = 2;
                        }
                        target.knockX = 0;
                        target.knockY = 0;
                        // A negative pushY launches the target with no knock values, and fixedPush
                        // copies the push unchanged. Otherwise the target's resistances are
                        // subtracted, knockX is kept at -3 or above, and knockY is raised to at
                        // least 6. For example, pushY 10 against resistY 7 gives 3, which is
                        // raised to 6.
                        if(attack.pushY < 0) {
                            target.launched = true;
                            target.fallFlag = 1;
                            target.velocityY = 0;
                        } else if(attack.fixedPush) {
                            target.knockX = (byte)attack.pushX;
                            target.knockY = (byte)attack.pushY;
                        } else {
                            if(attack.pushX != 0) {
                                target.knockX = (byte)(attack.pushX - target.resistX);
                                if(target.knockX < -3) {
                                    target.knockX = -3;
                                }
                            }
                            target.knockY = (byte)(attack.pushY - target.resistY);
                            if(target.knockY < 6) {
                                target.knockY = 6;
                            }
                        }
                        if(attack.tier == 2) {
                            target.knockX = (byte)-target.knockX;
                        }
                        // The action depends on whether the target is already falling and on the
                        // attack. knockDown sets fallState 3 and action 4; launches uses action 6
                        // with upward speed knockY << 7; otherwise the target gets action 8 on the
                        // ground or action 5 in the air.
                        if(!target.falling) {
                            // A grounded target in state 6 keeps its action and only gets the
                            // upward speed.
                            if(target.state != 6) {
                                if(attack.knockDown) {
                                    target.fallState = 3;
                                    target.velocityY = 0;
                                    target.setAction((byte)4);
                                } else if(attack.launches) {
                                    target.setAction((byte)6);
                                    target.velocityY = -(target.knockY << 7);
                                } else {
                                    target.velocityY = 0;
                                    target.setAction((byte)8);
                                }
                            } else {
                                target.velocityY = -(target.knockY << 7);
                            }
                        } else if(attack.knockDown) {
                            target.fallState = 3;
                            target.setAction((byte)4);
                        } else if(attack.launches) {
                            target.setAction((byte)6);
                            target.velocityY = -(target.knockY << 7);
                        } else {
                            target.setAction((byte)5);
                        }
                        target.staggerLevel = attack.hitStagger;
                    }
                    // Targets other than 99 count toward hitCount. Type 97 reports its hp in
                    // bossHp and is never marked killed here, even at 0 or below. Any other target
                    // at hp 0 or less is clamped to 0, set to action -1 and counted as a kill.
                    if(target.type != 99) {
                        hitCount++;
                        hitTimer = 0;
                        if(target.type == 97) {
                            bossHp = target.hp;
                        }
                        if(target.hp <= 0 && target.type != 97) {
                            killed = true;
                            target.hp = 0;
                            target.setAction((byte)-1);
                            target.frameIndex = 0;
                        }
                    } else {
                        hurtCount++;
                        hurtTimer = 0;
                    }
                }
            }
        }
        return killed;
    }

    /**
     * The CRC-32 that PNG uses: reflected polynomial 0xEDB88320, start value -1 and a final
     * inversion. Data bytes are sign-extended in Java, so the & 0xff after the XOR keeps the table
     * index in 0..255.
     */
    private static int crc32(byte[] data, int offset, int length) {
        int crc = -1;
        // The 256-entry table is built on the first call and kept in crcTable.
        if(crcTable == null) {
            crcTable = new int[256];
            for(int i = 0; i < 256; i++) {
                int value = i;
                for(int bit = 0; bit < 8; bit++) {
                    if((value & 1) == 1) {
                        // >>> binds tighter than ^, so this computes poly ^ (value >>> 1).
                        value = 0xedb88320 ^ value >>> 1;
                    } else {
                        value >>>= 1;
                    }
                }
                crcTable[i] = value;
            }
        }
        for(int i = 0; i < length; i++) {
            crc = crcTable[(crc ^ data[offset + i]) & 0xff] ^ crc >>> 8;
        }
        return ~crc;
    }

    /** 使用道具，道具未被消耗时返回 false */
    public static boolean useItem(LootRoll item) {
        // Kinds not listed fall to the default case and count as consumed.
        boolean used = true;
        switch(item.kind) {
        // Flat heal by item.amount, capped at maxHp; at full hp, a message is shown and the item
        // is not consumed.
        case 160:
        case 161:
        case 162:
            if(hero.hp != hero.maxHp) {
                hero.hp += item.amount;
                if(hero.hp > hero.maxHp) {
                    hero.hp = hero.maxHp;
                }
                spawnMapEffect((byte)2, hero.posX, hero.posY, item.amount, null);
                break;
            }
            spawnMapEffect((byte)8, hero.posX, hero.posY, 0, "\u751f\u547d\u5df2\u6ee1");
            used = false;
            break;
        // Repairs the equipped weapon in slot 0 by item.amount, up to maxDurability. With no
        // weapon, or a weapon already at full durability, the item is not consumed.
        case 163:
        case 164:
        case 165:
            {
                LootRoll weapon;
                if((weapon = player.getItemAt(0)) != null) {
                    if(weapon.owner.durability != weapon.owner.maxDurability) {
                        weapon.owner.durability += item.amount;
                        if(weapon.owner.durability > weapon.owner.maxDurability) {
                            weapon.owner.durability = weapon.owner.maxDurability;
                        }
                        break;
                    }
                    spawnMapEffect((byte)9, hero.posX, hero.posY, 0, "\u6b66\u5668\u8010\u4e45\u5df2\u6ee1");
                    used = false;
                    break;
                }
                used = false;
                break;
            }
        // Heals item.amount percent of maxHp and fully repairs the weapon. It is always consumed,
        // even at full health. For example, maxHp 500 with amount 30 heals 150.
        case 166:
        case 167:
        case 168:
            {
                int heal = hero.maxHp * item.amount / 100;
                hero.hp += heal;
                if(hero.hp > hero.maxHp) {
                    hero.hp = hero.maxHp;
                }
                spawnMapEffect((byte)2, hero.posX, hero.posY, heal, null);
                LootRoll weapon;
                if((weapon = player.getItemAt(0)) != null) {
                    weapon.owner.durability = weapon.owner.maxDurability;
                }
                break;
            }
        // Queues map 53 with entryMode 0 and sets player.finished. On maps 53 and 54 it is refused
        // and not consumed.
        case 174:
            if(currentMap != 53 && currentMap != 54) {
                nextMap = 53;
                entryMode = 0;
                pendingMap = true;
                player.finished = true;
                break;
            }
            used = false;
            player.finished = true;
            spawnMapEffect((byte)11, 0, 0, 0, "\u6b64\u5730\u4e0d\u80fd\u4f7f\u7528\u5730\u7075\u73e0");
            break;
        // Container kinds hand the item to bagSlots.useItem, and a false result shows a capacity
        // message. The item itself is never counted as consumed here.
        case 177:
        case 178:
        case 179:
        case 180:
            if(!player.bagSlots.useItem(item.kind, 0, player.gridPos)) {
                player.showText("\u8be5\u9053\u5177\u5bb9\u7eb3\u91cf\u4e0d\u8db3\u4ee5\u88c5\u8f7d\u73b0\u6709\u6240\u6709\u7269\u54c1");
            }
            used = false;
            break;
        // Opening needs the matching key or the 173 key (183 uses 172, 185 uses 170, 186 uses
        // 171), then bag space for every candidate. The matching key is taken only when no 173 is
        // held, so 173 is never spent. If either check fails, the item is kept.
        case 183:
            if(player.bagSlots.countItem(173) <= 0 && player.bagSlots.countItem(172) <= 0) {
                used = false;
                player.showText("\u60a8\u7684\u94f6\u94a5\u5319\u4e0d\u591f");
                break;
            }
            if(player.bagSlots.canFit(item.candidates)) {
                if(player.bagSlots.countItem(173) <= 0) {
                    player.bagSlots.consume(172, 1);
                }
                for(int i = 0; i < item.candidates.length; i++) {
                    player.bagSlots.insert(new LootRoll(item.candidates[i]));
                }
                break;
            }
            used = false;
            player.showText("\u60a8\u7684\u80cc\u5305\u680f\u4f4d\u4e0d\u591f");
            break;
        // Kind 184 opens only with key 173, which it does not spend.
        case 184:
            if(player.bagSlots.countItem(173) > 0) {
                if(player.bagSlots.canFit(item.candidates)) {
                    for(int i = 0; i < item.candidates.length; i++) {
                        player.bagSlots.insert(new LootRoll(item.candidates[i]));
                    }
                    break;
                }
                used = false;
                player.showText("\u60a8\u7684\u80cc\u5305\u680f\u4f4d\u4e0d\u591f");
                break;
            }
            used = false;
            player.showText("\u60a8\u6ca1\u6709\u4e07\u80fd\u94a5\u5319");
            break;
        case 185:
            if(player.bagSlots.countItem(173) <= 0 && player.bagSlots.countItem(170) <= 0) {
                used = false;
                player.showText("\u60a8\u7684\u91d1\u94a5\u5319\u4e0d\u591f");
                break;
            }
            if(player.bagSlots.canFit(item.candidates)) {
                if(player.bagSlots.countItem(173) <= 0) {
                    player.bagSlots.consume(170, 1);
                }
                for(int i = 0; i < item.candidates.length; i++) {
                    player.bagSlots.insert(new LootRoll(item.candidates[i]));
                }
                break;
            }
            used = false;
            player.showText("\u60a8\u7684\u80cc\u5305\u680f\u4f4d\u4e0d\u591f");
            break;
        case 186:
            if(player.bagSlots.countItem(173) <= 0 && player.bagSlots.countItem(171) <= 0) {
                used = false;
                player.showText("\u60a8\u7684\u94dc\u94a5\u5319\u4e0d\u591f");
                break;
            }
            if(player.bagSlots.canFit(item.candidates)) {
                if(player.bagSlots.countItem(173) <= 0) {
                    player.bagSlots.consume(171, 1);
                }
                for(int i = 0; i < item.candidates.length; i++) {
                    player.bagSlots.insert(new LootRoll(item.candidates[i]));
                }
                break;
            }
            used = false;
            player.showText("\u60a8\u7684\u80cc\u5305\u680f\u4f4d\u4e0d\u591f");
            break;
        default:
            break;
        }
        return used;
    }

    /** 武器强化一级并刷新名称与说明 */
    public static void upgradeWeapon(LootRoll item) {
        // Raises the level, then boosts stats. Reaching level 5 adds a fifth of attack and doubles
        // crit, reaching 4 adds a fifth of attack and doubles power, and any other level adds a
        // tenth. Integer division drops fractions, so attack 45 gains 4 at a tenth and 9 at a
        // fifth.
        item.owner.level++;
        if(item.owner.level == 5) {
            item.owner.attack += item.owner.attack / 5;
            item.owner.crit += item.owner.crit;
        } else if(item.owner.level == 4) {
            item.owner.attack += item.owner.attack / 5;
            item.owner.power += item.owner.power;
        } else {
            item.owner.attack += item.owner.attack / 10;
        }
        // The name becomes '+' followed by the level, a space and the item's name, so level 3
        // gives '+3 ' before it.
        item.name = new StringBuffer().append("+").append(item.owner.level).append(" ").append(getItemName(item.kind)).toString();
        item.description = new StringBuffer().append("\u653b\u51fb +").append(item.owner.attack).append(",\u8010\u4e45\uff1a").append(item.owner.maxDurability)
                .append(",\u66b4\u51fb +").append(item.owner.crit).append(",\u653b\u51fb\u786c\u76f4 +").append(item.owner.hitStun)
                .append(",\u653b\u51fb\u51fb\u9000 +").append(item.owner.knockback).append(",\u653b\u51fb\u6d6e\u7a7a +")
                .append(item.owner.launch).append(",\u9644\u52a0\u5c5e\u6027\uff1a").append(item.owner.extra).toString();
        // detail keeps the stats text alone, and description gets the name prefixed.
        item.detail = item.description;
        item.description = new StringBuffer().append(item.name).append(item.description).toString();
    }

    /** 按大端序写入 4 字节整数，返回写入后的位置 */
    private static int writeInt(byte[] buf, int value, int pos) {
        // Writes value big-endian at pos..pos+3 and returns pos+4, which decodePng chains to lay
        // chunks end to end. Using >> or >>> for the top byte gives the same result after the
        // cast.
        buf[pos] = (byte)(value >> 24);
        buf[pos + 1] = (byte)(value >>> 16);
        buf[pos + 2] = (byte)(value >>> 8);
        buf[pos + 3] = (byte)value;
        return pos + 4;
    }
}
