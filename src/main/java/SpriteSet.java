/**
 * The animation of one enemy kind, as loadSpriteSets reads it from /e.ac or /ebosstree.ac: the
 * sprite slot of its sheet and, for each enemyFrame, {x, y, width, height} of the region of the
 * sheet and {dx, dy}, where the region is drawn from the enemy's enemyX, enemyY.
 */
public class SpriteSet {
    public int sheet;
    public int[][] frames;
}
