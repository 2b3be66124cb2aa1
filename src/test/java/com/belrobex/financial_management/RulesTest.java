/*
 * Checks the layers that the screen tests rely on, each in isolation. Requests are signed and
 * encrypted with VolleyUtils and posted straight to the test server, then the replies are parsed.
 * RSAmethod is checked for round trips and for bad input. The captcha countdown saved in
 * preferences is compared with the real clock, and a refused session is followed until the app
 * stops retrying.
 */
package com.belrobex.financial_management;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.view.View;
import android.widget.ListView;

import com.android.volley.Request;
import com.belrobex.financial_management.activity.ChangePhoneActivity;
import com.belrobex.financial_management.activity.SystemMessageActivity;
import com.belrobex.financial_management.application.ShareApplication;
import com.belrobex.financial_management.config.Configs;
import com.belrobex.financial_management.other.StringRequestSession;
import com.belrobex.financial_management.utils.PreferencesHelper;
import com.belrobex.financial_management.utils.RSAmethod;
import com.belrobex.financial_management.utils.VolleyUtils;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** The rules the jobs rest on: wire protocol, local encryption, captcha countdown, re-login bound. */
public class RulesTest extends AppTestBase {

    /**
     * The server's message for a refused session, which appears as a toast each time a reply is
     * refused.
     */
    private static final String EXPIRED = "登录已失效，请重新登录";

