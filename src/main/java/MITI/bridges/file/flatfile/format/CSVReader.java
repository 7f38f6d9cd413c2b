package MITI.bridges.file.flatfile.format;

import MITI.MIRException;
import MITI.bridges.file.common.metadata.MetadataReader;
import MITI.bridges.file.common.metadata.objects.ColumnDataType;
import MITI.bridges.file.common.metadata.objects.ColumnDataType.FieldType;
import MITI.messages.MIRFlatFile.MBI_FLAT;
import MITI.messages.MIRModelBridge.BLIB;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Utility class used for CSV file parsing. Column names and column data types
 * are analyzed from lines already read from the file; data rows are then read
 * one by one from the file itself.
 * 
 */
public class CSVReader {

    /** The column names. */
    private ArrayList<String> columnNames = null;

    /** The column types map. Contains column types and field name of columns */

    private Map<String, ColumnDataType> types = null;

    /** The header types map. Contains column types and field name of headers */

    private HashMap<String, ColumnDataType> headerTypes;

    /** The line file reader. */
    private LineNumberReader fileReader;

    /** stream of file to read */
    private InputStreamReader inputStreamReader;
    
    /** Underlying input stream of the file. */
    private InputStream fileInputStream;
    
    /** File system that stores the file. */
    private FileSystem fileSystem;
    
    /** Path of the file that should be parsed. */
    private Path targetFile;
    
    /** Prefix of generated column names. */
    private static String FIELD_NAME = "Field";

    /** The max row length. */
    private static final int MAX_ROW_LENGTH = 50000;
    
    private int columnCount;
    private boolean isAnalyzed = false;

    /** The format. */
    private Format format;
    
    /** The flat file path. */
    private String absoluteFilePath;
    
    /** Lines already read from the file system */
    private List<String> cachedLines;
    
    private boolean hasHeaders; // Is header present or inferred.

    /**
     * Instantiates a new Flat file reader.
     *
     * @param format
     *            the format
     * @param fileSystem
     *            fileSystem in which file is stored.
     * @param path
     *            the path of the file
     * @param lines
     *            lines already read from the file
     */
    public CSVReader(CSVFormat format, FileSystem fileSystem, Path path, String []lines) {
        // This turns off the log4j root logger for the whole process, not just for this reader.
        Logger.getRootLogger().setLevel(Level.OFF);
        this.fileSystem = fileSystem;
        this.targetFile = path;
        this.format = format;
        this.absoluteFilePath = path.toString();
        // The cached lines are used only for header and type analysis; data rows are always read
        // again from the file itself.
        cachedLines = Arrays.asList(lines);
    }

    Format getFormat() {
            return format;
    }

    /**
     * Init data reader. Opens the file and skips a leading byte order mark.
     * 
     * @throws MIRException if the file cannot be opened
     */
    void init() throws MIRException {
            try {
                fileInputStream = MetadataReader.getStream(fileSystem, targetFile);
                inputStreamReader = new InputStreamReader(fileInputStream, format.getEncoding());
                fileReader = new LineNumberReader(inputStreamReader);
                // The mark allows one character to be undone. If the first character is not the
                // byte order mark U+FEFF, reset() puts it back so the first row stays intact.
                fileReader.mark(2);
                if (fileReader.read() != 0xFEFF) {
                    fileReader.reset();
                }
            } catch (IOException e) {
                MBI_FLAT.MSG_FILE_IO_ERROR.log(absoluteFilePath, e.toString());
                BLIB.DBG_DEBUG.log(e, e.getMessage());
                throw new MIRException("Cannot read file " + absoluteFilePath + ": " + e);
            }
    }

    /**
     * Close file and data source.
     */
    public void close() {
            try {
                if (fileReader != null) {
                    fileReader.close();
                }
                if (inputStreamReader != null)
                	inputStreamReader.close();
                if (fileInputStream != null)
                	fileInputStream.close();
            } catch (IOException e) {
                MBI_FLAT.MSG_FILE_IO_ERROR.log(absoluteFilePath, e.toString());
                BLIB.DBG_DEBUG.log(e, e.getMessage());
            }
    }

