/*
 * Drives the game's menu screens as a page chosen by openMode and a popup overlay chosen by
 * setMode, over four sets of item boxes: bag, equipment, shop stock and storage. Each frame,
 * render first runs the pending action once every actionState entry it needs is set. It then
 * reloads the cursor's box and item, draws the page and finally the overlay. Pages and overlays
 * fill actionState step by step (action id, sub-choice, yes/no answer, count), so an operation
 * completes on the frame after its last input. loadImages must run before render, and writeState
 * and readState share one stream layout.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * One instance is built per GameScreen. All page and overlay state lives in instance fields, while
 * money, hero and quest data are read and written through static fields of Game, CreatureStats and
 * QuestManager.
 */
public final class MenuPanel {

    /**
     * Pixel offsets of the seven equipment slots from the equipment panel corner at (59, 82). Row
     * j places inventory.slots[j], and rows 0 to 2 also place the equip-slot picker cursor, so the
     * row order must follow the inventory slot order.
     */
    private static final byte[][] slotOffsets = {
        {89, 56}, {117, 33}, {117, 57},
        {89, 10}, {11, 10}, {11, 54}, {117, 10}
    };
    // indices into actionState that must be set before each action can run
    private static final byte[][] actionRequirements = {
        {0}, {0, 1}, {0, 2}, {0, 3, 2}, {0, 3, 2}, {0},
        {0, 2}, {0, 1}, {0, 2}, {0, 1, 3}, {0}, {0},
        {0}, {0, 2}, {0, 2}, {0, 2}
    };
    /**
     * Total repair price summed by the NPC repair-all entry. It is kept from the moment the prompt
     * opens until action 13 runs, so the amount charged is the one that was shown.
     */
    private int repairCost;
    /**
     * Box the cursor is in, reassigned every frame in render as currentSlots.slots[mapIndex];
     * gridPos indexes its items and counts arrays.
     */
    private ItemBox bag;
    /**
     * Pending operation: [0] action id, [1] sub-choice (equipment slot, stack-or-swap flag or
     * sub-menu entry), [2] yes/no answer where 1 is the left choice, [3] item count. -1 marks an
     * entry as not yet given, and clearActions and openMode set all four back to -1.
     */
    private short[] actionState;
    /**
     * Column and row of gridPos in the current box. Each page draw recomputes them before
     * handleInput reads them.
     */
    private byte cursorCol;
    private short cursorRow;
    /**
     * Item at gridPos in the current box, or null for an empty cell. render refreshes it every
     * frame, and every action uses it as its subject.
     */
    private LootRoll selectedItem;
    private Backpack storage;
    /**
     * Seven single-cell boxes, one per equipment position. The constructor links them for cursor
     * movement, and extraBytes gives their item menu.
     */
    public Backpack inventory;
    /**
     * Eleven images: the digits 0 to 9 plus index 10, which is drawn between an item count and a
     * capacity.
     */
    private SpriteImage[] moneyDigits;
    public SpriteImage[] playerInfoDigits, playerLvDigits;
    private SpriteImage[] numDigits;
    private SpriteImage backPanel;
    public SpriteImage backgroundPanel;
    private SpriteImage countBack, countArrow, equipPanel;
    private SpriteImage facePanel, labelOnImage, labelOffImage;
    private SpriteImage lifeBarPanel, menuBack, menuSelect;
    private SpriteImage moneyPanel, npcMenuBack, propertyPanel, questPanel, rectPanel, scrollBarPanel;
    private SpriteImage smithingPanel, statePanel;
    public SpriteImage selectPanel, yesNoPanel, labelFou, labelShi;
    private SpriteImage bagWord, expWord, levelWord, questWord, hpWord, statusWord, starWord, refineWord;
    private SpriteImage forgeWord, shopWord, storageWord, talkWord, repairAllWord, depotAddWord, saveWord;
    private SpriteImage[] menuWords;
    /**
     * Set when the menu should close; callers poll it through isFinished, and openMode clears it.
     */
    public boolean finished;
    /**
     * On page 0, tells whether focus has moved from the tab row into the bag or quest tab. While
     * it is false, only the tab row takes keys.
     */
    private boolean confirmed;
    public Backpack bagSlots;
    private Backpack currentSlots;
    /**
     * Indexed by mapSet: 0 bag, 1 equipment, 2 shop stock (pendingSlots), 3 storage. The links set
     * in the constructor and openMode name boxes as [mapSet, mapIndex] pairs into this array, so
     * its order must not change.
     */
    private Backpack[] allSlots;
    /**
     * Upper bound of the count picker, capped at 99 by openCountPicker; countValue wraps between 1
     * and this value.
     */
    private int maxCount;
    QuestManager dialogs = null;
    /**
     * Index of the first visible row in whichever quest list the page shows; openMode resets it to
     * 0.
     */
    private int listScroll;
    /**
     * Selected tab on page 0: 0 hero stats, 1 equipment and bag, 2 quests. The single-tab pages
     * compare it with 0, so their one label shows as selected after openMode sets it to 0.
     */
    private byte menuIndex;
    /**
     * Screen centre of the cursor cell. It also anchors the item menu and the two-entry sub-menu
     * overlays.
     */
    private int cursorX, cursorY;
    /**
     * mapSet, mapIndex and gridPos together locate the cursor: the box set in allSlots, the box
     * within that set, and the cell within that box.
     */
    public byte mapIndex;
    private byte mapSet;
    public short gridPos;
    /**
     * questIndex is the cursor in quest list 1 on page 0, subIndex the entry in the two-entry
     * sub-menu, subCursor the entry in the item menu, and shopCursor the entry in the NPC options
     * menu.
     */
    private byte questIndex, subIndex, subCursor, shopCursor;
    /**
     * Value shown in the count picker. It starts at 1 and goes back to 1 whenever the picker
     * closes.
     */
    private int countValue;
    /**
     * questListCursor is the cursor in quest list 0 and confirmCursor is equipment slot 0 to 2 in
     * the slot picker. yesNoCursor is the prompt choice: 1 for the left label, and 0, the default,
     * for the right one.
     */
    private byte questListCursor, confirmCursor, yesNoCursor;
    /**
     * Source of key presses, and of the canvas used for digit sprites and scroll text.
     */
    private GameScreen keys;
    public Backpack pendingSlots;
    /**
     * Cell an item is being moved from. It is set when action 9 starts and read until the move
     * runs or is cancelled.
     */
    private ItemBox sourceBag;
    private short sourcePos;
    /**
     * Popup drawn over the page: 0 none, 1 item menu, 2 equip-slot picker, 3 yes/no prompt, 4 item
     * details, 5 message, 6 count picker, 7 two-entry sub-menu. The bag, quest-tab and NPC-menu
     * key handlers return early while it is non-zero.
     */
    private byte overlayMode;
    /**
     * Wrapped name and description for the details overlay, built once when that overlay opens.
     */
    private String[] detailLines;
    private String message;
    /**
     * Wrapped quest text that openMode builds for pages 6 and 7.
     */
    private String[] questLines;
    private String prompt;
    /**
     * Current page: 0 tabbed main menu, 1 shop, 2 smithing, 3 quest list 0, 4 storage, 5 NPC
     * options, 6 details from quest list 0, 7 details from quest list 1. Only openMode assigns it.
     */
    private byte mode;
    /**
     * Frames the message overlay has been shown; keys can dismiss the message only after more than
     * seven frames.
     */
    private short messageTimer;
    /**
     * Animation frames 0 to 3 of the two cursors: [0] for the page cursor, [1] for overlay
     * cursors. Setting an entry back to 0 replays that cursor's opening animation.
     */
    public byte[] slotFrames;
    /**
     * Cell pitch in pixels of the item grids, used for both x and y. For example, column 2 of a
     * box sits 44 pixels right of its origin.
     */
    private static final int LINE_HEIGHT = 22;
    private static final int STATE_PANEL_Y = 241;
    private static final int CONFIRM_Y = 170;
    private static final int NUM_BAR_Y = 78;
    private static final int NUM_BAR_SMALL_Y = 167;
    private static final int HUD_LABEL_Y = 68;
    /**
     * Horizontal centre of the 240-pixel-wide screen; clip resets use 240 by 320, and the overlay
     * clamps assume the same size.
     */
    private static final int MIDPOINT_X = 120;

    /**
     * Builds the four box sets with all images null, so loadImages must run before the first
     * render. It starts with no pending action, a count of 1, and quest data read from the script
     * resource.
     */
    public MenuPanel(GameScreen screen) {
        backgroundPanel = backPanel = propertyPanel = equipPanel = facePanel = labelOnImage = labelOffImage = lifeBarPanel = moneyPanel = questPanel = rectPanel = scrollBarPanel = smithingPanel = statePanel = selectPanel = menuBack = menuSelect = yesNoPanel = countBack = countArrow = npcMenuBack = bagWord = expWord = levelWord = questWord = hpWord = statusWord = labelShi = labelFou = starWord = refineWord = forgeWord = shopWord = storageWord = talkWord = repairAllWord = depotAddWord = saveWord = null;
        menuWords = numDigits = moneyDigits = playerInfoDigits = playerLvDigits = null;
        // -1 in all four entries means no action is pending.
        actionState = new short[]{-1, -1, -1, -1};
        slotFrames = new byte[]{0, 0};
        countValue = 1;
        dialogs = new QuestManager("/res/script.qsc", 1, 156);
        keys = screen;
        // Backpack(1) and Backpack(7) give one box and seven boxes, as the slots indexing below
        // shows.
        bagSlots = new Backpack(1);
        bagSlots.setDimensions(3, 6);
        inventory = new Backpack(7);
        inventory.setDimensions(1, 1);
        pendingSlots = new Backpack(1);
        pendingSlots.setDimensions(3, 6);
        storage = new Backpack(1);
        storage.setDimensions(3, 6);
        allSlots = new Backpack[4];
        allSlots[0] = bagSlots;
        allSlots[1] = inventory;
        allSlots[2] = pendingSlots;
        allSlots[3] = storage;
        // Each call passes a [mapSet, mapIndex] target, the form enterBox reads, and a direction
        // code from 0 to 3; handleInput follows keyBindings[0] to [3] for up, down, left and
        // right. Targets {1, n} lead to equipment slot n and {0, 0} leads to the bag box.
        inventory.slots[4].setKeyRow(new int[]{1, 5}, 1);
        inventory.slots[4].setKeyRow(new int[]{1, 3}, 3);
        inventory.slots[3].setKeyRow(new int[]{1, 4}, 2);
        inventory.slots[3].setKeyRow(new int[]{1, 0}, 1);
        inventory.slots[3].setKeyRow(new int[]{1, 6}, 3);
        inventory.slots[6].setKeyRow(new int[]{1, 3}, 2);
        inventory.slots[6].setKeyRow(new int[]{1, 1}, 1);
        inventory.slots[1].setKeyRow(new int[]{1, 6}, 0);
        inventory.slots[1].setKeyRow(new int[]{1, 2}, 1);
        inventory.slots[1].setKeyRow(new int[]{1, 0}, 2);
        inventory.slots[5].setKeyRow(new int[]{1, 4}, 0);
        inventory.slots[5].setKeyRow(new int[]{1, 0}, 3);
        inventory.slots[5].setKeyRow(new int[]{0, 0}, 1);
        inventory.slots[0].setKeyRow(new int[]{1, 5}, 2);
        inventory.slots[0].setKeyRow(new int[]{1, 2}, 3);
        inventory.slots[0].setKeyRow(new int[]{1, 3}, 0);
        inventory.slots[0].setKeyRow(new int[]{0, 0}, 1);
        inventory.slots[2].setKeyRow(new int[]{1, 1}, 0);
        inventory.slots[2].setKeyRow(new int[]{1, 0}, 2);
        inventory.slots[2].setKeyRow(new int[]{0, 0}, 1);
        // The shop stock and storage boxes get a link with direction code 1 to the bag, the index
        // the down key follows.
        pendingSlots.slots[0].setKeyRow(new int[]{0, 0}, 1);
        storage.slots[0].setKeyRow(new int[]{0, 0}, 1);
        // extraBytes lists a box's item-menu entries, each both an action id and a menuWords
        // index: equipment offers 10 and 5, shop stock 3 and 5, and storage 12, 5 and 9. The bag's
        // entries are rebuilt per page in drawItemMenu.
        inventory.extraBytes = new byte[]{10, 5};
        pendingSlots.extraBytes = new byte[]{3, 5};
        storage.extraBytes = new byte[]{12, 5, 9};
    }

