/*
 * Shows the anchor alarm instructions from an HTML asset in a WebView and lets the user confirm or
 * cancel, returning RESULT_OK or RESULT_CANCELED to the activity that started it. onCreate applies
 * the saved language and wires both buttons. It then loads the asset, fills its format
 * placeholders with two colours for the current colour mode and the alarm delay, and styles the
 * views. If the asset fails to load, the user can only cancel. Immersive mode is set again on
 * every resume.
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
 ************************************************************************************************
 * Activity to display and confirm activation of Anchor Alarm
 ************************************************************************************************
 */
public class AnchorActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        AppSettings settings = AppSettings.getInstance(AnchorActivity.this);
        // Runs before setContentView, so the layout is inflated after the saved language has been
        // applied.
        AppUtils.applyLocale(settings.getApplicationLanguage(), this ,false);

        setContentView(R.layout.activity_anchor);
        WebView anchorWebView = (WebView) findViewById(R.id.anchorWebView);
        Button cancelButton = (Button) findViewById(R.id.cancelButton);
        Button acceptButton = (Button) findViewById(R.id.acceptButton);
        RelativeLayout mainLayout = (RelativeLayout) findViewById(R.id.mainLayout);

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent resultIntent = new Intent();
                // The intent carries no extras, so the caller can only tell the outcome from the
                // result code.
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

        // Retrieve the Anchor Instructions in an HTML montage

        AssetLoader.LoadResult result = AssetLoader.loadAsset(this, R.string.anchor_textFile );
        // On failure the notice is appended to whatever HTML the loader returned, and the accept
        // button is hidden, so the activity can only end with RESULT_CANCELED. The notice has no %
        // sign, so the String.format below still accepts it.
        if ( !result.success) {
            result.html += "<br><p><br><p><center>Anchor Alarm can't be activated</center>";
            acceptButton.setVisibility( View.GONE);
        }

        // The delay resource is divided by 1000 with integer division, so 2500 becomes 2. In the
        // default case the HTML is shown unformatted, with its placeholders left as they are.
        switch ( settings.getColorMode()) {

            case DAY:
                result.html = String.format( result.html,
                        "rgb(1,7,80)", "rgb(212,247,247)",
                        getResources().getInteger( R.integer.anchorAlarmDelay) / 1000 );
                break;

            case NIGHT:
                result.html = String.format( result.html,
                        "rgb(147,154,241)", "rgb(43,73,73)",
                        getResources().getInteger( R.integer.anchorAlarmDelay) / 1000 );
                break;

            case REVERSE:
                result.html = String.format( result.html,
                        "white", "black",
                        getResources().getInteger( R.integer.anchorAlarmDelay) / 1000 );
                break;

            default:
                break;
        }

        anchorWebView.loadDataWithBaseURL(null, result.html, "text/html; charset=utf-8", "UTF-8", null );

        // Apply proper theme styling to all views in this activity
        AppUtils.applyThemeToViews(this, mainLayout);
    }

    @Override
    public void onResume() {
        super.onResume();
        ImmersiveMode.setImmersive(this, true);
    }
}
