/*
 * Reports whether a menu id is one of the five item ids this library adds to menus.
 */
package miuix.textaction;

public class MiuixMenusHelper {

    public static boolean isMiuixAddedMenu(int menuId) {
        if (menuId == R.id.classify
                || menuId == R.id.frequent_phrases
                || menuId == R.id.translate
                || menuId == R.id.ai_recognition
                || menuId == R.id.query) {
            return true;
        }
        return false;
    }
}
