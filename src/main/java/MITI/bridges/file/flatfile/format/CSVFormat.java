/*
 * Holds the layout a reader parses a delimited file by. Encoding and delimiter are set from
 * outside, top rows to skip can change, and the sampled record count (100), header skipping (off)
 * and quote char (double quote) are fixed by final fields with no setters, so every instance
 * returns the same values for them.
 */
package MITI.bridges.file.flatfile.format;

/**
 * The format of a delimited file.
 */
public class CSVFormat implements Format {

    private String encoding;
    private String delimiter;
    private int topRowsToSkip = 0;
    /**
     * Final with no setter, so every instance samples the same 100 records.
     */
    private final int recordCount = 100;
    private int columnCount;
    private final boolean skipHeader = false;
    private final char escapeChar = '"';

    @Override
    public String getEncoding() {
        return encoding;
    }

    public void setEncoding(String encoding) {
        this.encoding = encoding;
    }

    @Override
    public int getTopRowsToSkip() {
        return topRowsToSkip;
    }

    @Override
    public void setTopRowsToSkip(int topRowsToSkip) {
        this.topRowsToSkip = topRowsToSkip;
    }

    @Override
    public int getRecordCount() {
        return recordCount;
    }

    @Override
    public void setColumnCount(int columnCount) {
        this.columnCount = columnCount;
    }

    @Override
    public boolean getSkipHeader() {
        return skipHeader;
    }

    @Override
    public char getEscapeChar() {
        return escapeChar;
    }

    @Override
    public String getDelimiter() {
        return delimiter;
    }

    public void setDelimiter(String delimiter) {
        this.delimiter = delimiter;
    }
}
