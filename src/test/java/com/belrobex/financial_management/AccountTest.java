/*
 * Drives the account screens end to end against the backend replacement that AppTestBase starts,
 * checking toasts, started intents and stored preferences. Values that login saves are read back
 * through plain, which RSA-decrypts a preference. This lets the tests check both that the stored
 * form differs from the clear text and that it decrypts to it. Each test starts from a fresh
 * server, and several use login() from the base class to begin logged in.
 */
package com.belrobex.financial_management;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.belrobex.financial_management.activity.ChangePhoneActivity;
import com.belrobex.financial_management.activity.ForgetPasswordActivity;
import com.belrobex.financial_management.activity.HomePageActivity;
import com.belrobex.financial_management.activity.LoginActivity;
import com.belrobex.financial_management.activity.RegisterActivity;
import com.belrobex.financial_management.activity.ResetPasswordActivity;
import com.belrobex.financial_management.activity.SettingActivity;
import com.belrobex.financial_management.activity.SystemMessageActivity;
import com.belrobex.financial_management.utils.PreferencesHelper;
import com.belrobex.financial_management.utils.RSAmethod;
import com.umeng.message.UmengRegistrar;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** One test per account job, driven through the screens as a user does. */
public class AccountTest extends AppTestBase {

    /**
     * Differs from PHONE, which the change-phone test needs because asking for a code for the
     * already bound number is refused.
     */
    private static final String NEW_PHONE = "13900139000";
    /** The seed user's totals: 20000 x 5.8 %/365 x 20 days + 5000 x 1.2/10000 x 5 days; 20000 + 5000. */
    private static final String EARNINGS = "66.56";
    /**
     * The sum of the two principals behind EARNINGS, shown on the home screen between a prefix and
     * 元.
     */
    private static final String PURCHASE = "25000";

    /**
     * Reads a preference and RSA-decrypts it with the application context; used for the values
     * that login stores encrypted.
     */
    private static String plain(String pref) {
        return RSAmethod.rsaDecrypt(RuntimeEnvironment.getApplication(), PreferencesHelper.getString(pref));
    }

    @Test
    public void job3_loginRetriesForDeviceTokenAndStoresEncrypted() throws Exception {
        LoginActivity login = launch(LoginActivity.class);
        // Ten digits, one short of PHONE, so the client-side check refuses it before any request:
        // there is no progress dialog and no device token is saved yet.
        type(login, R.id.et_phone, "1380013800");
        type(login, R.id.et_password, PASSWORD);
        click(login, R.id.tv_sure);
        assertEquals("请输入正确的手机号码!", toast());
        assertNull("no request (no progress dialog)", ShadowDialog.getLatestDialog());
        assertEquals("", PreferencesHelper.getString("deviceToken"));

        type(login, R.id.et_phone, PHONE);
        click(login, R.id.tv_sure);
        // Login finishes its activity only on success, so this waits out both the first attempt
        // and the retry.
        idleUntil(login::isFinishing);
        // the first login went out without a device token; the retry carried the registrar's id
        assertEquals(UmengRegistrar.getRegistrationId(login), PreferencesHelper.getString("deviceToken"));
        // Each row holds a preference name and its clear text. The name is also the assertion
        // message, and the raw stored string must differ from the clear text while decrypting to
        // it.
        String[][] stored = {{"phone", PHONE}, {"user_key", PASSWORD}, {"totalEarnings", EARNINGS}};
        for (String[] s : stored) {
            assertEquals(s[0], s[1], plain(s[0]));
            assertNotEquals(s[0], s[1], PreferencesHelper.getString(s[0]));
        }
        assertTrue(PreferencesHelper.getBoolean("logined"));

        HomePageActivity home = next(login, HomePageActivity.class);
        // The drawer masks the middle four digits of PHONE.
        assertEquals("138****8000", text(home, R.id.tv_phone));
        assertEquals(EARNINGS + "元", text(home, R.id.tv_total_earnings));
        assertEquals("总买入金额:" + PURCHASE + "元", text(home, R.id.tv_total_purchase));
        ProductPageTest.home(home, 4); // its own startup reply is in before the test ends
    }

