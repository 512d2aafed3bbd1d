package com.google.android.vending.licensing;

/** Replacement for the licensing library's obfuscator interface (see Policy). */
public interface Obfuscator {
    String obfuscate(String original, String key);

    /** Throws an unchecked exception when the value was not made by obfuscate for this key. */
    String unobfuscate(String obfuscated, String key);
}
