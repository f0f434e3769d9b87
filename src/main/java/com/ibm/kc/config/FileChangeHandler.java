package com.ibm.kc.config;

import java.io.File;

/**
 * Receives callbacks for files added to, deleted from or modified in the location returned by
 * getObservingFile. Each callback is passed the single affected file.
 */
public interface FileChangeHandler {

    /**
     * Return the file to observe
     * 
     * @return the file to observe
     */
    public File getObservingFile();

    /**
     * The method called when a file is added in the observing location
     * 
     * @param file
     *            The file added in the observing location
     */
    public void fileAdded(File file);

    /**
     * The method called when a file is deleted from the observing location
     * 
     * @param file
     *            The file deleted from the observing location
     */
    public void fileDeleted(File file);

    /**
     * The method called when a file is modifed in the observing location
     * 
     * @param file
     *            The file modified in the observing location
     */
    public void fileModified(File file);

}