    @Test
    public void job4_registerFromLoginScreen() throws Exception {
        LoginActivity login = launch(LoginActivity.class);
        type(login, R.id.et_phone, NEW_PHONE);
        // tv_edit on the login screen opens registration, carrying the typed number in the phone
        // extra.
        click(login, R.id.tv_edit);
        Intent intent = started(login, RegisterActivity.class);
        assertEquals(NEW_PHONE, intent.getStringExtra("phone"));
        RegisterActivity register = launch(RegisterActivity.class, intent);
        assertEquals(NEW_PHONE, text(register, R.id.et_phone));

        // No code has been requested for this number yet, so this one was never issued; the reply
        // is the wrong-code toast and the screen stays open.
        type(register, R.id.et_captcha, "000000");
        type(register, R.id.et_password, "abc123");
        click(register, R.id.tv_sure);
        idleUntil(() -> "验证码错误".equals(toast()));
        assertFalse(register.isFinishing());

        // Requesting a code makes the server record it, and server.lastCode reads it back so the
        // test can type it.
        click(register, R.id.tv_get_captcha);
        idleUntil(() -> server.lastCode(NEW_PHONE) != null);
        type(register, R.id.et_captcha, server.lastCode(NEW_PHONE));
        click(register, R.id.tv_sure);
        // Successful registration also logs in. Both the register and the login screens close,
        // home is started, and the phone is stored encrypted.
        idleUntil(() -> register.isFinishing() && login.isFinishing());
        started(register, HomePageActivity.class);
        assertTrue(PreferencesHelper.getBoolean("logined"));
        assertEquals(NEW_PHONE, plain("phone"));
    }

    @Test
    public void job5_forgotPassword() throws Exception {
        LoginActivity login = launch(LoginActivity.class);
        click(login, R.id.tv_forget_password);
        // The result is assigned to a RegisterActivity variable, so ForgetPasswordActivity is a
        // RegisterActivity and uses the same view ids.
        RegisterActivity forget = next(login, ForgetPasswordActivity.class);
        type(forget, R.id.et_phone, PHONE);
        type(forget, R.id.et_password, "new-pass");
        // With no captcha typed, the screen refuses locally with a toast before any request.
        click(forget, R.id.tv_sure);
        assertEquals("请输入验证码!", toast());

        click(forget, R.id.tv_get_captcha);
        idleUntil(() -> server.lastCode(PHONE) != null);
        type(forget, R.id.et_captcha, server.lastCode(PHONE));
        click(forget, R.id.tv_sure);
        idleUntil(forget::isFinishing);

        // The earlier login screen is still open, so the same instance is reused to prove the new
        // password works.
        type(login, R.id.et_phone, PHONE);
        type(login, R.id.et_password, "new-pass");
        click(login, R.id.tv_sure);
        idleUntil(login::isFinishing);
        assertEquals("new-pass", plain("user_key"));
    }

    @Test
    public void job11_settingsShowsPhoneAndLogsOut() throws Exception {
        login();
        HomePageActivity home = launch(HomePageActivity.class);
        // tv_choose_right is the login button: hidden while logged in, shown again after logout.
        View loginButton = home.findViewById(R.id.tv_choose_right);
        assertEquals(View.GONE, loginButton.getVisibility());
        click(home, R.id.linear_set);
        ShadowActivity.IntentForResult forResult = shadowOf(home).getNextStartedActivityForResult();
        // Settings is opened for a result with this request code. The two activities are launched
        // separately here, so the result is passed back by hand below with receiveResult.
        assertEquals(138, forResult.requestCode);
        assertEquals(SettingActivity.class.getName(), forResult.intent.getComponent().getClassName());

        SettingActivity setting = launch(SettingActivity.class, forResult.intent);
        assertEquals(PHONE, text(setting, R.id.tv_phone));
        // linear_exist logs out by setting RESULT_OK and finishing. Home reacts to that result by
        // showing the login button and clearing logined.
        click(setting, R.id.linear_exist);
        assertEquals(Activity.RESULT_OK, shadowOf(setting).getResultCode());
        assertTrue(setting.isFinishing());

        shadowOf(home).receiveResult(forResult.intent, Activity.RESULT_OK, shadowOf(setting).getResultIntent());
        assertEquals(View.VISIBLE, loginButton.getVisibility());
        assertEquals("登录", text(home, R.id.tv_choose_right));
        assertFalse(PreferencesHelper.getBoolean("logined"));
        ProductPageTest.home(home, 4); // its own startup reply is in before the test ends
    }

