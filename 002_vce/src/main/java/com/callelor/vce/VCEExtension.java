package com.callelor.vce;

import com.callelor.voiceartisan.VoiceArtisanPlugin;
import com.callelor.voiceartisan.extensions.IVCEExtension;

import java.io.File;
import java.io.IOException;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.Platform;
import org.osgi.framework.Bundle;

/**
 * VCEExtension Implements the IVCEExtension interface to provide access to the
 * vce and vcpc within the VoiceArtisan
 * 
 * 
 */
public class VCEExtension implements IVCEExtension {

    /**
     * The leading slash is required because this is concatenated onto the bundle path string
     * rather than joined as a child File.
     */
    private final String vceLocation = "/vce/CallelorVoice";

    /*
     * (non-Javadoc)
     * @see com.callelor.voiceartisan.extensions.IVCEExtension#getInterpreterPath()
     */
    public String getInterpreterPath() throws CoreException {
        Bundle bundle;
        try {

            // grab the bundle
            bundle = Platform.getBundle("com.callelor.vce.3.0.0");

            // now we grab the bundle relative path
            File pluginFile = FileLocator.getBundleFile(bundle);

            // now we're gonna go ahead and do some convolution to get the
            // correct path
            File interpreterLocation = new File(
                    pluginFile.getAbsolutePath() + vceLocation);
            return interpreterLocation.getAbsolutePath();
        } catch (IOException e) {
            // Callers of the interface handle only CoreException, so the IOException from locating
            // the bundle file is wrapped.
            throw VoiceArtisanPlugin
                    .createCoreException(e, e.getLocalizedMessage());
        }

    }

    /*
     * (non-Javadoc)
     * @see com.callelor.voiceartisan.extensions.IVCEExtension#getVCPCVersion()
     */
    public String getVCPCVersion() {
        // Kept equal to the version suffix of the bundle id looked up above; changing only one
        // makes the reported version disagree with the interpreter that is located.
        return "3.0.0";
    }

}
