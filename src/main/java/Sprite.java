import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An image of which one region is drawn: the whole image until setRegion picks another.
 */
public class Sprite {
    // When true the canvas stays out of full-screen mode.
    public static boolean skipFullScreen;

    private Image image;
    private int regionX;
    private int regionY;
    private int regionWidth;
    private int regionHeight;
    private boolean flipped;

    // A resource that cannot be read throws, so the caller's slot stays null.
    public Sprite(String path) {
        try {
            image = Image.createImage(path);
        } catch (IOException e) {
            throw new RuntimeException("cannot load " + path);
        }
        regionWidth = image.getWidth();
        regionHeight = image.getHeight();
    }

    public void setRegion(int x, int y, int width, int height) {
        regionX = x;
        regionY = y;
        regionWidth = width;
        regionHeight = height;
    }

    // rect is {x, y, width, height}.
    public void setRegion(int[] rect) {
        setRegion(rect[0], rect[1], rect[2], rect[3]);
    }

    // Mirrors the next draw only.
    public void flip() {
        flipped = true;
    }

    // The width of the region that draw paints.
    public int width() {
        return regionWidth;
    }

    // Draws the region with its top-left corner at x, y.
    public void draw(Graphics g, int x, int y) {
        int transform = javax.microedition.lcdui.game.Sprite.TRANS_NONE;
        if (flipped) {
            transform = javax.microedition.lcdui.game.Sprite.TRANS_MIRROR;
            flipped = false;
        }
        g.drawRegion(image, regionX, regionY, regionWidth, regionHeight, transform, x, y,
                Graphics.TOP | Graphics.LEFT);
    }
}
