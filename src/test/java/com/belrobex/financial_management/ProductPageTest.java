/*
 * Tests the home screen's product pages: the yield figure counting up, what the buy button does
 * for each product and login state, and how cached product JSON becomes display text. It also
 * covers replies with no products or with zero targets, a reload after a purchase, and the
 * per-page count-up threads. The static helpers page, home and rate are used by other tests too.
 * home(pages) waits until the ViewPager holds exactly that many pages, so the startup request has
 * been answered.
 */
package com.belrobex.financial_management;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.belrobex.backend.BackendServer;
import com.belrobex.financial_management.activity.HomePageActivity;
import com.belrobex.financial_management.activity.LoginActivity;
import com.belrobex.financial_management.activity.PurchaseActivity;
import com.belrobex.financial_management.config.Configs;
import com.belrobex.financial_management.utils.PreferencesHelper;
import com.my.pulltorefresh.fragment.ListItem;

import java.time.Duration;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Job 2: the product pages of the home screen; and the rules the pages are built by. */
public class ProductPageTest extends AppTestBase {

    /** Shows page i and returns its view. */
    static View page(Activity home, int i) {
        // Switches without smooth scrolling and then idles, so the page's fragment has a view
        // before it is read.
        ViewPager pager = home.findViewById(R.id.viewPager);
        pager.setCurrentItem(i, false);
        shadowOf(Looper.getMainLooper()).idle();
        return ((FragmentPagerAdapter) pager.getAdapter()).getItem(i).getView();
    }

    static HomePageActivity home(int pages) throws InterruptedException {
        return home(launch(HomePageActivity.class), pages);
    }

    static HomePageActivity home(HomePageActivity home, int pages) throws InterruptedException {
        ViewPager pager = home.findViewById(R.id.viewPager);
        // Waits for an exact count, so a reload that changes the number of pages is detected.
        idleUntil(() -> pager.getAdapter() != null && pager.getAdapter().getCount() == pages);
        return home;
    }

    static double rate(TextView tv) {
        // Drops only the percent sign; text such as x% would make parseDouble throw
        // NumberFormatException.
        return Double.parseDouble(tv.getText().toString().replace("%", ""));
    }

    @Test
    public void rateCountsUpAndBuyButtonOpensLoginPurchaseOrToast() throws Exception {
        HomePageActivity home = home(4);
        ViewPager pager = home.findViewById(R.id.viewPager); // page 1 (102, 6.5 % a year) is preloaded
        TextView rate = ((FragmentPagerAdapter) pager.getAdapter()).getItem(1).getView()
                .findViewById(R.id.tv_maturity_yield);
        // First waits until the count-up shows a low value, so the rising check below starts near
        // the beginning.
        idleUntil(() -> rate(rate) < 1);
        double seen = rate(rate);
        // Allows up to 20 s of real time. Each step advances the looper clock by 100 ms and sleeps
        // briefly so the count-up thread can post its next value.
        long end = System.nanoTime() + 20_000_000_000L;
        while (!"6.50%".equals(rate.getText().toString()) && System.nanoTime() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(5);
            // The shown rate must never go down between steps.
            assertTrue(rate.getText() + " after " + seen, rate(rate) >= seen);
            seen = rate(rate);
        }
        assertEquals("6.50%", rate.getText().toString());

        page(home, 1).findViewById(R.id.tv_ensure).performClick(); // logged out
        assertEquals(LoginActivity.class.getName(), nextStarted(home).getComponent().getClassName());

        login(); // closes this home and opens a new one
        assertTrue(home.isFinishing());
        // The new home is started from the application context, so its intent is taken from the
        // application's shadow, not from the old home.
        home = home(launch(HomePageActivity.class, shadowOf(RuntimeEnvironment.getApplication())
                .getNextStartedActivity()), 4);
        String[] ids = {"101", "102"};
        for (int i = 0; i < 2; i++) {
            page(home, i).findViewById(R.id.tv_ensure).performClick();
            Intent buy = nextStarted(home);
            assertEquals(PurchaseActivity.class.getName(), buy.getComponent().getClassName());
            assertEquals(ids[i], ((ListItem) buy.getSerializableExtra("item")).id);
        }
        page(home, 2).findViewById(R.id.tv_ensure).performClick(); // 103, raiseStatus 22
        assertEquals("筹集已结束", toast());
        page(home, 3).findViewById(R.id.tv_ensure).performClick(); // 104, raiseStatus 23
        assertEquals("筹集即将发行,敬请期待", toast());
        // Neither closed product started an activity; only the toasts were shown.
        assertNull(nextStarted(home));
    }

