/*
 * Shows a two-tab bank picker for the product passed in as extra "item". One request returns the
 * user's bound cards and the banks offered without a bound card; both are split by cardType into
 * one list per tab and bound to two lists. A tap on a row opens BankVerifyActivity with the chosen
 * card's fields added to this screen's own extras. The response handler fills the four list fields
 * and calls initData, which resets to the first tab, while the radio listener calls changeTab,
 * which rebuilds both adapters from the same fields. The public query, insert, update and delete
 * methods work on the shared db handle: two of them refill the same four lists from table rows,
 * and insertIntoDB runs the duplicate check before writing.
 */
package com.belrobex.financial_management.activity;

import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.my.pulltorefresh.fragment.ListItem;
import com.my.pulltorefresh.fragment.ViewHolder;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.belrobex.financial_management.R;
import com.belrobex.financial_management.adapter.CommonAdapter;
import com.belrobex.financial_management.application.ShareApplication;
import com.belrobex.financial_management.broadcast.FinishBroadCastReceiver;
import com.belrobex.financial_management.config.Configs;
import com.belrobex.financial_management.customviews.CustomListView;
import com.belrobex.financial_management.other.StringRequestSession;
import com.belrobex.financial_management.utils.CustomProgressDialogUtils;
import com.belrobex.financial_management.utils.ImageLoaderUtils_nostra13;
import com.belrobex.financial_management.utils.MySQLiteOpenHelper;
import com.belrobex.financial_management.utils.RSAmethod;
import com.belrobex.financial_management.utils.ReLoginUtils;
import com.belrobex.financial_management.utils.Utils;
import com.belrobex.financial_management.utils.VolleyUtils;
import com.belrobex.financial_management.utils.Y;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 选择银行
 */
public class PatternOfPaymentActivity extends BaseMobclickAgentActivity implements View.OnClickListener {

	/**
	 * Created in initObject before the first request is sent, so it exists by the time any adapter
	 * binds a row.
	 */
	ImageLoader imageLoader;
	private RadioButton	rb_1;
	private RadioButton	rb_2;
	/**
	 * Gets listenerRadioGroup in initView, so every change of the checked button goes through
	 * changeTab.
	 */
	private RadioGroup rg;
	/** 标记界面显示的类别 */
	private int	typeBank	= 0;
	/**
	 * Limits automatic re-requests. initData re-requests only while it is below 1, and a flag "2"
	 * response re-logs in only while it is at most 1 after the increment, so from 0 each path
	 * retries once. Only a tap on the refresh panel sets it back to 0; a success does not.
	 */
	private int	count		= 0;
	/**
	 * Header shown and hidden together with lv_usual, depending on whether the current tab has
	 * bound cards.
	 */
	private LinearLayout	linear_usual;
	private CustomListView	lv_usual;
	SQLiteDatabase			db;
	private CustomListView	lv_list;
	/**
	 * Panel for the loading, empty and failed states, and also the tap target that restarts the
	 * request. Its children switch between the progress view while loading and the refresh icon
	 * and text after a response or error.
	 */
	private RelativeLayout  relative_refresh;
	private LinearLayout    linear_progress;
	private ImageView		iv_refresh;
	private TextView		tv_refresh;
	
