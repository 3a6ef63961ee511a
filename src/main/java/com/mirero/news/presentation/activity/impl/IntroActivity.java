/*
 * Shows a five-slide introduction on a white background with black text above a dark bottom bar.
 * Pressing skip or done runs the base handler and then leaves through the normal back handling.
 */
package com.mirero.news.presentation.activity.impl;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.mirero.news.R;

import unnamed.BaseIntroActivity;
import unnamed.IntroSlide;

public class IntroActivity extends BaseIntroActivity {

    /**
     * A null context throws here, because there is no null check.
     */
    public static void start(Context context) {
        context.startActivity(new Intent(context, IntroActivity.class));
    }

    @Override
    public void onSkipPressed(Fragment fragment) {
        super.onSkipPressed(fragment);
        onBackPressed();
    }

    @Override
    public void onDonePressed(Fragment newFragment) {
        super.onDonePressed(newFragment);
        onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Resolves the colours once and reuses them for all five slides.
        final int colorWhite = getResources().getColor(R.color.white);
        final int colorBlack = getResources().getColor(R.color.black);
        final int colorDarkSmock = getResources().getColor(R.color.dark_smock);

        // Slides appear in the order they are added, and each takes a title and content string, an
        // image and three colour values.
        addSlide(IntroSlide.newSlide(getResources().getString(R.string.slide1_title), getResources().getString(R.string.slide1_content), R.drawable.slide1, colorWhite, colorBlack, colorBlack));
        addSlide(IntroSlide.newSlide(getResources().getString(R.string.slide2_title), getResources().getString(R.string.slide2_content), R.drawable.slide2, colorWhite, colorBlack, colorBlack));
        addSlide(IntroSlide.newSlide(getResources().getString(R.string.slide3_title), getResources().getString(R.string.slide3_content), R.drawable.slide3, colorWhite, colorBlack, colorBlack));
        addSlide(IntroSlide.newSlide(getResources().getString(R.string.slide4_title), getResources().getString(R.string.slide4_content), R.drawable.slide4, colorWhite, colorBlack, colorBlack));
        addSlide(IntroSlide.newSlide(getResources().getString(R.string.slide5_title), getResources().getString(R.string.slide5_content), R.drawable.slide5, colorWhite, colorBlack, colorBlack));

        // The bottom bar uses the darker colour, which sets it apart from the white slides.
        setBottomBackgroundColor(colorDarkSmock);

        setDoneText(getResources().getString(R.string.done_intro));
        setSkipText(getResources().getString(R.string.skip_intro));

        //accessibility
        nextButton.setContentDescription(getString(R.string.next_slide));
        // The button fields come from the base class and are set up only after super.onCreate, so
        // these calls must stay after it.
        doneButton.setContentDescription(getString(R.string.done_slides));
        skipButton.setContentDescription(getString(R.string.skip_slides));
    }


}
