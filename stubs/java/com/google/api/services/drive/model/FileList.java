package com.google.api.services.drive.model;

import java.util.List;

/**
 * Stand-in for one page of a Drive file listing (see com.google.api.services.drive.Drive).
 */
public final class FileList {
    private final List<File> files;

    public FileList(List<File> files) {
        this.files = files;
    }

    public List<File> getFiles() {
        return files;
    }
}
