/*
 * Stand-in for the host IDE's library extension interface (the IDE itself cannot be had): only the
 * members the library extensions implement and the host calls.
 */
package com.callelor.voiceartisan.extensions;

/**
 * A library that an extension bundle contributes to the host.
 */
public interface IVLibExtension {

    /**
     * @return the library id (the extension's bundle symbolic name)
     */
    String getLibraryId();

    /**
     * @return the library name shown to the user
     */
    String getLibraryName();

    /**
     * @return the folder of the library inside the extension's bundle
     */
    String getLocation();

    /**
     * @return the library version
     */
    String getVersion();
}
