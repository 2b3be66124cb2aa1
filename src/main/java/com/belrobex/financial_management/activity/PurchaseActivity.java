/*
 * Lets the user enter a whole-number amount for a financial product, which arrives in the
 * launching intent under "item". It shows principal plus interest at maturity and, once the amount
 * and a payment method pass isLegal, forwards to PatternOfPaymentActivity. onCreate calls initView
 * first because initData reads the views it binds. The TextWatcher reads item, which initData
 * sets. typeDuration and typePayment are shared by the click handler, isLegal and the saved-state
 * methods. onCreate registers a receiver and adds the activity to ShareApplication, and onDestroy
 * undoes both.
 */
package com.belrobex.financial_management.activity;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.my.pulltorefresh.fragment.ListItem;
import com.belrobex.financial_management.R;
import com.belrobex.financial_management.application.ShareApplication;
import com.belrobex.financial_management.broadcast.FinishBroadCastReceiver;
import com.belrobex.financial_management.config.Configs;
import com.belrobex.financial_management.customviews.OverScrollView;
import com.belrobex.financial_management.other.StringRequestSession;
import com.belrobex.financial_management.utils.CustomProgressDialogUtils;
import com.belrobex.financial_management.utils.PicToastUtil;
import com.belrobex.financial_management.utils.Utils;
import com.belrobex.financial_management.utils.VolleyUtils;
import com.belrobex.financial_management.utils.Y;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class PurchaseActivity extends BaseMobclickAgentActivity {

    private TextView tv_notice, tv_name, tv_yield_to_maturity;
    private EditText et_money;
    /**
     * Product read from the launching intent; its period, string3 and string3Type fields drive
     * both maturity calculations, and it stays null when the extras have no "item" entry.
     */
    private ListItem item;
    //0：7天 1：15天 2：30天
    private int typeDuration = 2;
    //0：未选择 1：银行
    private int typePayment = 0;
    private CheckBox checkbox_2;

    private ImageView iv_checked_2, iv_banck_checked, iv_checked_1;

    private FinishBroadCastReceiver receiver;

    /**
     * Holds the last text the watcher tried to parse.
     */
    String str_search = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.purchase);


        //设置沉浸模式
        Utils.setTranslucentStatus(this, true);
        Utils.setStatusBarTintColor(this, getResources().getColor(R.color.color_main_title));

        // initView must run before initData, since initData reads the fields initView fills.
        initView();

        initData();

        ShareApplication.share.addActivity(this);
        // The receiver listens for the PurchaseActivity action string and is unregistered in
        // onDestroy.
        receiver = new FinishBroadCastReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.belrobex.financial_management.PurchaseActivity");
        this.registerReceiver(receiver, filter);
    }


    private void initData() {

        ((OverScrollView) findViewById(R.id.overScrollView)).setOverScrollTinyListener(new OverScrollView.OverScrollTinyListener() {
            @Override
            public void scrollDistance(int tinyDistance, int totalDistance) {
                //隐藏软键盘
                Utils.isCloseSoftInputMethod(PurchaseActivity.this, et_money, true);
            }

            @Override
            public void scrollLoosen() {

            }
        });

        // Styles the first five characters of the layout notice at 30 px in dark gray; the notice
        // must be at least five characters long or setSpan throws.
        String notice = tv_notice.getText().toString();
        SpannableString ss = new SpannableString(notice);
        ss.setSpan(new AbsoluteSizeSpan(30), 0, 5, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        int color = getResources().getColor(R.color.default_text_gray_dark);
        ss.setSpan(new ForegroundColorSpan(color), 0, 5, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        tv_notice.setText(ss);
        Bundle bundle = getIntent().getExtras();
        item = (ListItem) bundle.get("item");
        // A null item makes item.name throw, which is caught and leaves the name blank.
        try {
            String name = item.name;
            tv_name.setText(name);
        } catch (Exception e) {
            tv_name.setText("");
        }



        et_money.addTextChangedListener(watcher);

        // Preview for a fixed amount of 500 before anything is typed; an unparsable rate or period
        // shows 0元 instead.
        try {
            double maturity = Double.parseDouble(item.string3);
            Y.y("maturity:" + maturity);
            Y.y("item.period:" + item.period);
            int period = Integer.parseInt(item.period);//天
            // Maps the product period to a duration code and label: period 7 gives code 0 and
            // label 7天, while 10 or 90 fall through to code 2 labelled 30天.
            if (period == 7) {
                //0：7天
                typeDuration = 0;
                checkbox_2.setText(7 + "天");
            } else if (period == 15) {
                //1：15天
                typeDuration = 1;
                checkbox_2.setText(15 + "天");
            } else {
                //2：30天
                typeDuration = 2;
                checkbox_2.setText(30 + "天");

            }
            // Casting the default NumberFormat to DecimalFormat allows the pattern 0.00, which
            // forces two decimals.
            DecimalFormat df = (DecimalFormat) NumberFormat.getInstance();//获取一个数字格式化对象
            df.applyPattern("0.00");//使用0.00匹配

            // Type 101 applies the rate per day: period 7 and rate 0.001 give 500 × (1 + 0.007) =
            // 503.50元.
            if (item.string3Type.equals("101")) {

                //计算到期本息
                double result = 500 * (1 + period * maturity);

                tv_yield_to_maturity.setText(df.format(result) + "元");

            } else {
                //计算到期本息（按年化收益率）
                double result = 500 * (1 + period * maturity / 365);

                // Otherwise the rate is annual and prorated over 365 days: period 30 and rate
                // 0.0365 give 500 × (1 + 0.003) = 501.50元.
                tv_yield_to_maturity.setText(df.format(result) + "元");

            }
        } catch (NumberFormatException e) {
            tv_yield_to_maturity.setText("0元");
        }

        // Moves the cursor after any text already in the amount field.
        et_money.setSelection(et_money.getText().toString().length());
    }

    private void initView() {
        ((TextView) findViewById(R.id.tv_title)).setText("购买");

        tv_notice = (TextView) findViewById(R.id.tv_notice);
        tv_name = (TextView) findViewById(R.id.tv_name);
        tv_yield_to_maturity = (TextView) findViewById(R.id.tv_yield_to_maturity);
        et_money = (EditText) findViewById(R.id.et_money);

        iv_checked_2 = (ImageView) findViewById(R.id.iv_checked_2);
        iv_banck_checked = (ImageView) findViewById(R.id.iv_banck_checked);

        checkbox_2 = (CheckBox) findViewById(R.id.checkbox_2);
        // Touching the top bar only hides the keyboard; returning false lets the touch continue to
        // other handlers.
        findViewById(R.id.relative_total_bar).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                //点击事件：关闭输入法
                Utils.isCloseSoftInputMethod(PurchaseActivity.this, et_money, true);

                return false;
            }
        });

    }


    /**
     * Dispatches taps by view id for the confirm button, the back button and the payment row.
     */
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_sure:
                //确定

                //隐藏软键盘
                Utils.isCloseSoftInputMethod(PurchaseActivity.this, et_money, true);

                //验证合法性
                if (isLegal()) {
                    // Forwards every extra this screen received, item included, plus the typed
                    // amount and the duration code, both as strings.
                    Intent intentPurchase = new Intent(PurchaseActivity.this, PatternOfPaymentActivity.class);
                    Intent intt = getIntent();
                    intentPurchase.putExtras(intt.getExtras());
                    intentPurchase.putExtra("money", et_money.getText().toString());
                    intentPurchase.putExtra("duration", typeDuration + "");
                    startActivity(intentPurchase);
                    PurchaseActivity.this.overridePendingTransition(R.anim.slide_right_in, R.anim.slide_left_out);
                }
                break;
            case R.id.iv_back:
                //隐藏软键盘
                Utils.isCloseSoftInputMethod(PurchaseActivity.this, et_money, true);

                finish();
                break;
            // Tapping the bank row is the only way on this screen to set typePayment to 1, which
            // isLegal requires. It also switches the confirm button to its enabled background.
            case R.id.linear_pay:
                typePayment = 1;
                iv_banck_checked.setImageResource(R.drawable.icon_bank_choosed);
                findViewById(R.id.tv_sure).setBackgroundResource(R.drawable.selector_bt_ensure);
                break;
        }
    }

    private void stringRequestPurchase() {
        // The progress dialog shown here is dismissed in both the response and the error listener.
        CustomProgressDialogUtils.showProcessDialog(this, "正在购买理财产品。。");
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("phone", et_money.getText().toString());

        } catch (JSONException e) {
            e.printStackTrace();
        }
        HashMap<String, String> params = VolleyUtils.returnParams(jsonObject, Configs.purchase_finance);

        // Copies the key that is current right after returnParams into a final local, so the
        // response is parsed with this request's key even if the shared field changes meanwhile.
        final String keyfin = VolleyUtils.keyFinal;

        StringRequestSession stringRequest = new StringRequestSession(VolleyUtils.keyFinal,
                Request.Method.POST, Configs.BASE_SERVER_URL, params,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Y.i("yy", "stringRequestPurchase:" + response);
                        CustomProgressDialogUtils.dismissProcessDialog();
                        VolleyUtils.parseJson(response, keyfin);
                        // parseJson reports its outcome through the VolleyUtils.flag and
                        // VolleyUtils.msg fields, which are read right after it.
                        String flag = VolleyUtils.flag;

                        if (Configs.SUCCESS.equals(flag)) {

                            // Shows the server message, or a default when it is empty. It then
                            // brings MyFinanceActivity to the front, reusing a running instance if
                            // one exists, and closes this screen.
                            PicToastUtil.showPicToast(PurchaseActivity.this, "".equals(VolleyUtils.msg) ? "购买成功！" : VolleyUtils.msg);
                            Intent intentFinance = new Intent(PurchaseActivity.this, MyFinanceActivity.class);
                            intentFinance.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                            PurchaseActivity.this.startActivity(intentFinance);
                            PurchaseActivity.this.overridePendingTransition(R.anim.slide_right_in, R.anim.slide_left_out);
                            finish();
                        } else {
                            PicToastUtil.showPicToast(PurchaseActivity.this, "".equals(VolleyUtils.msg) ? "购买失败！" : VolleyUtils.msg);
                        }

                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Utils.showToast("访问服务出错啦,呜呜!");
                CustomProgressDialogUtils.dismissProcessDialog();
            }
        });
        // 8000 ms timeout with zero retries, so a single timeout goes straight to the error
        // listener.
        RetryPolicy retryPolicy = new DefaultRetryPolicy(8000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        stringRequest.setRetryPolicy(retryPolicy);
        ShareApplication.getInstance().addToRequestQueue(stringRequest, Configs.purchase_finance);
    }

    /**
     * Recomputes the maturity preview on every edit, using the same two formulas as initData with
     * the typed amount in place of 500.
     */
    TextWatcher watcher = new TextWatcher() {
        private CharSequence temp;

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

            // Keeps the current text so afterTextChanged can test for an empty field.
            temp = s;

        }

        @Override
        public void afterTextChanged(Editable s) {
            if (temp == null || "".equals(temp.toString())) {
                tv_yield_to_maturity.setText("0元");
            } else {

                str_search = s.toString();
                try {
                    // Only whole numbers parse: 12.5, a lone minus sign or a value beyond int
                    // range throws and shows 0元. For example, 1000 at an annual 0.0365 for 30 days
                    // shows 1003.00元.
                    int money = Integer.parseInt(str_search);
                    double maturity = Double.parseDouble(item.string3);
                    int period = Integer.parseInt(item.period);
                    // A zero or negative amount also shows 0元.
                    if (money > 0) {
                        DecimalFormat df = (DecimalFormat) NumberFormat.getInstance();//获取一个数字格式化对象
                        df.applyPattern("0.00");//使用0.00匹配

                        if (item.string3Type.equals("101")) {
                            //计算到期本息
                            double result = money * (1 + period * maturity);

                            tv_yield_to_maturity.setText(df.format(result) + "元");

                        } else {
                            //计算到期本息（按年化收益率）
                            double result = money * (1 + period * maturity / 365);

                            tv_yield_to_maturity.setText(df.format(result) + "元");

                        }

                    } else {
                        tv_yield_to_maturity.setText("0元");
                    }
                } catch (NumberFormatException e) {
                    tv_yield_to_maturity.setText("0元");
                }

            }

        }
    };

    /**
     * Checks, in order, that the amount is non-empty, that it is a positive int and that a payment
     * method was chosen. The first failure shows a toast and returns false; the method returns
     * true only when all three pass.
     */
    private boolean isLegal() {
        boolean isLegal = false;
        try {
            //验证金额
            if (et_money.getText() == null || et_money.getText().toString() == null || "".equals(et_money.getText().toString())) {
                PicToastUtil.showPicToast(this, "请输入购买理财产品金额!");
                et_money.requestFocus();
                //显示键盘
                Utils.isCloseSoftInputMethod(PurchaseActivity.this, et_money, false);
            } else {
                // A non-integer or out-of-range entry throws here and lands in the catch below,
                // which clears the field just like the zero-or-negative case.
                int money = Integer.parseInt(et_money.getText().toString());
                if (money <= 0) {
                    PicToastUtil.showPicToast(this, "购买理财产品金额需为正整数!");
                    et_money.setText("");
                    et_money.requestFocus();
                    //显示键盘
                    Utils.isCloseSoftInputMethod(PurchaseActivity.this, et_money, false);
                } else {

                    // The amount is checked before the payment method, so an invalid amount hides
                    // the payment prompt.
                    if (typePayment != 1) {
                        PicToastUtil.showPicToast(this, "请选择支付方式!");
                    } else {
                        isLegal = true;
                    }

                }

            }

        } catch (NumberFormatException e) {
            e.printStackTrace();
            PicToastUtil.showPicToast(this, "购买理财产品金额需为正整数!");
            et_money.setText("");
            et_money.requestFocus();
            //显示键盘
            Utils.isCloseSoftInputMethod(PurchaseActivity.this, et_money, false);
        }

        return isLegal;
    }


    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keeps both selection codes and the typed amount across recreation.
        outState.putInt("typeDuration", typeDuration);
        outState.putInt("typePayment", typePayment);
        outState.putString("money", et_money.getText().toString());

    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // onRestoreInstanceState runs after onCreate, so these saved values replace the ones
        // initData derived from item.
        typeDuration = savedInstanceState.getInt("typeDuration");
        typePayment = savedInstanceState.getInt("typePayment");
        // The bank icon and enabled button belong to the recreated views, so they are reapplied
        // when the saved typePayment was 1.
        if (typePayment == 1) {
            iv_banck_checked.setImageResource(R.drawable.icon_bank_choosed);
            findViewById(R.id.tv_sure).setBackgroundResource(R.drawable.selector_bt_ensure);
        }
        // Setting the text fires the watcher, which rebuilds the maturity preview for the restored
        // amount.
        et_money.setText(savedInstanceState.getString("money"));

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public String getPageName() {
        return "PurchaseActivity";
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Any exception from unregistering or from removing the activity is caught and logged, so
        // it does not propagate out of onDestroy.
        try {
            PurchaseActivity.this.unregisterReceiver(receiver);
            ShareApplication.share.removeActivity(this);
            Y.y("被广播杀死了");
        } catch (Exception e) {
            e.printStackTrace();
            Y.y("被广播杀死了:" + e.getMessage());
        }
    }
}
