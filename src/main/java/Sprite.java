import javax.microedition.lcdui.Graphics;

/**
 * One animated instance of a sprite set (a Font sheet): position, the animation it plays and the
 * tick it is on. The animation advances one tick each time the sprite is drawn (paint,
 * GameCanvas.drawSprites); on its last step it stops and is then done.
 */
class Sprite {

    // The sheet; null when its set was not loaded.
    Font data;
    // Position in 8.8 fixed point (pixel << 8).
    int posX;
    int posY;
    // The animation played and the game-loop ticks it has run (0 restarts it); the step shown
    // is the one those ticks have reached (GameCanvas.getSpriteFrame).
    int animation;
    int frame;
    // Kind, stage and active are set by the level code; the sprite itself does not read them.
    int kind;
    int stage;
    boolean active;

    Sprite(Font data) {
        this.data = data;
    }

    /** Starts animation a from its first step, unless a is already playing. */
    final void setAnimation(int a) {
        if (a != animation) {
            animation = a;
            frame = 0;
        }
    }

    // The steps (frame, ticks pairs) of the current animation, or null when the sheet has no
    // such animation.
    final byte[] steps() {
        if (data == null || animation < 0 || animation >= data.anims.length || data.anims[animation].length == 0) {
            return null;
        }
        return data.anims[animation];
    }

    // The ticks of all steps of the current animation.
    private int length(byte[] steps) {
        int ticks = 0;
        for (int i = 1; i < steps.length; i += 2) {
            ticks += steps[i] & 0xff;
        }
        return ticks;
    }

    /** True once the last step of the animation has shown its ticks (at once without animation). */
    final boolean isAnimationDone() {
        byte[] steps = steps();
        return steps == null || frame >= length(steps);
    }

    /** One tick of the animation; at the end of the last step it stays there. */
    final void step() {
        byte[] steps = steps();
        if (steps != null && frame < length(steps)) {
            frame++;
        }
    }

    /** The rectangle {left, top, right, bottom} of the frame shown, in 8.8 fixed point. */
    final int[] getBounds() {
        int f = GameCanvas.getSpriteFrame(this);
        if (f < 0) {
            return new int[] { posX, posY, posX, posY };
        }
        int left = posX + (data.getX(f, 0) << 8);
        int top = posY + (data.getY(f, 0) << 8);
        return new int[] { left, top, left + (data.getWidth(f) << 8), top + (data.frames[f * 5 + 2] << 8) };
    }

    /**
     * Screen position {x, y} of a level object's sprite, whose position is in map pixels: the map
     * is drawn moved by the camera and 14 pixels down (GameData.paintMap). The sets have one point
     * per frame, the anchor, so every point is the anchor.
     */
    final int[] getScreenPosition(int point) {
        return new int[] { (posX >> 8) - GameData.cameraX, (posY >> 8) - GameData.cameraY + 14 };
    }

    /** Draws the frame shown at (posX >> 8, posY >> 8), then advances the animation one tick. */
    final void paint(Graphics g) {
        int f = GameCanvas.getSpriteFrame(this);
        if (f >= 0) {
            data.drawFrame(g, f, posX >> 8, posY >> 8, data.palette);
        }
        step();
    }
}