    /**
     * Key handling for a box page. It runs after the page has placed the cursor, so cursorRow and
     * cursorCol match gridPos. Confirm either opens the item menu or, while action 9 waits for a
     * target, picks the target cell. The arrows move inside the box and hand over to a linked box
     * at its edges through enterBox.
     */
    private void handleInput() {
        boolean flag;
        // Popups handle their own keys, so the page ignores keys while one is open.
        if (overlayMode != 0) {
            return;
        }
        if (keys.isKeyPressed(GameCanvas.confirmKeys)) {
            // A move is in progress: this press picks the target cell and fills actionState[1] and
            // [3], after which render runs the move.
            if (actionState[0] == 9) {
                if (selectedItem != null) {
                    // Same kind means stacking: actionState[3] becomes the room left under the
                    // stack limit rarity, capped by the source amount. Example: rarity 10, target
                    // holding 7 and source holding 5 give room 3, so 3 move; a source holding 2
                    // would move 2.
                    if (selectedItem.kind == sourceBag.items[sourcePos].kind) {
                        actionState[3] = (short) (selectedItem.rarity - bag.counts[gridPos]);
                        if (sourceBag.counts[sourcePos] <= actionState[3]) {
                            actionState[3] = sourceBag.counts[sourcePos];
                        }
                        actionState[1] = 0;
                    } else {
                        actionState[1] = 1;
                        actionState[3] = 0;
                    }
                } else {
                    // Empty target: a single item moves at once, while a larger stack asks for the
                    // amount, and the picker fills actionState[3] on confirm.
                    if (sourceBag.counts[sourcePos] == 1) {
                        actionState[3] = 1;
                    } else {
                        openCountPicker(sourceBag.counts[sourcePos]);
                    }
                    actionState[1] = 0;
                }
                flag = true;
            } else {
                flag = false;
            }
            if (flag) {
                return;
            }
            // Outside a move, confirm opens the item menu only on an occupied cell.
            if (selectedItem != null) {
                setMode(1);
            }
        } else if (keys.isKeyPressed(GameCanvas.backKeys)) {
            // Back on page 0 only returns focus to the tab row; on other pages it also closes the
            // menu. Both paths reset the cursor to the first cell of set 0, box 0. While moving,
            // back cancels the move and the cursor stays where it is.
            if (actionState[0] != 9) {
                if (mode != 0) {
                    finished = true;
                }
                confirmed = false;
                mapSet = 0;
                mapIndex = 0;
                gridPos = 0;
                slotFrames[0] = 0;
                Game.pressFlags[0] = 0;
                bag.scrollOffset = 0;
            } else {
                clearActions();
            }
        } else if (keys.isKeyPressed(GameCanvas.upKeys)) {
            slotFrames[0] = 0;
            Game.pressFlags[0] = 0;
            // On the top row the up key follows keyBindings[0] to another box instead of moving.
            if (cursorRow <= 0) {
                enterBox(bag.keyBindings[0]);
                return;
            }
            gridPos -= bag.columns;
            // If the cursor was on the first visible row and the box is scrolled, scroll one row
            // up so the cursor stays visible.
            if (cursorRow - bag.scrollOffset == 0 && bag.scrollOffset > 0) {
                bag.scrollOffset--;
            }
        } else if (keys.isKeyPressed(GameCanvas.downKeys)) {
            slotFrames[0] = 0;
            Game.pressFlags[0] = 0;
            if (cursorRow >= bag.rowCount - 1) {
                enterBox(bag.keyBindings[1]);
                return;
            }
            // Moving down from above a shorter last row can pass the end, so the position is
            // clamped to the last cell. Example: capacity 10 and 6 columns turn gridPos 5 into 11,
            // which is clamped to 9.
            gridPos += bag.columns;
            if (gridPos > bag.capacity - 1) {
                gridPos = (short) (bag.capacity - 1);
            }
            // Scroll down when the cursor was on window row currentSlots.cols - 1 and scrolling
            // has not reached maxScroll.
            if (cursorRow - bag.scrollOffset == currentSlots.cols - 1 && bag.scrollOffset < bag.maxScroll) {
                bag.scrollOffset++;
            }
        } else if (keys.isKeyPressed(GameCanvas.leftKeys)) {
            slotFrames[0] = 0;
            Game.pressFlags[0] = 0;
            if (cursorCol <= 0) {
                enterBox(bag.keyBindings[2]);
                return;
            }
            gridPos--;
        } else if (keys.isKeyPressed(GameCanvas.rightKeys)) {
            slotFrames[0] = 0;
            Game.pressFlags[0] = 0;
            // The last row may be only partly filled, so its width is lastRowCount. Past the last
            // cell of a row, the right key leaves the box.
            byte rowWidth = cursorRow == bag.rowCount - 1 ? bag.lastRowCount : bag.columns;
            if (cursorCol < rowWidth - 1) {
                gridPos++;
            } else {
                enterBox(bag.keyBindings[3]);
            }
        }
    }

    /**
     * Opens the count picker limited to quantity and capped at 99; for example, a stack of 150
     * offers 1 to 99.
     */
    private void openCountPicker(int quantity) {
        maxCount = quantity;
        if (maxCount > 99) {
            maxCount = 99;
        }
        setMode(6);
    }

    /**
     * Shows message in the message overlay. It closes on a key press after a short delay, and
     * closing it clears any pending action.
     */
    public final void showText(String message) {
        this.message = message;
        setMode(5);
    }

    /**
     * Opens the yes/no overlay with prompt. Confirming stores the answer in actionState[2], and
     * backing out clears the pending action.
     */
    private void showPrompt(String prompt) {
        this.prompt = prompt;
        setMode(3);
    }

    /**
     * Moves the cursor into the box named by a [mapSet, mapIndex] pair from keyBindings, where a
     * set of -1 means no link. While a move is in progress, only boxes of the same set can be
     * entered, so the move stays within one Backpack.
     */
    private void enterBox(byte[] script) {
        if (script[0] == -1 || actionState[0] == 9 && (actionState[0] != 9 || mapSet != script[0])) {
            return;
        }
        mapSet = script[0];
        mapIndex = script[1];
        gridPos = 0;
        slotFrames[0] = 0;
        // bag still refers to the box being left until render reassigns it, so this line resets
        // the old box's scroll.
        bag.scrollOffset = 0;
    }

    /**
     * Page 0: three tabs, with hero stats, the equipment-and-bag view or quest list 1 below them.
     * Tabs switch only while confirmed is false. Confirm moves focus into the bag tab, or into the
     * quest tab when it has entries, and the focused tab then handles its own keys.
     */
    private void drawMainMenu(Graphics g) {
        int i;
        // Tab label centres sit at 68, 122 and 176 pixels, and each word image is drawn 3 pixels
        // left of its label.
        int[] iArr = {MIDPOINT_X - 52, MIDPOINT_X + 2, MIDPOINT_X + 56};
        for (i = 0; i < iArr.length; i++) {
            if (menuIndex == i) {
                labelOnImage.draw(g, iArr[i], HUD_LABEL_Y, 3);
            } else {
                labelOffImage.draw(g, iArr[i], HUD_LABEL_Y, 3);
            }
        }
        statusWord.draw(g, iArr[0] - 3, HUD_LABEL_Y, 3);
        bagWord.draw(g, iArr[1] - 3, HUD_LABEL_Y, 3);
        questWord.draw(g, iArr[2] - 3, HUD_LABEL_Y, 3);
        if (!confirmed) {
            if (keys.isKeyPressed(GameCanvas.confirmKeys)) {
                if (menuIndex == 1) {
                    confirmed = true;
                    Game.pressFlags[0] = 0;
                } else if (menuIndex == 2 && QuestManager.getSelectedCount(1) != 0) {
                    confirmed = true;
                    Game.pressFlags[0] = 0;
                }
                // The tab below reads keys in the same frame; this press only entered it.
                keys.clearKeys();
            } else if (keys.isKeyPressed(GameCanvas.backKeys)) {
                finished = true;
            } else if (keys.isKeyPressed(GameCanvas.leftKeys)) {
                // Left and right wrap among the three tabs: left from 0 gives 2, and right from 2
                // gives 0.
                --menuIndex;
                if (menuIndex < 0) {
                    menuIndex = 2;
                }
            } else if (keys.isKeyPressed(GameCanvas.rightKeys)) {
                ++menuIndex;
                if (menuIndex > 2) {
                    menuIndex = 0;
                }
            }
        }
        switch (menuIndex) {
            case 0: {
                facePanel.draw(g, MIDPOINT_X - 27, 79, 20);
                levelWord.draw(g, MIDPOINT_X - 69, 107, 20);
                hpWord.draw(g, MIDPOINT_X - 67, 161, 20);
                expWord.draw(g, MIDPOINT_X - 68, 178, 20);
                // Bar widths scale to 93 pixels: hp 50 of 200 gives 93 * 50 / 200 = 23 after
                // integer division. Multiplying first keeps small ratios from rounding to 0.
                int wide = 93 * Game.hero.hp / Game.hero.maxHp;
                g.setColor(8912896);
                g.fillRect(92, 168, wide, 1);
                g.setColor(16711680);
                g.fillRect(92, 169, wide, 3);
                // The second bar uses the same 93-pixel scaling for CreatureStats.baseArmor over
                // CreatureStats.rollCeiling.
                wide = 93 * CreatureStats.baseArmor / CreatureStats.rollCeiling;
                g.setColor(8941312);
                g.fillRect(92, 183, wide, 1);
                g.setColor(16764928);
                g.fillRect(92, 184, wide, 3);
                lifeBarPanel.draw(g, 87, 166, 20);
                lifeBarPanel.draw(g, 87, 181, 20);
                // Each current value and its maximum are placed at x 131 and 139, with digit image
                // 10 drawn between them.
                Game.drawNumber(g, keys.canvas.digits, Game.hero.hp, 131, 167, false);
                Game.drawNumber(g, keys.canvas.digits, Game.hero.maxHp, 139, 167, true);
                keys.canvas.digits[10].draw(g, 135, 169, 3);
                Game.drawNumber(g, keys.canvas.digits, CreatureStats.baseArmor, 131, 182, false);
                Game.drawNumber(g, keys.canvas.digits, CreatureStats.rollCeiling, 139, 182, true);
                keys.canvas.digits[10].draw(g, 135, 184, 3);
                propertyPanel.draw(g, 40, 198, 20);
                Game.drawNumber(g, playerInfoDigits, CreatureStats.baseA, 118, 205, false);
                Game.drawNumber(g, playerInfoDigits, CreatureStats.baseB, 118, 223, false);
                Game.drawNumber(g, playerInfoDigits, CreatureStats.baseC, 118, 241, false);
                Game.drawNumber(g, playerInfoDigits, Game.hero.power, 192, 205, false);
                Game.drawNumber(g, playerInfoDigits, Game.hero.armor, 192, 223, false);
                Game.drawNumber(g, playerInfoDigits, CreatureStats.baseD, 192, 241, false);
                Game.drawNumber(g, playerLvDigits, CreatureStats.defaultJ, 67, 131, true);
                break;
            }
            case 1: {
                equipPanel.draw(g, 59, 82, 20);
                int j = 0;
                // Every frame, each equipment slot is re-anchored at the panel corner plus its
                // slotOffsets row before it is painted.
                while (j < inventory.slots.length) {
                    inventory.slots[j].setOrigin(59 + slotOffsets[j][0], 82 + slotOffsets[j][1]);
                    inventory.slots[j].paint(g, null, keys.canvas.digits);
                    ++j;
                }
                // Bag box and its fill counter: bagSlots.slots[0].owner is the item drawn beside
                // the counter, and itemCount over capacity shows the cells in use.
                drawScrollBar(g, 50, 167, bagSlots.slots[0]);
                moneyPanel.draw(g, 51, 148, 20);
                Game.drawNumber(g, moneyDigits, CreatureStats.scaleBase, 71, 153, true);
                Game.drawItemSlot(g, 140, 156, bagSlots.slots[0].owner, 1, keys.canvas.digits);
                Game.drawNumber(g, moneyDigits, bagSlots.slots[0].itemCount, 167, 152, false);
                Game.drawNumber(g, moneyDigits, bagSlots.slots[0].capacity, 177, 152, true);
                moneyDigits[10].draw(g, 172, 152, 17);
                statePanel.draw(g, 47, STATE_PANEL_Y, 20);
                // Only while the bag has focus: show the selected item's name, tinted by
                // Game.palette at its owner's grade or else the default 16777215, then place the
                // cursor and handle keys.
                if (confirmed) {
                    if (selectedItem != null) {
                        int color = 16777215;
                        if (selectedItem.owner != null) {
                            color = Game.palette[selectedItem.owner.grade];
                        }
                        Game.drawScrollingText(g, selectedItem.name, 59, 242, 130, 0, GameCanvas.measureFont, color);
                    }
                    // Cursor cell from gridPos: with 6 columns, gridPos 14 is row 2, column 2,
                    // drawn at the origin plus (44, 44 - 22 * scrollOffset).
                    cursorRow = (short) (gridPos / bag.columns);
                    cursorCol = (byte) (gridPos % bag.columns);
                    cursorX = bag.originX + cursorCol * LINE_HEIGHT;
                    cursorY = bag.originY + (cursorRow - bag.scrollOffset) * LINE_HEIGHT;
                    // Only three rows, 0 to 2 after scrolling, are visible. A cursor outside them
                    // is sent back to the first cell, and the scroll is reset.
                    if (cursorRow - bag.scrollOffset < 0 || cursorRow - bag.scrollOffset > 2) {
                        gridPos = 0;
                        bag.scrollOffset = 0;
                        cursorRow = (short) (gridPos / bag.columns);
                        cursorCol = (byte) (gridPos % bag.columns);
                        cursorX = bag.originX + cursorCol * LINE_HEIGHT;
                        cursorY = bag.originY + (cursorRow - bag.scrollOffset) * LINE_HEIGHT;
                    }
                    drawCursor(g, cursorX, cursorY, 0);
                    handleInput();
                }
                break;
            }
            case 2: {
                g.setColor(16777215);
                // Quest list 1 shows at most six rows from listScroll, 25 pixels apart from y =
                // 100. The highlighted row scrolls its title while focused, and the others are
                // clipped to 88 pixels.
                if (QuestManager.getSelectedCount(1) != 0) {
                    int count;
                    if ((count = QuestManager.getSelectedCount(1) - listScroll) > 6) {
                        count = 6;
                    }
                    int row = 0;
                    while (row < count) {
                        int rowY = 100 + row * 25;
                        int textY = rowY - 10;
                        questPanel.draw(g, MIDPOINT_X, rowY, 3);
                        if (row == questIndex - listScroll && confirmed) {
                            Game.drawScrollingText(g, QuestManager.getQuestTitle(row + listScroll, 1, 0), 76, textY, 88, 0, GameCanvas.measureFont, 16777215);
                        } else {
                            g.setClip(76, textY, 88, 15);
                            g.drawString(QuestManager.getQuestTitle(row + listScroll, 1, 0), 76, textY, 20);
                            SpriteImage.resetClip(g, 0, 0, 240, 320);
                        }
                        // A progress of 1 or -1 adds one of two fixed marker strings beside the
                        // title; other values add none.
                        if (QuestManager.getProgress(row + listScroll, 1) == 1) {
                            g.drawString("\u5b8c\u6210", 170, textY, 20);
                        } else if (QuestManager.getProgress(row + listScroll, 1) == -1) {
                            g.drawString("\u5931\u8d25", 170, textY, 20);
                        }
                        ++row;
                    }
                } else {
                    g.drawString("\u65e0\u4efb\u52a1", MIDPOINT_X, 160, 17);
                }
                // The cursor and keys of the quest tab apply only after focus has moved into it.
                if (!confirmed) break;
                drawCursor(g, 60, 100 + (questIndex - listScroll) * 25, 0);
                if (overlayMode == 0) {
                    if (keys.isKeyPressed(GameCanvas.upKeys)) {
                        slotFrames[0] = 0;
                        if (questIndex > 0) {
                            Game.pressFlags[0] = 0;
                            --questIndex;
                            // Scroll up when the cursor reaches the top visible row with entries
                            // above; the down branch scrolls at visible row 5 of 6. Example: with
                            // 9 quests and listScroll 0, moving from index 4 to 5 makes listScroll
                            // 1, showing quests 1 to 6.
                            if (questIndex - listScroll == 0 && questIndex > 0) {
                                --listScroll;
                            }
                        }
                    } else if (keys.isKeyPressed(GameCanvas.downKeys)) {
                        slotFrames[0] = 0;
                        if (questIndex < QuestManager.getSelectedCount(1) - 1) {
                            Game.pressFlags[0] = 0;
                            ++questIndex;
                            if (questIndex - listScroll == 5 && questIndex < QuestManager.getSelectedCount(1) - 1) {
                                ++listScroll;
                            }
                        }
                    } else if (keys.isKeyPressed(GameCanvas.confirmKeys)) {
                        slotFrames[0] = 0;
                        // Opens page 7 for questIndex; openMode builds its text and resets the
                        // page state.
                        openMode(7);
                    } else if (keys.isKeyPressed(GameCanvas.backKeys)) {
                        confirmed = false;
                        questIndex = 0;
                        slotFrames[0] = 0;
                        listScroll = 0;
                        Game.pressFlags[0] = 0;
                    }
                }
            }
        }
    }

