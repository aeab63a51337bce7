package unnamed;

/**
 * Reads the arguments of a script command. Every argument arrives as text; a number may also be
 * given as the name of a script variable (ScriptRunner's store).
 */
public class Config {

    /** Argument i as an int: a number, or else the value of the variable of that name. */
    public static int getInt(String[] args, int i) {
        String s = args[i];
        if (ScriptRunner.isNumber(s)) {
            return Integer.parseInt(s);
        }
        return ScriptRunner.getVar(s);
    }

    /** Argument i as text; null when the argument is missing or is the word null. */
    public static String getString(String[] args, int i) {
        if (i >= args.length || args[i].equals("null")) {
            return null;
        }
        return args[i];
    }

    /**
     * Argument i as text with processing. Flag 16: each {name} is replaced by the value of the
     * variable name, e.g. "得到{lastvalue}两" or a computed variable name "box{lastchoice}".
     */
    public static String getString(String[] args, int i, int flag) {
        String s = getString(args, i);
        if (s == null || (flag & 16) == 0) {
            return s;
        }
        StringBuffer sb = new StringBuffer();
        int pos = 0;
        while (true) {
            int open = s.indexOf('{', pos);
            int close = open < 0 ? -1 : s.indexOf('}', open);
            if (close < 0) {
                sb.append(s.substring(pos));
                break;
            }
            sb.append(s.substring(pos, open));
            sb.append(ScriptRunner.getVar(s.substring(open + 1, close)));
            pos = close + 1;
        }
        return sb.toString();
    }

    /** Argument i as a boolean: true/false, or else a number or variable that is not 0. */
    public static boolean getBool(String[] args, int i) {
        String s = args[i];
        if (s.equals("true")) {
            return true;
        }
        if (s.equals("false")) {
            return false;
        }
        return getInt(args, i) != 0;
    }
}
