/**
 * Public holder for a count, a start value and ScriptOp cells.
 */
public final class SlotInfo 
{
  public short count;
  public short start = 0;
  public ScriptOp[] cells;

  public SlotInfo()
  {
    count = 0;
    cells = null;
  }
}
