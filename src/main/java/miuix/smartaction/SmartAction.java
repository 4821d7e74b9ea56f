/*
 * Contract for an editable view that hands its selection, context text and focus state to text
 * actions and accepts inserted content; Feature holds the keys passed to isSupportFeature.
 */
package miuix.smartaction;

import android.view.View;

public interface SmartAction {

    String getSelectData();

    String getContextData();

    void insertContentToView(String text);

    boolean selectAllText();

    View getView();

    boolean isFocused();

    boolean isPasswordInputType();

    boolean selectCurrentWord();

    void isSmartAction();

    void update();

    Object getObjectForClassify();

    boolean isSupportFeature(String feature);

    void clearState();

    interface Feature {
        String QUERY = "query";
        String TRANSLATE = "translate";
        String PHRASE = "phrase";
        String SELECT = "select";
    }
}
