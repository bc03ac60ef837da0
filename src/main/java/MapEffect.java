/*
 * Short-lived popups over the map, mostly numbers: the constructor fixes a world position by kind
 * in fixed point with seven fractional bits, and draw either runs a blast animation or prints a
 * number, mapping the position to the screen through the camera, HUD and shake offsets.
 */
import javax.microedition.lcdui.Graphics;

public final class MapEffect {

    byte kind;
    int worldX;
    int worldY;
    int velX;
    int velY;
    byte frameTick;
    byte active;
    private int imageIndex;
    byte lifeFrames;
    String text; 
    public MapEffect(byte kind, int x, int y, int imageIndex, String text) {
        this.velX = 0;
        this.velY = 0;
        this.active = 0;
        this.lifeFrames = 6;
        this.frameTick = 0;
        this.text = null;
        this.kind = kind;
        this.imageIndex = imageIndex;
        this.worldX = x;
        this.worldY = y;
        switch (this.kind) {
            case 8: 
            case 9: 
                // Kinds 8, 9, 7 and 2 ignore the given position and start toFixed(40) above the
                // hero; kind 3 keeps the position as given.
                this.worldX = Game.hero.posX;
                this.worldY = Game.hero.posY - Game.toFixed(40);
                this.text = text;
                break;
            case 0: 
            case 1: 
                this.velX = Game.toFixed(Game.randomRange(-5, 5));
                this.velY = Game.toFixed(Game.randomRange(-5, -1));
                this.worldY -= Game.toFixed(15);
                break;
            case 4: 
            case 6: 
                this.worldX = Game.toFixed(10);
                this.worldY = 40960 - Game.toFixed(70);
                this.lifeFrames = 15;
                this.text = text;
                break;
            case 5: 
            case 11: 
                // 15360 >> 7 = 120 and 20480 >> 7 = 160, so these kinds sit at world point (120,
                // 160), still shifted by the camera like any other effect.
                this.worldX = 15360;
                this.worldY = 20480;
                this.lifeFrames = 15;
                this.text = text;
                break;
            case 7: 
                this.worldX = Game.hero.posX;
                this.worldY = Game.hero.posY - Game.toFixed(40);
                this.lifeFrames = 25;
                break;
            case 10: 
                // model is assigned here although declared below: its null initializer runs before
                // the constructor body, so this assignment stands.
                this.model = new SpriteAnimator();
                this.model.setSprite(Game.blastSheets[4]);
                break;
            case 2: 
                this.worldX = Game.hero.posX;
                this.worldY = Game.hero.posY - Game.toFixed(40);
                break;
            case 3: 
        }
        this.active = 1;
    }

    SpriteAnimator model = null;  

    public final void draw(Graphics g, SpriteImage[] images) {
        switch (this.kind) {
            case 10: 
                this.model.draw(g, this.getScreenX(), this.getScreenY());
                break;
            default: 
                Game.drawNumber(g, images, this.imageIndex, this.getScreenX() - 20, this.getScreenY(), true);
                // Kind 2 adds images[10] to the left of the number, which is itself drawn 20
                // pixels left of the effect.
                if (this.kind == 2) { 
                    images[10].draw(g, this.getScreenX() - 22, this.getScreenY(), 24);
                }   
        }
    }

    public final int getScreenX() {
        return (this.worldX >> 7) - Game.cameraX;
    }

    public final int getScreenY() {
        return (this.worldY >> 7) - Game.cameraY + Game.hudOffset + Game.shakeOffsetY;
    }
}
