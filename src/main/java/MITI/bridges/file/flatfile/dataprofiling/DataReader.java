/*
 * Adapts the CSV reader to the tabular data reader interface used for data profiling.
 * onDataReadStart must run first: it detects the delimiter from the recognizer's cached lines,
 * analyzes headers and column types, then reopens the file for rows. The other methods delegate to
 * that reader until onDataReadEnd closes it.
 */
package MITI.bridges.file.flatfile.dataprofiling;

import MITI.MIRException;
import MITI.bridges.file.common.dataquality.TabularDataReader;
import MITI.bridges.file.common.metadata.MetadataReader;
import MITI.bridges.file.flatfile.FlatFileImportOptions;
import MITI.bridges.file.flatfile.ImportBridge;
import MITI.bridges.file.flatfile.format.CSVFormat;
import MITI.bridges.file.flatfile.format.CSVReader;
import MITI.bridges.file.flatfile.format.FileFormatRecognizerCsv;

import java.io.IOException;

import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;

public class DataReader implements TabularDataReader {

    CSVReader reader;

    @Override
    public String[] getNextTabularRecord() throws IOException, MIRException {
        return reader.readNextRow();
    }

    @Override
    public String[] getHeaders() throws IOException, MIRException {
        // Gives generated FieldN names instead of the header row when the detected header types
        // look like data.
        return reader.getColumnNamesArray();
    }

    @Override
    public void onDataReadStart(FileSystem fs, Path path, long lastReadedRowIndex) throws MIRException {
        FlatFileImportOptions options = ImportBridge.createBasicFlatFileOptions(path.toString());
        MetadataReader metadataReader = new MetadataReader(fs, path);
        FileFormatRecognizerCsv recognizer = new FileFormatRecognizerCsv();
        recognizer.setImportOption(options);
        recognizer.validateFormat(metadataReader);
        
        CSVFormat format = new CSVFormat();
        format.setDelimiter(recognizer.getFileDelimitersStatistic().getDelimiter());
        format.setEncoding(options.getFileEncoding());

        reader = new CSVReader(format, fs, path, recognizer.getLines());
        // On an invalid header analyze returns false, and later readNextRow calls throw
        // MIRException.
        reader.analyze();
        // Reopens the file and skips top rows, including header lines counted during analysis.
        reader.startDataRead();
    }

    @Override
    public void onDataReadEnd() {
        reader.close();
    }

}
