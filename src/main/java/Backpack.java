/**
 * Holds an array of ItemBox containers and runs stacking, counting, capacity and consumption
 * queries across all of them. Insertion first tries to stack onto a cell that findSlot reports for
 * the roll, and only then adds the roll to the first box that accepts it. canFit combines
 * remainingCapacity with the empty cells of every box to predict whether a list of kinds would
 * fit. rows and cols are layout dimensions shared by the boxes; setDimensions stores them before
 * each non-null box runs updateLayout.
 */
public final class Backpack 
{
	/**
	 * Each element is created in the constructor with this backpack passed in, so boxes start
	 * non-null.
	 */
	public ItemBox[] slots = null;
	public byte extraBytes[] = null;
	public byte rows = 1;
	public byte cols = 1;
	
	public Backpack(int numSlots)
	{
    slots = new ItemBox[numSlots];

    for(int boxNo = 0; boxNo < slots.length; boxNo++)
    {
    	slots[boxNo] = new ItemBox(this);
    }
	}
	
	/**
	 * Stacking is tried in every box before any new cell is used, so existing stacks fill up
	 * first; false means no box could stack or take the roll.
	 */
	public final boolean insert(LootRoll r)
  {
    for(int i = 0; i < slots.length; i++)
    {
    	int c;
      if((c = slots[i].findSlot(r)) != -1)
      {
      	slots[i].counts[c]++;
      	return true;
      }
    }

    // When no box has a free cell, the add pass is skipped.
    if(!hasFreeSlot()) return false;
    
    for(int i = 0; i < slots.length; i++)
    {
      if(slots[i].addItem(r)) return true;
    }
    return false;
  }
	
	/**
	 * Stops at the first failed insert and returns how many went in; with room for 3 and quantity
	 * 5 it returns 3, and those 3 stay inserted.
	 */
	public final int insertMany(LootRoll r, int quantity)
  {
    int numInserted = 0;

    for(int i = 0; i < quantity; i++)
    {
      if(insert(r) == false) return numInserted;
      else numInserted++;
    }

    return numInserted;
  }

  /**
   * Fresh arrays sized to each box's capacity make every cell null and every count zero; capacity
   * and other box state are kept.
   */
  public final void resetSlots()
  {
    for(int i = 0; i < slots.length; i++)
    {
    	ItemBox s;
      (s = slots[i]).items = new LootRoll[s.capacity];
      s.counts = new short[s.capacity];
      s.itemCount = 0;
    }
  }
  
  /**
   * Sums the stack counts of cells whose item kind equals i; null boxes and empty cells add
   * nothing.
   */
  public final int countItem(int i)
  {
    int totalCount = 0;

    for(int boxNo = 0; boxNo < slots.length; boxNo++)
    {
      if(slots[boxNo] == null) continue;
      for(int cellNo = 0; cellNo < slots[boxNo].capacity; cellNo++)
      {
        if(slots[boxNo].items[cellNo] == null) continue;
        if(slots[boxNo].items[cellNo].kind == i)
        {
          totalCount += slots[boxNo].counts[cellNo];
        }
      }
    }

    return totalCount;
  }
	  
	/**
	 * Treats an item's rarity as the most one cell holds and sums the room left; two matching
	 * cells with rarity 5 and counts 3 and 5 give 2 + 0 = 2.
	 */
	public final int remainingCapacity(int i)
  {
    int r = 0;

    for(int boxNo = 0; boxNo < slots.length; boxNo++)
    {
      if(slots[boxNo] == null) continue;
      for(int cellNo = 0; cellNo < slots[boxNo].capacity; cellNo++)
      {
        if(slots[boxNo].items[cellNo] == null) continue;
        if(slots[boxNo].items[cellNo].kind == i)
        {
          r += slots[boxNo].items[cellNo].rarity - slots[boxNo].counts[cellNo];
        }
      }
    }

    return r;
  }
	  
