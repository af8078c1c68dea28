/*
 * Reads a level's track name from a stream, discarding the two bytes after it; applyTrack then
 * makes that name the current board's music and plays it.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class LevelHeader
{
	public String name = "";
	
	public LevelHeader(DataInputStream is)
	{
		readHeader(is);
	}

	private void readHeader(DataInputStream is)
	{
		try
		{
			name = is.readUTF();
			
			is.readByte();
			is.readByte();
		}
		catch (IOException ex)
		{
			ex.printStackTrace();
		}
	}
	
	public final void applyTrack(){
		GameScreen.current.board.musicTrack = name;
		GameScreen.current.board.playMusic();
	}
}
