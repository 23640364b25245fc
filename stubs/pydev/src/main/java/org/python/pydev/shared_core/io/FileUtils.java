// Stand-in for the code model's file helpers: only the members the language server calls. I/O errors
// are thrown as RuntimeException.
package org.python.pydev.shared_core.io;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

public class FileUtils {

    /**
     * The absolute, normalized path. Links are not followed: a venv's python is a link to another
     * interpreter, and following it would lose the venv. Null (no file) gives null.
     */
    public static String getFileAbsolutePath(File f) {
        return f == null ? null : getFileAbsolutePathNotFollowingLinks(f);
    }

    public static String getFileAbsolutePath(String f) {
        return getFileAbsolutePath(new File(f));
    }

    public static String getFileAbsolutePath(Path f) {
        return getFileAbsolutePath(f.toFile());
    }

    /**
     * The absolute, normalized path (no . or ..) with links left as they are.
     */
    public static String getFileAbsolutePathNotFollowingLinks(File f) {
        return f.toPath().toAbsolutePath().normalize().toString();
    }

    /**
     * The contents of the file read as UTF-8.
     */
    public static String getFileContents(File file) {
        try {
            return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public static void writeStrToFile(String str, File file) {
        writeBytesToFile(str.getBytes(StandardCharsets.UTF_8), file);
    }

    public static void writeBytesToFile(byte[] bytes, File file) {
        try {
            Files.write(file.toPath(), bytes);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }
}
