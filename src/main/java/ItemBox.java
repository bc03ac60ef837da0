import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * Fixed-size grid of item slots; counts[i] is the stack size of items[i], and itemCount counts
 * occupied slots, not total units.
 */
public final class ItemBox {
	Backpack layout = null;
	Item owner;

	short[] counts;
	short itemCount;
	Item[] items;

	short capacity;

	byte lastRowCount;
	byte[][] keyBindings;
	byte columns;
	short maxScroll;
	short rowCount;
	short scrollOffset;

	short originX;
	short originY;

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
		// Four rows of two key codes, all starting at -1; setKeyRow overwrites one row.
		this.keyBindings = new byte[][] { { -1, -1 }, { -1, -1 }, { -1, -1 }, { -1, -1 } };
		this.originX = 0;
		this.originY = 0;

		this.layout = layout;
	}

	/**
	 * Tops up an existing stack first, then takes the lowest empty slot; returns false only when
	 * neither is possible.
	 */
	public final boolean addItem(Item item) {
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
	 * Replaces both arrays, so every stored item and count is dropped, then recomputes the scroll
	 * layout.
	 */
	public final void resize(int capacity) {
		this.capacity = (short) capacity;
		this.items = new Item[capacity];
		this.counts = new short[capacity];
		this.updateLayout();
	}

	/**
	 * Capacity comes from the owner's total, and the slots start empty as in resize.
	 */
	public final void bindOwner(Item owner) {
		this.owner = owner;
		this.capacity = (short) owner.total;
		this.items = new Item[this.capacity];
		this.counts = new short[this.capacity];
		this.updateLayout();
	}

	/**
	 * Draws one page starting at the first visible row; layout.rows is the number of slots per
	 * drawn row and layout.cols the number of rows per page.
	 */
	public final void paint(Graphics g, ImageFrame bgFrame, ImageFrame[] items) {
		// Example: rows 5, scrollOffset 2 gives offset 10, so slot 10 is drawn first.
		int offset = this.scrollOffset * this.layout.rows;
		int visible = this.capacity - offset;
		int capacity = this.layout.rows * this.layout.cols;
		// Caps the count at one page, so a partly filled final page draws only the remaining
		// slots.
		if (visible > capacity) {
			visible = capacity;
		}

		for (int i = 0; i < visible; ++i) {
			int x = this.originX + i % this.layout.rows * 22;
			int y = this.originY + i / this.layout.rows * 22;
			if (bgFrame != null) {
				bgFrame.draw(g, x, y, 3);
			}

			Game.drawItem(g, x, y, this.items[i + offset], this.counts[i + offset], items);
		}

	}

	/**
	 * A slot matches when it holds the same kind and its count is still below the item's rarity,
	 * which serves as the stack limit.
	 */
	public final int findSlot(Item item) {
		for (int i = 0; i < this.items.length; ++i) {
			if (this.items[i] != null && item.kind == this.items[i].kind && this.counts[i] < item.rarity) {
				return i;
			}
		}

		return -1;
	}

	/**
	 * Returns -1 when the level is not 0 and 0 when rank equals capacity; otherwise the value is
	 * at least 1.
	 */
	public final int getWearLevel(int i) {
		if (this.items[i].level != 0) {
			return -1;
		}

		if (this.items[i].owner.rank == this.items[i].owner.capacity) {
			return 0;
		}

		int t;
		// Example: count 100, capacity 200, rank 100 gives 100*100/200/25 = 2; integer division
		// that reaches 0 is raised to 1.
		if ((t = this.items[i].count * (this.items[i].owner.capacity - this.items[i].owner.rank) / this.items[i].owner.capacity
				/ 25) == 0) {
			t = 1;
		}

		return t;
	}

	public final boolean hasFreeSlot() {
		if (this.itemCount < this.capacity) {
			return true;
		}
		return false;
	}

	/**
	 * Reads the format written by writeTo, field for field in the same order, so both methods must
	 * change together; slot indices come from the stream.
	 */
	public final void readFrom(DataInputStream in) throws IOException {
		this.itemCount = in.readShort();
		for (int i = 0; i < this.itemCount; ++i) {
			short itemIndex = in.readShort();
			this.counts[itemIndex] = in.readShort();
			short itemId = in.readShort();
			this.items[itemIndex] = new Item(itemId);
			Item item = this.items[itemIndex];
			if (item.owner != null) {
				ItemAttributes attrs = item.owner;
				attrs.grade = in.readByte();
				attrs.rank = in.readInt();
				attrs.capacity = in.readInt();
				attrs.worth = in.readInt();
				attrs.appearance = in.readUTF();
				attrs.mainEffect = in.readByte();
				attrs.mainEffectValue = in.readInt();
				// -3 表示没有范围数据
				if (attrs.mainEffect != -3) {
					attrs.mainEffectRange = new int[2];
					attrs.mainEffectRange[0] = in.readInt();
					attrs.mainEffectRange[1] = in.readInt();
				}
				attrs.mainEffectTime = in.readInt();
				attrs.subEffect = in.readByte();
				attrs.subEffectValue = in.readInt();
				attrs.subEffectRate = in.readInt();
				if (attrs.subEffect != -3) {
					attrs.subEffectRange = new int[2];
					attrs.subEffectRange[0] = in.readInt();
					attrs.subEffectRange[1] = in.readInt();
				}
				attrs.subEffectTime = in.readInt();
				attrs.element = in.readByte();
				attrs.hpBonus = in.readInt();
				attrs.mpBonus = in.readInt();
				attrs.defense = in.readInt();
				attrs.magicDefense = in.readInt();
				attrs.speed = in.readInt();
				attrs.phase = in.readInt();
				attrs.accuracy = in.readInt();
				attrs.dodge = in.readInt();
				attrs.strength = in.readInt();
				attrs.agility = in.readInt();
				attrs.visited = in.readInt();
				attrs.intellect = in.readInt();
				attrs.vitality = in.readInt();
				attrs.exp = in.readInt();
				attrs.luck = in.readInt();
				attrs.magicAttack = in.readInt();
				attrs.bonus = in.readInt();
				attrs.next = in.readInt();
				attrs.ability = in.readInt();
				attrs.stunResist = in.readInt();
				attrs.knockbackResist = in.readInt();
				attrs.launchResist = in.readInt();
				attrs.weight = in.readInt();
			}
			// Kinds 183 to 186 carry a byte count followed by that many ints of candidates.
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
			if (item.level == 0) {
				// This reads item.owner without a null check, so it relies on level-0 items having
				// attributes.
				if (item.owner.exp != 0) {
					item.name = "+" + item.owner.exp + " " + Game.getItemName(item.kind);
				}

				item.info = "攻击 +" + item.owner.visited + ",耐久：" + item.owner.capacity + ",暴击 +"
						+ item.owner.phase + ",攻击硬直 +" + item.owner.bonus + ",攻击击退 +"
						+ item.owner.next + ",攻击浮空 +" + item.owner.ability + ",附加属性："
						+ item.owner.appearance;
				// desc keeps the stats text alone, and info is then prefixed with the name, which
				// may have been changed just above.
				item.desc = item.info;
				item.info = item.name + item.info;
			}
		}

	}

	/**
	 * Removes the item and frees the slot once the count drops to zero or below, so over-consuming
	 * never leaves a negative count.
	 */
	public final void consume(int index, int amount) {
		this.counts[index] = (short) (this.counts[index] - amount);
		if (this.counts[index] <= 0) {
			this.items[index] = null;
			this.counts[index] = 0;
			--this.itemCount;
		}

	}

	public final void writeTo(DataOutputStream out) throws IOException {
		// itemCount is written first, and it must equal the number of non-null slots written below
		// for readFrom to stay in step.
		out.writeShort(this.itemCount);

		for (int i = 0; i < this.capacity; ++i) {
			if (this.items[i] != null) {
				out.writeShort(i);
				out.writeShort(this.counts[i]);
				out.writeShort(this.items[i].kind);
				Item item = this.items[i];
				if (item.owner != null) {
					ItemAttributes attrs = item.owner;
					out.writeByte(attrs.grade);
					out.writeInt(attrs.rank);
					out.writeInt(attrs.capacity);
					out.writeInt(attrs.worth);
					out.writeUTF(attrs.appearance);
					out.writeByte(attrs.mainEffect);
					out.writeInt(attrs.mainEffectValue);
					if (attrs.mainEffect != -3) {
						out.writeInt(attrs.mainEffectRange[0]);
						out.writeInt(attrs.mainEffectRange[1]);
					}
					out.writeInt(attrs.mainEffectTime);
					out.writeByte(attrs.subEffect);
					out.writeInt(attrs.subEffectValue);
					out.writeInt(attrs.subEffectRate);
					if (attrs.subEffect != -3) {
						out.writeInt(attrs.subEffectRange[0]);
						out.writeInt(attrs.subEffectRange[1]);
					}
					out.writeInt(attrs.subEffectTime);
					out.writeByte(attrs.element);
					out.writeInt(attrs.hpBonus);
					out.writeInt(attrs.mpBonus);
					out.writeInt(attrs.defense);
					out.writeInt(attrs.magicDefense);
					out.writeInt(attrs.speed);
					out.writeInt(attrs.phase);
					out.writeInt(attrs.accuracy);
					out.writeInt(attrs.dodge);
					out.writeInt(attrs.strength);
					out.writeInt(attrs.agility);
					out.writeInt(attrs.visited);
					out.writeInt(attrs.intellect);
					out.writeInt(attrs.vitality);
					out.writeInt(attrs.exp);
					out.writeInt(attrs.luck);
					out.writeInt(attrs.magicAttack);
					out.writeInt(attrs.bonus);
					out.writeInt(attrs.next);
					out.writeInt(attrs.ability);
					out.writeInt(attrs.stunResist);
					out.writeInt(attrs.knockbackResist);
					out.writeInt(attrs.launchResist);
					out.writeInt(attrs.weight);
				}
				switch (item.kind) {
					case 183:
					case 184:
					case 185:
					case 186:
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
	 * columns is taken from layout.rows, and a capacity that divides evenly leaves a full last row
	 * and no extra partial row.
	 */
	public final void updateLayout() {
		this.columns = this.layout.rows;

		int x = 1;

		this.lastRowCount = (byte) (this.capacity % this.columns);// 最后一排的格子数量

		if (this.lastRowCount == 0) {
			this.lastRowCount = this.columns;

			x = 0;
		}

		// Example: capacity 23, 5 per row gives lastRowCount 3 and rowCount 5; with a 4-row page,
		// maxScroll is 1.
		this.rowCount = (short) (this.capacity / this.columns + x);
		this.maxScroll = (short) (this.rowCount - this.layout.cols);
		if (this.maxScroll < 0) {
			this.maxScroll = 0;
		}

	}

	/**
	 * A level-6 item is not consumed after a successful use.
	 */
	public final void useAt(int index) {
		if (Game.applyItem(this.items[index]) && this.items[index].level != 6) {
			this.consume(index, 1);
		}

	}
}