    /**
     * Page 4: storage box on top at y 78 and the bag below at y 167, with money, bag fill and the
     * selected item's name. The cursor is placed from gridPos in whichever box it is in, and
     * handleInput runs every frame without the focus step page 0 uses.
     */
    private void drawStorageMenu(Graphics g) {
        drawScrollBar(g, 50, NUM_BAR_Y, storage.slots[0]);
        drawScrollBar(g, 50, NUM_BAR_SMALL_Y, bagSlots.slots[0]);
        moneyPanel.draw(g, 45, 150, 20);
        Game.drawNumber(g, moneyDigits, CreatureStats.scaleBase, 65, 155, true);
        Game.drawItemSlot(g, 140, 158, bagSlots.slots[0].owner, 1, keys.canvas.digits);
        Game.drawNumber(g, moneyDigits, bagSlots.slots[0].itemCount, 167, 154, false);
        Game.drawNumber(g, moneyDigits, bagSlots.slots[0].capacity, 177, 154, true);
        moneyDigits[10].draw(g, 172, 154, 17);
        Game.drawNumber(g, moneyDigits, storage.slots[0].itemCount, 167, 66, false);
        Game.drawNumber(g, moneyDigits, storage.slots[0].capacity, 177, 66, true);
        moneyDigits[10].draw(g, 172, 66, 17);
        statePanel.draw(g, 47, STATE_PANEL_Y, 20);
        if (selectedItem != null) {
            int num = 16777215;
            if (selectedItem.owner != null) {
                num = Game.palette[selectedItem.owner.grade];
            }
            Game.drawScrollingText(g, selectedItem.name, 59, 242, 130, 0, GameCanvas.measureFont, num);
        }
        cursorRow = (short) (gridPos / bag.columns);
        cursorCol = (byte) (gridPos % bag.columns);
        cursorX = bag.originX + cursorCol * LINE_HEIGHT;
        cursorY = bag.originY + (cursorRow - bag.scrollOffset) * LINE_HEIGHT;
        drawCursor(g, cursorX, cursorY, 0);
        // A single tab label, shown as selected while menuIndex is 0, the value openMode sets.
        int[] iArr = {MIDPOINT_X - 43};
        int i = 0;
        while (i < iArr.length) {
            if (menuIndex == i) {
                labelOnImage.draw(g, iArr[i], HUD_LABEL_Y, 3);
            } else {
                labelOffImage.draw(g, iArr[i], HUD_LABEL_Y, 3);
            }
            ++i;
        }
        storageWord.draw(g, iArr[0] - 3, HUD_LABEL_Y, 3);
        handleInput();
    }

    /**
     * Overlay 1: the context menu for the item at the cursor. Its entries are action ids from
     * currentSlots.extraBytes, drawn with the menuWords image of the same index. Confirming stores
     * the id in actionState[0], then either closes the menu so render can run the action or opens
     * the overlay that supplies the missing entries.
     */
    private void drawItemMenu(Graphics g) {
        int i;
        int fieldWidth, fieldHeight;
        // Bag entries depend on page and item. Page 0 offers 1 below level 5, and 0 at levels 5
        // and 6, together with 7 when the item is visible. It offers 7 at level 7 and nothing
        // extra from level 8. Page 1 offers 4 for stackable items, page 2 offers 2 and 8 at level
        // 0, and page 4 offers 11. Each of these lists ends with 5, 9, 6.
        if (currentSlots == bagSlots) {
            switch (mode) {
                case 0: {
                    if (selectedItem.level < 5) {
                        currentSlots.extraBytes = new byte[]{1, 5, 9, 6};
                        break;
                    }
                    if (selectedItem.level < 8) {
                        if (selectedItem.level == 7) {
                            currentSlots.extraBytes = new byte[]{7, 5, 9, 6};
                            break;
                        }
                        if (selectedItem.visible) {
                            currentSlots.extraBytes = new byte[]{0, 7, 5, 9, 6};
                            break;
                        }
                        currentSlots.extraBytes = new byte[]{0, 5, 9, 6};
                        break;
                    }
                    currentSlots.extraBytes = new byte[]{5, 9, 6};
                    break;
                }
                case 1: {
                    if (selectedItem.stackable) {
                        bagSlots.extraBytes = new byte[]{4, 5, 9, 6};
                        break;
                    }
                    bagSlots.extraBytes = new byte[]{5, 9, 6};
                    break;
                }
                case 2: {
                    if (selectedItem.level == 0) {
                        currentSlots.extraBytes = new byte[]{2, 8, 5, 9, 6};
                        break;
                    }
                    currentSlots.extraBytes = new byte[]{5, 9, 6};
                    break;
                }
                case 4: {
                    bagSlots.extraBytes = new byte[]{11, 5, 9, 6};
                    break;
                }
            }
        }
        // The 44 by 95 menu opens 3 pixels up and left of the cursor centre and is pushed back
        // onto the 240 by 320 screen: an x above 196 becomes 196, and a y above 225 becomes 225.
        fieldWidth = cursorX - 3;
        fieldHeight = cursorY - 3;
        if (fieldWidth + 44 > 240) {
            fieldWidth = 196;
        }
        if (fieldHeight + 95 > 320) {
            fieldHeight = 225;
        }
        menuBack.draw(g, fieldWidth, fieldHeight, 20);
        i = 0;
        while (i < currentSlots.extraBytes.length) {
            // Entries are 16 pixels apart (i << 4), starting 14 pixels below the top of the menu.
            menuWords[currentSlots.extraBytes[i]].draw(g, fieldWidth + LINE_HEIGHT, fieldHeight + 14 + (i << 4), 3);
            ++i;
        }
        menuSelect.draw(g, fieldWidth, fieldHeight + 14 + (subCursor << 4), 3);
        // Up and down wrap around the entry list.
        if (keys.isKeyPressed(GameCanvas.upKeys)) {
            --subCursor;
            if (subCursor < 0) {
                subCursor = (byte) (currentSlots.extraBytes.length - 1);
            }
        } else if (keys.isKeyPressed(GameCanvas.downKeys)) {
            ++subCursor;
            if (subCursor > currentSlots.extraBytes.length - 1) {
                subCursor = 0;
            }
        } else if (keys.isKeyPressed(GameCanvas.confirmKeys)) {
            // The chosen id stays in actionState[0] on every branch. Branches that only show a
            // message leave the required entries unset, and closing that message clears the
            // action.
            actionState[0] = currentSlots.extraBytes[subCursor];
            switch (actionState[0]) {
                case 0: {
                    setMode(0);
                    break;
                }
                case 1: {
                    // Level 0 items pick equipment slot 0, 1 or 2 in the picker; other levels go
                    // to slot level + 2, so levels 1 to 4 map to slots 3 to 6. render checks
                    // requiredLevel again before equipping.
                    if (selectedItem.level == 0) {
                        if (CreatureStats.defaultJ >= selectedItem.owner.requiredLevel) {
                            setMode(2);
                            break;
                        }
                        showText(new StringBuffer().append("\u9700\u8981").append(selectedItem.owner.requiredLevel).append("\u7ea7\u624d\u80fd\u88c5\u5907").toString());
                        break;
                    }
                    actionState[1] = (short) (selectedItem.level + 2);
                    setMode(0);
                    break;
                }
                case 2: {
                    // magicStoneIndex holds how many items of kind 175 the bag contains.
                    // Game.levelRanges has one row per owner level: [0] money cost, [1] count of
                    // kind 175, and [2] and [3], percent chances that render uses. The checks run
                    // in order: level cap 5, money, item count, then the yes/no prompt.
                    int magicStoneIndex = bagSlots.countItem(175);
                    if (selectedItem.owner.level >= 5) {
                        showText("\u5df2\u8fbe\u5230\u6700\u9ad8\u953b\u9020\u7b49\u7ea7");
                        break;
                    }
                    if (CreatureStats.scaleBase < Game.levelRanges[selectedItem.owner.level][0]) {
                        showText(new StringBuffer().append("\u60a8\u7684\u94b1\u4e0d\u591f,\u9700\u8981").append(Game.levelRanges[selectedItem.owner.level][0]).append("\u91d1").toString());
                        break;
                    }
                    if (magicStoneIndex < Game.levelRanges[selectedItem.owner.level][1]) {
                        showText(new StringBuffer().append("\u60a8\u7684\u9b54\u6676\u77f3\u4e0d\u591f,\u9700\u8981").append(Game.levelRanges[selectedItem.owner.level][1]).append("\u4e2a").append("\u9b54\u6676\u77f3").toString());
                        break;
                    }
                    showPrompt(new StringBuffer().append("\u9700\u8981").append(Game.levelRanges[selectedItem.owner.level][0]).append("\u91d1,").append(Game.levelRanges[selectedItem.owner.level][1]).append("\u4e2a").append("\u9b54\u6676\u77f3").toString());
                    break;
                }
                case 3: {
                    int maxBuyQantity;
                    // The affordable count is money divided by the unit price count, capped by the
                    // stock at the cursor. Example: 250 money at price 60 gives 4, and 3 in stock
                    // lower it to 3. A count of 1 prompts directly, more opens the count picker,
                    // and 0 shows a message.
                    if ((maxBuyQantity = CreatureStats.scaleBase / selectedItem.count) > bag.counts[gridPos]) {
                        maxBuyQantity = bag.counts[gridPos];
                    }
                    if (maxBuyQantity > 0) {
                        if (maxBuyQantity == 1) {
                            actionState[3] = 1;
                            showPrompt(new StringBuffer().append("\u9700\u8981").append(actionState[3] * selectedItem.count).append("\u91d1").toString());
                            break;
                        }
                        openCountPicker(maxBuyQantity);
                        break;
                    }
                    showText("\u60a8\u7684\u94b1\u4e0d\u591f");
                    break;
                }
                case 4: {
                    // A single item goes straight to the price prompt; a stack opens the count
                    // picker, which prompts afterwards.
                    if (bag.counts[gridPos] == 1) {
                        actionState[3] = 1;
                        showPrompt(new StringBuffer().append("\u51fa\u552e\u4ef7\u683c").append(actionState[3] * selectedItem.count / 10).append("\u91d1").toString());
                        break;
                    }
                    openCountPicker(bag.counts[gridPos]);
                    break;
                }
                case 5: {
                    setMode(4);
                    break;
                }
                case 6: {
                    // Discarding asks first, and render removes the whole stack only on the left
                    // answer.
                    showPrompt(new StringBuffer().append("\u771f\u7684\u4e22\u5f03").append(selectedItem.label).append("\u5417?").toString());
                    break;
                }
                // Opens the two-entry sub-menu, whose choice becomes actionState[1] for
                // Game.setExit in render.
                case 7: {
                    setMode(7);
                    break;
                }
                case 8: {
                    int wearLevel;
                    // getWearLevel is both the repair test and the price, and 0 means there is
                    // nothing to repair.
                    if ((wearLevel = bag.getWearLevel(gridPos)) == 0) {
                        showText("\u6b66\u5668\u6ca1\u6709\u78e8\u635f");
                        break;
                    }
                    if (wearLevel > CreatureStats.scaleBase) {
                        showText(new StringBuffer().append("\u60a8\u7684\u94b1\u4e0d\u591f,\u9700\u8981").append(wearLevel).append("\u91d1").toString());
                        break;
                    }
                    showPrompt(new StringBuffer().append("\u9700\u8981").append(wearLevel).append("\u91d1").toString());
                    break;
                }
                case 9: {
                    // Starting a move records the source cell; the next confirm in handleInput
                    // picks the target.
                    sourceBag = bag;
                    sourcePos = gridPos;
                    setMode(0);
                    break;
                }
                // Actions 0, 10, 11 and 12 need nothing more, so closing the menu lets render run
                // them on the next frame.
                case 10: {
                    setMode(0);
                    break;
                }
                case 11: {
                    setMode(0);
                    break;
                }
                case 12: {
                    setMode(0);
                    break;
                }
            }
        } else if (keys.isKeyPressed(GameCanvas.backKeys)) {
            setMode(0);
        }
    }

