// Stand-in for the code model's holder of the completion proposal factory: the language server sets
// its factory at start and the code model creates its proposals through it.
package org.python.pydev.core.proposals;

public class CompletionProposalFactory {

    private static volatile ICompletionProposalFactory factory;

    public static void set(ICompletionProposalFactory f) {
        factory = f;
    }

    /**
     * @throws IllegalStateException when no factory was set yet.
     */
    public static ICompletionProposalFactory get() {
        ICompletionProposalFactory f = factory;
        if (f == null) {
            throw new IllegalStateException("No completion proposal factory set.");
        }
        return f;
    }
}
