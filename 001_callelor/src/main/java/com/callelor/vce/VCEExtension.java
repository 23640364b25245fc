/*
 * Resolves where the VCE executable sits inside its installed OSGi bundle and reports a fixed VCE
 * version string.
 */
package com.callelor.vce;

import com.callelor.voiceartisan.VoiceArtisanPlugin;
import com.callelor.voiceartisan.extensions.IVCEExtension;

import java.io.File;
import java.io.IOException;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.Platform;
import org.osgi.framework.Bundle;

public class VCEExtension implements IVCEExtension{

	private final String vceLocation = "/vce/CallelorVoice";
		
	/**
	 *  Get the location of the VCE executable
	 *  {@inheritDoc}
	 *  @see IVCEExtension#getInterpreterPath()
	 */
	public String getInterpreterPath() throws CoreException{
		try{
			// The bundle id embeds the same version that getVCPCVersion returns, so both must
			// change together.
			Bundle bundle = Platform.getBundle("com.callelor.vce.2.3.1");
			File pluginFile = FileLocator.getBundleFile(bundle);
			// For example, a bundle at /opt/app/com.callelor.vce yields
			// /opt/app/com.callelor.vce/vce/CallelorVoice.
			File interpreterLocation = new File(pluginFile.getAbsolutePath() + vceLocation);
			return interpreterLocation.getAbsolutePath();
		}catch (IOException e){
			// Lookup failures surface to callers as a CoreException rather than as an empty path.
			throw VoiceArtisanPlugin.createCoreException(e, e.getLocalizedMessage());
		}
	}
	
	/**
	 *  Get the version of the VCE
	 *  {@inheritDoc}
	 *  @see IVCEExtension#getVCPCVersion()
	 */
	public String getVCPCVersion(){
		return "2.3.1";
	}
}
