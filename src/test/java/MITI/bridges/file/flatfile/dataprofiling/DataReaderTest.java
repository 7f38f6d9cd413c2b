/*
 * Tests the flat file data reader end to end. Each case writes text to a temporary file, opens it
 * on the local Hadoop file system and checks what comes back in the order a profiling host calls
 * the reader: headers, then rows until null, then end. The read helper runs that whole sequence,
 * while start leaves the reader open so a test can inspect the column names and types held by its
 * inner reader field. Cases cover delimiter choice, quoting, header naming and widening, type
 * inference, records spanning lines and MIRException on misuse or missing files.
 */
package MITI.bridges.file.flatfile.dataprofiling;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import MITI.MIRException;
import MITI.bridges.file.common.metadata.objects.ColumnDataType;
import MITI.bridges.file.common.metadata.objects.ColumnDataType.FieldType;
import MITI.bridges.file.flatfile.format.CSVFormat;
import MITI.bridges.file.flatfile.format.CSVReader;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DataReaderTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Path write(String text) throws Exception {
        File file = folder.newFile();
        // Writes UTF-8 bytes so the text matches the UTF-8 default encoding of the import options.
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return new Path(file.getPath());
    }

    private DataReader start(String text) throws Exception {
        DataReader reader = new DataReader();
        reader.onDataReadStart(FileSystem.getLocal(new Configuration()), write(text), 0);
        return reader;
    }

    /** The headers, then each row, as the host gets them. */
    private List<String[]> read(String text) throws Exception {
        // The headers go first in the list, so each expected list in the tests starts with the
        // header row.
        DataReader reader = start(text);
        List<String[]> result = new ArrayList<>();
        result.add(reader.getHeaders());
        String[] row;
        while ((row = reader.getNextTabularRecord()) != null) {
            result.add(row);
        }
        reader.onDataReadEnd();
        return result;
    }

    private static void assertRows(List<String[]> actual, String[]... expected) {
        // Comparing sizes first makes a missing or extra row fail before any row is compared.
        assertEquals(expected.length, actual.size());
        for (int i = 0; i < expected.length; ++i) {
            assertArrayEquals(expected[i], actual.get(i));
        }
    }

    private static String[] row(String... fields) {
        return fields;
    }

    @Test
    public void readsHeadersThenRowsThenNull() throws Exception {
        // A doubled quote inside a quoted field becomes one quote, and the semicolon in "Smith;
        // John" stays inside its field.
        assertRows(read("name;comment;qty\n\"Smith; John\";\"He said \"\"hi\"\"\";3\nDoe;plain;4\n"),
                row("name", "comment", "qty"), row("Smith; John", "He said \"hi\"", "3"), row("Doe", "plain", "4"));
    }

    @Test
    public void detectsDelimiter() throws Exception {
        assertRows(read("a\tb\n1\t2\n"), row("a", "b"), row("1", "2"));
        assertRows(read("a|b\n1|2\n"), row("a", "b"), row("1", "2"));
        // No candidate occurs, so the comma is used and each line yields one field.
        assertRows(read("a\n1\n"), row("a"), row("1"));
        // Commas inside quotes are not counted.
        assertRows(read("\"a,b\";c\n\"1,2\";3\n"), row("a,b", "c"), row("1,2", "3"));
    }

    @Test
    public void namesColumns() throws Exception {
        // An empty header name makes the first line a data row, and the columns get the generated
        // names Field1 to Field3.
        assertRows(read("a,,c\n1,2,3\n"), row("Field1", "Field2", "Field3"), row("a", "", "c"), row("1", "2", "3"));
        // The repeated "x" in the third column is renamed by appending its 1-based position,
        // giving "x3".
        assertArrayEquals(row("x", "y", "x3"), start("x,y,x\n1,2,3\n").getHeaders());
        assertArrayEquals(row("Field1", "Field2"), start("1,2\n3,4\n").reader.getColumnNamesArray());
    }

    @Test
    public void typesColumns() throws Exception {
        // Column d mixes 1.5 and -3, so it fits decimal but not integer; e is empty on both rows,
        // so no value is left and it stays undefined.
        Map<String, ColumnDataType> types = start("i,d,b,dt,s,e\n1,1.5,true,2024-01-31,x,\n2,-3,FALSE,2024-02-29,y,\n")
                .reader.getColumnDataTypes();
        assertEquals(FieldType.INTEGER, types.get("i").getFieldType());
        assertEquals(FieldType.DECIMAL, types.get("d").getFieldType());
        assertEquals(FieldType.BOOLEAN, types.get("b").getFieldType());
        assertEquals(FieldType.DATE, types.get("dt").getFieldType());
        assertEquals(FieldType.STRING, types.get("s").getFieldType());
        assertEquals(FieldType.UNDEFINED, types.get("e").getFieldType());
    }

    @Test
    public void failsWithMIRException() throws Exception {
        CSVFormat format = new CSVFormat();
        format.setDelimiter(",");
        format.setEncoding("UTF-8");
        FileSystem fs = FileSystem.getLocal(new Configuration());
        // The format is set by hand, so a row read before analyze must throw.
        CSVReader reader = new CSVReader(format, fs, write("a\n"), new String[] { "a" });
        try {
            reader.readNextRow();
            fail("read before analyze");
        } catch (MIRException expected) {
        }
        Path missing = new Path(folder.getRoot().getPath(), "missing.csv");
        try {
            new DataReader().onDataReadStart(fs, missing, 0);
            fail("missing file");
        } catch (MIRException expected) {
        }
        reader = new CSVReader(format, fs, missing, new String[] { "a" });
        // Analyzing a missing path does not throw here; the failure is expected only once
        // startDataRead opens the file.
        reader.analyze();
        try {
            reader.startDataRead();
            fail("file gone before data read");
        } catch (MIRException expected) {
        }
    }

    @Test
    public void keepsLineBreaksOfRecordsThatSpanLines() throws Exception {
        assertRows(read("id,\"note\ntext\"\n1,\"a\nb\"\n"), row("id", "note\ntext"), row("1", "a\nb"));
        // Continuation lines are neither counted as records for the width nor sampled for types.
        assertRows(read("id,note,qty\n1,\"x\ny\",2\n3,plain,4\n"), row("id", "note", "qty"), row("1", "x\ny", "2"),
                row("3", "plain", "4"));
        // The id column stays integer because the continuation line y" is not sampled as a record.
        assertEquals(FieldType.INTEGER, start("id,note\n1,\"x\ny\"\n").reader.getColumnDataTypes().get("id").getFieldType());
        // A record left open at the end of the file is dropped.
        assertRows(read("a,b\n\",1\n"), row("a", "b"));
    }

    @Test
    public void widensHeaderToWidestRecord() throws Exception {
        // Records with three fields widen the two-name header, and the new column is named by its
        // 1-based position, giving Field3.
        assertRows(read("a,b\n1,2,3\n4,5,6\n"), row("a", "b", "Field3"), row("1", "2", "3"), row("4", "5", "6"));
    }

    @Test
    public void samplesFirstLineOfFileWithoutHeader() throws Exception {
        // "abc,,3" has an empty field, so it is read as data with generated names, and sampling
        // "abc" with "1" makes Field1 a string rather than an integer.
        Map<String, ColumnDataType> types = start("abc,,3\n1,x,4\n").reader.getColumnDataTypes();
        assertEquals(FieldType.STRING, types.get("Field1").getFieldType());
    }
}