    /** Fragment_Recommend.initData: currency, expireDate and investmentType codes, rate scaling. */
    @Test
    public void cachedProductsMapCodesAndScaleRates() throws Exception {
        // The cache is filled before launch, and home(5) waits for five pages, the length of this
        // list. Each entry exercises one mapping: known and unknown codes, a literal date, a null
        // date, and numeric and non-numeric rates.
        PreferencesHelper.putString("recommendProducts", "["
                + "{currency:'20',expireDate:'31',investmentType:'41',interestType:'101',interest:'1.2'},"
                + "{currency:'20',expireDate:'32',investmentType:'42',interestType:'102',interest:'6.5'},"
                + "{currency:'21',expireDate:'33',investmentType:'43',interestType:'102',interest:'350'},"
                + "{currency:'20',expireDate:'2030-01-01',investmentType:'44',interestType:'102',interest:'x'},"
                + "{currency:'20',expireDate:null,investmentType:'45',interestType:'102',interest:'5.8'}]");
        HomePageActivity home = home(5);
        // The columns are tv_2, tv_5, tv_6 and the rate. Page 0, with interestType 101, is read
        // from tv_maturity_yield instead of tv_3. 6.5 shows as 6.50% and 350 as 350.00%, while x
        // and the unknown currency 21 pass through as they are.
        String[][] expected = {
                {"人民币", "保本保收益", "基金管理运作", "1.2%%"},
                {"人民币", "保本浮动收益", "资产管理", "6.50%"},
                {"21", "非保本浮动收益", "资源投资", "350.00%"},
                {"人民币", "2030-01-01", "企业管理和企业顾问", "x%"},
                {"人民币", "", "投资银行业务", "5.80%"}};
        for (int i = 0; i < expected.length; i++) {
            View page = page(home, i);
            String[] got = {text(page, R.id.tv_2), text(page, R.id.tv_5), text(page, R.id.tv_6),
                    text(page, i == 0 ? R.id.tv_maturity_yield : R.id.tv_3)};
            assertEquals("page " + i, String.join("|", expected[i]), String.join("|", got));
        }
    }

    /** Replies the pages can't use as they are: no product list (the retry panel stays), then zero targets (empty bars). */
    @Test
    public void replyWithoutProductsThenZeroTargets() throws Exception {
        // Removes the product list from the startup reply. isNeed forces a fetch and is cleared
        // once a reply has been handled, even one the pages cannot use.
        server.edit("startup", data -> data.remove("recommendProducts"));
        PreferencesHelper.putBoolean("isNeed", true);
        HomePageActivity home = launch(HomePageActivity.class);
        idleUntil(() -> !PreferencesHelper.getBoolean("isNeed"));
        assertEquals(View.VISIBLE, home.findViewById(R.id.relative_hide).getVisibility());

        // The next reply has products, but every target total is 0. Tapping the retry panel
        // fetches it, and page 1's progress bar must stay at 0.
        server.edit("startup", data -> {
            JSONArray products = data.getJSONArray("recommendProducts");
            for (int i = 0; i < products.length(); i++) {
                products.getJSONObject(i).put("raiseTotalAmt", "0");
            }
        });
        click(home, R.id.relative_hide);
        home(home, 4);
        assertEquals(0, ((ProgressBar) page(home, 1).findViewById(R.id.pb)).getProgress());
    }

    /** A reload (isNeed set, as a purchase does) builds new pages, and the swipe shows the new values. */
    @Test
    public void reloadShowsNewValues() throws Exception {
        ActivityController<HomePageActivity> controller = Robolectric.buildActivity(HomePageActivity.class).setup();
        HomePageActivity home = home(controller.get(), 4);
        // Product index 2 starts at 8000000. The edit changes only that field in the server's next
        // startup reply.
        assertEquals("8000000元", text(page(home, 2), R.id.tv_monetary));
        server.edit("startup", data -> data.getJSONArray("recommendProducts").getJSONObject(2)
                .put("raisedMoneyAmt", "7500000"));
        PreferencesHelper.putBoolean("isNeed", true);
        // Pausing and then resuming triggers the reload because isNeed is set; the flag is cleared
        // once the new reply is applied.
        controller.pause().resume();
        idleUntil(() -> !PreferencesHelper.getBoolean("isNeed"));
        // One more idle so the rebuilt pages have their views before page 2 is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("7500000元", text(page(home, 2), R.id.tv_monetary));
    }

    static long countUpThreads() {
        // Counts live threads named mHandlerThread; the caller subtracts a baseline so threads
        // from elsewhere do not count.
        return Thread.getAllStackTraces().keySet().stream()
                .filter(t -> t.isAlive() && "mHandlerThread".equals(t.getName())).count();
    }

    /** Each page's count-up thread ends when the screen pauses, so pausing and resuming adds none. */
    @Test
    public void pauseEndsCountUpThreads() throws Exception {
        // The baseline is taken first, since count-up threads from other tests in the same JVM may
        // still be running.
        long before = countUpThreads();
        ActivityController<HomePageActivity> controller = Robolectric.buildActivity(HomePageActivity.class).setup();
        home(controller.get(), 4);
        shadowOf(Looper.getMainLooper()).idle();
        // The number of threads the first display started. Pausing must end them and resuming may
        // start as many again, never more.
        long pages = countUpThreads() - before;
        assertTrue(pages > 0);
        for (int i = 0; i < 3; i++) {
            controller.pause().resume();
        }
        // Waits until the ended threads have really exited, so the count settles back to that
        // number.
        idleUntil(() -> countUpThreads() - before == pages);
    }

    /** No products (server down): the retry panel shows, and a tap on it fetches the pages. */
    @Test
    public void retryPanelWhenNoProductsAndTapReloads() throws Exception {
        // With the server stopped, the request fails, the error toast shows and no adapter is set.
        server.stop();
        HomePageActivity home = launch(HomePageActivity.class);
        idleUntil(() -> "访问服务出错啦,呜呜!".equals(toast()));
        ViewPager pager = home.findViewById(R.id.viewPager);
        assertEquals(View.VISIBLE, home.findViewById(R.id.relative_hide).getVisibility());
        assertNull(pager.getAdapter());

        // The field is replaced so @After stops this new server. BASE_SERVER_URL is pointed at it
        // before the retry tap.
        server = BackendServer.start();
        Configs.BASE_SERVER_URL = server.url();
        click(home, R.id.relative_hide);
        idleUntil(() -> pager.getAdapter() != null && pager.getAdapter().getCount() == 4);
        assertEquals(View.GONE, home.findViewById(R.id.relative_hide).getVisibility());
    }
}
