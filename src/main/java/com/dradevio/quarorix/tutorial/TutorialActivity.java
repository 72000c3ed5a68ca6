/*
 * Runs the swipeable onboarding screen: onCreate connects a ViewPager to TutorialPagerAdapter,
 * registers the activity as its page listener and draws one dot per real page. Each page selection
 * redraws the dots. Selecting the adapter's last page, a placeholder, leaves for MainActivity,
 * just as the skip button does. goToMainActivity fades in a white overlay, sets RequestService's
 * static authentication flag and starts MainActivity in a cleared task.
 */
package com.dradevio.quarorix.tutorial;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.LinearLayout;

import com.dradevio.quarorix.QuarorixActivity;
import com.dradevio.quarorix.R;
import com.dradevio.quarorix.connection.RequestService;
import com.dradevio.quarorix.main.MainActivity;
import com.dradevio.quarorix.view.DotView;

public class TutorialActivity extends QuarorixActivity implements ViewPager.OnPageChangeListener {
    private ViewPager viewPager;
    private LinearLayout dotContainer;
    private TutorialPagerAdapter pagerAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tutorial);

        viewPager = (ViewPager) findViewById(R.id.tutorial_view_pager);
        dotContainer = (LinearLayout) findViewById(R.id.dot_container);
        pagerAdapter = new TutorialPagerAdapter(getSupportFragmentManager());
        viewPager.addOnPageChangeListener(this);
        viewPager.setAdapter(pagerAdapter);

        // The total is the count minus one because the last page is the placeholder; with nine
        // pages this draws eight dots and selects dot 0.
        drawDots(0, pagerAdapter.getCount() - 1);
        initSkipButton();
    }

    private void initSkipButton() {
        Button skipButton = (Button) findViewById(R.id.tutorial_skip_button);
        skipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goToMainActivity();
            }
        });
    }

    /**
     * Rebuilds the dot row from scratch on each call. A dot is selected only when its index equals
     * current, so on the placeholder index 8 none of dots 0–7 is selected.
     */
    private void drawDots(int current, int total) {
        dotContainer.removeAllViews();
        for (int i = 0; i < total; i += 1) {
            // Sizes and margins are raw pixels.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(12, 12);
            params.setMargins(8, 6, 8, 4);
            DotView dot = new DotView(this);
            dot.setLayoutParams(params);
            dot.setBackgroundResource(R.drawable.rounded_corner_dot_light_gray);
            dot.setSelected(i == current);
            dotContainer.addView(dot);
        }
    }

    @Override
    public void onBackPressed() {
        // Back moves one page left instead of closing the screen; on page 0 the index clamps to 0,
        // so Back never leaves the tutorial.
        int previousItem = viewPager.getCurrentItem() - 1;
        if (previousItem < 0) {
            previousItem = 0;
        }
        viewPager.setCurrentItem(previousItem, true);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // nothing to do here
    }

    @Override
    public void onPageSelected(int position) {
        updateDotsAndIllustration();
        // The final index is reached only by swiping past the last real page onto the placeholder.
        if (position == pagerAdapter.getCount() - 1) {
            goToMainActivity();
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        // nothing to do here
    }

    private void updateDotsAndIllustration() {
        drawDots(viewPager.getCurrentItem(), pagerAdapter.getCount() - 1);
    }

    private void goToMainActivity() {

        // fade in the white overlay
        View whiteOverlay = findViewById(R.id.tutorial_white_overlay);
        whiteOverlay.setVisibility(View.VISIBLE);
        whiteOverlay.setAlpha(1.0f);
        // The animation runs from nearly transparent to opaque over 500 ms. Because alpha is
        // already 1, the overlay stays opaque once the animation ends.
        AlphaAnimation animation = new AlphaAnimation(0.01f, 1.0f);
        animation.setInterpolator(new LinearInterpolator());
        animation.setDuration(500);
        whiteOverlay.startAnimation(animation);

        RequestService.isAuthenticated = true;
        final Intent intent = new Intent(this, MainActivity.class);
        final View progressView = LayoutInflater.from(this).inflate(R.layout.dialog_login, null);
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setView(progressView);
        alert.setCancelable(false);
        alert.create();
        // CLEAR_TASK with NEW_TASK drops this task, so Back in MainActivity does not return to the
        // tutorial.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }



}
