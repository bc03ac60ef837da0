/*
 * Holds the quest table loaded from a binary script resource and two lists of quest indices.
 * activeLists[0] is filled one group at a time with quests on offer, and activeLists[1] holds
 * accepted quests whose progress is tracked and saved. Quests are also grouped by a key taken from
 * their values array. updateGroupPriority copies the highest state in each group onto the
 * Game.drops entry whose rank matches that group. readState and resetQuests both reload the
 * script, restore or reset the per-quest fields and then rebuild the groups. writeState emits
 * exactly the layout that readState reads.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

public final class QuestManager {
	public static String scriptPath = null;
	private static Vector groups = new Vector(); // 每组首元素为分组 id，其余为任务索引
	public static QuestScript[] quests = null; // 任务 id 集合
	/**
	 * The eight bytes that follow the version byte in the script.
	 */
	public static byte[] scriptHeader = new byte[8];
	/**
	 * Only version 0 is accepted by loadScript.
	 */
	private static byte scriptVersion = 0;
	private static Vector[] activeLists = new Vector[2];

	/**
	 * Stores the path and creates both lists; quests stays unloaded until readState or resetQuests
	 * runs.
	 */
	public QuestManager(String path, int codeLength, int varCount) {
		scriptPath = path;
		QuestScript.minNameCount = 1;
		activeLists[0] = new Vector();
		activeLists[1] = new Vector();
	}

	/**
	 * The key is values[0], or values[1] while status is 3, 4 or 5. For example, status 4 with
	 * values {10, 20} puts the quest into group 20, and that group is created with the key as its
	 * first element if no group has it yet.
	 */
	private static void groupQuest(int questIndex) {
		if (quests[questIndex] != null) {
			int found = 0;
			int groupIndex1 = 0;
			if (quests[questIndex].status == 3 || quests[questIndex].status == 4
					|| quests[questIndex].status == 5) {
				groupIndex1 = 1;
			}

			int groupIndex;
			for (groupIndex = 0; groupIndex < groups.size(); ++groupIndex) {
				Vector group;
				Integer questIds;
				if ((questIds = (Integer) (group = (Vector) groups
						.elementAt(groupIndex)).elementAt(0)).intValue() == quests[questIndex].values[groupIndex1]) {
					group.addElement(new Integer(questIndex));
					groups.setElementAt(group, groupIndex);
					found = 1;
				}
			}

			if (found == 0) {
				Vector newGroup;
				(newGroup = new Vector())
						.addElement(new Integer(quests[questIndex].values[groupIndex1]));
				newGroup.addElement(new Integer(questIndex));
				groups.addElement(newGroup);
			}
		}
	}

	/**
	 * Accepts the quest, moves it to the group for its new status, and refreshes the markers; it
	 * is added to activeLists[1] only once.
	 */
	public final void activate(int index) {
		Integer id = (Integer) activeLists[0].elementAt(index);
		QuestScript quest;
		(quest = quests[id.intValue()]).accept();
		// ungroupQuest must run after accept, because the new status decides which key the quest
		// is filed under.
		this.ungroupQuest(id.intValue());
		this.updateGroupPriority();
		int add = 1;
		for (int i = 0; i < activeLists[1].size(); ++i) {
			Integer other = (Integer) activeLists[1].elementAt(i);
			if (id.intValue() == other.intValue()) {
				add = 0;
			}
		}

		if (add != 0) {
			activeLists[1].addElement(id);
		}
	}

	/**
	 * When values[0] equals values[1] the group cannot change, so nothing moves. Otherwise the
	 * index is removed from the first group that holds it and filed again under its current
	 * status; a group left empty keeps its key element.
	 */
	private void ungroupQuest(int index) {
		if (quests[index].values[0] == quests[index].values[1]) {
			return;
		}
		int i, index2 = index;
		Vector group;
		if (quests[index2] != null) {
			outer: for (i = 0; i < groups.size(); ++i) {
				group = (Vector) groups.elementAt(i);
				for (int j = 1; j < group.size(); ++j) {
					Integer questId;
					if ((questId = (Integer) group.elementAt(j)).intValue() == index2) {
						group.removeElementAt(j);
						groups.setElementAt(group, i);
						break outer;
					}
				}
			}
		}
		this.groupQuest(index);
	}

	/**
	 * Finishes the quest, regroups it and removes its first entry from activeLists[1];
	 * activeLists[0] is left as it is.
	 */
	public final void deactivate(int index) {
		Integer id = (Integer) activeLists[0].elementAt(index);

		QuestScript quest;
		(quest = quests[id.intValue()]).finish();
		this.ungroupQuest(id.intValue());
		this.updateGroupPriority();

		for (int i = 0; i < activeLists[1].size(); ++i) {
			Integer other;
			if ((other = (Integer) activeLists[1].elementAt(i)).intValue() == id.intValue()) {
				activeLists[1].removeElementAt(i);
				return;
			}
		}

	}

	public static void onQuestEvent(int score) {
		Game.addScore(score);
	}

	/**
	 * Counts the player's bag items with this id.
	 */
	public static int getStock(int itemId) {
		return Game.player.bagSlots.countItem(itemId);
	}

	public static void addStock(short itemId, short count) {
		Game.player.bagSlots.insertMany(new LootRoll(itemId), count);
	}

	public static int getSelectedCount(int index) {
		return activeLists[index].size();
	}

	/**
	 * In these accessors i is a position in activeLists[index], where index 0 is the offered group
	 * and index 1 the accepted quests; the stored Integer is an index into quests.
	 */
	public static String getQuestName(int i, int index) {
		Integer labels = (Integer) activeLists[index].elementAt(i);
		QuestScript labels2;
		return (labels2 = quests[labels.intValue()]).getTitle();
	}

	public static String[] getQuestLines(int i, int index) {
		Integer rewards2 = (Integer) activeLists[index].elementAt(i);
		QuestScript taskHints;
		return (taskHints = quests[rewards2.intValue()]).getProgressLines();
	}

	public static int getQuestId(int i, int index) {
		Integer questId = (Integer) activeLists[index].elementAt(i);
		return quests[questId.intValue()].questNo;
	}

	public static String getQuestTitle(int i, int index, int j) {
		Integer id = (Integer) activeLists[index].elementAt(i);
		QuestScript quest;
		return (quest = quests[id.intValue()]).labels[0];
	}

	public static String[] getQuestSteps(int i, int index) {
		Integer id = (Integer) activeLists[index].elementAt(i);

		QuestScript states;
		return (states = quests[id.intValue()]).getHintLines();
	}

	public static int getHeroLevel() {
		return CreatureStats.defaultJ;
	}

	public static String getItemName(int id) {
		return Game.getItemName((short) id);
	}

	public static boolean canComplete(int index) {
		Integer script = (Integer) activeLists[0].elementAt(index);
		QuestScript quest;
		return (quest = quests[script.intValue()]).isAvailable();
	}

	public static int getProgress(int index, int j) {
		Integer id = (Integer) activeLists[j].elementAt(index);

		QuestScript timer;
		return (timer = quests[id.intValue()]).checkComplete();
	}

	public static boolean isReady(int index) {
		Integer groups = (Integer) activeLists[0].elementAt(index);
		QuestScript section;
		return (section = quests[groups.intValue()]).isActive();
	}

	/**
	 * Layout: a version byte, 8 header bytes, a short for the table size, a short entry count,
	 * then for each entry a short index, an int offset and an int size. Indices not listed stay
	 * null, which is why the loops over quests skip nulls. A version other than 0 returns before
	 * quests is replaced.
	 */
	private static void loadScript(String path) {
		short recordCount = 0;
		int[][] entries = null;
		int slotLength;
		try {
			// Loads the file as a classpath resource through Class.getResourceAsStream.
			InputStream in = new Object().getClass().getResourceAsStream(path);
			DataInputStream binaryIn;
			if ((scriptVersion = (binaryIn = new DataInputStream(in)).readByte()) != 0) {
				System.out.println("quest script version error");
				binaryIn.close();
				in.close();
				return;
			}

			for (slotLength = 0; slotLength < scriptHeader.length; ++slotLength) {
				scriptHeader[slotLength] = binaryIn.readByte();
			}
			recordCount = binaryIn.readShort();
			entries = new int[binaryIn.readShort()][3];

			for (slotLength = 0; slotLength < entries.length; ++slotLength) {
				entries[slotLength][0] = binaryIn.readShort();
				entries[slotLength][1] = binaryIn.readInt();
				entries[slotLength][2] = binaryIn.readInt();
			}

			binaryIn.close();
			in.close();
		} catch (Exception ex) {
			System.out.println(ex.toString());
		}

		quests = new QuestScript[recordCount];

		for (slotLength = 0; slotLength < entries.length; ++slotLength) {
			quests[entries[slotLength][0]] = new QuestScript();
			quests[entries[slotLength][0]].dataOffset = entries[slotLength][1];
			quests[entries[slotLength][0]].dataSize = entries[slotLength][2];
			// Each created quest reads its own requirements from its offset and size.
			quests[entries[slotLength][0]].loadRequirements();
		}

	}

	/**
	 * Throws away every group and files each non-null quest again from its current status.
	 */
	private void rebuildGroups() {
		groups = new Vector();

		for (int i = 0; i < quests.length; ++i) {
			groupQuest(i);
		}

	}

	/**
	 * Fills activeLists[0] with the visible quests of the first group whose key matches, reloading
	 * each one. The outer index is reused, so the method returns after that group.
	 */
	public static void fillActiveGroup(int groupId) {
		// Cleared even when no group matches, so an unknown id leaves an empty list.
		activeLists[0] = new Vector();

		for (int i = 0; i < groups.size(); ++i) {
			Vector group;
			Integer key;
			if ((key = (Integer) (group = (Vector) groups.elementAt(i))
					.elementAt(0)).intValue() == groupId) {
				for (i = 1; i < group.size(); ++i) {
					Integer questId;
					if (quests[(questId = (Integer) group
							.elementAt(i)).intValue()].isVisible()) {
						activeLists[0].addElement(questId);
						quests[questId.intValue()].reload();
					}
				}

				return;
			}
		}

	}

	/**
	 * Reads in writeState's order: for each non-null quest a timer byte, a status byte, two
	 * booleans and a phase int, then the accepted count and, for each accepted quest, its id and
	 * one short per task. The same script must be loaded, or the per-quest records shift.
	 */
	public final void readState(DataInputStream in) throws IOException {
		activeLists[1] = new Vector();

		loadScript(scriptPath);

		for (int i = 0; i < quests.length; ++i) {
			if (quests[i] != null) {
				quests[i].timer = in.readByte();
				quests[i].status = in.readByte();
				quests[i].switchOn = in.readBoolean();
				quests[i].visited = in.readBoolean();
				quests[i].phase = in.readInt();
			}
		}

		int slotCount;
		slotCount = in.readShort();
		for (int i = 0; i < slotCount; ++i) {
			short questId = in.readShort();
			int found = 1;

			for (int activeNo = 0; activeNo < activeLists[1].size(); ++activeNo) {
				if (questId == ((Integer) activeLists[1].elementAt(activeNo)).intValue()) {
					found = 0;
				}
			}

			if (found != 0) {
				// Saved progress is stored after reload has run, so reload cannot overwrite it.
				quests[questId].reload();
				activeLists[1].addElement(new Integer(questId));

				for (int j = 0; j < quests[questId].tasks.length; ++j) {
					quests[questId].progress[j] = in.readShort();
				}
			}
		}
		// Groups are rebuilt last because the statuses read above decide each quest's key.
		rebuildGroups();
	}

	/**
	 * Clears the accepted list and resets every quest: timer comes from duration and status
	 * becomes 0.
	 */
	public final void resetQuests() {
		activeLists[1] = new Vector();
		loadScript(scriptPath);

		for (int i = 0; i < quests.length; ++i) {
			if (quests[i] != null) {
				quests[i].timer = (byte) quests[i].duration;
				quests[i].status = 0;
				if (quests[i].conditions != null) {
					for (int j = 0; j < quests[i].conditions.length; ++j) {
						// switchOn and visited take the first flag of opcode 5 and opcode 4
						// conditions; a later condition of the same opcode overwrites an earlier
						// one.
						if (quests[i].conditions[j].opcode == 5) {
							quests[i].switchOn = quests[i].conditions[j].flags[0];
						} else if (quests[i].conditions[j].opcode == 4) {
							quests[i].visited = quests[i].conditions[j].flags[0];
						}
					}
				}
			}
		}
		rebuildGroups();
	}

	/**
	 * A task advances by one only when every type-3 stock condition holds, any type-7 condition
	 * matches Game.currentMap, the event equals the task's start, and progress is below count.
	 */
	public final void advanceProgress(int eventId) {
		for (int slot = 0; slot < activeLists[1].size(); ++slot) {
			Integer id;
			QuestScript quest;
			quest = quests[(id = (Integer) activeLists[1].elementAt(slot)).intValue()];

			for (int j = 0; j < quest.tasks.length; ++j) {
				SlotInfo prog;
				int hasTrigger = 0;
				int match = 0;
				short slotId;
				short triggerId;
				short threshold;
				int cellCount = 0;
				boolean complete;

				// Setting cellCount to the length ends the scan at the first unmet stock
				// condition, but type 7 cells seen before that point have already been counted.
				// For example, cells [7 on map 12, 3 needing 2 of item 40], with the current map
				// 12, 2 held, a matching event and progress 0 of 1, raise progress to 1.
				for (complete = true; cellCount < (prog = quest.tasks[j]).cells.length; ++cellCount) {
					switch (prog.cells[cellCount].opcode) {
					case 3:
						triggerId = prog.cells[cellCount].shortArgs[0];
						threshold = prog.cells[cellCount].shortArgs[1];
						if (getStock(triggerId) < threshold) {
							complete = false;
							cellCount = prog.cells.length;
						}
						break;
					case 7:
						match = 1;
						slotId = prog.cells[cellCount].shortArgs[0];
						if (Game.currentMap == slotId) {
							hasTrigger = 1;
						}
						break;
					}
				}

				if (complete
						&& (match == 0 || hasTrigger != 0)
						&& eventId == quest.tasks[j].start
						&& quest.progress[j] < quest.tasks[j].count) {
					++quest.progress[j];
					// The message is line j of this accepted quest's progress lines, fetched after
					// the increment.
					Game.spawnMapEffect((byte) 5, 0, 0, 0, getQuestLines(slot, 1)[j]);
				}
			}
		}

	}

	/**
	 * Hands itemId and count to the bag's consume.
	 */
	public static void setStock(short itemId, short count) {
		Game.player.bagSlots.consume(itemId, count);
	}

	/**
	 * Here index is a position in activeLists[1], whereas activate and deactivate take positions
	 * in activeLists[0].
	 */
	public final void removeSelected(int index) {
		Integer id = (Integer) activeLists[1].elementAt(index);

		QuestScript quest;
		(quest = quests[id.intValue()]).abandon();
		this.ungroupQuest(id.intValue());
		this.updateGroupPriority();
		activeLists[1].removeElementAt(index);
	}

	/**
	 * Null quests are skipped here and in readState alike, so both must run against the same
	 * loaded table.
	 */
	public static void writeState(DataOutputStream out) throws IOException {
		int slot;
		for (slot = 0; slot < quests.length; ++slot) {
			if (quests[slot] != null) {
				out.writeByte(quests[slot].timer);
				out.writeByte(quests[slot].status);
				out.writeBoolean(quests[slot].switchOn);
				out.writeBoolean(quests[slot].visited);
				out.writeInt(quests[slot].phase);
			}
		}

		out.writeShort(activeLists[1].size());

		for (slot = 0; slot < activeLists[1].size(); ++slot) {
			Integer id;
			int j;
			out.writeShort(j = (id = (Integer) activeLists[1]
					.elementAt(slot)).intValue());

			for (int i = 0; i < quests[j].tasks.length; ++i) {
				out.writeShort(quests[j].progress[i]);
			}
		}

	}

	/**
	 * Each group's marker gets the highest status among its quests, with 3 ending the scan early;
	 * only the first Game.drops entry (an NPC) whose rank is the group id is updated.
	 */
	public final void updateGroupPriority() {
		for (int i = 0; i < groups.size(); ++i) {
			Vector gp = (Vector) groups.elementAt(i);
			int ps = 0;
			for (int j = 1; j < gp.size(); ++j) {
				Integer qi = (Integer) gp.elementAt(j);
				// updateStatus runs before getState so each marker reflects current conditions.
				// For example, states 1, 3, 2 give a marker of 3, and the third quest's
				// updateStatus is skipped in this pass.
				quests[qi.intValue()].updateStatus();
				int qs = quests[qi.intValue()].getState();
				if (ps < qs) {
					ps = qs;
					if (qs == 3) {
						break;
					}
				}
			}
			Integer gi = (Integer) gp.elementAt(0);
			SceneGate np = null;
			for (int k = 0; k < Game.drops.length; ++k) {
				if (Game.drops[k] != null && Game.drops[k].rank == gi.intValue()) {
					np = Game.drops[k];
					break;
				}
			}
			if (np != null) {
				np.bubbleTimer = (byte) ps;
			}
		}
	}

	/**
	 * Lowers phase by one per call for accepted quests only and stops at 0.
	 */
	public static void tickCooldowns() {
		for (int i = 0; i < activeLists[1].size(); ++i) {
			Integer qi = (Integer) activeLists[1].elementAt(i);
			if (quests[qi.intValue()].phase > 0) {
				--quests[qi.intValue()].phase;
			}
		}
	}
}
