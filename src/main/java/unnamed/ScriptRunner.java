package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Script interpreter plus the global script-variable store.
 *
 * A script is a UTF-8 text resource with one command per line (see /script/*.s). Commands with
 * codes 32..131 are game commands and go to {@link GameListener#runCommand}; codes 0..31 are
 * handled here (end, set, add, if, goto). Labels are lines of the form "name:".
 *
 * Commands run at once inside load() and resume() until one of them pauses the script
 * (GameCanvas.pauseScript -> pause()) or the script ends. The runner reports its phase to the
 * listener: 2 while a script is active (running or waiting), 0 when it has ended, 3 when it was
 * stopped by stop().
 */
public class ScriptRunner {

    /** No script, a new one may be loaded. */
    private static final byte STATE_IDLE = 0;
    /** A script is active: running, or paused until resume(). */
    private static final byte STATE_RUN = 2;
    /** The script was stopped from outside (stop); a new one may be loaded. */
    private static final byte STATE_SUSPENDED = 3;

    private static final int OP_END = 0;
    private static final int OP_SET = 1;
    private static final int OP_ADD = 2;
    private static final int OP_IF = 3;
    private static final int OP_GOTO = 4;

    /** Command names and their codes. Numeric codes may be written instead of a name. */
    private static final String[] NAMES = {
        "end", "set", "add", "if", "goto",
        "loadMap", "skipScript", "showWorld", "callScript", "setPlayerPos", "turnPlayer",
        "addNpc", "fillTiles", "moveFromPrev", "setCursor", "removeQuest", "moveCamera",
        "shake", "lockInput", "portrait", "cellScript", "setNpcPos", "turnNpc",
        "placeNpc", "setNpcText", "showNpc", "moveNpc", "setTile", "setFade",
        "followNpc", "npcAction", "menu", "offerQuest", "dialog", "flash",
        "portrait2", "sweep", "delay", "message", "countEquip", "countGoods",
        "join", "leave", "setNpcActive", "giveEquip", "giveGoods", "learnSkill",
        "forgetSkill", "setLevel", "addExp", "flyMode", "tickMembers", "battle",
        "setSlotAbility", "placeNpcGrid", "rectScript", "allowFly", "moveToNpc",
        "completeQuest", "removeBattleEntry", "silver", "acceptQuest", "questState",
        "getValue", "memberLevel", "textBox", "overlay", "hideTextBox", "music",
        "picture", "tileFlag", "onTouch", "rebuildMember", "nop", "sound",
        "stopScript", "placeNpcAt", "bet", "playerFly", "setName", "clearEffects",
        "openMenu", "waitPause", "lastOne", "relayout", "moveTo", "enableBattle",
        "tempMap", "returnMap", "keepSprites", "setNamed", "chapter", "openMenuBusy",
        "addEncounter", "addShopItem", "autoMode", "difficulty", "ballPopup",
        "addSpirit", "setAbility", "itemPanel", "spiritBadge", "chain", "enableSound"
    };
    private static final int[] CODES = {
        OP_END, OP_SET, OP_ADD, OP_IF, OP_GOTO,
        32, 33, 34, 35, 36, 37,
        38, 39, 40, 41, 42, 43,
        44, 45, 46, 47, 48, 49,
        50, 51, 52, 53, 54, 55,
        56, 57, 58, 59, 60, 61,
        62, 63, 64, 65, 66, 67,
        68, 69, 70, 71, 72, 73,
        74, 75, 76, 77, 78, 79,
        80, 81, 82, 83, 84,
        85, 86, 87, 88, 89,
        90, 91, 92, 93, 94, 95,
        96, 97, 98, 99, 100, 101,
        102, 103, 104, 105, 106, 108,
        109, 110, 111, 112, 113, 114,
        115, 116, 117, 118, 119, 120,
        121, 122, 123, 124, 125,
        126, 127, 128, 129, 130, 131
    };

    /** Script variables: name -> Integer. Shared by all scripts and saved with the game. */
    private static Hashtable vars = new Hashtable();

    private GameListener listener;
    /** Resource path of the loaded script, for error messages. */
    private String path;
    private int[] codes;
    private String[][] argv;
    private int[] lineNumbers;
    /** Label name -> Integer index of the command that follows it. */
    private Hashtable labels = new Hashtable();
    /** Index of the next command. */
    private int pc;
    /** Set by pause(), cleared by resume(). */
    private boolean paused;
    /** True while execute() runs, so a resume() from inside a command does not recurse. */
    private boolean executing;

    public ScriptRunner(GameListener listener) {
        this.listener = listener;
    }

    // ---------------------------------------------------------------- running

    /**
     * Loads the script resource at path (e.g. "/script/start.s") and runs it from the top until
     * a command pauses it or it ends.
     */
    public void load(String path) {
        this.path = path;
        this.paused = false;
        String text = readText(path);
        if (text == null) {
            System.out.println("Script not found: " + path);
            this.codes = null;
            listener.setState(STATE_IDLE);
            return;
        }
        parse(text);
        this.pc = 0;
        listener.setState(STATE_RUN);
        execute();
    }

    /** Runs commands if the script is active and not waiting (the loop calls it in the world). */
    public void update() {
        if (!paused && !executing) {
            execute();
        }
    }

    /** The current command waits; execution stops after it returns, the state stays 2. */
    public void pause() {
        this.paused = true;
    }

    /** Continues a paused script at once, up to the next pause or the end. */
    public void resume() {
        this.paused = false;
        if (!executing) {
            execute();
        }
    }

    /** Stops the current script so that another can be loaded (state 3). */
    public void stop() {
        this.codes = null;
        this.paused = false;
        listener.setState(STATE_SUSPENDED);
    }

    /** Jumps to a label of the current script; the next command run is the one after it. */
    public void gotoLabel(String label) {
        Integer target = (Integer) labels.get(label);
        if (target == null) {
            throw new RuntimeException("Label not found: " + label);
        }
        this.pc = target.intValue();
    }

    /** Runs commands until a pause, the end, or a stop (the listener no longer reports 2). */
    private void execute() {
        executing = true;
        try {
            while (codes != null && !paused && listener.getState() == STATE_RUN) {
                if (pc >= codes.length) {
                    finish();
                    break;
                }
                int i = pc++;
                try {
                    runLine(codes[i], argv[i]);
                } catch (Throwable t) {
                    // A bad line is reported and skipped, like errors in the game loop.
                    System.out.println("Script error " + path + ":" + lineNumbers[i] + " " + t);
                    t.printStackTrace();
                }
                // Command 130 asks to continue in another script: this one ends and the other
                // is queued, so the run loop loads it and records it as the current script.
                if (GameCanvas.isLoading) {
                    GameCanvas.isLoading = false;
                    finish();
                    GameCanvas.instance.setScriptPath(GameCanvas.pendingScript);
                }
            }
        } finally {
            executing = false;
        }
    }

    private void runLine(int code, String[] args) {
        switch (code) {
        case OP_END:
            finish();
            break;
        case OP_SET:
            setVar(args[0], Config.getInt(args, 1));
            break;
        case OP_ADD:
            setVar(args[0], getVar(args[0]) + Config.getInt(args, 1));
            break;
        case OP_IF:
            if (compare(Config.getInt(args, 0), args[1], Config.getInt(args, 2))) {
                gotoLabel(args[args.length - 1]);
            }
            break;
        case OP_GOTO:
            gotoLabel(args[0]);
            break;
        default:
            listener.runCommand(args, code);
            break;
        }
    }

    /** Ends the script normally (state 0). */
    private void finish() {
        this.codes = null;
        this.paused = false;
        listener.setState(STATE_IDLE);
    }

    private static boolean compare(int a, String op, int b) {
        if (op.equals("==")) {
            return a == b;
        }
        if (op.equals("!=")) {
            return a != b;
        }
        if (op.equals("<")) {
            return a < b;
        }
        if (op.equals(">")) {
            return a > b;
        }
        if (op.equals("<=")) {
            return a <= b;
        }
        if (op.equals(">=")) {
            return a >= b;
        }
        throw new RuntimeException("Bad operator: " + op);
    }

    // ---------------------------------------------------------------- parsing

    private String readText(String path) {
        InputStream in = getClass().getResourceAsStream(path);
        if (in == null) {
            return null;
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            in.close();
            String text = new String(out.toByteArray(), "UTF-8");
            // A byte-order mark written by some editors is not part of the first line.
            if (text.length() > 0 && text.charAt(0) == '\uFEFF') {
                text = text.substring(1);
            }
            return text;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /** Turns the script text into codes, argument arrays and the label table. */
    private void parse(String text) {
        Vector codeList = new Vector();
        Vector argList = new Vector();
        Vector lineList = new Vector();
        labels.clear();
        int start = 0;
        int lineNo = 0;
        int len = text.length();
        while (start < len) {
            int end = start;
            while (end < len && text.charAt(end) != '\n' && text.charAt(end) != '\r') {
                end++;
            }
            lineNo++;
            String[] tokens = tokenize(text.substring(start, end));
            // "\r\n" counts as one line break.
            if (end < len - 1 && text.charAt(end) == '\r' && text.charAt(end + 1) == '\n') {
                end++;
            }
            start = end + 1;
            if (tokens.length == 0) {
                continue;
            }
            String head = tokens[0];
            if (tokens.length == 1 && head.length() > 1 && head.endsWith(":")) {
                labels.put(head.substring(0, head.length() - 1), new Integer(codeList.size()));
                continue;
            }
            int code = codeOf(head);
            if (code < 0) {
                System.out.println("Script " + path + ":" + lineNo + " unknown command " + head);
                continue;
            }
            String[] args = new String[tokens.length - 1];
            System.arraycopy(tokens, 1, args, 0, args.length);
            codeList.addElement(new Integer(code));
            argList.addElement(args);
            lineList.addElement(new Integer(lineNo));
        }
        int n = codeList.size();
        codes = new int[n];
        argv = new String[n][];
        lineNumbers = new int[n];
        for (int i = 0; i < n; i++) {
            codes[i] = ((Integer) codeList.elementAt(i)).intValue();
            argv[i] = (String[]) argList.elementAt(i);
            lineNumbers[i] = ((Integer) lineList.elementAt(i)).intValue();
        }
    }

    /** Code of a command name or a numeric code; -1 when unknown. */
    private static int codeOf(String name) {
        if (isNumber(name)) {
            int code = Integer.parseInt(name);
            if (code > OP_GOTO && code < 32) {
                return -1;
            }
            return code;
        }
        for (int i = 0; i < NAMES.length; i++) {
            if (NAMES[i].equals(name)) {
                return CODES[i];
            }
        }
        return -1;
    }

    /**
     * Splits a line into tokens at spaces and tabs. "..." keeps spaces inside one token; in and
     * out of quotes \n is a line break, \t a tab, and \ before any other character keeps that
     * character. A token starting with # begins a comment up to the end of the line.
     */
    private static String[] tokenize(String line) {
        Vector tokens = new Vector();
        int i = 0;
        int len = line.length();
        while (true) {
            while (i < len && (line.charAt(i) == ' ' || line.charAt(i) == '\t')) {
                i++;
            }
            if (i >= len || line.charAt(i) == '#') {
                break;
            }
            StringBuffer sb = new StringBuffer();
            boolean quoted = line.charAt(i) == '"';
            if (quoted) {
                i++;
            }
            while (i < len) {
                char c = line.charAt(i);
                if (quoted ? c == '"' : (c == ' ' || c == '\t')) {
                    break;
                }
                if (c == '\\' && i + 1 < len) {
                    i++;
                    c = line.charAt(i);
                    if (c == 'n') {
                        c = '\n';
                    } else if (c == 't') {
                        c = '\t';
                    }
                }
                sb.append(c);
                i++;
            }
            if (quoted) {
                i++; // closing quote
            }
            tokens.addElement(sb.toString());
        }
        String[] out = new String[tokens.size()];
        tokens.copyInto(out);
        return out;
    }

    static boolean isNumber(String s) {
        int i = (s.length() > 1 && s.charAt(0) == '-') ? 1 : 0;
        if (i >= s.length()) {
            return false;
        }
        for (; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c < '0' || c > '9') {
                return false;
            }
        }
        return true;
    }

    // ---------------------------------------------------------------- variables

    /** Value of a script variable, 0 when it was never set. */
    public static int getVar(String name) {
        Integer v = (Integer) vars.get(name);
        return v == null ? 0 : v.intValue();
    }

    public static void setVar(String name, int value) {
        vars.put(name, new Integer(value));
    }

    /** Clears all variables (new game, or before a save is read). */
    public static void resetVars() {
        vars.clear();
    }

    /** All variables as a flat array name, Integer value, name, value, ... for saving. */
    public static Object[] getVariables() {
        Object[] out = new Object[vars.size() * 2];
        int k = 0;
        for (Enumeration e = vars.keys(); e.hasMoreElements();) {
            String name = (String) e.nextElement();
            out[k++] = name;
            out[k++] = vars.get(name);
        }
        return out;
    }
}
