package com.google.android.vending.licensing;

/** Replacement for the licensing library's parsed server answer (see Policy). */
public class ResponseData {
    /** The answer's extras, url-encoded: "FILE_URL1=...&FILE_NAME1=...". */
    public String extra;
}
