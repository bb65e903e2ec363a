package me.nortavel.ormsync.model;

/**
 * A file to download: its URL, and the local path once downloaded.
 */
public class FileRequest extends OrmObject {

    private String mUrl;
    private String mPath;

    public String getUrl() {
        return mUrl;
    }

    public String getPath() {
        return mPath;
    }

    public void setPath(String path) {
        mPath = path;
    }
}
