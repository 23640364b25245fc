// Stand-in for the code model's view of one configured interpreter: only the members the language
// server calls.
package org.python.pydev.core;

import java.util.Iterator;
import java.util.List;
import java.util.Properties;

public interface IInterpreterInfo {

    String getName();

    /**
     * The name with the executable, as shown to the user.
     */
    String getNameForUI();

    /**
     * The interpreter version as major.minor (e.g. "3.11").
     */
    String getVersion();

    String getExecutableOrJar();

    boolean getActivateCondaEnv();

    /**
     * The interpreter's own python path (sys.path without the current folder).
     */
    List<String> getPythonPath();

    Iterator<String> forcedLibsIterator();

    /**
     * Entries in the form KEY=VALUE, or null when none were set.
     */
    String[] getEnvVariables();

    /**
     * With addEnvironmentVariables, the interpreter's environment variables are included too.
     */
    Properties getStringSubstitutionVariables(boolean addEnvironmentVariables);

    List<String> getPredefinedCompletionsPath();

    IModulesManager getModulesManager();
}