    /**
     * Page 5: the nearby NPC's options, one row per entry of Game.nearbyNpc.args, each code 0 to 7
     * shown with its word image, 25 pixels apart from y = 120. Confirm leaves for a dialog, opens
     * another page through openMode, starts a priced action through a prompt, or saves.
     */
    private void drawNpcMenu(Graphics g) {
        int i;
        SpriteImage word = null;
        npcMenuBack.draw(g, MIDPOINT_X, 160, 3);
        i = 0;
        while (i < Game.nearbyNpc.args.length) {
            switch (Game.nearbyNpc.args[i]) {
                case 0: {
                    word = talkWord;
                    break;
                }
                case 1: {
                    word = questWord;
                    break;
                }
                case 2: {
                    word = shopWord;
                    break;
                }
                case 3: {
                    word = forgeWord;
                    break;
                }
                case 4: {
                    word = repairAllWord;
                    break;
                }
                case 5: {
                    word = storageWord;
                    break;
                }
                case 6: {
                    word = depotAddWord;
                    break;
                }
                case 7: {
                    word = saveWord;
                    break;
                }
            }
            word.draw(g, 120, 120 + i * 25, 3);
            ++i;
        }
        drawCursor(g, 88, 120 + shopCursor * 25, 0);
        if (overlayMode != 0) {
            return;
        }
        if (keys.isKeyPressed(GameCanvas.upKeys)) {
            slotFrames[0] = 0;
            --shopCursor;
            if (shopCursor < 0) {
                shopCursor = (byte) (Game.nearbyNpc.args.length - 1);
            }
        } else if (keys.isKeyPressed(GameCanvas.downKeys)) {
            slotFrames[0] = 0;
            ++shopCursor;
            if (shopCursor > Game.nearbyNpc.args.length - 1) {
                shopCursor = 0;
            }
        } else if (keys.isKeyPressed(GameCanvas.confirmKeys)) {
            slotFrames[0] = 0;
            switch (Game.nearbyNpc.args[shopCursor]) {
                // Talking closes the menu and asks the game to start the dialog named by the NPC's
                // dialogId.
                case 0: {
                    finished = true;
                    Game.dialogRequested = true;
                    Game.dialogName = new StringBuffer().append(Game.nearbyNpc.dialogId).append("").toString();
                    break;
                }
                // Codes 1, 2, 3 and 5 switch to the quest list, shop, smithing and storage pages.
                case 1: {
                    openMode(3);
                    break;
                }
                case 2: {
                    openMode(1);
                    break;
                }
                case 3: {
                    openMode(2);
                    break;
                }
                case 4: {
                    // The repair-all price is the sum of getWearLevel over every level-0 item in
                    // each bag box and each equipment slot; for example, wear values of 12 and 30
                    // give 42.
                    repairCost = 0;
                    i = 0;
                    while (i < bagSlots.slots.length) {
                        if (bagSlots.slots[i] != null) {
                            int k = 0;
                            while (k < bagSlots.slots[i].items.length) {
                                int wearLevel;
                                if (bagSlots.slots[i].items[k] != null && bagSlots.slots[i].items[k].level == 0 && (wearLevel = bagSlots.slots[i].getWearLevel(k)) > 0) {
                                    repairCost += wearLevel;
                                }
                                ++k;
                            }
                        }
                        ++i;
                    }
                    i = 0;
                    while (i < inventory.slots.length) {
                        if (inventory.slots[i] != null) {
                            int k = 0;
                            while (k < inventory.slots[i].items.length) {
                                int wearLevel;
                                if (inventory.slots[i].items[k] != null && inventory.slots[i].items[k].level == 0 && (wearLevel = inventory.slots[i].getWearLevel(k)) > 0) {
                                    repairCost += wearLevel;
                                }
                                ++k;
                            }
                        }
                        ++i;
                    }
                    if (repairCost == 0) {
                        showText("\u6ca1\u6709\u6b66\u5668\u78e8\u635f");
                    } else if (repairCost > CreatureStats.scaleBase) {
                        showText(new StringBuffer().append("\u60a8\u7684\u94b1\u4e0d\u591f,\u9700\u8981").append(repairCost).append("\u91d1").toString());
                    } else {
                        showPrompt(new StringBuffer().append("\u9700\u8981").append(repairCost).append("\u91d1").toString());
                    }
                    // The id is set after the popup opens, which works because setMode leaves
                    // actionState alone. With no cost or too little money, dismissing the message
                    // clears the id again.
                    actionState[0] = 13;
                    break;
                }
                case 5: {
                    openMode(4);
                    break;
                }
                case 6: {
                    // Storage expansion is allowed only while rows remain in expansionTable.
                    if (Game.storageExpansions < Game.expansionTable.length) {
                        // With enough money, the prompt shows the cells and price and action 15 is
                        // set; otherwise a message gives the same figures with an extra refusal
                        // text.
                        if (CreatureStats.scaleBase >= Game.expansionTable[Game.storageExpansions][1]) {
                            actionState[0] = 15;
                            showPrompt(new StringBuffer().append("\u5bb9\u91cf\u589e\u52a0").append(Game.expansionTable[Game.storageExpansions][0]).append("\u683c,\u9700\u8981").append(Game.expansionTable[Game.storageExpansions][1]).append("\u91d1").toString());
                            break;
                        }
                        showText(new StringBuffer().append("\u5bb9\u91cf\u589e\u52a0").append(Game.expansionTable[Game.storageExpansions][0]).append("\u683c,\u9700\u8981").append(Game.expansionTable[Game.storageExpansions][1]).append("\u91d1,\u60a8\u7684\u94b1\u4e0d\u591f!").toString());
                        break;
                    }
                    showText("\u6269\u5bb9\u6b21\u6570\u5df2\u6ee1");
                    break;
                }
                case 7: {
                    // Saving writes the game at once and confirms with a message; no action id is
                    // involved.
                    GameCanvas.saveGame();
                    showText("\u4fdd\u5b58\u5b8c\u6bd5");
                    break;
                }
            }
        } else if (keys.isKeyPressed(GameCanvas.backKeys)) {
            // Back closes the menu and resets the option cursor for the next visit.
            finished = true;
            shopCursor = 0;
            slotFrames[0] = 0;
        }
    }

    /**
     * Draws a box with its scroll track and paints the box anchored at (70, y + 14). The thumb
     * moves along a 62-pixel track from y + 5 to y + 67 as thumbY = trackStart + 62 * scrollOffset
     * / scrollRange, so offset 2 of range 4 puts it 31 pixels down. A range of 0 keeps the thumb
     * at the top and avoids dividing by zero.
     */
    private void drawScrollBar(Graphics g, int x, int y, ItemBox box) {
        backPanel.draw(g, 50, y, 20);
        int barTop = y + 2;
        g.setColor(11119017);
        g.fillRect(43, barTop, 2, 70);
        int trackEnd = barTop + 65;
        int trackStart = barTop + 3;
        // scrollRange is the maxScroll of the box the cursor is in, read from
        // allSlots[mapSet].slots[mapIndex].
        short scrollRange = allSlots[mapSet].slots[mapIndex].maxScroll;
        int thumbY = scrollRange == 0 ? trackStart : (trackEnd - trackStart) * box.scrollOffset / scrollRange + trackStart;
        scrollBarPanel.draw(g, 43, thumbY, 3);
        // Setting the origin here gives the box the originX and originY that the cursor math and
        // the count picker read.
        box.setOrigin(70, y + 14);
        box.paint(g, rectPanel, keys.canvas.digits);
    }

    /**
     * Page 1: the shop stock box on top and the bag below, in the storage page's layout. Buying
     * comes from the stock box's item menu (action 3) and selling from the bag's (action 4).
     */
    private void drawSellMenu(Graphics g) {
        drawScrollBar(g, 50, NUM_BAR_Y, pendingSlots.slots[0]);
        drawScrollBar(g, 50, NUM_BAR_SMALL_Y, bagSlots.slots[0]);
        moneyPanel.draw(g, 45, 150, 20);
        Game.drawNumber(g, moneyDigits, CreatureStats.scaleBase, 65, 155, true);
        Game.drawItemSlot(g, 140, 158, bagSlots.slots[0].owner, 1, keys.canvas.digits);
        Game.drawNumber(g, moneyDigits, bagSlots.slots[0].itemCount, 167, 154, false);
        Game.drawNumber(g, moneyDigits, bagSlots.slots[0].capacity, 177, 154, true);
        moneyDigits[10].draw(g, 172, 154, 17);
        statePanel.draw(g, 47, STATE_PANEL_Y, 20);
        if (selectedItem != null) {
            int color = 16777215;
            if (selectedItem.owner != null) {
                color = Game.palette[selectedItem.owner.grade];
            }
            Game.drawScrollingText(g, selectedItem.name, 59, 242, 130, 0, GameCanvas.measureFont, color);
        }
        cursorRow = (short) (gridPos / bag.columns);
        cursorCol = (byte) (gridPos % bag.columns);
        cursorX = bag.originX + cursorCol * LINE_HEIGHT;
        cursorY = bag.originY + (cursorRow - bag.scrollOffset) * LINE_HEIGHT;
        drawCursor(g, cursorX, cursorY, 0);
        int[] iArr = {MIDPOINT_X - 43};
        int i = 0;
        while (i < iArr.length) {
            if (menuIndex == i) {
                labelOnImage.draw(g, iArr[i], HUD_LABEL_Y, 3);
            } else {
                labelOffImage.draw(g, iArr[i], HUD_LABEL_Y, 3);
            }
            ++i;
        }
        shopWord.draw(g, iArr[0] - 3, HUD_LABEL_Y, 3);
        handleInput();
    }

    /**
     * Page 2: the smithing panel, with only the bag box below it. While a forge (2) or repair (8)
     * is pending, the chosen item and its count are shown in the panel.
     */
    private void drawSmithMenu(Graphics g) {
        backPanel.draw(g, 50, 78, 20);
        smithingPanel.draw(g, 64, 77, 20);
        if (actionState[0] == 2 || actionState[0] == 8) {
            Game.drawItemSlot(g, 121, 107, selectedItem, bag.counts[gridPos], keys.canvas.digits);
        }
        drawScrollBar(g, 50, NUM_BAR_SMALL_Y, bagSlots.slots[0]);
        moneyPanel.draw(g, 45, 150, 20);
        Game.drawNumber(g, moneyDigits, CreatureStats.scaleBase, 65, 155, true);
        Game.drawItemSlot(g, 140, 158, bagSlots.slots[0].owner, 1, keys.canvas.digits);
        Game.drawNumber(g, moneyDigits, bagSlots.slots[0].itemCount, 167, 154, false);
        Game.drawNumber(g, moneyDigits, bagSlots.slots[0].capacity, 177, 154, true);
        moneyDigits[10].draw(g, 172, 154, 17);
        statePanel.draw(g, 47, STATE_PANEL_Y, 20);
        if (selectedItem != null) {
            int color = 16777215;
            if (selectedItem.owner != null) {
                color = Game.palette[selectedItem.owner.grade];
            }
            Game.drawScrollingText(g, selectedItem.name, 59, 242, 130, 0, GameCanvas.measureFont, color);
        }
        cursorRow = (short) (gridPos / bag.columns);
        cursorCol = (byte) (gridPos % bag.columns);
        cursorX = bag.originX + cursorCol * LINE_HEIGHT;
        cursorY = bag.originY + (cursorRow - bag.scrollOffset) * LINE_HEIGHT;
        drawCursor(g, cursorX, cursorY, 0);
        int[] iArr = {MIDPOINT_X - 43};
        int i = 0;
        while (i < iArr.length) {
            if (menuIndex == i) {
                labelOnImage.draw(g, iArr[i], HUD_LABEL_Y, 3);
            } else {
                labelOffImage.draw(g, iArr[i], HUD_LABEL_Y, 3);
            }
            ++i;
        }
        forgeWord.draw(g, iArr[0] - 3, HUD_LABEL_Y, 3);
        handleInput();
    }

