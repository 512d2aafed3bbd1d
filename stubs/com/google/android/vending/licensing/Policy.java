package com.google.android.vending.licensing;

/**
 * Replacement for the licensing library's policy interface (the library is not served by a
 * registry). The license checker hands each server answer to processServerResponse and then asks
 * allowAccess.
 */
public interface Policy {
    int LICENSED = 0x0100;
    int NOT_LICENSED = 0x0231;
    int RETRY = 0x0123;

    void processServerResponse(int response, ResponseData rawData);

    boolean allowAccess();
}