    /**
     * Analyze file.
     * 
     * @return true, if Analyze file successful.
     */
    public boolean analyze() {
        // hasHeaders, column names and the header-row skip are all fixed here.
        // readColumnDataTypes() depends on columnNames and columnCount set by this step.
        if (!determineHeaders()) {
            MBI_FLAT.MSG_CSV_TXT_HEADER_IS_INVALID.log(absoluteFilePath);
            return false;
        }
        readColumnDataTypes();
        isAnalyzed = true;
        return true;
    }

    /**
     * Reset row counter.
     */
    private void reset() throws MIRException {
            // The reader is reopened from the start of the file, and the byte order mark is
            // skipped again in init().
            close();
            init();
    }

    /**
     * Skip the top rows configured in the format.
     */
    private void skipHeaderLines() {
            try {
                for (int i = 0; i < format.getTopRowsToSkip(); ++i) {
                    fileReader.readLine();
                }
            } catch (IOException e) {
                MBI_FLAT.MSG_FILE_IO_ERROR.log(absoluteFilePath, e.toString());
                BLIB.DBG_DEBUG.log(e, e.getMessage());

            }
    }

    /**
     * Start data read. Open file, skip headers. After this it is posible to call 
     * readNextRow(), but fields count should match to count of columns in file
     * 
     * @throws MIRException if the file cannot be opened
     */
    public void startDataRead() throws MIRException {
		reset();
		// Skips getTopRowsToSkip() lines, which by now includes the header rows added in
		// determineHeaders().
		skipHeaderLines();
	}

    /**
     * Read next row. Before calling this method it is necessary to start data
     * read. On each call this method moves reader on next row and returns one
     * parsed row
     * 
     * @return array of fields of row, or null if reader come to the end of file
     * @throws MIRException if the file has not been analyzed
     */
    public String[] readNextRow() throws MIRException {
		if (!isAnalyzed) {
			throw new MIRException("Flat file shoud be analyzed first!");
		}
        List<String> record = getRecord();
        if (record == null) {
            return null;
        }
		// Fields beyond columnCount are dropped, so a row is never wider than the header. Rows
		// with fewer fields are returned short, not padded.
		for (int i = record.size() - 1; i >= columnCount; i--) {
			record.remove(i);
		}
		
		return record.toArray(new String[record.size()]);
   
    }
        
    /**
     * Calculate column names 
     */
    public boolean determineHeaders() {

        // This must run before readColumnNames(), which chooses between real and generated names
        // based on it.
        hasHeaders = hasHeaders();

        if (!readColumnNames()) {
                return false;
        }

        // Widens the name list when some cached record has more fields than the header row. The
        // extra names continue the "FieldN" numbering.
        if (addColumnNames()) {
                BLIB.DBG_DEBUG
                .log("Number of headers of csv/txt file is less then number of fields in records.");
        }

        // The skip count grows only after names and widths are read, because getCachedRawRecord
        // skips the top rows; raising it earlier would hide the header row itself.
        if (hasHeaders) {
                final int headerRowCount = getHeaderRowCount();
                format.setTopRowsToSkip(format.getTopRowsToSkip() + headerRowCount);
        }
        
        return true;
    }
    
    public Map<String, ColumnDataType> getColumnDataTypes() {
        return types;
    }
    
    public Map<String, ColumnDataType> getHeaderDataTypes() {
        return headerTypes;
    }


    /**
     * This lookahead matches a delimiter only when an even number of double quotes follow it to
     * the end of the line, so delimiters inside quotes are kept. It always uses '"', not the
     * format's escape char.
     */
    private static String FLAT_FILE_REGULAR_EXPRESSION = "(?=([^\"]*\"[^\"]*\")*(?![^\"]*\"))";

