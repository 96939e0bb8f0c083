// Stand-in of the host platform's file store (kd.bos.fileservice): files are kept in the folder named
// by the system property "dfa.files" (default: dfa-files under the temporary folder); a file's id is
// its name in that folder and its URL is the file's URI.
package kd.bos.fileservice;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

public final class FileService {

    private FileService() {
    }

    public static Path folder() {
        return Path.of(System.getProperty("dfa.files", System.getProperty("java.io.tmpdir") + "/dfa-files"));
    }

    /** Stores the content under the file name and returns its URL. */
    public static String upload(String fileName, byte[] content) {
        try {
            Files.createDirectories(folder());
            Path file = folder().resolve(fileName);
            Files.write(file, content);
            return file.toUri().toString();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static InputStream download(String fileId) throws IOException {
        return Files.newInputStream(folder().resolve(fileId));
    }
}
