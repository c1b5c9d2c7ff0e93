// Filled by the levels work: the enemy animations that loadSpriteSets reads.
public class SpriteSet {
}
