package app;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.Charset;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVRecord;

// A delimited text file (CSV/TXT) whose first record names the columns, read with Commons CSV.
public class DelimitedReader {

    private final String path;
    private final Charset charset;
    private final CSVFormat format;
    private final List<String> headers = new ArrayList<>();
    private final Map<String, Integer> columns = new HashMap<>();
    private CSVParser parser;
    private Iterator<CSVRecord> records;
    private CSVRecord record;

    public DelimitedReader(String path, char delimiter, Charset charset) throws IOException {
        this.path = path;
        this.charset = charset;
        // DEFAULT keeps its quoting and line rules and only the delimiter changes. The format is
        // kept so that rewind and rowCount parse the file the same way.
        format = CSVFormat.DEFAULT.builder().setDelimiter(delimiter).build();
        parser = CSVParser.parse(Paths.get(path), charset, format);
        records = parser.iterator();
        CSVRecord header;
        // If reading the header fails, the parser is closed before rethrowing, so a failed
        // constructor leaves no file open.
        try {
            header = next(records);
        } catch (IOException e) {
            parser.close();
            throw e;
        }
        if (header != null) {
            for (String name : header) {
                // Only the first name can carry the byte order mark, because headers is empty only
                // for column 0.
                if (headers.isEmpty()) name = name.replace("\uFEFF", "");   // byte order mark
                // With duplicate names the first column wins lookups, while headers keeps every
                // name. For "a,b,a", a maps to 0 and b to 1.
                columns.putIfAbsent(name, headers.size());
                headers.add(name);
            }
        }
    }

    // ';', tab or ',', whichever the header line holds most often
    public static char guessDelimiter(String headerLine) {
        char best = ',';
        int most = 0;
        for (char c : new char[] {';', '\t', ','}) {
            // This counts occurrences by the length lost on removal. For "a;b;c" that is 5 - 3 =
            // 2.
            int n = headerLine.length() - headerLine.replace(String.valueOf(c), "").length();
            // The strict > means a tie keeps the earlier candidate in the order ';', tab, ','. A
            // line without any of them gives ','.
            if (n > most) {
                most = n;
                best = c;
            }
        }
        return best;
    }

    /**
     * Turns the iterator's UncheckedIOException back into the checked IOException that callers
     * declare.
     */
    private static CSVRecord next(Iterator<CSVRecord> it) throws IOException {
        try {
            return it.hasNext() ? it.next() : null;
        } catch (UncheckedIOException e) {
            throw e.getCause();
        }
    }

    // number of header columns, whatever the position
    public int getColumnCount() throws IOException {
        return headers.size();
    }

    public String getHeader(int i) throws IOException {
        return headers.get(i);
    }

    // the header name of column i
    public String readField(int i) throws IOException {
        return headers.get(i);
    }

    // moves to the next data record; false at the end
    public boolean nextRow() throws IOException {
        record = next(records);
        return record != null;
    }

    // value of the current record in the column named header, "" when there is none
    public String resolveValue(String header) throws IOException {
        Integer i = columns.get(header);
        // Returns "" with no current record, an unknown name, or a record shorter than the header.
        return record == null || i == null || i >= record.size() ? "" : record.get(i);
    }

    public String lookupValue(String header) throws IOException {
        return resolveValue(header);
    }

    // back to the first data record, which becomes the current one
    public void rewind() throws IOException {
        // The old parser is closed before the file is parsed again from the start.
        parser.close();
        parser = CSVParser.parse(Paths.get(path), charset, format);
        records = parser.iterator();
        // Skips the header record, so nextRow lands on the first data record.
        next(records);
        nextRow();
    }

    // number of data records in the file; the current position does not move
    public int rowCount() throws IOException {
        try (CSVParser counter = CSVParser.parse(Paths.get(path), charset, format)) {
            Iterator<CSVRecord> it = counter.iterator();
            // Starting at -1 leaves the header out of the count. An empty file leaves -1, which
            // max turns into 0.
            int n = -1;
            while (next(it) != null) n++;
            return Math.max(n, 0);
        }
    }

    public void close() throws IOException {
        parser.close();
    }
}
