/*
 * Parses a text file of key=value lines into the entries table, skipping comment lines and
 * stripping surrounding quotes, and sets loaded once the whole file has been read.
 */
package app.ui;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;

public class PropertyFileReader {

    public int mode = 0;
    public String name;
    public String sourcePath = null;
    public boolean loaded = false;
    public Hashtable entries;

    /**
     * Creates a new instance of PropertyFileReader
     */
    public PropertyFileReader(int pMode) {
        mode = pMode;
    }

    /**
     * Each call starts a new table. On any error the stack trace is printed, entries keeps
     * whatever lines were already read, and loaded keeps its prior value.
     */
    public void load(String pPath) {

        entries = new Hashtable();
        FileInputStream fis = null;
        InputStreamReader isr = null;
        BufferedReader bfr = null;
        String str = null;
        int x = 0;
        try {
            // The reader decodes the file with the platform default charset.
            fis = new FileInputStream(pPath);
            isr = new InputStreamReader(fis);
            bfr = new BufferedReader(isr);
            while ((str = bfr.readLine()) != null) {
                if ((!str.startsWith("#")) && (!str.startsWith("//")) && (!str.startsWith("TableRef=true"))) {
                    int y = str.indexOf('=');
                    // The key is everything before the first '=', so lines with no '=' or with a
                    // leading '=' are dropped, and a later duplicate key replaces the earlier one.
                    // Example: the line "name=value", including its quotes, has '=' at index 5,
                    // giving key name and value value.
                    if (y > 0) {
                        String key = null;
                        if (str.startsWith("\"")) {
                            key = str.substring(1, y);
                        } else {
                            key = str.substring(0, y);
                        }
                        String val = null;
                        if (str.endsWith("\"")) {
                            val = str.substring(y + 1, str.length() - 1);
                        } else if (y == str.length() - 1) { // nothing after the '='
                            val = "";
                        } else {
                            val = str.substring(y + 1);
                        }
                        entries.put(key, val);
                    }
                }
            }
            bfr.close();
            isr.close();
            fis.close();
            loaded = true;
        } catch (Exception e) {
            e.printStackTrace();
            try {
                if (fis != null) fis.close(); // a read error skipped the closes above
            } catch (Exception ex) {
            }
        }
    }
}
