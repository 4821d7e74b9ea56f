/*
 * Test doubles for the text-action tests. EditTextSmartAction answers a SmartAction's selection,
 * insertion and word-selection requests straight from an EditText and its current selection.
 * RecordingMode counts finish and dismiss calls for the tests to assert on. The callbacks the
 * tests never look at are left as no-ops.
 */
package miuix.textaction;

import android.text.Editable;
import android.text.Selection;
import android.text.method.PasswordTransformationMethod;
import android.widget.EditText;

import miuix.floatingtoolbar.CommonSmartActionView;

/**
 * What a caller of the text actions hands in: its SmartAction over an EditText and its mode.
 */
final class TestHosts {

    static final class EditTextSmartAction extends CommonSmartActionView {
        private final EditText mEditText;

        EditTextSmartAction(EditText editText, String featureConfig) {
            super(editText, featureConfig);
            mEditText = editText;
        }

        @Override
        public String getSelectData() {
            Editable text = mEditText.getText();
            // Returns the selected characters; with a bare caret, start equals end and this is
            // empty.
            return text.subSequence(mEditText.getSelectionStart(), mEditText.getSelectionEnd()).toString();
        }

        @Override
        public String getContextData() {
            return mEditText.getText().toString();
        }

        @Override
        public void insertContentToView(String text) {
            // Replaces the selection; with a bare caret this is a plain insertion at the caret.
            mEditText.getText().replace(mEditText.getSelectionStart(), mEditText.getSelectionEnd(), text);
        }

        @Override
        public boolean selectAllText() {
            mEditText.selectAll();
            return true;
        }

        @Override
        public boolean isPasswordInputType() {
            // A field counts as a password field only when its transformation is
            // PasswordTransformationMethod.
            return mEditText.getTransformationMethod() instanceof PasswordTransformationMethod;
        }

        @Override
        public boolean selectCurrentWord() {
            Editable text = mEditText.getText();
            // Only the selection start is used, so an existing range collapses to the word around
            // its start.
            int start = mEditText.getSelectionStart();
            int end = start;
            while (start > 0 && Character.isLetterOrDigit(text.charAt(start - 1))) {
                start--;
            }
            while (end < text.length() && Character.isLetterOrDigit(text.charAt(end))) {
                end++;
            }
            Selection.setSelection(text, start, end);
            // Example: "hello brave world" with the caret at 14 widens to 12..17, "world". Returns
            // false only when no letter or digit surrounds the caret.
            return start < end;
        }

        @Override
        public void isSmartAction() {
        }

        @Override
        public void update() {
        }

        @Override
        public void clearState() {
        }
    }

    static final class RecordingMode implements TextActionMode {
        /**
         * Incremented on each dismiss call, for the tests to assert how often the mode was
         * dismissed.
         */
        int mDismissed;
        int mFinished;

        @Override
        public void finish() {
            mFinished++;
        }

        @Override
        public void dismiss() {
            mDismissed++;
        }
    }
}
