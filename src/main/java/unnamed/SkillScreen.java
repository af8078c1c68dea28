/*
 * Runs a modal skill screen in one of two modes chosen by trueVersion: a shop that shows every
 * skill with its price and lock state and buys with the player's money, or a picker over the owned
 * entries in MainCanvas.items that returns the chosen one. loadImages must run first, after
 * trueVersion is set, because the paint methods use its sprites. runSelection then repeats paint,
 * input handling and a flush about every 40 ms until finished is set, then resets. Owned entries
 * are shared byte pairs of skill id and count, kept in id order by sortEntries and merged by
 * addEntry.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

public final class SkillScreen {

    public MainCanvas   canvas;
    public Graphics     graphics;

    public  boolean      finished;
    public long         frameStart;
    public int          frameTime;

    /**
     * Prices indexed by skill id, which on screen is pageIndex * 4 + selectedIndex; for example,
     * page 1, slot 2 is id 6 and costs 800.
     */
    public short[]    costs     = { 400, 600, 600, 500, 500, 400, 800, 900, 600 };


    public Sprite bgFrame, titleImg, arrowSprite, skillIcons, closeBtn;
    public Sprite selectFrame;
    public Sprite[]   skillLabels   = new Sprite [3];

    public Sprite     numberDigits;
    public Sprite     ownDigits;
    public Sprite buyFrame, coinIcon, ownIcon, tipsFrame, manImg;


    public Sprite[]   menuSprites   = new Sprite [3];
    public Sprite tipsWord;

    /**
     * True selects shop mode and false picker mode; read by loadImages and on every frame of
     * runSelection.
     */
    public boolean    trueVersion;
    /**
     * Slot within the current page, 0 to 3. The picker sets it to -1 while there are no entries,
     * which hides the selection frame, arrows and labels and stops its input handling.
     */
    public byte       selectedIndex;

    public byte       pageIndex;

    public boolean    buying;

    public boolean      showTips;

    /**
     * Buy dialog option: 0 confirms the purchase and 1 cancels; clampInt keeps it between 0 and 1.
     */
    public byte       buyChoice;


    /**
     * Outcome of the last purchase attempt; picks the success or failure tip.
     */
    public boolean    canAfford      = true;

    public byte       tipsTimer;

    /**
     * Value returned by runSelection: in picker mode, the chosen skill id with a count of 1, or
     * null when closed or empty.
     */
    public byte[]     result;

    public Sprite     crossIcon;
    public Sprite     lockIcon;
    /**
     * Per skill id, whether the shop lets that skill be bought; set on each runSelection call.
     */
    public boolean[]  unlocked;

    public MapCharacter player;

    public SkillScreen(MainCanvas canvas, MapCharacter player) {
        this.canvas = canvas;
        graphics = MainCanvas.graphics;
        this.player = player;
    }

    public final void loadImages() {
        bgFrame = Resources.loadSprite("/images/skill/bg.png", 1, 1);
        bgFrame.setPosition(Resources.centerX(bgFrame.getWidth()),
                                  Resources.centerY(bgFrame.getHeight()));
        // ownIcon and lockIcon are loaded only in shop mode, the only mode whose paint method uses
        // them.
        if (trueVersion) {
            titleImg = Resources.loadSprite("/images/skill/bgTitle_1.png", 1, 1);
            ownIcon = Resources.loadSprite("/images/skill/word_have.png", 1, 1);
            manImg = Resources.loadSprite("/images/skill/true_man.png",   1, 1);
            lockIcon = Resources.loadSprite("/images/skill/lock.png", 1, 1);
        } else {
            titleImg = Resources.loadSprite("/images/skill/bgTitle_2.png", 1, 1);
            manImg = Resources.loadSprite("/images/skill/false_man.png",  1, 1);
        }
        arrowSprite = Resources.loadSprite("/images/skill/arrow.png", 2, 1);
        // skillIcons and the three skillLabels sprites are given frames by the same skill id in
        // paintTrueFrame and setSkillFrame, so their frames must follow the same order.
        skillIcons = Resources.loadSprite("/images/skill/skillIcon.png",
                                             9, 1);
        closeBtn = Resources.loadSprite("/images/skill/back.png", 1, 1);

        closeBtn.setPosition(
            MainCanvas.screenWidth - closeBtn.getWidth(),
            MainCanvas.screenHeight - closeBtn.getHeight());
        selectFrame = Resources.loadSprite("/images/skill/frameSelect.png",
                         1, 1);
        skillLabels[0] = Resources.loadSprite(
                    "/images/skill/word_skillName.png", 1, 9);
        skillLabels[0].setPosition(bgFrame.getX() + 44, bgFrame.getY() + 93);

        skillLabels[1] = Resources.loadSprite(
                    "/images/skill/word_skillTiming.png", 1, 9);
        skillLabels[1].setPosition(bgFrame.getX() + 44, bgFrame.getY() + 111);

        skillLabels[2] = Resources.loadSprite("/images/skill/word_skillExp.png",


                    1, 9);
        skillLabels[2].setPosition(bgFrame.getX() + 44, bgFrame.getY() + 138);

        numberDigits = Resources.loadSprite("/images/skill/number.png", 10, 1);
        ownDigits = Resources.loadSprite("/images/skill/havaSkillNum.png",
                            10, 1);
        buyFrame = Resources.loadSprite("/images/skill/buyBg.png", 1,
                            1);

        buyFrame.setPosition(Resources.centerX(buyFrame.getWidth()),
                                  Resources.centerY(buyFrame.getHeight()));
        tipsWord = Resources.loadSprite("/images/skill/word_tips.png", 1, 4);



        // drawChoice uses four frames of this sprite: 0 and 1 for the first option, 2 and 3 for
        // the second.
        menuSprites[2] = Resources.loadSprite("/images/skill/selectMenu.png",
                                        2, 2);
        crossIcon = Resources.loadSprite("/images/skill/x.png", 1, 1);
        coinIcon = Resources.loadSprite("/images/skill/moneyIcon.png", 1,

                                            1);
        tipsFrame = Resources.loadSprite("/images/skill/tipsBg.png", 1,
                            1);

        tipsFrame.setPosition(Resources.centerX(tipsFrame.getWidth()),
                                   Resources.centerY(tipsFrame.getHeight()));
    }

    public final byte[] runSelection(boolean[] unlockedArr) {
        GameScreen.current.clearScreen();

        unlocked = unlockedArr;

        // Sorting first makes both modes show and index the shared entries in ascending id order.
        sortEntries(MainCanvas.items);

        // The returned key value is discarded; commands are read only by the handle methods inside
        // the loop.
        canvas.getKeyStates();
        while (!finished) {
            frameStart = System.currentTimeMillis();

            if (trueVersion) {
                paintTrueFrame();
                handleInputTrue();
            } else {
                paintFalseFrame();
                handleInputFalse();
            }
            canvas.flushGraphics();

            // frameTime keeps its previous value when the clock has not advanced. Example: a 15 ms
            // frame sleeps 25 ms, so each pass takes about 40 ms, while a frame of 40 ms or more
            // still sleeps 1 ms.
            if (System.currentTimeMillis() != frameStart) {
                frameTime = (int) (System.currentTimeMillis() - frameStart);
            }
            try {
                if (frameTime < 40) {
                    Thread.sleep(40 - frameTime);
                } else {
                    Thread.sleep(1);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // reset puts the cursor back on page 0, slot 0 for the next call and nulls sprites the
        // paint methods need, so loadImages must run again before that call.
        reset();
        return result;
    }

    private void paintTrueFrame() {
        bgFrame.paint(graphics);

        titleImg.setPosition(bgFrame.getX() + 29, bgFrame.getY() + 1);
        titleImg.paint(graphics);

        manImg.setPosition(bgFrame.getX() + 110, bgFrame.getY() + 115);
        manImg.paint(graphics);

        ownIcon.setPosition(bgFrame.getX() + 10, bgFrame.getY() + 20);
        ownIcon.paint(graphics);

        // Owned count of the highlighted skill id, drawn with its leftmost digit at the given x.
        drawNumber(countOf(), ownIcon.getX() + 25, ownIcon.getY() - 1,
                       digitCount(countOf()),
                       this.ownDigits);

        coinIcon.setPosition(bgFrame.getX() + 110, bgFrame.getY() + 21);
        coinIcon.paint(graphics);


    drawNumber(player.money, coinIcon.getX() + coinIcon.getWidth(),
                coinIcon.getY() + 1, digitCount(player.money), this.numberDigits);

        if (selectedIndex != -1) {

            selectFrame.setPosition(bgFrame.getX() + 14 +
                                 (skillIcons.getWidth() + 2) * selectedIndex,
                                 bgFrame.getY() + 36);
            selectFrame.paint(graphics);
        }

        // Draws up to four skills of the current page; the frame count ends the loop early on the
        // last page, so with nine frames page 2 draws only skill 8. Each icon gets its price below
        // it and a lock when unlocked is false for that id.
        for (int i = pageIndex * 4;
                i < pageIndex * 4 + 4
                && i < skillIcons.getFrameSequenceLength(); i++) {

            skillIcons.setFrame(i);

            skillIcons.setPosition(bgFrame.getX() + 14 +
                     (i % 4) * (skillIcons.getWidth() + 2),
                     bgFrame.getY() + 36);
            skillIcons.paint(graphics);

            coinIcon.setPosition(skillIcons.getX(),
                     skillIcons.getY() + skillIcons.getHeight() + 1);
            coinIcon.paint(graphics);

            drawNumber(costs[i],
                    coinIcon.getX() + coinIcon.getWidth(),
                    coinIcon.getY() + 1,digitCount(costs[i]),
                numberDigits);

            if (!unlocked[i]) {

lockIcon.setPosition(skillIcons.getX() + Resources.centerOffsetX(skillIcons, lockIcon),
                        skillIcons.getY() + Resources.centerOffsetY(skillIcons, lockIcon));
                lockIcon.paint(graphics);
            }
        }

        if (selectedIndex != -1) {
            // The right arrow shows while later pages exist: with nine skills, (9 - 1) / 4 = 2, so
            // pages 0 and 1 show it and page 2 does not.
            if (pageIndex < (skillIcons.getFrameSequenceLength() - 1) / 4) {

                arrowSprite.setFrame(1);

                arrowSprite.setPosition(bgFrame.getX() + 156,
                                        bgFrame.getY() + 49);
                arrowSprite.paint(graphics);
            }
            if (pageIndex > 0) {

                arrowSprite.setFrame(0);


                arrowSprite.setPosition(bgFrame.getX() + 2, bgFrame.getY() + 49);
                arrowSprite.paint(graphics);
            }
        }


        if (selectedIndex != -1) {
            setSkillFrame(pageIndex * 4 + selectedIndex);
            // skillLabels[0] is moved back here because the buy dialog below moves it inside
            // buyFrame.
            skillLabels[0].setPosition(bgFrame.getX() + 44,
                                      bgFrame.getY() + 93);
            skillLabels[0].paint(graphics);
            skillLabels[1].paint(graphics);
            skillLabels[2].paint(graphics);
        }

        if (buying) {

            buyFrame.paint(graphics);

            // The dialog reuses the page sprites at new positions to show the selected skill, its
            // price, the owned count and the two options.
            skillIcons.setFrame(pageIndex * 4 + selectedIndex);
            skillIcons.setPosition(buyFrame.getX() + 72,
                                buyFrame.getY() + 14);


            skillIcons.paint(graphics);

            coinIcon.setPosition(skillIcons.getX(),
                                skillIcons.getY() + skillIcons.getHeight());
            coinIcon.paint(graphics);




            drawNumber(costs[pageIndex * 4 + selectedIndex],
                    coinIcon.getX() + coinIcon.getWidth(),
                coinIcon.getY() + 1, digitCount(costs[pageIndex * 4 + selectedIndex]), numberDigits);

            skillLabels[0].setFrame(pageIndex * 4 + selectedIndex);
            skillLabels[0].setPosition(buyFrame.getX() + 81,
                                      buyFrame.getY() + 86);
            skillLabels[0].paint(graphics);
            drawNumber(countOf(),
                        buyFrame.getX() + 51,
                        buyFrame.getY() + 103, digitCount(countOf()), ownDigits);
            drawChoice(buyChoice,

                        buyFrame.getX() + 55,
                        buyFrame.getY() + 125, menuSprites[2]);
        }

        if (showTips) {
            tipsFrame.paint(graphics);
            // Frame 3 follows a successful purchase and frame 1 a failed one.
            tipsWord.setFrame(canAfford ? 3 : 1);

            tipsWord.setPosition(tipsFrame.getX() + Resources.centerOffsetX(tipsFrame, tipsWord),
                                        tipsFrame.getY() + Resources.centerOffsetY(tipsFrame, tipsWord));
            tipsWord.paint(graphics);

            // The post-increment hides the tip on the frame that finds tipsTimer at 21, so it
            // stays for 22 frames, near 0.9 s at 40 ms each; the key value read at that moment is
            // discarded.
            if (tipsTimer++ > 20) {
                showTips = false;
                tipsTimer = 0;
                canvas.getKeyStates();
            }
        }
        closeBtn.paint(graphics);
    }

    private void handleInputTrue() {
        // Key -7 closes the dialog or else the screen, -5 confirms, and -4 and -3 move forward and
        // back, between the dialog options while buying and across skills otherwise.
        switch (canvas.getKeyStates()) {
        case -7:
            if (buying) {
                buying = false;
            } else {
                finished = true;
            }
            break;
        case -5:
            if (buying) {
                if (buyChoice == 0) {
                    // A successful purchase adds one of that skill to the owned entries. The list
                    // is sorted again because addEntry appends new ids at the end, and the tip
                    // shows whether or not the money sufficed.
                    purchase();
                    if (canAfford) {
                        addEntry(new byte[]{(byte)(pageIndex * 4 + selectedIndex), 1});
                    }
                    sortEntries(MainCanvas.items);
                    showTips = true;
                    buying = false;
                } else if (buyChoice == 1) {
                    buying = false;
                    buyChoice = 0;
                }
            } else if (unlocked[pageIndex * 4 + selectedIndex] && !showTips) {
                buying = true;
            }
            break;
        case -4:
            if (buying) {
                buyChoice = (byte) clampInt(buyChoice, 1, 1);
            } else {
                moveCursor(1, skillIcons.getFrameSequenceLength());
            }
            break;
        case -3:
            if (buying) {
                buyChoice = (byte) clampInt(buyChoice, -1, 0);
            } else {
                moveCursor(-1, 0);
            }
            break;
        default:
            break;
        }
    }

    private void paintFalseFrame() {
        // With no entries, the first nonzero key ends the screen with a null result, and
        // selectedIndex -1 makes the rest of this frame show only the empty-list tip.
        if (isEmpty()) {
            if (canvas.getKeyStates() != 0) {
                result = null;
                finished = true;
                canvas.getKeyStates();
            }
            selectedIndex = -1;
        }

        bgFrame.paint(graphics);

        titleImg.setFrame(0);
        titleImg.setPosition(bgFrame.getX() + Resources.centerOffsetX(bgFrame, titleImg),
                                   bgFrame.getY() + 11);
        titleImg.paint(graphics);

        manImg.setPosition(bgFrame.getX() + 110, bgFrame.getY() + 120);
        manImg.paint(graphics);

        if (selectedIndex != -1) {
            selectFrame.setPosition(bgFrame.getX() + 14 + (skillIcons.getWidth() + 2) * selectedIndex,
                                 bgFrame.getY() + 36);


            selectFrame.paint(graphics);
        }

        // Lists owned entries in stored order, four per page; the icon frame is the entry's skill
        // id and the number beside the cross is its count.
        for (int i = pageIndex * 4;
                i < MainCanvas.items.size() && i < pageIndex * 4 + 4; i++) {
            byte[] entry = (byte[]) MainCanvas.items.elementAt(i);

            skillIcons.setFrame(entry[0]);
            skillIcons.setPosition(bgFrame.getX() + 14 +
                    (i % 4) * (skillIcons.getWidth() + 2),
                    bgFrame.getY() + 36);
            skillIcons.paint(graphics);

            crossIcon.setPosition(skillIcons.getX() + 2,
                                skillIcons.getY() +skillIcons.getHeight() + 2);
            crossIcon.paint(graphics);


drawNumber(entry[1], crossIcon.getX() + crossIcon.getWidth(),
            crossIcon.getY() + 1, digitCount(entry[1]), numberDigits);

        }

        if (selectedIndex != -1) {
            // Paging follows the entry count: with 5 entries, (5 - 1) / 4 = 1, so page 0 shows the
            // right arrow.
            if (pageIndex < (MainCanvas.items.size() - 1) / 4) {

                arrowSprite.setFrame(1);

                arrowSprite.setPosition(bgFrame.getX() + 156,
                                       bgFrame.getY() + 49);
                arrowSprite.paint(graphics);
            }
            if (pageIndex > 0) {

                arrowSprite.setFrame(0);
                arrowSprite.setPosition(bgFrame.getX() + 2,
                                       bgFrame.getY() + 49);
                arrowSprite.paint(graphics);
            }

        }


        if (selectedIndex != -1) {
            // Finds the entry at the cursor's absolute index and shows that skill's labels.
            for (byte i = 0; i < MainCanvas.items.size(); i++) {
                if (i == pageIndex * 4 + selectedIndex) {
                    byte[] entry = (byte[]) MainCanvas.items.elementAt(i);
                    setSkillFrame(entry[0]);
skillLabels[0].paint(graphics);
                    skillLabels[1].paint(graphics);
                    skillLabels[2].paint(graphics);
                }
            }
        }

        if (selectedIndex == -1) {
            tipsFrame.paint(graphics);
            tipsWord.setFrame(0);

            tipsWord.setPosition(tipsFrame.getX() + Resources.centerOffsetX(tipsFrame, tipsWord),
                                  tipsFrame.getY()
                                  + Resources.centerOffsetY(tipsFrame, tipsWord));
            tipsWord.paint(graphics);


        }
        closeBtn.paint(graphics);
    }

    private void handleInputFalse() {
        // Input is ignored while the list is empty; paintFalseFrame handles closing in that case.
        if (selectedIndex != -1) {
            switch (canvas.getKeyStates()) {
            case -7:
                finished = true;
                result = null;
                break;
            case -5:
                // Returns the picked skill id with a count of 1; the stored entry is left as it
                // is.
                byte[] entry = (byte[]) MainCanvas.items.
                        elementAt(pageIndex * 4 + selectedIndex);
                result = new byte[]{entry[0],1};
                finished = true;
                break;
            case -4:
                moveCursor(1, MainCanvas.items.size());
                break;
            case -3:
                moveCursor(-1, 0);
                break;
            default:
                break;
            }
        }
    }

    private static boolean isEmpty() {
        return MainCanvas.items.size() == 0;
    }

    // Orders the entries by their skill id (first byte).
    public static void sortEntries(Vector vector) {
        // For position i, the scan swaps in the first later entry with a smaller id, then scans
        // again from i with the new value; i advances only after a full scan finds nothing
        // smaller. Example: ids 3, 1, 2 become 1, 3, 2, then 1, 2, 3. Equal ids are not swapped,
        // and an empty vector returns at once.
        byte i = 0;
        byte j;
        do {
            if (vector.size() == 0) {


                break;
            }
            byte[] entry1 = (byte[]) vector.elementAt(i);
            for (j = i; ++j < vector.size();) {
                byte[] entry2 = (byte[]) vector.elementAt(j);

                if (entry1[0] > entry2[0]) {
                    vector.setElementAt(entry2, i);
                    vector.setElementAt(entry1, j);
                    break;
                }

            }
            if (j >= vector.size()) {
                i++;
            }
        } while (i < vector.size());
    }

    /**
     * Draws two options side by side: the selected one uses frame i * 2 and the other i * 2 + 1,
     * so with currentValue 1, option 0 shows frame 1 and option 1 shows frame 2.
     */
    private void drawChoice(int currentValue, int startX,
                             int startY, Sprite menuSprite) {
        for (byte i = 0; i < 2; i++) {
            if (currentValue == i) {
                menuSprite.setFrame(i * 2);
            } else {
                menuSprite.setFrame(i * 2 + 1);
            }
            menuSprite.setPosition(startX + i * menuSprite.getWidth(), startY);
            menuSprite.paint(graphics);
        }
    }

    /**
     * Charges the price of the highlighted skill id only when the player has enough money, and
     * records the outcome in canAfford for the caller and the tip.
     */
    private void purchase() {
        if (player.money >= costs[pageIndex * 4 + selectedIndex]) {
            canAfford = true;
            player.money -= costs[pageIndex * 4 + selectedIndex];
            if (player.money < 0) {
                player.money = 0;
            }
        } else {
            canAfford = false;
        }
    }

    private void reset() {
        buying = false;
        showTips = false;
        selectedIndex = 0;
        buyChoice = 0;
        pageIndex = 0;
        finished = false;
        bgFrame = null;
        arrowSprite = null;
        skillIcons = null;
        selectFrame = null;
        skillLabels[0] = null;
        skillLabels[1] = null;
        skillLabels[2] = null;
        numberDigits = null;
        buyFrame = null;
        menuSprites[0] = null;
        menuSprites[1] = null;
        menuSprites[2] = null;
        tipsWord = null;
    }

    private void setSkillFrame(int idx) {
        skillLabels[0].setFrame(idx);
        skillLabels[1].setFrame(idx);
        skillLabels[2].setFrame(idx);
    }

    /**
     * Adds delta and clamps at limit on the side delta moves toward: clampInt(0, 1, 1) gives 1 and
     * clampInt(1, -1, 0) gives 0, while a delta of 0 returns value unchanged.
     */
    private static int clampInt(int value, int delta, int limit) {
        if (delta > 0) {
            if ((value += delta) > limit) {
                value = limit;
            }
        } else if (delta < 0) {
            if ((value += delta) < limit) {
                value = limit;
            }
        }
        return value;
    }

    /**
     * limit is the exclusive upper bound going forward and the lowest absolute index going back,
     * and a move past it does nothing. From page 0, slot 3, forward goes to page 1, slot 0; from
     * page 1, slot 0, back goes to page 0, slot 3.
     */
    private void moveCursor(int dir, int limit) {
        if (dir > 0) {
            if (pageIndex * 4 + selectedIndex + dir < limit) {
                if (selectedIndex + dir < 4) {
                    selectedIndex += dir;
                } else {
                    pageIndex++;
                    selectedIndex = 0;
                }
            }
        } else if (dir < 0) {
            if (pageIndex * 4 + selectedIndex + dir >= limit) {

                if (selectedIndex + dir >= 0) {
                    selectedIndex += dir;
                } else {
                    pageIndex--;
                    selectedIndex = 3;
                }
            }
        }
    }

    // Returns the number of decimal digits minus one (index of the highest digit).
    private byte digitCount(int value) {
        // Example: 600 gives 2, while 7 and 0 give 0.
        byte count = 0;
        int number = value;
        while (true) {
            number = number / 10;
            if (number == 0) {
                return count;
            }
            count++;
        }
    }

    /**
     * Draws the lowest digit first in the rightmost cell, so 600 with digitsLen 2 puts 6 at startX
     * and the two zeros one and two digit widths to its right; the sprite needs ten frames, one
     * per digit value.
     */
    private void drawNumber(int num, int startX, int startY, byte digitsLen, Sprite numberSprite) {
        for (byte i = 0; i <= digitsLen; i++) {
            numberSprite.setFrame(num % 10);
            numberSprite.setPosition(startX + (digitsLen - i) * numberSprite.getWidth(), startY);
            numberSprite.paint(graphics);
            num /= 10;
        }
    }

    /**
     * Adds entry[1] to the count of an existing entry with the same id, changing that stored array
     * in place, or else appends entry at the end, which can break id order until sortEntries runs.
     */
    public static void addEntry(byte[] entry) {
        if (MainCanvas.items.size() == 0) {
            MainCanvas.items.addElement(entry);
        } else {
            for (byte i = 0; i < MainCanvas.items.size(); i++) {
                byte[] nextEntry = (byte[]) MainCanvas.items
                        .elementAt(i);
                if (nextEntry[0] == entry[0]) {
                    nextEntry[1] += entry[1];
                    MainCanvas.items.setElementAt(nextEntry, i);
                    return;
                } else if (i == MainCanvas.items.size() - 1) {





                    MainCanvas.items.addElement(entry);
                    return;
                }
            }
        }
    }

    /**
     * Returns the count of the entry whose id equals the cursor's absolute index, or 0 when there
     * is none; in the shop, that index is the skill id.
     */
    private byte countOf() {
        for (byte i = 0; i < MainCanvas.items.size(); i++) {
            byte[] entry = (byte[]) MainCanvas.items.elementAt(i);
            if (entry[0] == pageIndex * 4 + selectedIndex) {
                return entry[1];
            }
        }
        return 0;
    }
}
