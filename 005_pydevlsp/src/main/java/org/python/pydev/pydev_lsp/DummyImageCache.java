/*
 * Supplies an image cache that yields no images, for a process with no UI. Every lookup returns
 * null except the two-decoration overload, which returns a handle whose image and image data are
 * both null.
 */
package org.python.pydev.pydev_lsp;

import org.python.pydev.shared_core.image.IImageCache;
import org.python.pydev.shared_core.image.IImageDescriptor;
import org.python.pydev.shared_core.image.IImageHandle;

/**
 * Our image cache is really not something to be used in the LSP.
 */
public class DummyImageCache implements IImageCache {

    @Override
    public IImageHandle getImageDecorated(String imageCacheKey, String extraDecoration, int side) {
        return null;
    }

    @Override
    public IImageDescriptor getDescriptor(String project_icon) {
        return null;
    }

    @Override
    public IImageHandle getImageDecorated(String imageCacheKey, String extraDecoration2, int side2,
            String extraDecoration, int side) {
        // Unlike the other lookups, this returns a non-null handle, so callers that dereference it
        // get no NullPointerException; only its contents are null.
        return new IImageHandle() {

            @Override
            public Object getImageData() {
                return null;
            }

            @Override
            public Object getImage() {
                return null;
            }
        };
    }

    @Override
    public IImageHandle get(String imageCacheKey) {
        return null;
    }

    @Override
    public IImageHandle getStringDecorated(String imageCacheKey, String extraStringDecorationToImageKey) {
        return null;
    }

}
