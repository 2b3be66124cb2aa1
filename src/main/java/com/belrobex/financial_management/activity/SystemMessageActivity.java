/*
 * Fetches the system messages with one POST request and shows them in a list, with a refresh panel
 * shown in place of the list while it is empty. stringRequestSystemMessage turns the panel into a
 * spinner and sends the request. Its response listener parses the shared VolleyUtils results,
 * rebuilds listCommon1 and calls initData, which shows either the list or the retry panel. The
 * field count is shared by the two automatic re-requests. onCreate runs initView before initObject
 * because the request code touches the panel views at once.
 */
package com.belrobex.financial_management.activity;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.my.pulltorefresh.fragment.ListItem;
import com.my.pulltorefresh.fragment.ViewHolder;
import com.belrobex.financial_management.R;
import com.belrobex.financial_management.adapter.CommonAdapter;
import com.belrobex.financial_management.application.ShareApplication;
import com.belrobex.financial_management.config.Configs;
import com.belrobex.financial_management.customviews.CustomListView;
import com.belrobex.financial_management.customviews.OverScrollView;
import com.belrobex.financial_management.other.StringRequestSession;
import com.belrobex.financial_management.utils.ReLoginUtils;
import com.belrobex.financial_management.utils.Utils;
import com.belrobex.financial_management.utils.VolleyUtils;
import com.belrobex.financial_management.utils.Y;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class SystemMessageActivity extends BaseMobclickAgentActivity implements View.OnClickListener{
	
	private CustomListView lv_list;
	private OverScrollView overScrollView;
	private RelativeLayout relative_refresh;
	private LinearLayout linear_progress;
	private ImageView iv_refresh;
	private TextView tv_refresh;
	/**
	 * Counts automatic re-requests. Both initData's retry on an empty list and the reply with flag
	 * "2" raise it. Only a tap on the refresh panel sets it back to 0.
	 */
	private int count=0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.system_message);
		
		Utils.setTranslucentStatus(SystemMessageActivity.this, true);
		Utils.setStatusBarTintColor(SystemMessageActivity.this, getResources().getColor(R.color.color_main_title));
		
		initView();
		initObject();
		
		ShareApplication.share.addActivity(SystemMessageActivity.this);
	}
	
	private void initObject() {
		stringRequestSystemMessage();
	}
	
	@Override
	public String getPageName() {
		return "SystemMessageActivity";
	}
	
	
	
	/**
	 * Built again on every initData call that has items, so the list always shows the current
	 * listCommon1.
	 */
	CommonAdapter adapterUsual;
	//使用自定义Adapter
	ArrayList listCommon1=new ArrayList();//用于普通的ListView
	
	/**
	 * Picks the view state from listCommon1 alone. It runs after a successful parse and after a
	 * network error.
	 */
	private void initData() {
		
		// An empty list shows the tap-to-refresh panel (icon and text, no spinner) and hides the
		// scroll view.
		if(listCommon1.size()<=0){
			overScrollView.setVisibility(View.GONE);//隐藏ScrollView
			tv_refresh.setVisibility(View.VISIBLE);
			iv_refresh.setVisibility(View.VISIBLE);
			linear_progress.setVisibility(View.GONE);
			relative_refresh.setVisibility(View.VISIBLE);
			// Limits the automatic retry to one. With count 0 the first empty result sends one
			// more request and sets count to 1, and a second empty result sends nothing.
			if(count>=1){
				
			}else{
				stringRequestSystemMessage();
				count++;
			}
		}else{
			overScrollView.setVisibility(View.VISIBLE);//显示ScrollView
			relative_refresh.setVisibility(View.GONE);
			//选择性的显示
			if(listCommon1.size()<=0){
				relative_refresh.setVisibility(View.VISIBLE);
			}else{
				relative_refresh.setVisibility(View.GONE);
			}
			
			// Each row shows the message content (name) in tv_sys and the push time (string1) in
			// tv_time. The parsed title is stored but is not bound here.
			adapterUsual = new CommonAdapter(SystemMessageActivity.this, listCommon1, R.layout.listitem_system_mess) {
				
				@Override
				public View getListItemview(ViewHolder holder, View tag, ListItem object, int position,
						ViewGroup parent) {
					//根据初始化的数据设置控件的值
					holder.setText(R.id.tv_sys, object.name);
					holder.setText(R.id.tv_time, object.string1);
					return null;
				}
			};
			lv_list.setAdapter(adapterUsual);
		}
		
		// Set in both branches, so the list has a click listener even when it is hidden.
		lv_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			}
		});
	}
	


	/**
	 * Must run before any request, because stringRequestSystemMessage and its callbacks use these
	 * fields.
	 */
	private void initView() {
		((TextView) findViewById(R.id.tv_title)).setText("消息");
		lv_list = (CustomListView) findViewById(R.id.lv_list);
		overScrollView = (OverScrollView) findViewById(R.id.overScrollView);
		relative_refresh = (RelativeLayout) findViewById(R.id.relative_refresh);
		linear_progress = (LinearLayout) findViewById(R.id.linear_progress);
		
		iv_refresh = (ImageView) findViewById(R.id.iv_refresh);
		tv_refresh = (TextView) findViewById(R.id.tv_refresh);
		
		relative_refresh.setOnClickListener(this);
	}

	/**
	 * The refresh panel is registered in initView, so a tap on it lands here.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_back:
			finish();
			overridePendingTransition(R.anim.slide_left_in, R.anim.slide_right_out);
			break;
		
		case R.id.relative_refresh:
			// A manual refresh gives back the one automatic retry that initData and the flag "2"
			// branch share.
			count=0;
			stringRequestSystemMessage();
			break;
		default:
			break;
		}
	}
	
	/**
	 * Shows the spinner inside the refresh panel, then sends the request. The panel stays visible
	 * until the response decides.
	 */
	private void stringRequestSystemMessage(){
		//点击刷新重置
		relative_refresh.setVisibility(View.VISIBLE);
		tv_refresh.setVisibility(View.GONE);
		iv_refresh.setVisibility(View.GONE);
		linear_progress.setVisibility(View.VISIBLE);
		
		JSONObject jsonObject = new JSONObject();
		HashMap<String, String> params = VolleyUtils.returnParams(jsonObject, Configs.systemMsg);
		// keyFinal is read now and held, so this reply is parsed with the key in place when the
		// request was built, even if the shared field changes before the reply arrives.
		final String keyfin=VolleyUtils.keyFinal;
		StringRequestSession stringRequest = new StringRequestSession(VolleyUtils.keyFinal,
				Request.Method.POST, Configs.BASE_SERVER_URL,
				params, new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						tv_refresh.setVisibility(View.VISIBLE);
						iv_refresh.setVisibility(View.VISIBLE);
						linear_progress.setVisibility(View.GONE);
						Y.i("yy", "stringRequestSystemMessage:"+response);
						
						// Fills the shared VolleyUtils.flag, dataBodyString and msg that the
						// branches below read.
						VolleyUtils.parseJson(response, keyfin);
						if(Configs.SUCCESS.equals(VolleyUtils.flag)){
							JSONArray ja=VolleyUtils.optJSONArray(VolleyUtils.dataBodyString, "systemMsgs");
							
							// A missing "systemMsgs" array leaves the panel visible and keeps the
							// old listCommon1. initData then decides from that old content.
							if(ja==null){
								relative_refresh.setVisibility(View.VISIBLE);
							}else{
								relative_refresh.setVisibility(View.GONE);
							}
							
							int length;
							if(ja!=null){
								length = ja.length();
								// A new list replaces the old one, so a repeated load does not
								// append duplicates.
								listCommon1=new ArrayList();//先清空ArrayList，再添加
								for(int i=0;i<length;i++){
									JSONObject object=ja.optJSONObject(i);
									ListItem bean=new ListItem();
									bean.title=object.optString("title","");
									bean.name=object.optString("content","");
									bean.string1=object.optString("pushTime","");
									//添加到list中
									listCommon1.add(bean);
								}
							}
							
							initData();
						}else{
							// With count 0 this re-logs in and repeats the request once. A second
							// flag "2" reply raises count to 2 and stops the loop.
							if(VolleyUtils.flag.equals("2")){
								count++;
								if(count<=1){
									ReLoginUtils.newInstance().reLogin(SystemMessageActivity.this);
									stringRequestSystemMessage();
								}
							}
							// Any non-empty server message is toasted, whether or not a re-login
							// was tried.
							if(!"".equals(VolleyUtils.msg)){
								Utils.showToast(VolleyUtils.msg);
							} 
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						tv_refresh.setVisibility(View.VISIBLE);
						iv_refresh.setVisibility(View.VISIBLE);
						linear_progress.setVisibility(View.GONE);
						relative_refresh.setVisibility(View.VISIBLE);
						// On a network error the list held so far decides the view. An empty one
						// can still send its single automatic retry.
						initData();
					}
				});
		// An 8-second timeout with 0 Volley retries, so every retry comes from the count logic
		// above.
		RetryPolicy retryPolicy = new DefaultRetryPolicy(8*1000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
		stringRequest.setRetryPolicy(retryPolicy);
		ShareApplication.getInstance().addToRequestQueue(
				stringRequest, Configs.systemMsg);
	}
	
}
