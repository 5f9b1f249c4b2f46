/*
 * Presents the course alarm instructions, loaded from an HTML asset, in a WebView and returns
 * RESULT_OK or RESULT_CANCELED to the starting activity, depending on which button was pressed.
 * onCreate sets the language, connects the buttons, loads the asset, and fills its format
 * placeholders with two colour strings for the colour mode and the alarm delay. It then applies
 * theme styling. If the asset cannot be loaded, the accept button disappears. Immersive mode is
 * reapplied whenever the activity resumes.
 */
package com.telnodor.sailfreegps;

import app.ads.AppUtils;
import app.ads.AssetLoader;
import app.ads.ImmersiveMode;
import app.model.AppSettings;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;

/**
 * ************************************************************************************************
 * Activity to display and confirm activation of Course Alarm
 * ************************************************************************************************
 */
public class CourseActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        AppSettings settings = AppSettings.getInstance(CourseActivity.this);
        // Placed before setContentView, so the layout inflates with the saved language already
        // applied.
        AppUtils.applyLocale(settings.getApplicationLanguage(), this ,false);

        setContentView(R.layout.activity_course);
        WebView courseWebView = (WebView) findViewById(R.id.courseWebView);
        Button cancelButton = (Button) findViewById(R.id.cancelButton);
        Button acceptButton = (Button) findViewById(R.id.acceptButton);
        RelativeLayout mainLayout = (RelativeLayout) findViewById(R.id.mainLayout);

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent resultIntent = new Intent();
                // No extras are added, so the result code is the only outcome the caller receives.
                setResult(RESULT_CANCELED, resultIntent);
                finish();
            }
        });

        acceptButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent resultIntent = new Intent();
                setResult(RESULT_OK, resultIntent);
                finish();
            }
        });

        // Retrieve the Course Instructions in an HTML montage

        AssetLoader.LoadResult result = AssetLoader.loadAsset(this, R.string.course_textFile );
        // The notice is appended to whatever HTML came back, and accept is hidden, so cancel is
        // the only possible result. The notice contains no % sign, so the later String.format
        // still works on it.
        if ( !result.success) {
            result.html += "<br><p><br><p><center>course Alarm can't be activated</center>";
            acceptButton.setVisibility( View.GONE);
        }

        // The delay resource is divided by 1000 using integer division, so 1500 gives 1. Any other
        // colour mode skips formatting and shows the placeholders raw.
        switch ( settings.getColorMode()) {

            case DAY:
                result.html = String.format( result.html,
                        "rgb(1,7,80)", "rgb(212,247,247)",
                        getResources().getInteger( R.integer.courseAlarmDelay) / 1000 );
                break;

            case NIGHT:
                result.html = String.format( result.html,
                        "rgb(147,154,241)", "rgb(43,73,73)",
                        getResources().getInteger( R.integer.courseAlarmDelay) / 1000 );
                break;

            case REVERSE:
                result.html = String.format( result.html,
                        "white", "black",
                        getResources().getInteger( R.integer.courseAlarmDelay) / 1000 );
                break;

            default:
                break;
        }

        courseWebView.loadDataWithBaseURL(null, result.html, "text/html; charset=utf-8", "UTF-8", null );

        // Apply proper theme styling to all views in this activity
        AppUtils.applyThemeToViews(this, mainLayout);
    }

    @Override
    public void onResume() {
        super.onResume();
        ImmersiveMode.setImmersive(this, true);
    }

}
