// Stand-in for the code model's folder outside the workspace: its members are read from the file system.
package org.python.pydev.shared_core.resource_stubs;

import java.io.File;
import org.eclipse.core.resources.FileInfoMatcherDescription;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceFilterDescription;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;

public class FolderStub extends AbstractResourceStub implements IFolder {

    public FolderStub(IProject project, File file) {
        super(project, file);
    }

    @Override
    public int getType() {
        return IResource.FOLDER;
    }

    @Override
    public boolean exists(IPath a0) {
        return new File(file, a0.toOSString()).exists();
    }

    @Override
    public IResource findMember(String a0) {
        File child = new File(file, a0);
        if (!child.exists()) {
            return null;
        }
        return child.isDirectory() ? new FolderStub(project, child) : new FileStub(project, child);
    }

    /**
     * The phantom flag is ignored. Any existing path on disk is found, with no check that the
     * workspace holds it.
     */
    @Override
    public IResource findMember(String a0, boolean a1) {
        File child = new File(file, a0);
        if (!child.exists()) {
            return null;
        }
        return child.isDirectory() ? new FolderStub(project, child) : new FileStub(project, child);
    }

    @Override
    public IResource findMember(IPath a0) {
        File child = new File(file, a0.toOSString());
        if (!child.exists()) {
            return null;
        }
        return child.isDirectory() ? new FolderStub(project, child) : new FileStub(project, child);
    }

    @Override
    public IResource findMember(IPath a0, boolean a1) {
        File child = new File(file, a0.toOSString());
        if (!child.exists()) {
            return null;
        }
        return child.isDirectory() ? new FolderStub(project, child) : new FileStub(project, child);
    }

    @Override
    public String getDefaultCharset()throws CoreException {
        return "UTF-8";
    }

    @Override
    public String getDefaultCharset(boolean a0)throws CoreException {
        return "UTF-8";
    }

    @Override
    public IFile getFile(IPath a0) {
        return new FileStub(project, new File(file, a0.toOSString()));
    }

    @Override
    public IFolder getFolder(IPath a0) {
        return new FolderStub(project, new File(file, a0.toOSString()));
    }

    @Override
    public IResource[] members()throws CoreException {
        return members(IResource.NONE);
    }

    @Override
    public IResource[] members(boolean a0)throws CoreException {
        return members(IResource.NONE);
    }

    /**
     * The flags are ignored, and a folder that is missing or cannot be listed gives an empty
     * array, where Eclipse throws CoreException.
     */
    @Override
    public IResource[] members(int a0)throws CoreException {
        File[] children = file.listFiles();
        if (children == null) {
            return new IResource[0];
        }
        IResource[] ret = new IResource[children.length];
        for (int i = 0; i < children.length; i++) {
            ret[i] = children[i].isDirectory() ? new FolderStub(project, children[i]) : new FileStub(project, children[i]);
        }
        return ret;
    }

    @Override
    public IFile[] findDeletedMembersWithHistory(int a0, IProgressMonitor a1)throws CoreException {
        throw unsupported("findDeletedMembersWithHistory");
    }

    @Override
    public void setDefaultCharset(String a0)throws CoreException {
        throw unsupported("setDefaultCharset");
    }

    @Override
    public void setDefaultCharset(String a0, IProgressMonitor a1)throws CoreException {
        throw unsupported("setDefaultCharset");
    }

    @Override
    public IResourceFilterDescription createFilter(int a0, FileInfoMatcherDescription a1, int a2, IProgressMonitor a3)throws CoreException {
        throw unsupported("createFilter");
    }

    @Override
    public IResourceFilterDescription[] getFilters()throws CoreException {
        throw unsupported("getFilters");
    }

    @Override
    public void create(boolean a0, boolean a1, IProgressMonitor a2)throws CoreException {
        throw unsupported("create");
    }

    @Override
    public void create(int a0, boolean a1, IProgressMonitor a2)throws CoreException {
        throw unsupported("create");
    }

    @Override
    public IFile getFile(String a0) {
        return new FileStub(project, new File(file, a0));
    }

    @Override
    public IFolder getFolder(String a0) {
        return new FolderStub(project, new File(file, a0));
    }

    @Override
    public void move(IPath a0, boolean a1, boolean a2, IProgressMonitor a3)throws CoreException {
        throw unsupported("move");
    }
}
