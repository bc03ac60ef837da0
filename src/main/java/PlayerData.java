/**
 * Creature or player stat record; every field except label and kind is filled in by initByType.
 */
public final class PlayerData {

    short kind;
    int exp;
    int gold;
    int mapIndex;
    int bonus;
    int timer;
    int frame;
    int rank;
    int skillPoints;
    int maxLevel;
    int score;
    int cursor;
    int slot;
    int level;
    byte pageIndex;
    byte pageCount;
    byte buffFlag;
    byte debuffFlag;
    int lastSave;
    int totalKills;
    int rewardCount;
    byte isHidden;
    int itemCount;
    int defense;
    int armor;
    int hits;
    int attack;
    int therapy;
    int maxHp;
    int maxMp;
    int coins;
    int hp;
    int counter;
    String label;
    int[] inventory;
    int[] equipped;
    byte isBoss;
    int mp;
    int speed;
    int weaponId;
    int armorId;

    public PlayerData(short kind) {
        // label is set before initByType so that call sees a non-null string.
        this.label = "";
        this.kind = kind;
        CreatureStats.initByType(this);
    }
}
