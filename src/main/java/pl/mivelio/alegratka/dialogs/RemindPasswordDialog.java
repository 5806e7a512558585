/*
 * Dialog that asks for an email address and sends a password-reminder request through RoboSpice.
 * Confirming checks only a minimum length, then shows a progress bar and runs the request. A
 * failure puts an error on the email field, and a success shows a message and removes the
 * fragment. The ft field holds the fragment itself and is cleared after removal, so cancel and the
 * success callback remove it at most once.
 */
package pl.mivelio.alegratka.dialogs;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.devspark.appmsg.AppMsg;
import com.octo.android.robospice.GsonSpringAndroidSpiceService;
import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.exception.NoNetworkException;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;

import pl.mivelio.alegratka.model.responses.BasicMessageResponse;
import pl.mivelio.alegratka.requests.RemindPasswordRequest;
import pl.renmenix.alegratka.R;

public class RemindPasswordDialog extends DialogFragment {
    private Button ok = null;
    private Button cancel = null;
    /**
     * Self-reference used for removal; null means the fragment has already been removed.
     */
    private DialogFragment ft = null;
    /**
     * Started in onCreate with the application context and stopped in onDestroy.
     */
    private SpiceManager contentManager = new SpiceManager(GsonSpringAndroidSpiceService.class);
    private EditText emailEditText = null;
    private LinearLayout dialogContainer = null;
    private ProgressBar progressBar = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_remind_password, null);

        progressBar = (ProgressBar) view.findViewById(R.id.dialog_remind_password__progress_bar);
        dialogContainer = (LinearLayout) view.findViewById(R.id.dialog_remind_password__container);
        emailEditText = (EditText) view.findViewById(R.id.dialog_remind_password__email_edit_text);
        ok = (Button) view.findViewById(R.id.confirm);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clears any earlier error before validating again.
                emailEditText.setError(null);
                // The only check is length; anything shorter than 5 characters is rejected without
                // a request.
                if (emailEditText.getText().toString().length() < 5) {
                    emailEditText.setError(getString(R.string.dialog_remind_password__invalid_email));
                } else {
                    showProgress(true);
                    contentManager.execute(
                            new RemindPasswordRequest(emailEditText.getText().toString()),
                            new RemindPasswordListener());
                }
            }
        });
        cancel = (Button) view.findViewById(R.id.cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Skips removal if success or an earlier cancel already removed the fragment.
                if (ft != null) {
                    getActivity().getSupportFragmentManager().beginTransaction().remove(ft)
                            .commit();
                    ft = null;
                }
            }
        });

        getDialog().setTitle(getResources()
                .getString(R.string.dialog_remind_password__title));

        return view;
    }

    public void showProgress(boolean show) {
        // The progress bar and the form swap places, so only one is shown at a time.
        progressBar.setVisibility(show ? View.VISIBLE : View.GONE);
        dialogContainer.setVisibility(show ? View.GONE : View.VISIBLE);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining the instance keeps this fragment and its manager across configuration changes
        // while a request may still be running.
        setRetainInstance(true);
        contentManager.start(getActivity().getApplicationContext());
        ft = this;
    }

    @Override
    public void onDestroy() {
        contentManager.shouldStop();
        super.onDestroy();
    }

    private class RemindPasswordListener implements RequestListener<BasicMessageResponse> {
        @Override
        public void onRequestFailure(SpiceException ex) {
            showProgress(false);
            // A generic error is set first, and a missing network connection replaces it with a
            // more specific message.
            emailEditText.setError(getString(R.string.dialog_remind_password__invalid_email));
            if (ex instanceof NoNetworkException) {
                emailEditText
                        .setError(getString(R.string.dialog_remind_password__no_internet));
            }
        }

        @Override
        public void onRequestSuccess(BasicMessageResponse response) {
            showProgress(false);
            // Only the first successful response after the dialog opens shows the message and
            // removes the fragment.
            if (ft != null) {
                AppMsg.makeText(
                        getActivity(),
                        getResources().getString(
                                R.string.dialog_remind_password__email_sent), AppMsg.STYLE_INFO)
                        .show();
                getActivity().getSupportFragmentManager().beginTransaction().remove(ft).commit();
                ft = null;
            }
        }
    }

}
