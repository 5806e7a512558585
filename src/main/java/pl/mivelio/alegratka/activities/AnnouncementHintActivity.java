/*
 * Shows a transparent one-time hint overlay. A tap anywhere on the container or a back press
 * records in the shared user data that the hint was seen, then closes the overlay.
 */
package pl.mivelio.alegratka.activities;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import pl.mivelio.alegratka.data.SharedUserData;
import pl.renmenix.alegratka.R;

public class AnnouncementHintActivity extends Activity {

    LinearLayout container = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hint_trasparent);
        setupViews();
    }

    @Override
    public void onBackPressed() {
        // The superclass is not called; the flag is saved first and then finish closes the
        // overlay, the same path the container tap takes.
        SharedUserData.getInstance(this).saveIsFirstAnnouncementOpen(false);
        finish();
    }

    private void setupViews() {

        container = (LinearLayout) findViewById(R.id.act_hint__container);
        container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SharedUserData.getInstance(getBaseContext()).saveIsFirstAnnouncementOpen(false);
                finish();
            }
        });
    }
}
