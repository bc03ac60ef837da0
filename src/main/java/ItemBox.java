/*
 * Stores a fixed number of item cells, each holding one item and a stack count, and stacks,
 * consumes, draws and saves them. resize or bindOwner must run first: each allocates the parallel
 * items and counts arrays and then calls updateLayout, which works out the row and scroll limits
 * from the Backpack layout. addItem first tries to stack the item onto a matching cell through
 * findSlot and otherwise takes the first empty cell. consume empties a cell once its count drops
 * to zero. writeTo and readFrom share one field order, so a change to one must be made in the
 * other.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class ItemBox {
	/**
	 * Supplies rows, the number of cells across one drawn row, and cols, the number of rows shown
	 * at once; paint and updateLayout both read it.
	 */
	Backpack layout = null;
	LootRoll owner;

	/**
	 * Parallel to items: counts[i] is the stack size of items[i] and is reset to 0 when that cell
	 * is emptied.
	 */
	short[] counts;
	/**
	 * Number of non-null cells; addItem raises it, consume lowers it and readFrom sets it from the
	 * stream.
	 */
	short itemCount;
	LootRoll[] items;

	/**
	 * Equals the length of items and counts after resize or bindOwner.
	 */
	short capacity;

	/**
	 * Number of cells in the last row; a full row's width when capacity divides evenly.
	 */
	byte lastRowCount;
	/**
	 * Four rows of two bytes, with -1 marking an unset entry; setKeyRow fills one row.
	 */
	byte[][] keyBindings;
	byte columns;
	/**
	 * Number of rows that lie beyond the visible ones, clamped at 0.
	 */
	short maxScroll;
	short rowCount;
	/**
	 * Counted in rows; paint multiplies it by layout.rows to find the first drawn cell.
	 */
	short scrollOffset;

	short originX;
	short originY;

	/**
	 * Leaves items and counts null, so resize or bindOwner must be called before any method that
	 * touches the cells.
	 */
	public ItemBox(Backpack layout) {
		this.owner = null;
		this.capacity = 0;
		this.itemCount = 0;
		this.items = null;
		this.counts = null;

		this.rowCount = 0;
		this.columns = 0;
		this.lastRowCount = 0;
		this.maxScroll = 0;
		this.scrollOffset = 0;
		this.keyBindings = new byte[][] { { -1, -1 }, { -1, -1 }, { -1, -1 }, { -1, -1 } };
		this.originX = 0;
		this.originY = 0;

		this.layout = layout;
	}

	/**
	 * Stacking is tried before the free-slot test, so a full box still accepts an item that fits
	 * an existing stack. Returns true when the item is stacked or placed.
	 */
	public final boolean addItem(LootRoll item) {
		int index;
		if ((index = this.findSlot(item)) != -1) {
			++this.counts[index];
			return true;
		}

		if (!this.hasFreeSlot()) {
			return false;
		}

		for (index = 0; index < this.items.length; ++index) {
			if (this.items[index] == null) {
				this.items[index] = item;
				++this.itemCount;
				++this.counts[index];
				return true;
			}
		}

		return false;
	}

	/**
	 * Replaces both arrays, so every stored item is dropped; capacity is truncated to a short.
	 */
	public final void resize(int capacity) {
		this.capacity = (short) capacity;
		this.items = new LootRoll[capacity];
		this.counts = new short[capacity];
		this.updateLayout();
	}

	/**
	 * Capacity is taken from the owner's total, and any earlier contents are discarded.
	 */
	public final void bindOwner(LootRoll owner) {
		this.owner = owner;
		this.capacity = (short) owner.total;
		this.items = new LootRoll[this.capacity];
		this.counts = new short[this.capacity];
		this.updateLayout();
	}

	/**
	 * Starts at cell scrollOffset*layout.rows and draws at most layout.rows*layout.cols cells. For
	 * example, with rows 5, cols 4, capacity 32 and scrollOffset 3, offset is 15 and visible is
	 * 32-15=17, which is under the cap of 20.
	 */
	public final void paint(Graphics g, SpriteImage bgFrame, SpriteImage[] items) {
		int offset = this.scrollOffset * this.layout.rows;
		int visible = this.capacity - offset;
		int capacity = this.layout.rows * this.layout.cols;
		if (visible > capacity) {
			visible = capacity;
		}

		for (int i = 0; i < visible; ++i) {
			// Column is i % rows and row is i / rows, on a 22-pixel pitch. The background frame is
			// drawn first so the item slot lands on top of it.
			int x = this.originX + i % this.layout.rows * 22;
			int y = this.originY + i / this.layout.rows * 22;
			if (bgFrame != null) {
				bgFrame.draw(g, x, y, 3);
			}

			Game.drawItemSlot(g, x, y, this.items[i + offset], this.counts[i + offset], items);
		}

	}

	/**
	 * Returns the first cell of the same kind whose count is still below the new item's rarity, so
	 * rarity works as the stack limit here. Returns -1 when no cell qualifies.
	 */
	public final int findSlot(LootRoll item) {
		for (int i = 0; i < this.items.length; ++i) {
			if (this.items[i] != null && item.kind == this.items[i].kind && this.counts[i] < item.rarity) {
				return i;
			}
		}

		return -1;
	}

	/**
	 * Returns -1 when the level is not 0 and 0 when durability is full; otherwise the value is
	 * at least 1.
	 */
	public final int getWearLevel(int i) {
		if (this.items[i].level != 0) {
			return -1;
		}

		// Full durability returns 0 before the division runs; this path needs owner to be set.
		if (this.items[i].owner.durability == this.items[i].owner.maxDurability) {
			return 0;
		}

		int t;
		// Example: count 100, maxDurability 200, durability 100 gives 100*100/200/25 = 2; integer division
		// that reaches 0 is raised to 1.
		if ((t = this.items[i].count * (this.items[i].owner.maxDurability - this.items[i].owner.durability) / this.items[i].owner.maxDurability
				/ 25) == 0) {
			t = 1;
		}

		return t;
	}

	/**
	 * Compares the stored counter, not the arrays, so it depends on itemCount being kept in step
	 * by addItem, consume and readFrom.
	 */
	public final boolean hasFreeSlot() {
		if (this.itemCount < this.capacity) {
			return true;
		}
		return false;
	}

	/**
	 * Reads itemCount and then one record per item: cell index, count and kind id, then the
	 * attribute block and the candidate list. Arrays must already be allocated at the saved
	 * capacity. Cells that are not in the stream keep whatever they held before.
	 */
	public final void readFrom(DataInputStream in) throws IOException {
		this.itemCount = in.readShort();
		for (int i = 0; i < this.itemCount; ++i) {
			short itemIndex = in.readShort();
			this.counts[itemIndex] = in.readShort();
			short itemId = in.readShort();
			this.items[itemIndex] = new LootRoll(itemId);
			LootRoll item = this.items[itemIndex];
			// The attribute block is present only when the LootRoll built from the id has an
			// owner, which matches the test writeTo makes.
			if (item.owner != null) {
				ItemAttributes attrs = item.owner;
				attrs.grade = in.readByte();
				attrs.durability = in.readInt();
				attrs.maxDurability = in.readInt();
				attrs.requiredLevel = in.readInt();
				attrs.extra = in.readUTF();
				attrs.skillA = in.readByte();
				attrs.costA = in.readInt();
				// -3 表示没有范围数据
				if (attrs.skillA != -3) {
					attrs.mainCooldown = new int[2];
					attrs.mainCooldown[0] = in.readInt();
					attrs.mainCooldown[1] = in.readInt();
				}
				attrs.skillAIcon = in.readInt();
				attrs.skillB = in.readByte();
				attrs.costB = in.readInt();
				attrs.minCharge = in.readInt();
				// skillB uses the same -3 rule as skillA for its two cooldown ints.
				if (attrs.skillB != -3) {
					attrs.subCooldown = new int[2];
					attrs.subCooldown[0] = in.readInt();
					attrs.subCooldown[1] = in.readInt();
				}
				attrs.skillBIcon = in.readInt();
				attrs.passive = in.readByte();
				attrs.hpBonus = in.readInt();
				attrs.mpBonus = in.readInt();
				attrs.defense = in.readInt();
				attrs.magicDefense = in.readInt();
				attrs.speed = in.readInt();
				attrs.crit = in.readInt();
				attrs.accuracy = in.readInt();
				attrs.dodge = in.readInt();
				attrs.power = in.readInt();
				attrs.agility = in.readInt();
				attrs.attack = in.readInt();
				attrs.intellect = in.readInt();
				attrs.vitality = in.readInt();
				attrs.level = in.readInt();
				attrs.luck = in.readInt();
				attrs.magicAttack = in.readInt();
				attrs.hitStun = in.readInt();
				attrs.knockback = in.readInt();
				attrs.launch = in.readInt();
				attrs.stunResist = in.readInt();
				attrs.knockbackResist = in.readInt();
				attrs.launchResist = in.readInt();
				attrs.tierCap = in.readInt();
			}
			// Kinds 183 to 186 carry a byte count followed by that many int candidates; the count
			// byte is read as signed.
			switch (item.kind) {
				case 183:
				case 184:
				case 185:
				case 186:
					item.total = in.readByte();
					item.candidates = new int[item.total];

					for (int j = 0; j < item.candidates.length; ++j) {
						item.candidates[j] = in.readInt();
					}
					break;
				default:
					break;
			}
			// For level 0 items the display text is rebuilt from the loaded stats. The name gets a
			// "+N " prefix when owner.level is nonzero, detail keeps the stat text alone, and
			// description becomes the name followed by that text.
			if (item.level == 0) {
				if (item.owner.level != 0) {
					item.name = "+" + item.owner.level + " " + Game.getItemName(item.kind);
				}

				item.description = "攻击 +" + item.owner.attack + ",耐久：" + item.owner.maxDurability + ",暴击 +"
						+ item.owner.crit + ",攻击硬直 +" + item.owner.hitStun + ",攻击击退 +"
						+ item.owner.knockback + ",攻击浮空 +" + item.owner.launch + ",附加属性："
						+ item.owner.extra;
				item.detail = item.description;
				item.description = item.name + item.description;
			}
		}

	}

	/**
	 * A count that reaches zero or below clears the cell. For example, count 3 with amount 5 gives
	 * -2, so the cell is emptied and itemCount drops by one.
	 */
	public final void consume(int index, int amount) {
		this.counts[index] = (short) (this.counts[index] - amount);
		if (this.counts[index] <= 0) {
			this.items[index] = null;
			this.counts[index] = 0;
			--this.itemCount;
		}

	}

	/**
	 * Writes only non-null cells, in index order, each with its index, so readFrom puts items back
	 * into the same cells and keeps the gaps.
	 */
	public final void writeTo(DataOutputStream out) throws IOException {
		out.writeShort(this.itemCount);

		for (int i = 0; i < this.capacity; ++i) {
			if (this.items[i] != null) {
				out.writeShort(i);
				out.writeShort(this.counts[i]);
				out.writeShort(this.items[i].kind);
				LootRoll item = this.items[i];
				if (item.owner != null) {
					ItemAttributes attrs = item.owner;
					out.writeByte(attrs.grade);
					out.writeInt(attrs.durability);
					out.writeInt(attrs.maxDurability);
					out.writeInt(attrs.requiredLevel);
					out.writeUTF(attrs.extra);
					out.writeByte(attrs.skillA);
					out.writeInt(attrs.costA);
					if (attrs.skillA != -3) {
						out.writeInt(attrs.mainCooldown[0]);
						out.writeInt(attrs.mainCooldown[1]);
					}
					out.writeInt(attrs.skillAIcon);
					out.writeByte(attrs.skillB);
					out.writeInt(attrs.costB);
					out.writeInt(attrs.minCharge);
					if (attrs.skillB != -3) {
						out.writeInt(attrs.subCooldown[0]);
						out.writeInt(attrs.subCooldown[1]);
					}
					out.writeInt(attrs.skillBIcon);
					out.writeByte(attrs.passive);
					out.writeInt(attrs.hpBonus);
					out.writeInt(attrs.mpBonus);
					out.writeInt(attrs.defense);
					out.writeInt(attrs.magicDefense);
					out.writeInt(attrs.speed);
					out.writeInt(attrs.crit);
					out.writeInt(attrs.accuracy);
					out.writeInt(attrs.dodge);
					out.writeInt(attrs.power);
					out.writeInt(attrs.agility);
					out.writeInt(attrs.attack);
					out.writeInt(attrs.intellect);
					out.writeInt(attrs.vitality);
					out.writeInt(attrs.level);
					out.writeInt(attrs.luck);
					out.writeInt(attrs.magicAttack);
					out.writeInt(attrs.hitStun);
					out.writeInt(attrs.knockback);
					out.writeInt(attrs.launch);
					out.writeInt(attrs.stunResist);
					out.writeInt(attrs.knockbackResist);
					out.writeInt(attrs.launchResist);
					out.writeInt(attrs.tierCap);
				}
				switch (item.kind) {
					case 183:
					case 184:
					case 185:
					case 186:
						// The length is written as one byte, to match the signed readByte in
						// readFrom.
						out.writeByte(item.candidates.length);

						for (int j = 0; j < item.candidates.length; ++j) {
							out.writeInt(item.candidates[j]);
						}
						break;
					default:
						break;
				}
			}
		}

	}

	/**
	 * Copies keys into keyBindings[col], truncating each value to a byte; keys must not be longer
	 * than the two-entry row.
	 */
	public final void setKeyRow(int[] keys, int col) {
		for (int i = 0; i < keys.length; ++i) {
			this.keyBindings[col][i] = (byte) keys[i];
		}

	}

	public final void setOrigin(int x, int y) {
		this.originX = (short) x;
		this.originY = (short) y;
	}

	/**
	 * Derives the grid from capacity and layout.rows, which must be nonzero. For example, capacity
	 * 32 with rows 5 and cols 4 gives lastRowCount 2, rowCount 7 and maxScroll 3. Capacity 30
	 * gives lastRowCount 5, rowCount 6 and maxScroll 2.
	 */
	public final void updateLayout() {
		this.columns = this.layout.rows;

		int x = 1;

		this.lastRowCount = (byte) (this.capacity % this.columns);// 最后一排的格子数量

		if (this.lastRowCount == 0) {
			this.lastRowCount = this.columns;

			x = 0;
		}

		this.rowCount = (short) (this.capacity / this.columns + x);
		this.maxScroll = (short) (this.rowCount - this.layout.cols);
		if (this.maxScroll < 0) {
			this.maxScroll = 0;
		}

	}

	public final void useAt(int index) {
		// The item is kept aside: using a bag (Backpack.useItem) takes it out of this cell itself.
		LootRoll item = this.items[index];
		// A failed use leaves the cell untouched, and a level 6 item is not decremented here even
		// when the use succeeds.
		if (Game.useItem(item) && item.level != 6) {
			this.consume(index, 1);
		}

	}
}
