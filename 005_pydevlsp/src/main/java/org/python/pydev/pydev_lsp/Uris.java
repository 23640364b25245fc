package org.python.pydev.pydev_lsp;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.regex.Pattern;

import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.Adapters;
import org.eclipse.core.runtime.IPath;
import org.eclipse.ls.core.LSPLog;
import org.python.pydev.shared_core.utils.PlatformUtils;

public class Uris {

    /**
     * Requires the leading slash, so "/C:/foo" matches but "C:/foo" does not; callers add the
     * slash first.
     */
    private static final Pattern RE_DRIVE_LETTER_PATH = Pattern.compile("^/[a-zA-Z]:.*");

    /**
     * @param absolutePath: something as d:\temp\catharsis (intermediate slash will be added if needed
     * automatically).
     * @return file URI to be used in vscode.
     */
    public static String fromFsPath(String absolutePath) {
        String scheme = "file";
        String authority = null;
        String fragment = null;

        String[] path_host = normalizeWinPath(absolutePath);
        authority = path_host[1];
        absolutePath = path_host[0];

        try {
            URI uri = new URI(scheme, authority, absolutePath, fragment);
            return uri.toString();
        } catch (URISyntaxException e) {
            // Callers get an unchecked exception instead of URISyntaxException.
            throw new RuntimeException(e);
        }
    }

    /**
     * Note that normalization requires conversions back and forth, so,
     * an original uri may be modified in some ways (the result should be
     * correctly translated, so, this may lead to differences, but with
     * the intent of providing something that can be used for the IDE).
     *
     * Normally it's better to look for toUri(), which will internally
     * keep track of the resources.
     */
    public static URI normalized(String uri) {
        try {
            return new URI(normalizeUri(uri));
        } catch (URISyntaxException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Note that normalization requires conversions back and forth, so,
     * an original uri may be modified in some ways (the result should be
     * correctly translated, so, this may lead to differences, but with
     * the intent of providing something that can be used for the IDE).
     *
     * Normally it's better to look for toUri(), which will internally
     * keep track of the resources.
     */
    public static URI normalized(URI uri) {
        try {
            return new URI(normalizeUri(uri.toString()));
        } catch (URISyntaxException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * @param uri original uri sent by the IDE. Something as file:///c%3A/Temp/tmpuk9h6w4k.py
     * @return normalized uri as sent by vscode as encoded by vscode (something as
     * file:///c%3A/Temp/tmpuk9h6w4k.py)
     */
    public static String normalizeUri(String uri) {
        // Only file URIs are round-tripped through a filesystem path; other schemes, and strings
        // that don't parse (scheme null), come back unchanged.
        if ("file".equals(uriScheme(uri))) {
            // The round trip lowercases the drive and re-encodes the path, so two spellings of the
            // same file end up as equal strings.
            return fromFsPath(toFsPath(uri));
        }
        return uri;
    }

    public static String toFsPath(String uri) {
        // Malformed input throws IllegalArgumentException here; unlike uriScheme, it is not
        // caught.
        URI uriObj = URI.create(uri);
        String scheme = uriObj.getScheme();
        String netloc = uriObj.getHost();
        String path = uriObj.getPath();

        String value;
        // A file URI with a host keeps it as a UNC-style "//host/path" prefix.
        if (netloc != null && !netloc.isEmpty() && path != null && !path.isEmpty() && scheme.equals("file")) {
            value = "//" + netloc + path;
        } else if (RE_DRIVE_LETTER_PATH.matcher(path).matches()) {
            // e.g. /C:/bar => c:/bar
            value = path.substring(1, 2).toLowerCase() + path.substring(2);
        } else {
            value = path;
        }

        if (PlatformUtils.isWindowsPlatform()) {
            value = value.replace("/", "\\");
            value = normalizeDrive(value);
        }

        return value;
    }

    /**
     * Returns {path, host}. The path always starts with "/" and any drive letter is lowercased,
     * e.g. "//srv/share/a" gives {"/share/a", "srv"}.
     */
    private static String[] normalizeWinPath(String path) {
        String netloc = "";
        if (PlatformUtils.isWindowsPlatform()) {
            // Backslashes are converted only on Windows, since elsewhere they are legal filename
            // characters.
            path = path.replace("\\", "/");
        }

        if (path.startsWith("//")) {
            // Pull out host prefix, if any.
            int idx = path.indexOf("/", 2);
            if (idx == -1) {
                netloc = path.substring(2);
                path = "";
            } else {
                netloc = path.substring(2, idx);
                path = path.substring(idx);
            }
        }

        // A drive path such as "c:/x" becomes "/c:/x", which the drive pattern below needs in
        // order to match.
        if (!path.startsWith("/")) {
            path = "/" + path;
        }

        // Ensure that drive is always lowercase
        if (RE_DRIVE_LETTER_PATH.matcher(path).matches()) {
            path = path.substring(0, 1) + Character.toLowerCase(path.charAt(1)) + path.substring(2);
        }
        return new String[] { path, netloc };
    }

    /**
     * Lowercases only the first character, and only when the second is ':', e.g. "C:\a" gives
     * "c:\a"; inputs of length 0 or 1 are returned unchanged.
     */
    public static String normalizeDrive(String filename) {
        if ((filename.length() > 1) && filename.charAt(1) == ':') {
            if (!Character.isLowerCase(filename.charAt(0))) {
                return Character.toLowerCase(filename.charAt(0)) + filename.substring(1);
            }
        }
        return filename;
    }

    /**
     * @param uri: something as file:///c%3A/Temp/tmpre2szmf7.py
     * @return scheme (i.e.: "file") or null if the uri can't be parsed.
     */
    private static String uriScheme(String uri) {
        // Null is returned both for unparseable strings and for references that have no scheme.
        try {
            return URI.create(uri).getScheme();
        } catch (IllegalArgumentException __) {
            return null;
        }
    }

    /**
     * @param absolutePath requested path
     * @return the URI.
     * Note that the URI is normalized to be used in the IDE.
     */
    public static URI toUri(IPath absolutePath) {
        return toUri(absolutePath.toFile());
    }

    /**
     * @param resource requested resource
     * @return the URI.
     * Note that the URI is normalized to be used in the IDE.
     */
    public static URI toUri(IResource resource) {
        // Could we adapt the file to something in vfs? Check platform using supported uri builder
        URI adaptedURI = Adapters.adapt(resource, URI.class, true);
        // The adapter lookup may return null; the raw location and then the location URI are tried
        // next.
        if (adaptedURI != null) {
            return normalized(adaptedURI);
        }

        // Fall back to the raw location and then to the location URI.
        IPath location = resource.getRawLocation();
        if (location != null) {
            return toUri(location);
        }
        return normalized(resource.getLocationURI());
    }

    /**
     * @param file to be converted to URI.
     * @return the normalized URI for the given file.
     */
    public static URI toUri(File file) {
        try {
            return normalized(new URI("file", "", file.getAbsoluteFile().toURI().getPath(), null));
        } catch (URISyntaxException e) {
            LSPLog.log(e);
            // Not expected (use the basic conversion as a fallback)
            return normalized(file.getAbsoluteFile().toURI());
        }
    }

}
