// Stand-in for the code model's python completion proposal: only the members the language server calls.
package org.python.pydev.shared_core.code_completion;

public interface IPyCompletionProposal {

    /**
     * What a proposal was computed for (e.g. the module or token it came from), used when ordering
     * proposals of the same priority.
     */
    public interface ICompareContext {
    }
}
