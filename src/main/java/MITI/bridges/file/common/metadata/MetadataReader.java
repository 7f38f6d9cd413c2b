package MITI.bridges.file.common.metadata;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;

/**
 * Gives access to a file stored in a file system.
 */
public class MetadataReader {

    private final FileSystem fileSystem;
    private final Path path;

    public MetadataReader(FileSystem fileSystem, Path path) {
        this.fileSystem = fileSystem;
        this.path = path;
    }

    /**
     * Opens the file for reading.
     */
    public static InputStream getStream(FileSystem fileSystem, Path path) throws IOException {
        // The caller owns the returned stream and must close it.
        return fileSystem.open(path);
    }

    /**
     * Reads the first lines of the file.
     * 
     * @param encoding
     *            the file's encoding
     * @param maxLines
     *            the most lines to read
     * @return the lines, without their line breaks
     */
    public List<String> readLines(String encoding, int maxLines) throws IOException {
        List<String> lines = new ArrayList<>();
        // The resource block closes the reader even when a read throws; an unknown encoding name
        // throws an IOException.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(getStream(fileSystem, path), encoding))) {
            String line;
            // The size test comes first, so no line past maxLines is read; a maxLines of zero or
            // less reads nothing.
            while (lines.size() < maxLines && (line = reader.readLine()) != null) {
                lines.add(line);
            }
        }
        return lines;
    }

    @Override
    public String toString() {
        // Names the file in error messages.
        return path.toString();
    }
}
