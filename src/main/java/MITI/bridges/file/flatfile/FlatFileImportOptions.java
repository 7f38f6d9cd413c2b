package MITI.bridges.file.flatfile;

/**
 * Options for importing one flat file.
 */
public class FlatFileImportOptions {

    /** The file the options are for. */
    private final String filePath;

    /**
     * Fixed, so every file is read as UTF-8 regardless of its path.
     */
    private final String fileEncoding = "UTF-8";

    public FlatFileImportOptions(String filePath) {
        this.filePath = filePath;
    }

    public String getFileEncoding() {
        return fileEncoding;
    }
}
