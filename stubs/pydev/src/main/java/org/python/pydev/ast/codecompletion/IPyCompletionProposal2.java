// Stand-in for the code model's completion proposal with an internal representation.
package org.python.pydev.ast.codecompletion;

public interface IPyCompletionProposal2 {

    /**
     * The text by which proposals are told apart (and duplicates dropped).
     */
    String getInternalDisplayStringRepresentation();
}
