/*
 * Every call runs at once on local files, with no network. The credential serves only to pick the
 * account's folder.
 */
package com.google.api.services.drive;

import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.http.AbstractInputStreamContent;
import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.services.drive.model.FileList;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.UUID;

/**
 * Small working replacement for the Drive API client: no Drive server is reached here, so the
 * signed-in account's app-data folder is a local directory, files/drive/ACCOUNT/appDataFolder.
 * Each file is a folder named by its id that holds the content under the file's name.
 */
public class Drive {
    private final java.io.File appData;

    Drive(java.io.File appData) {
        this.appData = appData;
    }

    public Files files() {
        return new Files();
    }

    public static class Builder {
        private final java.io.File appData;

        /** The credential names the app's context and the account whose folder is used. */
        public Builder(HttpTransport transport, JsonFactory jsonFactory, HttpRequestInitializer initializer) {
            // Any initializer other than a GoogleAccountCredential fails this cast with a
            // ClassCastException, while the library accepts any HttpRequestInitializer.
            GoogleAccountCredential credential = (GoogleAccountCredential) initializer;
            appData = new java.io.File(credential.getContext().getFilesDir(),
                    "drive/" + credential.getSelectedAccountName() + "/appDataFolder");
        }

        public Builder setApplicationName(String name) {
            return this;
        }

        public Drive build() {
            return new Drive(appData);
        }
    }

    public class Files {
        public List list() {
            return new List();
        }

        public Create create(com.google.api.services.drive.model.File metadata, AbstractInputStreamContent content) {
            return new Create(metadata, content);
        }

        public Get get(String fileId) {
            return new Get(fileId);
        }

        public Delete delete(String fileId) {
            return new Delete(fileId);
        }

        /** Lists the app-data folder; it is the only space kept here. */
        public class List {
            /**
             * Spaces, fields and page size are all ignored: execute returns every stored file at
             * once, without paging.
             */
            public List setSpaces(String spaces) {
                return this;
            }

            public List setFields(String fields) {
                return this;
            }

            public List setPageSize(Integer pageSize) {
                return this;
            }

            public FileList execute() throws IOException {
                java.util.List<com.google.api.services.drive.model.File> files = new ArrayList<>();
                java.io.File[] dirs = appData.listFiles();
                if (dirs != null) {
                    for (java.io.File dir : dirs) {
                        String[] names = dir.list();
                        if (names != null && names.length == 1) {
                            files.add(new com.google.api.services.drive.model.File().setId(dir.getName()).setName(names[0]));
                        }
                    }
                }
                return new FileList(files);
            }
        }

        public class Create {
            private final com.google.api.services.drive.model.File metadata;
            private final AbstractInputStreamContent content;

            Create(com.google.api.services.drive.model.File metadata, AbstractInputStreamContent content) {
                this.metadata = metadata;
                this.content = content;
            }

            public Create setFields(String fields) {
                return this;
            }

            public com.google.api.services.drive.model.File execute() throws IOException {
                // Ids are random UUIDs rather than server-issued ids, and only the metadata's name
                // is used, so parents and other fields are dropped.
                String id = UUID.randomUUID().toString();
                java.io.File dir = new java.io.File(appData, id);
                if (!dir.mkdirs()) {
                    throw new IOException("cannot create " + dir);
                }
                try (InputStream in = content.getInputStream()) {
                    java.nio.file.Files.copy(in, new java.io.File(dir, metadata.getName()).toPath());
                }
                return new com.google.api.services.drive.model.File().setId(id).setName(metadata.getName());
            }
        }

        public class Get {
            private final String fileId;

            Get(String fileId) {
                this.fileId = fileId;
            }

            public void executeMediaAndDownloadTo(OutputStream out) throws IOException {
                java.io.File[] content = new java.io.File(appData, fileId).listFiles();
                if (content == null || content.length != 1) {
                    throw new IOException("no file " + fileId);
                }
                java.nio.file.Files.copy(content[0].toPath(), out);
            }
        }

        public class Delete {
            private final String fileId;

            Delete(String fileId) {
                this.fileId = fileId;
            }

            public Void execute() throws IOException {
                java.io.File dir = new java.io.File(appData, fileId);
                java.io.File[] content = dir.listFiles();
                if (content == null) {
                    throw new IOException("no file " + fileId);
                }
                for (java.io.File f : content) {
                    f.delete();
                }
                dir.delete();
                return null;
            }
        }
    }
}
