import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A loaded sprite set ("anim"): frames cut from one PNG sheet, the animations that step through
 * them, and one image row per palette page. A set whose frames are glyphs is a bitmap font
 * (GameCanvas.loadFont, buildGlyphMap) and draws text. The entry format is the one that
 * tools/MakePacks.java's sprites() and font() write.
 */
class Font {

    // Set by measure: the widest line and the height of all lines of the text.
    static int textWidth;
    static int textHeight;
    // Released by GameCanvas.unloadStep (steps 0 and 7); nothing in the game fills them.
    static Object glyphs;
    static Object atlas;

    // Five values per frame: x on the sheet, width, height, draw offset x, draw offset y.
    int[] frames;
    int frameCount;
    // Per animation: frame, ticks pairs, one pair per step.
    byte[][] anims;
    // metrics[0]: the line height, the height of the highest frame.
    byte[] metrics;
    Image sheet;
    // pageImages[page][frame]: the frame images of each palette page (every page shows the same
    // sheet). A page the game has freed (set to null) is cut again when it is next drawn.
    Image[][] pageImages;
    // The page that sprites of this set draw with (GameCanvas.setPalettePage).
    int palette;
    // Character code -> frame, -1 for a character without a glyph (GameCanvas.buildGlyphMap).
    short[] glyphMap;

    Font(byte[] entry, int pages) {
        int p = 0;
        frameCount = entry[p++] & 0xff;
        frames = new int[frameCount * 5];
        int x = 0;
        int maxHeight = 0;
        for (int f = 0; f < frameCount; f++) {
            int w = entry[p++] & 0xff;
            int h = entry[p++] & 0xff;
            frames[f * 5] = x;
            frames[f * 5 + 1] = w;
            frames[f * 5 + 2] = h;
            frames[f * 5 + 3] = entry[p++];
            frames[f * 5 + 4] = entry[p++];
            x += w;
            if (h > maxHeight) {
                maxHeight = h;
            }
        }
        anims = new byte[entry[p++] & 0xff][];
        for (int a = 0; a < anims.length; a++) {
            int n = (entry[p++] & 0xff) * 2;
            anims[a] = new byte[n];
            System.arraycopy(entry, p, anims[a], 0, n);
            p += n;
        }
        int len = (entry[p] & 0xff) | (entry[p + 1] & 0xff) << 8;
        p += 2;
        sheet = Image.createImage(entry, p, len);
        metrics = new byte[] { (byte) maxHeight };
        pageImages = new Image[pages][];
        Image[] row = cutFrames();
        for (int i = 0; i < pages; i++) {
            pageImages[i] = row;
        }
    }

    private Image[] cutFrames() {
        Image[] row = new Image[frameCount];
        for (int f = 0; f < frameCount; f++) {
            if (frames[f * 5 + 1] > 0 && frames[f * 5 + 2] > 0) {
                row[f] = Image.createImage(sheet, frames[f * 5], 0, frames[f * 5 + 1], frames[f * 5 + 2], 0);
            }
        }
        return row;
    }

    /** Draws frame f of page page with its anchor point at (x, y). A frame the set lacks draws nothing. */
    final void drawFrame(Graphics g, int f, int x, int y, int page) {
        if (f < 0 || f >= frameCount) {
            return;
        }
        if (pageImages[page] == null) {
            pageImages[page] = cutFrames();
        }
        Image image = pageImages[page][f];
        if (image != null) {
            g.drawImage(image, x + frames[f * 5 + 3], y + frames[f * 5 + 4], Graphics.TOP | Graphics.LEFT);
        }
    }

    /** X offset of point i of frame f: the frame's draw offset (the sets have one point per frame). */
    final int getX(int f, int i) {
        return frames[f * 5 + 3];
    }

    /** Y offset of point i of frame f: the frame's draw offset. */
    final int getY(int f, int i) {
        return frames[f * 5 + 4];
    }

    final int getWidth(int f) {
        return frames[f * 5 + 1];
    }

    /** The height of the base glyph, frame 0 (the space of a font). */
    final int getBaseHeight() {
        return frames[2];
    }

