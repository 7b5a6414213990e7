/*
 * Expands one placeholder token into text for the current moment or the current user. Fixed tokens
 * choose a date, time or date-time style from the default locale, a {DATE.F:...} token carries its
 * own pattern, and anything unrecognised becomes the empty string. formatToken passes a style
 * number to a private helper, and each helper reads the clock when it is called.
 */
package app.ui;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class DateTokenFormatter {

    /**
     * Tokens must match exactly, braces included, except the custom-date token, which is found by
     * substring; param must not be null because equals is called on it.
     */
    public static String formatToken(String param) {
        String result = "";
        
        if (param.equals("{DATE}")) {
           return result + formatDate(0);
        } 
        else if (param.equals("{DATE.S}")) {
           return result + formatDate(1);
        } 
        else if (param.equals("{DATE.L}")) {
           return result + formatDate(2);
        }
        else if (param.equals("{TIME}")) {
           return result + formatTime(1);
        } 
        else if (param.equals("{TIME.L}")) {
           return result + formatTime(2);
        }
        else if (param.equals("{DATETIME}")) {
           return result + formatDateTime(0);
        } 
        else if (param.equals("{DATETIME.S}")) {
           return result + formatDateTime(1);
        } 
        else if (param.equals("{DATETIME.L}")) {
           return result + formatDateTime(2);
        } 
        else if (param.contains("{DATE.F")) {
           // Strips the prefix and every closing brace, so {DATE.F:yyyy-MM-dd} yields yyyy-MM-dd;
           // a pattern therefore cannot keep a brace of its own.
           String fmt = param.replace("{DATE.F:","").replace("}","");
           result = formatCustomDate(fmt);
           return (result == null) ? "" : result; 
         }
        else if (param.equals("{USER}")) {
           return result + userName();
        } else { return ""; }
    }

    /**
     * Style 1 gives SHORT, 2 gives LONG, and any other value, including the 0 used for {DATE},
     * keeps MEDIUM.
     */
    private static String formatDate(int param) {     
            GregorianCalendar calendar = new GregorianCalendar();
            DateFormat df = DateFormat.getDateInstance(DateFormat.MEDIUM);   
            switch (param) {
                case 1: df = DateFormat.getDateInstance(DateFormat.SHORT); break;
                case 2: df = DateFormat.getDateInstance(DateFormat.LONG); break;
            }          
            return df.format(calendar.getTime());
    }
    
    /**
     * The date part follows the same 0, 1, 2 mapping as formatDate, while the time part is always
     * SHORT.
     */
    private static String formatDateTime(int param) {       
            GregorianCalendar calendar = new GregorianCalendar();
            DateFormat df = DateFormat.getDateTimeInstance(DateFormat.MEDIUM,DateFormat.SHORT);    
            switch (param) {
                case 1: df = DateFormat.getDateTimeInstance(DateFormat.SHORT,DateFormat.SHORT); break;
                case 2: df = DateFormat.getDateTimeInstance(DateFormat.LONG,DateFormat.SHORT); break;
            }      
            return df.format(calendar.getTime());
    }
    
    private static String formatCustomDate(String param) {    
            Date todayDate = Calendar.getInstance().getTime();
            // The formatter is built without a pattern so that applyPattern can reject a bad one
            // inside the try; the null returned then is turned into the empty string by
            // formatToken.
            SimpleDateFormat formatter = new SimpleDateFormat();
            try {
                formatter.applyPattern(param);
            } catch (IllegalArgumentException e) { // a malformed pattern gives the empty fallback
                return null;
            }
            return formatter.format(todayDate);
    }
    
    /**
     * Only style 2 selects LONG; everything else, including the 1 passed for {TIME}, stays SHORT.
     */
    private static String formatTime(int param) {   
            GregorianCalendar calendar = new GregorianCalendar();
            DateFormat df = DateFormat.getTimeInstance(DateFormat.SHORT);   
            switch (param) {
                case 2: df = DateFormat.getTimeInstance(DateFormat.LONG); break;
            }          
            return df.format(calendar.getTime()); 
    }

    private static String userName() { return System.getProperty("user.name"); }
}
