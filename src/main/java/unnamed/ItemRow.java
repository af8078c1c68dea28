package unnamed;

import javax.microedition.lcdui.Graphics;

public final class ItemRow {
    public TileMap table;
    public byte        row;

    public byte        column;

    public ItemRow(Graphics g, TileMap m, GameScreen gs) {
        this.table = m;
    }

    /**
     * Both only forward row and column: isoX to TileMap's static isoX, isoY to the table's
     * isoY.
     */
    public final int isoX() {
        return TileMap.isoX(this.row, this.column);
    }

    public final int isoY() {
        return this.table.isoY(this.row, this.column);
    }
}