    /**
     * A quoted header can span several physical lines. The count is the number of embedded
     * newlines plus one, e.g. "a,\"b\nc\"" gives 2.
     */
    private int getHeaderRowCount() {
        final String header = getCachedRawRecord(0);

        return getLineCount(header);

    }

    /** The number of physical lines a record spans: its embedded newlines plus one. */
    private static int getLineCount(String record) {
        return (record.length() - record.replace("\n", "").length()) + 1;
    }

    /**
     * The loop ends at the last cached line or at getRecordCount(). Each pass reads the record
     * that starts at the pass's line index, and the index then passes over its continuation lines.
     */
    private int getColumnCountFromRecords() {
        int countOfColumns = 0;
        int countOfRows = 0;
        int index = -1;
        String row = null;

        while ((row = getCachedRawRecord(index + 1)) != null && countOfRows < format.getRecordCount()) {
            ++index;
            if (skipHeaderLines(index)) {
                continue;
            }

            List<String> record = getFields(row);
            index += getLineCount(row) - 1;
            if (record != null) {
                if (record.size() > countOfColumns) {
                    countOfColumns = record.size();
                }
            }
            ++countOfRows;
        }

        return countOfColumns;
    }

    private boolean addColumnNames() {
        int countOfColumns = getColumnCountFromRecords();

        // Names are only ever added, never removed, so columnCount never shrinks here.
        if (this.columnCount < countOfColumns) {

            for (int i = this.columnCount; i < countOfColumns; ++i) {
                columnNames.add(FIELD_NAME + Integer.toString(i + 1));

            }
            this.columnCount = countOfColumns;
            this.format.setColumnCount(this.columnCount);
            return true;
        }
        return false;
    }
    
    /**
     * Read column names.
     * 
     * @return true, if successful
     */
    private boolean readColumnNames() {
            if (hasHeaders) {
                    return readColumnNamesFromHeader();
            } else {
                    return readColumnNamesFromRecords();
            }
    }

    /**
     * Read column names from header of file.
     * 
     * @return true, if successful
     */
    private boolean readColumnNamesFromHeader() {
        columnNames = new ArrayList<>();
        headerTypes = new HashMap<>();
        
        String rowWithHeaders = getCachedRawRecord(0);
        if (rowWithHeaders == null) {
            return false;
        }
        List<String> headers = getFields(rowWithHeaders);
        if (headers == null) {
            return false;
        }
        if (containsDuplicate(headers)) {
            BLIB.DBG_DEBUG.log("Changed duplicate headers for " + absoluteFilePath);
            // Repeated because a renamed value can itself clash. For example, [a, a, a2] becomes
            // [a, a2, a2] and then [a, a2, a23].
            while (containsDuplicate(headers)) {
                headers = getNonDublicateColumnNames(headers);
            }
        }

        columnNames.addAll(headers);
        this.columnCount = headers.size();

        for (String header : headers) {
            // Each header text is typed as if it were a value. hasRealColumnNames later compares
            // this type with the column's data type.
            ColumnDataType type = new ColumnDataType(header, header, ColumnDataType.FieldType.UNDEFINED);
            List<String> stringValue = new LinkedList<>();
            stringValue.add(header);
            type.setColumnDataType(stringValue, true);
            headerTypes.put(header, type);
        }

        return true;
    }

    /**
     * The suffix is the 1-based position of the repeat, not a per-name counter, e.g. [x, y, x]
     * gives [x, y, x3]. The first occurrence keeps its name.
     */
    private List<String> getNonDublicateColumnNames(List<String> headers) {
        List<String> newHeaders = new ArrayList<>();
        int i = 0;
        for (String header : headers) {
            if (!newHeaders.contains(header)) {
                newHeaders.add(header);
            } else {
                newHeaders.add(header + Integer.toString(i + 1));
            }
            i++;
        }
        return newHeaders;
    }
    
