// Stand-in for the code model's image handle (the server draws no images).
package org.python.pydev.shared_core.image;

public interface IImageHandle {

    Object getImage();

    Object getImageData();
}
