/*
 * Lists the tutorial pages in a fixed set, each constant holding title, content and illustration
 * resource ids. build() turns a constant into a new TutorialPage whose arguments bundle carries
 * those ids, and the page reads them back in its own onCreate.
 */
package com.dradevio.quarorix.tutorial;

import android.os.Bundle;

import com.dradevio.quarorix.R;

public enum TutorialPageFactory {

    GOOD_AIR(R.string.tutorial_good_air_page_title, R.string.tutorial_good_air_page_content, R.drawable.tutorial_good_air_page_illustration),
    POOR_AIR(R.string.tutorial_poor_air_page_title, R.string.tutorial_poor_air_page_content, R.drawable.tutorial_poor_air_page_illustration),
    GLOBAL_POLLUTION(R.string.tutorial_global_pollution_page_title, R.string.tutorial_global_pollution_page_content, R.drawable.tutorial_global_pollution_page_illustration),
    PHYSICAL_POLLUTION(R.string.tutorial_physical_pollution_page_title, R.string.tutorial_physical_pollution_page_content, R.drawable.tutorial_physical_pollution_page_illustration),
    CHEMICAL_POLLUTION(R.string.tutorial_chemical_pollution_page_title, R.string.tutorial_chemical_pollution_page_content, R.drawable.tutorial_chemical_pollution_page_illustration),
    CO2_CALCULATION(R.string.tutorial_co2_calculation_page_title, R.string.tutorial_co2_calculation_page_content, R.drawable.tutorial_co2_calculation_page_illustration),
    SETTINGS(R.string.tutorial_settings_page_title, R.string.tutorial_settings_page_content, R.drawable.tutorial_settings_page_illustration),
    CHARTS(R.string.tutorial_charts_page_title, R.string.tutorial_charts_page_content, R.drawable.tutorial_charts_page_illustration),
    /**
     * All-zero ids pass TutorialPage's -1 check, and all view setup there is skipped. This leaves
     * an empty page that TutorialActivity treats as the exit trigger.
     */
    FAKE_PAGE(0, 0, 0); // dummy

    final int titleResource;
    final int contentResource;
    final int illustrationResource;

    TutorialPageFactory(int titleResource, int contentResource, int illustrationResource) {
        this.titleResource = titleResource;
        this.contentResource = contentResource;
        this.illustrationResource = illustrationResource;
    }

    /**
     * The ids travel in the arguments bundle, not a constructor, so the fragment manager can
     * recreate the page with the same ids. Each call returns a fresh instance.
     */
    public TutorialPage build() {
        TutorialPage tutorialPage = new TutorialPage();
        Bundle args = new Bundle();
        args.putInt(TutorialPage.ARG_TITLE_RES, titleResource);
        args.putInt(TutorialPage.ARG_CONTENT_RES, contentResource);
        args.putInt(TutorialPage.ARG_ILLUSTRATION_RES, illustrationResource);
        tutorialPage.setArguments(args);
        return tutorialPage;
    }
}
