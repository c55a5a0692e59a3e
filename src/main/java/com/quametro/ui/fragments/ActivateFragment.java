/*
 * Collects a four-character activation code in four single-character fields and paces the resend
 * and call-back buttons with a countdown. Each field's TextWatcher moves focus forward on one
 * character and clears the later fields otherwise. A character in the last field fires the
 * external activate listener, as does tapping the activate button. Resend and call-back clicks
 * start a CountDownTask that disables both buttons and shows the seconds left on the activate
 * button. The countdown stops when the fragment is stopped, hidden or detached, and restarts when
 * it is shown, or on start if it was running at stop.
 */
package com.quametro.ui.fragments;

import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.quametro.R;
import com.quametro.authenticator.AuthenticatorActivity;
import com.quametro.authenticator.AuthenticatorEmailActivity;
import com.quametro.ui.UiUtils;
import com.quametro.util.ButtonAwesome;

import java.lang.ref.WeakReference;

public class ActivateFragment extends Fragment {
    public ButtonAwesome buttonResendSms, buttonCallMeBack;
    public ButtonAwesome buttonActivate;
    public EditText editPin1, editPin2, editPin3, editPin4;
    public TextView textviewHint;

    public View progress;
    /**
     * Holds at most one running countdown; cancelTasks and onDetach null it so that a new one can
     * start.
     */
    public CountDownTask task;
    /**
     * Set in onStop when a countdown was still running, so onStart can launch a fresh one.
     */
    private boolean countDownStopped = false;
    public View.OnClickListener externalActivateListener = null;
    public View.OnClickListener externalCallMeBackListener = null;

    /**
     * Concatenates the four fields in order; empty fields add nothing, so the result can be
     * shorter than four characters.
     */
    public String getActivationCode() {
        return editPin1.getText().toString() + editPin2.getText().toString() + editPin3.getText().toString() + editPin4.getText().toString();
    }

