/**
 * Adds tier, rank, power, defense and a zero-initialized bonus to SpriteAnimator.
 */
public abstract class ItemStats extends SpriteAnimator {
	byte tier;
	short rank;
	int power;
	int defense;
	int bonus = 0;
}
