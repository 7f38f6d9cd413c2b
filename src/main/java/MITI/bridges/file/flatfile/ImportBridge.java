package MITI.bridges.file.flatfile;

/**
 * Entry point of the flat file import.
 */
public class ImportBridge {

    /**
     * @return the options of the given file, with the defaults
     */
    public static FlatFileImportOptions createBasicFlatFileOptions(String filePath) {
        // Each call returns new options, which always use UTF-8.
        return new FlatFileImportOptions(filePath);
    }
}
