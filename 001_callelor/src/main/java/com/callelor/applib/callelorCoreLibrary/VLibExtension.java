package com.callelor.applib.callelorCoreLibrary;

import com.callelor.voiceartisan.VoiceArtisanLogger;
import com.callelor.voiceartisan.extensions.IVLibExtension;

import java.io.File;
import java.io.IOException;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.Platform;
import org.osgi.framework.Bundle;

public class VLibExtension implements IVLibExtension {

	private String libId = "com.callelor.applib.callelorCoreLibrary.2.0.0";
	private String libName = "Callelor Core Library 2.0.0";
	private String libVersion = "2.0.0.201901100942";
	
	/**
	 * Get the library Id
	 * @return The library Id
	 */
	public String getLibraryId() {
		return this.libId;
	}

	/**
	 * Get the library name
	 * @return The library name
	 */
	public String getLibraryName() {
		return this.libName;
	}

	/**
	 * Get the current location of the library
	 */
	public String getLocation() {
		try {
			// libId doubles as the bundle symbolic name looked up here, so editing it changes
			// which bundle resolves.
			Bundle bundle = Platform.getBundle(this.libId);
			File pluginFile = FileLocator.getBundleFile(bundle);
			// The library lives in the applib folder under the bundle's install location.
			File interpreterLocation = new File(pluginFile.getAbsolutePath() + "/applib");
			return interpreterLocation.getAbsolutePath();
		} catch (IOException e) {
			// An I/O failure is only logged, and callers then get an empty string instead of an
			// exception.
			VoiceArtisanLogger.logError(e);
		}
		return "";
	}

	/**
	 * Get the library version
	 * 
	 * @return The library version
	 */
	public String getVersion() {
		return this.libVersion;
	}
}
