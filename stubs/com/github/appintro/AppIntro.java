// Stand-in for AppIntro's AppIntro activity (com.github.appintro, not served here): it shows the
// added slides one at a time above a bar with Skip, Next and Done buttons. Skip and Done call the
// onSkipPressed and onDonePressed hooks, and every change of slide calls onSlideChanged. Its views
// are built in code.
package com.github.appintro;

import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

public abstract class AppIntro extends AppCompatActivity {
    // A fixed id, so that the fragment manager finds the slide frame again after a recreation.
    private static final int SLIDE_FRAME_ID = 0x00a1a1a1;

    private final List<Fragment> slides = new ArrayList<>();
    private int current = -1;
    private LinearLayout bar;
    private View separator;
    private Button skipButton;
    private Button nextButton;
    private Button doneButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int barHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 56, getResources().getDisplayMetrics());

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        FrameLayout slideFrame = new FrameLayout(this);
        slideFrame.setId(SLIDE_FRAME_ID);
        root.addView(slideFrame, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        separator = new View(this);
        root.addView(separator, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1));

        bar = new LinearLayout(this);
        skipButton = addButton("SKIP", v -> onSkipPressed(currentSlide()));
        bar.addView(new View(this), new LinearLayout.LayoutParams(0, 1, 1f));
        // Next is the only way forward between slides here, while AppIntro's own pager also turns
        // on a swipe.
        nextButton = addButton("\u2192", v -> showSlide(current + 1));
        doneButton = addButton("DONE", v -> onDonePressed(currentSlide()));
        root.addView(bar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, barHeight));
        setContentView(root);
        updateButtons();
    }

    private Button addButton(String text, View.OnClickListener listener) {
        Button button = new Button(this);
        button.setText(text);
        button.setBackground(null);
        button.setOnClickListener(listener);
        bar.addView(button, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return button;
    }

    private Fragment currentSlide() {
        return (current >= 0) ? slides.get(current) : null;
    }

    private void showSlide(int index) {
        Fragment oldSlide = currentSlide();
        current = index;
        getSupportFragmentManager().beginTransaction().replace(SLIDE_FRAME_ID, slides.get(index)).commit();
        updateButtons();
        onSlideChanged(oldSlide, slides.get(index));
    }

    private void updateButtons() {
        boolean last = current == slides.size() - 1;
        skipButton.setVisibility(last ? View.INVISIBLE : View.VISIBLE);
        nextButton.setVisibility(last ? View.GONE : View.VISIBLE);
        doneButton.setVisibility(last ? View.VISIBLE : View.GONE);
    }

    /** Adds a slide after the others; the first one added is shown at once. */
    protected void addSlide(Fragment fragment) {
        slides.add(fragment);
        if (current < 0) {
            showSlide(0);
        } else {
            updateButtons();
        }
    }

    protected void onSkipPressed(Fragment currentFragment) {
    }

    protected void onDonePressed(Fragment currentFragment) {
    }

    protected void onSlideChanged(Fragment oldFragment, Fragment newFragment) {
    }

    public void setBarColor(int color) {
        bar.setBackgroundColor(color);
    }

    public void setSeparatorColor(int color) {
        separator.setBackgroundColor(color);
    }

    public void setColorDoneText(int color) {
        doneButton.setTextColor(color);
    }

    public void setColorSkipButton(int color) {
        skipButton.setTextColor(color);
    }

    public void setNextArrowColor(int color) {
        nextButton.setTextColor(color);
    }
}
