/*
 * Shows the onboarding screen with a hard-coded version label and sends the user on to
 * MainTabActivity when either the close image or the next button is tapped. Both listeners call
 * the same navigation method, so the two controls behave the same way.
 */
package pl.mivelio.alegratka.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import pl.renmenix.alegratka.R;

public class OnboardingActivity extends AppCompatActivity {

    private ImageView closeImageView;
    private Button nextButton;
    private TextView versionTextView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_onboarding);
        setupViews();
    }

    /**
     * Calls finish() after starting the main tab screen, so this screen leaves the back stack and
     * Back does not return to it.
     */
    private void navigateToMainTab() {
        Intent mainTabIntent = new Intent(this, MainTabActivity.class);
        startActivity(mainTabIntent);
        finish();
    }

    private void setupViews() {
        closeImageView = (ImageView)findViewById(R.id.act_onboarding__close_image_view);
        nextButton = (Button)findViewById(R.id.act_onboarding__next_button);
        versionTextView = (TextView)findViewById(R.id.act_onboarding__version_text_view);

        closeImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                navigateToMainTab();
            }
        });

        versionTextView.setText("1.2.8");

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                navigateToMainTab();
            }
        });
    }
}
