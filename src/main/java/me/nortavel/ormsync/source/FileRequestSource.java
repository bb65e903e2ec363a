/*
 * Serves a request by downloading the URL of its FileRequest body into the app's cache directory
 * and returning that same object with its path set. The file is named after the URL's hashCode, so
 * downloading the same URL again writes over the same file. The tableDescriptor argument is not
 * kept.
 */
package me.nortavel.ormsync.source;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Collections;
import java.util.List;

import me.nortavel.ormsync.error.SyncError;
import me.nortavel.ormsync.model.FileRequest;
import me.nortavel.ormsync.model.OrmObject;
import me.nortavel.ormsync.model.TableDescriptor;
import me.nortavel.ormsync.sync.Request;

/**
 * Downloads the URL of the request's FileRequest into the app's cache folder.
 */
public class FileRequestSource implements DataSource {

    private final Context context;

    public FileRequestSource(Context context, TableDescriptor tableDescriptor) {
        this.context = context;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends OrmObject> List<T> load(Request<T> request) throws SyncError {
        FileRequest fileRequest = (FileRequest) request.getBody();
        // The name is the decimal hashCode, which may be negative, such as "-12345". The request
        // body must be a FileRequest with a non-null URL.
        File file = new File(context.getCacheDir(), String.valueOf(fileRequest.getUrl().hashCode()));
        try (InputStream in = new URL(fileRequest.getUrl()).openStream(); OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            for (int read; (read = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, read);
            }
        } catch (IOException e) {
            // Any failure, while opening or while copying, becomes a SyncError with status 0, and
            // the path is then left unset.
            throw new SyncError(0, e.getMessage());
        }
        fileRequest.setPath(file.getPath());
        // The result is an immutable one-element list holding the same FileRequest.
        return (List<T>) Collections.singletonList(fileRequest);
    }
}