	public final boolean canFit(int[] items)
  {
    if(items.length == 0) return true;

    // Each row is a kind and its count; at most items.length distinct kinds can occur, so the
    // array never overflows.
    int[][] itemGroups = new int[items.length][2];
    int numItems = 1;
    itemGroups[0][0] = items[0];
    itemGroups[0][1] = 1;

    for(int i = 1; i < items.length; i++)
    {
      boolean addNew = true;

      for(int j = 0; j < numItems; j++)
      {
        if(itemGroups[j][0] == items[i])
        {
          itemGroups[j][1]++;
          addNew = false;
        }
      }

      if(addNew)
      {
        itemGroups[numItems][0] = items[i];
        itemGroups[numItems][1] = 1;
        numItems++;
      }
    }

    // Empty cells across all boxes, which new stacks must come from.
    int slotsLeft = 0;

    for(int i = 0; i < slots.length; i++)
    {
      slotsLeft += slots[i].capacity - slots[i].itemCount;
    }

    for(int i = 0; i < numItems; i++)
    {
      int remCapacity = remainingCapacity(itemGroups[i][0]);
      byte itemRarity = new LootRoll(itemGroups[i][0]).rarity;
      int count = itemGroups[i][1];
      int n;
      // Only the overflow beyond existing stacks needs new cells, rounded up per rarity: count 7,
      // room 2, rarity 3 gives n = 5, then 5 / 3 = 1 plus 1 for the remainder, so 2 cells.
      if((n = count - remCapacity) > 0)
      {
        boolean m = n % itemRarity > 0;
        slotsLeft -= n / itemRarity + (m ? 1 : 0);
      }

      // Cells are deducted cumulatively over the kinds, so the check fails as soon as the kinds
      // seen so far need more cells than are empty.
      if(slotsLeft < 0) return false;
    }

    return true;
  }
	  
	public final boolean hasFreeSlot()
  {
    for(int i = 0; i < slots.length; i++)
    {
      if(slots[i].hasFreeSlot()) return true;
    }

    return false;
  }
	  
	public final boolean insertAt(LootRoll r, int id)
  {
    // the target is always slot 0; id is not used
    if(0 >= slots.length)
    {
      System.out.println("放置背包的位置数超过游戏最大背包栏位数！");
      return false;
    }

    if(slots[0] == null)
    {
      slots[0].bindOwner(r);
      return true;
    }

    // Binding happens only when r.total is at least slot 0's occupied-cell count; otherwise
    // nothing changes and false is returned.
    if(r.total >= slots[0].itemCount)
    {
    	ItemBox s = slots[0];
      slots[0].bindOwner(r);
      slots[0].itemCount = s.itemCount;

      for(int cellNo = 0; cellNo < s.capacity; cellNo++)
      {
        slots[0].items[cellNo] = s.items[cellNo];
        slots[0].counts[cellNo] = s.counts[cellNo];
      }
      return true;
    }

    return false;
  }
	  
	/**
	 * Moves the item at cell iid of box lid to be the owner of a fresh slot 0 box, re-adds the old
	 * slot 0 contents into it, and returns the old owner to the backpack through insert.
	 */
	public final boolean useItem(int kind, int lid, int iid)
  {
    if(0 >= slots.length)
    {
      System.out.println("放置背包的位置数超过游戏最大背包栏位数！");
      return false;
    }
    
    LootRoll box;
    if((box = slots[lid].items[iid]).total < slots[0].itemCount)
    {
      return false;
    }

    //take one of the used item out of its slot
    int kind2 = slots[lid].owner.kind;
    ItemBox s = slots[lid];
    short target = (short) kind2;
    int usedCellNo = iid;
    ItemBox sourceBox = s;
    
    if(usedCellNo > sourceBox.capacity)
    {
    	sourceBox.layout.consume(target,1);
    }
    else
    {
      sourceBox.counts[usedCellNo]--;
      // An emptied cell is cleared and itemCount lowered so the cell counts as free again.
      if(sourceBox.counts[usedCellNo] <= 0)
      {
        sourceBox.items[usedCellNo] = null;
        sourceBox.counts[usedCellNo] = 0;
        sourceBox.itemCount--;
      }
    }

    //binding owner and transferring
    ItemBox oldFirstBox = slots[0];
    slots[0] = new ItemBox(this);
    slots[0].bindOwner(box);
    
    //insert the rest of items
    ItemBox newFirstBox = slots[0];
    for(int cellNo = 0; cellNo < oldFirstBox.capacity; cellNo++)
    {
      LootRoll newItem = oldFirstBox.items[cellNo];
      short count = oldFirstBox.counts[cellNo];
      int movedCount = 0;

      // Copies are re-added one at a time through addItem; once it refuses, the remaining copies
      // of that cell are not placed in the new box.
      for(int copyNo = 0; copyNo < count; copyNo++)
      {
        if(!newFirstBox.addItem(newItem))
        {
         	break;
        }

        movedCount++;
      }
    }
    // Going through insert lets the old owner stack onto a matching cell or take any free cell in
    // any box.
    insert(oldFirstBox.owner);
    
    slots[0].setKeyRow(new int[]{1, 4}, 0);
    return true;
  }
	  
