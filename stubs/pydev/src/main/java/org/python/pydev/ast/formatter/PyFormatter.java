// Stand-in for the code model's formatter: formats code with the formatter the preferences choose.
package org.python.pydev.ast.formatter;

import org.python.pydev.core.IPyEdit;

public class PyFormatter {

    /**
     * @return the formatted code (the given code when nothing changes).
     */
    public static String format(IPyEdit edit, String code) {
        // TODO(issue 5): pydevf, autopep8, black, ruff.
        return code;
    }
}
