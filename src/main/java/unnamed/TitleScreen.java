/*
 * Runs the title screen. It fades in a title picture matched to MainCanvas.screenWidth (128, 176
 * or 240), starts the title music, then loops a menu of six entries: left and right cycle through
 * them, and fire either returns (start or load) or opens volume, credits, info or quit in place.
 * Once MainCanvas.loaded is set, # cycles the shared screen size and * cycles the key mode.
 * runTitle hands the chosen index back to the caller.
 */
package unnamed;

import core.GameMIDlet;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class TitleScreen
    extends BaseScreen
{
    private static final byte MENU_START_GAME = 0;
    private static final byte MENU_LOAD_GAME = 1;
    private static final byte MENU_VOLUME = 2;
    private static final byte MENU_CREDITS = 3;
    private static final byte MENU_ABOUT = 4;
    private static final byte MENU_QUIT = 5;
    
    /**
     * Selected menu entry, 0 to MENU_QUIT. It is also the menuSprite frame and the value runTitle
     * returns.
     */
    public int menuIndex = 0;
    
    // Background
    public Sprite[][] tileSprites = new Sprite[5][3];
    /**
     * Field initializers run before the constructor body, so this sprite is ready for the tile
     * copies made there.
     */
    public Sprite titleSprite = Resources.loadSprite("/images/title/title_b.png", 1, 1);
    
    public TitleScreen(MainCanvas handler, Graphics graphics)
    {
        super(handler, graphics);
        
        // Builds 5 columns by 3 rows of copies of the title picture: column i sits at x = i *
        // width - 10 and row j at y = j * height. UiDraw.scrollTiles can shift and wrap this grid.
        for (int i = 0; i < tileSprites.length; i ++)
        {
            for (int j = 0; j < tileSprites[i].length; j ++)
            {
                tileSprites[i][j] = new Sprite(titleSprite);
                tileSprites[i][j].setPosition(
                                              i * titleSprite.getWidth() - 10, 
                                              j * titleSprite.getHeight());
            }
        }
    }
    
    // Interface functions
    public final int runTitle()
    {
        while (!runTitleLoop());

        // runTitleLoop only returns, with true, once start or load is chosen. So the loop runs
        // once, and menuIndex here is MENU_START_GAME or MENU_LOAD_GAME.
        System.gc();
        return menuIndex;
    }
    
    private boolean runTitleLoop()
    {
        // Title background with gradient effects
        final Image title = getTitleImage();
        final Sprite bg = new Sprite(title);
        bg.setPosition(Resources.centerX(title.getWidth()), 
                              Resources.centerY(title.getHeight()));
        
        // The overlay starts opaque black and loses 25 alpha per frame. 0xFF000000 >> 24 is -1
        // (sign extended), -1 - 25 = -26, and -26 << 24 = 0xE6000000, which is alpha 230. The
        // eight frames draw 255, 230, ... 80, so the last fade frame is still shaded.
        int alpha = 0xFF000000;
        final int times = 255 / 10;
        
        for (int i = 0; i < 8; i ++)
        {
            // Each fade frame repaints from scratch: white, then the picture, then the translucent
            // black overlay over the clip.
            graphics.setColor(0xFF, 0xFF, 0xFF);
            graphics.fillRect(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
            bg.paint(graphics);
            
            UiDraw.drawGradientFrame(graphics, UiDraw.buffer, alpha);
            
            flush();
            
            Resources.sleep(20);
            
            alpha = (alpha >> 24) - times;
            alpha = (alpha << 24);
        }

        // Start the music
        Resources.playMusic("open_title.mid", -1);
        
        // menu.png has one frame per entry, chosen by menuIndex. arrow.png has frame 0 for the
        // left arrow and frame 1 for the right.
        final Sprite menuSprite = Resources.loadSprite("/images/title/menu.png", 1, 6);
        final Sprite arrows = Resources.loadSprite("/images/title/arrow.png", 2, 1);
        
        boolean moveLeft = false;
        boolean moveRight = false;
        
        int ax = 0;
        int ay = 0;
        int moveX = 0;
        
        // ax and ay place the left arrow relative to the background's corner, and moveX is the
        // distance to the right arrow. Any other width, such as 128, leaves these at 0 and
        // menuSprite unpositioned.
        if (MainCanvas.screenWidth == 176)
        {
            menuSprite.setPosition(30, 155);
            
            ax = 2;
            ay = 155;
            moveX = 73;
        }
        else if (MainCanvas.screenWidth == 240)
        {
            menuSprite.setPosition(65, 227);
            
            ax = 34;
            ay = 237;
            moveX = 77;
        }
        
        clearScreen();
        
        while (true)
        {
            graphics.fillRect(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);

            bg.paint(graphics);

            // Menu
            menuSprite.setFrame(menuIndex);
            menuSprite.paint(graphics);
            
            // Arrows
            arrows.setFrame(0);
            
            // A left press nudges the left arrow 3 px outward for one frame only, because the flag
            // is cleared once used. moveRight does the same for the right arrow.
            if (moveLeft)
            {
                arrows.setPosition(bg.getX() + ax - 3, bg.getY() + ay);
                moveLeft = false;
            }
            else
            {
                arrows.setPosition(bg.getX() + ax,     bg.getY() + ay);
            }
            
            arrows.paint(graphics);
            
            arrows.setFrame(1);
            
            if (moveRight)
            {
                arrows.setPosition(bg.getX() + ax + moveX + 3, bg.getY() + ay);
                moveRight = false;
            }
            else
            {
                arrows.setPosition(bg.getX() + ax + moveX,     bg.getY() + ay);
            }

            arrows.paint(graphics);

            switch (pollKey())
            {
                case -3: // left
                    // Left and right wrap: left from entry 0 goes to MENU_QUIT (5), and right from
                    // 5 goes back to 0.
                    menuIndex --;
                    
                    if (menuIndex < 0)
                        menuIndex = MENU_QUIT;
                    
                    moveLeft = true;
                    break;

                case -4: // right
                    menuIndex ++;
                    
                    if (menuIndex > MENU_QUIT)
                        menuIndex = MENU_START_GAME;
                    
                    moveRight = true;
                    break;

                case -5: // fire
                    
                    // Start or load game
                    if (menuIndex <= MENU_LOAD_GAME)
                        return true;
                    
                    // These entries run their own screen and then fall back into this loop, so the
                    // title menu resumes when they return.
                    switch (menuIndex)
                    {
                        case MENU_VOLUME:
                            UiDraw.showVolume();
                            break;
                                                
                        case MENU_CREDITS:
                            showMaker();
                            break;
                            
                        case MENU_ABOUT:
                            Resources.openInfo();
                            break;
                            
                        case MENU_QUIT:
                            GameMIDlet.instance.quit();
                            break;
                    }
                    
                    break;
                    
                case Canvas.KEY_POUND:
                    // Cycles the shared size 128x128 to 176x220 to 240x320 and back to 128x128.
                    // Any width outside these three is left unchanged.
                    if (MainCanvas.loaded)
                    {
                        if (MainCanvas.screenWidth == 128)
                        {
                            MainCanvas.screenWidth = 176;
                            MainCanvas.screenHeight = 220;
                        }
                        else if (MainCanvas.screenWidth == 176)
                        {
                            MainCanvas.screenWidth = 240;
                            MainCanvas.screenHeight = 320;
                        }
                        else if (MainCanvas.screenWidth == 240)
                        {
                            MainCanvas.screenWidth = 128;
                            MainCanvas.screenHeight = 128;
                        }
                        
                        // Offset from the 240-wide layout: 0 at width 240, -32 at 176, -56 at 128.
                        MainCanvas.screenOffsetX = (MainCanvas.screenWidth - 240) / 2;
                    }
                    break;
                    
                case Canvas.KEY_STAR:
                    if (MainCanvas.loaded)
                    {
                        // Steps keyMode through 0 to 4, wrapping back to 0, and prints the new
                        // value.
                        MainCanvas.instance.keyMode ++;
                        MainCanvas.instance.keyMode = (byte)(MainCanvas.instance.keyMode % 5);
                        System.out.println(MainCanvas.instance.keyMode);
                    }
                    break;
            }
            
            flush();
            Resources.sleep(30);
        }
    }
    
    private static void showMaker()
    {
        // Each insert goes to index 0, so the lines end up in reverse call order: three blanks,
        // then vendor, name, version, the two fixed lines, a blank, and then the contents of
        // maker.txt.
        Vector lines = Resources.loadLines("maker.txt");
        lines.insertElementAt("", 0);
        lines.insertElementAt("000-0-0000-0000", 0);
        lines.insertElementAt("www.gamemaker.example", 0);
        lines.insertElementAt("版本:" + GameMIDlet.instance.getAppProperty("MIDlet-Version"), 0);
        lines.insertElementAt("名稱:" + GameMIDlet.instance.getAppProperty("MIDlet-Name"), 0);
        lines.insertElementAt("廠商:" + GameMIDlet.instance.getAppProperty("MIDlet-Vendor"), 0);
        lines.insertElementAt("", 0);
        lines.insertElementAt("", 0);
        lines.insertElementAt("", 0);
        
        UiDraw.showCredits(lines);
    }
    
    private static Image getTitleImage()
    {
        // The 176 picture is preloaded, so widths other than 128, 176 and 240 get it.
        Image img = Resources.loadImage("/images/title/title176.png");
        
        // Decode the right image for the scren width
        switch (MainCanvas.screenWidth)
        {
            case 128:
                img = Resources.loadImage("/images/title/title128.png");
                break;
                
            case 176:
                img = Resources.loadImage("/images/title/title176.png");
                break;
                
            case 240:
                img = Resources.loadImage("/images/title/title.png");
                break;
        }
        
        return img;
    }
    
    public static Image getInfoImage()
    {
        // Uses the same width choice as getTitleImage; unmatched widths keep the 176 info picture.
        Image img = Resources.loadImage("/images/title/info176.png");
        
        // Decode the right image for the scren width
        switch (MainCanvas.screenWidth)
        {
            case 128:
                img = Resources.loadImage("/images/title/info128.png");
                break;
                
            case 176:
                img = Resources.loadImage("/images/title/info176.png");
                break;
                
            case 240:
                img = Resources.loadImage("/images/title/info.png");
                break;
        }
        
        return img;
    }
}
