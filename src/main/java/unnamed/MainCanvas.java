/*
 * Full-screen game canvas that drives the application. The constructor reads screen and tile
 * settings from the bundled initdata resource, binds the shared Graphics, and starts its own
 * thread. run initialises the world map, shows the splash, then loops forever on a title menu that
 * leads to stage selection or to a saved game. Platform key events are stored in pendingKey under
 * the canvas lock. getKeyStates consumes them, throttles polling and remaps raw codes by keyMode
 * into a common set of codes; pointer releases in two hit regions post codes the same way. Each
 * screen polls getKeyStates once per frame, draws, flushes and sleeps.
 */
package unnamed;

import core.GameMIDlet;

import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;

public final class MainCanvas extends GameCanvas implements Runnable {
    /**
     * Defaults that stay in use until readInitData overwrites them from the initdata resource.
     */
    public static short screenWidth = 176;
    public static short screenHeight = 220;
    /**
     * Horizontal offset relative to a 240-pixel-wide layout. With the default width of 176 it is
     * (176 - 240) / 2 = -32; readInitData recomputes it after reading the real width.
     */
    public static int screenOffsetX = (screenWidth - 240) / 2;
    /**
     * Selects the remapping in getKeyStates. Values 1, 3 and 4 have remappings; any other value
     * gets only the number-key mapping.
     */
    public byte keyMode;
    /**
     * Buffers whose lengths come from readInitData; this class never writes their contents.
     */
    public static byte[] levelData;
    public static byte[] stateData;
    public static boolean loaded;
    public int mapCount;
    public static Graphics graphics;
    public static MainCanvas instance;
    public static AssetLoader loader = new AssetLoader();
    public static AudioManager audio = new AudioManager();
    public static String saveSlot = "richman";
    public static Vector items = new Vector();
    public static Vector traps = new Vector();
    /**
     * Last raw key code posted by keyPressed, keyRepeated or pointerReleased. getKeyStates clears
     * it as it reads it, so each posted code is returned at most once.
     */
    public int pendingKey;
    public int repeatCounter;
    /**
     * Rectangles stored as {left, top, right, bottom}, with inclusive bounds. pointerReleased
     * tests only the first two, which lie at the bottom-left and bottom-right of a 240 by 320
     * area.
     */
    public short[][] hitRegions;

    public MainCanvas() {
        super(false);
        this.mapCount = 3;
        this.repeatCounter = 0;
        this.hitRegions = new short[][] { { 0, 300, 33, 320 }, { 216, 309, 240, 320 }, { 0, 0, 33, 20 }, { 216, 0, 240, 11 } };
        // initGraphics must finish before the thread starts, because run uses the static graphics
        // and instance fields it sets.
        initGraphics();
        new Thread(this).start();
    }

    private void initGraphics() {
        // Settings are read first so that setClip below uses the screen size from the resource
        // rather than the defaults.
        readInitData();
        setFullScreenMode(true);
        Display.getDisplay(GameMIDlet.instance).setCurrent(this);
        graphics = getGraphics();
        instance = this;
        UiDraw.setGraphics(graphics);
        Resources.initialize(graphics);
        // SplashScreen later sizes its fade overlay from this clip's width and height.
        graphics.setClip(0, 0, screenWidth, screenHeight);
    }

    private void readInitData() {
        try {
                // Fields are read in a fixed order: two shorts for the screen size, the key mode
                // byte, four tile metric bytes, one skipped byte, two int buffer lengths, a
                // boolean and a UTF string. An exception leaves every field not yet read at its
                // default.
                DataInputStream in = new DataInputStream(getClass().getResourceAsStream("/file/initdata"));
                screenWidth = in.readShort();
                screenHeight = in.readShort();
                screenOffsetX = (screenWidth - 240) / 2;
                this.keyMode = in.readByte();
                TileMap.stepHalfWidth = in.readByte();
                TileMap.tileHeight = in.readByte();
                TileMap.stackOffset = in.readByte();
                TileMap.layerHeight = in.readByte();
                in.readByte();
                levelData = new byte[in.readInt()];
                stateData = new byte[in.readInt()];
                loaded = in.readBoolean();
                loaded = false;
                in.readUTF();
                in.close();
        } catch (Exception e) {
                e.printStackTrace();
        }
    }

    public final void run() {
        WorldMap worldMap = new WorldMap(instance, graphics);
        worldMap.init();
        if (worldMap.mode == 0) {
                Resources.mapIndex = 0;
        }
        SplashScreen splash = new SplashScreen(instance, graphics);
        splash.runLoop();
        // The title loop never exits; each menu returns here. A choice other than 0 or 1 simply
        // shows the title again.
        while (true) {
            int choice = new TitleScreen(this, graphics).runTitle();
            switch (choice) {
            case 0: {
                runStageSelect();
                continue;
            }
            case 1: {
                continueGame();
                continue;
            }
            }
            continue;
        }
    }

