package unnamed;

import org.microemu.app.Headless;

/**
 * Starts the MIDlet in MicroEmulator's headless host, in this JVM, and drives it with keys.
 * Each test class runs in a fresh JVM (see the surefire settings), so each starts its own game.
 */
public final class Game {
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    public static void start() {
        System.setProperty("java.awt.headless", "true");
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "--resizableDevice", "240", "320", "core.GameMIDlet"});
        until("TitleScreen.runTitleLoop", 20000);
    }

    /** Presses a key and waits until the game has read it. */
    public static void press(int key) {
        MainCanvas.instance.keyPressed(key);
        for (int i = 0; i < 100 && MainCanvas.instance.pendingKey != 0; i++) {
            Resources.sleep(30);
        }
        Resources.sleep(150);
    }

    /** The game thread's stack, innermost first, as "Class.method" lines. */
    public static String stack() {
        StringBuffer out = new StringBuffer();
        java.util.Map all = Thread.getAllStackTraces();
        for (java.util.Iterator it = all.keySet().iterator(); it.hasNext();) {
            StackTraceElement[] trace = (StackTraceElement[]) all.get(it.next());
            for (int i = trace.length - 1; i >= 0; i--) {
                if (trace[i].getClassName().equals("unnamed.MainCanvas") && trace[i].getMethodName().equals("run")) {
                    for (int j = 0; j < trace.length; j++) {
                        String c = trace[j].getClassName();
                        out.append(c.substring(c.lastIndexOf('.') + 1)).append('.').append(trace[j].getMethodName()).append('\n');
                    }
                    return out.toString();
                }
            }
        }
        return out.toString();
    }

    /** Waits until the game thread is inside the given method, or fails. */
    public static void until(String method, long ms) {
        long end = System.currentTimeMillis() + ms;
        while (stack().indexOf(method + "\n") < 0) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("not in " + method + ":\n" + stack());
            }
            Resources.sleep(50);
        }
        Resources.sleep(400);
    }

    public static boolean in(String method) {
        return stack().indexOf(method + "\n") >= 0;
    }

    /** From the title: Start, the two intro pages, the n-th map, fire; then on to the player's turn menu. */
    public static void startMap(int n) {
        press(FIRE);
        until("MainCanvas.playIntro", 3000);
        press(FIRE);
        press(FIRE);
        until("MainCanvas.runStageSelect", 3000);
        for (int i = 0; i < n; i++) {
            press(DOWN);
        }
        press(FIRE);
        toMenu();
    }

    private static final String[] MODAL = {"UiDraw.showMessageLoop", "UiDraw.askYesNo", "GameScreen.showScoreBoard",
        "GameScreen.chooseBuilding", "GameScreen.showLose", "GameScreen.chooseDiceNumber", "MainCanvas.continueGame"};
    private static final String[] BUSY = {"GameScreen.movePlayer", "GameScreen.openItemMenu", "GameScreen.showSystemMenu",
        "GameScreen.showMap", "GameScreen.showScoreBoard", "GameScreen.moveCursor", "GameScreen.animateThrow",
        "GameScreen.rollDice"};

    /** True while the player's turn menu waits for a key. */
    public static boolean menu() {
        String s = stack();
        if (s.indexOf("GameScreen.playTurnMenu\n") < 0) {
            return false;
        }
        for (int i = 0; i < BUSY.length; i++) {
            if (s.indexOf(BUSY[i] + "\n") >= 0) {
                return false;
            }
        }
        return true;
    }

    /** Answers every message and question with fire until the player's turn menu waits. */
    public static void toMenu() {
        long end = System.currentTimeMillis() + 120000;
        while (!menu()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("no turn menu:\n" + stack());
            }
            fireOnModal();
        }
        Resources.sleep(300);
        if (GameScreen.current.elapsed != turn || GameScreen.current != game) {
            turn = GameScreen.current.elapsed;
            game = GameScreen.current;
            selected = 1;
        }
    }

    static Object game;
    static int turn = -1;
    static int selected = 1;

    /** Moves the turn menu's selection to option n (0 scores, 1 roll, 2 cards, 3 map, 4 system) and fires. */
    public static void option(int n) {
        while (selected != n) {
            press(DOWN);
            selected = (selected + 1) % 5;
        }
        press(FIRE);
    }

    /** Presses fire when a message, question or board waits for it, closes the card shop, or waits a little. */
    public static boolean fireOnModal() {
        String s = stack();
        if (s.indexOf("FlagSet.openMenu\n") >= 0) {
            press(RIGHT_SOFT);
            return true;
        }
        for (int i = 0; i < MODAL.length; i++) {
            if (s.indexOf(MODAL[i] + "\n") >= 0) {
                press(FIRE);
                return true;
            }
        }
        Resources.sleep(100);
        return false;
    }

    /** Replaces the game's random numbers with a seeded sequence. */
    public static void seed(long seed) {
        try {
            java.lang.reflect.Field f = Resources.class.getDeclaredField("random");
            f.setAccessible(true);
            f.set(null, new java.util.Random(seed));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public static MapCharacter player(int i) {
        return (MapCharacter) GameScreen.current.players.elementAt(i);
    }

    public static void place(MapCharacter p, int x, int y, int direction) {
        p.setTilePosition((byte) x, (byte) y);
        p.setDirection((byte) direction);
        Resources.sleep(300);
    }

    public static Land lot(int x, int y) {
        return GameScreen.current.board.cellAt(x, y);
    }

    /** The cheat key '1' (while MainCanvas.loaded) walks the current player one step, inside its turn. */
    public static void step() {
        MainCanvas.loaded = true;
        press(49);
        Resources.sleep(300);
        toMenu();
    }
}
