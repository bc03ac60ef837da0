/*
 * Runs the title menu and its sub-pages. loadForState(1) loads the menu art, checks for a save and
 * caches the wrapped help and info text. The inherited state chooses what paintContent does each
 * frame: 1 is the slot menu, 3 the sound toggle, 4 and 5 scrolling text pages, and 7 a resume
 * prompt. Menu input moves slot through a four-wide window over Game.slotGroups[0]. A confirm goes
 * through handleConfirm, which starts or loads a game, calls setMode for a sub-page or exits.
 * onLeave(-1) drops the menu images again.
 */
import javax.microedition.lcdui.Graphics;

public final class ArchiveScreen extends BaseScreen
{
    /**
     * Cursor position in the full slot list, not in the visible window; handleConfirm switches on
     * it, so position 0 starts a new game, 1 continues, 2 to 4 open pages through setMode and 5
     * quits.
     */
    byte slot = 0;

    /**
     * Prompt choice: 1 highlights the left label, labelShi, and confirming with it runs
     * handleConfirm; 0 highlights the right label and returns to the menu.
     */
    private byte yesNoChoice;

    /**
     * Sub-step of state 1: PHASE_MAIN takes slot input, 1 shows the yes/no prompt before a new
     * game, and 2 shows the no-save notice until any key is pressed.
     */
    private byte phase = PHASE_MAIN;
    private static final byte PHASE_MAIN = 0;

    /**
     * Result of the save lookup in loadForState; continue proceeds only when it is non-null.
     */
    byte[] saveData;

    /**
     * Frame 0 to 3 of the selection marker animation in the prompt; each prompt key resets it so
     * the animation replays.
     */
    private byte blinkFrame;

    public ArchiveScreen(GameCanvas canvas) {
		super(canvas);
        this.yesNoChoice = 0;
        this.blinkFrame = 0;
        this.saveData = null;
    }

    /**
     * Only action 1 does anything: it loads the menu images and resets the cursor, scroll window,
     * phase and prompt choice, so re-entering the menu always starts clean.
     */
    public final void loadForState(byte action) {
        switch (action) {
        case 1:
            this.canvas.overlayImage = Game.loadSprite("menu.png", 30);
            this.canvas.bannerImage = Game.loadSpriteDefault("door.png");
            Game.player.yesNoPanel = Game.loadSpriteDefault("panelyesno.png");
            Game.player.labelShi = Game.loadSpriteDefault("wordshi.png");
            Game.player.labelFou = Game.loadSpriteDefault("wordfou.png");
            Game.player.selectPanel = Game.loadSpriteDefault("panelselect.png");
            // A null result counts as no save: the cursor then starts on new game (slot 0),
            // otherwise on continue (slot 1).
            this.saveData = Game.saveRecord(true, null, "save");
            if (this.saveData == null) {
                this.slot = 0;
            } else {
                this.slot = 1;
            }
            Game.scrollIndex = 0;
            this.phase = PHASE_MAIN;
            this.yesNoChoice = 0;
            // Help and info text are wrapped to 131 pixels only once and kept on the canvas; a
            // null configText wraps as a single space, so infoLines is never null afterwards.
            if (this.canvas.helpLines == null) {
                this.canvas.helpLines = Game.wrapText(Game.getString(17), 131, this.canvas.font, true);
            }
            if (this.canvas.infoLines == null) {
                this.canvas.infoLines = Game.wrapText(this.canvas.configText == null ? " " : this.canvas.configText, 131, this.canvas.font, true);
            }
            break;
        }
    }

    /**
     * Slot 0 is reached only after the yes/no prompt and slot 1 only with a save, because
     * paintContent filters both cases before calling here.
     */
    private void handleConfirm() {
        switch (this.slot) {
        case 0:
            this.canvas.resetGame();
            this.canvas.scrollY = 0;
            Game.currentMap = 54;
            Game.music.rewind();
            this.canvas.switchScreen(this.canvas.gameScreen, (byte)1, (byte)-1);
            break;
        case 1:
            if (this.saveData != null) {
                // The game is reset before loading so that loaded values overwrite fresh ones, and
                // hero stats are recomputed from the loaded data before play starts.
                this.canvas.resetGame();
                GameCanvas.loadGame();
                CreatureStats.recalcHeroStats(Game.hero);
                Game.currentMap = 53;
                this.clearKeys();
                Game.music.rewind();
                this.canvas.switchScreen(this.canvas.gameScreen, (byte)1, (byte)-1);
            }
            break;
        case 2:
            setMode((byte)3);
            break;
        case 3:
            setMode((byte)4);
            break;
        case 4:
            setMode((byte)5);
            break;
        case 5:
            // The game thread is stopped before the MIDlet reports itself destroyed.
            this.canvas.stopThread();
            this.canvas.midlet.notifyDestroyed();
            break;
        }
    }

