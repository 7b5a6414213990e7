/*
 * Loads an .xlsx workbook from disk with Apache POI and exposes one selected sheet as a grid of
 * text values. The constructor reads the whole workbook and selects a sheet by index, and
 * selectSheet later replaces that shared sheet field. The row, column and cell methods all read
 * from whichever sheet is current, while the sheet-name and sheet-count methods query the
 * workbook. getHeaderValue and getCellValue fetch a cell and hand it to getCellText, which turns
 * strings, numbers, dates, booleans and formulas into text; printSheet writes the same kinds of
 * values to standard output.
 */
package spreadsheet;

import java.io.FileInputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;

import org.apache.poi.hssf.usermodel.HSSFDateUtil;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class ReferenceSource 
{
   DataFormatter formatter = new DataFormatter();
   XSSFWorkbook workbook;
   XSSFSheet sheet;

   public ReferenceSource(String path, int index) throws IOException 
   {
      // First read in an existing workbook
      FileInputStream file = new FileInputStream(path);

      // Create a workbook from the file stream, which it reads whole
      try {
         workbook = new XSSFWorkbook(file);     
      } finally {
         // Closing in finally releases the file handle even when parsing throws; the workbook has
         // already read the stream, so it stays usable after the close.
         file.close();
      }
      
      // Get the sheet at the given index from the workbook
      sheet = workbook.getSheetAt(index);
   }

   public void selectSheet(int index)
   {
       this.sheet = workbook.getSheetAt(index);
   }
   
   public int getSheetCount()
   {
        return workbook.getNumberOfSheets();          
   }

   public String getSheetName(int index)
   {
        return workbook.getSheetName(index);
   }

   public int getSheetIndex(String theSheet)
   {
        return workbook.getSheetIndex(theSheet);
   }

   public int getRowCount()
   {
        // getLastRowNum is zero-based, so adding one gives a count: a last row at index 9 gives
        // 10. Missing rows in between are still counted.
        return sheet.getLastRowNum() + 1;          
   }

   public int getColumnCount()
   {
        // The column count comes from the first row only, so cells beyond the header's width in
        // later rows are not reflected.
        XSSFRow row = sheet.getRow(0);
        
        if (row == null)
            return 0;
        
        // getLastCellNum is one past the last cell index, so header cells at indexes 0 to 4 give
        // 5.
        return row.getLastCellNum();          
   }

   public String getHeaderValue(int colIndex)
   {
        // Row 0 must exist here, since getRow is used without a null check.
        return getCellText(sheet.getRow(0).getCell(colIndex));          
   }
   
   public String getCellValue(int rowIndex, int colIndex)
   {
        XSSFRow row = sheet.getRow(rowIndex);
        
        // A missing row yields an empty string, matching how getCellText treats a missing cell, so
        // callers never receive null.
        if (row == null)
            return "";
        
        return getCellText(row.getCell(colIndex));          
    }

    public String getCellText(XSSFCell cell) 
    {
        // Starting from an empty string means cell types that no branch handles also come back as
        // "".
        String value = "";

        if (cell == null)
            return "";

        if(cell.getCellType()==cell.CELL_TYPE_STRING) 
        {
            value=cell.getRichStringCellValue().getString();
        } 
        else if (cell.getCellType() == cell.CELL_TYPE_NUMERIC)
        {
            if(HSSFDateUtil.isCellDateFormatted(cell)) 
            {
                // If it's a date, format the date nicely.
                Date date = cell.getDateCellValue();
                SimpleDateFormat sdf = null;
         
                // Dates use the default locale's medium-length date style rather than the cell's
                // own display format.
                sdf = (SimpleDateFormat) DateFormat.getDateInstance(DateFormat.MEDIUM);
                switch(cell.getCellStyle().getDataFormat())
                {
                    case 14:
                        sdf.applyLocalizedPattern(sdf.toLocalizedPattern());
                        break;
                    default:
                        break;
                }

                value=sdf.format(date);
            } 
            else
            {   
 			    // DataFormatter applies the cell's number format, so the text matches what the
 			    // spreadsheet displays for that number.
 			    value = formatter.formatCellValue(cell);
            }
        }

        // Cell types are exclusive, so at most one branch assigns value even though these checks
        // are separate ifs.
        if(cell.getCellType() == cell.CELL_TYPE_BOOLEAN) 
        {
            if (cell.getBooleanCellValue()) 
            {
                value="true";
            } 
            else 
            {
                value="false";
            }
        }
        
        if(cell.getCellType() == cell.CELL_TYPE_FORMULA) 
        {
            // Formula cells return the formula text itself, not its computed result.
            value=cell.getCellFormula();
        }
        return value;
    }

   public void printSheet() throws IOException
   {
      int rowNum = 0;
     // Iterate through each rows one by one
      Iterator rowIterator = sheet.rowIterator();

      // The printed counts use the same rules as getRowCount and getColumnCount, but the loops
      // below visit only rows and cells that actually exist.
      System.out.println("Rows: " + getRowCount());        
      System.out.println("Cols: " + getColumnCount());      
         
      while (rowIterator.hasNext()) 
      {
            XSSFRow row = (XSSFRow) rowIterator.next();
            int rowIndex = row.getRowNum();
            // For each row, iterate through all the cells
            Iterator cellIterator = row.cellIterator();

        while (cellIterator.hasNext()) 
         {
                XSSFCell cell = (XSSFCell) cellIterator.next();
                //Check the cell type and format accordingly
                if(cell.getCellType()==cell.CELL_TYPE_STRING) 
                {
                    System.out.println(cell.getRichStringCellValue());
                } 
                else if (cell.getCellType() == cell.CELL_TYPE_NUMERIC)
                {
                  if(HSSFDateUtil.isCellDateFormatted(cell)) 
                  {
                        //If it's a date, format the date nicely.
                        Date date = cell.getDateCellValue();
                        SimpleDateFormat sdf = null;
                 
                        sdf = (SimpleDateFormat) DateFormat.getDateInstance(DateFormat.MEDIUM);
                        switch(cell.getCellStyle().getDataFormat())
                        {
                            case 14:
                                sdf.applyLocalizedPattern(sdf.toLocalizedPattern());
                                break;
                            default:
                                break;
                        }

                        System.out.println(sdf.format(date));
                  } 
                  else
                  { 
                           System.out.println(formatter.formatCellValue(cell));
                  }                  
               }

                if(cell.getCellType() == cell.CELL_TYPE_BOOLEAN) 
                {
                   // Each value goes on its own line with no row or column marker, so the output
                   // follows the iteration order only.
                   System.out.println( cell.getBooleanCellValue());
                }
                if(cell.getCellType() == cell.CELL_TYPE_FORMULA) 
                {
                    System.out.println(cell.getCellFormula());
                }
            }
        }       
        
    }
}
