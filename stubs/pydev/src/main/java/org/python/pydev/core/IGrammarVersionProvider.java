// Stand-in for the code model's grammar version provider: only the members the language server calls.
package org.python.pydev.core;

public interface IGrammarVersionProvider {

    /**
     * Grammar versions besides the main one that code should also be checked against.
     */
    public static class AdditionalGrammarVersionsToCheck {
    }

    int getGrammarVersion() throws MisconfigurationException;

    AdditionalGrammarVersionsToCheck getAdditionalGrammarVersions() throws MisconfigurationException;
}
