/*
 * Drives the purchase screens under Robolectric against the test server that the shared test base
 * provides, and checks what each screen shows or refuses. The long test follows one purchase from
 * the product pager through the bank list, the card form and the captcha screen to the finance
 * list, passing each started Activity on through next. The other tests launch a single screen with
 * hand-made extras. The rows helpers read list contents as plain strings so that whole lists can
 * be compared in one assertion.
 */
package com.belrobex.financial_management;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.belrobex.financial_management.activity.BankVerifyActivity;
import com.belrobex.financial_management.activity.HomePageActivity;
import com.belrobex.financial_management.activity.MyFinanceActivity;
import com.belrobex.financial_management.activity.PatternOfPaymentActivity;
import com.belrobex.financial_management.activity.PaymentVerificationActivity;
import com.belrobex.financial_management.activity.PurchaseActivity;
import com.my.pulltorefresh.fragment.ListItem;
import com.my.pulltorefresh.fragment.Pull2RefreshListView2VolleyFragment;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

/** Job 7: buying a product, from the product page to My finance; and the purchase screens' rules. */
public class PurchaseTest extends AppTestBase {

    /** The rows a list shows, each as its texts of the given views joined by " ". */
    static List<String> rows(ListView list, int... ids) {
        return rows(list.getAdapter(), list, ids);
    }

