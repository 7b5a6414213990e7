/*
 * Connects a user JavaScript file, the application's tables and a PDF being stamped. loadScript
 * evaluates the script into one shared engine; the hook methods then call optional script
 * functions, and resolveTemplate expands [[...]] templates against a header renderer, reference
 * dialog or preview dialog. The script calls back into the static add* and set* methods to place
 * form fields, text, images and barcodes on the pages held by pdfStamper, each call acting only
 * when its target file equals documentId. All state is static, so callers set the document id,
 * stamper, frame and offsets before the script runs, and clearCaches drops them afterwards.
 */
package app.ui;

import app.ui.HeaderCellRenderer;

import a.a.d.a.a4;
import a.a.d.a.bb;
import a.a.d.a.bp;
import a.a.d.a.cl;
import a.a.d.a.cq;
import a.a.d.a.d7;
import a.a.d.a.dm;
import com.lowagie.text.Image;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.Barcode;
import com.lowagie.text.pdf.BarcodePDF417;
import com.lowagie.text.pdf.BaseFont;
import com.lowagie.text.pdf.PdfAction;
import com.lowagie.text.pdf.PdfContentByte;
import com.lowagie.text.pdf.PdfFormField;
import com.lowagie.text.pdf.PdfStamper;
import com.lowagie.text.pdf.TextField;

import java.awt.Color;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Formatter;
import java.util.HashMap;
import java.util.IllegalFormatConversionException;
import java.util.Iterator;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;
import javax.script.ScriptException;
import javax.swing.JOptionPane;
import javax.swing.text.MaskFormatter;

/**
 * Holds no per-instance state: every field is static, so all callers and the script share one
 * engine, one current document and one set of drawing defaults.
 */
public class ScriptBridge {
        
    /**
     * A single engine for the process; the functions a loaded script defines stay in its global
     * scope, which is how later evals such as checkBefore(...) and the bodies of [[JS:...]] and
     * [[F:...]] templates reach them. getEngineByName yields null when the runtime has no engine
     * registered under this name.
     */
    final static ScriptEngineManager engineManager = new ScriptEngineManager();
    final static ScriptEngine engine = engineManager.getEngineByName("JavaScript");
    /**
     * Set by loadScript only after the file has been evaluated without error; while it is null,
     * [[JS:...]] templates resolve to an empty string.
     */
    static String scriptPath = null;
    /**
     * Identifier of the document currently being stamped; addTextBlock, addTextWithFont, addImage,
     * addElement and defineNumberStyle compare their first argument with it and return without
     * effect when it differs.
     */
    static String documentId = null;
    /**
     * Returned unchanged for the template [[PATH]].
     */
    static String basePath = "";
    static PreviewDialog previewDialog = null;
    static MainFrame mainFrame = null;
    /**
     * Added to the row number parsed from a name_N token when the renderer falls back to the
     * reference table; with an offset of 2, "Price_1" reads table row index 2.
     */
    static int columnOffset = 0;
    static int rowOffset = 0;
    /**
     * Running field number for pageNumber -2 in addTextBlock: each such call names fields from
     * batchOffset+1 upward and then adds the page count, so numbering continues across documents;
     * clearCaches leaves it unchanged.
     */
    static int batchOffset = 0;
    static int pageOffset = 0;
    /**
     * Target of every stamping method; while it is null, addTextBlock, addTextWithFont, addImage
     * and addElement return without doing anything.
     */
    static PdfStamper pdfStamper = null;
    /**
     * Defaults applied to each text field addTextBlock creates; a null key passed to setFillColor,
     * setBorderColor, setTextColor or setBorderWidth replaces them. Colors are strings in the form
     * parseColor accepts, and the null border color makes parseColor return null for the field.
     */
    static String defaultFillColor = "white";
    static String defaultBorderColor = null;
    static String defaultTextColor = "black";
    /**
     * Optional label for new text fields in which "%1" is replaced by the page number and "%2" by
     * the total; when set it overrides the field's format text.
     */
    static String progressFormat = null;
    static int defaultBorderWidth = 10;
    /**
     * When true, fields added afterwards get the read-only flag.
     */
    static boolean readOnly = false;
    /**
     * Set only at the end of a complete loadScript run, after the fonts exist.
     */
    static boolean scriptLoaded = false;
    /**
     * Font given to new text fields; it stays null until loadScript has created the four Helvetica
     * variants, and setFontStyle switches among them.
     */
    static BaseFont currentFont = null;
    static BaseFont regularFont = null;
    static BaseFont boldFont = null;
    static BaseFont italicFont = null;
    static BaseFont boldItalicFont = null;
    
    /**
     * Per-key overrides kept by the setters: fillColors, borderColors and textColors hold color
     * strings and borderWidths holds Integer widths, read back through colorFor, colorForKey,
     * colorForName and floatFor.
     */
    static HashMap fillColors = new HashMap();
    static HashMap borderColors = new HashMap();
    static HashMap textColors = new HashMap();
    static HashMap borderWidths = new HashMap();
    /**
     * Maps a field name to the last PdfFormField added under it by addTextBlock; fields created
     * with pageNumber -1 or -2 are not entered.
     */
    static HashMap formFields = new HashMap();
    /**
     * Identifier to NumberStyle, where the first definition wins; clearCaches sets it to null and
     * defineNumberStyle creates it again on demand.
     */
    static HashMap numberStyles = new HashMap();  
    
    public ScriptBridge() {
    }
    
    public void reset() {
    }    
    
    /**
     * Evaluates the script file into the shared engine and prepares the four built-in Helvetica
     * fonts with the Cp1252 encoding, not embedded. Returns the engine on success; on failure it
     * reports the problem (a stack trace for I/O, a dialog for script and other errors) and
     * returns null, leaving scriptLoaded false.
     */
    public static ScriptEngine loadScript(String scriptPath) {
    
        try {
            // The reader is closed in the finally block, so it is released even when the script
            // throws during evaluation.
            Reader fileReader = new FileReader(new File(scriptPath));
            try {
                engine.eval(fileReader);
            } finally {
                fileReader.close();
            }
            // Recorded right after a successful eval; if font creation below fails, the path is
            // still set although null is returned.
            ScriptBridge.scriptPath = scriptPath;
            
            regularFont = BaseFont.createFont("Helvetica", "Cp1252", false);
            boldFont = BaseFont.createFont("Helvetica-Bold", "Cp1252", false);
            italicFont = BaseFont.createFont("Helvetica-Oblique", "Cp1252", false);
            boldItalicFont = BaseFont.createFont("Helvetica-BoldOblique", "Cp1252", false);
            currentFont = regularFont;
            
            scriptLoaded = true;
            return engine; 
        } catch (IOException ioe) {
            ioe.printStackTrace();
        } catch (ScriptException se) {
            ScriptBridge.showScriptError(se, "Init JavaScript");
        } catch (Exception e) {
            // Exceptions other than I/O and script errors, such as a failure while creating a
            // font, are wrapped so they reach the same error dialog.
            ScriptBridge.showScriptError(new ScriptException(e), "Init JavaScript");
        }
        return null;
    }
    
    public static void setPreviewDialog(PreviewDialog source) {
        previewDialog = source;
    }
    
    public static void setMainFrame(MainFrame source) {
        mainFrame = source;
    }    
    
    public static void setDocumentId(String s) {
        documentId = s;
    }
    
    public static void setBasePath(String s) {
        basePath = s;
    }
    
    public static void setPdfStamper(PdfStamper pstamper) {
        pdfStamper = pstamper;
    }
    
    public static void setColumnOffset(int co) {
        columnOffset = co;
    }
    
    public static void setRowOffset(int ro) {
        rowOffset = ro;
    }
    
    public static void setPageOffset(int po) {
        pageOffset= po;
    }      
    
    /**
     * Calls the script's optional checkBefore(batchNumber) and returns its verdict, true meaning
     * processing may go on. A null result counts as true, so a function that returns nothing does
     * not block; any other result must be a Boolean, because the cast to boolean is not guarded.
     */
    public static boolean checkBefore(int batchNumber) {
    	
        try {
            // The batch number is pasted into the source text, so 7 becomes the call
            // checkBefore(7).
            Object ret = engine.eval("checkBefore(" + batchNumber + ")");
            if(ret == null) {
                return true;
            } else {
                return (boolean) ret;
            }
        } catch(ScriptException se) {    
            String msg = se.getMessage();
            // a missing checkBefore function is not an error
            if(msg != null && msg.contains("checkBefore")) {
                return true;
            } else {
                showScriptError(se, "checkBefore()");
                return false;
            }
        }    
    }
    
    /**
     * Calls checkBeforeBatch(batchNumber) for its side effects; any script error, including a
     * missing function, is shown through showScriptError.
     */
    public static void checkBeforeBatch(int batchNumber) {
    	
        try {
            engine.eval("checkBeforeBatch(" + batchNumber + ")");
        } catch(ScriptException se) {    
        	showScriptError(se, "checkBeforeBatch()");
        }    
    }

    /**
     * Calls checkBeforeBatch with a start batch and a count, so (3, 10) evaluates
     * checkBeforeBatch(3, 10); a ScriptException from it is dropped without any message.
     */
    public static void checkBeforeBatchRange(int startBatch, int batchCount) {
    	
        try {
            engine.eval("checkBeforeBatch(" + startBatch + ", "+ batchCount +")");
        } catch(ScriptException se) {    
        }    
    }    
    
    /**
     * Calls checkTest(batchNumber); the exception is always printed to standard output, and a
     * dialog follows only when the message does not mention checkTest, which covers the function
     * being absent.
     */
    public static void checkTest(int batchNumber) {
    	
        try {
            engine.eval("checkTest(" + batchNumber + ")");
        } catch(ScriptException se) {
        	System.out.println(se);
            String msg = se.getMessage();
            if(msg != null && msg.contains("checkTest")) {
            } else {
                showScriptError(se, "checkTest()");
            }
        }    
    }         
    
    /**
     * Turns an engine error into a short message and shows it. With a colon in the message, the
     * text from two characters after the first colon up to "in object a." or "in object com." is
     * kept: for "E: boom in object a.X" the colon is at 1 and the marker at 8, giving "boom ".
     * Without such a marker the text after the colon is kept and known package prefixes are
     * stripped from method names; without a colon the full message is used.
     */
    public static void showScriptError(ScriptException se, String obj) {
        String msg = se.getMessage(); 
        String mess = "";
        boolean plainClassNames = false;
        if(msg != null) {
        	
            // strip the engine prefix and the internal class names
            int index = msg.indexOf(':');
            int index2 = msg.indexOf("in object a.");                
            if(index2 < 0) {
                index2 = msg.indexOf("in object com.");
            }
            if(index >=0) {
                if(index2 >= 0) {
                    mess = msg.substring(index+2, index2);
                } else {
                    mess = msg.substring(index+1);
                    // Method names are searched only when no object marker was found; when neither
                    // prefix occurs, index2 stays negative and nothing is stripped.
                    index2 = mess.indexOf("method a.");
                    if(index2 < 0) {
                        index2 = mess.indexOf("method com.");
                        plainClassNames = true;
                    }
                    if(index2 >= 0) {
                        if(plainClassNames) {
                            mess = mess.replace("com.universe.fieldMerge.Properties.", "");
                        } else {
                            mess = mess.replace("a.a.a.q.", "");
                        }
                    }
                }
            } else {
                mess = msg;
            }
        } else {
            // Without a message, the hook name passed in obj and the engine's line number are
            // shown instead.
            mess = "JavaScript Error in (" + obj + " in line " 
                    + se.getLineNumber() + ")";
        }
        if(mainFrame != null) {
            // The frame's script path supplies the file name that replaces "Unknown source", so
            // the message points at the user's script.
            File f = new File(mainFrame.scriptPath);
            mess = mess.replace("Unknown source", f.getName());
            // In runs without result dialogs the message goes to standard output; otherwise the
            // progress dialog is hidden before the modal error dialog appears.
            if(mainFrame.showResultDialog) {
                mainFrame.progressDialog.setVisible(false);
                JOptionPane.showMessageDialog(null, mess, "JavaScript Error", JOptionPane.ERROR_MESSAGE);	    
            } else {
                System.out.println(mess);
            }
        } else {
            JOptionPane.showMessageDialog(null, mess, "JavaScript Error", JOptionPane.ERROR_MESSAGE);	
        }
    }
        