    /**
     * Puts the draw offset of every frame at (x, y) from the anchor point; a w or h other than -1
     * also sets the frames' size. The page images are cut again on the next draw.
     */
    final void reposition(int x, int y, int w, int h) {
        for (int f = 0; f < frameCount; f++) {
            frames[f * 5 + 3] = x;
            frames[f * 5 + 4] = y;
            if (w != -1) {
                frames[f * 5 + 1] = w;
            }
            if (h != -1) {
                frames[f * 5 + 2] = h;
            }
        }
        for (int i = 0; i < pageImages.length; i++) {
            pageImages[i] = null;
        }
    }

    // The glyph of character c, or -1.
    private int glyph(char c) {
        return c < glyphMap.length ? glyphMap[c] : -1;
    }

    /** Width of s from index from up to to (no '\n' in between); bold glyphs are one pixel wider. */
    final int lineWidth(String s, int from, int to, boolean bold) {
        int space = glyphMap[' '] < 0 ? 0 : frames[glyphMap[' '] * 5 + 1];
        int w = 0;
        for (int i = from; i < to; i++) {
            int f = glyph(s.charAt(i));
            w += f < 0 ? space : frames[f * 5 + 1] + (bold ? 1 : 0);
        }
        return w;
    }

    /** Sets textWidth to the widest line of s and textHeight to the height of all its lines. */
    final void measure(String s) {
        int lines = 0;
        int width = 0;
        int start = 0;
        while (true) {
            int end = s.indexOf('\n', start);
            if (end < 0) {
                end = s.length();
            }
            int w = lineWidth(s, start, end, false);
            if (w > width) {
                width = w;
            }
            lines++;
            if (end == s.length()) {
                break;
            }
            start = end + 1;
        }
        textWidth = width;
        textHeight = lines * (metrics[0] & 0xff);
    }

    /** Draws text s (lines split at '\n') at (x, y) with a Graphics anchor, in page palette. */
    final void drawString(Graphics g, String s, int x, int y, int anchor, int palette) {
        drawLines(g, s, x, y, anchor, palette, false, 0);
    }

    /** drawString with bold glyphs (each drawn twice, one pixel apart) when bold is set. */
    final void drawText(Graphics g, String s, int x, int y, int anchor, int palette, boolean bold) {
        drawLines(g, s, x, y, anchor, palette, bold, 0);
    }

    /** drawString for wrapped text, with spacing extra pixels between the lines. */
    final void drawWrappedString(Graphics g, String s, int x, int y, int anchor, int palette, int spacing) {
        drawLines(g, s, x, y, anchor, palette, false, spacing);
    }

    private void drawLines(Graphics g, String s, int x, int y, int anchor, int palette, boolean bold, int spacing) {
        int lineHeight = metrics[0] & 0xff;
        int lines = 1;
        for (int i = s.indexOf('\n'); i >= 0; i = s.indexOf('\n', i + 1)) {
            lines++;
        }
        int height = lines * lineHeight + (lines - 1) * spacing;
        int top = y;
        if ((anchor & Graphics.VCENTER) != 0) {
            top = y - height / 2;
        } else if ((anchor & (Graphics.BOTTOM | Graphics.BASELINE)) != 0) {
            top = y - height;
        }
        int space = glyphMap[' '] < 0 ? 0 : frames[glyphMap[' '] * 5 + 1];
        int start = 0;
        while (true) {
            int end = s.indexOf('\n', start);
            if (end < 0) {
                end = s.length();
            }
            int left = x;
            if ((anchor & Graphics.HCENTER) != 0) {
                left = x - lineWidth(s, start, end, bold) / 2;
            } else if ((anchor & Graphics.RIGHT) != 0) {
                left = x - lineWidth(s, start, end, bold);
            }
            for (int i = start; i < end; i++) {
                int f = glyph(s.charAt(i));
                if (f < 0) {
                    left += space;
                } else {
                    drawFrame(g, f, left, top, palette);
                    if (bold) {
                        drawFrame(g, f, left + 1, top, palette);
                        left++;
                    }
                    left += frames[f * 5 + 1];
                }
            }
            if (end == s.length()) {
                break;
            }
            start = end + 1;
            top += lineHeight + spacing;
        }
    }
}
