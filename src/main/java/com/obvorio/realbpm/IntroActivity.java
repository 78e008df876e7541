/*
 * Shows a three-slide introduction on black, built with the AppIntro library, with skip and done
 * buttons. Pressing either one clears the "intro" flag through BPMData.skipIntro and closes the
 * activity, so BPMData.showIntro returns false afterwards.
 */
package com.obvorio.realbpm;

import android.graphics.Color;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.github.paolorotolo.appintro.AppIntro;
import com.github.paolorotolo.appintro.AppIntroFragment;
import com.github.paolorotolo.appintro.model.SliderPage;

public class IntroActivity extends AppIntro {
    BPMData bpmData;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        bpmData=new BPMData(this);
        // Each slide is set up the same way: a title and description from string resources, an
        // image and a black background, then wrapped in an AppIntroFragment.
        SliderPage sliderPage1 = new SliderPage();
        sliderPage1.setTitle(getString(R.string.how_it));
        sliderPage1.setDescription(getString(R.string.how_it_desc));
        sliderPage1.setImageDrawable(R.drawable.microphone);
        sliderPage1.setBgColor(Color.BLACK);
        addSlide(AppIntroFragment.newInstance(sliderPage1));
        SliderPage sliderPage2 = new SliderPage();
        sliderPage2.setTitle(getString(R.string.how_use));
        sliderPage2.setDescription(getString(R.string.how_use_desc));
        sliderPage2.setImageDrawable(R.drawable.segev);
        sliderPage2.setBgColor(Color.BLACK);
        addSlide(AppIntroFragment.newInstance(sliderPage2));
        SliderPage sliderPage3 = new SliderPage();
        sliderPage3.setTitle(getString(R.string.how_start));
        sliderPage3.setDescription(getString(R.string.how_start_desc));
        sliderPage3.setImageDrawable(R.drawable.starttap);
        sliderPage3.setBgColor(Color.BLACK);
        addSlide(AppIntroFragment.newInstance(sliderPage3));
        setBarColor(Color.BLACK);
        setSeparatorColor(Color.BLACK);
        // Skip is shown and the progress button enabled, so both exits that mark the intro as seen
        // can be reached.
        showSkipButton(true);
        setProgressButtonEnabled(true);
        setDoneText(getString(R.string.done));
        setSkipText(getString(R.string.skip));
    }

    @Override
    public void onSkipPressed(Fragment currentFragment) {
        // The flag is written before finish, so the change is queued before the activity closes.
        super.onSkipPressed(currentFragment);
        bpmData.skipIntro();
        finish();
    }

    @Override
    public void onDonePressed(Fragment currentFragment) {
        super.onDonePressed(currentFragment);
        bpmData.skipIntro();
        finish();
    }

    @Override
    public void onSlideChanged(Fragment oldFragment, Fragment newFragment) {
        // Only defers to the library and takes no action per slide.
        super.onSlideChanged(oldFragment, newFragment);
    }
}