    /**
     * Only an interrupt during the menu switches to the resume prompt (state 7); other pages keep
     * their state.
     */
    public final void onInterrupt() {
        if (this.state == 1) {
            setMode((byte)7);
        }
    }

    /**
     * Leaving with -1 frees every menu image loaded in loadForState; any other value keeps them,
     * but garbage collection is requested either way.
     */
    public final void onLeave(byte newState) {
        switch (newState) {
        case -1:
            this.canvas.overlayImage = null;
            this.canvas.bannerImage = null;
            Game.player.yesNoPanel = null;
            Game.player.labelShi = null;
            Game.player.labelFou = null;
            Game.player.selectPanel = null;
        }
        System.gc();
    }

    /**
     * Music plays only in the menu state, and only when sound is on; every other state stops it
     * and rewinds it to the start.
     */
    public final void setMode(byte newState) {
        if (newState == 1) {
            if (Game.soundOn) {
                Game.music.play(true);
            }
        } else {
            Game.music.rewind();
        }
        this.state = newState;
        // Keys held when the mode changes are dropped so they do not act on the new page.
        this.clearKeys();
        switch (newState) {
        case 4:
        case 5:
            // The text pages always open scrolled to the top.
            this.canvas.scrollY = 0;
            break;
        }
    }

    /**
     * Input and drawing are combined: each frame handles the pressed keys for the current state,
     * then draws it.
     */
    public final void paintContent(Graphics gfx) {
        switch (this.state) {
        case 1: {
            int i;

            // Keys are handled only when some are pressed, and the clearKeys call below makes each
            // press act once.
            if ((super.canvas).pressedKeys != 0x00) {
                switch (phase) {
                case PHASE_MAIN:
                    // Slot 0 opens the prompt, slot 1 without a save opens the notice, and every
                    // other slot acts at once.
                    if (isKeyPressed(GameCanvas.confirmKeys)) {
                        if (slot == 0) {
                            phase = 1;
                        } else {
                            if (slot == 1) {
                                if (saveData == null) {
                                    phase = 2;
                                } else {
                                    handleConfirm();
                                }
                            } else {
                                handleConfirm();
                            }
                        }
                    } else if (isKeyPressed(GameCanvas.leftKeys)) {
                        // The window scrolls left only when the cursor is at its left edge.
                        // Example: slot 1, scrollIndex 1, gives 1 - 1 = 0, so scrollIndex becomes
                        // 0 and slot becomes 0.
                        if (slot > 0)  {
                            if (slot - Game.scrollIndex == 0 && Game.scrollIndex > 0) {
                                Game.scrollIndex--;
                            }
                            slot--;
                        }
                    } else if (isKeyPressed(GameCanvas.rightKeys)) {
                        if (slot < Game.slotGroups[0].length - 1) {
                            // The window scrolls when the cursor is on its fourth cell and more
                            // entries remain. Example: six entries, slot 3, scrollIndex 0: 3 - 0 =
                            // 3 and 0 < 2, so scrollIndex becomes 1 and slot becomes 4.
                            if (slot - Game.scrollIndex == 3 && Game.scrollIndex < Game.slotGroups[0].length - 4) {
                                Game.scrollIndex++;
                            }
                            slot++;
                        }
                    }
                    break;
                case 1:
                    if (isKeyPressed(GameCanvas.leftKeys)) {
                        blinkFrame = 0;
                        yesNoChoice = 1;
                    } else if (isKeyPressed(GameCanvas.rightKeys)) {
                        blinkFrame = 0;
                        yesNoChoice = 0;
                    } else if (isKeyPressed(GameCanvas.confirmKeys)) {
                        blinkFrame = 0;
                        // Choice 0, the default, leaves without starting a new game; only choice 1
                        // runs handleConfirm.
                        if (yesNoChoice == 0) {
                            phase = PHASE_MAIN;
                        } else {
                            handleConfirm();
                        }
                    } else if (isKeyPressed(GameCanvas.backKeys)) {
                        yesNoChoice = 0;
                        blinkFrame = 0;
                        phase = PHASE_MAIN;
                    }
                    break;
                case 2:
                    // The outer check already ensures a key, so any key closes the notice.
                    if ((super.canvas).pressedKeys != 0x00) {
                        phase = PHASE_MAIN;
                    }
                    break;
                }
                clearKeys();
            }

            canvas.overlayImage.draw(gfx, 120, 0, 17);

            for (i = 0x00; i < 4; i++) {
                int selected;

                // Image index 0 marks the cell under the cursor, and 1 marks the others.
                selected = i == slot - Game.scrollIndex ? 0x00 : 0x01;

                canvas.menuSelectImages[selected].draw(gfx, 56 + i * 33, 185, 20);
                // Each icon is a 22-pixel-wide column of the strip, picked by the slot group
                // value. Example: value 3 gives source x 66.
                canvas.menuSelectBackImages[selected].drawSub(gfx, 56 + i * 33 + 7, 195,
                                                                22 * Game.slotGroups[0x00][i + Game.scrollIndex], 0x00, 22, 78, 0x00);
            }

            // Back-and-forth offset for the scroll arrows
            i = Game.frameCount % 7;
            // frameCount % 7 runs 0 to 6 and is folded to 0,1,2,3,2,1,0, so the arrows move out by
            // up to 3 pixels and back.
            if (i > 3)
                i = 0x06 - i;

            // Scroll arrows
            if (Game.scrollIndex > 0) {
                // The left arrow appears only when entries are hidden on the left; it uses the
                // banner image's first 38x22 area with transform 2.
                canvas.bannerImage.drawSub(gfx, 20 - i, 222, 0x00, 0x00, 38, 22, 0x02);
            }

            // Right arrow while entries remain beyond the four visible ones.
            if (Game.scrollIndex < Game.slotGroups[0].length - 4) {
                canvas.bannerImage.draw(gfx, 190 + i, 222, 20);
            }

            if (phase == 1) {
                Game.player.yesNoPanel.draw(gfx, 120, 160, 3);

                gfx.setColor(0x00FFFFFF);
                gfx.drawString("清空存档？", 120, 145, 17);

                // i becomes the x of the highlighted label: 158 for choice 0 (labelFou) and 83 for
                // choice 1 (labelShi).
                i = yesNoChoice == 0 ? 75 + 83 : 83;

                // Buttons
                Game.player.labelShi.draw(gfx, 83, 170, 3);
                Game.player.labelFou.draw(gfx, 75 + 83, 170, 3);

                // The marker is a column of 24x24 frames; blinkFrame picks the row, so frame 2
                // starts at source y 48.
                Game.player.selectPanel.drawSub(gfx, i - 12, 160, 0x00,
                                                    blinkFrame * 24, 24, 24, 0x00);

                // The animation stops on frame 3 instead of looping.
                if (blinkFrame < 3)
                    blinkFrame++;
            } else {
                if (phase == 2) {
                    Game.player.yesNoPanel.draw(gfx, 120, 160, 3);

                    gfx.setColor(0x00FFFFFF);
                    gfx.drawString("无存档", 120, 145, 17);
                }
            }
            break;
        }
        case 3: {
            canvas.clearScreen(gfx);

            Game.drawPanel(gfx, 44, 59, 2);

            canvas.confirmImages[0x01].draw(gfx, 234, 318, 40);

            // Back returns at once; setMode(1) then clears the keys and restarts the music if
            // sound is on.
            if (isKeyPressed(GameCanvas.backKeys)) {
                setMode((byte)1);
                break;
            }
            // Left turns sound on and right turns it off; the music changes only when the menu
            // state is entered again.
            if (isKeyPressed(GameCanvas.leftKeys)) {
                Game.soundOn = true;
            } else if (isKeyPressed(GameCanvas.rightKeys)) {
                Game.soundOn = false;
            }

            clearKeys();

            canvas.menuSelectBackImages[0x00].drawSub(gfx, 110, 125, 44, 0x00, 22, 40, 0x00);

            int option;
            // The choice that matches the current setting gets image index 0, the highlighted
            // look, and the other gets index 1.
            option = Game.soundOn ? 0x00 : 0x01;
            canvas.menuSelectBackImages[option].drawSub(gfx, 73, 190, 44, 40, 22, 19, 0x00);

            option = Game.soundOn ? 0x01 : 0x00;
            canvas.menuSelectBackImages[option].drawSub(gfx, 145, 190, 44, 59, 22, 19, 0x00);
            break;
        }
        case 4:
        case 5: {
            canvas.clearScreen(gfx);

            Game.drawPanel(gfx, 44, 59, 2);

            String[] str;

            // State 5 shows the info text under the title strip at source x 88, and state 4 shows
            // the help text under the strip at 66.
            if (state == 5) {
                str = canvas.infoLines;
                canvas.menuSelectBackImages[0x00].drawSub(gfx, 23, 80, 88, 0x00, 22, 78, 0x00);
            } else {
                str = canvas.helpLines;
                canvas.menuSelectBackImages[0x00].drawSub(gfx, 23, 80, 66, 0x00, 22, 78, 0x00);
            }

            canvas.drawScrollText(gfx, str, 55, 70, 181, 0);

            // The clip is reset to the whole 240x320 screen before the corner button is drawn.
            SpriteImage.resetClip(gfx, 0, 0, 240, 320);

            canvas.confirmImages[0x01].draw(gfx, 234, 318, 40);

            if (isKeyPressed(GameCanvas.backKeys))
                setMode((byte)1);
            break;
        }
        case 7:
            GameCanvas.fillScreen(gfx, 0x00, null);

            Game.drawOutlinedText(gfx, "按5键继续", 120, 160, 0x11, 0x00FFFFFF, 0x000235E8);

            // The prompt stays until consumeKeyAndClear reports key code 5, and then the menu
            // resumes.
            if (consumeKeyAndClear((byte)5))
                setMode((byte)1);
            break;
        }

    }

}