    /**
     * Page 3: quest list 0 in a window of five rows, 20 pixels apart from y = 120, with the cursor
     * row's title scrolling and the other titles clipped to 60 pixels.
     */
    private void drawQuestList(Graphics g) {
        npcMenuBack.draw(g, MIDPOINT_X, 160, 3);
        int count;
        if ((count = QuestManager.getSelectedCount(0) - listScroll) > 5) {
            count = 5;
        }
        int row = 0;
        while (row < count) {
            int rowY = 120 + row * 20;
            int textY = rowY - 10;
            if (row == questListCursor - listScroll) {
                Game.drawScrollingText(g, QuestManager.getQuestTitle(row + listScroll, 0, 0), 83, textY, 60, 0, GameCanvas.measureFont, 16777215);
            } else {
                g.setClip(83, textY, 60, 15);
                g.drawString(QuestManager.getQuestTitle(row + listScroll, 0, 0), 83, textY, 20);
                SpriteImage.resetClip(g, 0, 0, 240, 320);
            }
            // The marker needs both status 3 on the quest record and progress 1 in list 0.
            if (QuestManager.quests[QuestManager.getQuestId(row + listScroll, 0)].status == 3 && QuestManager.getProgress(row + listScroll, 0) == 1) {
                g.drawString("\u5b8c", 151, textY, 17);
            }
            ++row;
        }
        drawCursor(g, 88, 120 + (questListCursor - listScroll) * 20, 0);
        if (keys.isKeyPressed(GameCanvas.confirmKeys)) {
            slotFrames[0] = 0;
            // Opens page 6 for the quest under the cursor; openMode builds its text from
            // questListCursor.
            openMode(6);
        } else if (keys.isKeyPressed(GameCanvas.upKeys)) {
            slotFrames[0] = 0;
            if (questListCursor > 0) {
                Game.pressFlags[0] = 0;
                --questListCursor;
                if (questListCursor - listScroll == 0 && questListCursor > 0) {
                    --listScroll;
                }
            }
        } else if (keys.isKeyPressed(GameCanvas.downKeys)) {
            slotFrames[0] = 0;
            if (questListCursor < QuestManager.getSelectedCount(0) - 1) {
                Game.pressFlags[0] = 0;
                ++questListCursor;
                // Scroll down at visible row 4 of 5 while entries remain below.
                if (questListCursor - listScroll == 4 && questListCursor < QuestManager.getSelectedCount(0) - 1) {
                    ++listScroll;
                }
            }
        } else if (keys.isKeyPressed(GameCanvas.backKeys)) {
            slotFrames[0] = 0;
            finished = true;
            questListCursor = 0;
            listScroll = 0;
            Game.pressFlags[0] = 0;
        }
    }

    /**
     * Draws a 24 by 24 animated cursor centred on (x, y), taking frame slotFrames[cursorSlot] from
     * a vertical strip where frame n starts 24 * n pixels down. Each call advances the frame up to
     * 3, where it holds, so setting it back to 0 replays the opening animation.
     */
    public final void drawCursor(Graphics g, int x, int y, int cursorSlot) {
        selectPanel.drawSub(g, x - 12, y - 12, 0, slotFrames[cursorSlot] * 24, 24, 24, 0);
        if (slotFrames[cursorSlot] < 3) {
            slotFrames[cursorSlot]++;
        }
        // also mark the slot an item is being moved from
        if (actionState[0] == 9) {
            int sourceX = sourceBag.originX + sourcePos % sourceBag.columns * LINE_HEIGHT;
            int row = sourcePos / sourceBag.columns - sourceBag.scrollOffset;
            int sourceY = sourceBag.originY + row * LINE_HEIGHT;
            if (row >= 0 && row < 3) {
                // The source mark uses frame 3, 72 pixels down, and is drawn only when its row is
                // among the three visible rows.
                selectPanel.drawSub(g, sourceX - 12, sourceY - 12, 0, 72, 24, 24, 0);
            }
        }
    }

    /**
     * Swaps the single item and count of two equipment slots given by index, keeping each slot's
     * occupied count right.
     */
    public final void transferSlot(int fromIndex, int toIndex) {
        swapItems(inventory.slots[fromIndex], 0, inventory.slots[toIndex], 0);
    }

    /**
     * Swaps item and count between two cells and corrects itemCount, the number of occupied cells,
     * in both boxes. delta is 1 when only the source is occupied, -1 when only the target is, and
     * 0 otherwise. Example: moving into an empty cell lowers from.itemCount by 1 and raises
     * to.itemCount by 1.
     */
    private static void swapItems(ItemBox from, int fromIndex, ItemBox to, int toIndex) {
        int delta = (from.items[fromIndex] == null ? 0 : 1) - (to.items[toIndex] == null ? 0 : 1);
        LootRoll tmpItem = from.items[fromIndex];
        short tmpCount = from.counts[fromIndex];
        from.items[fromIndex] = to.items[toIndex];
        from.counts[fromIndex] = to.counts[toIndex];
        from.itemCount -= delta;
        to.items[toIndex] = tmpItem;
        to.counts[toIndex] = tmpCount;
        to.itemCount += delta;
    }

    /**
     * Item in equipment slot index, or null for an empty slot. render reads slot 0 through
     * Game.player to choose the status bar action.
     */
    public final LootRoll getItemAt(int index) {
        return inventory.slots[index].items[0];
    }

    /**
     * Loads every image the pages and overlays draw; it must run before render, and releaseImages
     * drops the images again. menuWords holds 13 images, one per action id from 0 to 12 that
     * extraBytes may list. moneyDigits holds an eleventh image used as the count/capacity
     * separator.
     */
    public final void loadImages() {
        backgroundPanel = Game.loadSpriteDefault("panelbackground.png");
        backPanel = Game.loadSpriteDefault("panelback.png");
        propertyPanel = Game.loadSpriteDefault("panelproperty.png");
        equipPanel = Game.loadSpriteDefault("panelequip.png");
        facePanel = Game.loadSpriteDefault("panelface.png");
        labelOnImage = Game.loadSpriteDefault("panellabel0.png");
        labelOffImage = Game.loadSpriteDefault("panellabel1.png");
        lifeBarPanel = Game.loadSpriteDefault("panellifebar.png");
        moneyPanel = Game.loadSpriteDefault("panelmoney.png");
        questPanel = Game.loadSpriteDefault("panelquest.png");
        rectPanel = Game.loadSpriteDefault("panelrect.png");
        scrollBarPanel = Game.loadSpriteDefault("panelscrollbar.png");
        smithingPanel = Game.loadSpriteDefault("panelsmithing.png");
        statePanel = Game.loadSpriteDefault("panelstate.png");
        selectPanel = Game.loadSpriteDefault("panelselect.png");
        menuBack = Game.loadSpriteDefault("panelmenuback.png");
        menuSelect = Game.loadSpriteDefault("panelmenuselect.png");
        yesNoPanel = Game.loadSpriteDefault("panelyesno.png");
        countBack = Game.loadSpriteDefault("panelcountback.png");
        countArrow = Game.loadSpriteDefault("panelcountarrow.png");
        npcMenuBack = Game.loadSpriteDefault("panelnpcmenuback.png");
        bagWord = Game.loadSpriteDefault("wordbeibao.png");
        expWord = Game.loadSpriteDefault("wordjingyan.png");
        levelWord = Game.loadSpriteDefault("wordLV.png");
        questWord = Game.loadSpriteDefault("wordrenwu.png");
        hpWord = Game.loadSpriteDefault("wordshengming.png");
        statusWord = Game.loadSpriteDefault("wordzhuangtai.png");
        menuWords = new SpriteImage[13];
        int i = 0;
        while (i < menuWords.length) {
            menuWords[i] = Game.loadSpriteDefault(new StringBuffer().append("wordmenu").append(i).append(".png").toString());
            ++i;
        }
        labelShi = Game.loadSpriteDefault("wordshi.png");
        labelFou = Game.loadSpriteDefault("wordfou.png");
        starWord = Game.loadSpriteDefault("wordxingjian.png");
        refineWord = Game.loadSpriteDefault("wordjingjian.png");
        forgeWord = Game.loadSpriteDefault("wordduanzao.png");
        shopWord = Game.loadSpriteDefault("wordshangdian.png");
        storageWord = Game.loadSpriteDefault("wordcangku.png");
        talkWord = Game.loadSpriteDefault("wordjiaotan.png");
        repairAllWord = Game.loadSpriteDefault("wordquanbuxiuli.png");
        depotAddWord = Game.loadSpriteDefault("worddepotadd.png");
        saveWord = Game.loadSpriteDefault("wordsave.png");
        numDigits = new SpriteImage[10];
        i = 0;
        while (i < numDigits.length) {
            numDigits[i] = Game.loadSpriteDefault(new StringBuffer().append("panelnumy").append(i).append(".png").toString());
            ++i;
        }
        moneyDigits = new SpriteImage[11];
        i = 0;
        while (i < moneyDigits.length) {
            moneyDigits[i] = Game.loadSpriteDefault(new StringBuffer().append("panelnummoney").append(i).append(".png").toString());
            ++i;
        }
        playerInfoDigits = new SpriteImage[10];
        i = 0;
        while (i < playerInfoDigits.length) {
            playerInfoDigits[i] = Game.loadSpriteDefault(new StringBuffer().append("panelnumplayerinfo").append(i).append(".png").toString());
            ++i;
        }
        playerLvDigits = new SpriteImage[10];
        i = 0;
        while (i < playerLvDigits.length) {
            playerLvDigits[i] = Game.loadSpriteDefault(new StringBuffer().append("panelnumplayerlv").append(i).append(".png").toString());
            ++i;
        }
    }

    public final boolean isFinished() {
        return finished;
    }

    /**
     * Restores state in the exact order writeState writes it: bag kind and contents, the seven
     * equipment slots, storage capacity and contents, the expansion count, then quest state. Any
     * change to one of the two methods must be mirrored in the other.
     */
    public final void readState(DataInputStream stream) throws IOException {
        short readShort = stream.readShort();
        // Emptied first: insertAt refuses a smaller bag while the current one holds more items.
        bagSlots.resetSlots();
        // The saved kind is inserted at position 0, as resetGame does with its default kind, and
        // the box is emptied again before readFrom fills it.
        bagSlots.insertAt(new LootRoll(readShort), 0);
        bagSlots.resetSlots();
        bagSlots.slots[0].readFrom(stream);
        int i = 0;
        while (i < inventory.slots.length) {
            // Each equipment slot is sized to one cell before its contents are read.
            inventory.resizeSlot(1, i);
            ++i;
        }
        inventory.resetSlots();
        i = 0;
        while (i < inventory.slots.length) {
            inventory.slots[i].readFrom(stream);
            ++i;
        }
        storage.resetSlots();
        // Storage is resized to the saved capacity, which includes bought expansions, before its
        // contents are read.
        resizeStorage(stream.readShort(), 0);
        storage.slots[0].readFrom(stream);
        Game.storageExpansions = stream.readByte();
        dialogs.readState(stream);
    }

    /**
     * New-game state: default bag kind 177, storage of 10 cells, one starting item in each of the
     * seven equipment slots, and fresh quests. It runs the same reset steps as readState, so both
     * leave the boxes in the same shape.
     */
    public final void resetGame() {
        bagSlots.resetSlots();
        bagSlots.insertAt(new LootRoll(177), 0);
        bagSlots.resetSlots();
        int i = 0;
        while (i < inventory.slots.length) {
            inventory.resizeSlot(1, i);
            ++i;
        }
        inventory.resetSlots();
        storage.resetSlots();
        resizeStorage(10, 0);
        inventory.slots[0].addItem(new LootRoll(114));
        inventory.slots[1].addItem(new LootRoll(113));
        inventory.slots[2].addItem(new LootRoll(112));
        inventory.slots[3].addItem(new LootRoll(144));
        inventory.slots[4].addItem(new LootRoll(129));
        inventory.slots[5].addItem(new LootRoll(159));
        inventory.slots[6].addItem(new LootRoll(218));
        // Required level 1 for slots 0 to 5 and tierCap 7 for slots 0 to 2 are set on the owners
        // of the starting items.
        getItemAt(0).owner.requiredLevel = 1;
        getItemAt(1).owner.requiredLevel = 1;
        getItemAt(2).owner.requiredLevel = 1;
        getItemAt(0).owner.tierCap = 7;
        getItemAt(1).owner.tierCap = 7;
        getItemAt(2).owner.tierCap = 7;
        getItemAt(3).owner.requiredLevel = 1;
        getItemAt(4).owner.requiredLevel = 1;
        getItemAt(5).owner.requiredLevel = 1;
        dialogs.resetQuests();
    }

