// Stand-in for the code model's color cache (the server draws nothing).
package org.python.pydev.core;

public interface IColorCache {
}
