// Stand-in for the phrase app's query library, which no registry serves: written from its callers.
package com.miui.phrase.query;

import java.util.ArrayList;

/**
 * Receives the user's phrases on the main thread once a QueryPhraseTask has read them.
 */
public interface QueryPhraseListener {
    void onPostExecute(ArrayList<String> phraseNames);
}