    /**
     * Per-frame entry point, in three steps. It runs the pending action once every actionState
     * entry listed for it in actionRequirements is set, then clears actionState. It reloads the
     * current box and item from mapSet, mapIndex and gridPos. It draws the page for mode and last
     * the overlay for overlayMode, so popups appear on top.
     */
    public final void render(Graphics g) {
        int ready;
        MenuPanel menuPanel = this;
        short action = menuPanel.actionState[0];
        // Example: action 8 requires entries 0 and 2, so a repair waits until the prompt fills
        // actionState[2]. Action 5 needs only its id and has no case below, so it is just cleared
        // while the details stay open.
        if (action != -1) {
            ready = 1;
            for (int k = 0; k < actionRequirements[action].length; k++) {
                if (menuPanel.actionState[actionRequirements[action][k]] == -1) {
                    ready = 0;
                    break;
                }
            }
        } else {
            ready = 0;
        }
        if (ready != 0) {
            switch (menuPanel.actionState[0]) {
                case 0: {
                    menuPanel.bag.useAt(menuPanel.gridPos);
                    break;
                }
                case 1: {
                    // Equipping swaps the bag cell with equipment slot actionState[1], so any
                    // previously equipped item returns to that bag cell. Hero stats are then
                    // recalculated, and the status bar action is set from the weapon in slot 0, or
                    // to 5 when slot 0 is empty.
                    if (CreatureStats.defaultJ >= menuPanel.selectedItem.owner.requiredLevel) {
                        swapItems(menuPanel.bag, menuPanel.gridPos, menuPanel.inventory.slots[menuPanel.actionState[1]], 0);
                        CreatureStats.recalcHeroStats(Game.hero);
                        if (Game.player.getItemAt(0) != null) {
                            Game.statusBar.setAction(Game.player.getItemAt(0).owner.weaponType);
                            Game.statusBar.frameIndex = 3;
                        } else {
                            Game.statusBar.setAction(5);
                            Game.statusBar.frameIndex = 3;
                        }
                        CreatureStats.afterEquip(menuPanel.selectedItem);
                        break;
                    }
                    menuPanel.showText(new StringBuffer().append("\u9700\u8981").append(menuPanel.selectedItem.owner.requiredLevel).append("\u7ea7\u624d\u80fd\u88c5\u5907").toString());
                    break;
                }
                case 2: {
                    // Only the left answer (1) carries out the forge. The cost and the kind-175
                    // items are taken first, then Game.randomRange(0, 99) is compared with
                    // levelRanges[level][2] and [3]. With 10 and 30, a roll under 10 destroys one
                    // of the item, under 40 fails, and otherwise upgrades. All three outcomes save
                    // the game.
                    if (menuPanel.actionState[2] == 1) {
                        CreatureStats.scaleBase -= Game.levelRanges[menuPanel.selectedItem.owner.level][0];
                        menuPanel.currentSlots.consume(175, Game.levelRanges[menuPanel.selectedItem.owner.level][1]);
                        int nextInt;
                        if ((nextInt = Game.randomRange(0, 99)) < Game.levelRanges[menuPanel.selectedItem.owner.level][2]) {
                            menuPanel.bag.consume(menuPanel.gridPos, 1);
                            menuPanel.showText("\u7269\u54c1\u635f\u574f");
                        } else if (nextInt < Game.levelRanges[menuPanel.selectedItem.owner.level][2] + Game.levelRanges[menuPanel.selectedItem.owner.level][3]) {
                            menuPanel.showText("\u953b\u9020\u5931\u8d25");
                        } else {
                            Game.upgradeWeapon(menuPanel.selectedItem);
                            menuPanel.showText("\u953b\u9020\u6210\u529f");
                        }
                        GameCanvas.saveGame();
                        break;
                    }
                    break;
                }
                case 3: {
                    if (menuPanel.actionState[2] == 1) {
                        // Buying is refused only when the bag has no free cell and the stacks of
                        // this kind have less room than the count.
                        if (!menuPanel.bagSlots.hasFreeSlot() && menuPanel.bagSlots.remainingCapacity(menuPanel.selectedItem.kind) < menuPanel.actionState[3]) {
                            menuPanel.showText("\u80cc\u5305\u680f\u4f4d\u4e0d\u8db3");
                            break;
                        }
                        menuPanel.bagSlots.insertMany(menuPanel.selectedItem, menuPanel.actionState[3]);
                        // Stock is taken from the shop box at the cursor, the price is count times
                        // unit price, and quest progress advances for the bought kind.
                        menuPanel.pendingSlots.slots[0].consume(menuPanel.gridPos, menuPanel.actionState[3]);
                        CreatureStats.scaleBase -= menuPanel.actionState[3] * menuPanel.selectedItem.count;
                        Game.player.dialogs.advanceProgress(menuPanel.selectedItem.kind);
                        break;
                    }
                    break;
                }
                case 4: {
                    if (menuPanel.actionState[2] == 1) {
                        // Selling pays a tenth of the total, divided after multiplying: 3 items at
                        // 55 give 165 / 10 = 16, not 3 * 5 = 15.
                        menuPanel.bag.consume(menuPanel.gridPos, menuPanel.actionState[3]);
                        CreatureStats.scaleBase += menuPanel.actionState[3] * menuPanel.selectedItem.count / 10;
                        break;
                    }
                    break;
                }
                case 6: {
                    if (menuPanel.actionState[2] == 1) {
                        // Discarding removes the whole stack at the cursor.
                        menuPanel.bag.consume(menuPanel.gridPos, menuPanel.bag.counts[menuPanel.gridPos]);
                        break;
                    }
                    break;
                }
                case 7: {
                    // Passes the item's kind and icon, along with the sub-menu choice, to
                    // Game.setExit.
                    Game.setExit(menuPanel.selectedItem.kind, (short) menuPanel.selectedItem.icon, menuPanel.actionState[1]);
                    break;
                }
                case 8: {
                    if (menuPanel.actionState[2] == 1) {
                        // Single repair costs the wear level that the prompt showed and checked,
                        // as repair-all does. Durability is then set to its maximum.
                        CreatureStats.scaleBase -= menuPanel.bag.getWearLevel(menuPanel.gridPos);
                        menuPanel.selectedItem.owner.durability = menuPanel.selectedItem.owner.maxDurability;
                        break;
                    }
                    break;
                }
                case 9: {
                    if (menuPanel.actionState[1] == 0) {
                        // stack the moved amount onto the target slot, capped at the item's maximum
                        ItemBox target = menuPanel.bag;
                        short targetPos = menuPanel.gridPos;
                        LootRoll moved = new LootRoll(menuPanel.sourceBag.items[menuPanel.sourcePos].kind);
                        short amount = menuPanel.actionState[3];
                        if (target.items[targetPos] == null) {
                            target.items[targetPos] = moved;
                            target.itemCount++;
                        }
                        if (moved.kind == target.items[targetPos].kind) {
                            target.counts[targetPos] += amount;
                            if (target.counts[targetPos] > target.items[targetPos].rarity) {
                                target.counts[targetPos] = target.items[targetPos].rarity;
                            }
                        }
                        // The source loses actionState[3] items, the amount worked out when the
                        // target was chosen.
                        menuPanel.sourceBag.consume(menuPanel.sourcePos, menuPanel.actionState[3]);
                        break;
                    } else {
                        // actionState[1] = 1 means the kinds differ, so the two cells are swapped
                        // whole.
                        swapItems(menuPanel.bag, menuPanel.gridPos, menuPanel.sourceBag, menuPanel.sourcePos);
                        break;
                    }
                }
                case 10: {
                    // Unequipping puts the item in the bag first, and it leaves the equipment slot
                    // only if that insert succeeded. Stats and the status bar action are then
                    // updated as for equipping.
                    if (menuPanel.bagSlots.insert(menuPanel.selectedItem)) {
                        menuPanel.bag.consume(menuPanel.gridPos, 1);
                        CreatureStats.recalcHeroStats(Game.hero);
                        if (Game.player.getItemAt(0) != null) {
                            Game.statusBar.setAction(Game.player.getItemAt(0).owner.weaponType);
                            Game.statusBar.frameIndex = 3;
                            break;
                        }
                        Game.statusBar.setAction(5);
                        Game.statusBar.frameIndex = 3;
                        break;
                    } else {
                        menuPanel.showText("\u80cc\u5305\u680f\u4f4d\u4e0d\u8db3");
                        break;
                    }
                }
                case 11: {
                    int slotsNeeded;
                    // Depositing offers the whole stack; a positive result from insertMany is the
                    // amount taken from the bag cell, and 0 shows a message with nothing moved.
                    if ((slotsNeeded = menuPanel.storage.insertMany(menuPanel.selectedItem, menuPanel.bag.counts[menuPanel.gridPos])) > 0) {
                        menuPanel.bag.consume(menuPanel.gridPos, slotsNeeded);
                        break;
                    } else {
                        menuPanel.showText("\u4ed3\u5e93\u680f\u4f4d\u4e0d\u8db3");
                        break;
                    }
                }
                case 12: {
                    int slotsNeeded;
                    // Withdrawing mirrors depositing, with the bag as target and the storage cell
                    // as source.
                    if ((slotsNeeded = menuPanel.bagSlots.insertMany(menuPanel.selectedItem, menuPanel.bag.counts[menuPanel.gridPos])) > 0) {
                        menuPanel.bag.consume(menuPanel.gridPos, slotsNeeded);
                        break;
                    } else {
                        menuPanel.showText("\u80cc\u5305\u680f\u4f4d\u4e0d\u8db3");
                        break;
                    }
                }
                case 13: {
                    if (menuPanel.actionState[2] == 1) {
                        // Charges the repairCost fixed when the prompt opened, then restores
                        // durability on every level-0 item in the bag and equipment, the same set
                        // that was priced.
                        CreatureStats.scaleBase -= menuPanel.repairCost;
                        for (int i = 0; i < menuPanel.bagSlots.slots.length; i++) {
                            if (menuPanel.bagSlots.slots[i] != null) {
                                for (int j = 0; j < menuPanel.bagSlots.slots[i].items.length; j++) {
                                    if (menuPanel.bagSlots.slots[i].items[j] != null && menuPanel.bagSlots.slots[i].items[j].level == 0) {
                                        menuPanel.bagSlots.slots[i].items[j].owner.durability = menuPanel.bagSlots.slots[i].items[j].owner.maxDurability;
                                    }
                                }
                            }
                        }
                        for (int i = 0; i < menuPanel.inventory.slots.length; i++) {
                            if (menuPanel.inventory.slots[i] != null) {
                                for (int j = 0; j < menuPanel.inventory.slots[i].items.length; j++) {
                                    if (menuPanel.inventory.slots[i].items[j] != null && menuPanel.inventory.slots[i].items[j].level == 0) {
                                        menuPanel.inventory.slots[i].items[j].owner.durability = menuPanel.inventory.slots[i].items[j].owner.maxDurability;
                                    }
                                }
                            }
                        }
                        menuPanel.showText("\u4fee\u7406\u5b8c\u6bd5");
                        break;
                    }
                    break;
                }
                case 14: {
                    if (menuPanel.actionState[2] == 1) {
                        // After the quest is removed, page 0 reopens with the quest tab focused,
                        // and openMode(0) starts questIndex at 0. When no quests remain,
                        // openMode(0) runs again, so focus returns to the tab row with the quest
                        // tab still selected.
                        menuPanel.dialogs.removeSelected(menuPanel.questIndex);
                        menuPanel.openMode(0);
                        menuPanel.confirmed = true;
                        menuPanel.menuIndex = 2;
                        if (menuPanel.questIndex >= QuestManager.getSelectedCount(1)) {
                            if (QuestManager.getSelectedCount(1) != 0) {
                                menuPanel.questIndex = (byte) (QuestManager.getSelectedCount(1) - 1);
                                break;
                            } else {
                                menuPanel.openMode(0);
                                menuPanel.menuIndex = 2;
                                break;
                            }
                        }
                    }
                    break;
                }
                case 15: {
                    if (menuPanel.actionState[2] == 1) {
                        // expansionTable[storageExpansions] holds [slots added, price].
                        // storageExpansions counts expansions bought so far and is incremented
                        // after use, so each purchase reads the next row.
                        CreatureStats.scaleBase -= Game.expansionTable[Game.storageExpansions][1];
                        // New capacity is the current storage capacity plus the row's cells; for
                        // example, 10 cells with a row of {5, 200} give 15 cells for 200.
                        int newSlots = Game.player.storage.slots[0].capacity + Game.expansionTable[Game.storageExpansions][0];
                        Game.player.resizeStorage(newSlots, 0);
                        Game.storageExpansions++;
                        menuPanel.showText("\u6269\u5145\u6210\u529f");
                        GameCanvas.saveGame();
                        break;
                    }
                    break;
                }
            }
            // Every ready action is cleared, including those that only showed a message, so the
            // next action starts from -1 entries.
            menuPanel.clearActions();
        }
        MenuPanel menuPanel2 = this;
        // The cursor's box and item are refreshed every frame, after any action has changed the
        // boxes.
        menuPanel2.currentSlots = menuPanel2.allSlots[menuPanel2.mapSet];
        menuPanel2.bag = menuPanel2.currentSlots.slots[menuPanel2.mapIndex];
        if (menuPanel2.gridPos > menuPanel2.bag.capacity) {
            menuPanel2.gridPos = 0;
        }
        menuPanel2.selectedItem = menuPanel2.bag.items[menuPanel2.gridPos];
        // Pages 3 and 5 skip the full background panel and draw their own npcMenuBack instead.
        if (menuPanel2.mode != 5 && menuPanel2.mode != 3) {
            menuPanel2.backgroundPanel.draw(g, MIDPOINT_X, 160, 3);
        }
        switch (menuPanel2.mode) {
            case 0: {
                drawMainMenu(g);
                break;
            }
            case 1: {
                drawSellMenu(g);
                break;
            }
            case 2: {
                drawSmithMenu(g);
                break;
            }
            case 3: {
                drawQuestList(g);
                break;
            }
            case 4: {
                drawStorageMenu(g);
                break;
            }
            case 5: {
                drawNpcMenu(g);
                break;
            }
            case 6: {
                menuPanel2 = this;
                Game.drawPanel(g, 35, 60, 1);
                g.setColor(0);
                // The left button shows one of two fixed labels, chosen by isReady, drawn in
                // colour 0 when usable and in 16711680 when not. isReady together with progress 1
                // allows completion; otherwise canComplete allows activation.
                if (QuestManager.isReady(menuPanel2.questListCursor)) {
                    if (QuestManager.getProgress(menuPanel2.questListCursor, 0) == 1) {
                        g.drawString("\u5b8c\u6210", 42, 262, 36);
                    } else {
                        g.setColor(16711680);
                        g.drawString("\u5b8c\u6210", 42, 262, 36);
                    }
                } else if (QuestManager.canComplete(menuPanel2.questListCursor)) {
                    g.drawString("\u9886\u53d6", 42, 262, 36);
                } else {
                    g.setColor(16711680);
                    g.drawString("\u9886\u53d6", 42, 262, 36);
                }
                g.setColor(0);
                g.drawString("\u8fd4\u56de", 198, 262, 40);
                menuPanel2.keys.canvas.drawScrollText(g, menuPanel2.questLines, 42, 68, 164, 0);
                // Every confirm path leaves the switch, so back is checked only on frames without
                // a confirm press.
                if (menuPanel2.keys.isKeyPressed(GameCanvas.confirmKeys)) {
                    if (QuestManager.isReady(menuPanel2.questListCursor)) {
                        if (QuestManager.getProgress(menuPanel2.questListCursor, 0) == 1) {
                            // gather the items the quest hands out (opcode 8) to check bag space first
                            int questId = QuestManager.getQuestId(menuPanel2.questListCursor, 0);
                            // collected holds one kind per unit, so an op with shortArgs {k, 3}
                            // adds k three times; needed is the trimmed copy passed to canFit.
                            int[] collected = new int[100];
                            int collectedCount = 0;
                            int canFit = 1;
                            for (int i = 0; i < QuestManager.quests[questId].enterOps.length; i++) {
                                if (QuestManager.quests[questId].enterOps[i].opcode == 8) {
                                    for (int j = 0; j < QuestManager.quests[questId].enterOps[i].shortArgs[1]; j++) {
                                        collected[collectedCount] = QuestManager.quests[questId].enterOps[i].shortArgs[0];
                                        collectedCount++;
                                    }
                                }
                            }
                            int[] needed = new int[collectedCount];
                            for (int i = 0; i < needed.length; i++) {
                                needed[i] = collected[i];
                            }
                            if (collectedCount > 0 && !menuPanel2.bagSlots.canFit(needed)) {
                                canFit = 0;
                            }
                            // When the items fit, the quest is deactivated, the dialog named by
                            // limits[1] is requested unless it is -1, and the menu closes;
                            // otherwise a message reports the lack of bag room.
                            if (canFit != 0) {
                                menuPanel2.dialogs.deactivate(menuPanel2.questListCursor);
                                short scriptId;
                                if ((scriptId = QuestManager.quests[QuestManager.getQuestId(menuPanel2.questListCursor, 0)].limits[1]) != -1) {
                                    Game.dialogRequested = true;
                                    Game.dialogName = new StringBuffer().append("dialog").append(scriptId).toString();
                                }
                                menuPanel2.finished = true;
                                break;
                            }
                            menuPanel2.showText("\u80cc\u5305\u7a7a\u95f4\u4e0d\u8db3");
                        }
                        break;
                    }
                    // Otherwise, if canComplete allows, the quest is activated, the optional
                    // dialog limits[0] is requested, and the menu closes; if not, confirm does
                    // nothing.
                    if (QuestManager.canComplete(menuPanel2.questListCursor)) {
                        menuPanel2.dialogs.activate(menuPanel2.questListCursor);
                        short scriptId;
                        if ((scriptId = QuestManager.quests[QuestManager.getQuestId(menuPanel2.questListCursor, 0)].limits[0]) != -1) {
                            Game.dialogRequested = true;
                            Game.dialogName = new StringBuffer().append("dialog").append(scriptId).toString();
                        }
                        menuPanel2.finished = true;
                    }
                    break;
                }
                if (menuPanel2.keys.isKeyPressed(GameCanvas.backKeys)) {
                    // Back returns to the quest list, and openMode(3) puts its cursor on the first
                    // quest.
                    menuPanel2.openMode(3);
                }
                break;
            }
            case 7: {
                menuPanel2 = this;
                Game.drawPanel(g, 35, 60, 1);
                g.setColor(0);
                g.drawString("\u653e\u5f03", 42, 262, 36);
                g.drawString("\u8fd4\u56de", 198, 262, 40);
                menuPanel2.keys.canvas.drawScrollText(g, menuPanel2.questLines, 42, 68, 164, 0);
                // Page 7 offers to abandon the quest. Confirm opens a prompt and sets action 14,
                // which render runs on a left answer. Back returns to page 0 with the quest tab
                // focused.
                if (menuPanel2.overlayMode == 0) {
                    if (menuPanel2.keys.isKeyPressed(GameCanvas.confirmKeys)) {
                        menuPanel2.showPrompt("\u771f\u7684\u653e\u5f03\u4efb\u52a1\u5417?");
                        menuPanel2.actionState[0] = 14;
                        break;
                    } else if (menuPanel2.keys.isKeyPressed(GameCanvas.backKeys)) {
                        menuPanel2.openMode(0);
                        menuPanel2.confirmed = true;
                        menuPanel2.menuIndex = 2;
                    }
                }
                break;
            }
        }
        switch (overlayMode) {
            case 1: {
                drawItemMenu(g);
                break;
            }
            case 2: {
                menuPanel = this;
                // Overlay 2: the equipment slot picker for level-0 items, drawn over slots 0 to 2
                // at their slotOffsets. Slot 1 sits above slot 2 and slot 0 is to their left, so
                // up leads to 1, down from 1 to 2, left to 0, and right from 0 to 2.
                menuPanel.drawCursor(g, 59 + slotOffsets[menuPanel.confirmCursor][0], 82 + slotOffsets[menuPanel.confirmCursor][1], 1);
                if (menuPanel.keys.isKeyPressed(GameCanvas.upKeys)) {
                    if (menuPanel.confirmCursor == 0 || menuPanel.confirmCursor == 2) {
                        menuPanel.confirmCursor = 1;
                        menuPanel.slotFrames[1] = 0;
                    }
                } else if (menuPanel.keys.isKeyPressed(GameCanvas.downKeys)) {
                    if (menuPanel.confirmCursor == 1) {
                        menuPanel.confirmCursor = 2;
                        menuPanel.slotFrames[1] = 0;
                    }
                } else if (menuPanel.keys.isKeyPressed(GameCanvas.leftKeys)) {
                    if (menuPanel.confirmCursor != 0) {
                        menuPanel.confirmCursor = 0;
                        menuPanel.slotFrames[1] = 0;
                    }
                } else if (menuPanel.keys.isKeyPressed(GameCanvas.rightKeys)) {
                    if (menuPanel.confirmCursor == 0) {
                        menuPanel.confirmCursor = 2;
                        menuPanel.slotFrames[1] = 0;
                    }
                } else if (menuPanel.keys.isKeyPressed(GameCanvas.confirmKeys)) {
                    // The chosen slot completes action 1; back returns to the item menu with the
                    // action id still set.
                    menuPanel.actionState[1] = menuPanel.confirmCursor;
                    menuPanel.confirmCursor = 0;
                    menuPanel.setMode(0);
                    menuPanel.slotFrames[1] = 0;
                } else if (menuPanel.keys.isKeyPressed(GameCanvas.backKeys)) {
                    menuPanel.confirmCursor = 0;
                    menuPanel.setMode(1);
                    menuPanel.slotFrames[1] = 0;
                }
                break;
            }
            case 3: {
                menuPanel = this;
                menuPanel.yesNoPanel.draw(g, MIDPOINT_X, 160, 3);
                // Overlay 3: the yes/no prompt. The cursor sits on the right label when
                // yesNoCursor is 0 and on the left one when it is 1. Confirm stores that value as
                // actionState[2], and only 1 lets the priced actions take effect.
                Game.drawScrollingText(g, menuPanel.prompt, 70, 143, 100, 1, GameCanvas.measureFont, 16777215);
                int choiceX;
                if (menuPanel.yesNoCursor == 0) {
                    choiceX = MIDPOINT_X + 38;
                } else {
                    choiceX = MIDPOINT_X - 37;
                }
                menuPanel.labelShi.draw(g, MIDPOINT_X - 37, CONFIRM_Y, 3);
                menuPanel.labelFou.draw(g, MIDPOINT_X + 38, CONFIRM_Y, 3);
                menuPanel.drawCursor(g, choiceX, CONFIRM_Y, 1);
                if (menuPanel.keys.isKeyPressed(GameCanvas.leftKeys)) {
                    // Left selects 1 and right selects 0; neither one wraps.
                    menuPanel.yesNoCursor = 1;
                    menuPanel.slotFrames[1] = 0;
                } else if (menuPanel.keys.isKeyPressed(GameCanvas.rightKeys)) {
                    menuPanel.yesNoCursor = 0;
                    menuPanel.slotFrames[1] = 0;
                } else if (menuPanel.keys.isKeyPressed(GameCanvas.confirmKeys)) {
                    menuPanel.actionState[2] = menuPanel.yesNoCursor;
                    menuPanel.yesNoCursor = 0;
                    menuPanel.slotFrames[1] = 0;
                    Game.pressFlags[1] = 0;
                    menuPanel.setMode(0);
                } else if (menuPanel.keys.isKeyPressed(GameCanvas.backKeys)) {
                    menuPanel.yesNoCursor = 0;
                    menuPanel.setMode(0);
                    // A confirm on the right choice still makes the action ready, and render then
                    // skips its effect because the answer is not 1 and clears it. Back clears it
                    // at once.
                    menuPanel.clearActions();
                    menuPanel.slotFrames[1] = 0;
                    Game.pressFlags[1] = 0;
                }
                break;
            }
            case 4: {
                menuPanel2 = this;
                int lineY = 60;
                Game.drawPanel(g, 35, 60, 1);
                g.setColor(0);
                lineY += 10;
                g.drawString(new StringBuffer().append(menuPanel2.selectedItem.label).append(":").toString(), 45, 70, 20);
                if (menuPanel2.selectedItem.owner != null) {
                    lineY += 20;
                    g.drawString(new StringBuffer().append("\u9700\u6c42\u7b49\u7ea7: ").append(menuPanel2.selectedItem.owner.requiredLevel).toString(), 45, 90, 20);
                }
                lineY += 20;
                if (menuPanel2.selectedItem.level == 0) {
                    Game.weaponSprite.setAction(menuPanel2.selectedItem.owner.weaponType);
                    Game.weaponSprite.frameIndex = 5;
                    Game.weaponSprite.setTransform((byte) 0);
                    Game.weaponSprite.draw(g, 135, lineY - 30);
                    if (menuPanel2.selectedItem.owner.skillA != -3) {
                        g.drawString(new StringBuffer().append("\u4e3b\u52a8\u6280: ").append(Game.getEffectName(menuPanel2.selectedItem.owner.skillA)).toString(), 45, lineY, 20);
                        Game.itemSprite.setAction(menuPanel2.selectedItem.owner.skillAIcon);
                        Game.itemSprite.draw(g, 195, lineY + 18);
                    } else {
                        g.drawString("\u4e3b\u52a8\u6280: ", 45, lineY, 20);
                        g.drawString("\u65e0", 115, lineY, 20);
                    }
                    lineY += 20;
                    if (menuPanel2.selectedItem.owner.skillB != -3) {
                        g.drawString(new StringBuffer().append("\u5fc5\u6740\u6280: ").append(Game.getEffectName(menuPanel2.selectedItem.owner.skillB)).toString(), 45, lineY, 20);
                        Game.itemSprite.setAction(menuPanel2.selectedItem.owner.skillBIcon);
                        Game.itemSprite.draw(g, 195, lineY + 18);
                    } else {
                        g.drawString("\u5fc5\u6740\u6280: ", 45, lineY, 20);
                        g.drawString("\u65e0", 115, lineY, 20);
                    }
                    lineY += 20;
                    if (menuPanel2.selectedItem.owner.passive != -3) {
                        g.drawString(new StringBuffer().append("\u88ab\u52a8\u6280: ").append(Game.getEffectName(menuPanel2.selectedItem.owner.passive)).toString(), 45, lineY, 20);
                        Game.itemSprite.setAction(menuPanel2.selectedItem.owner.passiveIcon);
                        Game.itemSprite.draw(g, 195, lineY + 18);
                    } else {
                        g.drawString("\u88ab\u52a8\u6280: ", 45, lineY, 20);
                        g.drawString("\u65e0", 115, lineY, 20);
                    }
                    lineY += 20;
                }
                // The value line shows count, the same field used as the unit price when buying.
                // The wrapped description then fills the height left down to y = 260.
                g.drawString(new StringBuffer().append("\u4ef7\u503c: ").append(menuPanel2.selectedItem.count).append(" \u91d1").toString(), 45, lineY, 20);
                lineY += 20;
                menuPanel2.keys.canvas.drawScrollText(g, menuPanel2.detailLines, 50, lineY, 260 - lineY, 0);
                // Only back closes the details; it unloads the weapon sprite group of the item's
                // owner and resets the text scroll.
                if (!menuPanel2.keys.isKeyPressed(GameCanvas.backKeys)) break;
                if (menuPanel2.selectedItem.owner != null) {
                    Game.weaponSprite.sprite.unloadGroup(menuPanel2.selectedItem.owner.weaponType);
                }
                menuPanel2.keys.canvas.scrollY = 0;
                menuPanel2.setMode(0);
                break;
            }
            case 5: {
                menuPanel = this;
                menuPanel.yesNoPanel.draw(g, MIDPOINT_X, 160, 3);
                Game.drawScrollingText(g, menuPanel.message, 70, 143, 100, 2, GameCanvas.measureFont, 16777215);
                // Overlay 5: a message that closes on any key after more than seven frames, so the
                // press that produced it cannot dismiss it at once. Closing also clears the
                // pending action.
                if (++menuPanel.messageTimer > 7 && menuPanel.keys.canvas.pressedKeys != 0) {
                    Game.pressFlags[2] = 0;
                    menuPanel.setMode(0);
                    menuPanel.messageTimer = 0;
                    menuPanel.clearActions();
                    break;
                }
                break;
            }
            case 6: {
                menuPanel = this;
                int x, y;
                // Overlay 6: the count picker, drawn 90 and 30 pixels from the current box's
                // origin.
                x = menuPanel.bag.originX + 90;
                y = menuPanel.bag.originY + 30;
                int bounce;
                // bounce runs 0, 1, 2, 3, 2, 1, 0 over seven frames, pushing the two arrows apart
                // and back.
                if ((bounce = Game.frameCount % 7) > 3) {
                    bounce = 6 - bounce;
                }
                menuPanel.countBack.draw(g, x, y, 3);
                menuPanel.countArrow.draw(g, x - 6, y - 25 - bounce, 20);
                menuPanel.countArrow.drawSub(g, x - 6, y - 14 + 25 + bounce, 0, 0, 12, 14, 3);
                Game.drawNumber(g, menuPanel.numDigits, menuPanel.countValue, x + 13, y - 8, false);
                // Down and up wrap within 1 to maxCount: down from 1 gives maxCount, and up from
                // maxCount gives 1.
                if (menuPanel.keys.isKeyPressed(GameCanvas.downKeys)) {
                    --menuPanel.countValue;
                    if (menuPanel.countValue < 1) {
                        menuPanel.countValue = menuPanel.maxCount;
                    }
                } else if (menuPanel.keys.isKeyPressed(GameCanvas.upKeys)) {
                    ++menuPanel.countValue;
                    if (menuPanel.countValue > menuPanel.maxCount) {
                        menuPanel.countValue = 1;
                    }
                } else if (menuPanel.keys.isKeyPressed(GameCanvas.confirmKeys)) {
                    // For a sell or a buy, the count still needs the price prompt's answer. For a
                    // move (action 9) it is the last missing entry, so closing the picker lets
                    // render run the move.
                    menuPanel.actionState[3] = (short) menuPanel.countValue;
                    menuPanel.countValue = 1;
                    if (menuPanel.actionState[0] == 4) {
                        // The sell price uses the same integer tenth as render, while the buy
                        // prompt shows the full total.
                        menuPanel.showPrompt(new StringBuffer().append("\u51fa\u552e\u4ef7\u683c").append(menuPanel.actionState[3] * menuPanel.selectedItem.count / 10).append("\u91d1").toString());
                    } else {
                        if (menuPanel.actionState[0] != 3) {
                            menuPanel.setMode(0);
                            break;
                        }
                        menuPanel.showPrompt(new StringBuffer().append("\u5171\u9700\u8981").append(menuPanel.actionState[3] * menuPanel.selectedItem.count).append("\u91d1").toString());
                    }
                } else if (menuPanel.keys.isKeyPressed(GameCanvas.backKeys)) {
                    menuPanel.countValue = 1;
                    menuPanel.setMode(0);
                    menuPanel.clearActions();
                }
                break;
            }
            case 7: {
                menuPanel = this;
                // Overlay 7: a two-entry sub-menu, placed and clamped like the item menu, with
                // entries 20 pixels apart.
                int x = cursorX - 3;
                int y = menuPanel.cursorY - 3;
                if (x + 44 > 240) {
                    x = 196;
                }
                if (y + 95 > 320) {
                    y = 225;
                }
                menuPanel.menuBack.draw(g, x, y, 20);
                menuPanel.starWord.draw(g, x + 22, y + 14, 3);
                menuPanel.refineWord.draw(g, x + 22, y + 14 + 20, 3);
                menuPanel.menuSelect.draw(g, x, y + 14 + menuPanel.subIndex * 20, 3);
                if (menuPanel.keys.isKeyPressed(GameCanvas.upKeys)) {
                    --menuPanel.subIndex;
                    if (menuPanel.subIndex < 0) {
                        menuPanel.subIndex = 1;
                    }
                } else if (menuPanel.keys.isKeyPressed(GameCanvas.downKeys)) {
                    ++menuPanel.subIndex;
                    if (menuPanel.subIndex > 1) {
                        menuPanel.subIndex = 0;
                    }
                } else if (menuPanel.keys.isKeyPressed(GameCanvas.confirmKeys)) {
                    // The chosen index becomes actionState[1], the last entry that action 7 needs.
                    menuPanel.setMode(0);
                    menuPanel.actionState[1] = menuPanel.subIndex;
                    menuPanel.subIndex = 0;
                } else if (menuPanel.keys.isKeyPressed(GameCanvas.backKeys)) {
                    menuPanel.setMode(0);
                    menuPanel.subIndex = 0;
                    menuPanel.clearActions();
                }
                break;
            }
        }
    }

