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
}
