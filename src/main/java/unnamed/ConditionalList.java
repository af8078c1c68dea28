package unnamed;

import java.io.DataInputStream;
import java.util.Vector;

/**
 * Two entry lists read from a stream. runChosen runs one of them, chosen by a flag test.
 */
public final class ConditionalList
{
    private static final byte MODE_FLAG = 0;
    private static final byte MODE_FLAG_EXTRA = 1;
	
    public byte mode;
    public int value;
    public byte extra;
    public Vector[] lists;
    
    public ConditionalList(DataInputStream dis)
    {
        lists = new Vector[2];
        readData(dis);
    }

    private void readData(DataInputStream dis)
    {
        // On a read failure the trace is printed, and any list not yet reached stays null.
        try
        {
        	mode = dis.readByte();
        	value = dis.readInt();
        	extra = dis.readByte();
    
        	for (int i = 0; i < lists.length; i ++)
            {
                lists[i] = new Vector();
    
                // The count is a signed byte, so at most 127 entries are read; a negative count
                // reads none.
                byte size = dis.readByte();
    
    
                for (int j = 0; j < size; j ++)
                {
                    byte type = dis.readByte();
    
                    Building.readEntry(lists[i], dis, type);
                }
            }
        }
        catch (Exception e) { e.printStackTrace(); }
    }

    public final void runChosen()
    {
        // A true test runs lists[0] and a false one runs lists[1]. A mode other than 0 or 1
        // runs nothing.
        switch (mode)
        {
            case MODE_FLAG:
                Building.runList(Building.checkFlag(value) ? lists[0] : lists[1]);
                break;

            case MODE_FLAG_EXTRA:
                Building.runList(Building.checkFlagWithExtra(value, extra) ? lists[0] : lists[1]);
                break;
        }
    }
}
