/*
 * Integer codes for text assist categories; NONE means no category matched.
 */
package miuix.textaction;

public interface GoogleTextAssistAction {

    int NONE = 0;
    int WEB_URL = 1;
    int EMAIL = 2;
    int PHONE_NUMBER = 3;
    int MAP = 4;
    int TRANSLATE = 5;
    int CHECK = 6;
    int TRACK = 7;
}
