// Stand-in for the code model's parsed node (the root handed to editors).
package org.python.pydev.shared_core.model;

public interface ISimpleNode {
}
