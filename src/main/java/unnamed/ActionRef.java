/*
 * Two-byte stream record naming a target entity and an action. sendAction and sendActionAt look
 * the target up by id through MainCanvas.audio and pass it the action with a position; a missing
 * target is ignored.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.game.Sprite;

public final class ActionRef
{
    public byte targetId;
    public byte actionId;
    
    public ActionRef(byte targetId, byte actionId)
    {
        this.targetId = targetId;
        this.actionId = actionId;
    }
    
    public ActionRef(DataInputStream dis)
    {
        readAction(dis);
    }
    
    private void readAction(DataInputStream dis)
    {
        try
        {
        	this.targetId = dis.readByte();
        	this.actionId = dis.readByte();
        }
        catch (IOException e)       { e.printStackTrace(); }
    }
    
    public final void sendAction(int x, int y)
    {
        Entity e;
        if ((e = MainCanvas.audio.findEntity(targetId)) != null)
        {
            e.perform(actionId, x, y);
        }
    }
    
    public final void sendActionAt(Sprite s)
    {
        Entity e = MainCanvas.audio.findEntity(targetId);
        
        // This waits one frame even when the target is missing. The target is centred over s with
        // its bottom edge on s's top: s at x 40, width 32, and a 16-wide target give x = 40 + (32
        // - 16) / 2 = 48.
        GameScreen.current.waitFrame();
        
        if (e != null)
        {
            e.perform(actionId, 
                       (s.getX() + ((s.getWidth() - e.sprite.getWidth()) / 2)), 
                        s.getY() - e.sprite.getHeight());
        }
    }
}
