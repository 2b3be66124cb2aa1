/*
 * Launches the app the way the system would: it asks the package manager for the launcher intent
 * and loads that class by name. It then waits until the product ViewPager has pages and prints the
 * server address, the page count and the title-bar texts. Finally it selects each page in turn and
 * prints every visible, non-empty text in that page's view tree, so the output reads like the
 * screen.
 */
package com.belrobex.financial_management;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * The local start (not a test: run it with the README's start command). Starts the backend
 * replacement, launches the activity the manifest names as launcher, waits for the recommended
 * products and prints what the home screen shows.
 */
public class AppStart extends AppTestBase {

    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        @SuppressWarnings("unchecked")
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(launcher.getComponent().getClassName());
        Activity home = Robolectric.buildActivity(cls, launcher).setup().get();
        ViewPager pager = home.findViewById(R.id.viewPager);
        idleUntil(() -> pager.getAdapter() != null && pager.getAdapter().getCount() > 0);
        System.out.println("backend: " + server.url());
        System.out.println("== " + cls.getSimpleName() + ": " + pager.getAdapter().getCount() + " products ==");
        System.out.println(((TextView) home.findViewById(R.id.tv_main_title)).getText() + " | "
                + ((TextView) home.findViewById(R.id.tv_choose_right)).getText());
        for (int i = 0; i < pager.getAdapter().getCount(); i++) {
            pager.setCurrentItem(i, false);
            // The condition is always true: this is a single main-looper idle so that work posted
            // by setCurrentItem runs before the page is printed.
            idleUntil(() -> true);
            System.out.println("-- page " + (i + 1) + " --");
            print(((FragmentPagerAdapter) pager.getAdapter()).getItem(i).getView());
        }
    }

    /**
     * Depth-first walk. An invisible view is skipped together with all its children, even visible
     * ones.
     */
    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
