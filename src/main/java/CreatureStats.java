/**
 * The hero's progression (saved by GameCanvas.saveGame), the story flags, and the tables that
 * fill creatures, item attribute records and items by their kind. Static only.
 */
public final class CreatureStats {
    /** Money. */
    static int scaleBase = 0;
    /** Current experience. */
    static int baseArmor = 0;
    /** Experience needed for the next level. */
    static int rollCeiling = 100;
    /** Hero level. */
    static int defaultJ = 1;
    /** Base attributes: A strength, B vitality, C defence, D agility. */
    static int baseA = 15;
    static int baseB = 39;
    static int baseC = 9;
    static int baseD = 6;
    /** Story and drop flags, indexed by NPC type (10-18) and item id (100-222). */
    static boolean[] flags = new boolean[223];

    /**
     * Enemy kinds 20-34 by kind - 20: hp per level, attack, defence, walk speed (1/8 px),
     * exp factor (1/10), half width, half height, death blast, enemy sheet.
     */
    private static final byte[][] ENEMY = {
        {10, 12, 2, 12, 10, 12, 22, 0, 0},   // 20
        {11, 13, 2, 14, 10, 12, 22, 0, 10},  // 21
        {8, 12, 1, 12, 10, 12, 14, 1, 2},    // 22 flies
        {8, 13, 1, 14, 10, 12, 14, 1, 3},    // 23 flies
        {14, 15, 3, 10, 13, 18, 28, 2, 4},   // 24 shoots
        {12, 16, 3, 16, 12, 12, 24, 0, 7},   // 25
        {16, 16, 4, 12, 14, 18, 28, 0, 13},  // 26
        {14, 15, 3, 10, 13, 18, 28, 3, 4},   // 27 shoots
        {11, 14, 2, 16, 11, 12, 22, 0, 8},   // 28
        {16, 17, 4, 12, 14, 18, 28, 0, 9},   // 29
        {10, 13, 2, 14, 10, 12, 22, 0, 1},   // 30
        {13, 15, 3, 12, 13, 12, 24, 3, 11},  // 31 shoots
        {18, 16, 5, 10, 15, 18, 28, 0, 12},  // 32
        {14, 15, 3, 10, 13, 18, 28, 3, 4},   // 33 shoots
        {15, 16, 3, 12, 14, 12, 24, 2, 14},  // 34 shoots
    };

    private CreatureStats() {
    }

