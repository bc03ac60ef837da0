/*
 * Map objects placed from level data: talking NPCs, scene exits, boxes and icons, all selected by
 * a type code kept in rank. The constructor picks, per type, the dialogue ids, the args, the
 * sprite sheet and the starting action held in stateId. Each frame draw paints the sprite, adds a
 * talk or exit prompt where its state asks for one, overlays the shared Game.bubble when
 * bubbleTimer is positive, and then advances the animation.
 */
import javax.microedition.lcdui.Graphics;

public final class SceneGate extends ItemStats {

    /**
     * Three dialogue ids per NPC type; exits, boxes and icons leave this null.
     */
    short[] dialogIds;
    /**
     * For NPC types a fixed list; for exits, boxes and icons the params array itself, whose
     * element 0 selects the variant.
     */
    int[] args;
    byte bubbleTimer = 0;   
    /**
     * Action index passed to setAction at the end of each case.
     */
    int stateId;            
    short dialogId;
    /**
     * When set, draw prints the "按确认对话" (press confirm to talk) prompt 70 pixels above the NPC.
     */
    boolean confirmPending = false;

    public SceneGate(int posX, int posY, short type, int[] params) {
        // The type goes into rank before the switch so draw can branch on the same value later.
        this.rank = type;
        this.posX = posX;
        this.posY = posY;
        switch (this.rank) {
            case 10: 
                this.dialogIds = new short[]{0, 1, 2};
                this.args = new int[]{0, 2}; 
                this.stateId = 0; 
                this.setSprite(Game.npcSprite); 
                this.setAction(this.stateId);
                break;
            case 11: 
            // Kind 222 shares kind 11's dialogue ids, sprite and action, and paint also gives it the
            // shorter bubble offset.
            case 222: 
                this.dialogIds = new short[]{3, 4, 5};
                this.args = new int[]{0}; 
                this.stateId = 1; 
                this.setSprite(Game.npcSheet2); 
                this.setAction(this.stateId);
                break;
            case 12: 
                this.dialogIds = new short[]{15, 16, 17};
                this.args = new int[]{0}; 
                this.stateId = 5; 
                this.setSprite(Game.npcSprite); 
                this.setAction(this.stateId);
                break;
            case 13: 
                this.dialogIds = new short[]{18, 19, 20};
                this.args = new int[]{0}; 
                this.stateId = 13; 
                this.setSprite(Game.npcSheet2); 
                this.setAction(this.stateId);
                break;
            case 14: 
                this.dialogIds = new short[]{6, 7, 8};
                this.args = new int[]{0, 5, 6}; 
                this.stateId = 2; 
                this.setSprite(Game.npcSprite); 
                this.setAction(this.stateId);
                break;
            case 15: 
                this.dialogIds = new short[]{9, 10, 11};
                this.args = new int[]{0}; 
                this.stateId = 3; 
                this.setSprite(Game.npcSprite); 
                this.setAction(this.stateId);
                break;
            case 16: 
                this.dialogIds = new short[]{0, 1, 2}; 
                this.args = new int[]{};
                this.stateId = 4; 
                // Type 16 draws from an enemy sheet with action 1, so its stateId 4 is not the
                // action shown.
                this.setSprite(Game.enemySheets[16]); 
                this.setAction(1);
                break;
            case 17: 
                this.dialogIds = new short[]{21, 22, 23}; 
                this.args = new int[]{0, 3, 4}; 
                this.stateId = 7; 
                this.setSprite(Game.npcSprite); 
                this.setAction(this.stateId);
                break;
            case 18: 
                this.dialogIds = new short[]{24, 25, 26}; 
                this.args = new int[]{0, 7}; 
                this.stateId = 8; 
                this.setSprite(Game.npcSprite); 
                this.setAction(this.stateId);
                break;
            case 19: 
                // Scene exit: the facing depends on the current map and the exit kind
                this.args = params; 
                this.stateId = 0; 
                // The exit kind in args[0] maps to an action per map group, for example kind 0
                // gives action 3 on map 1 but action 2 on map 10; kinds not listed keep action 0.
                switch (Game.currentMap) {
                    case 1: 
                    case 14: 
                    case 16: 
                    case 39: 
                        switch (this.args[0]) {
                            case 0: 
                                this.stateId = 3;
                                break;
                            case 1: 
                                this.stateId = 2;
                        }                   
                        break;
                    case 10: 
                    case 11: 
                    case 26: 
                    case 27: 
                    case 28: 
                    case 42: 
                        switch (this.args[0]) {
                            case 0: 
                                this.stateId = 2;
                                break;
                            case 1: 
                                this.stateId = 3;
                        }
                        break;
                    // On map 53 only kind 5 changes the action, to 1.
                    case 53:
                        switch (this.args[0]) {
                            case 5:
                                this.stateId = 1;
                                break;
                        }   
                        break;
                    default: 
                        // Other maps give action 1 for kinds 1 and 3 and leave every other kind at
                        // 0.
                        switch (this.args[0]) {
                            case 1:
                                this.stateId = 1;
                                break;
                            case 3:
                                this.stateId = 1;
                                break;
                        }
                        break;
                }
                this.setSprite(Game.gateSprite); 
                this.setAction(this.stateId);
                break;
            case 51: 
                this.args = params;
                // A box shows the action named directly by args[0].
                this.stateId = this.args[0];  
                this.setSprite(Game.xboxSheet); 
                this.setAction(this.stateId);
                break;
            case 50: 
                this.args = params;
                // Example: args[0] 150 gives action 50; above 203 the offset becomes 80, so 210
                // gives 130, while 219 and 220 map to 124 and 96.
                this.stateId = this.args[0] - 100;  
                if (this.args[0] > 203) {
                    if (this.args[0] == 219) {
                        this.stateId = 124;
                    } else if (this.args[0] == 220) {
                        this.stateId = 96;
                    } else {
                        this.stateId = this.args[0] - 80;
                    }
                }
                this.setSprite(Game.iconSprite); 
                this.setAction(this.stateId);
            // Type 50 has no break and falls into default, which only breaks.
            default: 
                break;
        }
    }

