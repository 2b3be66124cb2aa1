/*
 * Shows the about screen with the app name and installed version, opens the version, company and
 * agreement pages, and checks for updates. On creation the static requestVersion posts a version
 * request and saves the server's androidCode, androidVersion, versionData and downloadUrl through
 * PreferencesHelper. A later tap on the update row reads those saved values on a worker thread,
 * compares the code with the installed version code, and posts a dialog back to the UI thread. The
 * dialog's ok button downloads using the downloadUrl and newVer fields that update filled in, so
 * update must run before an update dialog is shown. Every reply is parsed by
 * VolleyUtils.parseJson, and its result is read from the static fields flag, dataBodyString and
 * msg.
 */
package com.belrobex.financial_management.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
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
import com.belrobex.financial_management.utils.CustomProgressDialogUtils;
import com.belrobex.financial_management.utils.DownLoadManagerUtils;
import com.belrobex.financial_management.utils.PicToastUtil;
import com.belrobex.financial_management.utils.PreferencesHelper;
import com.belrobex.financial_management.utils.Utils;
import com.belrobex.financial_management.utils.VolleyUtils;
import com.belrobex.financial_management.utils.Y;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class AboutActivity extends BaseMobclickAgentActivity {
	private TextView tv_version;
	/**
	 * update fills these from saved preferences only when a newer server version exists; the
	 * dialog text and the download request then read them.
	 */
	private String content, newVer, verName, downloadUrl;
	private int serverCode = 0;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about);
		Utils.setTranslucentStatus(this, true);
		Utils.setStatusBarTintColor(this, getResources().getColor(R.color.color_main_title));
		initView();
		initData();
		// Registers this activity in the activity list kept by ShareApplication.share.
		ShareApplication.share.addActivity(this);
	}

	private void initData() {
		// Passing null means nothing runs after the reply; update reads the saved values later.
		requestVersion(null);
	}

	/**
	 * 获取服务器上的最新版本，供检查更新和分享使用；done（可为 null）在应答或出错后运行
	 */
	public static void requestVersion(final Runnable done) {
		JSONObject jsonObject = new JSONObject();
		HashMap<String, String> params = VolleyUtils.returnParams(jsonObject, Configs.version, true);
		// keyFinal is copied into a final local before the callbacks are built, so parseJson gets
		// the key read when the request was made, not whatever the shared static field holds when
		// the reply arrives.
		final String keyfin = VolleyUtils.keyFinal;
		StringRequestSession stringRequest = new StringRequestSession(VolleyUtils.keyFinal, Request.Method.POST, Configs.BASE_SERVER_URL, params, new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				Y.i("yy", "stringRequestVersion:" + response);
				VolleyUtils.parseJson(response, keyfin);
				// The parsed fields are static on VolleyUtils, so they are read straight after
				// parseJson, within the same callback.
				if (Configs.SUCCESS.equals(VolleyUtils.flag)) {
					String dataBody = VolleyUtils.dataBodyString;
					try {
						// A non-numeric or empty androidCode throws NumberFormatException, which
						// is caught so the three string values below are still saved; the earlier
						// saved code then stays in place.
						PreferencesHelper.putInt("androidCode", Integer.parseInt(VolleyUtils.optString(dataBody, "androidCode")));
					} catch (NumberFormatException e) {
						e.printStackTrace();
					}
					PreferencesHelper.putString("androidVersion", VolleyUtils.optString(dataBody, "androidVersion"));
					PreferencesHelper.putString("versionData", VolleyUtils.optString(dataBody, "versionData"));
					PreferencesHelper.putString("downloadUrl", VolleyUtils.optString(dataBody, "downloadUrl"));
				}
				// done runs after any reply, whether flag is SUCCESS or not, and the error
				// listener runs it too, so a caller waiting on it always resumes.
				if (done != null) {
					done.run();
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				if (done != null) {
					done.run();
				}
			}
		});
		// 8000 ms timeout with 0 retries: a slow server gives one error callback after about eight
		// seconds instead of repeated posts.
		RetryPolicy retryPolicy = new DefaultRetryPolicy(8000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
		stringRequest.setRetryPolicy(retryPolicy);
		ShareApplication.getInstance().addToRequestQueue(stringRequest, Configs.version);
	}

	private void initView() {
		TextView tv_title = (TextView) findViewById(R.id.tv_title);
		tv_title.setText("关于");
		tv_version = (TextView) findViewById(R.id.tv_version);
		String appName = Utils.getAppName(this);
		// The app name and the version string are joined with no separator between them.
		tv_version.setText(appName + Utils.getVersion(this));
	}

	/**
	 * Public with a single View argument, which is the form Android needs for a handler named in a
	 * layout's android:onClick attribute.
	 */
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.linear_version:
			Intent intentVersion = new Intent(AboutActivity.this, VersionActivity.class);
			startActivity(intentVersion);
			// Forward pages slide in from the right; the iv_back case uses the reverse pair of
			// animations.
			overridePendingTransition(R.anim.slide_right_in,
					R.anim.slide_left_out);
			break;
		case R.id.linear_company:
			Intent intentCompany = new Intent(AboutActivity.this, CompanyActivity.class);
			startActivity(intentCompany);
			overridePendingTransition(R.anim.slide_right_in,
					R.anim.slide_left_out);
			break;
		case R.id.linear_update:
			// version check runs off the UI thread
			new Thread(new Runnable() {
				
				@Override
				public void run() {
					update();
				}
			}).start();
			break;
		case R.id.tv_ss:
			Intent intentWebView = new Intent(AboutActivity.this, WebViewActivity.class);
			intentWebView.putExtra("url", "http://finance-app.example/financePage/userAgreement.html");
			startActivity(intentWebView);
			overridePendingTransition(R.anim.slide_right_in,
					R.anim.slide_left_out);
			break;
		case R.id.iv_back:
			finish();
			overridePendingTransition(R.anim.slide_left_in, R.anim.slide_right_out);
			break;

		}
	}
	 /**
	  * Reads only saved preferences, so it reflects the last requestVersion reply rather than a
	  * fresh server check. Both dialogs are posted through runOnUiThread because this runs on the
	  * worker thread started in onClick, and views may only be touched on the UI thread.
	  */
	 private void update() {
			try {
				Y.y("版本更新:" + 1);
				int serverCode = PreferencesHelper.getInt("androidCode");
				Y.y("版本更新:" + 3);
				Y.y("androidCode:" + serverCode);
				final int localCode = Utils.getVersionCode(this);
				Y.y("localCode:" + localCode);
				Y.y("版本更新:" + 4);
				// An update is offered only when the saved server code is above the installed code
				// and the installed code is non-zero. For example, saved 5 and local 4 gives the
				// update dialog, while saved 4 and local 4, or a saved 0, takes the "latest
				// version" branch.
				if (serverCode > localCode && localCode != 0) {
					downloadUrl = PreferencesHelper.getString("downloadUrl");
					verName = Utils.getVersion(this);
					Y.y("verName:" + verName);
					newVer = PreferencesHelper.getString("androidVersion");
					Y.y("newVer:" + newVer);
					content = PreferencesHelper.getString("versionData");
					Y.y("content:" + content);
					final int finalServerCode = serverCode;
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							if (localCode < finalServerCode) {
								StringBuffer sb = new StringBuffer();
								sb.append("●当前版本:");
								sb.append(verName);
								sb.append("\n\n●发现新版本:");
								sb.append(newVer);
								sb.append("\n\n●描述：");
								sb.append(content);
								sb.append("\n\n●是否更新?");
								showUpdateDialog(AboutActivity.this, sb.toString(), true);
							}
						}
					});
				} else {
					Y.y("版本更新:" + "else");
					Y.y("版本更新:" + PreferencesHelper.getString("appVersion"));
					Y.y("appVersion:" + PreferencesHelper.getString("appVersion"));
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							Y.y("版本更新:" + 2);
							StringBuffer sb = new StringBuffer();
							sb.append("●当前版本:");
							// This branch shows the saved appVersion string, not the installed
							// version name used in the update branch.
							sb.append(PreferencesHelper.getString("appVersion"));
							sb.append("\n\n●已是最新版本");
							showUpdateDialog(AboutActivity.this, sb.toString(), false);
						}
					});
				}
			} catch (Exception e) {
				Y.y("版本更新:" + e.getMessage());
			}

	 }
	 /**
	  * With isUpdate true, ok starts a download and cancel closes the dialog; with isUpdate false,
	  * cancel is hidden and ok only closes it.
	  */
	 public void showUpdateDialog(final Context context, String desc, final boolean isUpdate) {
		 LayoutInflater factory = LayoutInflater.from(context);
		 final View view = factory.inflate(R.layout.update_layout, null);
		 final AlertDialog mDialog = new AlertDialog.Builder(context).create();
		 TextView com_desc=(TextView)view.findViewById(R.id.desc); 
		 Button ok=(Button)view.findViewById(R.id.ok);
		 Button cancel=(Button)view.findViewById(R.id.cancel);
		 com_desc.setText(desc);
		 ok.setOnClickListener(new View.OnClickListener() {
			 
			 @Override
			 public void onClick(View arg0) {
				 if(isUpdate){
					 // The file name is saved before the download starts and is also passed to
					 // requestDownLoad. It is built as app name + newVer + ".apk", so a name X and
					 // a version 1.2 give "X1.2.apk".
					 PreferencesHelper.putString("fileName", getResources()
							 .getString(R.string.app_name)
							 + newVer
							 + ".apk");
					 DownLoadManagerUtils.newInstance(context).requestDownLoad(downloadUrl, getResources().getString(R.string.app_name) + newVer + ".apk", 
							 getResources().getString(R.string.app_name) + "新版本" + newVer);
					 mDialog.dismiss();
				 }else{
					 mDialog.dismiss();
				 }
			 }
		 });
		 if (!isUpdate) {
			 cancel.setVisibility(View.GONE);
		 }else{
			 cancel.setOnClickListener(new View.OnClickListener() {
				 
				 @Override
				 public void onClick(View arg0) {
					 mDialog.dismiss();
				 }
			 });
		 }
		 view.setPadding(32, 0, 32, 0);
		 mDialog.show(); 
		 // Window styling and setContentView come after show, because an AlertDialog builds its
		 // window content when it is shown; the transparent background lets the custom layout
		 // supply its own look.
		 mDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT)); 
		 mDialog.getWindow().setContentView(view);
		 // The back key closes the dialog, but a touch outside it does not.
		 mDialog.setCancelable(true);
		 mDialog.setCanceledOnTouchOutside(false);
	 }
	 /**
	  * Posts a login with an empty body while a progress dialog is shown, and dismisses that
	  * dialog on both reply and error. On SUCCESS it saves logined, token and userid. If a
	  * HomePageActivity is registered, it removes it from the list and sends a broadcast with that
	  * action, then starts a new home page and finishes this screen.
	  */
	 private void stringRequestLogin() {
			CustomProgressDialogUtils.showProcessDialog(this, "正在登录。。");
			JSONObject jsonObject = new JSONObject();
			
			HashMap<String, String> params = VolleyUtils.returnParams(jsonObject, Configs.login, true);
			 
			 final String keyfin = VolleyUtils.keyFinal;
			 StringRequestSession stringRequest = new StringRequestSession(VolleyUtils.keyFinal, Request.Method.POST, Configs.BASE_SERVER_URL, params, new Response.Listener<String>() {
				 @Override
				 public void onResponse(String response) {
					 Y.i("yy", "stringRequestLogin:" + response);
					 CustomProgressDialogUtils.dismissProcessDialog();
					 VolleyUtils.parseJson(response, keyfin);
					 if (Configs.SUCCESS.equals(VolleyUtils.flag)) {
						 VolleyUtils.optString(VolleyUtils.dataBodyString, "balance");
						 String token = VolleyUtils.optString(VolleyUtils.dataBodyString, "token");
						 String userId = VolleyUtils.optString(VolleyUtils.dataBodyString, "userId");
						 VolleyUtils.optString(VolleyUtils.dataBodyString, "plate");
						 // An empty server msg falls back to a fixed success text; otherwise the
						 // server's own message is shown.
						 PicToastUtil.showPicToast(AboutActivity.this, "".equals(VolleyUtils.msg) ? "登录成功！" : VolleyUtils.msg);
						 PreferencesHelper.putBoolean("logined", true);
						 PreferencesHelper.putString("token", token);
						 PreferencesHelper.putString("userid", userId);
						 if (ShareApplication.share.hasActivity(HomePageActivity.class)) {
							 ShareApplication.share.removeActivity(HomePageActivity.class);
							 Intent intentBroadcast = new Intent();  
					         intentBroadcast.setAction("com.belrobex.financial_management.HomepageActivity");  
					         sendBroadcast(intentBroadcast); 
						 }
						 Intent home = new Intent(AboutActivity.this, HomePageActivity.class);
						 startActivity(home);
						 overridePendingTransition(R.anim.slide_right_in,R.anim.slide_left_out);
						 finish();
					 }else {
						 PicToastUtil.showPicToast(AboutActivity.this, "".equals(VolleyUtils.msg) ? "登录失败！" : VolleyUtils.msg);
					 }
				 }
			 }, new Response.ErrorListener() {
				 @Override
				 public void onErrorResponse(VolleyError error) {
					 Utils.showToast("访问服务出错啦,呜呜!");
					 CustomProgressDialogUtils.dismissProcessDialog();
				 }
			 });
			 RetryPolicy retryPolicy = new DefaultRetryPolicy(8000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
			 stringRequest.setRetryPolicy(retryPolicy);
			 ShareApplication.getInstance().addToRequestQueue(stringRequest, Configs.login);
		}
   
    
    /**
     * Sends funid 52 to Configs.forgetPassword, with Configs.captcha_register as the second
     * returnParams argument. onResponse only passes the reply to Y.i, and an error shows a toast.
     */
    private void stringRequestForgetPassword() {
    	JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("funid", "52");
		} catch (JSONException e) {
			e.printStackTrace();
		 }
		 HashMap<String, String> params = VolleyUtils.returnParams(jsonObject, Configs.captcha_register);
		 StringRequestSession stringRequest = new StringRequestSession(VolleyUtils.keyFinal, Request.Method.POST, Configs.forgetPassword, params, new Response.Listener<String>() {
			 @Override
			 public void onResponse(String response) {
				 Y.i("yy", "stringRequestForgetPassword:" + response);
			 }
		 }, new Response.ErrorListener() {
			 @Override
			 public void onErrorResponse(VolleyError error) {
				 Utils.showToast("访问服务出错啦,呜呜!");
			 }
		 });
		 RetryPolicy retryPolicy = new DefaultRetryPolicy(8000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
		 stringRequest.setRetryPolicy(retryPolicy);
		 ShareApplication.getInstance().addToRequestQueue(stringRequest, Configs.forgetPassword);
    }
   @Override
	public String getPageName() {
		return "AboutActivity";
	}
}