    /**
     * cancel(false) does not interrupt the sleeping background thread, so the loop sees the flag
     * on its next pass, about a second later at most.
     */
    public final void cancelTasks() {
        if (task != null && !task.isCancelled()) {
            task.cancel(false);
            task = null;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.activate_fragment, container, false);
        editPin1 = (EditText) v.findViewById(R.id.editPin1);
        editPin1.addTextChangedListener(textWatcher1);
        editPin2 = (EditText) v.findViewById(R.id.editPin2);
        editPin2.addTextChangedListener(textWatcher2);
        editPin3 = (EditText) v.findViewById(R.id.editPin3);
        editPin3.addTextChangedListener(textWatcher3);
        editPin4 = (EditText) v.findViewById(R.id.editPin4);
        editPin4.addTextChangedListener(textWatcher4);
        buttonActivate = v.findViewById(R.id.button_activate);
        buttonActivate.setOnClickListener(v1 -> {
            UiUtils.hideOnScreenKeyboard(getActivity(), editPin4);
            if (externalActivateListener != null) {
                externalActivateListener.onClick(v1);
            }
        });
        progress = v.findViewById(R.id.progress);
        buttonResendSms = v.findViewById(android.R.id.button1);
        buttonResendSms.setOnClickListener(v12 -> {
            // The resend request goes to the host activity: AuthenticatorActivity when the class
            // matches exactly, otherwise AuthenticatorEmailActivity. The host must be one of these
            // two.
            if (getActivity().getClass().equals(AuthenticatorActivity.class)) {
                ((AuthenticatorActivity) getActivity()).sendConfirmationCodeAgain();
            } else {
                AuthenticatorEmailActivity authActivity = (AuthenticatorEmailActivity) getActivity();
                if (authActivity != null) {
                    authActivity.sendConfirmationCodeAgain();
                }
            }
            // The countdown starts right after the request, so both buttons stay disabled until it
            // runs out.
            initiateCountDown();
        });
        buttonCallMeBack = v.findViewById(android.R.id.button2);
        buttonCallMeBack.setOnClickListener(v13 -> {
            if (externalCallMeBackListener != null) {
                externalCallMeBackListener.onClick(v13);
            }
            initiateCountDown();
        });
        textviewHint = v.findViewById(R.id.textview_hint);
        return v;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // cancel(true) interrupts the sleep. doInBackground swallows the InterruptedException and
        // exits because isCancelled is now true.
        if (task != null) {
            task.cancel(true);
            task = null;
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (hidden) {
            cancelTasks();
        } else {
            // Showing the fragment again restarts the countdown from the full count, focuses the
            // first field and opens the keyboard.
            initiateCountDown();
            editPin1.requestFocus();
            UiUtils.showOnScreenKeyboard(getActivity(), editPin1);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        if (countDownStopped) {
            countDownStopped = false;
            initiateCountDown();
        }
    }

    @Override
    public void onStop() {
        // This must be read before cancelTasks, which nulls task. The status check leaves out a
        // countdown that has already finished.
        countDownStopped = task != null && !task.isCancelled() && task.getStatus() != AsyncTask.Status.FINISHED;
        cancelTasks();
        super.onStop();
    }

    public void setActivationCode(String code) {
        if (TextUtils.isEmpty(code)) {
            return;
        }
        // Codes under four characters are ignored. The fourth field takes the rest, so "12345"
        // fills 1, 2, 3 and "45". Each setText fires that field's watcher: "1234" ends with one
        // character in the last field and triggers activation, while "45" leaves the button
        // disabled.
        if (code.length() <= 3) {
            return;
        }

        editPin1.setText(code.substring(0, 1));
        editPin2.setText(code.substring(1, 2));
        editPin3.setText(code.substring(2, 3));
        editPin4.setText(code.substring(3));

        editPin4.requestFocus();
    }

    /**
     * Covers only resend and call-back; the activate button's state comes from the watchers and
     * showActivateButton.
     */
    public final void setButtonsEnabled(boolean enabled) {
        buttonResendSms.setEnabled(enabled);
        buttonCallMeBack.setEnabled(enabled);
    }

    /**
     * Email mode shows the hint, relabels resend for email and hides the call-back button; SMS
     * mode reverses all three.
     */
    public void setEmailMode(boolean emailMode) {
        if (emailMode) {
            textviewHint.setVisibility(View.VISIBLE);
            buttonResendSms.setText(R.string.string_resend_email);
            buttonCallMeBack.setVisibility(View.GONE);
        } else {
            textviewHint.setVisibility(View.GONE);
            buttonResendSms.setText(R.string.string_resend_sms);
            buttonCallMeBack.setVisibility(View.VISIBLE);
        }
    }

    public void setOnActivateClickListener(View.OnClickListener listener) {
        externalActivateListener = listener;
    }

    public void setOnCallMeBackClickListener(View.OnClickListener listener) {
        externalCallMeBackListener = listener;
    }

    public void setOnResendSmsClickListener(View.OnClickListener listener) {
    }

    public void showActivateButton(boolean show) {
        buttonActivate.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /**
     * Showing progress also hides the activate button, but hiding progress leaves the button
     * hidden until showActivateButton(true).
     */
    public void showProgress(boolean show) {
        progress.setVisibility(show ? View.VISIBLE : View.GONE);
        if (show) {
            showActivateButton(!show);
        }
    }

    /**
     * Any edit disables activation. One character moves focus on to the second field. Any other
     * length, such as an empty field, empties all later fields so the code is re-entered in order.
     */
    public TextWatcher textWatcher1 = new TextWatcher() {
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        public void afterTextChanged(Editable s) {
            buttonActivate.setEnabled(false);
            if (s.length() == 1) {
                editPin2.setFocusableInTouchMode(true);
                editPin2.setFocusable(true);
                editPin2.requestFocus();
            } else {
                editPin2.setText("");
                editPin3.setText("");
                editPin4.setText("");
            }
        }
    };
    /**
     * Same pattern for the second field: one character moves to the third, anything else clears
     * the third and fourth.
     */
    public TextWatcher textWatcher2 = new TextWatcher() {
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        public void afterTextChanged(Editable s) {
            buttonActivate.setEnabled(false);
            if (s.length() == 1) {
                editPin3.setFocusableInTouchMode(true);
                editPin3.setFocusable(true);
                editPin3.requestFocus();
            } else {
                editPin3.setText("");
                editPin4.setText("");
            }
        }
    };
    /**
     * The third field moves focus to the fourth on one character and clears it otherwise.
     */
    public TextWatcher textWatcher3 = new TextWatcher() {
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        public void afterTextChanged(Editable s) {
            buttonActivate.setEnabled(false);
            if (s.length() == 1) {
                editPin4.setFocusableInTouchMode(true);
                editPin4.setFocusable(true);
                editPin4.requestFocus();
            } else {
                editPin4.setText("");
            }
        }
    };
    /**
     * The last field decides activation. Exactly one character enables the button, hides the
     * keyboard and fires the external activate listener with the activate button as the view, with
     * no tap needed.
     */
    public TextWatcher textWatcher4 = new TextWatcher() {
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        public void afterTextChanged(Editable s) {
            if (s.length() == 1) {
                buttonActivate.setEnabled(true);
                UiUtils.hideOnScreenKeyboard(getActivity(), editPin4);
                if (externalActivateListener != null) {
                    externalActivateListener.onClick(buttonActivate);
                }
            } else {
                buttonActivate.setEnabled(false);
            }
        }
    };

    /**
     * Replaces any running countdown with a new 20-second one. The thread-pool executor keeps it
     * from waiting behind other AsyncTasks on the default serial executor.
     */
    public void initiateCountDown() {
        cancelTasks();
        setButtonsEnabled(false);
        task = new CountDownTask(this);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, 20);
    }

    public static class CountDownTask extends AsyncTask<Integer, Integer, Void> {


        /**
         * A weak reference, so a countdown that outlives the fragment does not keep it in memory;
         * each callback returns early once the fragment is gone.
         */
        public WeakReference<ActivateFragment> activityReference;

        // only retain a weak reference to the fragment
        public CountDownTask(ActivateFragment context) {
            activityReference = new WeakReference<>(context);
        }

        @Override
        public void onPreExecute() {
            ActivateFragment activity = activityReference.get();
            if (activity == null) {
                return;
            }
            activity.buttonActivate.setText(R.string.string_verify);
            activity.setButtonsEnabled(false);
        }

        @Override
        public Void doInBackground(Integer... params) {
            // Each pass decrements before publishing, so a start of 20 sends 19, 18, … 0, -1, one
            // second apart, and 0 re-enables the buttons about 19 seconds in. A cancel sets i to
            // -1 and leaves the loop without sleeping.
            int i = params[0];
            boolean carryOn = true;
            while (carryOn && i >= 0) {
                if (isCancelled()) {
                    carryOn = false;
                    i = -1;
                } else {
                    i--;
                }
                publishProgress(i);
                if (!isCancelled()) {
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        // we'll let this one go..
                    }
                }
            }
            return null;
        }

        @Override
        public void onProgressUpdate(Integer... values) {
            ActivateFragment activity = activityReference.get();
            if (activity == null) {
                return;
            }
            // getResources needs an attached fragment, so updates that arrive after detaching are
            // dropped.
            if (!activity.isAdded()) {
                // fragment not attached to an activity
                return;
            }

            // A positive value shows string_retry with the seconds left and string_sec in
            // parentheses. Zero or below restores the verify label and enables resend and
            // call-back.
            if (values[0] > 0) {
                String title = activity.getResources().getString(R.string.string_retry) + " (" + values[0] + " " + activity.getResources().getString(R.string.string_sec) + ")";
                activity.buttonActivate.setText(title);
            } else {
                activity.buttonActivate.setText(R.string.string_verify);
                activity.setButtonsEnabled(true);
            }
        }
    }
}
