/*
 * Acts as a licensing Policy that remembers the last server response code in wrapped shared
 * preferences, so the decision survives restarts. It also counts consecutive RETRY answers in
 * memory. Access is granted for LICENSED. For RETRY, access is granted only once two retries in a
 * row have been seen. Any other code denies access.
 */
package com.renratia.licensing;

import android.content.Context;
import android.util.Log;

import com.google.android.vending.licensing.Obfuscator;
import com.google.android.vending.licensing.Policy;
import com.google.android.vending.licensing.PreferenceObfuscator;
import com.google.android.vending.licensing.ResponseData;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;

public class RenraTiaPolicy implements Policy {

    private static final String TAG = "RenraTiaPolicy";
    private static final String PREFS_FILE = "com.renratia.licensing.RenraTiaPolicy";
    private static final String PREF_LAST_RESPONSE = "lastResponse";
    private static final int MAX_RETRY_COUNT = 2;

    private int mLastResponse;
    private PreferenceObfuscator mPreferences;
    private int mRetryCount = 0;
    
    public RenraTiaPolicy(Context context, Obfuscator obfuscator) {
        mPreferences = new PreferenceObfuscator(context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE), obfuscator);
        // Defaults to RETRY when nothing is stored, so with no answer yet access stays denied
        // until the retry limit is reached.
        String lastResponse = mPreferences.getString(PREF_LAST_RESPONSE, Integer.toString(Policy.RETRY));
        mLastResponse = Integer.parseInt(lastResponse);
    }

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

    public boolean allowAccess() {
        if (mLastResponse == Policy.RETRY) {
            // One RETRY after any other answer leaves the count at 1 and denies access. A second
            // consecutive RETRY makes it 2, and access is allowed.
            return (mRetryCount >= MAX_RETRY_COUNT) ? true : false;
        } else {
            return mLastResponse == Policy.LICENSED;
        }
    }

    public void processServerResponse(int response, ResponseData rawData) {

        // Preferences are written and committed only when the code changes, so repeated identical
        // answers cause no write.
        if (response != mLastResponse) {

            mLastResponse = response;
            mPreferences.putString(PREF_LAST_RESPONSE, Integer.toString(mLastResponse));
            mPreferences.commit();

        }

        if (response == Policy.LICENSED) {
            Log.d(TAG, rawData.extra);
        } 

        // Any answer other than RETRY resets the streak, so only consecutive retries count. The
        // counter is not persisted and starts at 0 on each construction.
        mRetryCount = (response == Policy.RETRY) ? mRetryCount + 1 : 0;

    }

}
