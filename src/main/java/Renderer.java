import javax.microedition.lcdui.Graphics;

/**
 * The last step of every frame (GameCanvas.drawFrame): the state code leaves the clip at
 * whatever area it drew last, so the frame ends with the whole 132x176 screen as the clip.
 */
class Renderer {

    static final void render(Graphics g) {
        g.setClip(0, 0, 132, 176);
    }
}
