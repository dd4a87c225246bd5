package com.norvelia.filedownload;

/**
 * A file to fetch: its address and the local path to save it to.
 */
public class FileDownloadModel {

    private String imageUrl;
    /**
     * Full path of the file; its folder must exist or be the dirPath given to the task.
     */
    private String imageLocalPath;

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getImageLocalPath() {
        return imageLocalPath;
    }

    public void setImageLocalPath(String imageLocalPath) {
        this.imageLocalPath = imageLocalPath;
    }
}
