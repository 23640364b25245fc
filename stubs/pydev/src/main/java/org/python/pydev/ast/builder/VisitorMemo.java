// Stand-in for the code model's builder memo: values shared by the builder participants during one build.
package org.python.pydev.ast.builder;

import java.util.HashMap;

public class VisitorMemo extends HashMap<String, Object> {

    private static final long serialVersionUID = 1L;
}
