package MITI.bridges.file.flatfile.format;

/**
 * The layout of a flat file, as a reader parses it.
 */
public interface Format {

    /**
     * The charset name the file is read with.
     */
    String getEncoding();

    /** Lines at the top of the file that are not data. */
    int getTopRowsToSkip();

    void setTopRowsToSkip(int topRowsToSkip);

    /** How many records analysis samples. */
    int getRecordCount();

    void setColumnCount(int columnCount);

    /** Whether the header row is ignored, so that generated column names are used. */
    boolean getSkipHeader();

    /** The char that quotes a field. */
    char getEscapeChar();

    /**
     * The field separator, as a string.
     */
    String getDelimiter();
}
