/*
 * Implements SmartAction around an existing view, reading feature flags from a JSON configuration
 * string that is parsed once when the object is built.
 */
package miuix.floatingtoolbar;

import android.view.View;

import miuix.smartaction.SmartAction;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class CommonSmartActionView implements SmartAction {
    private View mView;
    private final String mFeatureConfig;
    /**
     * Stays null when the configuration string is not valid JSON, in which case every feature is
     * reported as unsupported.
     */
    private JSONObject mJsonObject = null;

    public CommonSmartActionView(View view, String featureConfig) {
        mView = view;
        mFeatureConfig = featureConfig;
        try {
            mJsonObject = new JSONObject(mFeatureConfig);
        } catch (JSONException e) {
            e.printStackTrace();
            mJsonObject = null;
        }
    }

    @Override
    public View getView() {
        return mView;
    }

    @Override
    public boolean isFocused() {
        return mView.isFocused();
    }

    @Override
    public boolean isSupportFeature(String featureName) {
        if (mJsonObject != null && mJsonObject.has(featureName)) {
            // A feature counts as supported only when its key is present and its value reads as a
            // positive int, e.g. {"copy":1} gives true, while {"copy":0} or a non-numeric value
            // gives false because optInt falls back to 0.
            return mJsonObject.optInt(featureName) > 0;
        } else {
            return false;
        }
    }

    @Override
    public Object getObjectForClassify() {
        return null;
    }
}