    @Test
    public void job12_changePhoneKeepsCountdownAndLogsInAgain() throws Exception {
        login();
        ChangePhoneActivity first = launch(ChangePhoneActivity.class);
        assertEquals(PHONE, text(first, R.id.et_phone));
        click(first, R.id.tv_get_captcha);
        // The prefilled number is the bound one, so asking for a code is refused locally.
        assertEquals("该手机号与你绑定的手机号相同!", toast());

        type(first, R.id.et_phone, NEW_PHONE);
        click(first, R.id.tv_get_captcha);
        // Waits for both the code on the server and the countdown text ending in 秒 on the button.
        idleUntil(() -> server.lastCode(NEW_PHONE) != null && text(first, R.id.tv_get_captcha).endsWith("秒"));

        // A second instance of the screen must pick up the running countdown and the new number,
        // so that state outlives the first activity.
        ChangePhoneActivity again = launch(ChangePhoneActivity.class);
        idleUntil(() -> text(again, R.id.tv_get_captcha).endsWith("秒"));
        assertEquals(NEW_PHONE, text(again, R.id.et_phone));

        // Kept in its stored, encrypted form so the wait below can detect when the re-login
        // rewrites it.
        String earningsBefore = PreferencesHelper.getString("totalEarnings");
        type(again, R.id.et_captcha, server.lastCode(NEW_PHONE));
        click(again, R.id.tv_sure);
        idleUntil(again::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(again).getResultCode());
        assertEquals(NEW_PHONE, plain("phone"));
        // only a successful re-login (with the new phone) stores the earnings again, freshly encrypted
        idleUntil(() -> !earningsBefore.equals(PreferencesHelper.getString("totalEarnings")));
        assertEquals(EARNINGS, plain("totalEarnings"));
        assertTrue(PreferencesHelper.getBoolean("logined"));
    }

    @Test
    public void job13_changePassword() throws Exception {
        login();
        ResetPasswordActivity reset = launch(ResetPasswordActivity.class);
        // The old password matches, but the two new ones differ in the last digit, so the screen
        // refuses locally before any request.
        type(reset, R.id.et_password_old, PASSWORD);
        type(reset, R.id.et_password_new, "654321");
        type(reset, R.id.et_password_new2, "654320");
        click(reset, R.id.tv_sure);
        assertEquals("两次新密码不一致!", toast());

        type(reset, R.id.et_password_new2, "654321");
        click(reset, R.id.tv_sure);
        idleUntil(reset::isFinishing);
        assertEquals("654321", plain("user_key"));

        // The stored phone prefills the login screen, and the server must now refuse the old
        // password.
        LoginActivity login = launch(LoginActivity.class);
        assertEquals(PHONE, text(login, R.id.et_phone));
        type(login, R.id.et_password, PASSWORD);
        click(login, R.id.tv_sure);
        idleUntil(() -> "手机号或密码错误".equals(toast()));
        assertFalse(login.isFinishing());
    }

    @Test
    public void job18_expiredSessionLogsInAgainAndRepeats() throws Exception {
        login();
        // Makes the server reject the token that login stored, so the next request meets an
        // expired session.
        server.expireSessions();
        SystemMessageActivity messages = launch(SystemMessageActivity.class);
        ListView list = messages.findViewById(R.id.lv_list);
        // The list fills only after the app logs in again with the stored credentials and repeats
        // the request; the toast shows that it noticed the expiry.
        idleUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
        assertTrue(ShadowToast.showedToast("登录已失效，请重新登录"));
        assertEquals(View.GONE, messages.findViewById(R.id.relative_refresh).getVisibility());
        String[] contents = {"您购买的「建行乾元180天」已开始计息，可在“我的理财”中查看收益。", "欢迎注册，绑定银行卡后即可购买理财产品。"};
        for (int i = 0; i < 2; i++) {
            View row = list.getAdapter().getView(i, null, list);
            assertEquals(contents[i], ((TextView) row.findViewById(R.id.tv_sys)).getText().toString());
            // Times are checked by pattern (date plus hours and minutes) rather than by exact
            // value.
            assertTrue(((TextView) row.findViewById(R.id.tv_time)).getText().toString()
                    .matches("\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}"));
        }
    }
}
