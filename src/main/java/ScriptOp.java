/**
 * Quest-script operation: opcode plus the argument arrays readOperation fills for it.
 */
public final class ScriptOp {
    public byte opcode = 0;  
    public short[] shortArgs = null;  
    public byte[] byteArgs;   
    public boolean[] flags = null;    
    public int[] intArgs = null;      
}