    private boolean containsDuplicate(List<String> headers) {
        final HashSet<String> set = new HashSet<>();

        for (final String str : headers) {
            if (!set.contains(str)) {
                set.add(str);
            } else {
                return true;
            }

        }
        return false;
    }
    
    /**
     * Read column names from records.
     * 
     * @return true, if successful
     */
    private boolean readColumnNamesFromRecords() {
            List<String> record = getCachedRecord();
            if (record == null) {
                    return false;
            }
            // Without headers, the first record fixes the width, and names are generated as
            // Field1..FieldN.
            columnCount = record.size();
            generateColumnNames(columnCount);
            return true;
    }

    /**
     * Generate column names.
     * 
     * @param numberOfColumns
     *            the number of columns
     */
    private void generateColumnNames(int numberOfColumns) {

        columnNames = new ArrayList<>();
        for (int i = 0; i < numberOfColumns; ++i) {
            columnNames.add(FIELD_NAME + Integer.toString(i + 1));
        }
    }

    /**
     * Read column data types.
     * 
     * @return true, if successful
     */
    private boolean readColumnDataTypes() {
        types = new HashMap<>();
        List<List<String>> columns = getColumns();
        // getColumns returns null when any sampled record's width differs from the name count. In
        // that case types stays an empty map.
        if (columns == null) {
            return false;
        }

        for (int i = 0; i < columnCount; ++i) {
            String header = columnNames.get(i);
            List<String> stringValue = columns.get(i);
            ColumnDataType type = new ColumnDataType(header, header, ColumnDataType.FieldType.UNDEFINED);
            type.setColumnDataType(stringValue, false);
            types.put(header, type);
        }

        return true;
    }

    /**
     * Checks for headers.
     * 
     * @return true, if all fields in the first row contain values
     */
    private boolean hasHeaders() {
        List<String> record = getCachedRecord();
        // Headers are assumed only when every field of the first record is non-empty after control
        // characters are removed. A missing record counts as having no headers.
        return !isAtLeastOneFieldEmpty(record);
    }
    
    private boolean hasWrongDataTypeForHeader(FieldType type) {
        // Only string, boolean and undefined types are plausible for a header cell.
        return !type.equals(FieldType.STRING) && !type.equals(FieldType.UNDEFINED) && !type.equals(FieldType.BOOLEAN);
    }

    public boolean hasRealColumnNames() {
        if (format.getSkipHeader()) {
            return false;
        }

        if (headerTypes != null) {
            for (Map.Entry<String, ColumnDataType> entry : headerTypes.entrySet()) {
                FieldType headerType = entry.getValue().getFieldType();
                ColumnDataType columnDataType = types.get(entry.getKey());
                // A header whose value is numeric or date-like, and whose column has that same
                // type, is taken to be data. In that case generated names are used.
                if (hasWrongDataTypeForHeader(headerType)
                        && (columnDataType == null || (columnDataType != null && columnDataType.getFieldType()
                                .equals(headerType)))) {
                    return false;
                }
            }
        }
        
        return true;
    }

    /**
     * Checks if is at least one field empty.
     * 
     * @param record
     *            the record
     * @return true, if is at least one field empty
     */
    private boolean isAtLeastOneFieldEmpty(List<String> record) {
            if (record == null) {
                    return true;
            }
            for (String val : record) {
                    // Control characters are removed first, so a field holding only "\r" counts as
                    // empty.
                    if (val.replaceAll("\\p{Cntrl}", "").isEmpty()) {
                            return true;
                    }
            }
            return false;
    }

    /**
     * Gets the column count.
     * 
     * @return the column count
     */
    public int getColumnCount() {
            return columnCount;
    }

