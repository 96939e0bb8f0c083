package kd.laver.dfa.common.files;

import java.io.IOException;
import java.io.InputStream;

import kd.bos.fileservice.FileService;

/**
 * Access to files kept in the platform file store.
 */
public final class FileServiceUtil {

    private FileServiceUtil() {
    }

    /**
     * Opens the stored file for reading; the caller closes the stream.
     */
    public static InputStream downloadFileByFileId(String fileId) throws IOException {
        if (fileId == null || fileId.trim().isEmpty()) {
            throw new IOException("file id is empty");
        }
        return FileService.download(fileId.trim());
    }
}