    /**
     * Draws at the own screen position and steps the action; a dying gate (state -1) is stepped by
     * its owner instead.
     */
    public final void draw(Graphics g) {
        int x = this.getScreenX();
        int y = this.getScreenY();
        switch (this.rank) {
            case 10: 
            case 11: 
            case 12: 
            case 13: 
            case 14: 
            case 15: 
            case 16: 
            case 17: 
            case 18: 
            case 222: 
                this.draw(g, x, y);
                if (this.confirmPending) {
                    Game.drawOutlinedText(g, "按确认对话", x, y - 70, 17, 16777215, 144872);
                }
                break;
            case 19: 
                // An exit of kind 2 is never drawn, and no exit is drawn while Game.overlayState
                // is nonzero, so their prompts are hidden too.
                if (this.args[0] == 2 || Game.overlayState != 0) {break;}
                this.draw(g, x, y);
                // The prompt comes from the shared Game.exitInfo, not from this gate, and sits at
                // the fixed point (120, 160); kind 0 says return to the previous scene, 1 enter
                // the next, 3 return to 酆都城.
                if (Game.exitInfo[0] == 1) {
                    switch (Game.exitInfo[1]) {
                        case 0: 
                            Game.drawOutlinedText(g, "按确认返回上个场景!", 120, 160, 17, 16777215, 144872);
                            break;
                        case 1: 
                            Game.drawOutlinedText(g, "按确认进入下个场景!", 120, 160, 17, 16777215, 144872);
                            break;
                        case 3: 
                            Game.drawOutlinedText(g, "按确认返回酆都城!", 120, 160, 17, 16777215, 144872);
                            break;
                    }
                }
                break;
            default: 
                this.draw(g, x, y);
        }
        if (this.bubbleTimer > 0) {
            // Game.bubble is shared by every gate, so each one sets its animation and frame before
            // drawing; the frame cycles through 0..7 with the global frame count.
            Game.bubble.animation = this.bubbleTimer;
            Game.bubble.frameIndex = Game.frameCount % 8;
            int bubbleOffset = 80;
            if (this.rank == 11 || this.rank == 222) {
                bubbleOffset = 53;
            }
            Game.bubble.draw(g, x, y - bubbleOffset);
        }
        if (this.state != -1) {
            this.nextFrame();
        }
    }
}