    /**
     * Skip header lines.
     * 
     * @param index
     *            the index
     * @return true, if successful
     */
    private boolean skipHeaderLines(int index) {
        if (index < format.getTopRowsToSkip()) {
                return true;
        }
        return false;
    }

    /**
     * Gets the header.
     * 
     * @param idx
     *            the idx
     * @return the header
     */
    public String getHeader(int idx) {
            return columnNames.get(idx);
    }

    /**
     * Gets the headers.
     * 
     * @return the headers
     */
    public List<String> getHeaders() {
            return columnNames;
    }
    
    public String[] getColumnNamesArray() {
		String[] result = new String[columnNames.size()];
		if (hasRealColumnNames()) {
			return columnNames.toArray(result);
		} else {
			for (int i = 0; i < result.length; i++) {
				// The dummy names match the "FieldN" pattern of the generated column names.
				result[i] = getDummyFeatureName(i + 1);
			}
			return result;
		}
	}

    /**
     * Gets the next record.
     * 
     * @return computed/read string representing list of fields
     */
    public List<String> getRecord() {
        final String row = getRawRecord();
        if (row == null) {
            return null;
        }

        return getFields(row);
    }

    /**
     * Gets the first cached record.
     * 
     * @return computed/read string representing list of fields
     */
    public List<String> getCachedRecord() {
        final String row = getCachedRawRecord(0);
        if (row == null) {
            return null;
        }

        return getFields(row);
    }

    /**
     * Split string.
     * 
     * @param line
     *            the line
     * @param searchString
     *            the search string
     * @return the string[]
     */
    private String[] getSplitString(String line, String searchString) {

        if (searchString != null) {
            searchString = Pattern.quote(searchString);
        }
        // Rows over 50000 characters are cut and split on the plain delimiter, without the
        // quote-aware pattern. With a null delimiter, the whole row becomes one field at any length.
        if (line.length() > MAX_ROW_LENGTH) {
            line = line.substring(0, MAX_ROW_LENGTH);
            if (searchString == null) {
                return new String[] { line };
            } else {
                // A limit of -1 keeps trailing empty fields, so "a,," yields three fields.
                return line.split(searchString, -1);
            }
        } else if (searchString == null) {
            return new String[] { line };
        } else {
            return Pattern.compile(searchString + FLAT_FILE_REGULAR_EXPRESSION)
                    .split(line, -1);
        }
    }

    /**
     * Delete quotes in string
     * 
     * @param str
     * @return
     */
    private String deleteQuotes(String str) {
        String escapeCharString = String.valueOf(format.getEscapeChar());

        // A field wrapped in doubled escape chars only has the pairs collapsed: ""a"" becomes "a".
        // Otherwise single surrounding quotes are removed and inner pairs unescaped: "a""b"
        // becomes a"b.
        if (str.startsWith(escapeCharString + escapeCharString) && str.endsWith(escapeCharString + escapeCharString)
                && !str.equals(escapeCharString + escapeCharString)) {
            str = str.replace(escapeCharString + escapeCharString, escapeCharString);
        } else if (str.length() > 1 && str.startsWith(escapeCharString) && str.endsWith(escapeCharString)) {
            str = str.substring(1, str.length() - 1);
            str = str.replace(escapeCharString + escapeCharString, escapeCharString);
        }

        return str;
    }

    /**
     * Get fields of given row.
     * 
     * @param row
     *            the row
     * @return list of fields
     */
    public List<String> getFields(String row) {
        final List<String> record = new LinkedList<>();
        final String[] values = getSplitString(row, format.getDelimiter());
        for (int idx = 0; idx < values.length; ++idx) {
            String val = values[idx];
            // Fields are trimmed before unquoting, so spaces outside quotes are lost. Spaces
            // inside quotes are kept.
            val = val.trim();
            val = deleteQuotes(val);
            record.add(val);
        }
        return record;
    }

