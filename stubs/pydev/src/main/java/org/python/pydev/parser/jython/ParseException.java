// Stand-in for the code model's parser error: a syntax error with its 1-based line and column.
package org.python.pydev.parser.jython;

public class ParseException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * 1-based line and column of the error; endColumn is the 1-based column just after it.
     */
    public final int line;
    public final int column;
    public final int endColumn;

    public ParseException(String message, int line, int column, int endColumn) {
        super(message);
        this.line = line;
        this.column = column;
        this.endColumn = endColumn;
    }
}
