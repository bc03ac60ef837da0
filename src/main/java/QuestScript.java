/*
 * Quest record filled from one XOR-coded block of a shared script resource. load reads the block
 * at dataOffset/dataSize and parses the header, the condition list, the item tasks and two op
 * lists, then builds reward hint lines from the enterOps. updateStatus turns the conditions into a
 * status code; accept moves a quest to 3 and runs the exitOps; finish clears progress and runs the
 * enterOps; abandon sends it back to 2. load (through reload or loadRequirements) must run before
 * any of these, since the arrays they walk start as null.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

public final class QuestScript {
    public short questNo = 0;   
    public int dataOffset = 0;    
    public int dataSize = 0;      
    public String[] labels = null;        
    public short[] progress = null;       
    public SlotInfo[] tasks = null;       
    public ScriptOp[] conditions = null;   
    private ScriptOp[] exitOps = null;      
    public ScriptOp[] enterOps = null;     
    private String[] hintLines = null;    
    private String title = null;       
    /**
     * Codes as the methods use them: 0 is set when a condition fails, 1 when the hero level is
     * under the range, 2 means available, 3 accepted, 4 finished with no repeats left; 3, 4 and 5
     * are left alone by updateStatus.
     */
    public byte status = 0;           
    public byte category = 0;          
    int duration = 0;           
    public short[] limits = {-1, -1};    
    public short[] values = {0, 0};      
    /**
     * Repeat counter read by finish: a positive value is counted down, and while it stays nonzero
     * the quest returns to status 2.
     */
    public byte timer = 0;            
    /**
     * accept sets this to duration, finish and abandon to -1; only the value 0 makes checkComplete
     * answer -1.
     */
    public int phase = -1;         
    public boolean switchOn = true;   
    public boolean visited = true;     
    /**
     * Lower bound for the labels array length; load pads the names the block lacks.
     */
    public static byte minNameCount = 0;  

    public final void accept() {
        this.status = 3;  
        // From here on checkComplete reports -1 if phase is 0, so a duration of 0 marks the quest
        // as failed-by-phase at once.
        this.phase = this.duration; 
        for (int i = 0; i < this.tasks.length; i++) {
            // Progress starts at 0 here: finish and abandon clear it.
            this.progress[i] = (short)(this.progress[i] + Game.player.bagSlots.countItem(this.tasks[i].start));
        }
        // Opcodes 8 and 11 add to or set a stock entry, 12 subtracts intArgs[0] from
        // CreatureStats.scaleBase, 13 writes a flag; any other opcode is passed over.
        for (int i = 0; i < this.exitOps.length; i++) {
            switch(this.exitOps[i].opcode) {
                case 8: 
                    QuestManager.addStock(this.exitOps[i].shortArgs[0], this.exitOps[i].shortArgs[1]);
                    break;
                case 11: 
                    QuestManager.setStock(this.exitOps[i].shortArgs[0], this.exitOps[i].shortArgs[1]);
                    break;
                case 12: 
                    CreatureStats.scaleBase -= this.exitOps[i].intArgs[0];
                    break;
                case 13: 
                    CreatureStats.flags[this.exitOps[i].shortArgs[0]] = this.exitOps[i].flags[0];
            }
        }
    }

    public final boolean isAvailable() {
        if (this.status == 2) {
            return true;
        }
        return false;
    }

    public final boolean isVisible() {
        if (this.status != 4 && this.status != 0) {
            return true;
        }
        return false;
    }

    public final void updateStatus() {
        // Otherwise status is reset to 2 and each condition is checked in list order, each able to
        // lower it; every branch that sets 0 returns at once.
        if (this.status == 3 || this.status == 4 || this.status == 5) {return;}
        this.status = 2;  
        for (int i = 0; i < this.conditions.length; i++) {
            int condValue;
            switch(this.conditions[i].opcode) {
                case 6:
                    condValue = this.conditions[i].intArgs[0];
                    if (CreatureStats.scaleBase < condValue) {
                        this.status = 0;
                        return;
                    }
                    break;
                case 2:
                    short limit1 = this.conditions[i].shortArgs[1];
                    short limit2 = this.conditions[i].shortArgs[2];
                    // Example with shortArgs 1 and 2 equal to 10 and 20: level 8 gives status 1
                    // but the loop goes on, so a later failing condition can still make it 0;
                    // level 25 gives 0 and stops; shortArgs[0] is not read here.
                    condValue = QuestManager.getHeroLevel();
                    if(condValue < limit1)
                        this.status = 1;
                    else if (condValue > limit2) {
                        this.status = 0;
                        return;
                    }
                    break;

                case 3:
                    short stockIdx = this.conditions[i].shortArgs[0];
                    short stockMin = this.conditions[i].shortArgs[1];
                    if (QuestManager.getStock(stockIdx) < stockMin) {
                        this.status = 0;
                        return;
                    }
                    break;
                case 5:
                    if (!this.switchOn) {
                        this.status = 0;
                        return;
                    }
                    break;
                case 0:
                    // Opcode 0 requires the quest at index shortArgs[0] to have status 4, opcode 1
                    // requires it not to.
                    if (QuestManager.quests[this.conditions[i].shortArgs[0]].status != 4) {
                        this.status = 0;
                        return;
                    }
                    break;
                case 4:
                    if (!this.visited) {
                        this.status = 0;
                        return;
                    }
                    break;
                case 1:
                    if (QuestManager.quests[this.conditions[i].shortArgs[0]].status == 4) {
                        this.status = 0;
                        return;
                    }
                    break;
                default: 
                    break;
            }
        }
    }

    public final void finish() {
        for (int i = 0; i < this.progress.length; i++) {
            this.progress[i] = 0;
        }
        // Example: timer 3 becomes 2, so status goes back to 2; timer 1 becomes 0, giving status
        // 4; timer 0 stays 0 and also gives 4; a negative timer is never counted down and always
        // gives 2.
        if(this.timer > 0) {
            this.timer--;
        }
        if(this.timer != 0) {
            this.status = 2;
        } else {
            this.status = 4;
        }
        this.phase = -1;  
        // The enterOps are the rewards: 8 adds items, 9 adds intArgs[0] to scaleBase, 10 forwards
        // intArgs[0] to QuestManager.onQuestEvent, 11 sets a stock, 12 subtracts, 13 writes a
        // flag.
        for (int i = 0; i < this.enterOps.length; i++) {
            switch(this.enterOps[i].opcode) {
                case 8:
                    QuestManager.addStock(this.enterOps[i].shortArgs[0], this.enterOps[i].shortArgs[1]);
                    break;
                case 9:
                    CreatureStats.scaleBase += this.enterOps[i].intArgs[0];
                    break;
                case 10: 
                    QuestManager.onQuestEvent(this.enterOps[i].intArgs[0]);
                    break;
                case 13: 
                    CreatureStats.flags[this.enterOps[i].shortArgs[0]] = this.enterOps[i].flags[0];
                    break;
                case 12: 
                    CreatureStats.scaleBase -= this.enterOps[i].intArgs[0];
                    break;
                case 11: 
                    QuestManager.setStock(this.enterOps[i].shortArgs[0], this.enterOps[i].shortArgs[1]);
            }
        }
    }

    public final String getTitle() {
        return this.title;
    }

    public final String[] getProgressLines() {
        String[] lines = new String[this.tasks.length];
        for (int i = 0; i < lines.length; i++) {
            // Counts past the target are clamped for display, for example progress 7 of 5 prints
            // "5/5".
            short count = this.progress[i] > this.tasks[i].count ? this.tasks[i].count : this.progress[i];
            lines[i] = (new StringBuffer()).append(QuestManager.getItemName(this.tasks[i].start)).append(" ").append(count).append("/").append(this.tasks[i].count).toString();
        }
        return lines;
    }

    public final String[] getHintLines() {
        return this.hintLines;
    }    

    public final int getState() {
        // status 3 with phase 0 makes checkComplete return -1, which falls through to 1 like an
        // unfinished task; status 4 and 5 both give 0.
        if (this.status == 3 && this.checkComplete() == 1) {
            return 3;  
        }
        if (this.status == 2) {
            return 2;  
        }
        if (this.status == 3) {
            return 1;  
        }
        return 0;  
    }

    public final void loadRequirements() {
        // Only conditions, tasks and progress are kept, enough for updateStatus, checkComplete and
        // getProgressLines; accept, finish and abandon need the op lists again, so reload must run
        // before them.
        this.load();  
        this.labels = null;
        this.exitOps = null;
        this.enterOps = null;
        this.title = null;
        this.hintLines = null;
    }    

    public final int checkComplete() {
        // Before any check of tasks: a quest whose phase reached 0 is reported as -1 even with
        // every task met; a quest with no tasks returns 1.
        if (this.phase == 0) {
            return -1;
        }
        for (int i = 0; i < this.tasks.length; i++) {
            if (this.progress[i] < this.tasks[i].count) {
                return 0;
            }
        }
        return 1;  
    }

    public final boolean isActive() {
        if (this.status == 3 || this.status == 5) {
            return true;
        }
        return false;  
    }

    public final void reload() {
        this.load();  
    }
    private void load() {

        // The block is dataSize bytes starting dataOffset bytes into QuestManager.scriptPath, so
        // both fields must be set before load runs.
        byte[] buffer = new byte[this.dataSize];  
        byte keyIdx = 0;
        int i;
        try {

            DataInputStream conn;
            (conn = new DataInputStream((new Object()).getClass().getResourceAsStream(QuestManager.scriptPath))).skipBytes(this.dataOffset); 
            conn.readFully(buffer, 0, this.dataSize);  
            conn.close();
            // Decode the block with the repeating XOR key
            for (i = 0; i < buffer.length; i++) {
                // keyIdx walks the QuestManager.scriptHeader bytes and wraps to 0 at their end, so
                // byte i of the block uses key byte i mod the key length.
                buffer[i] ^= QuestManager.scriptHeader[keyIdx];

                if (++keyIdx >= QuestManager.scriptHeader.length) {
                    keyIdx = 0;
                }
            }
            ByteArrayInputStream bis = new ByteArrayInputStream(buffer);  
            DataInputStream dis = new DataInputStream(bis);
            this.questNo = dis.readShort();        
            byte nameCount = dis.readByte();  
            // Example: nameCount 2 and minNameCount 4 give four labels, the last two set to "未命名"
            // ("unnamed"); a nameCount above the bound keeps its own size.
            this.labels = new String[nameCount < minNameCount ? minNameCount:nameCount];  
            for (i = 0; i < this.labels.length; i++) {
                if (i < nameCount) {
                    this.labels[i] = dis.readUTF();
                } else {
                    this.labels[i] = "未命名";
                }
            }
            this.title = dis.readUTF();            
            // One header byte after the title is read and discarded, as is one byte at the start
            // of each task below.
            dis.readByte();
            this.category = dis.readByte();        
            this.duration = dis.readInt();         
            this.limits[0] = dis.readShort();     
            this.limits[1] = dis.readShort();     
            this.values[0] = dis.readShort();      
            this.values[1] = dis.readShort();      
            this.conditions = new ScriptOp[dis.readByte()]; 
            for (i = 0; i < this.conditions.length; i++) {
                this.conditions[i] = readOperation(dis);
            }
            byte taskCount = dis.readByte();      
            // progress is made only on the first load, so reload and loadRequirements keep the
            // counts already gathered.
            if (this.progress == null) {
                this.progress = new short[taskCount];
                for (i = 0; i < this.progress.length; i++) {
                    this.progress[i] = 0;
                }
            }
            this.tasks = new SlotInfo[taskCount];  
            for (i = 0; i < this.tasks.length; i++) {
                this.tasks[i] = new SlotInfo();
                dis.readByte();
                this.tasks[i].start = dis.readShort();    
                this.tasks[i].count = dis.readShort();    
                byte condCount = dis.readByte();  
                this.tasks[i].cells = new ScriptOp[condCount];  
                for (int j = 0; j < this.tasks[i].cells.length; j++) {
                    this.tasks[i].cells[j] = readOperation(dis);
                }
            }
            this.exitOps = new ScriptOp[dis.readByte()]; 
            for (i = 0; i < this.exitOps.length; i++) {
                this.exitOps[i] = readOperation(dis);
            }
            this.enterOps = new ScriptOp[dis.readByte()]; 
            for (i = 0; i < this.enterOps.length; i++) {
                this.enterOps[i] = readOperation(dis);
            }
            // Only opcodes 8, 9 and 10 become hint lines ("item xN", "金币x" gold and "经验值x"
            // experience), so temp is sized for the worst case and trimmed to idx entries below.
            String[] temp = new String[this.enterOps.length];  
            int idx = 0;
            for (i = 0; i < this.enterOps.length; i++) {
                if (this.enterOps[i].opcode == 8) {
                    temp[idx++] = (new StringBuffer()).append(QuestManager.getItemName(this.enterOps[i].shortArgs[0])).append("x").append(this.enterOps[i].shortArgs[1]).toString();
                } else if (this.enterOps[i].opcode == 9) {
                    temp[idx++] = (new StringBuffer()).append("金币x").append(this.enterOps[i].intArgs[0]).toString();
                } else if (this.enterOps[i].opcode == 10) {
                    temp[idx++] = (new StringBuffer()).append("经验值x").append(this.enterOps[i].intArgs[0]).toString();
                }
            }
            this.hintLines = new String[idx];
            System.arraycopy(temp, 0, this.hintLines, 0, idx);

            dis.close();
            bis.close();
        } catch (Exception e) {
            System.out.println(e.toString());
        }
    }

    private static ScriptOp readOperation(DataInputStream dis) throws IOException {
        ScriptOp op = new ScriptOp();
        // The opcode alone decides how many bytes follow, for example opcode 10 reads a short then
        // an int, six bytes; an opcode not listed reads nothing more, so the next op starts right
        // after it.
        op.opcode = dis.readByte();  
        switch (op.opcode) {
            case 2: 
                op.shortArgs = new short[3];
                op.shortArgs[0] = dis.readShort();
                op.shortArgs[1] = dis.readShort();
                op.shortArgs[2] = dis.readShort();
                break;
            case 14: 
                op.shortArgs = new short[3];
                op.shortArgs[0] = dis.readShort();
                op.shortArgs[1] = dis.readShort();
                op.shortArgs[2] = dis.readShort();
                op.byteArgs = new byte[1];
                op.byteArgs[0] = dis.readByte();
                break;
            case 13: 
                op.shortArgs = new short[1];
                op.shortArgs[0] = dis.readShort();
                op.flags = new boolean[1];
                op.flags[0] = dis.readBoolean();
                break;
            case 10: 
                op.shortArgs = new short[1];
                op.shortArgs[0] = dis.readShort();
                op.intArgs = new int[1];
                op.intArgs[0] = dis.readInt();
                break;
            case 3: 
            case 8: 
            case 11: 
                op.shortArgs = new short[2];
                op.shortArgs[0] = dis.readShort();
                op.shortArgs[1] = dis.readShort();
                break;
            case 0: 
            case 1: 
            case 7: 
                op.shortArgs = new short[1];
                op.shortArgs[0] = dis.readShort();
                break;
            case 5: 
            case 4: 
                op.flags = new boolean[1];
                op.flags[0] = dis.readBoolean();
                break;
            case 6: 
            case 9: 
            case 12: 
                op.intArgs = new int[1];
                op.intArgs[0] = dis.readInt();
        }
        return op;
    }

    /**
     * Abandoning makes the quest available again, clears its progress and undoes exitOps: items
     * given by opcode 8 are taken back (setStock), and opcode 13 flags are inverted.
     */
    public final void abandon() {
        // Status goes straight to 2 without rerunning updateStatus, and phase -1 keeps
        // checkComplete from answering -1.
        this.status = 2;
        this.phase = -1;
        for (int i = 0; i < this.progress.length; i++) {
            this.progress[i] = 0;
        }
        for (int i = 0; i < this.exitOps.length; i++) {
            switch(this.exitOps[i].opcode) {
                case 8: 
                    QuestManager.setStock(this.exitOps[i].shortArgs[0], this.exitOps[i].shortArgs[1]);
                    break;
                case 13: 
                    CreatureStats.flags[this.exitOps[i].shortArgs[0]] = !this.exitOps[i].flags[0];
            }
        }
    }

}
