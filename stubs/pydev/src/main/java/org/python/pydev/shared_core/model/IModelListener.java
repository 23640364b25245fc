// Stand-in for the code model's listener of a new parsed model (the server registers none).
package org.python.pydev.shared_core.model;

public interface IModelListener {
}