    /**
     * Fills a creature's stats from its type and level (Creature.spawnIndex). The hero (99) takes
     * its stats from the base attributes and the equipment.
     */
    static void initByType(Creature c) {
        // Levels below 1 count as 1, so level-scaled stats never drop to zero or below.
        int lv = c.spawnIndex < 1 ? 1 : c.spawnIndex;
        c.talkFlags = new boolean[] {false};
        c.acceleration = Game.toFixed(1);
        c.jumpForce = 10;
        c.halfWidth = 12;
        c.halfHeight = 24;
        c.attackAccuracy = 750 + lv * 4;
        c.attackCrit = 30;
        c.evasion = lv * 2;
        c.stunTime = 3;
        c.hitLimit = 0;
        c.homeRadius = 60;
        c.rangeX = 160;
        c.rangeY = 72;
        c.attackPushX = 3;
        c.attackPushY = 6;
        c.attackStagger = 2;
        switch (c.type) {
            case 99:
            case 98:
                c.sprite = Game.playerSheet;
                c.halfWidth = 10;
                c.jumpForce = 12;
                if (c.type == 99) {
                    c.stats = new byte[] {0, 0};
                    // recalcHeroStats sets maxHp, attack and power, so hp can only be filled after
                    // it. The early return skips the common tail below.
                    recalcHeroStats(c);
                    c.hp = c.maxHp;
                    return;
                }
                // The hero's shadow copies the hero at its level.
                c.maxHp = baseB * 20;
                c.attackPower = baseA + 20 + lv * 2;
                c.armor = baseC + lv;
                c.speed = Game.toFixed(4);
                c.poise = 6;
                c.experience = 40 + lv * 12;
                c.deathEffect = 4;
                c.attackAccuracy = 850;
                c.attackCrit = 60;
                break;
            case 97:
                // The partner in combat form: strong enough to stay alive at its side.
                lv = defaultJ;
                c.sprite = Game.npcSheet2;
                c.maxHp = 200 + lv * 12;
                c.attackPower = 20 + lv * 4;
                c.armor = 8 + lv * 2;
                c.speed = Game.toFixed(4);
                c.halfWidth = 10;
                break;
            case 90:
            case 91:
            case 92:
                // Bosses: 90 flies and summons, 91 flies and fires fans, 92 fights on foot.
                c.sprite = Game.enemySheets[c.type - 75];
                c.frozen = c.type != 92;
                // A level-10 boss has 450 hp, attack 34 and armor 12, and gives 150 exp.
                c.maxHp = lv * 45;
                c.attackPower = 14 + lv * 2;
                c.armor = 2 + lv;
                c.speed = Game.toFixed(c.type == 92 ? 3 : 2);
                c.halfWidth = 20;
                c.halfHeight = 32;
                c.poise = 8;
                c.stunTime = 1;
                c.resistX = 3;
                c.resistY = 4;
                c.experience = lv * 15;
                c.deathEffect = 4;
                c.rangeX = 400;
                c.rangeY = 200;
                c.attackPushX = 5;
                c.attackPushY = 8;
                break;
            default:
                // Types outside 20-34 would index past ENEMY, so they drop to the weak default
                // below.
                if (c.type >= 20 && c.type <= 34) {
                    byte[] e = ENEMY[c.type - 20];
                    c.sprite = Game.enemySheets[e[8]];
                    c.frozen = c.type == 22 || c.type == 23;
                    // Worked example, kind 20 at level 3: hp 10 * 7 = 70, attack 12 + 12 + 4 = 28,
                    // armor 2 + 6 = 8, exp (5 + 9) * 10 / 10 = 14.
                    c.maxHp = e[0] * (lv + 4);
                    c.attackPower = e[1] + lv * 4 + 4;
                    c.armor = e[2] + lv * 2;
                    // The speed column is in eighths, so after the shift a value of 12 gives one
                    // and a half pixels.
                    c.speed = Game.toFixed(e[3]) >> 3;
                    // Multiplying before dividing by 10 keeps the fraction: factor 13 at level 1
                    // gives 8 * 13 / 10 = 10.
                    c.experience = (5 + lv * 3) * e[4] / 10;
                    c.halfWidth = e[5];
                    c.halfHeight = e[6];
                    c.deathEffect = e[7];
                    // Only the kinds with half width 18 get poise 2; the narrower ones get none.
                    c.poise = e[5] > 12 ? 2 : 0;
                } else {
                    // Type 97 through the three-argument constructor and unknown kinds: a weak
                    // walker that gives nothing.
                    c.maxHp = 30;
                    c.attackPower = 5;
                    c.speed = Game.toFixed(2);
                }
                break;
        }
        // These lines run for every type except the hero: power starts equal to attack, hp starts
        // full, and the wander radius equals homeRadius.
        c.power = c.attackPower;
        c.hp = c.maxHp;
        c.wanderRadius = c.homeRadius;
    }

    /** Which equipment slot group an item id belongs to (LootRoll.level); 5+ are not worn. */
    private static int category(int k) {
        // Ranges: ids below 115 and id 221 are weapons (0), 115-129 give 2, 130-144 give 1,
        // 145-159 give 3, 205-220 give 4, and anything else gives 8. Id 220 falls in group 4, not
        // with the weapons.
        if (k < 115 || k == 221) {
            return 0;
        }
        if (k < 130) {
            return 2;
        }
        if (k < 145) {
            return 1;
        }
        if (k < 160) {
            return 3;
        }
        if (k >= 205 && k <= 220) {
            return 4;
        }
        return 8;
    }

    /** Tier 0..14 of a piece of equipment inside its category. */
    private static int tier(int k) {
        // Ids 220 and above are tier 14, ids 205-219 count up from 0, and the rest run in blocks
        // of 15 from 100, so 131 is tier 1.
        if (k >= 220) {
            return 14;
        }
        if (k >= 205) {
            return k - 205;
        }
        return (k - 100) % 15;
    }

    /** Active skills by weapon tier; -3 is none. */
    private static final byte[] SKILL_A = {-3, 26, 33, 10, 27, 29, 35, 26, 37, 33, 36, 34, 38, 10, 37};
    private static final byte[] SKILL_B = {28, 29, 34, 36, 37, 38, 35};
    private static final byte[] PASSIVE = {-5, -4, -6, -7};

