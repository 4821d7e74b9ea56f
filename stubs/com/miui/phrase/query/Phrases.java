// Stand-in for the phrase app's query library, which no registry serves: written from its callers.
package com.miui.phrase.query;

import android.content.Intent;
import android.net.Uri;

/**
 * The phrase app's contract: where its phrases are read and which screens edit them.
 */
public class Phrases {
    public static final String PACKAGE_NAME = "com.miui.phrase";
    public static final Uri CONTENT_URI = Uri.parse("content://" + PACKAGE_NAME + "/phrases");
    public static final String COLUMN_PHRASE = "phrase";

    public static class Utils {

        /**
         * Opens the phrase app's screen for a new phrase.
         */
        public static Intent getAddPhraseIntent() {
            return new Intent(PACKAGE_NAME + ".action.ADD_PHRASE").setPackage(PACKAGE_NAME);
        }

        /**
         * Opens the phrase app's list of phrases for editing.
         */
        public static Intent getPhraseEditIntent() {
            return new Intent(PACKAGE_NAME + ".action.EDIT_PHRASES").setPackage(PACKAGE_NAME);
        }
    }
}
