// Stand-in for the code model's formatting standard: the formatter settings of the preferences.
package org.python.pydev.core.formatter;

public class FormatStd {

    /**
     * One of pydevf, autopep8, black, ruff.
     */
    public final String formatterStyle;
    public final boolean manageBlankLines;

    public FormatStd(String formatterStyle, boolean manageBlankLines) {
        this.formatterStyle = formatterStyle;
        this.manageBlankLines = manageBlankLines;
    }
}
