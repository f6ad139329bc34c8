package beldetia.marvin.util.text;

import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

/**
 * Splits a parameter value whose first character is its separator: ":a::b" holds the tokens
 * "a", "" and "b". Tokens may be empty; a separator at the end adds an empty last token. With an
 * escape character set, the escape character followed by the separator stands for a separator
 * inside the token (the escape character is dropped); elsewhere it is an ordinary character.
 */
public class MStringTokenizer {
    private final String str;
    private final char separator;
    private final char escape;
    /** Where the next token starts; str.length() + 1 when no token is left. */
    private int pos = 1;
    /** Where the token last returned started, for back(). */
    private int lastPos = 1;

    /**
     * Tokenizer without an escape character. A null or empty value has no tokens.
     */
    public MStringTokenizer(String value) {
        this(value, '\0');
    }

    /**
     * Tokenizer with the escape character escape ('\0': none).
     */
    public MStringTokenizer(String value, char escape) {
        str = (value != null) ? value : "";
        separator = (str.length() > 0) ? str.charAt(0) : '\0';
        this.escape = escape;
    }

    public boolean hasMoreTokens() {
        return pos <= str.length();
    }

    /**
     * The next token, or null when none is left.
     */
    public String nextToken() {
        return nextToken(0);
    }

    /**
     * The next token, running on over n more separators (which stay in it); null when none is
     * left.
     */
    public String nextToken(int n) {
        // also when no token is left, so that back() does not give back an earlier token
        lastPos = pos;
        if (!hasMoreTokens()) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        int i = pos;
        for (; i < str.length(); i++) {
            char c = str.charAt(i);
            if (escape != '\0' && c == escape && i + 1 < str.length()
                    && str.charAt(i + 1) == separator) {
                sb.append(separator);
                i++;
            } else if (c == separator) {
                if (n == 0) {
                    break;
                }
                n--;
                sb.append(c);
            } else {
                sb.append(c);
            }
        }
        pos = i + 1;
        return sb.toString();
    }

    /**
     * The next token trimmed, or null when none is left.
     */
    public String trimNextToken() {
        return trimNextToken(null);
    }

    /**
     * The next token trimmed, or def when none is left.
     */
    public String trimNextToken(String def) {
        String token = nextToken();
        return (token != null) ? token.trim() : def;
    }

    /**
     * The next token as an int, or def when it is empty or missing.
     * @throws NumberFormatException when the token is not an integer
     */
    public int nextIntDefault(int def) {
        String token = trimNextToken("");
        return (token.length() == 0) ? def : Integer.parseInt(token);
    }

    /**
     * Gives back the token last read, so that the next call returns it again. Does nothing after
     * a call that found no token.
     */
    public void back() {
        pos = lastPos;
    }

    /**
     * Where the next token starts in the value (its length when none is left).
     */
    public int getPosition() {
        return Math.min(pos, str.length());
    }

    public char getSeparatorChar() {
        return separator;
    }

    /**
     * The escape character, '\0' when none is set.
     */
    public char getEscapeChar() {
        return escape;
    }

    /**
     * The bundle's string for key split into its tokens.
     */
    public static String[] getStringArrayRC(String key, ResourceBundle bundle) {
        MStringTokenizer tokenizer = new MStringTokenizer(bundle.getString(key));
        List<String> list = new ArrayList<String>();
        while (tokenizer.hasMoreTokens()) {
            list.add(tokenizer.nextToken());
        }
        return list.toArray(new String[list.size()]);
    }
}
