/**
 * Random drop list for an item kind; candidates keeps the entries that passed their roll.
 */
public final class LootRoll
{

    public short weight;

    public String label;

    public boolean visible;

    public boolean stackable;

    int[] candidates;

    public int count;

    public byte level;

    public int total = 0;

    ItemAttributes owner;

    short kind;

    String name;

    String description;

    String iconName;

    /** Stats text without the name (description is the name followed by it). */
    String detail;

    /** Frame of the item-icon sheet. */
    int icon;

    /** Effect value of a consumable: hp healed, durability restored or percent healed. */
    int amount;

    public byte rarity;

    public LootRoll(int kind) {
        this.visible = true;

        this.owner = null;
        this.kind = (short)kind;
        CreatureStats.fillItem(this);
        // label is the plain name (the discard prompt and the details page show it); name may
        // later get a "+N" forge prefix.
        if (this.label == null) {
            this.label = this.name;
        }
        int category = 0;
        // Item kinds 183-186 map to the four drop tables in boxDropTables.
        switch (this.kind) {
        case 183:
            category = 1;
            break;
        case 184:
            category = 3;
            break;
        case 185:
            category = 2;
            break;
        case 186:
            category = 0;
            break;
        }
        switch (this.kind) {
        case 183:
        case 184:
        case 185:
        case 186:
            // Holds at most 100 picks; a table longer than that would overflow here.
            int[] picked = new int[100];
            for (int i = 0; i < Game.boxDropTables[category].length; i++) {
                int roll = Game.randomRange(0, 9999);
                // Column 1 is a chance out of 10000, so 2500 picks that entry about a quarter of
                // the time.
                if (roll < Game.boxDropTables[category][i][1]) {
                    picked[this.total] = Game.boxDropTables[category][i][0];
                    this.total++;
                }
            }
            this.candidates = new int[this.total];
            for (int i = 0; i < this.candidates.length; i++) {
                this.candidates[i] = picked[i];
            }
        }
    }

}
