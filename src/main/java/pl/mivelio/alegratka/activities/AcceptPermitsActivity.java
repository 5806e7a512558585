/*
 * Screen that loads, for the user id passed in the intent, a list of permits and HTML messages,
 * shows one checkbox per permit and sends the user's choices back. onCreate starts the RoboSpice
 * SpiceManager and issues PermitsAndMessagesRequest; PermitsListener fills the messages text and
 * builds the checkboxes, keeping checkBoxArray parallel to permits by index. attemptAccept copies
 * each checkbox state into its permit and blocks sending while any required permit is unchecked;
 * otherwise it sends AcceptPermitsRequest, and AcceptListener confirms and closes the screen after
 * a delay. showProgress from the base activity is called around each request.
 */
package pl.mivelio.alegratka.activities;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.Gravity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.devspark.appmsg.AppMsg;
import com.octo.android.robospice.GsonSpringAndroidSpiceService;
import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;

import java.util.ArrayList;
import java.util.List;

import pl.mivelio.alegratka.activities.base.BaseFragmentActivity;
import pl.mivelio.alegratka.model.Permit;
import pl.mivelio.alegratka.model.PermitsAndMessagesList;
import pl.mivelio.alegratka.model.responses.BasicMessageResponse;
import pl.mivelio.alegratka.requests.AcceptPermitsRequest;
import pl.mivelio.alegratka.requests.PermitsAndMessagesRequest;
import pl.renmenix.alegratka.R;

public class AcceptPermitsActivity extends BaseFragmentActivity {

    /**
     * Started in onCreate and stopped in onDestroy; every request of this screen is executed
     * through it, and results come back to the listeners below.
     */
    private SpiceManager contentManager = new SpiceManager(GsonSpringAndroidSpiceService.class);

    /**
     * Stays 0 when the intent carries no userId extra.
     */
    private int userId = 0;
    private List<Permit> permits = new ArrayList<Permit>();
    /**
     * Entry i is the checkbox for permits.get(i); attemptAccept relies on that pairing.
     */
    private ArrayList<CheckBox> checkBoxArray = new ArrayList<CheckBox>();

    private TextView messagesTextView = null;
    private LinearLayout permitParent = null;
    private View contentLayout = null;
    private View progressLayout = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_accept_permits);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        displayHomeAsUp(true);
        setTitle(getString(R.string.act_accept_permits__title));

        userId = getIntent().getIntExtra("userId", 0);

        contentLayout = findViewById(R.id.act_accept_permits__content);
        progressLayout = findViewById(R.id.act_accept_permits__progress);
        messagesTextView = (TextView) findViewById(R.id.act_accept_permits__messages);
        // Makes links inside the HTML messages respond to taps.
        messagesTextView.setMovementMethod(LinkMovementMethod.getInstance());
        permitParent = (LinearLayout) findViewById(R.id.act_accept_permits__permits_container);
        findViewById(R.id.act_accept_permits__accept_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                attemptAccept();
            }
        });

        // The manager is started before the first execute call below.
        contentManager.start(this);
        showProgress(true);
        contentManager.execute(new PermitsAndMessagesRequest(userId), new PermitsListener());
    }

    @Override
    protected void setupActivityDisplayOptions() {
    }

    @Override
    public void onDestroy() {
        contentManager.shouldStop();
        super.onDestroy();
    }

    @Override
    protected View getContentView() {
        return contentLayout;
    }

    @Override
    protected View getProgressView() {
        return progressLayout;
    }

    /**
     * Loops over all permits rather than stopping at the first problem, so every unchecked
     * required permit gets its own error mark at once.
     */
    private void attemptAccept() {
        boolean cancel = false;

        for (int i = 0; i < permits.size(); i++) {
            Permit p = permits.get(i);
            CheckBox c = checkBoxArray.get(i);
            // Writes the choice into the permit object itself, which is the same list later sent
            // in AcceptPermitsRequest; this happens even when sending is then cancelled.
            p.permit = c.isChecked();
            if (p.getRequired() && !p.permit) {
                c.setError(getString(R.string.act_register__msg__permit_required));
                cancel = true;
            } else {
                c.setError(null);
            }
        }

        if (cancel) {
            AppMsg.makeText(this, R.string.act_register__msg__permit_first_required, AppMsg.STYLE_INFO).show();
        } else {
            showProgress(true);
            contentManager.execute(new AcceptPermitsRequest(permits, userId), new AcceptListener());
        }
    }

    private class PermitsListener implements RequestListener<PermitsAndMessagesList> {

        @Override
        public void onRequestFailure(SpiceException ex) {
            showProgress(false);
            AppMsg.makeText(AcceptPermitsActivity.this, R.string.act_accept_permits__msg__failed, AppMsg.STYLE_ALERT).show();
        }

        @Override
        public void onRequestSuccess(PermitsAndMessagesList result) {
            showProgress(false);
            // Joins the messages with two HTML line breaks and renders the result, so each message
            // appears as a separate paragraph.
            messagesTextView.setText(Html.fromHtml(TextUtils.join("<br/><br/>", result.getMessages())));
            // The permits list is replaced by the server's list, and the checkboxes built next
            // follow its order.
            permits = result.getPermits();
            for (Permit p : permits) {
                CheckBox c = new CheckBox(AcceptPermitsActivity.this);
                // Required permits get " *" appended to their text.
                c.setText(Html.fromHtml(p.getRequired() ? p.content + " *" : p.content));
                c.setButtonDrawable(R.drawable.btn_check_holo_light);
                c.setTextColor(Color.BLACK);
                c.setGravity(Gravity.TOP);
                c.setMovementMethod(LinkMovementMethod.getInstance());
                // Each box starts in the state the server sent for that permit.
                c.setChecked(p.checked);
                checkBoxArray.add(c);
                permitParent.addView(c);
            }
        }
    }

    private class AcceptListener implements RequestListener<BasicMessageResponse> {

        @Override
        public void onRequestFailure(SpiceException ex) {
            showProgress(false);
            AppMsg.makeText(AcceptPermitsActivity.this, R.string.act_accept_permits__msg__failed, AppMsg.STYLE_ALERT).show();
        }

        @Override
        public void onRequestSuccess(BasicMessageResponse response) {
            AppMsg.makeText(AcceptPermitsActivity.this, R.string.act_accept_permits__msg__accepted, AppMsg.STYLE_INFO).show();
            // Leaves the confirmation on screen for 3000 ms before the activity closes; the
            // progress view is not hidden on this path.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    finish();
                }
            }, 3000);
        }
    }
}
