// Stand-in for the code model's image descriptor (the server draws no images).
package org.python.pydev.shared_core.image;

public interface IImageDescriptor {
}
