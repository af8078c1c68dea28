/*
 * Reads nine booleans from a stream and, on openMenu, hands them to a SkillScreen selection for
 * the current player.
 */
package unnamed;

import java.io.DataInputStream;

public final class FlagSet
{
    public boolean[] flags;
    
    public FlagSet(DataInputStream dis)
    {
        flags = new boolean[9];
        readFlags(dis);
    }
    
    private void readFlags(DataInputStream dis)
    {
        try
        {

        	// One readBoolean per flag, so the record is exactly nine bytes. A failed read leaves
        	// the remaining flags false.
        	for (int i = 0; i < flags.length; i ++)
        		flags[i] = dis.readBoolean();
        }
        catch (Exception e) { e.printStackTrace(); }    
    }
    
    public final void openMenu()
    {
        // Opens the selection only for the player's own character, not a computer one, passing
        // all nine flags.
        MapCharacter p = GameScreen.current.currentPlayerObj();
        
        if (!p.computerControlled)
        {
            SkillScreen skillScreen = new SkillScreen(MainCanvas.instance, p);
            skillScreen.trueVersion = true;
            skillScreen.loadImages();
            skillScreen.runSelection(flags);
        }
    }
}
