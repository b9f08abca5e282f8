/*
 * String helpers: placeholder formatting built on repeated substring replacement, splitting on one
 * character, reading a boolean from text, and copying a Vector into a String array.
 */
import java.util.Vector;

public class StringUtil {

    /** Replaces each "%<i>s" in fmt by args[i], then any remaining "%s" by "s". */
    static public String formatArgs(String fmt, String[] args) {
        String result = fmt;

        // Example: fmt "%0s scored %1s" with args {"Ann", "5"} gives "Ann scored 5".
        for (int i = 0; i < args.length; i++) {
            result =
                    StringUtil.replaceAll(result,
                            "%" + i + "s",
                            args[i]);
        }
        result = StringUtil.replaceAll(result, "%s", "s");
        return result;
    }

    /** Replaces every occurrence of oldstr in str by newstr (null counts as ""). */
    static public String replaceAll(String str,
                                    String oldstr,
                                    String newstr) {
        int start = 0;


        if (null == newstr)
            newstr = "";
        while (-1 != (start = str.indexOf(oldstr, start))) {
            str = (str.substring(0, start) +
                    newstr +
                    str.substring(start + oldstr.length()));
            // Searching resumes after the inserted text, so a newstr that contains oldstr is not
            // replaced again.
            start += newstr.length();
        }
        return str;
    }

    static public String[] toStringArray(Vector v) {
        String[] str = new String[v.size()];
        v.copyInto(str);
        return str;
    }

    static public boolean parseBoolean(String s) {
        // Null gives false; "true" matches in any letter case, but "1" must match exactly.
        return ((null != s) &&
                ("true".equals(s.toLowerCase()) || "1".equals(s)));
    }

    static public String[] split(String str,
                                 int separator) {
        Vector v = new Vector();
        int start = 0;
        int end = 0;


        while (-1 != (end = str.indexOf(separator, start))) {
            v.addElement(str.substring(start, end));
            start = end + 1;
        }
        // The text after the last separator is always added, so "a,,b" yields "a", "", "b" and a
        // string without separators yields one element.
        v.addElement(str.substring(start));
        return toStringArray(v);
    }

}
