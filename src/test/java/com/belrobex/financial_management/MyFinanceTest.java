/*
 * Tests the My finance list, which a fragment inside MyFinanceActivity loads from the server after
 * login and shows in a pull-to-refresh layout. drag feeds the layout a synthetic down, move and up
 * gesture so a short pull and a long pull can be compared. The second test edits the server's
 * reply to drop fields and checks the rows after the activity is recreated.
 */
package com.belrobex.financial_management;

import static org.junit.Assert.assertEquals;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belrobex.financial_management.activity.MyFinanceActivity;
import com.my.pulltorefresh.PullToRefreshLayout;
import com.my.pulltorefresh.fragment_part.Fragment_My_finance_pull2refresh;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Job 8: My finance lists the user's purchases and reloads them on a pull down. */
public class MyFinanceTest extends AppTestBase {

    /**
     * The first y is ACTION_DOWN, the last is ACTION_UP and the rest are ACTION_MOVE, all at x 50
     * and 10 ms apart. For example, 10, 40, 700, 700 moves down 690 pixels before release.
     */
    static void drag(PullToRefreshLayout layout, int... ys) {
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i < ys.length; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN
                    : i == ys.length - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            layout.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, action, 50, ys[i], 0));
        }
    }

    @Test
    public void listsPurchasesAndPullDownReloadsThem() throws Exception {
        login();
        MyFinanceActivity finance = launch(MyFinanceActivity.class);
        Fragment_My_finance_pull2refresh mine = (Fragment_My_finance_pull2refresh)
                finance.getSupportFragmentManager().findFragmentById(R.id.fl_container);
        idleUntil(() -> mine.adapter.getCount() == 2);
        String rows = "[产品一 工银日日鑫 5000元 招商银行, 产品二 建行乾元180天 20000元 中国工商银行]";
        assertEquals(rows, PurchaseTest.rows(mine.adapter, mine.lv_center,
                R.id.tv_type, R.id.tv_title, R.id.tv_monetary, R.id.tv_bank_name).toString());

        // The status text is read by position: the second child of the layout's first child.
        TextView state = (TextView) ((ViewGroup) mine.pullToRefreshLayout.getChildAt(0)).getChildAt(1);
        drag(mine.pullToRefreshLayout, 10, 40, 45, 45); // too short: springs back, no reload
        assertEquals("下拉可以刷新", state.getText().toString());

        // A 690-pixel pull goes far enough to refresh, so the status switches to refreshing, the
        // list is fetched again, and the same two rows return.
        drag(mine.pullToRefreshLayout, 10, 40, 700, 700);
        assertEquals("正在刷新...", state.getText().toString());
        idleUntil(() -> "刷新成功".equals(state.getText().toString()));
        assertEquals(rows, PurchaseTest.rows(mine.adapter, mine.lv_center,
                R.id.tv_type, R.id.tv_title, R.id.tv_monetary, R.id.tv_bank_name).toString());
    }

    /** Recreated by the system, the screen lists the purchases again; a record without its card or product still shows. */
    @Test
    public void recreatedListShowsRecordsMissingCardOrProduct() throws Exception {
        server.edit("myProduct", data -> {
            JSONArray rows = data.getJSONArray("myProducts");
            // Row 0 loses its card and row 1 its product, so the rows must show the fallback bank
            // text and an empty title instead of failing.
            rows.getJSONObject(0).remove("bankCard");
            rows.getJSONObject(1).remove("product");
        });
        login();
        ActivityController<MyFinanceActivity> controller = Robolectric.buildActivity(MyFinanceActivity.class).setup();
        // recreate destroys and rebuilds the activity, and the fragment looked up below belongs to
        // the new instance.
        controller.recreate();
        Fragment_My_finance_pull2refresh mine = (Fragment_My_finance_pull2refresh)
                controller.get().getSupportFragmentManager().findFragmentById(R.id.fl_container);
        idleUntil(() -> mine.adapter.getCount() == 2);
        assertEquals("[产品一 工银日日鑫 5000元 银行未知, 产品二  20000元 中国工商银行]", PurchaseTest.rows(mine.adapter,
                mine.lv_center, R.id.tv_type, R.id.tv_title, R.id.tv_monetary, R.id.tv_bank_name).toString());
    }
}
