// Stand-in for the code model's completion state (the cache one completion/lookup request carries along).
package org.python.pydev.ast.codecompletion.revisited;

import org.python.pydev.core.ICompletionState;

public class CompletionState implements ICompletionState {

}
