/*
 * Static drawing and dialog helpers that share one Graphics and a one-row pixel buffer, both set
 * by setGraphics, which must run before any drawing call. Panels, wrapped text, yes/no buttons,
 * digit sprites and translucent overlays are drawn directly. showMessage, showCredits, askYesNo
 * and showVolume each loop: draw, flush through MainCanvas.instance, and poll keys until fire or a
 * listed key ends them. performMove and slideIn fly a sprite diagonally over the map drawn by
 * GameScreen.current while hiding or moving a character.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class UiDraw
{
	public static Graphics graphics;
    public static int[] buffer;
    
    public static Sprite yesNoSprite;
    
    /**
     * Loaded on first use of the class. Frames 0 and 1 are yes unselected and selected; frames 2
     * and 3 are no.
     */
    static
    {
        yesNoSprite = Resources.loadSprite("/images/system/yesno.png", 1, 4);
    }
    
    public static void setGraphics(Graphics g)
    {
        graphics = g;
        // One row of ARGB pixels, sized to the screen width at this call and reused for every line
        // by drawGradientFrame.
        buffer = new int[MainCanvas.screenWidth];
    }
    
    // Draw panel functions
    public static void drawPanel(int color, int x, int y, int w, int h)
    {
        drawPanelAt(graphics, color, x, y, w, h);
    }
    
    public static void drawWhitePanel(int x, int y, int w, int h)
    {
        drawPanelAt(graphics, 0xFFFFFF, x, y, w, h);
    }
    
    /**
     * Fills a rounded rectangle, outlines it and adds a 3 px strip in (198, 90, 43), then draws
     * two light inner outlines inset 1 and 2 px. Their heights h - 4 and h - 6 end at y + h - 3
     * and y + h - 4, on or above the strip.
     */
    private static void drawPanelAt(Graphics g, int color, int x, int y, int w, int h)
    {
        g.setColor(color);
        g.fillRoundRect(x, y, w, h, 5, 5);
        g.setColor(198, 90, 43);
        g.drawRoundRect(x, y, w, h, 5, 5);
        g.fillRect(x, y + h - 3, w, 3);
        g.setColor(254, 216, 112);
        g.drawRoundRect(x + 1, y + 1, w - 2, h - 4, 5, 5);
        g.drawRoundRect(x + 2, y + 2, w - 4, h - 6, 5, 5);
    }
    
    public static int getPanelWidth(int max)
    {
        // At least 101 px. For example, lineHeight 12 and max 10 give 12 * 10 + 8 = 128.
        return Math.max(101, Resources.lineHeight() * max + 8);
    }
    
    private static int drawWrappedText(String text, int y, boolean drawPanel)
    {
        // Wraps by a fixed character count, not by measured width: perLine is how many full-width
        // characters fit in screen width - 8.
        final int MAX_TEXT_WIDTH = MainCanvas.screenWidth - 8;
        // Characters per line, measured with a full-width character
        int perLine = Resources.charsPerLine(MAX_TEXT_WIDTH, '\u5929');
        int lineCount = text.length() / perLine;
        int remain = text.length() % perLine;
        int lineSpace = Resources.lineHeight();
        
        // The count rounds up. 25 characters at 10 per line give 2 full lines and a remainder of
        // 5, so 3 lines, with the last drawing only 5 characters.
        if (remain > 0)
            lineCount ++;
        
        int panelHeight = lineCount * lineSpace + 8;
        
        if (drawPanel)
            drawWhitePanel(0, y, MainCanvas.screenWidth, panelHeight);
        
        graphics.setColor(68, 52, 50);
        
        for (int i = 0; i < lineCount; i ++)
        {
            if ((remain > 0) && (i == (lineCount - 1)))
                graphics.drawSubstring(text, i * perLine, remain, 4, (y + 4) + (i * lineSpace), 0);
            else
                graphics.drawSubstring(text, i * perLine, perLine, 4, (y + 4) + (i * lineSpace), 0);
        }
        
        return lineCount;
    }
    
    public static void showMessage(String text)
    {
        int y = Resources.centerY(Resources.lineHeight() * 2);
        
        showMessageLoop(text, y);
    }

    private static void showMessageLoop(String text, int y)
    {
    	MainCanvas.instance.resetKeys();
    	
        while (true)
        {
            drawWrappedText(text, y, true);
            MainCanvas.instance.flushGraphics();
        
            switch (MainCanvas.instance.getKeyStates())
            {
                case -5: // fire
                    return;
            }
        
            Resources.sleep(30);
        }
    }
    
    public static void showCredits(Vector strings)
    {
        int[] colors = new int[32];
        
        int r = 255;
        int g = 124;
        
        for (int i = 0; i < colors.length; i ++)
        {
            colors[i] = (r << 16) | (g << 8);
            r -= 6;
            g -= 3;
        }
        
        // One extra pixel per band makes the 32 bands cover the screen: height 320 gives 320 / 32
        // + 1 = 11 px bands, 352 px in all.
        int diff = MainCanvas.screenHeight / colors.length + 1;
        final int lineSpace = Resources.lineHeight();
        // The text top moves up 2 px per frame with no limit, so the lines scroll off the top and
        // only the bands remain until a key ends the screen.
        int y = 0;
        
        MainCanvas.instance.resetKeys();
        
        while (true)
        {
            // Background
            for (int i = 0; i < colors.length; i++)
            {
                graphics.setColor(colors[i]);
                graphics.fillRect(0, i * diff, MainCanvas.screenWidth, diff);
            }
            
            // Text
            graphics.setColor(0xFFFFFF);
            
            for (int i = 0; i < strings.size(); i ++)
            {
                String text = (String)strings.elementAt(i);
                graphics.drawString(text, (MainCanvas.screenWidth - Resources.textWidth(text)) / 2, (y + 4) + (lineSpace * i), 0);
            }
    
            
            // Input
            switch (MainCanvas.instance.getKeyStates())
            {
                case -7: // right soft key
                case -5: // fire
                    return;
            }
            
            y -= 2;
            
            MainCanvas.instance.flushGraphics();
            Resources.sleep(30);
        }
    }
    
    public static boolean askYesNo(String text, boolean option)
    {
        // The panel top is at mid-screen. The buttons are placed 50 px below it, and
        // drawYesNoButtons lifts them by 10.
        int y = MainCanvas.screenHeight / 2;
        
        MainCanvas.instance.resetKeys();
        
        while (true)
        {
            // Panel
            drawWrappedText(text, y, true);
            
            // Buttons
            drawYesNoButtons(y + 50, option);
            MainCanvas.instance.flushGraphics();
            
            // Input
            switch (MainCanvas.instance.getKeyStates())
            {
                // option starts at the caller's default. Left makes it yes (true), right makes it
                // no (false), and fire returns the current choice.
                case -3: // left
                    option = true;
                    break;
                    
                case -4: // right
                    option = false;
                    break;
                    
                case -5: // fire
                    return option;
            }
            
            Resources.sleep(30);
        }
    }
    
    public static void drawYesNoButtons(int y, boolean yesSelected)
    {
        // Yes ends 1 px left of centre and no starts 1 px right of it, leaving a 2 px gap. The
        // selected button is then repainted over its plain frame.
        int x = MainCanvas.screenWidth / 2;
        y -= 10;
        
        // Not selected
        yesNoSprite.setFrame(0);
        yesNoSprite.setPosition(x - 1 - yesNoSprite.getWidth(), y);
        yesNoSprite.paint(graphics);
        
        yesNoSprite.setFrame(2);
        yesNoSprite.setPosition(x + 1, y);
        yesNoSprite.paint(graphics);
        
        // Selected
        if (yesSelected)
        {
            yesNoSprite.setFrame(1);
            yesNoSprite.setPosition(x - 1 - yesNoSprite.getWidth(), y);
        }
        else
        {
            yesNoSprite.setFrame(3);
            yesNoSprite.setPosition(x + 1, y);
        }
        
        yesNoSprite.paint(graphics);
    }

    public static void fadeIn(int times)
    {
        int alpha = 0;
        
        for (int i = 0; i < times; i ++)
        {
            drawGradientFrame(graphics, buffer, alpha);
            MainCanvas.instance.flushGraphics();
            Resources.sleep(30);
            
            alpha = (0xFF / times) + (alpha >> 24);
            alpha = (alpha << 24);
        }
    }
    
    /**
     * Redraws the game frame under black whose alpha falls by 0xFF / times each step. With times
     * 10, the frames draw alphas 255, 230, ... 30.
     */
    public static void fadeOut(int times)
    {
        int alpha = 0xFF000000;
        
        for (int i = 0; i < times; i ++)
        {
            GameScreen.current.renderFrame();
            drawGradientFrame(graphics, buffer, alpha);
            MainCanvas.instance.flushGraphics();
            Resources.sleep(30);
            
            alpha = (alpha >> 24) - (0xFF / times);
            alpha = (alpha << 24);
        }
    }
    
    public static void drawNumberLeft(Sprite numbers, int value, int x, int y)
    {
        // Digits are counted first so the last digit can start at x + (digits - 1) * width and
        // earlier digits step left. 305 paints 5, 0, 3, with the 3 at x. Negative values paint
        // nothing.
        int digits = 0;
        int num = value;
        
        while (num > 0)
        {
            num -= num % 10;
            num /= 10;
            digits ++;
        }
        
        numbers.setPosition(x + (digits - 1) * numbers.getWidth(), y);
        
        num = value;
        
        if (num == 0)
        {
            numbers.setFrame(0);
            numbers.paint(graphics);
        }
        
        while (num > 0)
        {
            int digit = num % 10;
            numbers.setFrame(digit);
            numbers.paint(graphics);
            numbers.move(-numbers.getWidth(), 0);
            num -= digit;
            num /= 10;
        }
    }
    
    public static void drawNumberRight(Sprite numbers, int value, int x, int y)
    {
        // Right-aligned: the last digit sits at x and earlier digits step left by one sprite
        // width. Zero paints a single 0, and negative values paint nothing.
        numbers.setPosition(x, y);
        int num = value;
        
        if (num == 0)
        {
            numbers.setFrame(0);
            numbers.paint(graphics);
        }
        
        while (num > 0)
        {
            int digit = num % 10;
            numbers.setFrame(digit);
            numbers.paint(graphics);
            numbers.move(-numbers.getWidth(), 0);
            num -= digit;
            num /= 10;
        }
    }
    
    public static void drawGradientFrame(Graphics g, int[] buffer, int color)
    {
        // Each clip row is drawn from the same buffer with alpha on, laying translucent colour
        // over what is there. The clip width must not exceed buffer.length.
        fillArray(buffer, color);
        
        for (int i = 0; i < g.getClipHeight(); i ++)
            g.drawRGB(buffer, 0, buffer.length, 0, i, g.getClipWidth(), 1, true);
    }
    
    public static void fillScreen(int color)
    {
        graphics.setColor(color);
        graphics.fillRect(0, 0, graphics.getClipWidth(), graphics.getClipHeight());
    }

    private static void fillArray(int[] a, int v)
    {
        // Skips the refill when the first entry already matches. This relies on every fill writing
        // the whole array.
        if (a[0] == v) return;
        
        for (int i = a.length - 1; i >= 0; i --)
            a[i] = v;
    }

    public static void showVolume()
    {
        Image top = Resources.loadImage("/images/system/volume.png");
        Sprite bar = Resources.loadSprite("/images/system/volume_bar.png", 6, 1);

        int x = Resources.centerX(top.getWidth());
        int y = Resources.centerY(top.getHeight());

        while (true)
        {
            graphics.drawImage(top, x, y, 0);

            // Volume runs 0 to 100 in steps of 20, and volume / 20 + 1 bars are drawn. So 60 shows
            // 4 bars (frames 0 to 3) and 100 shows all 6.
            for (int i = 0; i < (Resources.volume / 20) + 1; i ++)
            {
                bar.setPosition(x + (i * bar.getWidth()) + 40, y + 25);
                bar.setFrame(i);
                bar.paint(graphics);
            }

            MainCanvas.instance.flushGraphics();

            switch (MainCanvas.instance.getKeyStates())
            {
                case -3: // left
                    Resources.volume -= 20;

                    if (Resources.volume < 0)
                    {
                        Resources.volume = 0;
                    }

                    Resources.applyVolume(Resources.volume);
                    break;

                case -4: // right
                    Resources.volume += 20;

                    if (Resources.volume > 100)
                    {
                        Resources.volume = 100;
                    }

                    Resources.applyVolume(Resources.volume);
                    break;
                    
                    case -5: // fire
                        return;
            }
        }
    }
    
    public static void performMove(MapCharacter p, Sprite sprite, byte tileX, byte tileY)
    {
        // The first pass flies in and hides the character when the sprite arrives. The character
        // and cursor then move to the new tile, and a second pass from the new spot shows the
        // character again.
        sprite.setPosition(MainCanvas.screenWidth, 0);
        animateSprite(sprite, p, false);
        
        p.setTilePosition(tileX, tileY);
        GameScreen.current.moveCursorTo(tileX, tileY);
        
        animateSprite(sprite, p, true);
    }
    
    public static void slideIn(MapCharacter p, Sprite sprite)
    {
        sprite.setPosition(MainCanvas.screenWidth, 0);
        animateSprite(sprite, p, false);
    }

    private static void animateSprite(Sprite sprite, MapCharacter p, boolean visible)
    {
        int px = TileMap.isoX(p.tX, p.tY) + GameScreen.cameraX;
        int py = GameScreen.current.board.isoY(p.tX, p.tY) + GameScreen.cameraY;
        
        // The sprite starts at the right edge on its path of 8 px left and 4 px down per frame.
        // Starting at y = py - (width - px) / 2 makes that path reach y = py at x = px; width 240
        // and px 120 start at py - 60.
        sprite.setPosition(MainCanvas.screenWidth, py - (MainCanvas.screenWidth - px) / 2);
                
        // Flies until it reaches the character sprite's x. Then it sets visibility, holds 700 ms,
        // and continues at 30 ms per frame until x <= -width.
        while (sprite.getX() > p.chrSprite.getX())
        {
            GameScreen.current.renderFrame();
            sprite.paint(MainCanvas.graphics);
            GameScreen.current.flush();
            sprite.move(-8, 4);
            sprite.nextFrame();
            Resources.sleep(30);
        }

        p.visible = visible;
        
        GameScreen.current.renderFrame();
        sprite.paint(MainCanvas.graphics);
        GameScreen.current.flush();
                
        int sleep = 700;
        
        while (true)
        {
            Resources.sleep(sleep);
            
            if (sprite.getX() <= -sprite.getWidth())
                return;
            
            GameScreen.current.renderFrame();
            sprite.paint(MainCanvas.graphics);
            GameScreen.current.flush();
            
            sprite.move(-8, 4);
            sprite.nextFrame();
            sleep = 30;
        }
    }
    
    public static void scrollTiles(Sprite[][] tiles)
    {
        // Moves every tile 2 px right and paints it. Then each column whose top tile has passed
        // the right edge wraps to one tile width left of the next column (column 0 for the last
        // column), keeping rows at j * height.
        for (int i = 0; i < tiles.length; i ++)
        {
            for (int j = 0; j < tiles[i].length; j ++)
            {
                tiles[i][j].move(2, 0);
                tiles[i][j].paint(graphics);
            }
        }
        
        for (int i = tiles.length - 1; i >= 0; i --)
        {
            if (tiles[i][0].getX() > MainCanvas.screenWidth)
            {
                for (int j = 0; j < tiles[i].length; j ++)
                {
                    tiles[i][j].setPosition(
                            (i == (tiles.length - 1) ? tiles[0][0] : tiles[i + 1][0]).getX() - tiles[0][0].getWidth(), 
                            j * tiles[0][0].getHeight());
                }
            }
        }
    }
}