    /**
     * Appends a line to the record; returns true while an escape char is still
     * open, so the record continues on the next line.
     */
    private boolean continueProcessingRawRecord(String currentLine, int lineCount, StringBuilder result) {
        String row = currentLine;
        if (lineCount != 0) {
             row = "\n" + row;
        }
        result.append(row);
        // The count covers the whole accumulated record. An odd total means a quoted field is
        // still open and the next line belongs to the same record.
        long escapeCharCount = result.codePoints().filter(ch -> ch == format.getEscapeChar()).count();

        if (escapeCharCount == 0) {
             return false;
        }

        if ((escapeCharCount & 0x01) != 0) {
             return true;
        }
        return false;
     }

    /**
     * get Row by absolute position
     * 
     * @return the raw record
     */
    public String getCachedRawRecord(int top) {
        final StringBuilder result = new StringBuilder();
        int lineCount = 0;
        int index = 0;
        if (top != 0 && top >= cachedLines.size()) {
            return null;
        }
        for (String line : cachedLines) {
            // Lines before the top-rows-to-skip count, or before the absolute index top, are
            // passed over. An index top past the last cached line gives null above; otherwise the
            // last cached line is never skipped.
            if (index < format.getTopRowsToSkip() || (top != 0 && index < top)) {
               if (index < (cachedLines.size() - 1)) {
                    ++index;
                    continue;
               }
            }

            if (!continueProcessingRawRecord(line, lineCount++, result)) {
                break;
            }
        }
        return result.toString();
    }
    
    /**
     * Gets the next row.
     * 
     * @return the next row
     */
    public String getRawRecord() {
            final StringBuilder result = new StringBuilder();
            try {
                int lineCount = 0;
                String currentLine;
                // Lines are joined until the escape chars balance. A record still open at end of
                // file is discarded and null is returned.
                while ((currentLine = fileReader.readLine()) != null) {
                    if (!continueProcessingRawRecord(currentLine, lineCount++, result)) {
                        break;
                    }
                }
                // A null line here only means end of file; a completed record leaves the loop
                // through break with a non-null line.
                if (currentLine == null) {
                    return null;
                }
        } catch (IOException e) {
                MBI_FLAT.MSG_FILE_IO_ERROR.log(absoluteFilePath, e.toString());
                e.printStackTrace();
                // A partly built record is not returned as a row; reading ends here.
                return null;
        }
            return result.toString();
    }

    /**
     * Gets the columns.
     * 
     * @return the columns
     */
    public List<List<String>> getColumns() {
        final List<List<String>> result = new LinkedList<>();
        String row = null;
        int idx=0;
        // top is an absolute line index; sampling starts at the first unskipped line. Each pass
        // advances past all physical lines of the record.
        int top=format.getTopRowsToSkip();
        while ((row = getCachedRawRecord(top)) != null  && idx < format.getRecordCount()) {
            top += getLineCount(row);
            List<String> record = getFields(row);
            if (record == null) {
                return null;
            }

            // number of feature values should match to count of columns, declared
            // in header of file
            if (record.size() != this.columnNames.size()) {
                // Any width mismatch rejects the whole sample, so no types are derived.
                return null;
            } 
            
            // The per-column lists are created only from the first sampled record. Later records
            // are guaranteed the same width by the check above.
            if (idx==0)
            for (int i = 0; i < record.size(); ++i) {
            	result.add(new LinkedList<>());
            }
            
            // distribute fields of the record into columns.
            for (int i = 0; i < record.size(); ++i) {
                String fieldValue = record.get(i);
                List<String> stringValue = result.get(i);
                stringValue.add(fieldValue);
            }

            ++idx;
        }
            if (result.isEmpty()) {
                return null;
            }
            return result;
    }
    
    /**
     * get field name for feature, ficticous,
     * using when field name is not known
     * 
     * @param  fieldId Index of feature
     * @return name for field
     */
    public String getDummyFeatureName(int fieldId) {
        return FIELD_NAME + fieldId;
    }
}
