/*
 * Declares a debug hover type that exposes a static ID and two hover queries, one taking a text
 * viewer and region and one a content type; its constructor and both methods throw an Error
 * whenever they are called.
 */
package org.python.pydev.debug.ui.hover;

import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.ITextViewer;

public class PyDebugHover {

    /**
     * Static and never assigned here, so it reads as null unless other code sets it.
     */
    public static String ID;
    
    /**
     * Because this always throws, no instance can be created to reach the methods below.
     */
    public PyDebugHover(){
        throw new Error("Unresolved compilation problems: \n\tThe hierarchy of the type PyDebugHover is inconsistent\n\tThe method getHoverInfo(ITextViewer, IRegion) of type PyDebugHover must override or implement a supertype method\n\tThe method isContentTypeSupported(String) of type PyDebugHover must override or implement a supertype method\n");
    }

    public String getHoverInfo(ITextViewer viewer, IRegion region) {
    	throw new Error("Unresolved compilation problem: \n\tThe method getHoverInfo(ITextViewer, IRegion) of type PyDebugHover must override or implement a supertype method\n");
    }

    public boolean isContentTypeSupported(String contentType) {
    	throw new Error("Unresolved compilation problem: \n\tThe method isContentTypeSupported(String) of type PyDebugHover must override or implement a supertype method\n");
    }

}
