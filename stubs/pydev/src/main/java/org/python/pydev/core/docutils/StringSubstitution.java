// Stand-in for the code model's variable substitution: replaces ${name} with the value of the variable.
package org.python.pydev.core.docutils;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.python.pydev.shared_core.string.FastStringBuffer;

public class StringSubstitution {

    private final Map<String, String> variables = new HashMap<>();

    public StringSubstitution(Map<String, String> variables) {
        this.variables.putAll(variables);
    }

    public void addAdditionalStringSubstitutionVariables(Properties properties) {
        for (String name : properties.stringPropertyNames()) {
            variables.put(name, properties.getProperty(name));
        }
    }

    public Map<String, String> getStringSubstitutionVariables() {
        return new HashMap<>(variables);
    }

    /**
     * The text with each ${name} of a known variable replaced by its value (values are not substituted
     * again). An unknown variable stays as it is, or fails when reportUndefinedVariables is set.
     */
    public String performStringSubstitution(String text, boolean reportUndefinedVariables) throws CoreException {
        FastStringBuffer buf = new FastStringBuffer(text.length() + 32);
        int i = 0;
        while (i < text.length()) {
            int start = text.indexOf("${", i);
            int end = start < 0 ? -1 : text.indexOf('}', start + 2);
            if (end < 0) {
                buf.append(text.substring(i));
                break;
            }
            buf.append(text.substring(i, start));
            String name = text.substring(start + 2, end);
            String value = variables.get(name);
            if (value == null) {
                if (reportUndefinedVariables) {
                    throw new CoreException(new Status(IStatus.ERROR, "org.python.pydev",
                            "Reference to undefined variable " + name));
                }
                value = text.substring(start, end + 1);
            }
            buf.append(value);
            i = end + 1;
        }
        return buf.toString();
    }
}
