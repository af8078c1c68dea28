/*
 * Reads one encoded event record (a target mode, a tile coordinate, a route filter and a list of
 * typed actions) and later applies those actions to the board cells the mode selects. The
 * constructor reads the record in a fixed field order, so the stream must be positioned at the
 * mode byte. applyActions calls findTargets, then runs every stored action against each selected
 * Land in list order, dispatching on the action's runtime type. Marker strings stand for action
 * types that carry no payload.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

public final class EventScript {
    public byte mode;
    public byte tileX;
    public byte tileY;
    public byte typeFilter;
    /**
     * Holds Trigger, Command and ActionRef objects and marker String values in stream order;
     * applyActions runs them in this same order for each target.
     */
    public Vector actions;

    public EventScript(DataInputStream in) {
        this.actions = new Vector();
        readActions(in);
    }

    private void readActions(DataInputStream in) {
        try {
            this.mode = in.readByte();
            this.tileX = in.readByte();
            this.tileY = in.readByte();
            this.typeFilter = in.readByte();
            // The count is a signed byte, so a stored value of 128 or more reads as negative and
            // the loop adds no actions.
            byte count = in.readByte();
            for (int i = 0; i < count; ++i) {
                byte type = in.readByte();
                // Each action is a type byte, optionally followed by a payload that the Trigger,
                // Command or ActionRef constructor reads. Types 2 to 4 read no payload and store a
                // marker string instead. Any other type byte adds nothing.
                switch (type) {
                case 0: {
                    this.actions.addElement(new Trigger(in));
                    break;
                }
                case 1: {
                    this.actions.addElement(new Command(in));
                    break;
                }
                case 2: {
                    this.actions.addElement("\u5f37\u5236\u62cd\u8ce3");
                    break;
                }
                case 3: {
                    this.actions.addElement("\u9583\u792b");
                    break;
                }
                case 4: {
                    this.actions.addElement("\u79fb\u52d5\u7126\u9ede");
                    break;
                }
                case 5: {
                    this.actions.addElement(new ActionRef(in));
                    break;
                }
                }
            }
        } catch (IOException e) {
            // On a read error, the fields read so far keep their values and actions keeps the
            // entries parsed before the failure.
            e.printStackTrace();
        }
    }

    public final void applyActions() {
        Vector targets = findTargets();
        for (int t = 0; t < targets.size(); ++t) {
            Land land = (Land)targets.elementAt(t);
            for (int j = 0; j < this.actions.size(); ++j) {
                if (this.actions.elementAt(j) instanceof Trigger) {
                    ((Trigger)this.actions.elementAt(j)).trigger(land);
                } else if (this.actions.elementAt(j) instanceof Command) {
                    ((Command)this.actions.elementAt(j)).execute(land);
                } else if (this.actions.elementAt(j) instanceof ActionRef) {
                    // The point passed to sendAction comes from the script's own tile, converted
                    // to isometric screen coordinates and shifted by the camera. It does not
                    // depend on the Land being processed.
                    int ix = TileMap.isoX(this.tileX, this.tileY) + GameScreen.cameraX;
                    int iy = GameScreen.current.board.isoY(this.tileX, this.tileY) + GameScreen.cameraY;
                    ((ActionRef)this.actions.elementAt(j)).sendAction(ix, iy);
                } else if (this.actions.elementAt(j) instanceof String && !this.actions.elementAt(j).equals("\u5f37\u5236\u62cd\u8ce3")) {
                    // The first marker string is excluded by the condition above and does nothing
                    // here. The other two act on the current Land's column and row.
                    if (this.actions.elementAt(j).equals("\u9583\u792b")) {
                        GameScreen.current.board.flashSelection(land.col, land.row);
                    } else if (this.actions.elementAt(j).equals("\u79fb\u52d5\u7126\u9ede")) {
                        GameScreen.current.moveCursorTo(land.col, land.row);
                    }
                }
            }
        }
    }

    /**
     * Selects targets by mode. Mode 0 picks the nextLand of the cell under the current player, if
     * it has one. Mode 1 picks the single cell at tileX/tileY. Mode 2 picks every cell whose
     * nextLand is on the same route. Mode 3 picks every cell whose route equals typeFilter. Any
     * other mode returns an empty vector, so applyActions does nothing.
     */
    private Vector findTargets() {
        Vector v = new Vector();
        if (this.mode == 0) {
            MapCharacter p = GameScreen.current.currentPlayerObj();
            int idx = GameScreen.current.board.cellIndex(p.tX, p.tY);
            if (GameScreen.current.board.cells[idx].nextLand != null) {
                v.addElement(GameScreen.current.board.cells[idx].nextLand);
            }
        } else if (this.mode == 1) {
            v.addElement(GameScreen.current.board.cells[GameScreen.current.board.cellIndex(this.tileX, this.tileY)]);
        } else if (this.mode == 2) {
            for (int i = 0; i < GameScreen.current.board.cells.length; ++i) {
                Land land = GameScreen.current.board.cells[i];
                // A cell is kept only if it has a nextLand with an equal route value. For example,
                // a cell on route 2 whose nextLand is on route 3 is skipped.
                if (GameScreen.current.board.cells[i].nextLand == null || GameScreen.current.board.cells[i].nextLand.route != land.route) {
                    continue;
                }
                v.addElement(land);
            }
        } else if (this.mode == 3) {
            for (int i = 0; i < GameScreen.current.board.cells.length; ++i) {
                Land land = GameScreen.current.board.cells[i];
                if (this.typeFilter != land.route) {
                    continue;
                }
                v.addElement(land);
            }
        }
        return v;
    }
}
