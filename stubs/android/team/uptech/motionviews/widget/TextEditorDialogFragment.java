// Small working replacement for the motion-views library's TextEditorDialogFragment (not served by the registry), written from the app's callers: edits a text and tells the activity (an OnTextLayerCallback) each change.
package team.uptech.motionviews.widget;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

public class TextEditorDialogFragment extends DialogFragment {

    public interface OnTextLayerCallback {
        void textChanged(String text);
    }

    private static final String ARG_TEXT = "editor_text_arg";

    private OnTextLayerCallback callback;

    public static TextEditorDialogFragment getInstance(String textValue) {
        TextEditorDialogFragment fragment = new TextEditorDialogFragment();
        Bundle args = new Bundle();
        args.putString(ARG_TEXT, textValue);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity instanceof OnTextLayerCallback) {
            callback = (OnTextLayerCallback) activity;
        }
    }

    @Override
    public void onDetach() {
        callback = null;
        super.onDetach();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        EditText editText = new EditText(getActivity());
        String text = getArguments().getString(ARG_TEXT);
        if (text != null) {
            editText.setText(text);
            editText.setSelection(text.length());
        }
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (callback != null) {
                    callback.textChanged(s.toString());
                }
            }
        });
        return new AlertDialog.Builder(getActivity())
                .setView(editText)
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
