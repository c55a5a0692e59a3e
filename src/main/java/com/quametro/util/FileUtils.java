/*
 * Reads file sizes, formats byte counts with 1024-based units and strips a trailing extension from
 * a name.
 */
package com.quametro.util;

import java.io.File;
import java.text.DecimalFormat;

public class FileUtils {

    public static long getFileSize(String strFilePath){
        File file = new File(strFilePath);

        return file.length();
    }

    public static String getFileSizeWithFormat(long lFileSize){

        if(lFileSize <= 0){
            return "0 B";
        }

        String[] strFileSizeUnitsArray = { "B", "KB", "MB", "GB", "TB" };

        // nIndent is the base-1024 exponent, truncated: 1536 bytes gives 1, so 1536 / 1024 prints
        // as "1.5 KB".
        int nIndent = (int)(Math.log10(lFileSize)/Math.log10(1024));


        DecimalFormat decimalFormat = new DecimalFormat("#,##0.#");
        double dblSize = lFileSize / Math.pow(1024, nIndent);

        return decimalFormat.format(dblSize) + " " + strFileSizeUnitsArray[nIndent];
    }

    public static long getMegabyteFromByte(long lByte) {
        // Integer division truncates, so 1.5 MB worth of bytes gives 1.
        return lByte / (1024 * 1024);
    }

    public static String removeExtension(String strName) {

        // Names whose first dot is at index 0, such as ".profile" or ".a.b", come back whole;
        // "a.tar.gz" becomes "a.tar".
        if(strName.indexOf(".") > 0){
            return strName.substring(0, strName.lastIndexOf("."));
        }else{
            return strName;
        }
    }


}