	/**
	 * Registered in onCreate and unregistered in onDestroy, so broadcasts with this screen's
	 * action string reach it only while the activity exists.
	 */
	private FinishBroadCastReceiver	receiver;
	/**
	 * Sets typeBank, colours the checked button white and the other blue, and rebuilds both lists
	 * for that tab. It also fires when initData checks rb_1 while rb_2 was checked.
	 */
	RadioGroup.OnCheckedChangeListener	listenerRadioGroup			= new RadioGroup.OnCheckedChangeListener() {
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			switch (checkedId) {
			case R.id.rb_1:
				typeBank = 0;
				rb_1.setTextColor(getResources().getColor(R.color.white));
				rb_2.setTextColor(getResources().getColor(R.color.default_text_blue));
				changeTab(typeBank);
				break;
			case R.id.rb_2:
				typeBank	= 1;
				rb_1.setTextColor(getResources().getColor(R.color.default_text_blue));
				rb_2.setTextColor(getResources().getColor(R.color.white));
				changeTab(typeBank);
				break;
			}
		}
	};
	/** 最近一次插入数据库的行号 */
	long					rowId;
	
	/**
	 * Bound cards per tab: the 1 lists belong to rb_1 (server cardType "11", or table type "1" or
	 * "2") and the 2 lists to rb_2 ("10", or "2" or "0"). Each load replaces the list objects
	 * instead of clearing them, so an adapter built earlier keeps the old list. They are declared
	 * raw, so every read casts to ListItem.
	 */
	ArrayList				listUsual1					= new ArrayList();
	ArrayList				listUsual2					= new ArrayList();
	/**
	 * Banks offered without a bound card, split by tab the same way; a tap on one of them sends
	 * empty strings for the bound-card fields.
	 */
	ArrayList				listCommon1					= new ArrayList();
	ArrayList				listCommon2					= new ArrayList();
	/**
	 * Only initData stores its adapters here; the usual-list adapters built in changeTab are not
	 * kept.
	 */
	CommonAdapter adapterUsual;
	CommonAdapter adapterCommon;
	/**
	 * initView must run before initObject, because initObject starts the request and
	 * stringRequestBank sets the refresh views' visibility at once. ShareApplication holds this
	 * activity until onDestroy removes it.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pattern_of_payment);
		Utils.setTranslucentStatus(this, true);
		Utils.setStatusBarTintColor(this,getResources().getColor(R.color.color_main_title));
		initView();
		initObject();
		ShareApplication.share.addActivity(this);
		 //receiver广播
		receiver = new FinishBroadCastReceiver();
	    IntentFilter filter = new IntentFilter();
	    filter.addAction("com.belrobex.financial_management.PatternOfPaymentActivity");
	    registerReceiver(receiver, filter);
	}

	/**
	 * 初始化数据
	 */
	private void initObject() {
		// 初始化 imageloader
		imageLoader = ImageLoaderUtils_nostra13.initImageLoader(this);
		// Shared writable handle used by every query, insert, update and delete method below; it
		// is not closed here.
		db					= MySQLiteOpenHelper.getInstance().getWritableDatabase();
		// First load; count is still 0, so an empty result may bring one more request from
		// initData.
		stringRequestBank();
	}

	/**
	 * 根据已获取的数据初始化界面
	 */
	private void initData() {
		// Resets the current tab to 0, checks rb_1 and recolours the buttons. This happens after
		// every load.
		typeBank = 0;
		// Checking rb_1 fires listenerRadioGroup only if rb_1 was not already checked; then
		// changeTab(0) runs first and the code below builds the same adapters again.
		rb_1.setChecked(true);
		rb_1.setTextColor(getResources().getColor(R.color.white));
		rb_2.setTextColor(getResources().getColor(R.color.default_text_blue));
		Y.y("listCommon1:"+listCommon1.size());
		Y.y("listCommon2:"+listCommon2.size());
		// With all four lists empty, for example after an error before any data arrived, the
		// refresh icon and text are shown and the request is repeated once. From count 0 it
		// requests and count becomes 1; the next empty result stops here until the panel is
		// tapped.
		if (listUsual1.size()<=0&&listCommon1.size()<=0&&listUsual2.size()<=0&&listCommon2.size()<=0) {
			tv_refresh.setVisibility(View.VISIBLE);
			iv_refresh.setVisibility(View.VISIBLE);
			linear_progress.setVisibility(View.GONE);
			relative_refresh.setVisibility(View.VISIBLE);
			if (count<1) {
				stringRequestBank();
				count++;
			}
		}else{
			relative_refresh.setVisibility(View.GONE);
			// Without bound cards for the first tab, both the header and its list are hidden.
			if(listUsual1.size()<=0){
				linear_usual.setVisibility(View.GONE);
				lv_usual.setVisibility(View.GONE);
			}else{
				linear_usual.setVisibility(View.VISIBLE);
				lv_usual.setVisibility(View.VISIBLE);
				adapterUsual = new CommonAdapter(PatternOfPaymentActivity.this,listUsual1,R.layout.listitem_usual) {
					@Override
					public View getListItemview(ViewHolder holder, View convertView, ListItem item, final int position, ViewGroup parent) {
						holder.setText(R.id.tv_bank, item.bank_name);
						holder.setText(R.id.tv_other, item.bank_other);
						holder.setText(R.id.tv_name, "户名："+item.bank_owner);
						// The last row hides view_hide; the else branch sets it visible again for
						// every other position.
						if (position== listUsual1.size()-1) {
							holder.getView(R.id.view_hide).setVisibility(View.GONE);
						}else{
							holder.getView(R.id.view_hide).setVisibility(View.VISIBLE);
						}
						// Any exception from displayImage is swallowed, so the row keeps the text
						// already set.
						try {
							imageLoader.displayImage(item.img, (ImageView) holder.getView(R.id.iv_bank_icon), ImageLoaderUtils_nostra13.getFadeOptions(R.drawable.icon, R.drawable.icon, R.drawable.icon));
						} catch (Exception e) {
						}
						return null;
					}
				}; 
				lv_usual.setAdapter(adapterUsual);
				lv_usual.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
						Intent intenta = new Intent(PatternOfPaymentActivity.this, BankVerifyActivity.class);
						intenta.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						// getIntent() is this activity's own Intent, so the extras written below
						// stay on it and build up across taps. putExtras then copies all of them,
						// including the caller's "item", into the new Intent.
						Intent intt = getIntent();
						//信用卡
						if (typeBank==0) {
							intt.putExtra("typeBank", typeBank+"");
							intt.putExtra("validDate", ((ListItem) listUsual1.get(position)).validDate);
							intt.putExtra("cvv2", ((ListItem) listUsual1.get(position)).cvv2);
							intt.putExtra("bank_id", ((ListItem) listUsual1.get(position)).bank_id);
							
							intt.putExtra("bankBindId", ((ListItem) listUsual1.get(position)).bankBindId);
							intt.putExtra("bankCode", ((ListItem) listUsual1.get(position)).bankCode);
							intt.putExtra("bank_owner", ((ListItem) listUsual1.get(position)).bank_owner);
							intt.putExtra("identify", ((ListItem) listUsual1.get(position)).identify);
							intt.putExtra("phone", ((ListItem) listUsual1.get(position)).phone);
						
							
						}else
							//储蓄卡
							if (1 == typeBank) {
								intt.putExtra("typeBank", typeBank+"");
								intt.putExtra("validDate", ((ListItem) listUsual2.get(position)).validDate);
								intt.putExtra("cvv2", ((ListItem) listUsual2.get(position)).cvv2);
								intt.putExtra("bank_id", ((ListItem) listUsual2.get(position)).bank_id);
								
								intt.putExtra("bankBindId", ((ListItem) listUsual2.get(position)).bankBindId);
								intt.putExtra("bankCode", ((ListItem) listUsual2.get(position)).bankCode);
								intt.putExtra("bank_owner", ((ListItem) listUsual2.get(position)).bank_owner);
								intt.putExtra("identify", ((ListItem) listUsual2.get(position)).identify);
								intt.putExtra("phone", ((ListItem) listUsual2.get(position)).phone);
							
							}
						// cardType and typeBank carry the same tab index as a string, "0" or "1".
						intt.putExtra("cardType", typeBank+"");
						intenta.putExtras(intt);
						startActivity(intenta);
						overridePendingTransition(R.anim.slide_right_in,R.anim.slide_left_out);
						
					}
				});
			}
			// An empty first-tab common list shows the refresh panel even when bound cards are
			// listed, and clears lv_list so rows from an earlier load disappear.
			if(listCommon1.size()<=0){
				relative_refresh.setVisibility(View.VISIBLE);
				lv_list.setAdapter(null);
			}else{
				relative_refresh.setVisibility(View.GONE);
				adapterCommon = new CommonAdapter(PatternOfPaymentActivity.this,listCommon1,R.layout.listitem_common) {
					@Override
					public View getListItemview(ViewHolder holder, View convertView, ListItem item, int position, ViewGroup parent) {
						holder.setText(R.id.tv_bank, item.bank_name);
						Y.y("getListItemview:"+item.img);
						try {
							imageLoader.displayImage(item.img, (ImageView) holder.getView(R.id.iv_bank_icon), ImageLoaderUtils_nostra13.getFadeOptions(R.drawable.icon, R.drawable.icon, R.drawable.icon));
						} catch (Exception e) {
						}
						return null;
					}
				};
				lv_list.setAdapter(adapterCommon);
				lv_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	
					@Override
					public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
						// 跳转
						Intent intenta = new Intent(PatternOfPaymentActivity.this, BankVerifyActivity.class);
						intenta.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						Intent intt = getIntent();
						// Common-list rows have no binding, so bankBindId, bankCode, bank_owner,
						// identify and phone are written as empty strings. This also overwrites
						// values an earlier bound-card tap left on getIntent().
						intt.putExtra("typeBank", typeBank+"");
						intt.putExtra("validDate", ((ListItem) listCommon1.get(position)).validDate);
						intt.putExtra("cvv2", ((ListItem) listCommon1.get(position)).cvv2);
						intt.putExtra("bankBindId", "");
						intt.putExtra("bank_id", ((ListItem) listCommon1.get(position)).bank_id);
						intt.putExtra("bankCode", "");
						intt.putExtra("bank_owner", "");
						intt.putExtra("identify", "");
						intt.putExtra("phone", "");
						intt.putExtra("cardType", typeBank + "");
						intenta.putExtras(intt);
						startActivity(intenta);
						overridePendingTransition(R.anim.slide_right_in,R.anim.slide_left_out);
						
					}
				});
			}
		}
	}
	

	/**
	 * Looks up every view and wires rg and the refresh panel. It must run before any method that
	 * reads these fields.
	 */
	private void initView() {
		((TextView) findViewById(R.id.tv_title)).setText("选择银行");
		rb_1		= (RadioButton) findViewById(R.id.rb_1);
		rb_2		= (RadioButton) findViewById(R.id.rb_2);
		rg			= (RadioGroup) findViewById(R.id.rg);
		linear_usual = (LinearLayout) findViewById(R.id.linear_usual);
		lv_usual    = (CustomListView) findViewById(R.id.lv_usual);
		lv_list     = (CustomListView) findViewById(R.id.lv_list);
		rg.setOnCheckedChangeListener(listenerRadioGroup);
		relative_refresh = (RelativeLayout) findViewById(R.id.relative_refresh);
		linear_progress  = (LinearLayout) findViewById(R.id.linear_progress);
		iv_refresh       = (ImageView) findViewById(R.id.iv_refresh);
		tv_refresh       = (TextView) findViewById(R.id.tv_refresh);
		relative_refresh.setOnClickListener(this);

	}


	/**
	 * A tap on the refresh panel resets count, so the automatic retries in initData and in the
	 * flag "2" path are available again, and then reloads.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.relative_refresh:
			count = 0;
			stringRequestBank();
			break;
		case R.id.iv_back:
			finish();
			break;

		default:
			break;
		}
	}

	/**
	 * The parameter shadows the field, so each listener built here captures the tab it was built
	 * for. In the tab-0 usual listener only the typeBank==0 branch can run, and in the tab-1
	 * listener only the 1 branch. Each call builds new adapters and listeners for both lists from
	 * the current contents of the four list fields.
	 */
	private void changeTab(int typeBank) {
		if(typeBank==0){
			if(listUsual1.size()<=0){
				linear_usual.setVisibility(View.GONE);
				lv_usual.setVisibility(View.GONE);
			}else{
				linear_usual.setVisibility(View.VISIBLE);
				lv_usual.setVisibility(View.VISIBLE);
				lv_usual.setAdapter(new CommonAdapter(PatternOfPaymentActivity.this,listUsual1,R.layout.listitem_usual) {
					@Override
					public View getListItemview(ViewHolder holder, View convertView, ListItem item, int position, ViewGroup parent) {
						holder.setText(R.id.tv_bank, item.bank_name);
						holder.setText(R.id.tv_other, item.bank_other);
						holder.setText(R.id.tv_name, "户名："+item.bank_owner);
						try {
							imageLoader.displayImage(item.img, (ImageView) holder.getView(R.id.iv_bank_icon), ImageLoaderUtils_nostra13.getFadeOptions(R.drawable.icon, R.drawable.icon, R.drawable.icon));
						} catch (Exception e) {
						}
						return null;
					}
				});
				lv_usual.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
						Intent intenta = new Intent(PatternOfPaymentActivity.this, BankVerifyActivity.class);
						intenta.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						Intent intt = getIntent();
						//信用卡
						if (typeBank==0) {
							intt.putExtra("typeBank", typeBank+"");
							intt.putExtra("validDate", ((ListItem) listUsual1.get(position)).validDate);
							intt.putExtra("cvv2", ((ListItem) listUsual1.get(position)).cvv2);
							intt.putExtra("bank_id", ((ListItem) listUsual1.get(position)).bank_id);
							
							intt.putExtra("bankBindId", ((ListItem) listUsual1.get(position)).bankBindId);
							intt.putExtra("bankCode", ((ListItem) listUsual1.get(position)).bankCode);
							intt.putExtra("bank_owner", ((ListItem) listUsual1.get(position)).bank_owner);
							intt.putExtra("identify", ((ListItem) listUsual1.get(position)).identify);
							intt.putExtra("phone", ((ListItem) listUsual1.get(position)).phone);
						
							
						}else
							//储蓄卡
							if (1 == typeBank) {
								intt.putExtra("typeBank", typeBank+"");
								intt.putExtra("validDate", ((ListItem) listUsual1.get(position)).validDate);
								intt.putExtra("cvv2", ((ListItem) listUsual1.get(position)).cvv2);
								intt.putExtra("bank_id", ((ListItem) listUsual2.get(position)).bank_id);
								
								intt.putExtra("bankBindId", ((ListItem) listUsual2.get(position)).bankBindId);
								intt.putExtra("bankCode", ((ListItem) listUsual2.get(position)).bankCode);
								intt.putExtra("bank_owner", ((ListItem) listUsual2.get(position)).bank_owner);
								intt.putExtra("identify", ((ListItem) listUsual2.get(position)).identify);
								intt.putExtra("phone", ((ListItem) listUsual2.get(position)).phone);
							
							}
						intt.putExtra("cardType", typeBank+"");
						intenta.putExtras(intt);
						startActivity(intenta);
						overridePendingTransition(R.anim.slide_right_in,R.anim.slide_left_out);
						
					}
				});
			}
			// Same rule as in initData: a tab with no common banks shows the refresh panel and
			// clears lv_list.
			if(listCommon1.size()<=0){
				relative_refresh.setVisibility(View.VISIBLE);
				lv_list.setAdapter(null);
			}else{
				relative_refresh.setVisibility(View.GONE);
				adapterCommon = new CommonAdapter(PatternOfPaymentActivity.this,listCommon1,R.layout.listitem_common) {
					@Override
					public View getListItemview(ViewHolder holder, View convertView, ListItem item, int position, ViewGroup parent) {
						holder.setText(R.id.tv_bank, item.bank_name);
						Y.y("getListItemview:"+item.img);
						try {
							imageLoader.displayImage(item.img, (ImageView) holder.getView(R.id.iv_bank_icon), ImageLoaderUtils_nostra13.getFadeOptions(R.drawable.icon, R.drawable.icon, R.drawable.icon));
						} catch (Exception e) {
						}
						return null;
					}
				};
	
				lv_list.setAdapter(adapterCommon);
				lv_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	
					@Override
					public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
						// 跳转
						Intent intenta = new Intent(PatternOfPaymentActivity.this, BankVerifyActivity.class);
						intenta.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						Intent intt = getIntent();
						intt.putExtra("typeBank", typeBank+"");
						intt.putExtra("validDate", ((ListItem) listCommon1.get(position)).validDate);
						intt.putExtra("cvv2", ((ListItem) listCommon1.get(position)).cvv2);
						intt.putExtra("bankBindId", "");
						intt.putExtra("bank_id", ((ListItem) listCommon1.get(position)).bank_id);
						intt.putExtra("bankCode", "");
						intt.putExtra("bank_owner", "");
						intt.putExtra("identify", "");
						intt.putExtra("phone", "");
						intt.putExtra("cardType", typeBank + "");
						intenta.putExtras(intt);
						startActivity(intenta);
						overridePendingTransition(R.anim.slide_right_in,R.anim.slide_left_out);
						
					}
				});
			}
		}else 
			if(typeBank==1){
				// Tab 1 uses listUsual2 and listCommon2. Its usual rows also hide view_hide on the
				// last position, which the tab-0 adapter in this method does not set.
				if(listUsual2.size()<=0){
					linear_usual.setVisibility(View.GONE);
					lv_usual.setVisibility(View.GONE);
				}else{
					linear_usual.setVisibility(View.VISIBLE);
					lv_usual.setVisibility(View.VISIBLE);
					lv_usual.setAdapter(new CommonAdapter(PatternOfPaymentActivity.this,listUsual2,R.layout.listitem_usual) {
						@Override
						public View getListItemview(ViewHolder holder, View convertView, ListItem item, final int position, ViewGroup parent) {
							holder.setText(R.id.tv_bank, item.bank_name);
							holder.setText(R.id.tv_other, item.bank_other);
							holder.setText(R.id.tv_name, "户名："+item.bank_owner);
							if (position== listUsual2.size()-1) {
								holder.getView(R.id.view_hide).setVisibility(View.GONE);
							}else{
								holder.getView(R.id.view_hide).setVisibility(View.VISIBLE);
							}
							try {
								imageLoader.displayImage(item.img, (ImageView) holder.getView(R.id.iv_bank_icon), ImageLoaderUtils_nostra13.getFadeOptions(R.drawable.icon, R.drawable.icon, R.drawable.icon));
							} catch (Exception e) {
							}
							return null;
						}
					});
					// Built with typeBank 1 captured, so a tap always takes the listUsual2 branch.
					lv_usual.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	
						@Override
						public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
							Intent intenta = new Intent(PatternOfPaymentActivity.this, BankVerifyActivity.class);
							intenta.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							Intent intt = getIntent();
							//信用卡
							if (typeBank==0) {
								intt.putExtra("typeBank", typeBank+"");
								intt.putExtra("validDate", ((ListItem) listUsual1.get(position)).validDate);
								intt.putExtra("cvv2", ((ListItem) listUsual1.get(position)).cvv2);
								intt.putExtra("bank_id", ((ListItem) listUsual1.get(position)).bank_id);
								
								intt.putExtra("bankBindId", ((ListItem) listUsual1.get(position)).bankBindId);
								intt.putExtra("bankCode", ((ListItem) listUsual1.get(position)).bankCode);
								intt.putExtra("bank_owner", ((ListItem) listUsual1.get(position)).bank_owner);
								intt.putExtra("identify", ((ListItem) listUsual1.get(position)).identify);
								intt.putExtra("phone", ((ListItem) listUsual1.get(position)).phone);
							
								
							}else
								//储蓄卡
								if (1 == typeBank) {
									intt.putExtra("typeBank", typeBank+"");
									intt.putExtra("validDate", ((ListItem) listUsual2.get(position)).validDate);
									intt.putExtra("cvv2", ((ListItem) listUsual2.get(position)).cvv2);
									intt.putExtra("bank_id", ((ListItem) listUsual2.get(position)).bank_id);
									
									intt.putExtra("bankBindId", ((ListItem) listUsual2.get(position)).bankBindId);
									intt.putExtra("bankCode", ((ListItem) listUsual2.get(position)).bankCode);
									intt.putExtra("bank_owner", ((ListItem) listUsual2.get(position)).bank_owner);
									intt.putExtra("identify", ((ListItem) listUsual2.get(position)).identify);
									intt.putExtra("phone", ((ListItem) listUsual2.get(position)).phone);
								
								}
							intt.putExtra("cardType", typeBank+"");
							intenta.putExtras(intt);
							startActivity(intenta);
							overridePendingTransition(R.anim.slide_right_in,R.anim.slide_left_out);
						}
					});
				}
				// When listCommon2 is empty the panel is shown, and any common rows from tab 0
				// disappear because the adapter is set to null.
				if(listCommon2.size()<=0){
					relative_refresh.setVisibility(View.VISIBLE);
					lv_list.setAdapter(null);
				}else{
					relative_refresh.setVisibility(View.GONE);
					adapterCommon = new CommonAdapter(PatternOfPaymentActivity.this,listCommon2,R.layout.listitem_common) {
						@Override
						public View getListItemview(ViewHolder holder, View convertView, ListItem item, int position, ViewGroup parent) {
							holder.setText(R.id.tv_bank, item.bank_name);
							Y.y("getListItemview:"+item.img);
							try {
								imageLoader.displayImage(item.img, (ImageView) holder.getView(R.id.iv_bank_icon), ImageLoaderUtils_nostra13.getFadeOptions(R.drawable.icon, R.drawable.icon, R.drawable.icon));
							} catch (Exception e) {
							}
							return null;
						}
					};
		
					lv_list.setAdapter(adapterCommon);
					lv_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
		
						@Override
						public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
							// 跳转
							Intent intenta = new Intent(PatternOfPaymentActivity.this, BankVerifyActivity.class);
							intenta.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							Intent intt = getIntent();
							intt.putExtra("typeBank", typeBank+"");
							intt.putExtra("validDate", ((ListItem) listCommon2.get(position)).validDate);
							intt.putExtra("cvv2", ((ListItem) listCommon2.get(position)).cvv2);
							intt.putExtra("bankBindId", "");
							intt.putExtra("bank_id", ((ListItem) listCommon2.get(position)).bank_id);
							intt.putExtra("bankCode", "");
							intt.putExtra("bank_owner", "");
							intt.putExtra("identify", "");
							intt.putExtra("phone", "");
							intt.putExtra("cardType", typeBank + "");
							intenta.putExtras(intt);
							startActivity(intenta);
							overridePendingTransition(R.anim.slide_right_in,R.anim.slide_left_out);
						}
					});
				}
			}
		
	}

	
	/**
	 * 请求银行卡列表
	 */
	private void stringRequestBank() {
		// Switches the panel to loading: the panel and progress are shown, the refresh icon and
		// text are hidden. Both callbacks below switch it back.
		relative_refresh.setVisibility(View.VISIBLE);
		tv_refresh.setVisibility(View.GONE);
		iv_refresh.setVisibility(View.GONE);
		linear_progress.setVisibility(View.VISIBLE);
		
		JSONObject jsonObject = new JSONObject();
		// Reads the ListItem the caller passed as extra "item". With no extras or no such item,
		// the exception is swallowed and the request is sent without productId.
		try {
			jsonObject.put("productId", ((ListItem)getIntent().getExtras().get("item")).id);
		} catch (Exception e1) {
		}
		// VolleyUtils builds the params and the key for Configs.bank. keyfin is copied now, so the
		// response is parsed with the key that was current when this request was built.
		final HashMap<String, String> params = VolleyUtils.returnParams(jsonObject, Configs.bank);
		final String keyfin = VolleyUtils.keyFinal;
		StringRequestSession stringRequest = new StringRequestSession(VolleyUtils.keyFinal, Request.Method.POST, Configs.BASE_SERVER_URL, params, new Response.Listener<String>() {

			@Override
			public void onResponse(String response) {
				tv_refresh.setVisibility(View.VISIBLE);
				iv_refresh.setVisibility(View.VISIBLE);
				linear_progress.setVisibility(View.GONE);
				// 响应含卡号、证件号和cvv2，只记录长度
				Y.i("yy", "stringRequestBank:" + (response == null ? 0 : response.length()));
				CustomProgressDialogUtils.dismissProcessDialog();
				VolleyUtils.parseJson(response, keyfin);
				// The outcome is read from VolleyUtils.flag, dataBodyString and msg right after
				// parseJson.
				if (Configs.SUCCESS.equals(VolleyUtils.flag) ) {
					JSONArray bankCards = VolleyUtils.optJSONArray(VolleyUtils.dataBodyString, "bankCards");
					JSONArray bankList = VolleyUtils.optJSONArray(VolleyUtils.dataBodyString, "bankList");
					// The panel stays visible only when neither array is present; initData then
					// decides again for each list.
					if (bankCards==null&&bankList==null) {
						relative_refresh.setVisibility(View.VISIBLE);
					}else{
						relative_refresh.setVisibility(View.GONE);
					}
					//已经绑定的银行卡
					if (bankCards!=null) {
						int length = bankCards.length();
						listUsual1 = new ArrayList<ListItem>();
						listUsual2 = new ArrayList<ListItem>();
						for (int i = 0; i < length; i++) {
							JSONObject dataBody = bankCards.optJSONObject(i);
							ListItem item = new ListItem();
							item.validDate = dataBody.optString("validDate", "");
							item.cvv2 = dataBody.optString("cvv2", "");
							try {
								// If "bank" is missing, bank is null. The NullPointerException is
								// caught, so the card is still added, but bank_name, bank_id and
								// img stay unset.
								JSONObject bank = dataBody.optJSONObject("bank");
								item.bank_name = bank.optString("name", "");
								item.bank_id = bank.optString("id", "");
								item.img       = Configs.BASE_IMAGE_URL + bank.optString("logoSmall", "");
							} catch (Exception e) {
								e.printStackTrace();
							}
							item.bank_owner  = dataBody.optString("name", "");
							item.bankCode    = dataBody.optString("bankAccount", "");
							item.identify    = dataBody.optString("certificateNo", "");
							item.bankBindId  = dataBody.optString("id", "");
							item.phone       = dataBody.optString("phone", "");
							//卡号：前3位***后4位；短卡号只显示尾号
							String bankCode =  item.bankCode ;
							try {
								// Masks the account number. "1234567890123" (13 characters)
								// becomes "卡号：123***0123", and "123456" becomes "尾号:3456". With
								// fewer than 4 characters substring throws, the exception is
								// caught and bank_other stays unset.
								if(item.bankCode.length()>8){
									item.bank_other = "卡号："+bankCode.substring(0, 3)+"***"+bankCode.substring(bankCode.length()-4, bankCode.length());
								}else{
									item.bank_other = "尾号:"+bankCode.substring(bankCode.length()-4, bankCode.length());
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
							// cardType "11" goes to the first tab and "10" to the second; a card
							// with any other value is dropped.
							if ("11".equals( dataBody.optString("cardType", ""))) {
								listUsual1.add(item);
							}else 
								if ("10".equals( dataBody.optString("cardType", ""))) {
									listUsual2.add(item);
							}
						}
					}
					//常用的但没有绑定银行卡
					if(bankList!=null){
						// As with bankCards, a missing bankList keeps the previous common lists.
						// These entries carry only bank data, so owner, account and phone stay
						// unset.
						int length = bankList.length();
						listCommon1 = new ArrayList<ListItem>();
						listCommon2 = new ArrayList<ListItem>();
						for (int i = 0; i < length; i++) {
							JSONObject dataBody = bankList.optJSONObject(i);
							ListItem item = new ListItem();
							item.validDate 	 = dataBody.optString("validDate", "");
							item.cvv2 		 = dataBody.optString("cvv2", "");
							item.bank_id     = dataBody.optString("id", "");
							item.bank_name   = dataBody.optString("name", "");
							item.img         = Configs.BASE_IMAGE_URL + dataBody.optString("logoSmall", "");
							if ("11".equals( dataBody.optString("cardType", ""))) {
								listCommon1.add(item);
							}else 
								if ("10".equals( dataBody.optString("cardType", ""))) {
									listCommon2.add(item);
								}
						}
					}

					// initData runs on every success, even one with neither array, and may then
					// request once more if all lists are still empty.
					initData();
				}else {
					// Flag "2" increments count first. From 0 the handler re-logs in and sends the
					// request again once; a second "2" raises count to 2 and only shows the
					// message.
					if(VolleyUtils.flag.equals("2")){
						count++;
						if(count<=1){
							ReLoginUtils.newInstance().reLogin(PatternOfPaymentActivity.this);
							stringRequestBank();
						}
					}
					// Any non-empty server message is shown as a toast, also after the re-login
					// attempt.
					if (!"".equals(VolleyUtils.msg)) {
						Utils.showToast(VolleyUtils.msg);
					}
				}
			}
		}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				// On a network error the panel shows the refresh icon. initData then keeps
				// whatever lists are already loaded, and if all of them are empty it requests
				// again while count is below 1.
				tv_refresh.setVisibility(View.VISIBLE);
				iv_refresh.setVisibility(View.VISIBLE);
				linear_progress.setVisibility(View.GONE);
				relative_refresh.setVisibility(View.VISIBLE);
				CustomProgressDialogUtils.dismissProcessDialog();
				initData();
			}
		});
		// 8000 ms timeout with 0 retries, so Volley reports a timeout to the error listener after
		// one attempt.
		RetryPolicy retryPolicy = new DefaultRetryPolicy(8000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
		stringRequest.setRetryPolicy(retryPolicy);
		// Queued under the tag Configs.bank.
		ShareApplication.getInstance().addToRequestQueue(stringRequest, Configs.bank);
	}

	@Override
	public String getPageName() {
		return "PatternOfPaymentActivity";
	}
	/**
	 * 从数据库读取已绑定的银行卡,按类型放入listUsual1/listUsual2,返回列数
	 */
	public int queryDB_num(String table, String[] columns, String selection, String[] selectionArgs, String groupBy, String having, String orderBy) {
		// Both bound-card lists are replaced before the query, so adapters already on screen keep
		// the old lists until new adapters are built. Each field goes through
		// RSAmethod.rsaDecrypt; a type of "1" adds the item to listUsual1, "2" to both lists, "0"
		// to listUsual2 and anything else to neither. Returns the cursor's column count, or 0 when
		// no row matched.
		listUsual1 = new ArrayList<ListItem>();
		listUsual2 = new ArrayList<ListItem>();
		int columnCount = 0;
		Cursor cursor = db.query(table, columns, selection, selectionArgs, groupBy, having, orderBy);
		while (cursor.moveToNext()) {
			columnCount = cursor.getColumnCount();
			Y.y("queryDB_num:"+columnCount);
			String title     = cursor.getString(cursor.getColumnIndex("title"));
			// The stored bank_id column ends up in item.bank_id, not in bankBindId.
			String bankBindId  = cursor.getString(cursor.getColumnIndex("bank_id"));
			String bank_owner = cursor.getString(cursor.getColumnIndex("bank_owner"));
			String identify = cursor.getString(cursor.getColumnIndex("identify"));
			String phone    = cursor.getString(cursor.getColumnIndex("phone"));
			String img      = cursor.getString(cursor.getColumnIndex("img"));
			String type      = cursor.getString(cursor.getColumnIndex("type"));

			ListItem item = new ListItem();
			item.bank_name     = RSAmethod.rsaDecrypt(this, title);
			item.bank_id      = RSAmethod.rsaDecrypt(this, bankBindId);
			item.bank_owner    = RSAmethod.rsaDecrypt(this, bank_owner);
			item.identify      = RSAmethod.rsaDecrypt(this, identify);
			item.phone        = RSAmethod.rsaDecrypt(this, phone);
			item.img          = RSAmethod.rsaDecrypt(this, img);
			
			// type is decrypted again for each comparison, up to three times per row.
			if("1".equals(RSAmethod.rsaDecrypt(this, type))){
				listUsual1.add(item);
			}else if("2".equals(RSAmethod.rsaDecrypt(this, type))){
				listUsual1.add(item);
				listUsual2.add(item);
			}else if("0".equals(RSAmethod.rsaDecrypt(this, type))){
				listUsual2.add(item);
			}
		}
		try {
			Y.y("数据库的长度："+listUsual1.size());
		} catch (Exception e) {
			e.printStackTrace();
		}
		cursor.close();
		return columnCount;
	}
	/**
	 * 从数据库读取常用银行,按类型放入listCommon1/listCommon2,返回列数
	 */
	public int queryDB_common(String table, String[] columns, String selection, String[] selectionArgs, String groupBy, String having, String orderBy) {
		// Works like the first queryDB_num but reads only title, img and type. A row whose type
		// decrypts to "2" is added to listCommon1 and listCommon2 as the same ListItem object.
		listCommon1 = new ArrayList<ListItem>();
		listCommon2 = new ArrayList<ListItem>();
		int columnCount = 0;
		Cursor cursor = db.query(table, columns, selection, selectionArgs, groupBy, having, orderBy);
		while (cursor.moveToNext()) {
			columnCount = cursor.getColumnCount();
			Y.y("queryDB_common:"+columnCount);
			String title     = cursor.getString(cursor.getColumnIndex("title"));
			Y.y("queryDB_common_while:"+title);
			String img      = cursor.getString(cursor.getColumnIndex("img"));
			Y.y("queryDB_common_while:"+img);
			String type      = cursor.getString(cursor.getColumnIndex("type"));
			Y.y("queryDB_common_while:"+type);

			ListItem item = new ListItem();
			Y.y("queryDB_common_while_1:");
			item.bank_name     = RSAmethod.rsaDecrypt(this, title);
			Y.y("queryDB_common_while_2:");
			item.img          = RSAmethod.rsaDecrypt(this, img);
			Y.y("queryDB_common_while_3:");
			if("1".equals(RSAmethod.rsaDecrypt(this, type))){
				listCommon1.add(item);
			}else if("2".equals(RSAmethod.rsaDecrypt(this, type))){
				listCommon1.add(item);
				listCommon2.add(item);
			}else if("0".equals(RSAmethod.rsaDecrypt(this, type))){
				listCommon2.add(item);
			}
			Y.y("queryDB_common_while_4:");
		}
		try {
			Y.y("listCommon数据库的长度："+listCommon1.size());
		} catch (Exception e) {
			e.printStackTrace();
		}
		cursor.close();
		return columnCount;
	}
	/**
	 * 查询数据库,返回第一行解密后的title,没有则返回空字符串
	 */
	public String queryDB_title(String table, String[] columns, String selection, String[] selectionArgs, String groupBy, String having, String orderBy) {
		// Only the first row is read, and the cursor is closed on both paths; with no match the
		// result is "".
		Cursor cursor = db.query(table, columns, selection, selectionArgs, groupBy, having, orderBy);
		if (cursor.moveToNext()) {
			String title = cursor.getString(cursor.getColumnIndex("title"));
			String decryptedTitle = RSAmethod.rsaDecrypt(this, title);
			cursor.close();
			return decryptedTitle;
		}
		cursor.close();
		return "";
	}
	/**
	 * 删除表中的所有数据
	 */
	public int deleteDB(String databaseName) {
		// databaseName is passed as the table with a null where clause, so every row of that table
		// is removed.
		int deletedRows = db.delete(databaseName, null,null);
		Y.y("deleteDB_collected_i"+deletedRows);
		return deletedRows;
	}
	/**
	 * 查询数据库,用于判断单个数据是否重复
	 * @return -2:标题与类名重复，-3:标题重复
	 */
	public int queryDB_num(String table,String[] columns,String selection,String[] selectionArgs,String groupBy,String having,String orderBy, String title, String type) {
		// Compares the stored title and type as stored, without decrypting, against the arguments.
		// The first row with an equal title decides: -2 if the type matches too, -3 if not, and 0
		// means no row has that title. With rows (A,"1") and (B,"0"), title B with type "1" gives
		// -3. title and type must be non-null, since equals is called on them for each row.
		int duplicateState = 0;
		Cursor cursor = db.query(table, columns, selection, selectionArgs, groupBy, having, orderBy);
		while (cursor.moveToNext()) {
			String title_sql	= cursor.getString(cursor.getColumnIndex("title"));
			String type_sql	= cursor.getString(cursor.getColumnIndex("type"));
			if(title.equals(title_sql) && type.equals(type_sql)){
				duplicateState = -2;
				cursor.close();
				return duplicateState;
			}else
				if(title.equals(title_sql) && !type.equals(type_sql)){
					duplicateState = -3;
					cursor.close();
					return duplicateState;
				}
		}
		cursor.close();
		return duplicateState;
	}
	
	/**
	 * 向数据库插入数据，如果标题重复而类型不同,则更新
	 */
	public long insertIntoDB(String table, ContentValues cv) {
		// A value under "title" or "type" that is not a String throws ClassCastException, and the
		// method returns the previous rowId without writing. A missing title is null and reaches
		// title.equals in the duplicate check, which throws once the table has a row.
		String title = null;
		String type  = null;
		try {
			title = (String) cv.get("title");
			type  = (String) cv.get("type");
		} catch (Exception e) {
			e.printStackTrace();
			return rowId;
		}
		Y.y("插入数据库");
		//判断数据库是否有相同的title相同的type -2:标题与类名重复，-3 标题重复
		int duplicateState = queryDB_num(table, null, null, null, null, null, null, title, type);
		if(-2 == duplicateState || -3 == duplicateState){
		}else {
			rowId = db.insert(table, null, cv);
		}
		if(-3 == duplicateState){
			updateDB_num(table, cv,"title=?",new String[]{title});
		}
		Y.y("insertIntoDB"+rowId);
		return rowId;
	}
	/**
	 * 按whereClause更新表中的数据,返回受影响的行数
	 */
	public int updateDB_num(String table,ContentValues cv, String whereClause, String[] whereArgs) {
		// Returns the number of rows db.update changed; a null whereClause updates every row of
		// the table.
		Y.y("updateDB_num1:");
		Y.y("updateDB_num2:");
		int i = db.update(table, cv, whereClause, whereArgs);
		Y.y("updateDB_num3:"+i);
		return i;
	}
	
	/**
	 * Both cleanup calls share one try, so if unregisterReceiver throws, removeActivity is skipped
	 * and the exception is only printed.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		try {
			unregisterReceiver(receiver);
			ShareApplication.share.removeActivity(this);
			Y.y("被广播杀死了");
		} catch (Exception e) {
			e.printStackTrace();
			Y.y("被广播杀死了:"+e.getMessage());
		}
	}
}
