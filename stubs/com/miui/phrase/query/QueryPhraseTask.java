// Stand-in for the phrase app's query library, which no registry serves: written from its callers.
package com.miui.phrase.query;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;

import java.util.ArrayList;

/**
 * Reads the user's phrases from the phrase app's provider off the main thread and hands them to
 * the listener. The listener gets null when the provider cannot be read.
 */
public class QueryPhraseTask extends AsyncTask<Void, Void, ArrayList<String>> {
    private final Context mContext;
    private final QueryPhraseListener mListener;

    public QueryPhraseTask(Context context, QueryPhraseListener listener) {
        mContext = context.getApplicationContext();
        mListener = listener;
    }

    @Override
    protected ArrayList<String> doInBackground(Void... params) {
        try (Cursor cursor = mContext.getContentResolver().query(Phrases.CONTENT_URI,
                new String[] {Phrases.COLUMN_PHRASE}, null, null, null)) {
            if (cursor == null) {
                return null;
            }
            ArrayList<String> phrases = new ArrayList<>();
            int column = cursor.getColumnIndexOrThrow(Phrases.COLUMN_PHRASE);
            while (cursor.moveToNext()) {
                phrases.add(cursor.getString(column));
            }
            return phrases;
        } catch (RuntimeException e) {
            return null;
        }
    }

    @Override
    protected void onPostExecute(ArrayList<String> phrases) {
        mListener.onPostExecute(phrases);
    }
}