    /** Fills an item attribute record (equipment) from its kind. */
    static void initByType(ItemAttributes d) {
        int k = d.kind;
        int t = tier(k);
        // The level needed rises 3.5 per tier, rounded down: tier 3 needs 11 and tier 14 needs 50.
        // Grade is tier / 4, so 0-3, and ids 220 and above are forced to 3.
        d.requiredLevel = 1 + t * 7 / 2;
        d.grade = (byte) (k >= 220 ? 3 : t >> 2);
        d.tierCap = 5;
        d.mainCooldown = new int[] {0, 0};
        d.subCooldown = new int[] {0, 0};
        switch (category(k)) {
            case 0:
                d.weaponType = t % 5;
                d.attack = 10 + t * 8;
                d.maxDurability = 100 + t * 20;
                d.crit = 1 + t / 2;
                d.hitStun = 2 + t / 4;
                d.knockback = 3 + t / 5;
                d.launch = 6 + t / 5;
                // SKILL_A has one entry per tier 0-14; tier 0 gets -3, which means no skill.
                d.skillA = SKILL_A[t];
                if (t >= 3) {
                    // SKILL_B wraps by tier modulo 7, so tier 9 uses index 2, skill 34.
                    d.skillB = SKILL_B[t % SKILL_B.length];
                }
                if (t >= 5) {
                    // PASSIVE wraps modulo 4, so tier 5 gets -4 and tier 6 gets -6.
                    d.passive = PASSIVE[t % PASSIVE.length];
                }
                // Only id 221 gets here, since 220 is in group 4. Its tier is 14, so these values
                // replace the tier-14 ones.
                if (k >= 220) {
                    // The prologue reward: a strong blade at level 1.
                    d.requiredLevel = 1;
                    d.attack = 60;
                    d.skillA = 35;
                    d.skillB = 37;
                    d.passive = -4;
                }
                d.costA = 5 + t / 2;
                d.costB = 10 + t;
                d.mainCooldown[1] = 60;
                d.subCooldown[1] = 150;
                d.minCharge = 2;
                // Skill icons are 150 plus the skill id. Passives are negative, so 150 - passive
                // is used instead: -4 gives 154.
                d.skillAIcon = 150 + d.skillA;
                d.skillBIcon = 150 + d.skillB;
                d.passiveIcon = 150 - d.passive;
                if (d.passive != -3) {
                    d.extra = Game.getEffectName(d.passive);
                }
                break;
            case 2:
                d.defense = 5 + t * 4;
                d.hpBonus = t * 10;
                break;
            case 1:
                d.defense = 2 + t * 2;
                d.accuracy = t * 5;
                d.crit = t / 3;
                break;
            case 3:
                d.defense = 1 + t;
                d.speed = t / 3;
                d.dodge = 10 + t * 5;
                break;
            default:
                // Id 220 is tier 14 here and would need level 50; this makes it usable from level
                // 1. At tier 14 this case gives luck 150, crit 8, hp 70 and attack 28.
                if (k == 220) {
                    d.requiredLevel = 1;
                }
                d.luck = 10 + t * 10;
                d.crit = 1 + t / 2;
                d.hpBonus = t * 5;
                d.attack = t * 2;
                break;
        }
        d.durability = d.maxDurability;
    }

