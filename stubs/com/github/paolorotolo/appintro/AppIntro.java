/*
 * Small working replacement for AppIntro's AppIntro activity (the served AppIntro releases have
 * no androidx Fragment): shows the added slides one at a time above a bottom bar with Skip and
 * Next, which reads the Done text on the last slide. Views are made in code.
 */
package com.github.paolorotolo.appintro;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

public abstract class AppIntro extends AppCompatActivity {
    /** A fixed id, so that fragments restored after a recreation find their container. */
    private static final int PAGER = android.R.id.tabcontent;
    private static final String NEXT = "Next";

    private final List<Fragment> slides = new ArrayList<>();
    private int current;
    private View separator;
    private LinearLayout bar;
    private Button skip, next;
    private CharSequence doneText = "Done";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        FrameLayout pager = new FrameLayout(this);
        pager.setId(PAGER);
        root.addView(pager, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        separator = new View(this);
        root.addView(separator, LinearLayout.LayoutParams.MATCH_PARENT,
                (int) getResources().getDisplayMetrics().density);
        bar = new LinearLayout(this);
        skip = barButton("Skip");
        skip.setOnClickListener(v -> onSkipPressed(slides.get(current)));
        bar.addView(new View(this), new LinearLayout.LayoutParams(0, 0, 1));
        next = barButton(NEXT);
        next.setOnClickListener(v -> {
            Fragment old = slides.get(current);
            if (current == slides.size() - 1) {
                onDonePressed(old);
            } else {
                showSlide(current + 1);
                onSlideChanged(old, slides.get(current));
            }
        });
        root.addView(bar);
        setContentView(root);
    }

    private Button barButton(String text) {
        Button button = new Button(this);
        button.setText(text);
        button.setTextColor(Color.WHITE);
        button.setBackgroundColor(Color.TRANSPARENT);
        bar.addView(button);
        return button;
    }

    /** The subclass adds its slides in onCreate; the first one shows once that is done. */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        showSlide(0);
    }

    private void showSlide(int index) {
        current = index;
        getSupportFragmentManager().beginTransaction().replace(PAGER, slides.get(index)).commitNow();
        next.setText(index == slides.size() - 1 ? doneText : NEXT);
    }

    public void addSlide(Fragment fragment) {
        slides.add(fragment);
    }

    public void setBarColor(int color) {
        bar.setBackgroundColor(color);
    }

    public void setSeparatorColor(int color) {
        separator.setBackgroundColor(color);
    }

    public void showSkipButton(boolean show) {
        skip.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
    }

    public void setProgressButtonEnabled(boolean enabled) {
        next.setVisibility(enabled ? View.VISIBLE : View.INVISIBLE);
    }

    public void setDoneText(CharSequence text) {
        doneText = text;
    }

    public void setSkipText(CharSequence text) {
        skip.setText(text);
    }

    public void onSkipPressed(Fragment currentFragment) {
    }

    public void onDonePressed(Fragment currentFragment) {
    }

    public void onSlideChanged(Fragment oldFragment, Fragment newFragment) {
    }
}
