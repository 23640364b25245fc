// Stand-in for org.eclipse.ls.core's search pattern: a case-insensitive match of a whole name against
// a pattern where '*' (and a blank, which separates the parts of a query) stands for any run of
// characters and '?' for one character.
package org.eclipse.ls.core.search;

import java.util.regex.Pattern;

public class SearchPattern {

    private Pattern regex = Pattern.compile(".*");

    public void setPattern(String pattern) {
        StringBuilder buf = new StringBuilder();
        for (char c : pattern.toCharArray()) {
            if (c == '*' || c == ' ') {
                if (buf.length() < 2 || buf.charAt(buf.length() - 1) != '*') {
                    buf.append(".*");
                }
            } else if (c == '?') {
                buf.append('.');
            } else {
                buf.append(Pattern.quote(String.valueOf(c)));
            }
        }
        regex = Pattern.compile(buf.toString(), Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    }

    public boolean matches(String name) {
        return name != null && regex.matcher(name).matches();
    }
}
