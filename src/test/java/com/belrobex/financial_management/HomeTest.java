/*
 * Checks the home screen both logged out and logged in. The recommended products arrive from the
 * server as ViewPager pages and are cached in preferences. The drawer shows the user's figures and
 * routes each menu entry to its screen, and Back must be pressed twice to leave. The second Back
 * calls System.exit, so a temporary SecurityManager turns that exit into an exception the test can
 * catch and check.
 */
package com.belrobex.financial_management;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;

import com.belrobex.financial_management.activity.AboutActivity;
import com.belrobex.financial_management.activity.HomePageActivity;
import com.belrobex.financial_management.activity.LoginActivity;
import com.belrobex.financial_management.activity.MyFinanceActivity;
import com.belrobex.financial_management.activity.PurchaseNotesActivity;
import com.belrobex.financial_management.activity.SystemMessageActivity;
import com.belrobex.financial_management.activity.WebViewFAQ_Activity;
import com.belrobex.financial_management.customviews.CustomDragLayout;
import com.belrobex.financial_management.utils.PreferencesHelper;

import java.security.Permission;

import org.junit.Test;

public class HomeTest extends AppTestBase {

    /** Job 1: the launcher shows the server's recommended products as pages. */
    @Test
    public void startShowsRecommendedProducts() throws Exception {
        HomePageActivity home = launch(HomePageActivity.class);
        ViewPager pager = home.findViewById(R.id.viewPager);
        idleUntil(() -> pager.getAdapter() != null);
        FragmentPagerAdapter pages = (FragmentPagerAdapter) pager.getAdapter();
        // The seed server lists four recommended products; relative_hide, the retry panel, stays
        // hidden once they load.
        assertEquals(4, pages.getCount());
        assertEquals(View.GONE, home.findViewById(R.id.relative_hide).getVisibility());
        assertEquals("工银日日鑫", text(pages.getItem(0).getView(), R.id.tv_name));
        assertEquals("招银稳健90天", text(pages.getItem(1).getView(), R.id.tv_name));
        assertEquals("登录", text(home, R.id.tv_choose_right));
        assertTrue(PreferencesHelper.getString("recommendProducts").contains("招银稳健90天"));
    }

    /** Job 6: the drawer of a logged-in user, its menu entries, and Back twice to leave. */
    @Test
    public void drawerMenuAndBackTwice() throws Exception {
        HomePageActivity loggedOut = launch(HomePageActivity.class);
        // Logged out, the avatar icon opens login instead of the drawer.
        click(loggedOut, R.id.iv_icon);
        assertEquals(LoginActivity.class.getName(), nextStarted(loggedOut).getComponent().getClassName());

        login();
        // A fresh home reads the logged-in state when it starts, so the login button is hidden.
        HomePageActivity home = launch(HomePageActivity.class);
        assertEquals(View.GONE, home.findViewById(R.id.tv_choose_right).getVisibility());
        click(home, R.id.iv_icon);
        assertEquals(CustomDragLayout.Status.Open, ((CustomDragLayout) home.findViewById(R.id.dl)).getStatus());
        assertEquals("138****8000", text(home, R.id.tv_phone));
        assertEquals("总买入金额:25000元", text(home, R.id.tv_total_purchase));
        assertEquals("66.56元", text(home, R.id.tv_total_earnings));

        int[] entries = {R.id.linear_my_finance, R.id.linear_message, R.id.linear_notice, R.id.linear_about, R.id.linear_help};
        Class<?>[] screens = {MyFinanceActivity.class, SystemMessageActivity.class, PurchaseNotesActivity.class,
                AboutActivity.class, WebViewFAQ_Activity.class};
        // Entries and screens are matched by index. nextStarted consumes each intent, so each
        // check sees only the latest click.
        for (int i = 0; i < entries.length; i++) {
            click(home, entries[i]);
            assertEquals(screens[i].getName(), nextStarted(home).getComponent().getClassName());
        }

        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        // The first Back only warns with a toast and keeps the activity open.
        home.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertEquals("再按一次退出理财", toast());
        assertFalse(home.isFinishing());
        SecurityManager previous = System.getSecurityManager();
        // checkPermission is overridden to allow everything, so installing the manager and the
        // rest of the test run normally; only checkExit throws.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            home.onKeyDown(KeyEvent.KEYCODE_BACK, back);
            // Reached only if onKeyDown returned without calling System.exit.
            throw new AssertionError("the second Back did not exit");
        } catch (SecurityException expected) {
            // The status passed to System.exit must be 0.
            assertEquals("exit 0", expected.getMessage());
        } finally {
            // Restored in finally so that later tests in the same JVM run without this manager,
            // whether or not the assertion passed.
            System.setSecurityManager(previous);
        }
        assertTrue(home.isFinishing());
        // Before exiting, the screen finishes and starts an intent in the home category.
        assertTrue(nextStarted(home).hasCategory(Intent.CATEGORY_HOME));
    }
}
