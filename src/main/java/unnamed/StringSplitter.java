package unnamed;

import java.util.Vector;

/**
 * Splits the separator-joined lists found in the data tables, e.g. "1,2;3,4".
 */
public class StringSplitter {

    /**
     * Returns the pieces of s between the separators, in order. Every separator ends a piece,
     * so "a;;b" gives {"a", "", "b"}, "a;" gives {"a", ""} and "" gives {""}. The result always
     * has at least one element.
     */
    public static String[] split(String s, char sep) {
        Vector pieces = new Vector();
        int start = 0;
        int pos = s.indexOf(sep);
        while (pos >= 0) {
            pieces.addElement(s.substring(start, pos));
            start = pos + 1;
            pos = s.indexOf(sep, start);
        }
        pieces.addElement(s.substring(start));
        String[] result = new String[pieces.size()];
        pieces.copyInto(result);
        return result;
    }
}
