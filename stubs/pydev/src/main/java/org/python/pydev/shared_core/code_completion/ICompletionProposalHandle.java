// Stand-in for the code model's completion proposal handle: only the members the language server calls.
package org.python.pydev.shared_core.code_completion;

public interface ICompletionProposalHandle {

    String getDisplayString();

    String getAdditionalProposalInfo();
}
