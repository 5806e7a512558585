package pl.mivelio.alegratka;

import android.content.Intent;
import android.widget.TextView;

import com.selretro.library.views.StaggeredGridView;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.concurrent.Callable;

import pl.mivelio.alegratka.activities.MainTabActivity;
import pl.mivelio.alegratka.activities.OnboardingActivity;
import pl.renmenix.alegratka.R;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class StartTest extends JobTest {

    @Test
    public void onboardingNextOpensTabsAndForYouPage() throws Exception {
        OnboardingActivity onboarding = Robolectric.setupActivity(OnboardingActivity.class);
        onboarding.findViewById(R.id.act_onboarding__next_button).performClick();
        Intent next = shadowOf(onboarding).getNextStartedActivity();
        assertEquals(MainTabActivity.class.getName(), next.getComponent().getClassName());

        final MainTabActivity main = Robolectric.buildActivity(MainTabActivity.class, next).setup().get();
        final StaggeredGridView grid = (StaggeredGridView) main.findViewById(R.id.main_announcements__grid_view);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return shownText(grid).contains("Volkswagen Golf IV");
            }
        });
    }
}
