// Stand-in for the code model's completion state (the cache a lookup carries along).
package org.python.pydev.core;

public interface ICompletionState {

}
