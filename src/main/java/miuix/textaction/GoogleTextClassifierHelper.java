/*
 * Maps a text assist menu item to a GoogleTextAssistAction code by comparing its title with
 * localized strings from this module's resources.
 */
package miuix.textaction;

import android.content.Context;
import android.view.MenuItem;

public class GoogleTextClassifierHelper {

    public static int checkTextAssistCategory(Context context, MenuItem textAssist) {
        if (textAssist != null) {
            CharSequence textAssistTitle = textAssist.getTitle();
            String googleOpen = context.getString(R.string.google_open);
            String googleCall = context.getString(R.string.google_call);
            String googleEmail = context.getString(R.string.google_email);
            String googleMap = context.getString(R.string.google_map);
            String googleTranslate = context.getString(R.string.google_translate);
            String googleCheck = context.getString(R.string.google_check);
            String googleTrack = context.getString(R.string.google_track);
            // Checks run in a fixed order and the first exact content match wins; a title equal to
            // the google_call string returns PHONE_NUMBER (3). A null item, or a title matching
            // none of the seven strings, gives NONE.
            if (googleTranslate.contentEquals(textAssistTitle)) {
                return GoogleTextAssistAction.TRANSLATE;
            }
            if (googleOpen.contentEquals(textAssistTitle)) {
                return GoogleTextAssistAction.WEB_URL;
            }
            if (googleCall.contentEquals(textAssistTitle)) {
                return GoogleTextAssistAction.PHONE_NUMBER;
            }
            if (googleEmail.contentEquals(textAssistTitle)) {
                return GoogleTextAssistAction.EMAIL;
            }
            if (googleMap.contentEquals(textAssistTitle)) {
                return GoogleTextAssistAction.MAP;
            }
            if (googleCheck.contentEquals(textAssistTitle)) {
                return GoogleTextAssistAction.CHECK;
            }
            if (googleTrack.contentEquals(textAssistTitle)) {
                return GoogleTextAssistAction.TRACK;
            }
        }

        return GoogleTextAssistAction.NONE;
    }
}
