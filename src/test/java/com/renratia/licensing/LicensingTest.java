package com.renratia.licensing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.google.android.vending.licensing.Obfuscator;
import com.google.android.vending.licensing.Policy;
import com.google.android.vending.licensing.ResponseData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LicensingTest {

    /** Keeps values reversed behind the key, as an obfuscator hides them. */
    private static final Obfuscator REVERSING = new Obfuscator() {
        public String obfuscate(String original, String key) {
            return key + ":" + new StringBuilder(original).reverse();
        }

        public String unobfuscate(String obfuscated, String key) {
            if (!obfuscated.startsWith(key + ":")) {
                throw new IllegalStateException("not ours");
            }
            return new StringBuilder(obfuscated.substring(key.length() + 1)).reverse().toString();
        }
    };

    /**
     * Only extra is set; the other fields keep ResponseData's defaults.
     */
    private static ResponseData answer(String extra) {
        ResponseData data = new ResponseData();
        data.extra = extra;
        return data;
    }

    private static RenraTiaPolicy policy() {
        Context context = RuntimeEnvironment.getApplication();
        return new RenraTiaPolicy(context, REVERSING);
    }

    @Test
    public void accessFollowsTheLastAnswerWhichIsKept() {
        RenraTiaPolicy policy = policy();
        assertFalse(policy.allowAccess());
        policy.processServerResponse(Policy.LICENSED, answer(""));
        assertTrue(policy.allowAccess());
        // A new policy built on the same application context sees the stored answer, so the result
        // outlives the object.
        assertTrue(policy().allowAccess());

        policy.processServerResponse(Policy.NOT_LICENSED, answer(""));
        assertFalse(policy.allowAccess());
        assertFalse(policy().allowAccess());
    }

    @Test
    public void accessAfterTwoRetries() {
        RenraTiaPolicy policy = policy();
        policy.processServerResponse(Policy.RETRY, answer(null));
        assertFalse(policy.allowAccess());
        policy.processServerResponse(Policy.RETRY, answer(null));
        // With no earlier LICENSED answer, the first RETRY still refuses and the second allows, so
        // retries are counted across calls.
        assertTrue(policy.allowAccess());
    }

    @Test
    public void expansionFilesComeFromALicensedAnswer() {
        RenraTiaExpansionPolicy policy = new RenraTiaExpansionPolicy();
        // A NOT_LICENSED answer's file fields are not kept, so the main file name stays null.
        policy.processServerResponse(Policy.NOT_LICENSED, answer("FILE_NAME1=main.obb"));
        assertFalse(policy.allowAccess());
        assertNull(policy.getExpansionFileName(RenraTiaExpansionPolicy.MAIN_FILE_URL_INDEX));

        // Extra is a URL-encoded query string whose values are decoded, as the URL check shows.
        // Suffix 1 fills MAIN_FILE_URL_INDEX and suffix 2 fills PATCH_FILE_URL_INDEX, and the
        // sizes are read as the numbers 1024 and 16.
        policy.processServerResponse(Policy.LICENSED, answer(
                "FILE_URL1=http%3A%2F%2F127.0.0.1%2Fmain.obb&FILE_NAME1=main.1.com.zallalio.tocacars.obb&FILE_SIZE1=1024"
                        + "&FILE_URL2=http%3A%2F%2F127.0.0.1%2Fpatch.obb&FILE_NAME2=patch.1.com.zallalio.tocacars.obb&FILE_SIZE2=16"));
        assertTrue(policy.allowAccess());
        assertEquals(2, policy.getExpansionURLCount());
        assertEquals("http://127.0.0.1/main.obb", policy.getExpansionURL(RenraTiaExpansionPolicy.MAIN_FILE_URL_INDEX));
        assertEquals("main.1.com.zallalio.tocacars.obb", policy.getExpansionFileName(RenraTiaExpansionPolicy.MAIN_FILE_URL_INDEX));
        assertEquals(1024, policy.getExpansionFileSize(RenraTiaExpansionPolicy.MAIN_FILE_URL_INDEX));
        assertEquals("patch.1.com.zallalio.tocacars.obb", policy.getExpansionFileName(RenraTiaExpansionPolicy.PATCH_FILE_URL_INDEX));
        assertEquals(16, policy.getExpansionFileSize(RenraTiaExpansionPolicy.PATCH_FILE_URL_INDEX));

        // resetPolicy drops the licensed state, so access is refused again.
        policy.resetPolicy();
        assertFalse(policy.allowAccess());
    }
}