    /**
     * Reads rows through the adapter, not through the ListView's children, so rows outside the
     * visible area are read too. A null adapter stops the loop before any row is read, so a list
     * that has not loaded yet gives an empty list and not an error.
     */
    static List<String> rows(ListAdapter adapter, ListView list, int... ids) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            // Passing a null convertView makes the adapter build a fresh row for every position,
            // so no recycled row from another position is read.
            View row = adapter.getView(i, null, list);
            StringBuilder sb = new StringBuilder();
            for (int id : ids) {
                // Every id must name a TextView inside the row. The space goes only between texts,
                // so a single id gives the bare text, as in "[中国工商银行, 招商银行, 中国银行]".
                sb.append(sb.length() == 0 ? "" : " ").append(((TextView) row.findViewById(id)).getText());
            }
            rows.add(sb.toString());
        }
        return rows;
    }

    /**
     * Taps the confirm button and returns the latest toast, which is how each form reports the
     * first check that failed.
     */
    static String sure(Activity activity) {
        click(activity, R.id.tv_sure);
        return toast();
    }

    @Test
    public void buyFromProductPageThroughBankListCardFormAndCaptchaThenMyFinance() throws Exception {
        login();
        // The home screen is built from the intent that login() left as the next started Activity,
        // so login must run first.
        HomePageActivity home = ProductPageTest.home(launch(HomePageActivity.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()), 4);
        ProductPageTest.page(home, 1).findViewById(R.id.tv_ensure).performClick(); // product 102
        PurchaseActivity buy = next(home, PurchaseActivity.class);
        type(buy, R.id.et_money, "-5");
        click(buy, R.id.linear_pay);
        // A negative amount is refused with a toast, and the null from nextStarted shows that no
        // bank screen was opened.
        assertEquals("购买理财产品金额需为正整数!", sure(buy));
        assertNull(nextStarted(buy));
        type(buy, R.id.et_money, "12345");
        // 90 × 0.065 / 365 ≈ 0.016027, and 12345 × 0.016027 ≈ 197.86, which added to 12345 gives
        // 12542.86.
        assertEquals("12542.86元", text(buy, R.id.tv_yield_to_maturity)); // 12345 * (1 + 90 * 6.5 % / 365)
        click(buy, R.id.tv_sure);

        Activity banks = next(buy, PatternOfPaymentActivity.class);
        ListView usual = banks.findViewById(R.id.lv_usual);
        ListView list = banks.findViewById(R.id.lv_list);
        // Both lists are filled by a server reply, so the test waits for the usual-card list
        // before reading either of them.
        idleUntil(() -> usual.getAdapter() != null);
        assertEquals("[招商银行 卡号：622***5678 户名：张伟]", rows(usual, R.id.tv_bank, R.id.tv_other, R.id.tv_name).toString());
        assertEquals("[中国工商银行, 招商银行, 中国银行]", rows(list, R.id.tv_bank).toString());
        // Choosing the second card type reloads both lists: one other saved card and five banks
        // instead of three.
        click(banks, R.id.rb_2);
        assertEquals("[中国工商银行 卡号：622***6789 户名：张伟]", rows(usual, R.id.tv_bank, R.id.tv_other, R.id.tv_name).toString());
        assertEquals("[中国工商银行, 招商银行, 中国建设银行, 中国银行, 交通银行]", rows(list, R.id.tv_bank).toString());
        // Position 2 of the five-bank list is the third bank. The click opens the empty card form,
        // because no saved card is picked.
        list.performItemClick(list.getAdapter().getView(2, null, list), 2, 2); // a new 中国建设银行 debit card

        BankVerifyActivity card = next(banks, BankVerifyActivity.class);
        // The amount typed on the purchase screen reaches the card form unchanged, with no yield
        // added.
        assertEquals("支付金额：12345元", text(card, R.id.tv_total));
        type(card, R.id.et_bank_id, "6217000012345678");
        type(card, R.id.et_bank_owner, "张伟");
        type(card, R.id.et_identify, "310101198501011234");
        type(card, R.id.et_phone, PHONE);
        click(card, R.id.tv_sure);

        PaymentVerificationActivity pay = next(card, PaymentVerificationActivity.class);
        click(pay, R.id.tv_get_captcha);
        // The captcha is taken from what the server recorded for PHONE, so the test waits until
        // that request has arrived.
        idleUntil(() -> server.lastCode(PHONE) != null);
        type(pay, R.id.et_captcha, server.lastCode(PHONE));
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        click(pay, R.id.tv_sure);
        idleUntil(() -> app.getLatestPopupWindow() != null);
        PopupWindow popup = app.getLatestPopupWindow();
        assertEquals("购买成功！", ((TextView) popup.getContentView().findViewById(R.id.tv_title)).getText().toString());
        popup.getContentView().findViewById(R.id.tv_ensure).performClick();
        // Runs the work that the popup's button posted to the main looper, and only then is the
        // next Activity started.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(MyFinanceActivity.class.getName(), nextStarted(pay).getComponent().getClassName());
        // Every screen of the flow must be finishing once the purchase succeeds. This depends on
        // receivers being given their own Activity as context, see ReceiverContextShadow.
        Activity[] flow = {buy, banks, card, pay};
        for (Activity screen : flow) {
            assertTrue(screen.getLocalClassName() + " left open", screen.isFinishing());
        }

        MyFinanceActivity finance = launch(MyFinanceActivity.class);
        Pull2RefreshListView2VolleyFragment<?> mine = (Pull2RefreshListView2VolleyFragment<?>)
                finance.getSupportFragmentManager().findFragmentById(R.id.fl_container);
        // Three rows means the new purchase has been stored next to the two the server already
        // held, and it is listed first.
        idleUntil(() -> mine.adapter.getCount() == 3);
        assertEquals("[12345元 中国建设银行, 5000元 招商银行, 20000元 中国工商银行]",
                rows(mine.adapter, mine.lv_center, R.id.tv_monetary, R.id.tv_bank_name).toString());
    }

    /** PatternOfPaymentActivity: a card type with no banks to add lists none, not the other type's banks. */
    @Test
    public void cardTypeWithoutBanksListsNone() throws Exception {
        // Removes every bank of card type "10" from the server's data. The loop runs from the end
        // so that each removal leaves the unvisited indices in place.
        server.edit("bankCardInfo", data -> {
            JSONArray list = data.getJSONArray("bankList");
            for (int i = list.length() - 1; i >= 0; i--) {
                if ("10".equals(list.getJSONObject(i).getString("cardType"))) {
                    list.remove(i);
                }
            }
        });
        login();
        PatternOfPaymentActivity banks = launch(PatternOfPaymentActivity.class);
        ListView list = banks.findViewById(R.id.lv_list);
        idleUntil(() -> list.getAdapter() != null);
        // After switching to the type whose banks were all removed, the bank list must be empty
        // and the refresh panel must show.
        click(banks, R.id.rb_2);
        assertEquals("[]", rows(list, R.id.tv_bank).toString());
        assertEquals(View.VISIBLE, banks.findViewById(R.id.relative_refresh).getVisibility());
    }

    /** PurchaseActivity's estimate: daily rate for "101", annual rate / 365 otherwise, 0元 for bad input. */
    @Test
    public void estimateUsesDailyOrAnnualRateAndZeroForBadAmounts() {
        // Each case holds the rate, the rate type, the period, the estimate before any typing, the
        // amount to type and the estimate for it. The first estimate uses 500, for example 500 ×
        // (1 + 30 × 0.00012) = 501.80.
        Object[][] cases = {
                {"0.00012", "101", "30", "501.80元", "5000", "5018.00元"}, // 500 and 5000 * (1 + 30 * 0.00012)
                {"0.065", "102", "90", "508.01元", "10000", "10160.27元"}}; // 10000 * (1 + 90 * 0.065 / 365)
        for (Object[] c : cases) {
            ListItem item = new ListItem();
            item.name = "产品";
            item.string3 = (String) c[0];
            item.string3Type = (String) c[1];
            item.period = (String) c[2];
            PurchaseActivity buy = launch(PurchaseActivity.class, new Intent().putExtra("item", item));
            assertEquals("产品", text(buy, R.id.tv_name));
            assertEquals(c[3], text(buy, R.id.tv_yield_to_maturity));
            type(buy, R.id.et_money, (String) c[4]);
            assertEquals(c[5], text(buy, R.id.tv_yield_to_maturity));
            // A fraction, a negative number, an empty field and text each give 0元. The bad value
            // is the assertion message, so a failure names its input.
            for (String bad : new String[] {"12.5", "-3", "", "abc"}) {
                type(buy, R.id.et_money, bad);
                assertEquals(bad, "0元", text(buy, R.id.tv_yield_to_maturity));
            }
        }
    }

    /** BankVerifyActivity: digits grouped by 4 as typed (phone only up to index 9); checks in screen order. */
    @Test
    public void cardFormGroupsDigitsAndChecksFieldsInOrder() {
        // With typeBank "0" the form also asks for the expiry date and the security code, which
        // the debit form further on hides.
        BankVerifyActivity form = launch(BankVerifyActivity.class,
                new Intent().putExtra("typeBank", "0").putExtra("money", "100"));
        assertEquals("请输入银行卡号!", sure(form));
        type(form, R.id.et_bank_id, "62220212");
        assertEquals("银行卡号为16~19位!", sure(form));
        type(form, R.id.et_bank_id, "6222021234567890");
        assertEquals("6222 0212 3456 7890", text(form, R.id.et_bank_id));
        assertEquals("请输入持卡人姓名!", sure(form));
        type(form, R.id.et_bank_owner, "张伟");
        assertEquals("请输入持卡人证件号!", sure(form));
        type(form, R.id.et_identify, "3101011985");
        assertEquals("身份证18位!", sure(form));
        type(form, R.id.et_identify, "310101198501011234");
        // The 18 digits fall into four groups of 4 and a final group of 2.
        assertEquals("3101 0119 8501 0112 34", text(form, R.id.et_identify));
        assertEquals("请输入银行预留手机号!", sure(form));
        type(form, R.id.et_phone, "23800138000");
        assertEquals("请输入正确的手机号码!", sure(form));
        type(form, R.id.et_phone, PHONE);
        // The 11 digits group as 4, 4 and 3, because no space is added after index 9.
        assertEquals("1380 0138 000", text(form, R.id.et_phone));
        assertEquals("请输入信用卡有效期!", sure(form));
        type(form, R.id.et_valid_date, "08");
        assertEquals("信用卡有效期为4位!", sure(form));
        type(form, R.id.et_valid_date, "0828");
        assertEquals("请输入信用卡安全码!", sure(form));
        type(form, R.id.et_cvv2, "12");
        assertEquals("信用卡安全码为3位或4位!", sure(form));
        type(form, R.id.et_cvv2, "123");
        click(form, R.id.tv_sure);
        Intent pay = nextStarted(form);
        // The extras passed to the captcha screen hold the digits with the display spaces taken
        // out.
        assertEquals("6222021234567890 310101198501011234 " + PHONE, pay.getStringExtra("bankCode") + " "
                + pay.getStringExtra("identify") + " " + pay.getStringExtra("phone"));

        BankVerifyActivity debit = launch(BankVerifyActivity.class,
                new Intent().putExtra("typeBank", "1").putExtra("money", "100"));
        // With typeBank "1" the expiry and security-code fields are hidden, so four filled fields
        // are enough to reach the captcha screen.
        assertEquals(View.GONE, debit.findViewById(R.id.linear_hide).getVisibility());
        type(debit, R.id.et_bank_id, "6222021234567890");
        type(debit, R.id.et_bank_owner, "张伟");
        type(debit, R.id.et_identify, "310101198501011234");
        type(debit, R.id.et_phone, PHONE);
        click(debit, R.id.tv_sure);
        assertEquals(PaymentVerificationActivity.class.getName(), nextStarted(debit).getComponent().getClassName());
    }
}