    /**
     * Posts the form straight to the test server, outside Volley, and returns the reply as UTF-8
     * text, so the signed and encrypted form can be altered before it is sent. Keys and values are
     * URL-encoded and joined with '&' only between pairs.
     */
    private String post(Map<String, String> form) throws Exception {
        StringBuilder body = new StringBuilder();
        for (Map.Entry<String, String> e : form.entrySet()) {
            body.append(body.length() == 0 ? "" : "&").append(URLEncoder.encode(e.getKey(), "UTF-8"))
                    .append('=').append(URLEncoder.encode(e.getValue(), "UTF-8"));
        }
        HttpURLConnection c = (HttpURLConnection) new URL(server.url()).openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    @Test
    public void protocolRoundTripAndTamperedSign() throws Exception {
        JSONObject body = new JSONObject().put("说明", "中文请求体");
        Map<String, String> form = VolleyUtils.returnParams(body, Configs.notes, true);
        // keyFinal is a static that the latest returnParams call sets, so it is read at once,
        // before anything else can build a request.
        String key = VolleyUtils.keyFinal;
        VolleyUtils.parseJson(post(form), key);
        assertEquals("1", VolleyUtils.flag);
        assertTrue(VolleyUtils.dataBodyString,
                new JSONObject(VolleyUtils.dataBodyString).getString("financeNotice").startsWith("1. 理财产品不同于银行存款"));

        String sign = form.get("sign");
        // Changing only the first character of the signature, '0' to '1' and anything else to '0',
        // always gives a signature that differs from the real one.
        form.put("sign", (sign.charAt(0) == '0' ? "1" : "0") + sign.substring(1));
        VolleyUtils.parseJson(post(form), key);
        assertEquals("2", VolleyUtils.flag);
    }

    @Test
    public void rsaRoundTripEmptyAndUndecryptable() {
        Application app = RuntimeEnvironment.getApplication();
        for (String plain : new String[] {PHONE, "总收益：66.56元"}) {
            String cipher = RSAmethod.rsaEncrypt(app, plain);
            assertNotEquals(plain, cipher);
            assertEquals(plain, RSAmethod.rsaDecrypt(app, cipher));
        }
        // The empty string decrypts to the empty string. A Base64 string that is not a ciphertext
        // and a string that is not Base64 both give the empty string as well, not an exception.
        assertEquals("", RSAmethod.rsaDecrypt(app, ""));
        assertEquals("", RSAmethod.rsaDecrypt(app, "bm90IGVuY3J5cHRlZA=="));
        assertEquals("", RSAmethod.rsaDecrypt(app, "%%% not base64 %%%"));
    }

    /** App and test both read the real wall clock (Robolectric does not fake System.currentTimeMillis). */
    @Test
    public void changePhoneRestoresCountdownOnlyWithinSixtySeconds() {
        Application app = RuntimeEnvironment.getApplication();
        String other = "13700137000";
        // Both numbers are stored encrypted, as the app stores them. phoneTemp is the number being
        // changed to, and it is shown only while a countdown is restored.
        PreferencesHelper.putString("phone", RSAmethod.rsaEncrypt(app, PHONE));
        PreferencesHelper.putString("phoneTemp", RSAmethod.rsaEncrypt(app, other));

        long start = System.currentTimeMillis();
        // The last captcha tap is placed 42.5 s in the past, so 17.5 s of the 60 s window remain.
        PreferencesHelper.putLong("captcha_last_clicked", start - 42_500);
        ChangePhoneActivity resumed = launch(ChangePhoneActivity.class);
        // The time the launch took on the wall clock is kept so that the lower bound below can
        // allow for it.
        long launchMillis = System.currentTimeMillis() - start;
        toast(); // idles the first tick
        assertEquals(other, text(resumed, R.id.et_phone));
        // (60 s - 42.5 s - the launch's wall time) in whole seconds, less at most one second the
        // looper clock (which drives CountDownTimer) may have moved before the first tick
        int shown = Integer.parseInt(text(resumed, R.id.tv_get_captcha).replace("秒", ""));
        // With a launch of 300 ms, the lower bound is (17500 − 300) / 1000 − 1 = 16 in long
        // division, so 16 or 17 is accepted.
        assertTrue(shown + " s", shown <= 17 && shown >= (17_500 - launchMillis) / 1000 - 1);
        assertTrue(!resumed.findViewById(R.id.tv_get_captcha).isClickable());
        // Moving the looper past the seconds still shown lets the countdown finish, and the button
        // goes back to its retry text.
        ShadowLooper.idleMainLooper(shown + 1, TimeUnit.SECONDS);
        assertEquals("重新获取", text(resumed, R.id.tv_get_captcha));

        // A tap 61 s ago and a tap 59.5 s ago both restore nothing: the saved phone is shown and
        // the button can be tapped again.
        for (long ago : new long[] {61_000, 59_500}) {
            PreferencesHelper.putLong("captcha_last_clicked", System.currentTimeMillis() - ago);
            ChangePhoneActivity fresh = launch(ChangePhoneActivity.class);
            toast();
            assertEquals(PHONE, text(fresh, R.id.et_phone));
            assertEquals("获取验证码", text(fresh, R.id.tv_get_captcha));
            assertTrue(fresh.findViewById(R.id.tv_get_captcha).isClickable());
        }
    }

    @Test
    public void failedReLoginStopsAfterOneRetry() throws Exception {
        login();
        // Replaces the stored user key with one the server will not accept, so the automatic
        // re-login fails after the sessions expire.
        PreferencesHelper.putString("user_key", RSAmethod.rsaEncrypt(RuntimeEnvironment.getApplication(), "stale"));
        server.expireSessions();
        int before = ShadowToast.shownToastCount();
        SystemMessageActivity messages = launch(SystemMessageActivity.class);
        // each refused systemMsg reply shows the server's message; the failed re-login shows nothing
        idleUntil(() -> ShadowToast.shownToastCount() - before == 2);
        assertEquals(EXPIRED, toast());

        // a request queued now reaches the server after anything the app queued before it
        AtomicBoolean barrier = new AtomicBoolean();
        Map<String, String> form = VolleyUtils.returnParams(new JSONObject(), Configs.notes, true);
        // Either listener sets the flag, so the wait ends on success or on error. Once it ends,
        // every request the app queued earlier has been answered.
        ShareApplication.getInstance().addToRequestQueue(new StringRequestSession(VolleyUtils.keyFinal,
                Request.Method.POST, server.url(), form, r -> barrier.set(true), e -> barrier.set(true)), "barrier");
        idleUntil(barrier::get);

        // Counted again after the barrier, the toasts must still be two, which shows that no
        // further retry was made.
        assertEquals("one re-login, one repeat, then stop", 2, ShadowToast.shownToastCount() - before);
        assertEquals(View.VISIBLE, messages.findViewById(R.id.relative_refresh).getVisibility());
        assertEquals(View.VISIBLE, messages.findViewById(R.id.tv_refresh).getVisibility());
        assertEquals(View.GONE, messages.findViewById(R.id.linear_progress).getVisibility());
        ListView list = messages.findViewById(R.id.lv_list);
        // After the app gives up, the list is either not set or empty.
        assertTrue(list.getAdapter() == null || list.getAdapter().getCount() == 0);
    }
}