    /**
     * Drops the references to every image loadImages creates; render must not run again until
     * loadImages has.
     */
    public final void releaseImages() {
        backgroundPanel = backPanel = propertyPanel = equipPanel = facePanel = labelOnImage = labelOffImage = lifeBarPanel = moneyPanel = questPanel = rectPanel = scrollBarPanel = smithingPanel = statePanel = selectPanel = menuBack = menuSelect = yesNoPanel = countBack = countArrow = npcMenuBack = bagWord = expWord = levelWord = questWord = hpWord = statusWord = null;
        menuWords = null;
        labelShi = labelFou = starWord = refineWord = forgeWord = shopWord = storageWord = talkWord = repairAllWord = depotAddWord = saveWord = null;
        numDigits = moneyDigits = playerInfoDigits = playerLvDigits = null;
    }

    /**
     * Marks all four action entries unset, ending any pending operation.
     */
    private void clearActions() {
        int i = 0;
        while (i < actionState.length) {
            actionState[i] = -1;
            ++i;
        }
    }

    /**
     * Writes bag kind, bag contents, each equipment slot, storage capacity and contents, the
     * expansion count and quest state; readState reads them back in the same order and with the
     * same types.
     */
    public final void writeState(DataOutputStream stream) throws IOException {
        stream.writeShort(bagSlots.slots[0].owner.kind);
        bagSlots.slots[0].writeTo(stream);
        int i = 0;
        while (i < inventory.slots.length) {
            inventory.slots[i].writeTo(stream);
            ++i;
        }
        stream.writeShort(storage.slots[0].capacity);
        storage.slots[0].writeTo(stream);
        stream.writeByte(Game.storageExpansions);
        QuestManager.writeState(stream);
    }

