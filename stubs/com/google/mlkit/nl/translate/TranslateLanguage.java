// Stand-in for ML Kit's translation language list (the ML Kit translation library is not served).
package com.google.mlkit.nl.translate;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class TranslateLanguage {
    /** ISO 639-1 codes of the languages the stand-in translation server is asked for. */
    private static final List<String> LANGUAGES = Collections.unmodifiableList(Arrays.asList(
            "ar", "bg", "ca", "cs", "da", "de", "el", "en", "es", "et", "fa", "fi", "fr", "ga",
            "he", "hi", "hr", "hu", "id", "it", "ja", "ko", "lt", "lv", "nl", "no", "pl", "pt",
            "ro", "ru", "sk", "sl", "sv", "th", "tr", "uk", "vi", "zh"));

    public static List<String> getAllLanguages() {
        return LANGUAGES;
    }

    /** The code for a BCP-47 tag ("pt-BR" gives "pt"), or null when it is not offered. */
    public static String fromLanguageTag(String tag) {
        if (tag == null) return null;
        String code = tag.split("[-_]")[0].toLowerCase();
        return LANGUAGES.contains(code) ? code : null;
    }
}