    /**
     * Shows two pages of intro text over the scrolling title background. The word sprite's frame
     * follows phase, and key codes -5 or -2 advance it, so the method returns on the second such
     * press.
     */
    private void playIntro(Sprite bg, Sprite[][] tileLayer, Image letterbox) {
        Sprite scorebar = Resources.loadSprite("/images/system/scorebar.png", 1, 1);
        scorebar.setPosition(Resources.centerX(scorebar.getWidth()), 40);
        Sprite word = Resources.loadSprite("/images/system/word_intro.png", 2, 1);
        word.setPosition(scorebar.getX() + Resources.centerOffsetX(scorebar, word), scorebar.getY() + Resources.centerOffsetY(scorebar, word));
        Image face = Resources.loadImage("/images/face/face02.png");
        int phase = 0;
        int arrowY = 155;
        int arrowDir = 1;
        byte arrowTimer = 0;
        while (true) {
            bg.paint(graphics);
            UiDraw.scrollTiles(tileLayer);
            graphics.drawImage(letterbox, Resources.centerX(letterbox.getWidth()), Resources.centerY(letterbox.getHeight()), 0);
            scorebar.paint(graphics);
            graphics.drawImage(face, scorebar.getX() + 115, scorebar.getY() + 73, 0);
            word.setFrame(phase);
            word.paint(graphics);
            if (phase == 0) {
                graphics.setColor(181, 114, 42);
                // A bouncing hint arrow, shown only on the first page: a downward triangle 10
                // pixels wide. Its timer triggers every sixth frame (when it exceeds 4), moving
                // the arrow 2 pixels alternately down and up, so arrowY swings between 155 and
                // 157.
                graphics.fillTriangle(scorebar.getX() + 75, scorebar.getY() + arrowY, scorebar.getX() + 5 + 75, scorebar.getY() + 5 + arrowY, scorebar.getX() + 10 + 75, scorebar.getY() + arrowY);
                if (arrowDir == 0) {
                    if (arrowTimer++ > 4) {
                        arrowTimer = 0;
                        arrowY -= 2;
                        arrowDir = 1;
                    }
                } else if (arrowTimer++ > 4) {
                    arrowTimer = 0;
                    arrowY += 2;
                    arrowDir = 0;
                }
            }
            flushGraphics();
            Resources.sleep(33);
            // getKeyStates returns 0 on throttled polls, so this switch reacts only to real
            // presses.
            switch (getKeyStates()) {
            case -5:
            case -2:
                phase++;
                if (phase > 1) {
                    return;
                }
                break;
            }
        }
    }

