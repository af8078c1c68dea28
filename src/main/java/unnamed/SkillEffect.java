/*
 * Loads /images/skillthing/<skillId>.png as a Sprite. draw centres it across board.pixelWidth from
 * x and sets its bottom three quarters down board.pixelHeight from y.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class SkillEffect {
	public TileMap board;
	public Sprite sprite;

	public SkillEffect(TileMap board, byte skillId) {
		// A failed image load is only printed, leaving sprite null.
		try {
			this.sprite = new Sprite(Image.createImage(new StringBuffer()
					.append("/images/skillthing/").append(skillId).append(
							".png").toString()));
		} catch (Exception e) {
			e.printStackTrace();
		}

		this.board = board;
	}

	public final void draw(Graphics graphics, int x, int y) {
		this.sprite.setPosition(
				x + (this.board.pixelWidth - this.sprite.getWidth()) / 2,
				y + this.board.pixelHeight * 3 / 4
						- this.sprite.getHeight());
		this.sprite.paint(graphics);
	}
}
