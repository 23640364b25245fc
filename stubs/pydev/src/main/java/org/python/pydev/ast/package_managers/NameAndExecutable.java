// Stand-in for the code model's pair of an environment name and its python executable (sent to the
// client as JSON with the fields name and executable).
package org.python.pydev.ast.package_managers;

public class NameAndExecutable {

    public final String name;
    public final String executable;

    public NameAndExecutable(String name, String executable) {
        this.name = name;
        this.executable = executable;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return name + ": " + executable;
    }
}
