package example;

import MITI.bridges.file.flatfile.dataprofiling.DataReader;

import java.util.Arrays;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;

/**
 * Does the profiling host's part: reads the delimited file given as the argument with DataReader
 * and prints its headers, then each row, one line each.
 */
public class ReadFile {

    public static void main(String[] args) throws Exception {
        FileSystem fs = FileSystem.getLocal(new Configuration());
        DataReader reader = new DataReader();
        // args[0] must name the file; without it main throws ArrayIndexOutOfBoundsException.
        reader.onDataReadStart(fs, new Path(args[0]), 0);
        System.out.println(Arrays.toString(reader.getHeaders()));
        String[] row;
        // Headers come once before the rows; the loop stops at the null that ends the data.
        while ((row = reader.getNextTabularRecord()) != null) {
            System.out.println(Arrays.toString(row));
        }
        reader.onDataReadEnd();
    }
}