    /**
     * Runs stage selection after the intro, with two views. In the map list, -1 and -2 move the
     * selection, -5 starts the chosen map, -6 opens the description pages and -7 returns. In the
     * description view, -3 and -4 page cyclically through three descriptions, and -6 or -7 go back
     * to the list.
     */
    private void runStageSelect() {
        int selectedMap = 0;
        int bgY = 10;
        // On a 176-pixel-wide screen the stage panel starts at the top instead of 10 pixels down.
        if (screenWidth == 176) {
                bgY = 0;
        }
        Sprite titleBg = Resources.loadSprite("/images/title/bg.png", 1, 1);
        titleBg.setPosition(Resources.centerX(titleBg.getWidth()), Resources.centerY(titleBg.getHeight()));
        Sprite stageBg = Resources.loadSprite("/images/title/stage_bg.png", 1, 1);
        stageBg.setPosition(Resources.centerX(stageBg.getWidth()), bgY);
        Sprite stageLabel = Resources.loadSprite("/images/title/stage_word.png", 1, 1);
        stageLabel.setPosition(Resources.centerX(stageLabel.getWidth()), bgY + 10);
        Image infoBar = TitleScreen.getInfoImage();
        Sprite selectmap = Resources.loadSprite("/images/system/selectmap.png", 2, 3);
        Sprite stateSel = Resources.loadSprite("/images/system/state.png", 1, 1);
        Sprite scorebar = Resources.loadSprite("/images/system/scorebar.png", 1, 1);
        scorebar.setPosition(Resources.centerX(scorebar.getWidth()), Resources.centerY(scorebar.getHeight()));
        Image[] descImgs = new Image[3];
        descImgs[0] = Resources.loadImage("/images/system/word_intro1.png");
        descImgs[1] = Resources.loadImage("/images/system/word_intro2.png");
        descImgs[2] = Resources.loadImage("/images/system/word_intro3.png");
        Image backBtn = Resources.loadImage("/images/system/back.png");
        Image scrollBtn = Resources.loadImage("/images/title/introIcon.png");
        Sprite scrollArrows = Resources.loadSprite("/images/system/cs_arr.png", 2, 1);
        int introX = Resources.centerX(selectmap.getWidth());
        // A 5 by 3 grid of copies of one tile sprite, shifted 10 pixels left; UiDraw.scrollTiles
        // draws and moves this grid each frame as the background.
        Sprite[][] tileLayer = new Sprite[5][3];
        Sprite titleTile = Resources.loadSprite("/images/title/title_b.png", 1, 1);
        for (int gx = 0; gx < tileLayer.length; ++gx) {
                for (int gy = 0; gy < tileLayer[gx].length; ++gy) {
                    tileLayer[gx][gy] = new Sprite(titleTile);
                    tileLayer[gx][gy].setPosition(gx * titleTile.getWidth() - 10, gy * titleTile.getHeight());
                }
        }
        playIntro(titleBg, tileLayer, infoBar);
        boolean showIntro = false;
        int introPageIdx = 0;
        boolean nudgeLeft = false;
        boolean nudgeRight = false;
        while (true) {
                titleBg.paint(graphics);
                UiDraw.scrollTiles(tileLayer);
                graphics.drawImage(infoBar, Resources.centerX(infoBar.getWidth()), screenHeight - infoBar.getHeight(), 0);
                if (showIntro) {
                    scorebar.paint(graphics);
                    // Frames come in pairs per map, so frame 2i+1 is the highlighted frame of map
                    // i, as in drawStageSelect.
                    selectmap.setFrame(introPageIdx * 2 + 1);
                    selectmap.setPosition(scorebar.getX() + Resources.centerOffsetX(scorebar, selectmap), scorebar.getY());
                    selectmap.paint(graphics);
                    graphics.drawImage(descImgs[introPageIdx], scorebar.getX() + (scorebar.getWidth() - descImgs[introPageIdx].getWidth()) / 2, scorebar.getY() + selectmap.getHeight(), 0);
                    graphics.drawImage(backBtn, screenWidth - backBtn.getWidth(), screenHeight - backBtn.getHeight(), 0);
                    graphics.drawImage(scrollBtn, 0, screenHeight - scrollBtn.getHeight(), 0);
                    scrollArrows.setFrame(0);
                    // Each nudge flag shifts its arrow 3 pixels outward for one frame as feedback
                    // for a page change, then clears itself.
                    if (nudgeLeft) {
                        scrollArrows.setPosition(scorebar.getX() + 5 - 3, scorebar.getY() + 80);
                        nudgeLeft = false;
                    } else {
                        scrollArrows.setPosition(scorebar.getX() + 5, scorebar.getY() + 80);
                    }
                    scrollArrows.paint(graphics);
                    scrollArrows.setFrame(1);
                    if (nudgeRight) {
                        scrollArrows.setPosition(scorebar.getX() + 151 + 3, scorebar.getY() + 80);
                        nudgeRight = false;
                    } else {
                        scrollArrows.setPosition(scorebar.getX() + 151, scorebar.getY() + 80);
                    }
                    scrollArrows.paint(graphics);
                    switch (getKeyStates()) {
                    case -7:
                    case -6:
                        showIntro = false;
                        getKeyStates();
                        break;
                    case -4:
                        if (++introPageIdx > 2) {
                                introPageIdx = 0;
                        }
                        nudgeRight = true;
                        break;
                    case -3:
                        if (--introPageIdx < 0) {
                                introPageIdx = 2;
                        }
                        nudgeLeft = true;
                        break;
                    }
                } else {
                    stageBg.paint(graphics);
                    stageLabel.paint(graphics);
                    drawStageSelect(selectmap, stateSel, selectedMap, introX, 40);
                    graphics.drawImage(backBtn, screenWidth - backBtn.getWidth(), screenHeight - backBtn.getHeight(), 0);
                    graphics.drawImage(scrollBtn, 0, screenHeight - scrollBtn.getHeight(), 0);
                    switch (getKeyStates()) {
                    case -7: {
                        return;
                    }
                    case -6: {
                        showIntro = true;
                        break;
                    }
                    case -5: {
                        System.gc();
                        try {
                            // The map is loaded by name from the selected index; for example,
                            // selection 2 loads "map2". An exception during setup or play is
                            // printed, and control still returns to the title.
                            GameScreen game = new GameScreen("map" + selectedMap, instance, graphics);
                            game.play();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        System.gc();
                        return;
                    }
                    case -2: {
                        ++selectedMap;
                        // The selection clamps instead of wrapping, so with mapCount 3 it stays
                        // within 0 to 2.
                        if (selectedMap > this.mapCount - 1) {
                            selectedMap = this.mapCount - 1;
                        }
                        break;
                    }
                    case -1: {
                        --selectedMap;
                        if (selectedMap < 0) {
                            selectedMap = 0;
                        }
                        break;
                    }
                    }
                }
            flushGraphics();
            Resources.sleep(30);
    }
    }

    /**
     * Draws three map entries stacked at px, py, one sprite height apart. The selected entry gets
     * the highlight sprite, placed 8 pixels left and 5 pixels up, plus the odd frame; the others
     * get the even frame. The loop draws three entries whatever mapCount holds.
     */
    private static void drawStageSelect(Sprite selectMap, Sprite stateSel, int selectedMap, int px, int py) {
        for (int i = 0; i < 3; ++i) {
                selectMap.setPosition(px, py + i * selectMap.getHeight());
                if (i == selectedMap) {
                    stateSel.setPosition(px - 8, py - 5 + i * selectMap.getHeight());
                    stateSel.paint(graphics);
                    selectMap.setFrame(i * 2 + 1);
                } else {
                    selectMap.setFrame(i * 2);
                }
                selectMap.paint(graphics);
        }
    }

    private static void continueGame() {
            // Without a save in the slot, only a message is shown and the title loop resumes.
            if (Resources.hasSave(saveSlot)) {
                GameScreen game = new GameScreen(instance, graphics);
                game.play();
                System.gc();
            } else {
                UiDraw.showMessage("\u6c92\u6709\u5b58\u6a94");
            }
    }

    public final void resetKeys() {
        pendingKey = 0;
    }

    /**
     * After a key is read, every later call returns true (so getKeyStates reports 0) until a new
     * key is pending. The call that first sees that key resets the counter but still returns true.
     * For example: the counter is 0, so a key is read and the counter becomes 1. Calls with no key
     * keep returning 0. A key arrives, and the next call resets the counter to 0 and returns 0.
     * The call after that reads the key.
     */
    private boolean throttle() {
        if (repeatCounter++ > 0) {
                if (pendingKey != 0) {
                    repeatCounter = 0;
                }
                return true;
        }
        return false;
    }

    /**
     * Sleeps 1 ms, then applies the throttle. The pending key is read and cleared under the same
     * lock that keyPressed and keyRepeated hold, so a press cannot land between the read and the
     * clear.
     */
    public final int getKeyStates() {
        Resources.sleep(1);
        if (throttle()) {
            return 0;
        }
        int raw;
        synchronized (this) {
            raw = pendingKey;
            pendingKey = 0;
        }
        // Mode 1, and mode 4 on screens whose height is not 320, translate the device's raw codes.
        // Mode 3 swaps -6 and -7, but only at height 204. Mode 4 at height 320 maps only -22 and
        // -21. Any code not returned here falls through to the number-key mapping below.
        if (keyMode == 1) {
                switch (raw) {
                case -6: return -2;
                case -5: return -4;
                case -2: return -3;
                case -1: return -1;
                case -22: return -7;
                case -21: return -6;
                case -20: return -5;
                }
        } else if (keyMode == 2) {
                // no remapping
        } else if (keyMode == 3) {
                if (screenHeight == 204) {
                    switch (raw) {
                case -6: return -7;
                case -7: return -6;
                    }
                }
        } else if (keyMode == 4) {
                if (screenHeight == 320) {
                    switch (raw) {
                case -22: return -7;
                case -21: return -6;
                    }
                } else {
                    switch (raw) {
                case -6: return -2;
                case -5: return -4;
                case -2: return -3;
                case -1: return -1;
                case -22: return -7;
                case -21: return -6;
                case -20: return -5;
                    }
                }
        }
        // Reached only when no mode-specific mapping returned. Number keys 2, 4, 5, 6 and 8 map to
        // direction and fire codes.
        switch (raw) {
        case KEY_NUM2: return -1;
        case KEY_NUM4: return -3;
        case KEY_NUM5: return -5;
        case KEY_NUM6: return -4;
        case KEY_NUM8: return -2;
        }
        // Codes with no mapping pass through unchanged, including 0 when nothing was pressed.
        return raw;
    }

    public final synchronized void keyPressed(int keyCode) {
        pendingKey = keyCode;
    }

    public final synchronized void keyRepeated(int keyCode) {
        pendingKey = keyCode;
    }

    /**
     * A release inside the first region posts -6 and inside the second posts -7, as if a key had
     * been pressed. getKeyStates still remaps these codes, so in mode 3 at height 204 they come
     * out swapped.
     */
    public final void pointerReleased(int x, int y) {
        if (x >= this.hitRegions[0][0] && x <= this.hitRegions[0][2] && y >= this.hitRegions[0][1] && y <= this.hitRegions[0][3]) {
            pendingKey = -6;
        }
        if (x >= this.hitRegions[1][0] && x <= this.hitRegions[1][2] && y >= this.hitRegions[1][1] && y <= this.hitRegions[1][3]) {
            pendingKey = -7;
        }
    }
}
