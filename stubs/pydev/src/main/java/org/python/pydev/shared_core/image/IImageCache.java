// Stand-in for the code model's image cache: the lookups the language server's cache answers.
package org.python.pydev.shared_core.image;

public interface IImageCache {

    IImageHandle get(String imageCacheKey);

    IImageDescriptor getDescriptor(String imageCacheKey);

    IImageHandle getImageDecorated(String imageCacheKey, String decoration, int decorationLocation);

    IImageHandle getImageDecorated(String imageCacheKey, String decoration, int decorationLocation,
            String secondDecoration, int secondDecorationLocation);

    IImageHandle getStringDecorated(String imageCacheKey, String stringToAddToDecoration);
}