    /**
     * Opens overlay newMode, where 0 closes the overlay, and resets the cursor of the overlay
     * being opened. The details overlay builds its wrapped text here from selectedItem, which must
     * not be null.
     */
    private void setMode(int newMode) {
        overlayMode = (byte) newMode;
        // The popup is drawn after the page in the same frame; the key that opened or closed it
        // is used up here so that it does not act a second time.
        keys.clearKeys();
        switch (newMode) {
            case 1: {
                subCursor = 0;
                break;
            }
            case 2: {
                confirmCursor = 0;
                break;
            }
            case 3: {
                yesNoCursor = 0;
                Game.pressFlags[1] = 0;
                break;
            }
            case 4: {
                detailLines = Game.wrapText(new StringBuffer().append(selectedItem.name).append("\n").append(selectedItem.description).toString(), 146, GameCanvas.measureFont, true);
                return;
            }
            case 5: {
                Game.pressFlags[2] = 0;
                break;
            }
        }
    }

    /**
     * Switches to page newMode and resets the shared state: focus, cursor position, tab, menu
     * cursors, animations, pending action, list scroll and text scroll. Pages showing the bag also
     * set link 0 of the bag box: page 0 to equipment slot 4, page 1 to the shop box, page 4 to
     * storage, and page 2 to no box (-1).
     */
    public final void openMode(int newMode) {
        keys.clearKeys();
        confirmed = false;
        finished = false;
        overlayMode = 0;
        mapIndex = 0;
        mapSet = 0;
        gridPos = 0;
        menuIndex = 0;
        shopCursor = 0;
        messageTimer = 0;
        int i = 0;
        while (i < slotFrames.length) {
            slotFrames[i] = 0;
            ++i;
        }
        i = 0;
        while (i < actionState.length) {
            actionState[i] = -1;
            ++i;
        }
        Game.pressFlags[0] = 0;
        Game.pressFlags[1] = 0;
        Game.pressFlags[2] = 0;
        listScroll = 0;
        keys.canvas.scrollY = 0;
        mode = (byte) newMode;
        switch (newMode) {
            case 0: {
                questIndex = 0;
                bagSlots.slots[0].setKeyRow(new int[]{1, 4}, 0);
                break;
            }
            case 1: {
                bagSlots.slots[0].setKeyRow(new int[]{2, 0}, 0);
                break;
            }
            case 2: {
                bagSlots.slots[0].setKeyRow(new int[]{-1, -1}, 0);
                break;
            }
            case 3: {
                questListCursor = 0;
                break;
            }
            case 4: {
                bagSlots.slots[0].setKeyRow(new int[]{3, 0}, 0);
                break;
            }
            case 6: {
                // Pages 6 and 7 build the same text, from list 0 at questListCursor and from list
                // 1 at questIndex. It holds the title and description, a targets section when
                // getQuestLines is non-null and a rewards section when getQuestSteps is non-null.
                // An empty targets list gets a line naming values[1], and an empty rewards list
                // gets a fixed line. The text is wrapped to 156 pixels.
                String text = new StringBuffer().append("").append("\u4efb\u52a1\u540d:  ").append(QuestManager.getQuestTitle(questListCursor, 0, 0)).append("\n").toString();
                text = new StringBuffer().append(text).append("\u4efb\u52a1\u63cf\u8ff0:  \n").toString();
                text = new StringBuffer().append(text).append(QuestManager.getQuestName(questListCursor, 0)).append("\n").toString();
                String[] targets;
                if ((targets = QuestManager.getQuestLines(questListCursor, 0)) != null) {
                    text = new StringBuffer().append(text).append("\u4efb\u52a1\u76ee\u6807:  \n").toString();
                    for (int k = 0; k < targets.length; k++) {
                        text = new StringBuffer().append(text).append(targets[k]).append("\n").toString();
                    }
                    if (targets.length == 0) {
                        text = new StringBuffer().append(text).append("\u548c").append(QuestManager.getItemName(QuestManager.quests[QuestManager.getQuestId(questListCursor, 0)].values[1])).append("\u5bf9\u8bdd  \n").toString();
                    }
                }
                String[] questSteps;
                if ((questSteps = QuestManager.getQuestSteps(questListCursor, 0)) != null) {
                    text = new StringBuffer().append(text).append("\u4efb\u52a1\u5956\u52b1:  \n").toString();
                    for (int k = 0; k < questSteps.length; k++) {
                        text = new StringBuffer().append(text).append(questSteps[k]).append("\n").toString();
                    }
                    if (questSteps.length == 0) {
                        text = new StringBuffer().append(text).append("\u65e0  \n").toString();
                    }
                }
                questLines = Game.wrapText(text, 156, GameCanvas.measureFont, true);
                break;
            }
            case 7: {
                String text = new StringBuffer().append("").append("\u4efb\u52a1\u540d:  ").append(QuestManager.getQuestTitle(questIndex, 1, 0)).append("\n").toString();
                text = new StringBuffer().append(text).append("\u4efb\u52a1\u63cf\u8ff0:  \n").toString();
                text = new StringBuffer().append(text).append(QuestManager.getQuestName(questIndex, 1)).append("\n").toString();
                String[] targets;
                if ((targets = QuestManager.getQuestLines(questIndex, 1)) != null) {
                    text = new StringBuffer().append(text).append("\u4efb\u52a1\u76ee\u6807:  \n").toString();
                    for (int k = 0; k < targets.length; k++) {
                        text = new StringBuffer().append(text).append(targets[k]).append("\n").toString();
                    }
                    if (targets.length == 0) {
                        text = new StringBuffer().append(text).append("\u548c").append(QuestManager.getItemName(QuestManager.quests[QuestManager.getQuestId(questIndex, 1)].values[1])).append("\u5bf9\u8bdd  \n").toString();
                    }
                }
                String[] questSteps;
                if ((questSteps = QuestManager.getQuestSteps(questIndex, 1)) != null) {
                    text = new StringBuffer().append(text).append("\u4efb\u52a1\u5956\u52b1:  \n").toString();
                    for (int k = 0; k < questSteps.length; k++) {
                        text = new StringBuffer().append(text).append(questSteps[k]).append("\n").toString();
                    }
                    if (questSteps.length == 0) {
                        text = new StringBuffer().append(text).append("\u65e0  \n").toString();
                    }
                }
                questLines = Game.wrapText(text, 156, GameCanvas.measureFont, true);
                break;
            }
        }
    }

    /**
     * Resizes the single storage box to slotCount cells and again sets its link with direction
     * code 1 to the bag, as the constructor did.
     */
    private void resizeStorage(int slotCount, int slotIndex) {
        storage.resizeSlot(slotCount, 0);
        storage.slots[0].setKeyRow(new int[]{0, 0}, 1);
    }
}
