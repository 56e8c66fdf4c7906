/*
 * Loads line-based text resources for the interface, and reads labels from the first sheet of a
 * spreadsheet file through the jxl library. Each static loader copies a raw resource into memory
 * in 1 KB chunks and splits it on runs of line breaks. Blank lines therefore vanish, and index n
 * is the nth non-blank line. The instance reader needs setInputFile before read, and it picks the
 * spreadsheet column from the option string.
 */
package com.welnotro.navigator.adapter;

import android.content.Context;
import android.content.SharedPreferences;

import com.welnotro.navigator.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import jxl.Cell;
import jxl.Sheet;
import jxl.Workbook;
import jxl.WorkbookSettings;
import jxl.read.biff.BiffException;

public class ReadExcel {

    private String inputFile;
    private String option;
    /**
     * Must be called before read: option "en" selects column 0 and "de" selects column 1.
     */
    public void setInputFile(String inputPath , String option1 ) {
        this.inputFile = inputPath;
        this.option = option1;
    }
    
    /**
     * Returns line lbl of resource idx; for content "A\r\n\r\nB", lbl 1 gives "B". A read error is
     * swallowed and whatever was already copied is used. An lbl past the last line throws
     * IndexOutOfBoundsException.
     */
    public static String getLabel(Context ctx, int idx, int lbl) {
		InputStream is = ctx.getResources().openRawResource(idx);
    	ArrayList<String>  list = null;
    	
		ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		int len;
		try {
			while ((len = is.read(buffer)) != -1) {
			    byteArrayOutputStream.write(buffer, 0, len);
			}
			byteArrayOutputStream.close();				
			is.close();
			
		} catch (IOException e) {
		}
		// Splitting on any run of CR or LF handles both Windows and Unix line endings without
		// leaving empty entries between lines.
		String[] strArray = byteArrayOutputStream.toString().split("[\\r\\n]+");
		list = new ArrayList<String>();
		for(String str : strArray) list.add(str);
    	
        return list.get(lbl);
    	
    }
    public static ArrayList<String> getUIString(Context ctx) {
    
    	// The language comes from the "novax_lang" preference, which defaults to 0 when unset: 0
    	// opens navigator_en and 1 opens navigator_de.
    	SharedPreferences settings = ctx.getSharedPreferences("nav", Context.MODE_PRIVATE);
		int langs = settings.getInt("novax_lang", 0);
    	
    	InputStream is = null;
    	
    	if(langs == 0) {
    		is = ctx.getResources().openRawResource(R.raw.navigator_en);
    	} else if(langs == 1) {
    		is = ctx.getResources().openRawResource(R.raw.navigator_de);
    	}
		ArrayList<String>  list = null;
    	
		ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		int len;
		try {
			while ((len = is.read(buffer)) != -1) {
			    byteArrayOutputStream.write(buffer, 0, len);
			}
			byteArrayOutputStream.close();				
			is.close();
			
		} catch (IOException e) {
		}
		String[] strArray = byteArrayOutputStream.toString().split("[\\r\\n]+");
		list = new ArrayList<String>();
		for(String str : strArray) list.add(str);
    	

		return list;
    	
    }
    
    /**
     * Loads the same way as the preference-based overload, but from the resource id given.
     */
    public static ArrayList<String> getUIString(Context ctx, int id) {
        
    	ctx.getSharedPreferences("nav", Context.MODE_PRIVATE);
    	
		InputStream is = ctx.getResources().openRawResource(id);

		ArrayList<String>  list = null;
    	
		ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		int len;
		try {
			while ((len = is.read(buffer)) != -1) {
			    byteArrayOutputStream.write(buffer, 0, len);
			}
			byteArrayOutputStream.close();				
			is.close();
			
		} catch (IOException e) {
		}
		String[] strArray = byteArrayOutputStream.toString().split("[\\r\\n]+");
		list = new ArrayList<String>();
		for(String str : strArray) list.add(str);
    	
		return list;
    	
    }

    /**
     * Rows with an empty cell in the chosen column are skipped, so result indices do not match row
     * numbers. An option other than "en" or "de" returns an empty list. A BiffException is printed
     * and returns the empty list, while an IOException propagates to the caller.
     */
    public ArrayList<String> read() throws IOException {
        
    	ArrayList<String> resultSet = new ArrayList<String>();
    	        
        File inputWorkbook = new File(inputFile);
        File parent_dir = inputWorkbook.getParentFile();
        System.out.println("Parent dir" + parent_dir);
        if(parent_dir.exists()){
        	System.out.println("Pardent_dir failed1");
        }
        else {
        	System.out.println("Pardent _ dir not failed2");
        }
        
        if(inputWorkbook.exists()){
        	System.out.println("File Exists");
        }
        else{
        	System.out.println("File Not Exists");
        	System.out.println("Path " + inputWorkbook.getAbsoluteFile());
        }
     
         Workbook w;
         
         try {
        	 // Cell text is decoded as Cp1252.
        	 WorkbookSettings ws = new WorkbookSettings();ws.setEncoding("Cp1252");
             w = Workbook.getWorkbook(inputWorkbook, ws);
             // Get the first sheet
	         Sheet sheet = w.getSheet(0);
	         
	         if("en".equals(option))
	         {
		         for (int i = 0; i < sheet.getRows(); i++) {	            	
		             Cell cell = sheet.getCell(0, i);	             	
		             if(cell.getContents().length() > 0)
		             {
		            	 resultSet.add(cell.getContents().toString());
		             }
		         }	         
	         }
	         if("de".equals(option))
	         {
		         for (int i = 0; i < sheet.getRows(); i++) {	            	
		             Cell cell = sheet.getCell(1, i);	             	
		             if(cell.getContents().length() > 0)
		             {
		            	 resultSet.add(cell.getContents().toString());
		             }
		         }	         
	         }
	         w.close();
     
         } catch (BiffException e) {
             e.printStackTrace();
         }
         return resultSet;
    }
    
    public static boolean isTabletDevice(Context activityContext) {
	    return activityContext.getResources().getBoolean(R.bool.isTablet);
	}
}
