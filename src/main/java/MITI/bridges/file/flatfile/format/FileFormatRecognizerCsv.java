package MITI.bridges.file.flatfile.format;

import MITI.MIRException;
import MITI.bridges.file.common.metadata.MetadataReader;
import MITI.bridges.file.flatfile.FlatFileImportOptions;

import java.io.IOException;
import java.util.List;

/**
 * Recognizes the format of a delimited file from its first lines.
 */
public class FileFormatRecognizerCsv {

    /** How many lines of the file are read for recognition and analysis. */
    private static final int LINES_TO_READ = 100;

    private FlatFileImportOptions options;

    private String[] lines;

    private DelimitersStatistic delimitersStatistic;

    public void setImportOption(FlatFileImportOptions options) {
        this.options = options;
    }

    /**
     * Reads the first lines of the file and gathers the delimiter statistics.
     * 
     * @throws MIRException
     *             if the file cannot be read
     */
    public void validateFormat(MetadataReader metadataReader) throws MIRException {
        List<String> read;
        try {
            // At most LINES_TO_READ lines; a shorter file gives fewer, an empty file none.
            read = metadataReader.readLines(options.getFileEncoding(), LINES_TO_READ);
        } catch (IOException e) {
            // The cause's text goes into the message, as MIRException holds no cause.
            throw new MIRException("Cannot read file " + metadataReader + ": " + e);
        }
        // A leading byte order mark is not part of the first line.
        if (!read.isEmpty() && read.get(0).startsWith("\uFEFF")) {
            // Dropping the mark keeps it out of the first field of the lines getLines returns.
            read.set(0, read.get(0).substring(1));
        }
        lines = read.toArray(new String[read.size()]);
        // The statistics cover only the lines read, not the whole file.
        delimitersStatistic = new DelimitersStatistic(lines);
    }

    /**
     * @return the lines read by validateFormat
     */
    public String[] getLines() {
        return lines;
    }

    public DelimitersStatistic getFileDelimitersStatistic() {
        return delimitersStatistic;
    }

    /**
     * How often each candidate delimiter occurs outside double quotes.
     */
    public static class DelimitersStatistic {

        /** The candidates, in order of preference on a tie. */
        private static final char[] CANDIDATES = { ',', ';', '\t', '|' };

        /** For each candidate, the number of lines that hold it. */
        private final int[] lineCounts = new int[CANDIDATES.length];

        /** For each candidate, the number of times it occurs. */
        private final int[] totalCounts = new int[CANDIDATES.length];

        DelimitersStatistic(String[] lines) {
            for (String line : lines) {
                int[] counts = new int[CANDIDATES.length];
                // Quote state restarts on each line; a doubled quote toggles twice, so "" leaves
                // it unchanged.
                boolean quoted = false;
                for (char ch : line.toCharArray()) {
                    if (ch == '"') {
                        quoted = !quoted;
                    }
                    for (int i = 0; !quoted && i < CANDIDATES.length; ++i) {
                        if (ch == CANDIDATES[i]) {
                            ++counts[i];
                        }
                    }
                }
                for (int i = 0; i < CANDIDATES.length; ++i) {
                    // A line counts once per candidate however often it holds it; totals add every
                    // occurrence.
                    if (counts[i] > 0) {
                        ++lineCounts[i];
                        totalCounts[i] += counts[i];
                    }
                }
            }
        }

        /**
         * @return the candidate found on the most lines, a tie going to the higher total count,
         *         then to the order of the candidates; "," when none is found
         */
        public String getDelimiter() {
            // Starting at ',' makes it the answer when no candidate occurs at all.
            int best = 0;
            for (int i = 1; i < CANDIDATES.length; ++i) {
                // Strict comparisons keep the earlier candidate on a full tie. Lines "a;b,c" and
                // "1;2" give ';': two lines against one.
                if (lineCounts[i] > lineCounts[best]
                        || (lineCounts[i] == lineCounts[best] && totalCounts[i] > totalCounts[best])) {
                    best = i;
                }
            }
            return String.valueOf(CANDIDATES[best]);
        }
    }
}
