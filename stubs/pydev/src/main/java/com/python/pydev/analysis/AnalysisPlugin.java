// Stand-in for the code model's analysis plugin: only the lookup of a global token's definition.
package com.python.pydev.analysis;

import java.util.List;

import org.python.pydev.ast.item_pointer.ItemPointer;
import org.python.pydev.core.ICodeCompletionASTManager;
import org.python.pydev.core.ICompletionState;
import org.python.pydev.core.IInfo;
import org.python.pydev.core.IPythonNature;

import com.python.pydev.analysis.additionalinfo.TokenInfo;

public class AnalysisPlugin {

    /**
     * Adds to pointers where the token is declared (its name in its module file).
     *
     * @return whether the definition was found.
     */
    public static boolean getDefinitionFromIInfo(List<ItemPointer> pointers, ICodeCompletionASTManager manager,
            IPythonNature nature, IInfo info, ICompletionState completionCache, boolean lookInterpreter,
            boolean onlyProject) {
        if (info instanceof TokenInfo && ((TokenInfo) info).file != null) {
            TokenInfo tokenInfo = (TokenInfo) info;
            pointers.add(new ItemPointer(tokenInfo.file, new ItemPointer.Location(tokenInfo.line, tokenInfo.column),
                    new ItemPointer.Location(tokenInfo.line, tokenInfo.column + tokenInfo.getName().length())));
            return true;
        }
        return false;
    }
}