    /** Price, effect value and text of the items that are not equipment. */
    private static void fillOther(LootRoll item, int k) {
        int price = 10;
        int stack = 99;
        String text = "\u4efb\u52a1\u7269\u54c1";
        // Defaults for any id not matched below: group 8, hidden, price 10, stack 99.
        item.level = 8;
        item.visible = false;
        if (k >= 160 && k <= 168) {
            // Ids 160-168 form three groups of three, and n picks the small, medium or large item
            // in a group. So id 164 restores 80 and costs 60.
            int n = (k - 160) % 3;
            item.level = 5;
            item.visible = true;
            stack = 20;
            if (k < 163) {
                item.amount = n == 0 ? 50 : n == 1 ? 150 : 400;
                price = n == 0 ? 20 : n == 1 ? 80 : 250;
                text = "\u6062\u590d\u751f\u547d +" + item.amount;
            } else if (k < 166) {
                item.amount = n == 0 ? 30 : n == 1 ? 80 : 200;
                price = n == 0 ? 15 : n == 1 ? 60 : 200;
                text = "\u6062\u590d\u6b66\u5668\u8010\u4e45 +" + item.amount;
            } else {
                item.amount = n == 0 ? 30 : n == 1 ? 60 : 100;
                price = n == 0 ? 100 : n == 1 ? 300 : 800;
                text = "\u6062\u590d" + item.amount + "%\u751f\u547d\u5e76\u4fee\u597d\u6b66\u5668";
            }
        } else {
            switch (k) {
                case 169:
                    stack = 10;
                    price = 500;
                    text = "\u6b7b\u4ea1\u65f6\u81ea\u52a8\u590d\u6d3b";
                    break;
                case 170:
                case 171:
                case 172:
                case 173:
                    stack = 20;
                    price = k == 173 ? 1000 : k == 170 ? 100 : k == 172 ? 80 : 50;
                    text = k == 173 ? "\u80fd\u6253\u5f00\u6240\u6709\u5b9d\u7bb1" : "\u7528\u6765\u6253\u5f00\u5b9d\u7bb1";
                    break;
                case 174:
                    item.level = 6;
                    item.visible = true;
                    stack = 1;
                    price = 300;
                    text = "\u56de\u5230\u9146\u90fd\u57ce";
                    break;
                case 175:
                case 198:
                    price = k == 175 ? 200 : 20;
                    text = "\u5f3a\u5316\u6b66\u5668\u7684\u6750\u6599";
                    break;
                case 176:
                case 181:
                case 182:
                    price = k == 176 ? 10 : k == 181 ? 50 : 200;
                    text = "\u4ef7\u503c " + price;
                    break;
                case 177:
                case 178:
                case 179:
                case 180:
                    item.level = 6;
                    stack = 1;
                    // Bag capacities run 15, 20, 25 and 30 for ids 177 to 180.
                    item.total = 15 + (k - 177) * 5;
                    price = k == 177 ? 100 : k == 178 ? 500 : k == 179 ? 1500 : 3000;
                    text = "\u80cc\u5305\u5bb9\u91cf " + item.total + " \u683c";
                    break;
                case 183:
                case 184:
                case 185:
                case 186:
                    item.level = 5;
                    stack = 1;
                    price = k == 184 ? 2000 : k == 185 ? 800 : k == 183 ? 300 : 100;
                    text = k == 184 ? "\u9700\u8981\u4e07\u80fd\u94a5\u5319\u6253\u5f00" : "\u9700\u8981\u94a5\u5319\u6253\u5f00";
                    break;
                case 201:
                    price = 1000;
                    break;
                default:
                    break;
            }
        }
        // For these items, count holds the price and rarity holds the stack size; a byte is enough
        // since the largest stack is 99.
        item.count = price;
        item.rarity = (byte) stack;
        item.detail = text;
    }

    private static void stat(StringBuffer sb, String name, int v) {
        // Zero values are left out, and a comma goes only between entries.
        if (v != 0) {
            sb.append(sb.length() > 0 ? "," : "").append(name).append(" +").append(v);
        }
    }

    /** Fills an item from its kind: name, texts, icon, price, category, stack size, attributes. */
    static void fillItem(LootRoll item) {
        int k = item.kind;
        item.name = Game.getItemName(item.kind);
        item.label = item.name;
        // Icon groups of the item icon sheet: id - 100 up to 203, id - 80 above; 219 and 220 are
        // drawn with other groups (the same mapping as a pick-up, SceneGate type 50).
        item.icon = k <= 203 ? k - 100 : k == 219 ? 124 : k == 220 ? 96 : k - 80;
        item.weight = (short) item.icon;
        int cat = category(k);
        if (cat < 5) {
            int t = tier(k);
            item.owner = new ItemAttributes(item.kind);
            ItemAttributes d = item.owner;
            // For equipment, level holds the slot group 0-4. fillOther uses 5, 6 and 8 for
            // everything else, so level alone tells worn items from carried ones.
            item.level = (byte) cat;
            item.rarity = 1;
            item.visible = false;
            // The price grows with the square of the tier: tier 0 costs 60, tier 3 costs 900 and
            // tier 14 costs 13220.
            item.count = 60 + t * t * 60 + t * 100;
            if (cat == 0) {
                item.detail = "\u653b\u51fb +" + d.attack + ",\u8010\u4e45\uff1a" + d.maxDurability + ",\u66b4\u51fb +" + d.crit
                        + ",\u653b\u51fb\u786c\u76f4 +" + d.hitStun + ",\u653b\u51fb\u51fb\u9000 +" + d.knockback
                        + ",\u653b\u51fb\u6d6e\u7a7a +" + d.launch + ",\u9644\u52a0\u5c5e\u6027\uff1a" + d.extra;
            } else {
                StringBuffer sb = new StringBuffer();
                stat(sb, "\u9632\u5fa1", d.defense);
                stat(sb, "\u751f\u547d", d.hpBonus);
                stat(sb, "\u653b\u51fb", d.attack);
                stat(sb, "\u547d\u4e2d", d.accuracy);
                stat(sb, "\u66b4\u51fb", d.crit);
                stat(sb, "\u95ea\u907f", d.dodge);
                stat(sb, "\u901f\u5ea6", d.speed);
                stat(sb, "\u5e78\u8fd0", d.luck);
                sb.append(sb.length() > 0 ? "," : "").append("\u9700\u8981\u7b49\u7ea7 ").append(d.requiredLevel);
                item.detail = sb.toString();
            }
        } else {
            fillOther(item, k);
        }
        // stackable: the shop buys it back; not the story items.
        item.stackable = k < 187 || k == 198 || k == 201 || k > 203 && k < 220;
        item.description = item.name + item.detail;
    }

