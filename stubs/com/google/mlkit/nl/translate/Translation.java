// Stand-in for ML Kit's translation entry point (the ML Kit translation library is not served).
package com.google.mlkit.nl.translate;

public class Translation {
    public static Translator getClient(TranslatorOptions options) {
        return new Translator(options);
    }
}
