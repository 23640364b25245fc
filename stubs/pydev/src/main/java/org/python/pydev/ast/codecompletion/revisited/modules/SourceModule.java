// Stand-in for the code model's source module: a module parsed from python source.
package org.python.pydev.ast.codecompletion.revisited.modules;

import java.io.File;

import org.python.pydev.parser.jython.SimpleNode;

public class SourceModule extends AbstractModule {

    private final SimpleNode ast;

    /**
     * The syntax error found when parsing, or null.
     */
    public final Throwable parseError;

    public SourceModule(String name, File file, SimpleNode ast, Throwable parseError) {
        super(name, file);
        this.ast = ast;
        this.parseError = parseError;
    }

    public SimpleNode getAst() {
        return ast;
    }
}