    /**
     * Recomputes the hero's stats from the base attributes, the worn equipment (weapon slot 0 and
     * slots 3-6) and the running buffs; also the exp needed for the next level.
     */
    static void recalcHeroStats(Creature hero) {
        if (hero == null) {
            return;
        }
        // Exp needed for the next level: level 1 needs 100, and level 3 needs 100 + 120 + 20 =
        // 240.
        int lv = defaultJ - 1;
        rollCeiling = 100 + lv * 60 + lv * lv * 5;
        int atk = baseA;
        int def = baseC;
        // With the starting attributes these give hp 156, accuracy 830, evasion 18 and crit 42.
        int hp = baseB * 4;
        int acc = 800 + baseD * 5;
        int eva = baseD * 3;
        int crit = 30 + baseD * 2;
        int luck = 0;
        int spd = 0;
        for (int i = 0; i < 7; i++) {
            // Slots 1 and 2 are skipped. worn returns null for any slot the inventory lacks.
            LootRoll item = i == 1 || i == 2 ? null : worn(i);
            if (item == null || item.owner == null) {
                continue;
            }
            ItemAttributes d = item.owner;
            atk += d.attack;
            def += d.defense;
            hp += d.hpBonus;
            acc += d.accuracy;
            eva += d.dodge;
            // Item crit counts ten times over, so crit 3 adds 30.
            crit += d.crit * 10;
            luck += d.luck;
            spd += d.speed;
            if (d.passive == -5) {
                // Passive 凌波: lighter feet.
                eva += 100;
                spd += 4;
            }
        }
        // Poise is reset on every recalculation, so status kind 2 holds it at 100 only while that
        // effect runs.
        hero.poise = 0;
        for (int i = 0; Game.statusEffects != null && i < Game.statusEffects.length; i++) {
            if (Game.statusEffects[i] == null || Game.statusEffects[i].active == 2) {
                continue;
            }
            switch (Game.statusEffects[i].kind) {
                case 1:
                    // Effects compound in list order: kind 1 then kind 4 turn defence 20 into 30,
                    // then 37.
                    def += def >> 1;
                    break;
                case 2:
                    hero.poise = 100;
                    break;
                case 3:
                    atk += atk >> 1;
                    break;
                case 4:
                    def += def >> 2;
                    break;
                case 5:
                    // Kind 5 adds a fifth, rounded down, so attack 42 becomes 50.
                    atk += atk / 5;
                    break;
            }
        }
        hero.attackPower = atk;
        hero.power = atk;
        hero.armor = def;
        hero.maxHp = hp;
        hero.attackAccuracy = acc;
        hero.evasion = eva;
        hero.attackCrit = crit;
        hero.luck = luck;
        // Each point of item speed adds 16 on top of Game.toFixed(7).
        hero.speed = Game.toFixed(7) + (spd << 4);
        // hp is only cut down to the new maximum, never raised.
        if (hero.hp > hero.maxHp) {
            hero.hp = hero.maxHp;
        }
    }

    /** Equipment slot i (0 weapon in hand, 3-6 worn), or null while the slots are not set up. */
    static LootRoll worn(int i) {
        if (Game.player == null || Game.player.inventory == null || i >= Game.player.inventory.slots.length) {
            return null;
        }
        ItemBox box = Game.player.inventory.slots[i];
        // Only the first item in a slot's box counts as worn.
        return box == null || box.items == null || box.items.length == 0 ? null : box.items[0];
    }

    /** Same job as recalcHeroStats (called after loading). */
    static void computeStats(Creature hero) {
        recalcHeroStats(hero);
    }

    /**
     * After equipping: a weapon comes into the hand with its skill cooldowns cleared, and the
     * hero's hp is kept within the new maximum.
     */
    static void afterEquip(LootRoll item) {
        if (item != null && item.owner != null) {
            // Only index 0 is reset; index 1 keeps the lengths set in initByType (60 and 150 for
            // weapons).
            item.owner.mainCooldown[0] = 0;
            item.owner.subCooldown[0] = 0;
        }
        if (Game.hero != null && Game.hero.hp > Game.hero.maxHp) {
            Game.hero.hp = Game.hero.maxHp;
        }
    }
}
