/*
 * Acts as a licensing Policy that also collects expansion file data. On a LICENSED answer, the
 * extras string is parsed as query parameters. Entries named FILE_URLn, FILE_NAMEn and FILE_SIZEn
 * fill three index-aligned vectors, which callers read back by index. Access is allowed only after
 * such an answer has been processed. resetPolicy withdraws access but keeps the stored file data.
 */
package com.renratia.licensing;

import android.util.Log;

import com.google.android.vending.licensing.Policy;
import com.google.android.vending.licensing.ResponseData;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;

public class RenraTiaExpansionPolicy implements Policy {

    public static final int MAIN_FILE_URL_INDEX = 0;
    public static final int PATCH_FILE_URL_INDEX = 1;
    private static final String TAG = "RenraTiaExpansionPolicy";
    private boolean hasChecked = false;
    private Vector<String> mExpansionURLs = new Vector<String>();
    private Vector<String> mExpansionFileNames = new Vector<String>();
    private Vector<Long> mExpansionFileSizes = new Vector<Long>();

    public RenraTiaExpansionPolicy() {

    }

    /**
     * Prefixes "?" so URLEncodedUtils reads the extras as a query. Repeated names get a counter
     * suffix: a second FILE_URL1 becomes FILE_URL11 and a third FILE_URL12. A URI syntax error
     * returns an empty map.
     */
    private Map<String, String> decodeExtras(String extras) {
        Map<String, String> results = new HashMap<String,String>();
        try {
            URI rawExtras = new URI("?" + extras);
            List<NameValuePair> extraList = URLEncodedUtils.parse(rawExtras, "UTF-8");
            for (NameValuePair item : extraList) {
                String name = item.getName();
                int i = 0;
                while (results.containsKey( name )) {
                    name = item.getName() + ++i;
                }
                results.put(name, item.getValue());
            }
        } catch (URISyntaxException e) {
            Log.w(TAG, "Invalid syntax error while decoding extras data from server.");
        }
        return results;
    }

    /**
     * @see Policy#allowAccess()
     */
    public boolean allowAccess() {
        // Allow access once a licensed response has been processed
        return hasChecked;
    }

    public String getExpansionFileName(int i) {
        // An index past the end returns null; a slot skipped by a higher index also holds null.
        return i < mExpansionFileNames.size() ? mExpansionFileNames.elementAt(i) : null;
    }

    public long getExpansionFileSize(int i) {
        // -1 means the index is past the end of the stored sizes.
        return i < mExpansionFileSizes.size() ? mExpansionFileSizes.elementAt(i).longValue() : -1;
    }

    public String getExpansionURL(int i) {
        return i < mExpansionURLs.size() ? mExpansionURLs.elementAt(i) : null;
    }

    public int getExpansionURLCount() {
        return mExpansionURLs.size();
    }

    /**
     * @see Policy#processServerResponse(int, ResponseData)
     */
    public void processServerResponse(int response, ResponseData rawData) {
        if (response == Policy.LICENSED) {
            Map<String,String> extras = decodeExtras(rawData.extra);
            for (String k : extras.keySet()) {
                if (k.startsWith("FILE_URL")) {
                    // The key suffix is a 1-based index. FILE_URL1 fills slot 0
                    // (MAIN_FILE_URL_INDEX) and FILE_URL2 fills slot 1. A suffix that is not a
                    // number makes parseInt throw out of this method.
                    setExpansionURL(Integer.parseInt(k.substring(8)) - 1, extras.get(k));
                } else if (k.startsWith("FILE_NAME")) {
                    setExpansionFileName(Integer.parseInt(k.substring(9)) - 1,extras.get(k));
                } else if (k.startsWith("FILE_SIZE")) {
                    setExpansionFileSize(Integer.parseInt(k.substring(9)) - 1,Long.parseLong(extras.get(k)));
                }
            }
            // Set only after every extra was stored, so a parse failure above leaves access
            // denied.
            hasChecked = true;
        }
    }

    public void resetPolicy() {
        hasChecked = false;
    }

    public void setExpansionFileName(int fileIndex, String fileURL) {
        // setSize pads with nulls, so keys can arrive in any HashMap order. Setting index 2 on an
        // empty vector grows it to size 3, with slots 0 and 1 null.
        if (fileIndex >= mExpansionFileNames.size()) {
            mExpansionFileNames.setSize(fileIndex+1);
        }
        mExpansionFileNames.set(fileIndex, fileURL);
    }

    public void setExpansionFileSize(int fileIndex, long fileSize) {
        if (fileIndex >= mExpansionFileSizes.size()) {
            mExpansionFileSizes.setSize(fileIndex+1);
        }
        mExpansionFileSizes.set(fileIndex, fileSize);
    }

    public void setExpansionURL(int fileIndex, String fileURL) {
        if (fileIndex >= mExpansionURLs.size()) {
            mExpansionURLs.setSize(fileIndex+1);
        }
        mExpansionURLs.set(fileIndex, fileURL);
    }

}
