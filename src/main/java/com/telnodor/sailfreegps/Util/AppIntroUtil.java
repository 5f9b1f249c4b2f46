/*
 * Shows an AppIntro slide deck whose slides come from string-array resources chosen by a fragment
 * ID. showIntro sets the skip-intro preference to true and launches this activity in a new task,
 * passing the ID and a dismiss flag. onCreate reads those extras and builds the slides. Done or
 * Skip sets the preference back to false and finishes. Exceptions thrown during launch and setup
 * are caught and ignored, so a failure shows nothing to the user.
 */
package com.telnodor.sailfreegps.Util;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.github.appintro.AppIntro;
import com.github.appintro.AppIntroFragment;
import com.github.appintro.model.SliderPage;

import app.model.AppSettings;
import app.model.NavigationManager;

public class AppIntroUtil extends AppIntro {
    private AppSettings preferences;

    public static void showIntro(Context context, String fragmentID){
        AppSettings preferences = AppSettings.getInstance(context);
        try{
            preferences.setSkipAppIntro(true);
            Intent intent = new Intent(context, AppIntroUtil.class);
            // FLAG_ACTIVITY_NEW_TASK lets startActivity work when context is not an activity, such
            // as an application context.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("FRAGMENT_ID", fragmentID);
            intent.putExtra("ALLOW_DISMISS", true);
            context.startActivity(intent);
        }
        catch (Exception e){

        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        NavigationManager appState = NavigationManager.getInstance(getApplicationContext());

        try {
            super.onCreate(savedInstanceState);

            String fragmentID = getIntent().getStringExtra("FRAGMENT_ID");
            // The extra defaults to false when absent; showIntro always sends true.
            boolean allowDismiss = getIntent().getBooleanExtra("ALLOW_DISMISS", false);
            preferences = AppSettings.getInstance(this);


            addSlides(fragmentID, allowDismiss);
        } catch (Exception e) {
        }
    }


    @Override
    public void onDonePressed(Fragment currentFragment) {
        super.onDonePressed(currentFragment);
        preferences.setSkipAppIntro(false);
        finish();
    }

    @Override
    public void onSkipPressed(Fragment currentFragment) {
        super.onSkipPressed(currentFragment);
        preferences.setSkipAppIntro(false);
        finish();
    }


    @Override
    public void onSlideChanged(@Nullable Fragment oldFragment, @Nullable Fragment newFragment) {
        super.onSlideChanged(oldFragment, newFragment);
    }

    public void addSlides(String fragmentID, boolean allowDismiss){
        // For fragmentID "map", the resources looked up are the arrays intro_title_map,
        // intro_desc_map and intro_img_map.
        String title = "intro_title_" + fragmentID;
        String description = "intro_desc_" + fragmentID;
        String image = "intro_img_" + fragmentID;

        int titleInt = getResources().getIdentifier(title, "array", getPackageName());
        int descInt = getResources().getIdentifier(description, "array", getPackageName());
        int imageInt = getResources().getIdentifier(image, "array", getPackageName());

        // getIdentifier returns 0 when no resource matches, so slides and colors are applied only
        // if all three arrays exist; otherwise the deck gets no slides.
        if(titleInt != 0 && descInt != 0 && imageInt != 0){
            String[] titleArray = getResources().getStringArray(titleInt);
            String[] descriptionArray = getResources().getStringArray(descInt);
            String[] imageArray  = getResources().getStringArray(imageInt);

            // One SliderPage is reused, and every field is overwritten on each pass before the
            // page is handed to newInstance.
            SliderPage sliderPage = new SliderPage();

            // The title array sets the slide count; the description and image arrays are read at
            // the same index, so each must be at least as long as the title array.
            for(int i = 0; i < titleArray.length; i++){
                sliderPage.setTitle(titleArray[i]);
                sliderPage.setDescription(descriptionArray[i]);
                // Each entry of the image array is a drawable resource name, which is resolved to
                // its ID at runtime.
                sliderPage.setImageDrawable(getResources().getIdentifier(imageArray[i], "drawable", getPackageName()));
                sliderPage.setBackgroundColor(preferences.getBackColor());
                sliderPage.setDescriptionColor(preferences.getInfoColor());
                sliderPage.setTitleColor(preferences.getInfoColor());

                addSlide(AppIntroFragment.newInstance(sliderPage));
            }

            // The bar, separator, done text, skip button and next arrow take their colors from the
            // same theme settings as the slides.
            setBarColor(preferences.getBackColor());
            setSeparatorColor(preferences.getInfoColor());
            setColorDoneText(preferences.getInfoColor());
            setColorSkipButton(preferences.getInfoColor());
            setNextArrowColor(preferences.getInfoColor());
        }
    }
}
