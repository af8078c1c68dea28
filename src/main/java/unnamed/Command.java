/*
 * Stream record of a one-byte kind and a four-byte amount that changes a Land's price. Kind 0
 * raises the price by amount and any other kind cuts it. A failed read leaves unread fields at 0.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class Command
{
    private static final byte PRICE_UP = 0;
	
    public byte kind;
    public int amount;
    
    public Command(DataInputStream dis)
    {
        readCommand(dis);
    }
    
    private void readCommand(DataInputStream dis)
    {
        try
        {
        	kind = dis.readByte();
        	amount = dis.readInt();
        }
        catch (IOException e)       { e.printStackTrace(); }
    }
    
    public final void execute(Land land)
    {
        if (kind == PRICE_UP)
            land.raisePrice(amount);
        else
            land.cutPrice(amount);
    }    
}
