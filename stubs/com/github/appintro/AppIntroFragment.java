// Stand-in for AppIntro's AppIntroFragment (com.github.appintro, not served here): one slide with
// a title, an image and a description on its background colour. Its views are built in code.
package com.github.appintro;

import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.github.appintro.model.SliderPage;

public class AppIntroFragment extends Fragment {

    /** Copies the page's values, so the caller may reuse the SliderPage for the next slide. */
    public static AppIntroFragment newInstance(SliderPage sliderPage) {
        Bundle args = new Bundle();
        args.putCharSequence("title", sliderPage.getTitle());
        args.putCharSequence("description", sliderPage.getDescription());
        args.putInt("imageDrawable", sliderPage.getImageDrawable());
        args.putInt("backgroundColor", sliderPage.getBackgroundColor());
        args.putInt("titleColor", sliderPage.getTitleColor());
        args.putInt("descriptionColor", sliderPage.getDescriptionColor());
        AppIntroFragment fragment = new AppIntroFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle args = requireArguments();
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24, getResources().getDisplayMetrics());

        LinearLayout layout = new LinearLayout(requireContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER_HORIZONTAL);
        layout.setPadding(padding, padding, padding, padding);
        layout.setBackgroundColor(args.getInt("backgroundColor"));

        TextView title = new TextView(requireContext());
        title.setText(args.getCharSequence("title"));
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
        title.setGravity(Gravity.CENTER);
        if (args.getInt("titleColor") != 0) {
            title.setTextColor(args.getInt("titleColor"));
        }
        layout.addView(title, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        ImageView image = new ImageView(requireContext());
        if (args.getInt("imageDrawable") != 0) {
            image.setImageResource(args.getInt("imageDrawable"));
        }
        image.setPadding(0, padding, 0, padding);
        layout.addView(image, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

        TextView description = new TextView(requireContext());
        description.setText(args.getCharSequence("description"));
        description.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        description.setGravity(Gravity.CENTER);
        if (args.getInt("descriptionColor") != 0) {
            description.setTextColor(args.getInt("descriptionColor"));
        }
        layout.addView(description, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return layout;
    }
}
