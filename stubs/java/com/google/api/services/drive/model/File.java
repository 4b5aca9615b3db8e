package com.google.api.services.drive.model;

import java.util.List;

/**
 * Stand-in for a Drive file's metadata (see com.google.api.services.drive.Drive).
 */
public final class File {
    private String id;
    private String name;

    public String getId() {
        return id;
    }

    public File setId(String id) {
        this.id = id;
        return this;
    }

    public String getName() {
        return name;
    }

    public File setName(String name) {
        this.name = name;
        return this;
    }

    /**
     * Drops parents, unlike the Drive model, which keeps them.
     */
    public File setParents(List<String> parents) {
        return this;
    }
}