	public final void consume(int item, int quantity)
  {
    int remQ = quantity;

    for(int i = 0; i < slots.length; i++)
    {
      if(slots[i] == null) continue;
      for(int j = 0; j < slots[i].capacity; j++)
      {
        if(slots[i].items[j] == null) continue;
        if(slots[i].items[j].kind == item)
        {
          int involvedQ;
          // If the rest fits in this cell, it is taken here and the method ends; otherwise the
          // whole cell is drained and the search goes on. Quantity 7 over cells of 4 and 5 takes
          // 4, then 3.
          if((involvedQ = remQ - slots[i].counts[j]) <= 0)
          {
            slots[i].consume(j, remQ);
            return;
          }
          else
          {
            remQ -= slots[i].counts[j];
            slots[i].consume(j, slots[i].counts[j]);
          }
        }
      }
    }
  }
	
	public final boolean resizeSlot(int size, int id)
  {
    if(id >= slots.length)
    {
      System.out.println("设置背包的位置数超过游戏最大背包栏位数！");
      return false;
    }

    if(slots[id] == null)
    {
      slots[id].resize(size);
      return true;
    }

    // Shrinking is allowed only down to the number of occupied cells; the first min(old capacity,
    // size) cells are copied and itemCount is recounted from the non-null ones, so a capacity 6
    // box resized to 4 keeps cells 0 to 3.
    if(size >= slots[id].itemCount)
    {
    	ItemBox s = slots[id];
      slots[id] = new ItemBox(this);
      slots[id].resize(size);
      int oldCap = s.capacity > size ? size : s.capacity;
      slots[id].itemCount = 0;

      for(int cellNo = 0; cellNo < oldCap; cellNo++)
      {
        slots[id].items[cellNo] = s.items[cellNo];
        slots[id].counts[cellNo] = s.counts[cellNo];
        if(s.items[cellNo] != null) slots[id].itemCount++;
      }

      // The column count is read from row 0, so every row is taken to be that length.
      for(int keyRowNo = 0; keyRowNo < s.keyBindings.length; keyRowNo++)
      {
        for(int keyColNo = 0; keyColNo < s.keyBindings[0].length; keyColNo++)
        {
          slots[id].keyBindings[keyRowNo][keyColNo] = s.keyBindings[keyRowNo][keyColNo];
        }
      }
      return true;
    }

    return false;
  }
	
	public final void setDimensions(int x, int y)
  {
    // Both values are narrowed to byte, and both are stored before any box runs updateLayout.
    cols = (byte) x;
    rows = (byte) y;
    for(int i = 0; i < slots.length; i++)
    {
      if(slots[i] != null) slots[i].updateLayout();
    }
  }
	
	public final void removeItem(int kind)
  {
    for(int i = 0; i < slots.length; i++)
    {
      if(slots[i] == null) continue;
      for(int j = 0; j < slots[i].capacity; j++)
      {
        if(slots[i].items[j] == null) continue;
        if(slots[i].items[j].kind == kind)
        {
          // Only the first matching cell found is used, then the search stops.
          slots[i].useAt(j);
          return;
        }
      }
    }
  }
}
