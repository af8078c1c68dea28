/*
 * Models one player or computer piece on an isometric tile board: where it stands (tX, tY), which
 * way it faces, its money, hp, status counters and the Land cells it owns. Three movement entry
 * points share the four move* methods. moveSteps walks a counted number of road steps and handles
 * tiles and corners on the way. moveTo walks until it reaches a given tile. walkTo follows a route
 * that spreadCost and tracePath build in map.overlayIds and the static pathStack. The constructors
 * read GameScreen.current and its board, so a screen must exist first, and save and load must keep
 * the same field order.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Stack;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

// 地圖上的角色
// 支援方向移動、顯示HP與名稱
public final class MapCharacter {

    /**
     * Identity table indexed by animFrame % 5; setDirection adds 5 to it to reach the second half
     * of the 10-frame walk strip.
     */
    public static final byte[] walkFrames = {0, 1, 2, 3, 4};
    /**
     * Static, so every character shares it: tracePath pushes slots onto it and walkStack pops
     * until it is empty.
     */
    public static Stack pathStack = new Stack(); // 路徑堆疊
    /**
     * Its frame is chosen by type in drawLabelAt, so a type needs a matching frame in this image.
     */
    public static Sprite nameLabel = Resources.loadSprite("/images/system/name.png", 1, 8);

    /**
     * Pixel offsets added to the isometric tile position by screenX and screenY; loadPic sets them
     * from the sprite size.
     */
    public int posX = 0, posY = 0;                     // 繪圖位移
    /**
     * Static and shared; drawArrow resets its transform, frame and position on every draw, so no
     * state carries over between calls.
     */
    public static Sprite arrow = Resources.loadSprite("/images/system/stand.png", 2, 1); // 方向箭頭圖
    public Sprite chrSprite;                           // 角色圖片
    public GameScreen gameScreen;
    public TileMap map;
    /**
     * -1 means none. triggerTile copies a tile tag here, render hides the sprite while it is 7,
     * and clearStatus resets only 0, 1 and 7.
     */
    public byte status = -1;                           //狀態代號

    /**
     * Holds the board's own Land objects, as load fetches them with map.cellAt; save writes their
     * count as a single byte.
     */
    public Vector items;        // 擁有的土地
    public boolean computerControlled = true;                       // 是否為電腦控制的角色
    public String name = "NPC";                        // 角色名字
    public Sprite tileSprite;                          // 角色站立於格子中的圖
    public int type;                                   // 角色編號或人物圖代號
    /**
     * 0 while idle and 1 while walking; render animates and places the sprite differently in each
     * state.
     */
    public byte moveState;                          // 移動狀態
    public int nameColor;                              // 名字顏色
    public boolean visible = true;
    /**
     * The tile-based constructor starts hp at hpMax; the stream constructor takes hp from the save
     * data instead.
     */
    public int hp, hpMax = 100; // 體力與體力上限
    /**
     * Index 0 is the bar frame, drawn once; index 1 is a 23-frame segment sprite that drawHpBar
     * repeats.
     */
    public Sprite[] hpBitmap = new Sprite[2];          // 血條圖案
    public Image head;
    /**
     * isReady is true only at zero; the poison tile in triggerTile sets it to 2.
     */
    public int statusTimes = 0;                    //狀態次數
    public byte statusId;                      // 狀態代號

    /**
     * Static scratch array indexed 0 east, 1 west, 2 north, 3 south. updateMoveOptions refills it
     * for the current character before each use.
     */
    public static boolean[] canMoveDir = new boolean[4];
    public byte animInterval = 5, animCounter = 0, animFrame = 0; // 換圖間隔、計數器與目前動畫圖
    /**
     * Reused by collectPath and collectReachable: both clear it and return this same Vector, so a
     * caller's earlier result is emptied by the next call.
     */
    public Vector pathCells = new Vector(); // 儲存格子
    /**
     * Walking cursor of {direction, x, y} that collectPath and collectReachable feed back into
     * nextStep.
     */
    public byte[] stepState = new byte[3];
    /**
     * Facing, using the same 0 east, 1 west, 2 north, 3 south codes as canMoveDir and overlayIds;
     * the default is 1.
     */
    public byte direct = 1;

    public int money;

    /**
     * triggerTile sets this to 2 on tag 1 tiles.
     */
    public byte slowTimes; ///一次能走幾步
    /**
     * Tile column and row. The move methods change them halfway through each step's animation.
     */
    public byte tX, tY; // 現在座標列

    // 建構子
    public MapCharacter(int type, byte tx, byte ty, boolean computerControlled) {
        // items, gameScreen and map must be set before loadPic, which reads map.mapName and
        // map.pixelHeight.
        items = new Vector();
        gameScreen = GameScreen.current;
        this.map = this.gameScreen.board;
        this.computerControlled = computerControlled;
        this.type = type;
        this.tX = tx;
        this.tY = ty;
        this.hp = this.hpMax;
        this.loadPic();
    }

    // 建構子
    public MapCharacter(DataInputStream dataInputStream) {
        // load must run before loadPic because the type it reads picks every sprite and image;
        // load also needs map for cellAt.
        items = new Vector();
        gameScreen = GameScreen.current;
        this.map = gameScreen.board;
        this.load(dataInputStream);
        this.loadPic();
    }

    // 角色資料
    private void loadPic() {
        // Types 0 to 7 get a fixed name and name colour. Any other type keeps the defaults "NPC"
        // and colour 0 but still loads images numbered type + 1.
        switch (this.type) {
            case 0:
                nameColor = 0xffe882;
                this.name = "奶油獅";
                break;
            case 1:
                nameColor = 0xebb6cb;
                this.name = "傑克";
                break;
            case 2:
                nameColor = 0xb6bcf4;
                this.name = "巨人";
                break;
            case 3:
                nameColor = 0xebb6cb;
                this.name = "後母";
                break;
            case 4:
                nameColor = 0xb6bcf4;
                this.name = "壞姐姐";
                break;
            case 5:
                nameColor = 0xebb6cb;
                this.name = "撲克小兵";
                break;
            case 6:
                nameColor = 0xb6bcf4;
                this.name = "魔幻貓";
                break;
            case 7:
                nameColor = 0xa1d292;
                this.name = "紅心女王";
        }
        this.chrSprite = Resources.loadSprite("/images/man/man" + (type + 1) + ".png", 10, 1);
        this.head = Resources.loadImage("/images/face/face" + (type + 1) + ".png");
        // Type 0 always uses usertile1. Other types shift the number per map: map0 uses type+1,
        // map1 uses type-1 and map2 uses type-3, so type 3 on map1 loads usertile2. On any other
        // map name tileSprite stays null.
        if (type == 0) {
            this.tileSprite = Resources.loadSprite("/images/map/usertile" + (type + 1) + ".png", 1, 1);
        } else if (this.map.mapName.equals("map0")) {
            this.tileSprite = Resources.loadSprite("/images/map/usertile" + (type + 1 - 0) + ".png", 1, 1);
        } else if (this.map.mapName.equals("map1")) {
            this.tileSprite = Resources.loadSprite("/images/map/usertile" + (type + 1 - 2) + ".png", 1, 1);
        } else if (this.map.mapName.equals("map2")) {
            this.tileSprite = Resources.loadSprite("/images/map/usertile" + (type + 1 - 4) + ".png", 1, 1);
        }

        // Centres the sprite in the tile width and puts its bottom 15 px above pixelHeight.
        this.posX = (TileMap.stepHalfWidth - this.chrSprite.getWidth()) / 2;// 面塊寬
        this.posY = this.map.pixelHeight - this.chrSprite.getHeight() - 15;        // 面塊高

        // The segment sprite is cut into 23 frames, which matches the 23 used in drawHpBar's
        // ratio.
        this.hpBitmap[0] = Resources.loadSprite("/images/system/hpbar1.png", 1, 1);
        this.hpBitmap[1] = Resources.loadSprite("/images/system/hpbar2.png", 23, 1);

        // Applies the frame and transform for the starting facing, either the default west or the
        // value load read.
        this.setDirection(this.direct);
    }

    // 存檔
    public final void save(DataOutputStream dataOutputS) {
        // Field order: type, control flag, tX, tY, direct, money, hp, statusId, statusTimes, land
        // count, then each Land's own record. load reads them back in this exact order, so a
        // change here needs the same change there.
        try {
            dataOutputS.writeByte(type);
            dataOutputS.writeBoolean(computerControlled);
            dataOutputS.writeByte(tX);
            dataOutputS.writeByte(tY);
            dataOutputS.writeByte(direct);

            dataOutputS.writeInt(money);
            dataOutputS.writeInt(hp);
            dataOutputS.writeByte(statusId);
            dataOutputS.writeInt(statusTimes);

            dataOutputS.writeByte(items.size());
            for (int i = 0; i < items.size(); i++) {
                ((Land) items.elementAt(i)).save(dataOutputS);
            }
        } catch (Exception e) {
            // Errors are printed and not rethrown, so the caller cannot tell whether a partial
            // record was written.
            e.printStackTrace();
        }
    }

    // 讀檔
    private void load(DataInputStream dataInputS) {
        try {
            this.type = dataInputS.readByte();
            this.computerControlled = dataInputS.readBoolean();
            // Java evaluates arguments left to right, so the first readByte is x and the second is
            // y, matching save.
            this.setTilePosition(dataInputS.readByte(), dataInputS.readByte());
            this.direct = dataInputS.readByte();

            this.money = dataInputS.readInt();
            this.hp = dataInputS.readInt();
            this.statusId = dataInputS.readByte();
            this.statusTimes = dataInputS.readInt();

            Land land;
            // Each land record starts with its x and y bytes, which select an existing map cell.
            // The remaining five fields overwrite that cell in place, and the cell is then added
            // to items.
            byte s = dataInputS.readByte();
            for (int i = 0; i < s; i++) {
                land = this.map.cellAt(dataInputS.readByte(), dataInputS.readByte());
                land.value = dataInputS.readInt();
                land.power = dataInputS.readInt();
                land.state = dataInputS.readByte();
                land.level = dataInputS.readByte();
                land.route = dataInputS.readByte();
                this.items.addElement(land);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final int getItemCount() {
        return this.items.size();
    }

    /**
     * Counts only owned lands with level above 0; for levels {0, 2, 1} the result is 2.
     */
    public final int countUsableItems() {
        int count = 0;
        for (int i = 0; i < this.items.size(); ++i) {
            Land land = ((Land) this.items.elementAt(i));
            if (land.level > 0) {
                ++count;
            }
        }
        return count;
    }

    // 面設定（格子座標）

    public final void setTilePosition(byte x, byte y) {
        this.tX = x;
        this.tY = y;
    }

    /**
     * A character can act only when its status countdown is zero.
     */
    public final boolean isReady() {
        if (this.statusTimes == 0) {
            return true;
        }
        return false;
    }


    /**
     * Other status codes survive this call unchanged.
     */
    public final void clearStatus() {
        if (this.status == 0 || this.status == 1 || this.status == 7) {
            this.status = -1;
        }
    }


    /**
     * Each step tries the facing direction first, then the two side directions. A move method
     * returns false only when its neighbour is not road, so the next fallback runs only then. len
     * is the number of steps left after this one: with steps = 3 it passes 2, 1 and then 0, and
     * that value is shown through gameScreen.bigNumberValue.
     */
    public final void moveSteps(int steps, boolean mirrored) {
        // Set before walking so render moves the sprite with the camera instead of pinning it to
        // its tile.
        this.moveState = 1;
        // A mirrored walk: each direction first tries the opposite move. That move sets the
        // facing back to the same direct, so following steps stay on this branch. Corner and
        // kind-6 tiles get no special handling here.
        if (mirrored) {
            for (int step = 0; step < steps; ++step) {
                switch (this.direct) {
                    case 0:// 東
                        if (!this.moveWest(mirrored, steps - step - 1)) {
                            if (!this.moveNorth(mirrored, steps - step - 1)) {
                                this.moveSouth(mirrored, steps - step - 1);
                            }
                        }
                        break;
                    case 1:// 西
                        if (!this.moveEast(mirrored, steps - step - 1)) {
                            if (!this.moveNorth(mirrored, steps - step - 1)) {
                                this.moveSouth(mirrored, steps - step - 1);
                            }
                        }
                        break;
                    case 2:// 北
                        if (!this.moveSouth(mirrored, steps - step - 1)) {
                            if (!this.moveEast(mirrored, steps - step - 1)) {
                                this.moveWest(mirrored, steps - step - 1);
                            }
                        }
                        break;
                    case 3:// 南
                        if (!this.moveNorth(mirrored, steps - step - 1)) {
                            if (!this.moveEast(mirrored, steps - step - 1)) {
                                this.moveWest(mirrored, steps - step - 1);
                            }
                        }
                        break;
                }
                gameScreen.setCursorPosition(this.tX, this.tY);
                // triggerTile returns true only for a tag 2 tile passed before the final step,
                // which ends the walk early.
                if (triggerTile(step, steps)) {
                    break;
                }
            }
        } else {
            // Forward walk. Unlike the mirrored branch, it also handles kind 6 tiles and corner
            // choices on intermediate tiles.
            for (int step = 0; step < steps; ++step) {
                switch (this.direct) {
                    case 0:// 東
                        if (!this.moveEast(mirrored, steps - step - 1)) {
                            if (!this.moveNorth(mirrored, steps - step - 1)) {
                                this.moveSouth(mirrored, steps - step - 1);
                            }
                        }
                        break;
                    case 1:// 西
                        if (!this.moveWest(mirrored, steps - step - 1)) {
                            if (!this.moveNorth(mirrored, steps - step - 1)) {
                                this.moveSouth(mirrored, steps - step - 1);
                            }
                        }
                        break;
                    case 2:// 北
                        if (!this.moveNorth(mirrored, steps - step - 1)) {
                            if (!this.moveEast(mirrored, steps - step - 1)) {
                                this.moveWest(mirrored, steps - step - 1);
                            }
                        }
                        break;
                    case 3:// 南
                        if (!this.moveSouth(mirrored, steps - step - 1)) {
                            if (!this.moveEast(mirrored, steps - step - 1)) {
                                this.moveWest(mirrored, steps - step - 1);
                            }
                        }
                        break;
                }
                gameScreen.setCursorPosition(this.tX, this.tY);
                // 檢查目前格子標記事件
                if (triggerTile(step, steps)) {
                    break;
                }
                // 移動至轉角處，允許改變方向
                if (step != steps - 1) {
                    MapTile tile = map.tileAt(tX,
                            this.tY);

                    // moveState drops to 0 during the tile's trigger so render treats the
                    // character as idle, then it returns to 1 for the remaining steps.
                    if (tile.type == 6) {
                        moveState = 0;
                        tile.trigger();
                        moveState = 1;
                    }
                    GameScreen.current.snapCursorTo(tX, this.tY);
                    // Corners passed mid-walk always get a random choice, even for a human player;
                    // only a stop on a corner lets a human pick.
                    if (tile.type == 7) {                    // 轉角
                        updateMoveOptions();

                        // 一直隨機挑選，直到選到可走的方向
                        pickDirection:
                        while (true) {
                            // Each pass offers the open directions in index order, and each wins
                            // with probability 1/2. With only east and south open, east wins 2/3
                            // of the time and south 1/3. The loop ends only once some entry of
                            // canMoveDir is true.
                            for (int dir = 0; dir < canMoveDir.length; ++dir) {
                                if (canMoveDir[dir] && Resources.randomInt(2) == 0) {
                                    setDirection((byte) dir);
                                    break pickDirection;
                                }
                            }
                        }
                    }
                }
            }
        }

        // Reset before the final corner handling so the sprite is drawn idle while a human
        // chooses.
        moveState = 0;

        MapTile tile = map.tileAt(tX, tY);
        // 停在轉角上，可以選擇要走的方向
        if (tile.type == 7) {
            if (computerControlled) {                                // 電腦角色隨機選擇方向
                updateMoveOptions();
                pickDirection:
                while (true) {
                    for (int dir = 0; dir < canMoveDir.length; ++dir) {
                        if (canMoveDir[dir] && Resources.randomInt(2) == 0) {
                            setDirection((byte) dir);
                            break pickDirection;
                        }
                    }
                }
            } else {
                // A human player picks with the arrow selector; selectDirection returns only on
                // the confirm key.
                GameScreen.current.messageBox.show("停在轉角上，可以選擇要走的方向喔！", "face02.png");
                selectDirection();
            }
        }
        GameScreen.current.snapCursorTo(tX, tY);

        moveState = 0;
    }


    /**
     * Walks with the same direction fallbacks as moveSteps until the character stands on (tx, ty).
     * It triggers no tiles and makes no mid-walk corner choice, so the target must lie along the
     * path these fallbacks produce. maxSteps only bounds the loop and counts down through len.
     */
    public final void moveTo(byte tx, byte ty) {
        moveState = 1;

        for (int step = 0, maxSteps = 999999; step < maxSteps; ++step) {
            switch (direct) {
                case 0:// 東
                    if (!this.moveEast(false, maxSteps - step - 1)) {
                        if (!this.moveNorth(false, maxSteps - step - 1)) {
                            this.moveSouth(false, maxSteps - step - 1);
                        }
                    }
                    break;
                case 1:// 西
                    if (!this.moveWest(false, maxSteps - step - 1)) {
                        if (!this.moveNorth(false, maxSteps - step - 1)) {
                            this.moveSouth(false, maxSteps - step - 1);
                        }
                    }
                    break;
                case 2:// 北
                    if (!this.moveNorth(false, maxSteps - step - 1)) {
                        if (!this.moveEast(false, maxSteps - step - 1)) {
                            this.moveWest(false, maxSteps - step - 1);
                        }
                    }
                    break;
                case 3:// 南
                    if (!this.moveSouth(false, maxSteps - step - 1)) {
                        if (!this.moveEast(false, maxSteps - step - 1)) {
                            this.moveWest(false, maxSteps - step - 1);
                        }
                    }
                    break;
            }
            gameScreen.setCursorPosition(this.tX, this.tY);
            // 已到達
            if (tX == tx && tY == ty) {
                break;
            }//到達
        }

        moveState = 0;
        // Same corner handling as at the end of moveSteps.
        MapTile tile = map.tileAt(tX, tY);
        // 停在轉角上，可以選擇要走的方向
        if (tile.type == 7) {
            if (computerControlled) {                                // 電腦角色隨機選擇方向
                updateMoveOptions();
                pickDirection:
                while (true) {
                    for (int dir = 0; dir < canMoveDir.length; ++dir) {
                        if (canMoveDir[dir] && Resources.randomInt(2) == 0) {
                            setDirection((byte) dir);
                            break pickDirection;
                        }
                    }
                }
            } else {
                GameScreen.current.messageBox.show("停在轉角上，可以選擇要走的方向喔！", "face02.png");
                selectDirection();
            }
        }
        GameScreen.current.snapCursorTo(tX, tY);

        moveState = 0;
    }

    // 設定角色可移動的方向
    private void updateMoveOptions() {
        // Marks each neighbour that isRoad accepts, then removes the direction opposite to the
        // facing so no choice turns straight back.
        canMoveDir[0] = (map.isRoad(tX + 1,
                tY));                // 是否可向東移動
        canMoveDir[1] = (map.isRoad(tX
                - 1, tY));                // 是否可向西移動
        canMoveDir[2] = (map.isRoad(tX,
                tY - 1));                // 是否可向北移動
        canMoveDir[3] = (map.isRoad(tX,
                tY + 1));                // 是否可向南移動

        // For example, when facing east (0), west (1) is cleared even if it is road.
        switch (this.direct) {
            case 0:// 東
                canMoveDir[1] = false;
                break;
            case 1:// 西
                canMoveDir[0] = false;
                break;
            case 2:// 北
                canMoveDir[3] = false;
                break;
            case 3:// 南
                canMoveDir[2] = false;
                break;
        }


    }

    // 箭頭
    private void selectDirection() {
        // The lowest-index open direction becomes the first highlighted choice before any key is
        // read.
        updateMoveOptions();
        int chosen = 0;

        // 取得可移動方向
        for (chosen = 0; chosen < canMoveDir.length; ++chosen) {
            if (canMoveDir[chosen]) {
                setDirection((byte) chosen);
                break;
            }
        }
        chosen = direct;
        gameScreen.clearScreen();
        // Each pass redraws the board, draws a small arrow for every open direction and a large
        // one for the current choice, then reads one key.
        while (true) {
            gameScreen.renderFrame();
            for (int i = 0; i < canMoveDir.length; i++) {
                if (canMoveDir[i]) {
                    drawArrow(i, false);
                }                     // 繪製縮小箭頭
            }

            drawArrow(chosen, true);                 // 繪製箭頭
            gameScreen.flush();

            // Key -5 confirms and leaves with moveState 1. Keys -3, -4, -2 and -1 select north,
            // south, west and east, and each applies only if that way is open.
            switch (gameScreen.pollKey()) {
                case -5:
                    this.moveState = 1;
                    return;
                case -3:
                {
                    if (canMoveDir[2]) {
                        setDirection((byte) 2);
                    }
                    break;
                }
                case -4:
                {
                    if (canMoveDir[3]) {
                        setDirection((byte) 3);
                    }
                    break;
                }
                case -2:
                {
                    if (canMoveDir[1]) {
                        setDirection((byte) 1);
                    }
                    break;
                }
                case -1:
                {
                    if (canMoveDir[0]) {
                        setDirection((byte) 0);
                    }
                    break;
                }
            }
            chosen = direct;
            // Pauses between polls so the loop does not spin at full speed.
            Resources.sleep(30);
        }
    }

    // 繪製方向箭頭
    private void drawArrow(int dir, boolean selected) {
        // Each arrow is offset from the sprite's top-left by half its width and/or height.
        int x = this.chrSprite.getX(), y = this.chrSprite.getY();
        switch (dir) {
            case 0:// 東
                x += this.chrSprite.getWidth() / 2;
                arrow.setTransform(Sprite.TRANS_NONE);
                break;
            case 1:// 西
                y += this.chrSprite.getHeight() / 2;
                arrow.setTransform(Sprite.TRANS_ROT180);
                break;
            case 2:// 北
                arrow.setTransform(Sprite.TRANS_MIRROR);
                break;
            case 3:// 南
                x += this.chrSprite.getWidth() / 2;
                y += this.chrSprite.getHeight() / 2;
                arrow.setTransform(Sprite.TRANS_MIRROR_ROT180);
                break;
        }

        // Frame 0 marks the highlighted direction and frame 1 the other open ones.
        if (selected) {
            arrow.setFrame(0);
        } else {
            arrow.setFrame(1);
        }
        this.arrow.setPosition(x, y);
        this.arrow.paint(gameScreen.graphics);
    }

    // 向東行走
    private boolean moveEast(boolean mirrored, int len) {
        // 面塊阻礙(東西南北)
        if (!this.map.isRoad(tX + 1, tY)) {
            // Only a non-road neighbour fails; the caller then tries its next direction.
            return false;
        }
        // A mirrored walk moves east while facing west.
        if (mirrored) {
            this.setDirection((byte) 1);
        }           // 鏡子反轉時
        else {
            this.setDirection((byte) 0);
        }

        // The animation starts from the pixel position of the current tile, not from the sprite's
        // current position.
        int x = getScreenX(), y = getScreenY();

        // 紀錄高低差
        if (map.heightDifference(tX, tY,
                tX + 1, tY) == 0) {
            // The step happens only on flat ground. It runs 9 frames of +4 x and -2 y, so 36 px
            // right and 18 px up, and tX changes on frame 5 so the second half is drawn from the
            // new tile.
            moveState = 1;
            for (int tp = 1; tp < 10; tp++) {
                if (tp == 5) {
                    tX += 1;
                }

                x += 4;
                y -= 2;
                this.chrSprite.setPosition(x, y + TileMap.hoverRaise);

                // bigNumberValue shows len on every frame; walkStack passes -1.
                gameScreen.bigNumberValue = len;
                gameScreen.updateAndWait(x,
                        y + TileMap.hoverRaise - this.posY);
            }
        }
        // Returns false only when isRoad rejects the neighbour, which lets the caller try the
        // next direction. When heightDifference is non-zero nothing moves, yet the result is still
        // true.
        return true;
    }

    // 向西行走
    private boolean moveWest(boolean mirrored, int len) {
        // 面塊阻礙(東西南北)
        if (!this.map.isRoad(tX - 1, tY)) {
            // Mirror of moveEast: it steps 4 px left and 2 px down per frame and decrements tX on
            // frame 5.
            return false;
        }

        if (mirrored) {
            this.setDirection((byte) 0);
        }           // 鏡子反轉時
        else {
            this.setDirection((byte) 1);
        }

        int x = getScreenX(), y = getScreenY();

        // 紀錄高低差
        if (map.heightDifference(tX, tY,
                tX - 1, tY) == 0) {
            moveState = 1;
            for (int tp = 1; tp < 10; tp++) {
                if (tp == 5) {
                    tX -= 1;
                }

                x -= 4;
                y += 2;
                this.chrSprite.setPosition(x, y + TileMap.hoverRaise);

                gameScreen.bigNumberValue = len;
                gameScreen.updateAndWait(x,
                        y + TileMap.hoverRaise - this.posY);
            }
        }
        return true;
    }

    // 向北行走
    private boolean moveNorth(boolean mirrored, int len) {
        // Steps 4 px left and 2 px up per frame and decrements tY on frame 5; a mirrored walk
        // faces south.
        if (!this.map.isRoad(tX, tY - 1)) {
            return false;
        }

        if (mirrored) {
            this.setDirection((byte) 3);
        }           // 鏡子反轉時
        else {
            this.setDirection((byte) 2);
        }

        int x = getScreenX(), y = getScreenY();
        // 紀錄高低差
        if (map.heightDifference(tX, tY,
                tX, tY - 1) == 0) {
            moveState = 1;
            for (int tp = 1; tp < 10; tp++) {
                if (tp == 5) {
                    tY -= 1;
                }

                x -= 4;
                y -= 2;
                this.chrSprite.setPosition(x, y + TileMap.hoverRaise);
                gameScreen.bigNumberValue = len;
                gameScreen.updateAndWait(x,
                        y + TileMap.hoverRaise - this.posY);

            }
        }
        return true;
    }

    // 向南行走
    private boolean moveSouth(boolean mirrored, int len) {
        // Steps 4 px right and 2 px down per frame and increments tY on frame 5; a mirrored walk
        // faces north.
        if (!this.map.isRoad(tX, tY + 1)) {
            return false;
        }
        if (mirrored) {
            this.setDirection((byte) 2);
        }          // 鏡子反轉時
        else {
            this.setDirection((byte) 3);
        }

        int x = getScreenX(), y = getScreenY();

        // 紀錄高低差
        if (map.heightDifference(tX, tY,
                tX, tY + 1) == 0) {
            moveState = 1;
            for (int tp = 1; tp < 10; tp++) {
                if (tp == 5) {
                    tY += 1;
                }

                x += 4;
                y += 2;
                this.chrSprite.setPosition(x, y + TileMap.hoverRaise);
                gameScreen.bigNumberValue = len;
                gameScreen.updateAndWait(x,
                        y + TileMap.hoverRaise - this.posY);
            }
        }
        return true;
    }

    // 面向
    public final void setDirection(byte dir) {
        // Reads the position first and restores it after changing frame and transform. In MIDP,
        // setTransform can shift the sprite around its reference pixel, so this keeps the top-left
        // corner fixed.
        this.direct = dir;

        int x = this.chrSprite.getX(), y = this.chrSprite.getY();
        switch (this.direct) {
            case 0:// 東
                // The sprite has 10 frames: 0-4 walk west/south and 5-9 walk east/north. TRANS_MIRROR
                // mirrors them, so east reuses the north frames mirrored and south reuses the
                // west frames mirrored.
                this.chrSprite.setFrame(walkFrames[animFrame % 5] + 5);     // 東 移動圖
                this.chrSprite.setTransform(Sprite.TRANS_MIRROR);
                break;
            case 1:// 西
                this.chrSprite.setFrame(walkFrames[animFrame % 5]);         // 西 移動圖
                this.chrSprite.setTransform(Sprite.TRANS_NONE);
                break;
            case 2:// 北
                this.chrSprite.setFrame(walkFrames[animFrame % 5] + 5);     // 北 移動圖
                this.chrSprite.setTransform(Sprite.TRANS_NONE);
                break;
            case 3:// 南
                this.chrSprite.setFrame(walkFrames[animFrame % 5]);         // 南 移動圖
                this.chrSprite.setTransform(Sprite.TRANS_MIRROR);
                break;
        }

        this.chrSprite.setPosition(x, y);
    }

    // 將旗標散發至四方
    public final void spreadCost(short budget, byte byte0, int x,
                                 int y) {
        // Spreads a movement budget over the board through map.overlayIds[y][x]. Entries 0 to 3
        // hold the best remaining budget seen for the east, west, north and south side, and entry
        // 4 marks the cell as reached. A move also writes the opposite side of the neighbour. It
        // recurses only when the budget strictly beats the recorded one, so each side is revisited
        // only with a better budget, and the fill stops.
        if (budget >= 0) {                             // 剩餘步數為負時不再延伸
            int justE, justW, justN, justS;

            // 移動判斷(右)
            if ((justE = costIfPassable(x, y, x + 1,
                    y, budget)) >= 0) {
                // Example: budget 3 at (5,5) with a flat road to the east. [5][5][0] and [5][6][1]
                // become 3, [5][6][4] becomes 1, and the fill continues from (6,5) with budget 2.
                if (budget > map.overlayIds[y][x][0]) {
                    map.overlayIds[y][x][0] = budget;
                    map.overlayIds[y][x + 1][1] = budget;
                    map.overlayIds[y][x + 1][4] = 1;
                    spreadCost((short) (budget - justE), byte0, x + 1, y);
                }
            }

            // 移動判斷(左)
            if ((justW = costIfPassable(x, y, x - 1,
                    y, budget)) >= 0) {
                if (budget > map.overlayIds[y][x][1]) {
                    map.overlayIds[y][x][1] = budget;
                    map.overlayIds[y][x - 1][0] = budget;
                    map.overlayIds[y][x - 1][4] = 1;
                    spreadCost((short) (budget - justW), byte0, x - 1, y);
                }
            }

            // 移動判斷(上)
            if ((justN = costIfPassable(x, y, x,
                    y - 1, budget)) >= 0) {
                if (budget > map.overlayIds[y][x][2]) {
                    map.overlayIds[y][x][2] = budget;
                    map.overlayIds[y - 1][x][3] = budget;
                    map.overlayIds[y - 1][x][4] = 1;
                    spreadCost((short) (budget - justN), byte0, x, y - 1);
                }
            }

            // 移動判斷(下)
            if ((justS = costIfPassable(x, y, x,
                    y + 1, budget)) >= 0) {
                if (budget > map.overlayIds[y][x][3]) {
                    map.overlayIds[y][x][3] = budget;
                    map.overlayIds[y + 1][x][2] = budget;
                    map.overlayIds[y + 1][x][4] = 1;
                    spreadCost((short) (budget - justS), byte0, x, y + 1);
                }
            }

        }
    }

    // 可移動且剩餘步數足夠時傳回移動成本，否則傳回 -1
    private int costIfPassable(int sx, int sy, int tx, int ty,
                               int cost) {
        // map塊是否可移動
        if (isWalkable(tx, ty)) {
            // Returns the step cost only when the target cell exists and the cost is strictly
            // below the budget. A budget of 1 never extends, so a budget of b covers at most b-1
            // flat steps.
            int cost2;
            if (cost > (cost2 = stepCost(sx, sy, tx, ty))) {
                return cost2;                                //   傳回扣除量
            }
        }
        return -1;
    }

    // 計算走到相鄰格的成本，高低差大於1時成本較高
    private int stepCost(int sx, int sy, int tx, int ty) {
        // 無法通行時傳回極大成本
        if (!this.map.isRoad(tx, ty)) {
            // Non-road costs 10000, more than any short budget, so costIfPassable rejects it.
            return 10000;
        }

        int extra = 0;
        // A height difference of 2 or more in either direction makes the step cost 2; otherwise it
        // costs 1.
        if (Math.abs(this.map.heightDifference(sx, sy, tx, ty)) > 1) {
            extra = 1;
        }
        return extra + 1;
    }

    // map塊是否可移動
    private boolean isWalkable(int x, int y) {
        // Only existence on the map is checked here; road and height are left to stepCost.
        if (!this.map.hasTileAt(x, y)) {
            return false;
        }
        return true;
    }

    // 快速移動
    public final void walkTo(byte tx, byte ty) {
        // Requires spreadCost to have filled overlayIds from this character's tile out to (tx,
        // ty), since the trace reads those values. The buffer is cleared only after the route is
        // on pathStack.
        this.tracePath(tx, ty);         // 回溯路徑
        this.map.clearDepthBuffer();
        this.walkStack(pathStack, false);  // 角色移動
        // Copies tX into cursor.row and tY into cursor.column as written.
        gameScreen.cursor.row = this.tX;
        gameScreen.cursor.column = this.tY;
    }

    // 追蹤路徑 開始點
    private void tracePath(byte tx, byte ty) {
        // Walks back from the target toward tX, tY by following the largest overlay entry of each
        // cell. Each cell it leaves gets a Slot whose index is the move that enters that cell, so
        // popping the stack replays the route forward from the start.
        while (tx != tX || ty != tY) {
            byte by = indexOfMax(this.map.overlayIds[ty][tx]);
            // 從向量陣列加入索引用堆疊中(回歸用(以免走回頭路))
            Slot slot = new Slot(tx, ty);
            pathStack.push(slot);

            // 走到先前旗標位置
            switch (by) {
                // A largest entry 0 means the cell was reached from its east neighbour, so the
                // trace steps east and the replayed move into this cell is west (1).
                case 0:                          // 往東回溯
                    slot.index = 1;
                    tx += 1;
                    break;

                case 1:                          // 往西回溯
                    slot.index = 0;
                    tx -= 1;
                    break;

                case 2:                          // 往北回溯
                    slot.index = 3;
                    ty -= 1;
                    break;

                case 3:                          // 往南回溯
                    slot.index = 2;
                    ty += 1;
                    break;
            }
        }
    }

    // 索引陣列
    private static byte indexOfMax(short[] values) {
        // Ties go to the lowest index because only a strictly larger value replaces the max; {0,
        // 3, 3, 1, 1} gives 1.
        byte index = 0;                              // 預設為0索引
        short max = values[0];
        for (byte i = 1; i < values.length; ++i) {       // 循環

            if (values[i] > max) {
                index = i;
                max = values[i];
            }
        }
        return index;                               // 傳回最大值的索引
    }

    // 依索引堆疊走到目標點
    private void walkStack(Stack stack, boolean mirrored) {
        // Pops the slots nearest the start first and makes one move per slot. Like the other
        // moves, a step on a height difference turns the character but does not move it.
        moveState = 1;
        Slot slot;
        while (stack.size() > 0) {                            // 堆疊有值時
            slot = (Slot) stack.pop();              // 彈出堆疊索引
            switch (slot.index) {
                case 0:                          // 東
                    this.moveEast(mirrored, -1);
                    break;

                case 1:                          // 西
                    this.moveWest(mirrored, -1);
                    break;

                case 2:                          // 北
                    this.moveNorth(mirrored, -1);
                    break;

                case 3:                          // 南
                    this.moveSouth(mirrored, -1);
                    break;
            }
        }
        moveState = 0;
    }

    // 繪製面塊
    public final void render(Graphics graphic, int x, int y) {
        // An idle character is placed at the given x, y and animates only if it is the current
        // player. A walking character animates and is shifted by the camera offsets with
        // Sprite.move, which adds to its position.
        if (visible) {
            // 目前靜止
            if (this.moveState == 0) {
                if (gameScreen.currentPlayerObj().equals(this)) {
                    advanceAnimation();
                }                   // 更新動畫
                this.chrSprite.setPosition(x, y);
            } else if (this.moveState == 1) {                                                    // 目前移動中
                advanceAnimation();                                                                // 更新動畫
                this.chrSprite.move(gameScreen.cameraX, gameScreen.cameraY);
            }

            // Status 7 hides the character, although its animation still advances.
            if (status != 7) {
                this.chrSprite.paint(graphic);
            }
        }
    }

    // 繪製血條
    public final void drawHpBar(Graphics g, int x, int y) {
        // The frame sits at x, y and the segments start at the same point.
        this.hpBitmap[0].setPosition(x, y);            // 設定血條框位置
        this.hpBitmap[0].paint(g);                     // 繪製血條框

        // Integer division, so hp 50 of 100 gives 1150 / 100 = 11 segments, and hp 0 draws none.
        this.hpBarLength = hp * 23 / hpMax; // 與原血量之比例(23是血條的frame個數)
        for (byte i = 0; i < this.hpBarLength; ++i) {
            this.hpBitmap[1].setFrame(i);                // 設定血條長度
            // Segment i uses frame i and sits i widths to the right, so the bar grows one distinct
            // frame at a time.
            this.hpBitmap[1].setPosition(x + i * this.hpBitmap[1].getWidth(), y);
            this.hpBitmap[1].paint(g);
        }
    }
    public int hpBarLength; // 血條長度
    // 繪製名字
    public final void drawLabel(Graphics g) {
        // Places the label 35 px left of the sprite and just below its bottom edge.
        drawLabelAt(g, this.chrSprite.getX() - 35, this.chrSprite.getY() + this.chrSprite.getHeight());
    }

    /**
     * Draws the info frame, the name image, and hp or money depending on the map. map0 shows only
     * the name, drawn 20 px lower. map1 adds money. map2 adds both an hp bar and money.
     */
    public final void drawLabelAt(Graphics g, int x, int y) {
        g.drawImage(gameScreen.infoFrame, x + 5, y + 7, 0);

        // The name image frame comes from type. The name string is used only for its length when
        // centring.
        nameLabel.setFrame(this.type);
        if (this.map.mapName.equals("map0")) {
            // The name is centred in 93 px at 15 px per character: a 2-character name gives (93 -
            // 30) / 2 + 3 = 34.
            nameLabel.setPosition(x + (93 - this.name.length() * 15) / 2 + 3, y + 20);
        } else {
            nameLabel.setPosition(x + (93 - this.name.length() * 15) / 2 + 3, y);
        }
        nameLabel.paint(g);                                 // 繪出名字

        if (this.map.mapName.equals("map2")) {
            gameScreen.hpIcon.setFrame(1);
            gameScreen.hpIcon.setPosition(x + 23, y + 20);
            gameScreen.hpIcon.paint(g);

            drawHpBar(g, gameScreen.hpIcon.getX() + 13, gameScreen.hpIcon.getY());
        }

        if (!this.map.mapName.equals("map0")) {
            gameScreen.hpIcon.setFrame(0);
            gameScreen.hpIcon.setPosition(x + 19, y + 30);
            gameScreen.hpIcon.paint(g);

            // Money is right-aligned 39 px past the icon, and doneImage follows 8 px after that
            // point.
            UiDraw.drawNumberRight(GameScreen.current.numberSprite, money, gameScreen.hpIcon.getX() + 39, gameScreen.hpIcon.getY() - 3);
            g.drawImage(GameScreen.current.doneImage, gameScreen.hpIcon.getX() + 47, gameScreen.hpIcon.getY() - 3, 0);
        }
    }

    // 動畫移動
    private void advanceAnimation() {
        // The frame for the current animFrame is applied before the counter moves, so a new frame
        // first shows on the next call.
        this.setDirection(this.direct);                                  // 改變面向

        // 移動圖計數器更新
        ++this.animCounter;
        // With animInterval 5 the walk frame advances once every 5 ticks and cycles 0..4.
        this.animCounter %= this.animInterval;
        if (this.animCounter == 0) {                                        // 是否達到更換圖片條件
            this.animFrame = (byte) ((this.animFrame + 1) % 5);               // 0~4
        }
    }

    /**
     * TileMap.isoX is static while isoY is read from this map instance; both are offset by posX
     * and posY.
     */
    private int screenX(int x, int y) {
        return TileMap.isoX(x, y) + this.posX;
    }

    private int screenY(int x, int y) {
        return this.map.isoY(x, y) + this.posY;
    }

    public final int getScreenX() {
        return screenX(tX, tY);
    }

    public final int getScreenY() {
        return screenY(tX, tY);
    }

    /**
     * Adds the camera offset to the tile's pixel position.
     */
    public final int getCenterX() {
        return getScreenX() + GameScreen.cameraX;
    }

    public final int getCenterY() {
        return getScreenY() + GameScreen.cameraY;
    }

    public final boolean isOnItemTile() {
        return hasItemAt(tX, tY);
    }

    private boolean hasItemAt(int x, int y) {
        // Compares the owned lands with the nextLand linked from the cell at (x, y), not with the
        // cell itself.
        Land linked = this.map.cellAt(x, y).nextLand;

        for (int i = 0; i < items.size(); ++i) {

            Land item = ((Land) items.elementAt(i));
            if (item.equals(linked)) {
                return true;
            }
        }
        return false;
    }

    /**
     * On map1 the character is out when money reaches 0 or below; on every other map, when hp
     * does.
     */
    public final boolean isDefeated() {
        if (this.map.mapName.equals("map1")) {
            if (money <= 0) {
                return true;
            }

            return false;
        }
        if (hp <= 0) {
            return true;
        }
        return false;
    }

    /**
     * Walks length steps ahead with nextStep from the current tile and facing without moving the
     * character. It collects every visited cell whose tag is not -1, so a cell can appear more
     * than once if nextStep stays in place.
     */
    public final Vector collectPath(int length) {
        // 紀錄原始資訊
        this.stepState[0] = this.direct;
        this.stepState[1] = this.tX;
        this.stepState[2] = this.tY;
        pathCells.removeAllElements();

        for (byte i = 0; i < length; ++i) {
            this.stepState = this.nextStep(this.stepState[0], this.stepState[1], this.stepState[2]);
            if (this.map.cellAt(stepState[1], stepState[2]).tag !=
                    -1) {
                pathCells.addElement(new byte[]{this.stepState[1],
                            this.stepState[2]});
            }
        }
        return pathCells;
    }

    /**
     * Same look-ahead as collectPath, but it keeps cells that map.isEmptyThing and map.isCellFree
     * both accept.
     */
    public final Vector collectReachable(int length) {
        // 紀錄原始資訊
        this.stepState[0] = this.direct;
        this.stepState[1] = this.tX;
        this.stepState[2] = this.tY;
        pathCells.removeAllElements();

        for (byte i = 0; i < length; ++i) {
            this.stepState = this.nextStep(this.stepState[0], this.stepState[1], this.stepState[2]);
            if (this.map.isEmptyThing(stepState[1], stepState[2]) && this.map.isCellFree(stepState[1], stepState[2])) {
                pathCells.addElement(new byte[]{this.stepState[1], this.stepState[2]});
            }
        }
        return pathCells;
    }

    /**
     * Uses the same preference order as the non-mirrored moves: straight on first, then the two
     * sides. It does not check heights. If no neighbour is road, it returns the input direction
     * and position unchanged.
     */
    private byte[] nextStep(byte direction, byte x, byte y) {
        switch (direction) {
            case 0: // 東
                if (this.map.isRoad(x + 1, y)) {
                    direction = 0;
                    x += 1;
                } else if (this.map.isRoad(x, y - 1)) {
                    direction = 2;
                    y -= 1;
                } else if (this.map.isRoad(x, y + 1)) {
                    direction = 3;
                    y += 1;
                }
                break;
            case 1: // 西
                if (this.map.isRoad(x - 1, y)) {
                    direction = 1;
                    x -= 1;
                } else if (this.map.isRoad(x, y - 1)) {
                    direction = 2;
                    y -= 1;
                } else if (this.map.isRoad(x, y + 1)) {
                    direction = 3;
                    y += 1;
                }
                break;
            case 2: // 北
                if (this.map.isRoad(x, y - 1)) {
                    direction = 2;
                    y -= 1;
                } else if (this.map.isRoad(x + 1, y)) {
                    direction = 0;
                    x += 1;
                } else if (this.map.isRoad(x - 1, y)) {
                    direction = 1;
                    x -= 1;
                }
                break;
            case 3: // 南
                if (this.map.isRoad(x, y + 1)) {
                    direction = 3;
                    y += 1;
                } else if (this.map.isRoad(x + 1, y)) {
                    direction = 0;
                    x += 1;
                } else if (this.map.isRoad(x - 1, y)) {
                    direction = 1;
                    x -= 1;
                }
                break;
        }
        return new byte[]{direction, x, y};
    }

    /**
     * On the final step any tag of 0 or more fires and is then removed from the tile. On earlier
     * steps only tag 2 fires. The result is true only in that earlier tag 2 case, which tells
     * moveSteps to stop.
     */
    private boolean triggerTile(int stepIndex, int totalSteps) {
        Land land = map.cellAt(tX, tY);

        if (stepIndex == totalSteps - 1) {
            if (land.tag >= 0) {
                moveState = 0;
                // applySkill runs before the card check, so it still happens when the card cancels
                // the effect.
                gameScreen.applySkill(land.tag, this);

                // Because of short-circuit evaluation, the item check and consumeItem run only for
                // a human player on a tag other than 2, so computer characters never spend the
                // card.
                if (!computerControlled && land.tag != 2 && GameScreen.consumeItem(new byte[]{4, 1})) {
                    GameScreen.current.messageBox.show("仙女祝福卡發動，自動防禦，逃過一劫。", "face02.png");
                    gameScreen.applySkill((byte) 4, this);
                    GameScreen.removeTrap(tX, tY);
                    land.tag = -1;
                    return false;
                }

                // Tag 0 sets statusTimes to 2, which keeps isReady false until something counts it
                // down.
                if (land.tag == 0) {
                    GameScreen.current.messageBox.show("你中毒了，昏倒1回合。", "face02.png");
                    statusId = 3;
                    statusTimes = 2;
                    status = land.tag;
                } else if (land.tag == 1) {
                    GameScreen.current.messageBox.show("穿上厚重的玻璃鞋，一次只能走1步，持續2回合。", "face02.png");
                    slowTimes = 2;
                    status = land.tag;
                } else if (land.tag == 3) {
                    // On map2 the loss is 10 hp; elsewhere it is 800 money. Either value is
                    // clamped at 0.
                    if (map.mapName.equals("map2")) {
                        GameScreen.current.messageBox.show("損失10點體力和1個道具。", "face02.png");
                        hp -= 10;
                        if (hp <= 0) {
                            hp = 0;
                        }
                    } else {
                        GameScreen.current.messageBox.show("損失800金幣和1個道具。", "face02.png");
                        money -= 800;
                        if (money <= 0) {
                            money = 0;
                        }
                    }
                    // A human also loses one unit of a randomly chosen entry from
                    // MainCanvas.items, picked by its first byte.
                    if (!computerControlled && MainCanvas.items.size() != 0) {
                        byte t[] = (byte[]) MainCanvas.items.
                                elementAt(Resources.randomInt(MainCanvas.items.
                                size()));
                        GameScreen.consumeItem(new byte[]{t[0], 1});
                    }
                }

                new ActionRef((byte) 3, (byte) 1).sendActionAt(this.chrSprite);
                moveState = 1;
                // The trap is removed and the tag reset to -1, so this tile fires only once.
                GameScreen.removeTrap(tX, tY);
                land.tag = -1;
            }
        } else {
            // Passing a tag 2 tile applies its effect and clears the step counter shown in
            // bigNumberValue. The true result then makes moveSteps stop here.
            if (land.tag == 2) {
                moveState = 0;
                gameScreen.applySkill(land.tag, this);
                moveState = 1;
                gameScreen.bigNumberValue = 0;
                GameScreen.removeTrap(tX, tY);
                land.tag = -1;
                return true;
            }
        }

        return false;
    }
}