    /**
     * Expands a field template for one row using exactly one data source, chosen in the order
     * renderer, reference dialog, preview dialog. Text inside [[ and ]] pairs is a delimiter
     * instruction and the text around them names data columns; [[F:...]], [[C:...]], [[JS:...]],
     * [[PATH]] and option lists such as {a=1|b=2} apply when the template has a single token. A
     * template without balanced pairs is looked up as one name. Any exception shows a "wrong_ref"
     * dialog naming refName and yields the string "error".
     */
    public static String resolveTemplate(HeaderCellRenderer renderer, ReferenceDialog refDialog, 
            PreviewDialog prvDialog, int row, String refName, String template) {
    	
        int openTags = 0;
        int closeTags = 0;
        boolean openJoinFlag = false;
        boolean closeJoinFlag = false;
 
        boolean hasRenderer = renderer !=null;
        boolean hasRefDialog = refDialog !=null;
        boolean hasPreviewDialog = prvDialog !=null;

        template = template.trim(); 
        
        
        // checks and counts if there are pairs of double brackets
        for(int i = 0; i < template.length(); i++) {
            char ch = template.charAt(i);
            switch(ch) {
                // Only two consecutive brackets count: "[[" adds one opening tag and clears the
                // flag, so "[[[[" counts two while "[x[" counts none; ']' is counted the same way.
                case '[':
                    if(openJoinFlag) {
                        openTags++;
                        openJoinFlag = false;
                    } else {
                        openJoinFlag = true;
                    }
                    break;
                case ']':
                    if(closeJoinFlag) {
                        closeTags++;
                        closeJoinFlag = false;
                    } else {
                        closeJoinFlag = true;
                    }
                    break;
                // Any other character breaks a half-seen pair, so a lone '[' or ']' is ignored.
                default:
                    if(openJoinFlag){
                        openJoinFlag = false;
                    }
                    if(closeJoinFlag) {
                        closeJoinFlag = false;
                    }
            }
        }
        
            
        // The flags are cleared again because the second pass repeats the same pairing logic to
        // record positions.
        openJoinFlag = false;
        closeJoinFlag = false;
        try {
            // Only a non-zero, equal number of opening and closing pairs takes the token route;
            // otherwise the whole trimmed template is treated as one name in the else branch.
            if(openTags > 0 && openTags == closeTags) {
                int[] openPositions = new int[openTags];
                int[] closePositions = new int[openTags];
                int openIndex = 0;
                for(int i = 0; i < template.length(); i++) {
                    char ch = template.charAt(i);
                    switch(ch) {
                        case '[':
                            if(openJoinFlag) {
                                openJoinFlag = false;
                            } else {
                                // The position of the first bracket of each pair is stored, so
                                // openPositions[k]+2 is where the k-th delimiter text starts.
                                openPositions[openIndex] = i;
                                openJoinFlag = true;
                            }
                            break;
                        case ']':
                            if(closeJoinFlag) {
                                // openIndex moves on only after a complete "]]", ending equal to
                                // the number of pairs, while closePositions[k] keeps the first ']'
                                // of pair k.
                                openIndex++;
                                closeJoinFlag = false;
                            } else {
                                closePositions[openIndex] = i;
                                closeJoinFlag = true;
                            }
                            break;
                        default:
                            if(openJoinFlag){
                                openJoinFlag = false;
                            }
                            if(closeJoinFlag) {
                                closeJoinFlag = false;
                            }
                    }
                }
 
                String[] tokenStrings = null;
                String[] delimiterStrings = null; 
                boolean endsWithToken  = false;
                    
                // Tokens are the texts outside the pairs. For "first[[+ ]]last" the pair spans 5
                // to 10 and the template does not end in "]]", so there are two tokens, "first"
                // and "last", and one delimiter "+ ". A template ending in "]]" has one token per
                // pair and no trailing token.
                if(template.lastIndexOf("]") + 1 == template.length()) {
                    tokenStrings = new String[openIndex];
                } else {
                    tokenStrings = new String[openIndex + 1];     
                    endsWithToken  = true;
                }
                delimiterStrings = new String[openIndex];     
                // Token i is the text between pair i-1 and pair i; token 0 starts at the beginning
                // of the template and may be empty, as in "[[F:...]]".
                for(int i = 0; i < tokenStrings.length; i++) {
                    if(i == 0) { 
                        tokenStrings[i] = template.substring(0, openPositions[0]);
                        delimiterStrings[i] = template.substring(openPositions[0] + 2, closePositions[0]);                
                    } else if(i + 1 == tokenStrings.length && endsWithToken) {
                        // The extra last token runs from after the final "]]" to the end and has
                        // no delimiter of its own.
                        tokenStrings[i] = template.substring(closePositions[i-1] + 2);                
                    } else {
                        tokenStrings[i] = template.substring(closePositions[i-1] + 2, openPositions[i]);                    
                        delimiterStrings[i] = template.substring(openPositions[i] + 2, closePositions[i]);
                    }
                }
                
                // res2 accumulates the result; replaceDelimiter remembers a separator that is
                // taken back when the last token turns out empty.
                String value = "";
                String delimiterValue = "";
                String res2 = "";
                String replaceDelimiter = null;
                for(int i = 0; i < tokenStrings.length; i++) {
                    
                    // The renderer looks the token up by name first; an empty or missing value may
                    // fall back to the reference table below.
                    if(hasRenderer) {
                        
                        // renderer issued
                        value = renderer.valueFor(tokenStrings[i]);
                        
                        if (value == null || value.length() < 1) {
                            // check if ref table
                            if (mainFrame.hasTableRef) {
                                String ref = tokenStrings[i];
                                if (ref == null || ref.length() < 1)
                                    continue;
                                
                                // Fallback tokens need the form name_N, such as "Price_3"; for a
                                // token without an underscore, continue skips both the appending
                                // of the value and the delimiter handling for this position.
                                int u = ref.lastIndexOf('_');
                                if (u < 0)
                                    continue;
                                
                                // Each stored reference value is compared with the token over the
                                // length up to the first occurrence of this position's delimiter;
                                // the first match whose row number is in range supplies the value
                                // and ends the search.
                                Iterator it = mainFrame.refValues.keySet().iterator();
                                while (it.hasNext()) {
                                    Object key = it.next();
                                    String val = (String) mainFrame.refValues.get(key);
                                    
                                    int lastIndex = val.indexOf(delimiterStrings[i]);
                                    boolean match = val.regionMatches(0, ref, 0, lastIndex);
                                    if (match) {
                                        // matched
                                        int col = renderer.columnFor(ref.substring(0, u));
                                       
                                        int rn1 = -1; 
                                                
                                        try {
                                            // The number after the last underscore plus
                                            // columnOffset is a 1-based row: "Price_3" with offset
                                            // 0 reads row index 2 of the column named "Price"; a
                                            // non-numeric suffix leaves -1 and the entry is
                                            // skipped.
                                            rn1 = Integer.parseInt(ref.substring(u + 1)) + columnOffset;
                                        } catch (NumberFormatException fe) {
                                        }

                                        if (rn1 > 0 && rn1-1 < renderer.table.getRowCount()) {
                                            value = renderer.valueAt(rn1 - 1, col);
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                        
                    } else if(hasRefDialog) {
                        // reference dialog issued
                        
                        value = refDialog.getCellText(refDialog.findRow(tokenStrings[i], 
                            refDialog.colMapped), refDialog.colDataValue);
                        // When the mapped lookup finds nothing and a reference file is loaded, a
                        // name_N token is resolved by finding the row whose mapped key equals name
                        // and reading row N of the editor window's column with that key.
                        if(value == null && refDialog.tableRef) {
                            // reference file loaded, search the key column
                            int containerRowCount = refDialog.parent.editorWindow.table.getRowCount();   
                            String ref = tokenStrings[i];
                            int l = ref.lastIndexOf('_');
                            if(l < 0) {
                                continue;
                            }
                            for(int ii = 0; ii < refDialog.table.getRowCount(); ii++) {
                                String key = refDialog.getCellText(ii, refDialog.colMapped);
                                // l > 0 rules out tokens that begin with the underscore, such as
                                // "_3".
                                if(l > 0 &&  ref.substring(0, l).equals(key)) {
                                    int rn = -1;
                                    try {
                                        rn = Integer.parseInt(ref.substring(l+1));
                                    } catch (NumberFormatException fe) {}
                                    // N is 1-based and must not exceed the editor table's row
                                    // count; the first matching key with a valid number ends the
                                    // search.
                                    if(rn > 0 && rn-1 < containerRowCount) {
                                        value = refDialog.
                                        parent.editorWindow.
                                        getCellText(rn-1, 
                                        refDialog.parent.editorWindow.findColumn(key));
                                        break;                                    
                                    }
                                }
                            }
                        } 
                    } else if(hasPreviewDialog) {
                        // preview dialog issued 

                        value = prvDialog.getCellText(row, 
                            prvDialog.findColumn(tokenStrings[i]));
                        
                        // The preview dialog reads the given row directly; a null value with a
                        // reference table loaded goes through the same name_N search as the
                        // renderer, over prvDialog.settings and without columnOffset.
                        if (value == null && prvDialog.tableRef) {
                            // check if ref table
                            
                                String ref = tokenStrings[i];
                                if (ref == null || ref.length() < 1)
                                    continue;
                                
                                int u = ref.lastIndexOf('_');
                                if (u < 0)
                                    continue;
                                
                                Iterator it = prvDialog.settings.keySet().iterator();
                                while (it.hasNext()) {
                                    Object key = it.next();
                                    String val = (String) prvDialog.settings.get(key);
                                    
                                    int lastIndex = val.indexOf(delimiterStrings[i]);
                                    boolean match = val.regionMatches(0, ref, 0, lastIndex);
                                    if (match) {
                                        // matched
                                        int col = prvDialog.findColumn(ref.substring(0, u));
                                       
                                        int rn1 = -1; 
                                                
                                        try {
                                            rn1 = Integer.parseInt(ref.substring(u + 1));
                                        } catch (NumberFormatException fe) {
                                        }

                                        if (rn1 > 0 && rn1-1 < prvDialog.table.getRowCount()) {
                                            value = prvDialog.getCellText(rn1 -1, col);
                                            break;
                                        }
                                    }
                                } 
                              
                        }
                                  
                    }
                    // A value that stays null is appended as empty text, so unresolved names
                    // vanish from the result.
                    if(value == null) {
                        value = "";
                    }
                    res2 = res2 + value;
                    
                    // A separator added by "?+" or "text+" is taken back when the last token is
                    // empty: for "street[[, +]]city" with street "Main" and no city, res2 is
                    // "Main, " and is cut at the last ", " to "Main".
                    if(replaceDelimiter != null && value.length() == 0 && i == tokenStrings.length-1) {
                        int delimiterPos = res2.lastIndexOf(replaceDelimiter);
                        if(delimiterPos >= 0) {
                            res2 = res2.substring(0, delimiterPos);
                        }
                        replaceDelimiter = null;
                    }
                    
                    // A single token arises from one pair at the end of the template, as in
                    // "[[F:...]]" or "status[[{Yes=1|No=0}]]"; res2 then already holds the token's
                    // value.
                    if(tokenStrings.length == 1) {
                        // single token: formula, path, concatenation, script or option list
                        replaceDelimiter = null;
                        String delimiter = delimiterStrings[i]; 
                        
                        // Every {key} is replaced by its looked-up value and the text is run by
                        // the engine; a {p:pattern} entry is removed and becomes the number
                        // pattern for the result.
                        if(template.startsWith("[[F:") 
                                && template.endsWith("]]")) {
                            String formula = template.substring(4, 
                                    template.length() - 2);
                            Pattern pattern = Pattern.compile("\\{(.*?)\\}+");
                            Matcher matcher = pattern.matcher(formula);
                            String numberStyle = null;
                            while (matcher.find()) {
                                String key = matcher.group().substring(1, 
                                        matcher.group().length() - 1);
                                
                                // The text after "p:" is kept as a DecimalFormat pattern,
                                // optionally ending in a locale tag in parentheses, as in
                                // {p:#,##0.00(de-DE)}.
                                if(key.startsWith("p:")) { 
                                     numberStyle = key.substring(2);
                                     formula = formula.replace(matcher.group(), "");
                                     continue;
                                }
                                
                                // res2 is reused as the lookup result here, and after the loop it
                                // is replaced by the formula's result.
                                if(hasRenderer) {
                                    // renderer issued 
                                    res2 = renderer.valueFor(key);
                                } else if(hasRefDialog) {
                                    // reference dialog issued
                                    res2 = refDialog.getCellText(refDialog.findRow(key, 
                                            refDialog.colMapped), refDialog.colDataValue);
                                } else if(hasPreviewDialog) {
                                    // preview dialog issued 
                                    res2 = prvDialog.getCellText(row, 
                                    prvDialog.findColumn(key));
                                } 
                                
                                // thousands dots are removed and the decimal
                                // comma becomes a dot before evaluation
                                if(res2 != null && res2.length() > 0) {
                                    int pos1 = res2.indexOf('.');
                                    int pos2 = res2.indexOf(',');
                                    // Example: "1.234,56" has its dot at 1 before the comma at 5,
                                    // so the dots go and the comma becomes a point, giving
                                    // 1234.56; "12,5" becomes 12.5. Numeric text is inserted bare,
                                    // anything else as a quoted JavaScript string; an empty value
                                    // leaves the {key} text in the formula.
                                    if(pos1 > 0 && pos1 < pos2) {
                                        res2 = res2.replace(".", "");
                                    }                                   
                                    res2 = res2.replace(",", ".");
                                    formula = formula.replace(matcher.group(), 
                                            isNumber(res2) ? res2 : jsStringLiteral(res2));
                                }
                            }
                            // evaluate returns numbers as Double, so without a pattern
                            // "[[F:{a}+{b}]]" with 2 and 3 gives "5.0"; a failed evaluation gives
                            // "" and a null result gives the formula text.
                            Object obj = evaluate(formula);
                            res2  = "" + obj;
                            
                            if(numberStyle != null) {
                               String localeTag = null;
                               NumberFormat nf = null;
                               Double d = null;
                               // optional currency locale in parentheses
                               if(numberStyle.endsWith(")")) {
                                   // With "#,##0.00(de-DE)" the tag is "de-DE" and the pattern
                                   // "#,##0.00"; the locale's currency format is then given this
                                   // pattern, keeping that locale's separators. A tag of one
                                   // character or none falls back to a plain DecimalFormat.
                                   int index = numberStyle.lastIndexOf("(");
                                   localeTag = numberStyle.substring(
                                       index + 1, numberStyle.length() -1);
                                   numberStyle = numberStyle.substring(0, index);
                                   if(localeTag != null && localeTag.length() > 1) {
                                       nf = NumberFormat.getCurrencyInstance(Locale.forLanguageTag(localeTag));
                                   } else {
                                       localeTag = null;
                                   }
                               }
                               try {
                                   if(localeTag == null) {
                                       // The formatted number is returned at once, which ends the
                                       // token loop.
                                       return new DecimalFormat(numberStyle).format(obj);
                                   }
                                   ((DecimalFormat) nf).applyPattern(numberStyle);
                                   return ((DecimalFormat) nf).format(obj);
                               } catch(IllegalArgumentException ile) {
                                   // DecimalFormat rejects a non-numeric object, such as the "" of
                                   // a failed evaluation, with this exact message, and the method
                                   // then returns null; any other rejection, such as an invalid
                                   // pattern, returns the unformatted result.
                                   String mess = ile.getMessage();
                                   if(mess != null && mess.equals("Cannot format given Object as a Number")) {
                                       return null;
                                   }
                                   return res2;
                               }
                            }
                         } else if(template.equals("[[PATH]]")) {
                            return basePath; 
                        } else if(template.startsWith("[[C:") 
                                && template.endsWith("]]")) {
                            // Each {key} is replaced by its value, or removed when the value is
                            // empty, and the text is returned without running any script.
                            String concat = template.substring(4, 
                                    template.length() - 2);
                            Pattern pattern = Pattern.compile("\\{(.*?)\\}+");
                            Matcher matcher = pattern.matcher(concat);
                            while (matcher.find()) {
                                String key = matcher.group().substring(1, 
                                        matcher.group().length() - 1);
                                if(hasRenderer) {
                                    // renderer issued 
                                    res2 = renderer.valueFor(key);
                                } else if(hasRefDialog) {
                                    // reference dialog issued
                                    res2 = refDialog.getCellText(refDialog.findRow(key, 
                                            refDialog.colMapped), refDialog.colDataValue);
                                } else if(hasPreviewDialog) {
                                    // preview dialog issued 
                                    res2 = prvDialog.getCellText(row, 
                                    prvDialog.findColumn(key));
                                } 
                                if(res2 != null && res2.length() > 0) {
                                
                                    concat = concat.replace(matcher.group(), res2); 
                                } else {
                                    concat = concat.replace(matcher.group(), ""); 
                                }
                            }
                            // replace html breaks with CR
                            return htmlBreaksToCr(concat);
                        } 
                        // Placeholders are filled in, the text is run by the engine and its result
                        // is returned as text.
                        if (template.startsWith("[[JS:") 
                                && template.endsWith("]]")) {
                        
                            // no script loaded
                            if(scriptPath == null) {
                                return "";
                            }
                           
                            String script = template.substring(5, 
                                template.length() - 2);
                            
                            Pattern pattern = Pattern.compile("\\{(.*?)\\}+");
                            Matcher matcher = pattern.matcher(script);
                            Object obj  = null;
                            boolean isQuotedLiteral;
                            // Per placeholder: {p:...} is removed, {"text"} is inserted as
                            // written, and any other {key} is replaced by its value as a quoted
                            // string literal, or by nothing when the value is null.
                            while (matcher.find()) {
                                isQuotedLiteral = false;
                                int z = 1;
                                // {"..."} is inserted literally with its quotes
                                if(matcher.group().startsWith("{\"") 
                                        && matcher.group().endsWith("\"}")) {
                                    isQuotedLiteral = true;
                                }
                                // z is 1 for every match, so only the braces are cut; for {"abc"}
                                // the key keeps its quotes and "abc" with its double quotes enters
                                // the script.
                                String key = matcher.group().substring(z, 
                                        matcher.group().length() - z);
                                if(key.startsWith("p:")) {
                                     key = key.substring(2);
                                     script = script.replace(matcher.group(), "");
                                     continue;
                                }
                                    
                                if(isQuotedLiteral) {
                                    script = script.replace(matcher.group(), key);
                                    continue;
                                }
                                
                                if(hasRenderer) {
                                    // renderer issued 

                                    res2  = renderer.valueFor(key);

                                } else if(hasRefDialog) {
                                    // reference dialog issued
                                    res2 = refDialog.getCellText(refDialog.findRow(key, 
                                            refDialog.colMapped), refDialog.colDataValue);

                                } else if(hasPreviewDialog) {
                                    // preview dialog issued 
                                    res2 = prvDialog.getCellText(row, 
                                    prvDialog.findColumn(key));
                                } 
                                // Example: for "[[JS:up({name})]]" with name O'Neil the script
                                // becomes up('O\'Neil'); with no value it becomes up().
                                if(res2 == null) {
                                    res2 = "";
                                } else {

                                    res2 = jsStringLiteral(res2);
                                }
                                script = script.replace(matcher.group(), res2);
                            }
                            obj  = evaluate(script);
                            // String concatenation renders the result, so a numeric result reads
                            // like 5.0 and an engine error yields an empty string.
                            return "" + obj;
                        } else if(delimiter.startsWith("{")
                            && delimiter.endsWith("}")) {
                            
                            // Date, time and user tokens are expanded by DateTokenFormatter and
                            // replace the looked-up value; continue ends the only loop pass, so
                            // res2 is returned.
                            if(delimiter.contains("{DATE") 
                                || delimiter.contains("{TIME")
                                || delimiter.contains("{USER")) {
                                res2  = DateTokenFormatter.formatToken(delimiter);
                                continue;
                            }
                            // combo style delimiter value
                            delimiterValue = null;
                            String[] params = null;
                            if(delimiter.indexOf("|") > 0) {
                                params =
                                delimiter.substring(1, delimiter.lastIndexOf("}")).split("\\|");    
                            } else {
                                params =
                                delimiter.substring(1, delimiter.lastIndexOf("}")).split(",");    
                            }
                            // An empty value skips the mapping and stays empty.
                            if(params != null && res2.length() > 0) {                            
                                // check for option value
                                for(int ii = 0; ii < params.length; ii++) {
                                    int index = -1;
                                    if(params[ii].endsWith(res2)) {
                                        index = params[ii].indexOf("=");
                                        // An option without '=' whose text ends with the value is
                                        // treated as a malformed reference: the dialogs report it
                                        // and return "error", while the renderer gets the raw
                                        // value back.
                                        if(index < 0) {
                                            if(hasPreviewDialog) {
                                                JOptionPane.showMessageDialog(prvDialog, 
                                                PreviewDialog.bundle.getString("wrong_ref") + refName,
                                                PreviewDialog.bundle.getString("wrong_ref_header"), 
                                                JOptionPane.ERROR_MESSAGE); 
                                                return "error";
                                            }
                                            if(hasRefDialog) {
                                                JOptionPane.showMessageDialog(refDialog, 
                                                ReferenceDialog.messages.getString("wrong_ref") + refName,
                                                ReferenceDialog.messages.getString("wrong_ref_header"), 
                                                JOptionPane.ERROR_MESSAGE); 
                                                return "error";
                                            }
                                            if(hasRenderer) {
                                                return res2;
                                            }
                                            continue;
                                        }                                    
                                        if(res2.equals(params[ii].substring(index + 1))) {
                                            res2 = params[ii].substring(0, index);
                                            break;
                                        } 
                                    } else {
                                        // With several options and no match the value passes
                                        // through unchanged; a lone option that does not end with
                                        // the value turns it into "Off".
                                        if(params.length == 1) {
                                            // single option not matched
                                            res2 = "Off";
                                        }
                                    }
                                }
                            }                        
                        }                          
                    } else if(i < openIndex) {
                        // check delimiter,concatenation sign
                        String delimiter = delimiterStrings[i];
                        // Delimiters between tokens act after the preceding token's value: "+"
                        // joins directly, "+text" or "+text+" always inserts text, "?+text"
                        // inserts it only after a non-empty value, "text+" inserts it and may take
                        // it back, "C:..." appends a concatenation and date tokens append their
                        // expansion. Any other delimiter text adds nothing.
                        if(delimiter.equals("+")) {
                            // delimiter
                            replaceDelimiter = null;
                        } else if(delimiter.startsWith("+")
                            && delimiter.length() > 1) {
                            // concatenation + string
                            replaceDelimiter = null;
                            // Example: "+ - " and "+ - +" both give " - "; the trailing '+' only
                            // marks the end of the text.
                            delimiterValue = delimiter.substring(1);
                            if(delimiter.endsWith("+")) {
                                delimiterValue = delimiter.substring(1, 
                                        delimiter.lastIndexOf("+"));
                            }
                            
                            // check for CR
                            if(delimiterValue.equals("CR") || delimiterValue.equals("\\n")) {
                               // append CR only after a non-empty value
                               if(res2.length() > 0) {
                                   // The break is a carriage return, character 13, the same
                                   // separator htmlBreaksToCr produces.
                                   StringBuffer sb = new StringBuffer(res2);
                                   sb.append((char) 13);
                                   res2 = sb.toString();
                               }
                            } else {
                                res2 = res2 + delimiterValue;
                            }
                      } else if(delimiter.startsWith("?+")
                            && delimiter.length() > 2) {
                                
                            // concatenation ?+ string, check if
                            // value itself is present
                            delimiterValue = delimiter.substring(2);
                            if(delimiter.endsWith("+")) {
                                delimiterValue = delimiter.substring(2, 
                                        delimiter.lastIndexOf("+"));
                            }                        
                            // The test is on value, the preceding token's own value, not on res2:
                            // "street[[?+, ]]city" adds ", " only when street is non-empty and
                            // records it, so an empty city removes it again.
                            if(value.length() > 0) {
                                res2 = res2 + delimiterValue;
                                replaceDelimiter = delimiterValue;                            
                            } else {
                                replaceDelimiter = null;
                            }                            
                        } else if(delimiter.endsWith("+") 
                            && delimiter.length() > 1) {
                            // concatenation string+, add to the right
                            replaceDelimiter = null;
                            delimiterValue = delimiter.substring(0, 
                            delimiter.lastIndexOf("+"));
                            res2 = res2 + delimiterValue;
                            replaceDelimiter = delimiterValue;                                                                
 
                        } else if(delimiter.startsWith("C:") 
                            && delimiter.length() > 2) {
                            // concatenation formula
                            String concat = "";
                            // Each {key} in the text after "C:" is replaced by its value or
                            // removed, <br> becomes a carriage return, and the outcome is
                            // appended; concat holds each lookup before it holds the final text.
                            String formula = delimiter.substring(2);
                            Pattern pattern = Pattern.compile("\\{(.*?)\\}+");
                            Matcher matcher = pattern.matcher(formula);
                            while (matcher.find()) {
                                String key = matcher.group().substring(1, 
                                        matcher.group().length() - 1);
                                if(hasRenderer) {
                                    // renderer issued 
                                    concat = renderer.valueFor(key);
                                } else if(hasRefDialog) {
                                    // reference dialog issued
                                    concat = refDialog.getCellText(refDialog.findRow(key, 
                                            refDialog.colMapped), refDialog.colDataValue);
                                } else if(hasPreviewDialog) {
                                    // preview dialog issued 
                                    concat = prvDialog.getCellText(row, 
                                    prvDialog.findColumn(key));
                                } 
                                if(concat != null && concat.length() > 0) {
                                    formula = formula.replace(matcher.group(), 
                                        concat); 
                                } else {
                                    formula = formula.replace(matcher.group(), ""); 
                                }
                            }
                        
                            // replace html breaks with CR
                            concat = htmlBreaksToCr(formula);
                            res2 = res2 + concat;
                        } else if(delimiter.contains("{DATE") 
                                 || delimiter.contains("{TIME")
                                 || delimiter.contains("{USER")) {
                            res2 = res2 + DateTokenFormatter.formatToken(delimiter);
                            continue;
                        }
                    }
                }
                return res2;
            } else {
                // returns the plain entered template value
                String value = null;
                // Without balanced pairs the trimmed template is a single column or key name; the
                // renderer's result is returned directly, and with no source at all the result is
                // null.
                if(hasPreviewDialog) {
                    value = prvDialog.getCellText(row, 
                            prvDialog.findColumn(template));
                } else if(hasRenderer) {
                    // renderer issued 
                    return renderer.valueFor(template);
                } else if(hasRefDialog) {
                    // reference dialog issued
                    value = refDialog.getCellText(refDialog.findRow(template, 
                            refDialog.colMapped), refDialog.colDataValue);
                } else {
                    return null;
                }
                return value;
            }
            
        } catch(Exception e) {
            // Any exception during expansion, such as a substring index out of range or a failed
            // lookup, hides the progress dialog and shows the reference dialog's error text with
            // refName; the dialog is parented to refDialog, which may be null.
            if(mainFrame != null && mainFrame.showResultDialog) {
               mainFrame.progressDialog.setVisible(false);
            }
            JOptionPane.showMessageDialog(refDialog, 
                ReferenceDialog.messages.getString("wrong_ref") + refName,
                ReferenceDialog.messages.getString("wrong_ref_header"), 
                JOptionPane.ERROR_MESSAGE); 
            return "error";       
        }
    }
   
    /**
     * True when the trimmed text parses as a double, as " 12.5" or "1e3" do; decides whether a
     * value enters a formula bare or quoted.
     */
    private static boolean isNumber(String text) {
        try {
            Double.parseDouble(text.trim());
            return true;
        } catch(NumberFormatException nfe) {
            return false;
        }
    }

    /**
     * Wraps text in single quotes and escapes backslash, both quote kinds, CR, LF and the two
     * Unicode line and paragraph separators, so the value stays one string literal when pasted
     * into script text; O'Neil becomes 'O\'Neil'.
     */
    private static String jsStringLiteral(String text) {
        StringBuilder sb = new StringBuilder("'");
        for(int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            switch(ch) {
                case '\\': sb.append("\\\\"); break;
                case '\'': sb.append("\\'"); break;
                case '"': sb.append("\\\""); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                case '\u2028': sb.append("\\u2028"); break;
                case '\u2029': sb.append("\\u2029"); break;
                default: sb.append(ch);
            }
        }
        return sb.append('\'').toString();
    }

    /**
     * Runs text on the shared engine: a Number becomes a Double, a null result returns the input
     * text itself, and a ScriptException returns an empty string, so script errors reach callers
     * as "" rather than as an exception.
     */
    static Object evaluate(String formula) {
        Object answer = formula;
        try {
            answer = engine.eval(formula);
            if(answer == null) {
                answer = formula;
            } else if(answer instanceof Number) {
                answer = ((Number)answer).doubleValue();            
            }
        } catch(ScriptException se) {
            answer = "";
        }
        return answer;
    }    

    /**
     * Splits on the literal "<br>" and joins with carriage returns, so "a<br>b" gives "a\rb";
     * String.split drops trailing empty parts, so "a<br>" gives just "a".
     */
    public static String htmlBreaksToCr(String text) {
        String[] token = text.split("<br>");
        StringBuffer sb = new StringBuffer("");
        for(int i = 0; i < token.length; i++) {
            sb.append(token[i]);
            if(i + 1 < token.length) {
                sb.append((char) 13);
            }
        }
        return sb.toString();
    }

    /**
     * Removes every '.' and then turns ',' into '.', so "1.234.567,89" becomes "1234567.89"; text
     * with no dot only has its commas converted.
     */
    public static String stripDecimalDots(String test) {
        String result = "";
        char decimalComma = ',';
        char groupingDot = '.';
        int pos = 0;
        int prevPos = 0;
        pos = test.indexOf(groupingDot, prevPos);
        if(pos > -1) {
            while(pos > -1) {
                result = result + test.substring(prevPos, pos);
                prevPos = pos + 1;
                pos = test.indexOf(groupingDot, prevPos);
            } 
            if(prevPos < test.length()) {
                result = result + test.substring(prevPos);            
            }
        } else {
            result = test;
        }
        return result.replace(decimalComma, groupingDot);
    }    
        
    
    /**
     * Accepts formats where lowercase m is month and uppercase M is minutes, swapping them for
     * SimpleDateFormat through the temporary 'X', and maps 't' to the am/pm letter 'a':
     * "mm/dd/yyyy hh:MM t" becomes "MM/dd/yyyy hh:mm a". Formats starting with the month use US
     * names and markers, others the default locale.
     */
    public static String formatDate(String targetFormat, Date sourceDate) {
        // swap m and M, t stands for the am/pm marker
        String source = targetFormat.replace('m', 'X');
        source = source.replace('M', 'm');
        source = source.replace('X', 'M');
        source = source.replace('t', 'a');
        DateFormat df = null;
        if(targetFormat.startsWith("m")) {
            df = new SimpleDateFormat(source, Locale.US);
        } else {
            df = new SimpleDateFormat(source);
        }
        return df.format(sourceDate);
    }    
    
    /**
     * Parses text with inputFormat, converted as in formatDate, and reformats it with
     * outputFormat; "mm/dd/yyyy" in and "dd.mm.yyyy" out moves the day to the front. Text that
     * does not parse is returned unchanged.
     */
    public static String parseDate(String inputFormat, String outputFormat, String text) {
        String source = inputFormat.replace('m', 'X');
        source = source.replace('M', 'm');
        source = source.replace('X', 'M');
        source = source.replace('t', 'a');
        DateFormat df = null;
        if(inputFormat.startsWith("m")) {
            df = new SimpleDateFormat(source, Locale.US);
        } else {
            df = new SimpleDateFormat(source);
        }
        try {
            java.util.Date d; 
            d = df.parse(text);
            return formatDate(outputFormat, d);
        } catch (ParseException pe) {
            return text;
        }
    }   
    
    
    /**
     * printf-style formatting with a locale code after "%,": 0 keeps grouping in US style, 1 drops
     * grouping in US style, 2 keeps grouping in German style and 3 drops it in German style; the
     * codes are checked in that order and only the first found is handled. "%,2.2f" becomes
     * "%,.2f" and formats 1234.5 as "1.234,50"; without a code the default locale applies.
     */
    public static String formatNumberValue(String numberFormat, Object... data) {
        StringBuilder sb = new StringBuilder();
        Formatter formatter = null;
        // the digit after "%," selects separators and locale
        if(numberFormat.contains("%,0")) {
            numberFormat = numberFormat.replace("%,0", "%,");
            formatter = new Formatter(sb, Locale.US);
        } else  if(numberFormat.contains("%,1")) {
            numberFormat = numberFormat.replace("%,1", "%");
            formatter = new Formatter(sb, Locale.US);
        } else if(numberFormat.contains("%,2")) {
             numberFormat = numberFormat.replace("%,2", "%,");
            formatter = new Formatter(sb, Locale.GERMAN);
        } else if(numberFormat.contains("%,3")) {
             numberFormat = numberFormat.replace("%,3", "%");
            formatter = new Formatter(sb, Locale.GERMAN);
        } else {
            formatter = new Formatter(sb);
        }
        
        if (formatter != null) {
            // "%0.2f" is turned into "%.2f" because Formatter rejects the zero-padding flag
            // without a width.
            if(numberFormat.contains("%,0.")) { 
                numberFormat = numberFormat.replace("%,0.", "%,.");
            } else if(numberFormat.contains("%0.")) {
                numberFormat = numberFormat.replace("%0.", "%.");                
            }
            // A type mismatch is only printed, and whatever was written before it is returned;
            // other format errors are not caught here.
            try {
                formatter.format(numberFormat, data);   
            } catch(IllegalFormatConversionException ifce) {        
                System.out.println(ifce.getConversion() + " - " + ifce.getArgumentClass());
                       
            }   
            return sb.toString();
        } else {
            return null;
        }                 
    }    
    
        
    
    /**
     * Same format rewriting as formatNumberValue for a single argument, but on a conversion
     * mismatch the argument is converted and formatted again.
     */
    public static String formatNumberValueSingle(String numberFormat, Object object) {
        StringBuilder sb = new StringBuilder();
        Formatter formatter = null;
      
        // the digit after "%," selects separators and locale
        if(numberFormat.contains("%,0")) {
            numberFormat = numberFormat.replace("%,0", "%,");
            formatter = new Formatter(sb, Locale.US);
        } else  if(numberFormat.contains("%,1")) {
            numberFormat = numberFormat.replace("%,1", "%");
            formatter = new Formatter(sb, Locale.US);
        } else if(numberFormat.contains("%,2")) {
             numberFormat = numberFormat.replace("%,2", "%,");
            formatter = new Formatter(sb, Locale.GERMAN);
        } else if(numberFormat.contains("%,3")) {
             numberFormat = numberFormat.replace("%,3", "%");
            formatter = new Formatter(sb, Locale.GERMAN);
        } else {
            formatter = new Formatter(sb);
        }
        

        if (formatter != null) {
            if(numberFormat.contains("%,0.")) { 
                numberFormat = numberFormat.replace("%,0.", "%,.");
            } else if(numberFormat.contains("%0.")) {
                numberFormat = numberFormat.replace("%0.", "%.");                
            }
            try {
                formatter.format(numberFormat, object);   
            } catch(IllegalFormatConversionException ifce) {        
                // argument type does not match: convert it and retry
                char f = ifce.getConversion();
                // The buffer is cleared so the retry starts from empty output.
                sb.delete(0, sb.length());
                if(object instanceof java.lang.String) {
                    // Integer conversions parse the string as an int after ',' becomes '.': "42"
                    // works, while "12,5" becomes "12.5", fails to parse and returns null.
                    if(f =='d' || f == 'o' || f == 'x' || f =='X') {
                        // converts format to integer value                
                        Integer num = null;
                        String value = (String) object;
                        value = value.replace(',', '.');
                        try {
                            num =  new Integer(Integer.parseInt(value));
                            // retry
                            formatter.format(numberFormat, num);   
                        } catch(NumberFormatException ex) {
                            return null;
                        }
                    } else if(f =='e' || f == 'E' || f == 'g' || f =='G' 
                            || f == 'a' || f == 'A' || f =='f') {
                        // converts format to double value
                        Double num = null;
                        // Floating conversions accept a decimal comma, so "12,5" is formatted as
                        // 12.5; unparsable text returns null, and other conversions leave the
                        // output empty.
                        String value = (String) object;
                        value = value.replace(',', '.');
                        try {
                            num =  new Double(Double.parseDouble(value));
                            // retry
                            formatter.format(numberFormat, num);   
                        } catch(NumberFormatException ex) {
                            return null;
                        }
                        
                    }
                } else if(object instanceof java.lang.Double) {
                    // A Double given to an integer conversion is truncated toward zero, so 12.9
                    // prints as 12; any other object type after a mismatch gives an empty string.
                    if(f =='d' || f == 'o' || f == 'x' || f =='X') {
                        Double temp = (Double) object;
                        Integer num =  new Integer(temp.intValue());
                        formatter.format(numberFormat, num);
                    }                
                }
            }   
            return sb.toString();
        } else {
            return null;
        }        
    }       
    
    /**
     * Formats value through a mask after translating the mask letters: '9' for digits becomes '#',
     * ">A" and "<A" become MaskFormatter's upper- and lower-case letters, a backslash becomes the
     * quote escape, and '?' and 'A' swap meaning through the temporary 'X', so "999-AA" becomes
     * "###-??". A value whose text is "null" gives an empty string.
     */
    public static String formatMasked(String inputMask, Object value) {
        String text = "";
    	text = value.toString();
    	if(text == null) {
            return "";
    	} else
    	if(text.equals("null")) {
            return "";
    	} else {
            // translate the mask syntax to MaskFormatter syntax
            inputMask = inputMask.replace('9', '#');
            inputMask = inputMask.replace(">A", "U"); 
            inputMask = inputMask.replace("<A", "L"); 
            inputMask = inputMask.replace("\\", "'"); 
            inputMask = inputMask.replace('?', 'X');
            inputMask = inputMask.replace('A', '?');
            inputMask = inputMask.replace('X', 'A');   
            return applyMask(inputMask, text);
    	}
    }
      
    
    /**
     * Applies a MaskFormatter mask to text that holds no literal mask characters, with an empty
     * placeholder so unfilled positions add nothing. When the text does not fit, the character at
     * the reported error offset is removed and the mask retried, so mask "###" with "1a2" fails at
     * offset 1 and is retried with "12"; each retry is one character shorter. Other failures are
     * printed and the original text is returned.
     */
    public static String applyMask(String inputMask, String inputText) {
        
        try {
            // create a formatter for the mask
            MaskFormatter formatter = new MaskFormatter(inputMask);

            // no placeholder characters
            formatter.setPlaceholder("");

            // the value holds no literal characters of the mask
            formatter.setValueContainsLiteralCharacters(false);

            // allow invalid input
            formatter.setAllowsInvalid(true);

            return formatter.valueToString(inputText);

        } catch (ParseException e) {
            // get position in input where error occurred
            int pos = e.getErrorOffset();

            // building new inputText without illegal character
            String result = inputText.substring(0, pos);
            if (pos+1 < inputText.length()) {
                result += inputText.substring(pos+1);
            }

            // try again recursively
            return applyMask(inputMask, result);
        } catch (Exception e) {
            System.out.println(e);
        }
        return inputText;
    }    
    
    /**
     * Maps one of 24 fixed SimpleDateFormat patterns to a code: 1 to 12 for day-first patterns and
     * 13 to 24 for month-first patterns, in the order they are tested; "dd.MM.yyyy" gives 8 and
     * any other text gives 0.
     */
    protected int dateFormatCode(String format) {
        if(format.equals("d.M.yy")) {
            return 1;
        }
        
        if(format.equals("d.M.yyyy")) {
            return 2;
        }

         if(format.equals("d. MMM. yy")) {
            return 3;
        }
       
       if(format.equals("d. MMM. yyyy")) {
           return 4;
       }
       
       if(format.equals("d. MMMM yy")) {
           return 5;
       }
       
        if(format.equals("d. MMMM yyyy")) {
            return 6;
        }
               
        if(format.equals("dd.MM.yy") ) {
            return 7;
        }
       
       if(format.equals("dd.MM.yyyy")) {
           return 8;
       }
       
        if(format.equals("dd. MMM. yy")) {
            return 9;
        }
        
       if(format.equals("dd. MMM. yyyy")) {
            return 10;
        }
       
       if(format.equals("dd. MMMM yy")) {
        return 11;
    }
        if(format.equals("dd. MMMM yyyy")) {
            return 12;
        }
       
        if(format.equals("M/d/yy") ) {
            return 13;
        }
       
       if(format.equals("M/d/yyyy")) {
           return 14;
       }
       
        if(format.equals("MMM d, yy")) {
            return 15;
        }
       
       if(format.equals("MMM d, yyyy")) {
           return 16;
       }
       
        if(format.equals("MMMM d, yy")) {
            return 17;
        }
        
       if(format.equals("MMMM d, yyyy")) {
           return 18;
       }
       
        if(format.equals("MM/dd/yy")) {
            return 19;
        }
        
        if(format.equals("MM/dd/yyyy")) {
            return 20;
        }
        
        if(format.equals("MMM dd, yy")) {
            return 21;
        }
        
        if(format.equals("MMM dd, yyyy")) {
            return 22;
        }
        
        if(format.equals("MMMM dd, yy")) {
            return 23;
        }
        
        if(format.equals("MMMM dd, yyyy")) {
            return 24;
        }
        
        
        return 0;
    }
       
    /**
     * Clears the per-key color and width maps and drops the dialog, frame and stamper references,
     * so stamping calls do nothing until a new stamper is set; numberStyles becomes null and is
     * rebuilt by defineNumberStyle. The defaults, fonts, offsets, formFields and the loaded script
     * are left as they are.
     */
    public static void clearCaches() {
        fillColors.clear();
        borderColors.clear();
        textColors.clear();
        borderWidths.clear();
        previewDialog = null;
        mainFrame = null;
        pdfStamper = null;
        numberStyles = null;
    }        
    
    /**
     * Adds a text form field on the rectangle from (x, y) with the given width and height, using
     * the current defaults for colors, font and border width and an optional JavaScript keystroke
     * action. pageNumber selects the placement: a positive page (ignored beyond the last page), 0
     * for the same name on every page, -1 for names suffixed -p[0], -p[1] per page, -2 for names
     * that continue batchOffset; other values add nothing.
     */
    public static void addTextBlock(String targetFile, int pageNumber, String name, String format,
            int x, int y, int width, int height, boolean multiLine, int maxLength,
            String action) {
        
        if(pdfStamper != null && targetFile != null) {

            if(!targetFile.equals(documentId)) {
                return;
            }


        // Page total of the stamped document, used both as the bound for page numbers and as %2 in
        // progressFormat.
        int pageTotal = pdfStamper.getReader().getNumberOfPages();
            
            Rectangle dim = new Rectangle(x, y, x + width, y + height);
            TextField field = null;
            PdfFormField lastField = null;
            PdfAction keyStroke = null;
            if(action != null) {
                
                // The action text is turned into one PDF JavaScript action and attached to every
                // field made by this call as its keystroke action (AA_JS_KEY).
                keyStroke = PdfAction.javaScript(action, pdfStamper.getWriter());
            }
            
            // positive: single page, 0: all pages, -1/-2: one field per page
            if (pageNumber > 0) {
                field = new TextField(pdfStamper.getWriter(), dim, name);
                if(multiLine) {
                    field.setOptions(TextField.MULTILINE);
                }
                if(maxLength > 0) {
                    field.setMaxCharacterLength(maxLength);
                } 
                // set default colors
                field.setBackgroundColor(parseColor(defaultFillColor));
                field.setBorderColor(parseColor(defaultBorderColor));
                field.setTextColor(parseColor(defaultTextColor));
                field.setFont(currentFont);
                field.setBorderWidth(defaultBorderWidth);
                field.setText(format);

                if(progressFormat != null) {
                    // Example: with "Page %1 of %2" on page 2 of a 5-page document the field reads
                    // "Page 2 of 5", replacing the format text set just before.
                    field.setText(progressFormat.replace("%1", "" + pageNumber)
                            .replace("%2", "" + pageTotal));
                }

                if(pageNumber <= pageTotal) {
                    try {
                        PdfFormField form = field.getTextField();
                        if(readOnly) {
                            form.setFieldFlags(PdfFormField.FF_READ_ONLY);
                        }
                        if(keyStroke != null) {
                            form.setAdditionalActions(PdfFormField.AA_JS_KEY, keyStroke);   
                        }
                        // Only a field that was actually added is recorded in formFields under its
                        // name.
                        pdfStamper.addAnnotation(form, pageNumber);

                        formFields.put(name, form);
                    } catch(Exception fe) {
                        fe.printStackTrace();
                    }
                }
            } else {
                try {
                    if(pageNumber == 0) {
                        // Every page gets its own field object with the same name; only the last
                        // one is kept in formFields.
                        for(int pageIdx = 0; pageIdx < pageTotal; pageIdx++) {
                            field = new TextField(pdfStamper.getWriter(), dim, name);
                            if(multiLine) {
                                field.setOptions(TextField.MULTILINE);
                            }
                            if(maxLength > 0) {
                                field.setMaxCharacterLength(maxLength);
                            } 
                            // set default colors
                            field.setBackgroundColor(parseColor(defaultFillColor));
                            field.setBorderColor(parseColor(defaultBorderColor));
                            field.setTextColor(parseColor(defaultTextColor));
                            field.setFont(currentFont);
                            field.setBorderWidth(defaultBorderWidth);
                            field.setText(format);

                            if(progressFormat != null) {
                                field.setText(progressFormat.replace("%1", "" + (pageIdx + 1))
                                        .replace("%2", "" + pageTotal));
                            }

                            lastField = field.getTextField();

                                if(readOnly) {
                                    lastField.setFieldFlags(PdfFormField.FF_READ_ONLY);
                                }
                                if(keyStroke != null) {
                                    lastField.setAdditionalActions(PdfFormField.AA_JS_KEY, keyStroke);   
                                }
                                pdfStamper.addAnnotation(lastField, pageIdx + 1);                       
                        }
                        formFields.put(name, lastField);
                    } else if(pageNumber == -1) {
                        
                         for(int pageIdx = 0; pageIdx < pageTotal; pageIdx++) {
                            String subName = null;
                                // Zero-based suffix: in a 3-page document the names are name-p[0],
                                // name-p[1] and name-p[2], while progressFormat still counts pages
                                // from 1.
                                subName = name + "-p[" + pageIdx +"]";
                            field = new TextField(pdfStamper.getWriter(), dim, subName);
                            if(multiLine) {
                                field.setOptions(TextField.MULTILINE);
                            }
                            if(maxLength > 0) {
                                field.setMaxCharacterLength(maxLength);
                            } 
                            // set default colors
                            field.setBackgroundColor(parseColor(defaultFillColor));
                            field.setBorderColor(parseColor(defaultBorderColor));
                            field.setTextColor(parseColor(defaultTextColor));

                            field.setFont(currentFont);

                            field.setBorderWidth(defaultBorderWidth);
                            field.setText(format);

                            if(progressFormat != null) {
                                field.setText(progressFormat.replace("%1", "" + (pageIdx + 1))
                                        .replace("%2", "" + pageTotal));
                            }

                            PdfFormField form = field.getTextField();

                                if(readOnly) {
                                    form.setFieldFlags(PdfFormField.FF_READ_ONLY);
                                }
                                if(keyStroke != null) {
                                    form.setAdditionalActions(PdfFormField.AA_JS_KEY, keyStroke);   
                                }
                                pdfStamper.addAnnotation(form, pageIdx + 1);                            
                        }                              
                    } else if(pageNumber == -2) {
                        
                         // field names continue the numbering of previous batches
                         for(int pageIdx = 0; pageIdx < pageTotal; pageIdx++) {
                            String subName = null;
                                // Names and labels continue the batch count: with batchOffset 3
                                // and 2 pages the fields are name-p[4] and name-p[5], labelled %1
                                // = 4 and 5 with %2 = 5, and batchOffset becomes 5 afterwards.
                                subName = name + "-p[" + (batchOffset + pageIdx + 1) +"]";
                            field = new TextField(pdfStamper.getWriter(), dim, subName);
                            if(multiLine) {
                                field.setOptions(TextField.MULTILINE);
                            }
                            if(maxLength > 0) {
                                field.setMaxCharacterLength(maxLength);
                            } 
                            // set default colors
                            field.setBackgroundColor(parseColor(defaultFillColor));
                            field.setBorderColor(parseColor(defaultBorderColor));
                            field.setTextColor(parseColor(defaultTextColor));

                            field.setFont(currentFont);

                            field.setBorderWidth(defaultBorderWidth);
                            field.setText(format);

                            if(progressFormat != null) {
                                field.setText(progressFormat.replace("%1", "" + (batchOffset + pageIdx + 1))
                                        .replace("%2", "" + (batchOffset + pageTotal)));
                            }

                            PdfFormField form = field.getTextField();

                                if(readOnly) {
                                    form.setFieldFlags(PdfFormField.FF_READ_ONLY);
                                }
                                if(keyStroke != null) {
                                    form.setAdditionalActions(PdfFormField.AA_JS_KEY, keyStroke);   
                                }
                                pdfStamper.addAnnotation(form, pageIdx + 1);                            
                        }     
                        // Advanced only after all fields were added; if an exception interrupts
                        // the loop, the offset stays unchanged.
                        batchOffset += pageTotal;
                    }
                    
                } catch(Exception e) {
                    e.printStackTrace();
                } 
            }
        }        
    }

        /**
         * Draws one line of text at (x, y) with the given alignment, size and color on one page
         * or, for a negative page, on every page. path names a font file or an installed font
         * family; when neither yields a font, style 0 to 3 picks the matching built-in Helvetica
         * variant.
         */
        public static void addTextWithFont(String targetFile, int page, String text, int x, int y, int align, String path, 
            int style, int size, String color) {
        if(pdfStamper == null || targetFile == null || !targetFile.equals(documentId)) {
            return;
        }
        
        try {
            int pageTotal = pdfStamper.getReader().getNumberOfPages();
            BaseFont font = null;
            // An existing file is loaded as a Cp1252 font, not embedded; the family lookup is
            // tried only when the file does not exist.
            File f = new File(path);
            if(f != null && f.exists()) {
                font = BaseFont.createFont(path,  
                    "Cp1252", false);
            } else {
                // look the name up among the installed font families
                if(mainFrame != null && mainFrame.fontManager != null) {
                    boolean found = false;
                    // The family name must match an entry of mainFrame.fontFamilies exactly.
                    for(String fontName : mainFrame.fontFamilies) {
                        if(fontName.equals(path)) {
                            found = true;    
                            break;
                        }
                    }
                    if(found) {
                        int style2 = java.awt.Font.PLAIN;
                        // Style 1 is bold, 2 italic, 3 both and anything else plain, the same
                        // numbering as the built-in fallback below.
                        switch(style) {
                            case 3:
                                style2 = java.awt.Font.BOLD + java.awt.Font.ITALIC;
                                break;
                            case 2:
                                style2 =  java.awt.Font.ITALIC;
                                break;
                            case 1:
                                style2 = java.awt.Font.BOLD;
                                break;
                        }
                        java.awt.Font font2 = new java.awt.Font(path, style2, size);
                        if(font2 != null) {
                            try {
                                // The encoding handed to the font manager depends on the text:
                                // when detectScriptType returns 1 the font is mapped with Cp1250,
                                // otherwise with Identity-H; a failure here is printed and the
                                // built-in fallback is used.
                                int scriptType = MainFrame.detectScriptType(text);
                                if(scriptType == 1) {
                                
                                    mainFrame.fontManager.setEncoding("Cp1250");

                                } else {

                                    mainFrame.fontManager.setEncoding("Identity-H");                                

                                }
                                font = mainFrame.fontManager.mapFont(font2);
                            } catch(Exception de) {
                                de.printStackTrace();
                            } 
                        }
                    }
                } 
            }             
            // A style outside 0 to 3 leaves font null at this point.
            if(font == null) {
                switch(style) {
                    case 0:
                        font = regularFont;
                        break;
                    case 1:
                        font = boldFont;
                        break;
                    case 2:
                        font = italicFont;
                        break;
                    case 3:
                        font = boldItalicFont;
                        break;
                } 
            }

            if(text.contains("\n")) {
            }
            // A negative page repeats the text on every page; a page above the total draws
            // nothing.
            if(page < 0) {
                // includes all pages
                for(int i = 1; i <= pageTotal; i++) {
                    PdfContentByte cb = pdfStamper.getOverContent(i);
                    // saveState and restoreState enclose the drawing, so the fill color set here
                    // does not carry over to later content on the same page.
                    cb.saveState();
                    cb.beginText();
                    cb.setFontAndSize(font, size);
                    cb.setColorFill(parseColor(color));
                    cb.showTextAligned(align, text, x, y, 0.0F);
                    cb.endText();
                    cb.restoreState();
                }
            } else if(page <= pageTotal) {
                PdfContentByte cb = pdfStamper.getOverContent(page);
                cb.saveState();
                cb.beginText();
                cb.setFontAndSize(font, size);
                cb.setColorFill(parseColor(color));  
                cb.showTextAligned(align, text, x, y, 0.0F);                    
                cb.endText();
                cb.restoreState();
            }
        } catch(Exception e) {
            e.printStackTrace();
        }        
    }
    
    /**
     * Places the image file at (x, y), scaled by scaleFactor when it is not exactly 1, on one page
     * or, for a negative page, on every page; a 200 by 100 image with factor 0.5 is drawn 100 by
     * 50. A page above the total draws nothing.
     */
    public static void addImage(String targetFile, int page, String filePath, int  x, int y, float scaleFactor) {
        if(pdfStamper == null || targetFile == null || !targetFile.equals(documentId)) {
            return;
        }
        
        try {
            Image img = null;
            int pageTotal = pdfStamper.getReader().getNumberOfPages();

            if(page < 0) {
                img = Image.getInstance(filePath);
                float x1 = img.getPlainWidth();
                float y1 = img.getPlainHeight();
                img.setAbsolutePosition(x, y);       
                if(scaleFactor < 1 || scaleFactor > 1) {
                    float scaleW = x1 * scaleFactor;
                    float scaleH = y1 * scaleFactor;
                    img.scaleAbsolute(scaleW, scaleH);
                }  
                // negative page means all pages
                for(int i = 1; i <= pageTotal; i++) {
                    // The same Image instance is added to each page.
                    PdfContentByte cb = pdfStamper.getOverContent(i);
                    cb.saveState();
                    cb.addImage(img);
                    cb.restoreState();
                }
            } else if(page <= pageTotal) {
                PdfContentByte cb = pdfStamper.getOverContent(page);
                cb.saveState();
                img = Image.getInstance(filePath); 
                float x1 = img.getPlainWidth();
                float y1 = img.getPlainHeight();
                img.setAbsolutePosition(x, y);             
                if(scaleFactor < 1 || scaleFactor > 1) {
                    float scaleW = x1 * scaleFactor;
                    float scaleH = y1 * scaleFactor;
                    img.scaleAbsolute(scaleW, scaleH);
                }
                cb.addImage(img);
                cb.restoreState();
            }            
            
        } catch(Exception e) {
            e.printStackTrace();
        }        
    }
    
    /**
     * Creates an image for text through the builder class selected by type, with type 15 using
     * BarcodePDF417, and places it at (x, y) on one page or, for a negative page, on all pages.
     * align 1 centres and 2 right-aligns on x, rotation accepts 90, 180 and 270, and scale in
     * percent is used only for type 16. Types with no case, such as 5 and 6, draw nothing; all
     * errors are printed.
     */
    public static void addElement(String targetFile, int page, int type, int subType, boolean printCaption, boolean printDigits,
    boolean outline, boolean flip, String text, String text2, int  x, int y, String fillColor, String borderColor, int align, int rotation,  int scale) { 
        
        if(pdfStamper == null || targetFile == null || !targetFile.equals(documentId)) {
            return;
        }
        int pageTotal = 0;
        try {
            Image img = null;
            d7 ean = null;
            d7 supplement = null;
            a.a.d.a.c_2 eanSupplement = null;

            // A content byte object on the stamper's writer, handed to the builders' a(...) calls;
            // it is not one of the page layers, which receive the finished image below.
            PdfContentByte cb = new PdfContentByte(pdfStamper.getWriter());
            
            switch(type) {
                case 1:
                case 2:
                case 3: 
                case 4: 
                    // Types 1 to 4 share one builder class and pass the type on as its code type.
                    ean = new d7();
                    ean.setCodeType(type);
                    ean.a(outline);
                    ean.do__3(flip);
                    String val = text;
                    // Example: "ISBN 3-16-148410-0" loses the prefix, spaces and dashes to
                    // "3161484100" and then gets "978" in front, giving "9783161484100"; a value
                    // already starting with 978 is kept.
                    if(type == 1 && text.startsWith("ISBN")) {
                        // strip the ISBN prefix, spaces and dashes
                        val = text.replace("ISBN", "");
                        val = val.replace(" ", "");
                        val = val.replace("-", "");
                        // 10-digit ISBNs get the 978 prefix
                        if(!val.startsWith("978" )) {
                            val = "978" + val;
                        }
                    }
                    
                    ean.setCode(val);
                    // printCaption sets baseline -1 on the builder and a false printDigits turns
                    // off the checksum text; the later cases repeat this pattern.
                    if(printCaption) {
                        ean.setBaseline(-1f);
                    }
                    if(!printDigits) {
                        ean.setChecksumText(false);
                    }
                    // A positive subType adds a second builder with that code type, text2 and
                    // baseline -2, combined with the first through a.a.d.a.c_2.
                    if(subType > 0) {
                        // supplemental barcode combined with the main one
                        supplement = new d7();
                        supplement.setCodeType(subType);
                        supplement.setCode(text2);
                        supplement.setBaseline(-2f);
                        eanSupplement = new a.a.d.a.c_2(ean, supplement);
                        img = eanSupplement.a(cb, colorWrapper(fillColor), colorWrapper(borderColor));    
                    } else {
                        img = ean.a(cb, colorWrapper(fillColor), colorWrapper(borderColor));        
                    }
                     break;
                case 7:
                    dm postnet = new dm();
                    postnet.setCode(text);
                    img = postnet.a(cb, colorWrapper(fillColor), colorWrapper(borderColor));
                    break;
                case 8:
                    postnet = new dm();
                    postnet.a(outline);
                    postnet.do__3(flip);
                    postnet.setCode(text);
                    // Type 8 differs from type 7 by the PLANET code type and by applying outline
                    // and flip.
                    postnet.setCodeType(Barcode.PLANET);
                    img = postnet.a(cb, colorWrapper(fillColor), colorWrapper(borderColor));
                    break;
                case 9:
                    // umlauts are transliterated before encoding
                    bb code128 = new bb();
                    code128.a(outline);
                    code128.do__3(flip);
                    // Umlauts and ß are spelled out before setCode, so "Größe" becomes "Groesse".
                    code128.setCode(text.replace("Ä", "AE").replace("ä", "ae").replace("Ö", "OE").replace("ö", "oe").replace("Ü", "UE").replace("ü", "ue").replace("ß", "ss"));
                    
                    if(printCaption) {
                        code128.setBaseline(-1f);
                    }                    
                    
                    img = code128.a(cb, colorWrapper(fillColor), colorWrapper(borderColor));
                    break;
                case 10:
                    code128 = new bb();
                    code128.a(outline);
                    code128.do__3(flip);
                    String val4 = text; 
                    
                    // text and text2 are joined by one separator character and given the
                    // CODE128_RAW code type.
                    code128.setCode(val4 + "\uffff" + text2);
                    code128.setCodeType(Barcode.CODE128_RAW);
                    if(printCaption) {
                        code128.setBaseline(-1f);
                    }
                    img = code128.a(cb, colorWrapper(fillColor), colorWrapper(borderColor));
                    break;
                case 11:
                    cl interleaved25 = new cl();
                    interleaved25.a(outline);
                    interleaved25.do__3(flip);
                    // Type 11 generates a checksum; a false printDigits only hides its text.
                    interleaved25.setGenerateChecksum(true);
                    interleaved25.setCode(text);
                    if(printCaption) {
                        interleaved25.setBaseline(-1f);
                    }
                    if(!printDigits) {
                        interleaved25.setChecksumText(false);
                    }
                    img = interleaved25.a(cb, colorWrapper(fillColor), colorWrapper(borderColor));	
                    break;
                case 12:
                    a4 code39 = new a4();
                    code39.a(outline);
                    code39.do__3(flip);
                    // Type 12 spells out umlauts and then upper-cases, so "Größe" becomes
                    // "GROESSE"; type 13 keeps the case and sets extended mode instead.
                    val4 = text.replace("Ä", "AE").replace("ä", "ae").replace("Ö", "OE").replace("ö", "oe").replace("Ü", "UE").replace("ü", "ue").replace("ß", "ss");;
                    val4 = val4.toUpperCase();
                    code39.setCode(val4);
                    code39.setGenerateChecksum(false);
                    if(printCaption) {
                        code39.setBaseline(-1f);
                    }
                    img = code39.a(cb, colorWrapper(fillColor), colorWrapper(borderColor));
                    break;
                case 13:
                    code39 = new a4();
                    code39.a(outline);
                    code39.do__3(flip);
                    val4 = text.replace("Ä", "AE").replace("ä", "ae").replace("Ö", "OE").replace("ö", "oe").replace("Ü", "UE").replace("ü", "ue").replace("ß", "ss");;
                    code39.setCode(val4);
                    code39.setGenerateChecksum(false);
                    code39.setExtended(true);
                    if(printCaption) {
                        code39.setBaseline(-1f);
                    } 
                    if(!printDigits) {
                        code39.setChecksumText(false);
                    }                    
                    img = code39.a(cb, colorWrapper(fillColor), colorWrapper(borderColor));    
                    break;
                case 14:
                    bp codabar = new bp();
                    codabar.a(outline);
                    codabar.do__3(flip);
                    codabar.setCode(text);
                    if(printCaption) {
                        codabar.setBaseline(-1f);
                    }
                            
                    img = codabar.a(cb, colorWrapper(fillColor), colorWrapper(borderColor));	
                    break;
                case 15:
                    BarcodePDF417 pdf417 = new BarcodePDF417();
                    pdf417.setText(text); 
                    // The code is drawn in the fill color, black when fillColor is null, on a
                    // fully transparent white background.
                    Color c = parseColor(fillColor);
                    if(fillColor == null) {
                        c = Color.black;
                    }
                    // drawn on a transparent background
                    img = Image.getInstance(pdf417.createAwtImage(c, new Color(255, 255, 255, 0)), null);
                    break;
                case 16:
                    // Two images are taken from the same builder: one is turned into a mask and
                    // applied to the other; a scale other than 100 sets the size in percent, so
                    // 200 doubles it.
                    cq qrCode = new cq(text, 1, 1, null);
                    img = qrCode.a();
                    Image maskImage = qrCode.a();
                    maskImage.makeMask();
                    img.setImageMask(maskImage);
                    if(scale != 100) {
                        img.scalePercent(scale);
                    }
                    break;
                default:
                    break;
            }
            // The page total is read after the image is built and bounds the placement below.
            pageTotal = pdfStamper.getReader().getNumberOfPages();
            
        
            if(img != null) {
                
                // get size
                float width = img.getPlainWidth();
                float plainHeight = img.getPlainHeight();
                float height = img.getPlainHeight();
                // Only right-angle rotations are applied; for them width and height are taken from
                // the scaled size, which reflects the rotation. Any other value leaves the image
                // unrotated.
                if(rotation == 90
                        || rotation == 180
                        || rotation == 270) {
                    img.setRotationDegrees(rotation);                
                    width = img.getScaledWidth();
                    height = img.getScaledHeight();                  
                }
                // horizontal alignment: 1 center, 2 right
                switch(align) {
                    case 1:
                    // Centring casts before dividing: a width of 101.6 becomes 101 and x moves
                    // left by 50; at 90 or 270, y also moves by half the difference between the
                    // rotated and plain heights.
                    x = x - (int) width / 2; 
                    if(rotation == 90 || rotation == 270) {
                        y = y- ((int) height - (int) plainHeight) / 2; 
                    }
                    break;
                   case 2:
                    // Right alignment makes x the right edge of the image.
                    x = x - (int) width; 
                    break;
                }
                
                // The position is set again on the shared image for each page before it is added.
                if(page < 0) {
                    // negative page means all pages
                    for(int i = 1; i <= pageTotal; i++) {
                        PdfContentByte cb2 = pdfStamper.getOverContent(i);
                        cb2.saveState();
                        img.setAbsolutePosition(x, y);
                        cb2.addImage(img);
                        cb2.restoreState();
                    }
                } else if(page <= pageTotal) {
                    PdfContentByte cb2 = pdfStamper.getOverContent(page);
                    cb2.saveState();
                    img.setAbsolutePosition(x, y);
                    cb2.addImage(img);
                    cb2.restoreState();                    
                }
            }
        } catch(Exception e) {
              e.printStackTrace();
        }
    }
    
    /**
     * Same as the full addElement with scale 100, for callers that give no scale.
     */
    public static void addElement(String targetFile, int page, int type, int subType, boolean printCaption, boolean printDigits,
    boolean outline, boolean flip, String text, String text2, int  x, int y, String fillColor, String borderColor, int align, int rotation){ 
        addElement(targetFile, page, type, subType, printCaption, printDigits,
        outline, flip, text, text2, x, y, fillColor, borderColor, align, rotation, 100);
    }

    public static void setProgressFormat(String progressFormat) {
        ScriptBridge.progressFormat = progressFormat;    
    } 

    /**
     * A null key changes the default used for new text fields; any other key stores a color string
     * read by colorFor. setBorderColor, setTextColor and setBorderWidth follow the same rule with
     * their own maps.
     */
    public static void setFillColor(String key, String colors) {
        if(key == null) {
            defaultFillColor = colors;
        } else {
            fillColors.put(key, colors);
        }
    
    }

    public static void setBorderColor(String key, String colors) { 
        if(key == null) {
            defaultBorderColor = colors;
        } else {        
            borderColors.put(key, colors);
        }
    }

    public static void setTextColor(String key, String colors) {
        if(key == null) {
            defaultTextColor = colors;
        } else {        
            textColors.put(key, colors);
        }
    
    }
    
    public static void setBorderWidth(String key, int width) {
        if(key == null) {
            defaultBorderWidth = width;
        } else {        
            borderWidths.put(key, width);
        }
    }

    /**
     * Registers a NumberStyle for the current document only; a null identifier or one already
     * present is ignored, so the first definition stays. The map is created again if clearCaches
     * set it to null.
     */
    public static void defineNumberStyle(String docId, String identifier, int intDigits,  int style, int negativeStyle, int decimals, String currency, boolean currencyFirst) {
        if(docId.equals(documentId)) {
            if(identifier != null) {
                if(numberStyles == null) {
                    numberStyles = new HashMap();
                }
                if(!numberStyles.containsKey(identifier)) {
                    NumberStyle style2 = new NumberStyle();
                    style2.key = identifier;
                    style2.intDigits = intDigits;
                    style2.style = style;
                    style2.negative = negativeStyle;
                    style2.decimals = decimals;
                    style2.currency = currency;
                    style2.currencyFirst = currencyFirst;
                    numberStyles.put(identifier, style2);
                }
            }
        }
    }
    
    /**
     * Picks one of the Helvetica variants for fields created afterwards: 0 regular, 1 bold, 2
     * italic, 3 bold italic; other values keep the current font. Before loadScript all four are
     * null.
     */
    public static void setFontStyle(int style) {
        switch(style) {
            case 0: 
                currentFont = regularFont;
                break;
            case 1:
                currentFont = boldFont;
                break;
            case 2:
                currentFont = italicFont;
                break;
            case 3:
                currentFont = boldItalicFont;
                break;
        }
    }
    
    
    public static void setReadOnly(boolean readOnly) {
        ScriptBridge.readOnly = readOnly;
    }

    /**
     * Looks the key up in fillColors, the map setFillColor fills, and parses the stored string; a
     * missing key gives null.
     */
    public static Color colorFor(String key) {
        if(fillColors.containsKey(key)) {
            String colors = (String) fillColors.get(key);
            return parseColor(colors);
        } else {
            return null;
        }
    }
    
    /**
     * Reads borderColors, filled by setBorderColor; null when the key is absent or the stored
     * string does not parse.
     */
    public static Color colorForKey(String key) {
        if(borderColors.containsKey(key)) {
            String b = (String) borderColors.get(key);
            return parseColor(b);
        } else {
            return null;
        }
    }
    
    /**
     * Reads textColors, filled by setTextColor, with the same null rules.
     */
    public static Color colorForName(String name) {
        if(textColors.containsKey(name)) {
            String c = (String) textColors.get(name);
            return parseColor(c);
        } else {
            return null;
        }
    }
    
    /**
     * Returns the width stored by setBorderWidth as a float, or -1 when the key has none.
     */
    public static float floatFor(String key) {
        if(borderWidths.containsKey(key)) {
            Integer i = (Integer)borderWidths.get(key);
            return new Float(i.intValue()); 
        } else {
            return -1f;
        }
    }

    // accepts a color name or "r, g, b"
    static Color parseColor(String colorString) {
        // A string without a comma is treated as a color name; "255, 128, 0" is split into three
        // trimmed integers. A wrong part count or a non-number gives null, while numbers outside 0
        // to 255 make the Color constructor throw IllegalArgumentException.
        if(colorString == null) {
            return null; 
        }
        if(!colorString.contains(",")) {
            return namedColor(colorString);
        }     
        
        String colors[] = colorString.split(",");
        if(colors.length == 3) {
            int r, g, b;
            r = g = b = 0;
            try {
                r = Integer.parseInt(colors[0].trim());
                g = Integer.parseInt(colors[1].trim());
                b = Integer.parseInt(colors[2].trim());
            } catch(NumberFormatException nfe) {
                return null;
            }
            return new Color(r, g, b);
        } else {
            return null;
        }
    }
    
    /**
     * Null stays null; otherwise the parsed Color, which may itself be null for an unknown string,
     * is passed to a.a.d.ab.
     */
    static a.a.d.ab colorWrapper(String colorString) {
        if(colorString == null) {
            return null; 
        } else {
            Color col2 = parseColor(colorString);
            return new a.a.d.ab(col2);
        }
    }    
    
    /**
     * Case-insensitive lookup of thirteen java.awt.Color constants, so "LightGray" gives
     * Color.LIGHT_GRAY; any other name gives null.
     */
    static Color namedColor(String colorString) {
        colorString = colorString.toLowerCase();
        if(colorString.equals("white")) {
            return Color.WHITE;
        } else if(colorString.equals("lightgray")) {
            return Color.LIGHT_GRAY;
        } else if(colorString.equals("gray")) {
            return Color.GRAY;
        } else if(colorString.equals("darkgray")) {
            return Color.DARK_GRAY;
        } else if(colorString.equals("black")) {
            return Color.BLACK;
        } else if(colorString.equals("red")) {
            return Color.RED;
        } else if(colorString.equals("pink")) {
            return Color.PINK;
        } else if(colorString.equals("orange")) {
            return Color.ORANGE;
        } else if(colorString.equals("yellow")) {
            return Color.YELLOW;
        } else if(colorString.equals("green")) {
            return Color.GREEN;
        } else if(colorString.equals("magenta")) {
            return Color.MAGENTA;
        } else if(colorString.equals("cyan")) {
            return Color.CYAN;
        } else if(colorString.equals("blue")) {
            return Color.BLUE;
        }
        return null;
    }     
    

    /**
     * A number display style built by defineNumberStyle: style picks separators and grouping,
     * negative the form of negative numbers, decimals the fraction digits, and currency an
     * optional symbol placed before or after the number. format2 turns these into a DecimalFormat
     * pattern.
     */
    static class NumberStyle {

        String key = null;
        int intDigits = 1;
        int style = 2;
        int negative = 0;
        int decimals = 2;
        String currency = null;
        boolean currencyFirst = false;
        /**
         * One DecimalFormat shared by every NumberStyle; format2 sets its symbols, pattern and
         * separator display at every call.
         */
        static DecimalFormat formatter = 
        (DecimalFormat)NumberFormat.getNumberInstance();        
        
        public NumberStyle() {
        }

        /**
         * Parses value as a double and formats it with a pattern built from the style; text that
         * is not a number is returned unchanged and null formats as 0. Example: style 2, 2
         * decimals, currency "EUR" after the number and negative 0 build "#,##0.00¤" with '.'
         * grouping and ',' decimals, so "1234.5" gives "1.234,50EUR".
         */
        public String format2(String value) {
            double val = 0;
            String sResult = "";
            try {
            if(value != null) {
                val = Double.parseDouble(value);
            }
            } catch(NumberFormatException nfe) {
                return value;
            }
            
            // getDecimalFormatSymbols returns a copy, so the changes below take effect only
            // through setDecimalFormatSymbols near the end.
            DecimalFormatSymbols dfs =  formatter.getDecimalFormatSymbols();
            String extsym = "";
            if(currencyFirst && currency != null) {
                extsym =  extsym + "\u00A4";
                dfs.setCurrencySymbol(currency);
            }
            
             // 0/1: comma grouping, dot decimal; 2/3: dot grouping, comma decimal
             switch(style) {
                // Style 0 groups by thousands; style 1 uses "#" without grouping, so 1234.5 shows
                // no separator; styles 2 and 3 do the same with swapped separators. A style
                // outside 0 to 3 adds no digits to the pattern.
                case 0: 
                    dfs.setGroupingSeparator(',');
                    dfs.setDecimalSeparator('.');
                    dfs.setMonetaryDecimalSeparator('.');                    
                    extsym = extsym + "#,##0";
                    // The ".0" here plus decimals-1 zeros added below give exactly decimals
                    // fraction digits, so decimals 3 yields ".000".
                    if(decimals > 0) {
                        extsym = extsym + ".0";
                    }
                    break;
                case 1: 
                    dfs.setGroupingSeparator(',');
                    dfs.setDecimalSeparator('.');
                    dfs.setMonetaryDecimalSeparator('.');
                    
                    extsym = extsym + "#";
                    if(decimals > 0) {
                        extsym = extsym + ".0";
                    }
                    break;
                case 2: 
                    dfs.setGroupingSeparator('.');
                    dfs.setDecimalSeparator(',');
                    dfs.setMonetaryDecimalSeparator(',');
                    extsym = extsym + "#,##0";
                    if(decimals > 0) {
                        extsym = extsym + ".0";
                    }
                    break;
                case 3: 
                    dfs.setGroupingSeparator('.');
                    dfs.setDecimalSeparator(',');
                    dfs.setMonetaryDecimalSeparator(',');
                    extsym = extsym + "#";
                    if(decimals > 0) {
                        extsym = extsym + ".0";
                    }
                    break;
            }
             
            // With decimals 0 the pattern has no fraction part and the separator is hidden.
            if(decimals == 0) {
                formatter.setDecimalSeparatorAlwaysShown(false);
            } else {
                formatter.setDecimalSeparatorAlwaysShown(true);
                for(int i = 1; i < decimals; i++) {
                    extsym = extsym + "0";
                }
            }
             
            if(!currencyFirst && currency != null) {
                extsym =  extsym + "\u00A4";
                dfs.setCurrencySymbol(currency);
            } 
            
            // applyPattern, called at the end, takes the negative form from the pattern: negative
            // 1 adds "; " plus the pattern, so negatives get a leading space and no minus, and 2
            // or 3 wrap them in parentheses, so -5 shows as "(5)" with decimals 0.
            switch(negative) {
                case 0:
                    formatter.setNegativePrefix("-");
                    break;
                case 1:
                    formatter.setNegativePrefix("");
                    extsym = extsym + "; " + extsym;
                    break;
                case 2:
                    // fall through
                case 3:
                    formatter.setNegativePrefix("(");
                    formatter.setNegativeSuffix(")");
                    extsym = extsym + ";(" + extsym + ")";
                    break;
            }           
            
            formatter.setDecimalFormatSymbols(dfs);
            formatter.applyPattern(extsym);
            sResult = formatter.format(val);
            
            if(sResult != null) {
                return sResult;
            } else {
                return value;
            }
        }
    }
    
}
