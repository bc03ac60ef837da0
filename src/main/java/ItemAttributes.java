/**
 * Attribute record of one piece of equipment (LootRoll.owner); every field except label and kind
 * is filled in by initByType. The fields from grade to weight are saved by ItemBox in this order.
 */
public final class ItemAttributes {

    short kind;
    /** Quality 0..3, an index into Game.palette. */
    byte grade;
    int durability;
    int maxDurability;
    /** Hero level needed to equip. */
    int requiredLevel;
    /** Extra attribute text. */
    String extra;
    /** Active skill (-3 = none), its durability cost, cooldown {remaining, full} and icon. */
    byte skillA;
    int costA;
    int[] mainCooldown;
    int skillAIcon;
    /** Finishing skill (-3 = none), its cost, the charge it needs, cooldown and icon. */
    byte skillB;
    int costB;
    int minCharge;
    int[] subCooldown;
    int skillBIcon;
    /** Passive skill (-3 = none). */
    byte passive;
    int hpBonus;
    int mpBonus;
    int defense;
    int magicDefense;
    int speed;
    int crit;
    int accuracy;
    int dodge;
    int power;
    int agility;
    int attack;
    int intellect;
    int vitality;
    /** Forge level, the +N of the name (at most 5). */
    int level;
    int luck;
    int magicAttack;
    int hitStun;
    int knockback;
    int launch;
    int stunResist;
    int knockbackResist;
    int launchResist;
    int tierCap;
    /** Not saved: set from the kind by initByType. */
    int passiveIcon;
    /** Weapon kind: the group of the weapon and weapon-wheel sheets. */
    int weaponType;
    String label;

    /**
     * Every field starts at its none or zero value so that initByType only has to set what the
     * kind uses.
     */
    public ItemAttributes(short kind) {
        // label is set before initByType so that call sees a non-null string.
        this.label = "";
        this.kind = kind;
        // -3 marks "no skill"; all three are set before initByType, which runs last and may
        // replace them for kinds that carry a skill.
        this.skillA = -3;
        this.skillB = -3;
        this.passive = -3;
        this.extra = "";
        // Runs after kind is set, since the record is filled in from the kind.
        CreatureStats.initByType(this);
    }
}
