/*
 * Stream record holding one four-byte id. activate looks the building up by that id through
 * MainCanvas.audio and activates it.
 */
package unnamed;

import java.io.DataInputStream;

public final class ObjectRef
{
    public int objectId;
    
    public ObjectRef(DataInputStream dis)
    {
        readId(dis);
    }
    
    private void readId(DataInputStream dis)
    {
        try
        {
        	objectId = dis.readInt();
        } catch (Exception e) { e.printStackTrace(); }
    }
    
    public final void activate()
    {
        MainCanvas.audio.getBuilding(objectId).activate();
    }
}
