/*
 * Shows one image full screen, loaded from the "imageAddress" extra of the launching intent.
 * onCreate sets up the toolbar, gets the shared image loader with fade options, then wires the
 * image view and starts loading into it. Tapping the image closes the activity.
 */
package pl.mivelio.alegratka.activities;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import pl.mivelio.alegratka.activities.base.BaseFragmentActivity;
import pl.mivelio.alegratka.utils.ImageLoaderHelper;
import pl.renmenix.alegratka.R;

public class DisplayImageActivity extends BaseFragmentActivity {

    private ImageView image;
    private ImageLoader imageLoader = null;
    private DisplayImageOptions options = null;
    private String photoAddress = null; 
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_fullscreen);
        
        // getExtras is used directly, so the activity expects to be started with an extras bundle.
        photoAddress = getIntent().getExtras().getString("imageAddress");
        
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.act_display_image);
        getSupportActionBar().setIcon(R.drawable.ic_appbar_logo);
        // The second setIcon call replaces the icon set on the line above.
        getSupportActionBar().setIcon(R.drawable.ic_action_gallery);
        
        // The application context is passed so the loader is not tied to this activity.
        imageLoader = ImageLoaderHelper.getImageLoaderInstance(getApplicationContext());
        options = ImageLoaderHelper.getDisplayImageOptionsFade();
        
        setupViews();
        displayImage();
    }
    
    private void setupViews(){
        image = (ImageView) findViewById(R.id.activity_image_fullscreen__image);
        
        image.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View view) {
                // Any tap on the image returns to the previous screen.
                finish();
            }
        });
    }
    
    private void displayImage(){
        imageLoader.displayImage(photoAddress, image, options);
    }

	@Override
	protected void setupActivityDisplayOptions() {}

}
