/*
 * Checks the remaining screens one by one: the message list and its retry panel, the notes,
 * sharing, feedback and help, the about pages with the update download, and the handling of push
 * messages. Most tests log in first and wait with idleUntil for server replies to fill views.
 * Tests of error paths stop the server or edit its data before a screen is launched. The share
 * helper walks from settings to the share sheet and returns the intent that was shared.
 */
package com.belrobex.financial_management;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.belrobex.financial_management.activity.AboutActivity;
import com.belrobex.financial_management.activity.CompanyActivity;
import com.belrobex.financial_management.activity.HomePageActivity;
import com.belrobex.financial_management.activity.PurchaseNotesActivity;
import com.belrobex.financial_management.activity.SettingActivity;
import com.belrobex.financial_management.activity.ShareActivity;
import com.belrobex.financial_management.activity.SystemMessageActivity;
import com.belrobex.financial_management.activity.VersionActivity;
import com.belrobex.financial_management.activity.WebViewActivity;
import com.belrobex.financial_management.activity.WebViewFAQ_Activity;
import com.belrobex.financial_management.utils.PreferencesHelper;
import com.umeng.feedback.CustomFeedBackActivity;
import com.umeng.push.MyPushIntentService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

public class ScreensTest extends AppTestBase {

    /** Job 9: the user's system messages, newest first. */
    @Test
    public void systemMessagesListed() throws Exception {
        login();
        SystemMessageActivity messages = launch(SystemMessageActivity.class);
        ListView list = messages.findViewById(R.id.lv_list);
        idleUntil(() -> list.getAdapter() != null);
        ListAdapter rows = list.getAdapter();
        assertEquals(2, rows.getCount());
        assertTrue(text(rows.getView(0, null, list), R.id.tv_sys).contains("已开始计息"));
        assertTrue(text(rows.getView(1, null, list), R.id.tv_sys).startsWith("欢迎注册"));
        // Each message time must match year-month-day hour:minute, with no seconds.
        assertTrue(text(rows.getView(0, null, list), R.id.tv_time).matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d"));
        assertEquals(View.GONE, messages.findViewById(R.id.relative_refresh).getVisibility());
    }

    /** Job 9's panel: with the server unreachable, one automatic retry, then tap-to-refresh. */
    @Test
    public void systemMessagesRefreshPanel() throws Exception {
        login();
        server.stop();
        SystemMessageActivity messages = launch(SystemMessageActivity.class);
        View progress = messages.findViewById(R.id.linear_progress);
        // The progress view is hidden only after the automatic retry has also failed, and then the
        // refresh panel takes the place of the list.
        idleUntil(() -> progress.getVisibility() == View.GONE);
        assertEquals(View.VISIBLE, messages.findViewById(R.id.relative_refresh).getVisibility());
        assertEquals(View.VISIBLE, messages.findViewById(R.id.tv_refresh).getVisibility());
        assertEquals(View.GONE, messages.findViewById(R.id.overScrollView).getVisibility());
        // Tapping the panel starts loading again at once: the progress shows and the refresh text
        // hides before any reply.
        messages.findViewById(R.id.relative_refresh).performClick();
        assertEquals(View.VISIBLE, progress.getVisibility());
        assertEquals(View.GONE, messages.findViewById(R.id.tv_refresh).getVisibility());
    }

    /** Job 10: the purchase notes come from the server. */
    @Test
    public void purchaseNotes() throws Exception {
        login();
        PurchaseNotesActivity notes = launch(PurchaseNotesActivity.class);
        idleUntil(() -> text(notes, R.id.tv_notice).startsWith("1. 理财产品不同于银行存款"));
    }

    /** Job 14: on a fresh install, share the app's name and the fetched download link through the share sheet. */
    @Test
    public void shareApp() throws Exception {
        login();
        Intent send = share();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        // The shared text is the app name, a space, then the download link built from the server's
        // image URL.
        assertEquals("理财 " + server.imageUrl() + "download/app-1.1.apk", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    /** Job 14's error path: with the server unreachable and no stored link, the app's name alone. */
    @Test
    public void shareWithoutServer() throws Exception {
        login();
        server.stop();
        // The space after the name remains even when no link was found.
        assertEquals("理财 ", share().getStringExtra(Intent.EXTRA_TEXT));
    }

    /** Opens 设置 → 分享 and returns the intent in the share sheet, once the share screen has finished. */
    private static Intent share() throws Exception {
        SettingActivity setting = launch(SettingActivity.class);
        click(setting, R.id.linear_share);
        ShareActivity share = next(setting, ShareActivity.class);
        Intent[] chooser = new Intent[1];
        // The one-element array lets the lambda keep the intent it finds. The loop waits until the
        // share screen has started the chooser.
        idleUntil(() -> (chooser[0] = nextStarted(share)) != null);
        assertEquals(Intent.ACTION_CHOOSER, chooser[0].getAction());
        assertTrue(share.isFinishing());
        // The chooser wraps the actual share intent in its EXTRA_INTENT extra.
        return chooser[0].getParcelableExtra(Intent.EXTRA_INTENT);
    }

    /** Job 15: feedback (empty text refused, then handed to the feedback agent) and the help page. */
    @Test
    public void feedbackAndHelp() throws Exception {
        login();
        SettingActivity setting = launch(SettingActivity.class);
        click(setting, R.id.linear_feedback);
        CustomFeedBackActivity feedback = next(setting, CustomFeedBackActivity.class);
        // Sending with empty text is refused with a toast before anything reaches the feedback
        // agent.
        click(feedback, R.id.tv_sure);
        assertEquals("请输入反馈内容!", toast());
        type(feedback, R.id.et_content, "希望增加更多产品");
        click(feedback, R.id.tv_sure);
        assertEquals("感谢您的反馈！", toast());
        // The feedback agent's log under its tag shows that the text was passed on word for word.
        assertTrue(ShadowLog.getLogsForTag("FeedbackAgent").stream().anyMatch(l -> l.msg.equals("reply: 希望增加更多产品")));
        assertTrue(feedback.isFinishing());

        HomePageActivity home = launch(HomePageActivity.class);
        click(home, R.id.linear_help);
        WebViewFAQ_Activity help = next(home, WebViewFAQ_Activity.class);
        assertEquals("帮助", text(help, R.id.tv_title));
        String url = help.getIntent().getStringExtra("url");
        assertTrue(url.startsWith("http"));
        // The WebView loads exactly the URL that the help screen received in its intent.
        assertEquals(url, shadowOf((WebView) help.findViewById(R.id.webView)).getLastLoadedUrl());
    }

    /** Job 16: name and version, version and company info, agreement page, update check and download. */
    @Test
    public void aboutAndUpdate() throws Exception {
        login();
        AboutActivity about = launch(AboutActivity.class);
        assertEquals("理财1.0", text(about, R.id.tv_version));

        click(about, R.id.linear_version);
        VersionActivity version = next(about, VersionActivity.class);
        idleUntil(() -> text(version, R.id.tv_notice).startsWith("上海示例信息科技"));
        click(about, R.id.linear_company);
        CompanyActivity company = next(about, CompanyActivity.class);
        idleUntil(() -> text(company, R.id.tv_notice).startsWith("本应用帮助您"));
        click(about, R.id.tv_ss);
        Intent agreement = nextStarted(about);
        assertEquals(WebViewActivity.class.getName(), agreement.getComponent().getClassName());
        assertTrue(agreement.getStringExtra("url").endsWith("userAgreement.html"));

        // The update check stores the server's version code, so the test waits for it before
        // tapping update, or the dialog could not offer the new version.
        idleUntil(() -> PreferencesHelper.getInt("androidCode") == 2);
        click(about, R.id.linear_update);
        idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView().findViewById(R.id.desc) != null);
        View content = ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView();
        assertTrue(text(content, R.id.desc).contains("●发现新版本:1.1"));
        content.findViewById(R.id.ok).performClick();
        DownloadManager downloads = (DownloadManager) about.getSystemService(Context.DOWNLOAD_SERVICE);
        // Confirming the dialog queues a DownloadManager request for the same link that sharing
        // uses.
        assertEquals(server.imageUrl() + "download/app-1.1.apk", shadowOf(shadowOf(downloads).getRequest(0)).getUri().toString());
    }

    /** Job 16: a company name or note shorter than the five highlighted characters is shown whole. */
    @Test
    public void shortCompanyTextsShown() throws Exception {
        // Both fixture texts are set to two characters, shorter than the five that are
        // highlighted, so the screens must show them unchanged.
        server.edit("aboutUs", data -> data.put("note", "简介").put("company", "公司"));
        VersionActivity version = launch(VersionActivity.class);
        idleUntil(() -> text(version, R.id.tv_notice).equals("公司"));
        CompanyActivity company = launch(CompanyActivity.class);
        idleUntil(() -> text(company, R.id.tv_notice).equals("简介"));
    }

    /** Job 17: a push message reaches the push service and is tracked. */
    @Test
    public void pushMessageTracked() throws Exception {
        Intent message = new Intent().putExtra("body", "{\"title\":\"新品上线\",\"text\":\"7天理财开售\",\"custom\":\"\"}");
        // The service is created and then given the message through a single start command, as a
        // delivered push would be.
        Robolectric.buildIntentService(MyPushIntentService.class, message).create().startCommand(0, 1);
        idleUntil(() -> ShadowLog.getLogsForTag("UTrack").stream().anyMatch(l -> l.msg.equals("click: 新品上线")));
    }
}
