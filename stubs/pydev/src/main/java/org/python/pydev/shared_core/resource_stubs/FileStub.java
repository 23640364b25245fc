// Stand-in for the code model's file outside the workspace: reads and writes the file itself.
package org.python.pydev.shared_core.resource_stubs;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFileState;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.content.IContentDescription;

public class FileStub extends AbstractResourceStub implements IFile {

    public FileStub(IProject project, File file) {
        super(project, file);
    }

    private void write(InputStream contents) throws CoreException {
        try {
            Files.copy(contents, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new CoreException(Status.error("Unable to write: " + file, e));
        }
    }

    @Override
    public int getType() {
        return IResource.FILE;
    }

    @Override
    public void appendContents(InputStream a0, boolean a1, boolean a2, IProgressMonitor a3)throws CoreException {
        throw unsupported("appendContents");
    }

    @Override
    public void appendContents(InputStream a0, int a1, IProgressMonitor a2)throws CoreException {
        throw unsupported("appendContents");
    }

    @Override
    public void create(InputStream a0, boolean a1, IProgressMonitor a2)throws CoreException {
        throw unsupported("create");
    }

    @Override
    public void create(InputStream a0, int a1, IProgressMonitor a2)throws CoreException {
        throw unsupported("create");
    }

    /**
     * Always UTF-8, whatever the file's content or any project setting; Eclipse works the charset
     * out from those.
     */
    @Override
    public String getCharset()throws CoreException {
        return "UTF-8";
    }

    @Override
    public String getCharset(boolean a0)throws CoreException {
        return "UTF-8";
    }

    @Override
    public String getCharsetFor(Reader a0)throws CoreException {
        throw unsupported("getCharsetFor");
    }

    @Override
    public IContentDescription getContentDescription()throws CoreException {
        throw unsupported("getContentDescription");
    }

    @Override
    public InputStream getContents()throws CoreException {
        return getContents(true);
    }

    /**
     * The force flag is ignored and the stream comes straight from the disk, so there is no check
     * that the file is in sync.
     */
    @Override
    public InputStream getContents(boolean a0)throws CoreException {
        try {
            return new FileInputStream(file);
        } catch (IOException e) {
            throw new CoreException(Status.error("Unable to read: " + file, e));
        }
    }

    @Override
    public int getEncoding()throws CoreException {
        throw unsupported("getEncoding");
    }

    @Override
    public IFileState[] getHistory(IProgressMonitor a0)throws CoreException {
        throw unsupported("getHistory");
    }

    @Override
    public void move(IPath a0, boolean a1, boolean a2, IProgressMonitor a3)throws CoreException {
        throw unsupported("move");
    }

    @Override
    public void setCharset(String a0)throws CoreException {
        throw unsupported("setCharset");
    }

    @Override
    public void setCharset(String a0, IProgressMonitor a1)throws CoreException {
        throw unsupported("setCharset");
    }

    /**
     * Overwrites the file at once and ignores the force, keep-history and monitor arguments;
     * Eclipse keeps history and refuses out-of-sync files unless forced.
     */
    @Override
    public void setContents(InputStream a0, boolean a1, boolean a2, IProgressMonitor a3)throws CoreException {
        write(a0);
    }

    @Override
    public void setContents(IFileState a0, boolean a1, boolean a2, IProgressMonitor a3)throws CoreException {
        throw unsupported("setContents");
    }

    @Override
    public void setContents(InputStream a0, int a1, IProgressMonitor a2)throws CoreException {
        write(a0);
    }

    @Override
    public void setContents(IFileState a0, int a1, IProgressMonitor a2)throws CoreException {
        throw unsupported("setContents");
    }
}
