package MITI.bridges.file.common.dataquality;

import MITI.MIRException;

import java.io.IOException;

import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;

/**
 * A reader that a data-profiling host drives: start on a file, get its headers, pull rows one by
 * one, end.
 */
public interface TabularDataReader {

    /**
     * @return the fields of the next row, or null at the end of the data
     */
    String[] getNextTabularRecord() throws IOException, MIRException;

    /**
     * Called after onDataReadStart and before the first row is pulled.
     */
    String[] getHeaders() throws IOException, MIRException;

    /**
     * Called first; onDataReadEnd ends the read once rows return null.
     */
    void onDataReadStart(FileSystem fs, Path path, long lastReadedRowIndex) throws MIRException;

    void onDataReadEnd();
}
