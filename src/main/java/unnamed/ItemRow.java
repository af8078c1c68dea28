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
     * Both getters only forward row and column: getValue to static isoX, getPrice to the table's
     * isoY.
     */
    public final int getValue() {
        return TileMap.isoX(this.row, this.column);
    }

    public final int getPrice() {
        return this.table.isoY(this.row, this.column);
    }
}
