/*
 * Collects and checks bank card details before payment: the card number, holder name, ID number
 * and reserved phone, plus expiry date and CVV2 for credit cards. onCreate looks up the views,
 * fills them from the launching Intent's extras, then attaches the listeners. The card, ID and
 * phone fields are shown in groups of four characters. MyTextWatcher keeps that grouping while the
 * user types, and the submit path strips the spaces again. Confirming runs isLegal, then forwards
 * the incoming extras plus the edited fields to PaymentVerificationActivity. The activity
 * registers with ShareApplication and a FinishBroadCastReceiver while alive, and onDestroy undoes
 * both.
 */
package com.belrobex.financial_management.activity;

import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.Selection;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.my.pulltorefresh.fragment.ListItem;
import com.belrobex.financial_management.R;
import com.belrobex.financial_management.application.ShareApplication;
import com.belrobex.financial_management.broadcast.FinishBroadCastReceiver;
import com.belrobex.financial_management.customviews.OverScrollView;
import com.belrobex.financial_management.utils.PicToastUtil;
import com.belrobex.financial_management.utils.Utils;
import com.belrobex.financial_management.utils.Y;

public class BankVerifyActivity extends BaseMobclickAgentActivity {
	private TextView tv_total, tv_identify;
	private EditText et_phone, et_bank_id, et_bank_owner, et_identify, et_valid_date, et_cvv2;
	private LinearLayout linear_hide;
	private PopupWindow popwindow;
	private FinishBroadCastReceiver receiver;
	private String typeBank, money;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bank_verify);
		Utils.setTranslucentStatus(this, true);
		Utils.setStatusBarTintColor(this, getResources().getColor(R.color.color_main_title));
		// initView must run before initIntent and initData, because both write into and attach
		// listeners to the views it looks up.
		initView();
		initIntent();
		initData();
		ShareApplication.share.addActivity(this);

		// Registered here and unregistered in onDestroy; broadcasts with this action are handled
		// by FinishBroadCastReceiver.
		receiver = new FinishBroadCastReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.belrobex.financial_management.BankVerifyActivity");
		registerReceiver(receiver, filter);
	}

	private void initIntent() {
		try {
			// The parse only validates the amount. A missing extra or a non-integer such as
			// "12.50" throws and shows "?" instead.
			String money = getIntent().getStringExtra("money");
			Integer.parseInt(money);
			tv_total.setText("支付金额：" + money + "元");
		} catch (Exception e) {
			e.printStackTrace();
			tv_total.setText("支付金额：" + "?" + "元");
		}

		if (getIntent() != null && getIntent().getExtras() != null) {
			Bundle bundle = getIntent().getExtras();
			typeBank = bundle.getString("typeBank");
			ListItem item = (ListItem) bundle.get("item");

			String bankCode = bundle.getString("bankCode");
			String bank_owner = bundle.getString("bank_owner");
			String identify = bundle.getString("identify");
			String phone = bundle.getString("phone");
			String bankBindId = bundle.getString("bankBindId");
			String validDate = bundle.getString("validDate");
			String cvv2 = bundle.getString("cvv2");
			money = bundle.getString("money");

			StringBuffer buffer;

			// Inserts a space wherever index % 5 == 4. The loop reads buffer.length() on every
			// pass, so it also sees the spaces already added. For example, 16 digits get spaces at
			// 4, 9 and 14 (19 chars), and 19 digits get a fourth at 19 (23 chars), matching the 19
			// to 23 range in isLegal.
			if (bankCode != null) {
				buffer = new StringBuffer(bankCode);
				int changeLengh = 0, countSpace;
				countSpace = 4;

				for (int index = 0; index < buffer.length(); index++) {

					if (index % (countSpace + 1) == countSpace && (changeLengh == 0 || index <= changeLengh)) {
						buffer.insert(index, ' ');
					}
				}

				et_bank_id.setText(buffer.toString());
			}

			if (bank_owner != null)
				et_bank_owner.setText(bank_owner);// 持卡人姓名

			// An 18-character ID gets spaces at 4, 9, 14 and 19, for 22 characters, which is
			// exactly the length isLegal demands.
			if (identify != null) {
				buffer = new StringBuffer(identify);
				int changeLengh = 0, countSpace;
				countSpace = 4;

				for (int index = 0; index < buffer.length(); index++) {
					if (index % (countSpace + 1) == countSpace && (changeLengh == 0 || index <= changeLengh)) {
						buffer.insert(index, ' ');
					}
				}

				et_identify.setText(buffer.toString());
			}// 持卡人证件号,身份证,护照

			// An 11-digit phone number gets spaces at 4 and 9, giving "1381 2345 678" (13 chars).
			if (phone != null) {
				buffer = new StringBuffer(phone);
				int changeLengh = 0, countSpace;
				countSpace = 4;

				for (int index = 0; index < buffer.length(); index++) {

					if (index % (countSpace + 1) == countSpace && (changeLengh == 0 || index <= changeLengh)) {
						buffer.insert(index, ' ');

					}
				}
				et_phone.setText(buffer.toString());
			} // 银行预留手机号

			if (validDate != null)
				et_valid_date.setText(validDate);// 信用卡有效期4位
			if (cvv2 != null)
				et_cvv2.setText(cvv2);
			// When the money extra is present, this overrides the text set at the top of
			// initIntent, showing the string without the integer check.
			if (money != null)
				tv_total.setText("支付金额：" + money + "元");

			/* 判断 */
			if (!"".equals(bankBindId)) {// 银行绑定过的
				et_bank_id.setEnabled("".equals(bankCode));
				et_bank_owner.setEnabled("".equals(bank_owner));
				et_identify.setEnabled("".equals(identify));
				et_phone.setEnabled("".equals(phone));
				et_valid_date.setEnabled("".equals(validDate));
				et_cvv2.setEnabled("".equals(cvv2));
			}

			// The section is visible only when typeBank is "0", the same case in which isLegal
			// requires expiry date and CVV2.
			if ("0".equals(typeBank))
				linear_hide.setVisibility(View.VISIBLE);
			else
				linear_hide.setVisibility(View.GONE);

		}
	}

	private void initData() {
		OverScrollView overScrollView = (OverScrollView) findViewById(R.id.overScrollView);

		overScrollView.setOverScrollTinyListener(new OverScrollView.OverScrollTinyListener() {

			@Override
			public void scrollLoosen() {

			}

			@Override
			public void scrollDistance(int tinyDistance, int totalDistance) {
				Utils.isCloseSoftInputMethod(BankVerifyActivity.this, et_phone, true);
			}
		});

		// The phone watcher passes changeLengh 9, so it inserts spaces only at indices up to 9 (4
		// and 9). The card and ID watchers have no limit.
		et_bank_id.addTextChangedListener(new MyTextWatcher(et_bank_id, 4));
		et_identify.addTextChangedListener(new MyTextWatcher(et_identify, 4));
		et_phone.addTextChangedListener(new MyTextWatcher(et_phone, 4, 9));
	}

	private void initView() {
		((TextView) findViewById(R.id.tv_title)).setText("验证银行卡信息");
		tv_total = (TextView) findViewById(R.id.tv_total);
		tv_identify = (TextView) findViewById(R.id.tv_identify);
		et_phone = (EditText) findViewById(R.id.et_phone);
		et_bank_id = (EditText) findViewById(R.id.et_bank_id);
		et_bank_owner = (EditText) findViewById(R.id.et_bank_owner);
		et_identify = (EditText) findViewById(R.id.et_identify);
		et_valid_date = (EditText) findViewById(R.id.et_valid_date);
		et_cvv2 = (EditText) findViewById(R.id.et_cvv2);
		linear_hide = (LinearLayout) findViewById(R.id.linear_hide);

		// Returning false leaves the touch unconsumed, so it still reaches the views beneath after
		// the keyboard is dismissed.
		findViewById(R.id.relative_total_bar).setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				Utils.isCloseSoftInputMethod(BankVerifyActivity.this, et_phone, true);
				return false;
			}
		});
	}

	/**
	 * Confirm validates and moves on to PaymentVerificationActivity with a slide animation; back
	 * closes the keyboard and finishes.
	 */
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_sure:
			Utils.isCloseSoftInputMethod(this, et_phone, true);
			if (isLegal()) {

				Intent intentPay = new Intent(this, PaymentVerificationActivity.class);

				Bundle bundle;
				try {
					// Starting from the incoming extras passes typeBank, money, item and
					// bankBindId through unchanged.
					bundle = getIntent().getExtras();
				} catch (Exception e) {
					e.printStackTrace();
					bundle = new Bundle();
				}

				// The edited fields then overwrite their keys. Card, ID and phone have their
				// grouping spaces removed, so the next screen receives plain digits.
				if (bundle == null)
					bundle = new Bundle();

				// 数据
				bundle.putString("bankCode", et_bank_id.getText().toString().replaceAll(" ", ""));// 银行卡号
				bundle.putString("bank_owner", et_bank_owner.getText().toString());// 持卡人姓名
				bundle.putString("identify", et_identify.getText().toString().replaceAll(" ", ""));// 持卡人证件号,身份证,护照

				bundle.putString("phone", et_phone.getText().toString().replaceAll(" ", ""));// 银行预留手机号
				bundle.putString("validDate", et_valid_date.getText() == null ? "" : et_valid_date.getText().toString());// 信用卡有效期4位

				bundle.putString("cvv2", et_cvv2.getText() == null ? "" : et_cvv2.getText().toString());// CVV2一般为3位，也有4位的。

				intentPay.putExtras(bundle);
				Y.y("点了：" + bundle.getString("bankCode").length());
				Y.y("点了：" + bundle.getString("phone").length());
				startActivity(intentPay);
				overridePendingTransition(R.anim.slide_right_in, R.anim.slide_left_out);
			}
			break;
		case R.id.iv_back:
			Utils.isCloseSoftInputMethod(this, et_phone, true);
			finish();
			break;
		default:
			break;
		}
	}

	// 判断是否合法
	private boolean isLegal() {
		// Checks the fields in screen order and stops at the first failure. That field gets a
		// toast and focus, and the method returns false; true comes only when every check passes.
		// The length checks count the grouping spaces.
		if (et_bank_id.getText() == null || et_bank_id.getText().toString() == null || "".equals(et_bank_id.getText().toString())) {
			PicToastUtil.showPicToast(this, "请输入银行卡号!");
			et_bank_id.requestFocus();
			Utils.isCloseSoftInputMethod(this, et_phone, false);
		} else if (et_bank_id.getText().toString().length() < 19 || et_bank_id.getText().toString().length() > 23) {// 带空格所以是23
			PicToastUtil.showPicToast(this, "银行卡号为16~19位!");
			et_bank_id.requestFocus();
			Utils.isCloseSoftInputMethod(this, et_phone, false);
		} else if (et_bank_owner.getText() == null || et_bank_owner.getText().toString() == null || "".equals(et_bank_owner.getText().toString())) {
			PicToastUtil.showPicToast(this, "请输入持卡人姓名!");
			et_bank_owner.requestFocus();
			Utils.isCloseSoftInputMethod(this, et_phone, false);
		} else if (et_identify.getText() == null || et_identify.getText().toString() == null || "".equals(et_identify.getText().toString())) {
			PicToastUtil.showPicToast(this, "请输入持卡人证件号!");
			et_identify.requestFocus();
			Utils.isCloseSoftInputMethod(this, et_phone, false);
		} else if (et_identify.getText().toString().length() != 22) {
			PicToastUtil.showPicToast(this, "身份证18位!");

			et_identify.requestFocus();
			et_identify.setSelection(et_identify.getText().toString().length());// 把光标定位末尾
			Utils.isCloseSoftInputMethod(this, et_phone, false);
		} else if (et_phone.getText() == null || et_phone.getText().toString() == null || "".equals(et_phone.getText().toString())) {
			PicToastUtil.showPicToast(this, "请输入银行预留手机号!");
			et_phone.requestFocus();
			Utils.isCloseSoftInputMethod(this, et_phone, false);
		} else if (!Utils.isMobileNO(et_phone.getText().toString().replaceAll(" ", ""))) {
			PicToastUtil.showPicToast(this, "请输入正确的手机号码!");
			et_phone.requestFocus();
			Utils.isCloseSoftInputMethod(this, et_phone, false);
		} else if (typeBank.equals("0") && (et_valid_date.getText() == null || et_valid_date.getText().toString() == null || "".equals(et_valid_date.getText().toString()))) {
			PicToastUtil.showPicToast(this, "请输入信用卡有效期!");
			et_valid_date.requestFocus();
			Utils.isCloseSoftInputMethod(this, et_phone, false);
		} else if (typeBank.equals("0") && et_valid_date.getText().toString().length() != 4) {
			PicToastUtil.showPicToast(this, "信用卡有效期为4位!");
			et_valid_date.requestFocus();
			et_valid_date.setSelection(et_valid_date.getText().toString().length());// 把光标定位末尾
			Utils.isCloseSoftInputMethod(this, et_phone, false);
		} else if (typeBank.equals("0") && (et_cvv2.getText() == null || et_cvv2.getText().toString() == null || "".equals(et_cvv2.getText().toString()))) {
			PicToastUtil.showPicToast(this, "请输入信用卡安全码!");
			et_cvv2.requestFocus();
			Utils.isCloseSoftInputMethod(this, et_phone, false);
		} else if (typeBank.equals("0") && et_cvv2.getText().toString().length() != 3 && et_cvv2.getText().toString().length() != 4) {
			PicToastUtil.showPicToast(this, "信用卡安全码为3位或4位!");
			et_cvv2.requestFocus();
			et_cvv2.setSelection(et_cvv2.getText().toString().length());// 把光标定位末尾
			Utils.isCloseSoftInputMethod(this, et_phone, false);
		} else
			return true;
		return false;
	}

	/**
	 * Builds a full-screen, focusable popup anchored at the bottom. Picking either option writes
	 * the chosen document type into tv_identify and dismisses the popup; cancel only dismisses it.
	 */
	@SuppressWarnings("unused")
	private void showPopChoose() {
		View popView = LayoutInflater.from(this).inflate(R.layout.inflater_pop_bank, null);
		popwindow = new PopupWindow(popView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, true);
		popwindow.setAnimationStyle(R.style.popWindowAnim);
		popwindow.setBackgroundDrawable(new BitmapDrawable());
		popwindow.setOutsideTouchable(true);
		popwindow.setFocusable(true);
		Animation animation_n = AnimationUtils.loadAnimation(this, R.animator.second_mark_rotate_n);
		animation_n.setFillEnabled(true);
		animation_n.setFillAfter(true);
		popwindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
			}
		});
		TextView tv_id_1 = (TextView) popView.findViewById(R.id.tv_id_1);
		TextView tv_id_2 = (TextView) popView.findViewById(R.id.tv_id_2);
		Button bt_cancel = (Button) popView.findViewById(R.id.bt_cancel);
		tv_id_1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				popwindow.dismiss();
				tv_identify.setText("身份证");
			}
		});
		tv_id_2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				popwindow.dismiss();
				tv_identify.setText("护照号");

			}
		});
		bt_cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				popwindow.dismiss();
			}
		});

		popwindow.showAtLocation(this.getWindow().getDecorView(), Gravity.BOTTOM, 0, 0);
	}

	@Override
	public String getPageName() {
		return "BankVerifyActivity";
	}

	@Override
	protected void onDestroy() {
		// Unregisters the receiver and removes the activity from ShareApplication's list. Both
		// calls sit in one try, so an exception from the first also skips the second.
		super.onDestroy();
		try {
			unregisterReceiver(receiver);
			ShareApplication.share.removeActivity(this);
			Y.y("被广播杀死了");
		} catch (Exception e) {
			e.printStackTrace();
			Y.y("被广播杀死了:" + e.getMessage());
		}
	}

	/**
	 * Keeps an EditText grouped with a space after every countSpace characters as the user types
	 * or deletes, moving the cursor past any spaces it adds.
	 */
	class MyTextWatcher implements TextWatcher {
		int beforeTextLength = 0;
		int onTextLength = 0;
		/**
		 * Set when a change needs reformatting. It is also checked during the nested callbacks
		 * fired by et.setText, so that reformatting does not run again on its own output.
		 */
		boolean isChanged = false;
		private char[] tempChar;
		int location = 0;
		private StringBuffer buffer = new StringBuffer();
		int konggeNumberB = 0;
		EditText et;
		int countSpace;// 隔几个空格
		int changeLengh;

		public MyTextWatcher(EditText et, int countSpace) {
			super();
			this.et = et;
			this.countSpace = countSpace;
		}

		public MyTextWatcher(EditText et, int countSpace, int changeLengh) {
			super();
			this.et = et;
			this.countSpace = countSpace;
			this.changeLengh = changeLengh;
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			onTextLength = s.length();
			buffer.append(s.toString());
			// No reformat happens when the length is unchanged (e.g. a one-char replacement) or
			// when the text is 3 characters or fewer, which is below the first space position. If
			// isChanged is already true, the call comes from the watcher's own setText; the flag
			// is cleared and the call returns.
			if (onTextLength == beforeTextLength || onTextLength <= 3 || isChanged) {
				isChanged = false;
				return;
			}
			isChanged = true;
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			// Clears the buffer ready for the new text from onTextChanged, and counts the spaces
			// before the edit for the cursor correction.
			beforeTextLength = s.length();
			if (buffer.length() > 0)
				buffer.delete(0, buffer.length());
			konggeNumberB = 0;
			for (int i = 0; i < s.length(); i++)
				if (s.charAt(i) == ' ')
					konggeNumberB++;
		}

		@Override
		public void afterTextChanged(Editable s) {
			// Rebuilds the text from the buffer: removes every space, then reinserts one at each
			// index where index % (countSpace+1) == countSpace, up to changeLengh if it is set.
			if (isChanged) {
				location = et.getSelectionEnd();
				int index = 0;
				while (index < buffer.length()) {
					if (buffer.charAt(index) == ' ')
						buffer.deleteCharAt(index);
					else
						index++;
				}

				index = 0;
				int konggeNumberC = 0;
				while (index < buffer.length()) {
					if (index % (countSpace + 1) == countSpace && (changeLengh == 0 || index <= changeLengh)) {
						buffer.insert(index, ' ');
						konggeNumberC++;
					}
					index++;
				}

				// The cursor moves right only when more spaces exist than before. Typing a fifth
				// digit into "1234" gives "1234 5"; the cursor goes from 5 to 6, after the digit.
				// Deletions never shift it left, and the clamp below keeps it within the new text.
				if (konggeNumberC > konggeNumberB)
					location += konggeNumberC - konggeNumberB;

				tempChar = new char[buffer.length()];
				buffer.getChars(0, buffer.length(), tempChar, 0);
				String str = buffer.toString();
				if (location > str.length()) {
					location = str.length();
				} else if (location < 0) {
					location = 0;
				}

				// setText fires this watcher again. The nested onTextChanged sees isChanged true
				// and resets it, so the nested afterTextChanged only logs.
				et.setText(str);
				Editable etable = et.getText();
				Selection.setSelection(etable, location);
				isChanged = false;
			}

			Y.y("haha:" + et.getText().length());
		}
	}

}
