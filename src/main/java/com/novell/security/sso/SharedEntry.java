package com.novell.security.sso;

/**
 * One key=value entry of a shared secret. Its line form escapes ':', '=', '\n', NUL and the
 * escape character '\' in key and value, so parseEntry reads back what toString wrote.
 */
public class SharedEntry {
    private static final char ESCAPE = '\\';
    private String key;
    private String value;

    public SharedEntry(String key, String value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }

    /**
     * True when the key names a credential-set shared secret.
     */
    public boolean isCredSet() {
        return key.startsWith(SharedSecret.CREDENTIAL_TYPE + ":");
    }

    public boolean equals(Object object) {
        return (object instanceof SharedEntry) && key.equals(((SharedEntry)object).key);
    }

    public int hashCode() {
        return key.hashCode();
    }

    public String toString() {
        return escapeString(key) + "=" + escapeString(value);
    }

    /**
     * Reads a line that toString wrote.
     * @throws IllegalArgumentException if the line has no unescaped '=' or ends in an escape.
     */
    public static SharedEntry parseEntry(String line) {
        for (int i = 0; i < line.length(); i++) {
            char c = line.charAt(i);
            if (c == ESCAPE)
                i++;
            else if (c == '=')
                return new SharedEntry(unescapeString(line.substring(0, i)), unescapeString(line.substring(i + 1)));
        }
        throw new IllegalArgumentException("Not a shared secret entry: " + line);
    }

    public static String escapeString(String s) {
        StringBuffer buffer = new StringBuffer(s.length() + 8);
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case ESCAPE:
                case ':':
                case '=':
                    buffer.append(ESCAPE).append(c);
                    break;
                case '\n':
                    buffer.append(ESCAPE).append('n');
                    break;
                case '\0':
                    buffer.append(ESCAPE).append('0');
                    break;
                default:
                    buffer.append(c);
            }
        }
        return buffer.toString();
    }

    /**
     * @throws IllegalArgumentException if the string ends in an escape character.
     */
    public static String unescapeString(String s) {
        StringBuffer buffer = new StringBuffer(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == ESCAPE) {
                if (++i == s.length())
                    throw new IllegalArgumentException("Escape at the end of: " + s);
                c = s.charAt(i);
                if (c == 'n')
                    c = '\n';
                else if (c == '0')
                    c = '\0';
            }
            buffer.append(c);
        }
        return buffer.toString();
    }
}
