/*
 * Shows the purchase notes screen. The layout's notice text first appears with its opening five
 * characters styled. A notes request is then posted, and a successful non-empty financeNotice from
 * the server replaces that text. Network errors are ignored, leaving the layout text in place. The
 * back button closes the screen with a slide animation.
 */
package com.belrobex.financial_management.activity;

import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.TextView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.belrobex.financial_management.R;
import com.belrobex.financial_management.application.ShareApplication;
import com.belrobex.financial_management.config.Configs;
import com.belrobex.financial_management.other.StringRequestSession;
import com.belrobex.financial_management.utils.Utils;
import com.belrobex.financial_management.utils.VolleyUtils;
import com.belrobex.financial_management.utils.Y;

import java.util.HashMap;

import org.json.JSONObject;

public class PurchaseNotesActivity extends BaseMobclickAgentActivity {

    private TextView tv_notice;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.purchase_notes);
        //设置沉浸模式
        Utils.setTranslucentStatus(this,true);
        Utils.setStatusBarTintColor(this, getResources().getColor(R.color.color_main_title));

        initView();

        initData();
        // Runs after initData, so the styled layout text stays visible until a response arrives.
        stringRequestNotes();

        ShareApplication.share.addActivity(this);

    }

    private void initData() {
        String notice = tv_notice.getText().toString();
        SpannableString ss = new SpannableString(notice);
        // Draws the first five characters at 35 px in dark gray; the notice must have at least
        // five characters or setSpan throws.
        ss.setSpan(new AbsoluteSizeSpan(35), 0, 5, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        ss.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.default_text_gray_dark)), 0, 5, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        tv_notice.setText(ss);
    }


    private void initView() {
        ((TextView) findViewById(R.id.tv_title)).setText("购买须知");

        tv_notice = (TextView) findViewById(R.id.tv_notice);
    }

    public void onClick(View v) {
        switch (v.getId()){
            case R.id.iv_back:
                finish();
                // The animation override comes right after finish so it applies to this screen's
                // exit.
                PurchaseNotesActivity.this.overridePendingTransition(R.anim.slide_left_in, R.anim.slide_right_out);
                break;
        }
    }

    /**
     *
     * 方法说明：请求购买须知
     */
    private void stringRequestNotes() {
        JSONObject jsonObject = new JSONObject();
        // returnParams builds the form parameters from an empty JSON object and Configs.notes.
        HashMap<String, String> params = VolleyUtils.returnParams(jsonObject, Configs.notes);

        // Captures the key current at this point so the response is parsed with this request's key
        // even if the shared field changes later.
        final String keyfin = VolleyUtils.keyFinal;

        StringRequestSession stringRequest = new StringRequestSession(VolleyUtils.keyFinal,
                Request.Method.POST, Configs.BASE_SERVER_URL, params,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Y.i("yy", "stringRequestNotes:" + response);
                        VolleyUtils.parseJson(response, keyfin);
                        String flag = VolleyUtils.flag;
                        if (Configs.SUCCESS.equals(flag)) {

                            // The server text is set as a SpannableString with no spans, so the
                            // five-character styling from initData is dropped; a null or empty
                            // value keeps the current text.
                            String financeNotice = VolleyUtils.optString(VolleyUtils.dataBodyString, "financeNotice");
                            if (financeNotice != null && !"".equals(financeNotice)) {
                                SpannableString ss = new SpannableString(financeNotice);
                                tv_notice.setText(ss);
                            }

                        }
                    }
                }, new Response.ErrorListener() {
            // Errors are silent: no toast appears and the layout notice stays.
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        });
        // 8000 ms timeout with no retries.
        RetryPolicy retryPolicy = new DefaultRetryPolicy(8000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        stringRequest.setRetryPolicy(retryPolicy);
        // Queued under the Configs.notes tag.
        ShareApplication.getInstance().addToRequestQueue(stringRequest, Configs.notes);
    }

    @Override
    public String getPageName() {
        return "PurchaseNotesActivity";
    }
}
