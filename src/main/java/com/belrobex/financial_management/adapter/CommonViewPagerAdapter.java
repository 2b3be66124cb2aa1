/*
 * Builds a ViewPager page for each ListItem of a financial product. Each page loads the bank icon
 * and cover images, draws a funding progress bar and formats the expected yield as a percent. It
 * also fills the other labels with fallback text and wires the buy button, which branches on login
 * state and raiseState. Each page carries its own row of dots, one per item, with only the dot of
 * its own position enabled. The Context must be an Activity, because click handlers cast it to
 * play transitions.
 */
package com.belrobex.financial_management.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.AbsoluteSizeSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.my.pulltorefresh.fragment.ListItem;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.belrobex.financial_management.R;
import com.belrobex.financial_management.activity.LoginActivity;
import com.belrobex.financial_management.activity.PurchaseActivity;
import com.belrobex.financial_management.utils.ImageLoaderUtils_nostra13;
import com.belrobex.financial_management.utils.PreferencesHelper;
import com.belrobex.financial_management.utils.Utils;
import com.belrobex.financial_management.utils.Y;

import java.util.List;

public class CommonViewPagerAdapter extends PagerAdapter{
	
	ImageLoader imageLoader2;
	private Context mContext;
	private List<ListItem> mList;
	/**
	 * Stored but not read. instantiateItem always inflates R.layout.listitem_recommend.
	 */
	protected final int mItemLayoutId;
	
	/**
	 * The list is kept by reference, not copied, so getCount and initDots use its current size.
	 */
	public CommonViewPagerAdapter(List<ListItem> mList, Context mContext,int mItemLayoutId){
		this.mContext=mContext;
		this.mList=mList;
		this.mItemLayoutId=mItemLayoutId;
		imageLoader2=ImageLoaderUtils_nostra13.initImageLoader(mContext);
	}

	@Override
	public int getCount() {
		return mList.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// Each page object is the inflated view that instantiateItem returns.
		return view == object;
	}

	/**
	 * A single field that is overwritten on each instantiateItem call, so it points to the most
	 * recently built page.
	 */
	TextView tv_maturity_yield;
	@Override
	public Object instantiateItem(ViewGroup container, final int position) {
		View view =View.inflate(mContext, R.layout.listitem_recommend, null);
		
		// This item is captured final, so the button listener acts on this page's product.
		final ListItem item=mList.get(position);
		
		//初始化控件
		ImageView iv_bank_icon=(ImageView)view.findViewById(R.id.iv_bank_icon);
		ImageView iv_bank_cover=(ImageView)view.findViewById(R.id.iv_bank_cover);
		TextView tv_raise_state=(TextView)view.findViewById(R.id.tv_raise_state);
		TextView tv_target_amount=(TextView)view.findViewById(R.id.tv_target_amount);
		tv_maturity_yield=(TextView)view.findViewById(R.id.tv_maturity_yield);
		TextView tv_monetary=(TextView)view.findViewById(R.id.tv_monetary);
		TextView tv_raise_num=(TextView)view.findViewById(R.id.tv_raise_num);
		TextView tv_maturity_duration=(TextView)view.findViewById(R.id.tv_maturity_duration);
		TextView tv_ensure=(TextView)view.findViewById(R.id.tv_ensure);
		
		TextView tv_name=(TextView)view.findViewById(R.id.tv_name);
		TextView tv_bank_title=(TextView)view.findViewById(R.id.tv_bank_title);
		TextView tv_1=(TextView)view.findViewById(R.id.tv_1);
		TextView tv_2=(TextView)view.findViewById(R.id.tv_2);
		TextView tv_3=(TextView)view.findViewById(R.id.tv_3);
		TextView tv_4=(TextView)view.findViewById(R.id.tv_4);
		TextView tv_5=(TextView)view.findViewById(R.id.tv_5);
		TextView tv_6=(TextView)view.findViewById(R.id.tv_6);
		TextView tv_notice=(TextView)view.findViewById(R.id.tv_notice);
		ProgressBar pb=(ProgressBar)view.findViewById(R.id.pb);
		LinearLayout linear_dot=(LinearLayout)view.findViewById(R.id.linear_dot);
		
		/**设置内容**/
		try {
      		 // icon_bank may hold several URLs separated by ';'. Only the first is loaded, and any
      		 // exception, such as a null field, skips loading.
      		 String[] imgs=item.icon_bank.split(";");
      		 imageLoader2.displayImage(imgs[0], iv_bank_icon, ImageLoaderUtils_nostra13.getFadeOptions(R.drawable.bg_default_listitem2,R.drawable.bg_default_listitem2,R.drawable.bg_default_listitem2));
      	 }catch(Exception e){
      	 }
		try {
      		 String[] imgs=item.cover_bank.split(";");
      		imageLoader2.displayImage(imgs[0], iv_bank_cover, ImageLoaderUtils_nostra13.getFadeOptions(R.drawable.bg_default_listitem1,R.drawable.bg_default_listitem1,R.drawable.bg_default_listitem1));
      	 }catch(Exception e){
      	 }
		
		// Progress is the share of the target already raised, in percent. For example, 3000 of
		// 12000 gives 3000*100/12000 = 25. The long cast keeps monetary*100 from overflowing int,
		// and a zero target or non-numeric text gives 0.
		try {
			int monetary = Integer.parseInt(item.monetary);
			int target_amount=Integer.parseInt(item.target_amount);
			if(target_amount==0){
				pb.setProgress(0);
			}else{
				// Capped at 100 when the raised amount is larger than the target.
				pb.setProgress((int) Math.min(100, (long) monetary*100/target_amount));//进度最多为100
			}
		} catch (NumberFormatException e) {
			e.printStackTrace();
			pb.setProgress(0);
		}
		
		tv_name.setText("".equals(item.name)?"理财名称未知":item.name);
		tv_bank_title.setText("".equals(item.title)?"理财类型未知":item.title);
		// Shows period followed by the day suffix, with no check for an empty value.
		tv_raise_state.setText(item.period+"天");
		tv_target_amount.setText("".equals(item.target_amount)?"筹集总数未知":"目标筹集金额"+item.target_amount+"元");
		try {
			if(!"".equals(item.maturity_yield)){
				double parseDouble = Double.parseDouble(item.maturity_yield);
				// The yield is stored as a fraction: "0.05" shows as "5.0%". Rounding to two places
				// keeps double tails away, e.g. 0.07 shows as "7.0%".
				String avgStr=Math.round(parseDouble*10000)/100.0+"";
				SpannableString ss=new SpannableString(avgStr+"%");
				// The span covers only the trailing "%", from the end of the number to the end,
				// and sets it at 20 px.
				ss.setSpan(new AbsoluteSizeSpan(20), avgStr.length(), ss.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				
				Message message=mHandler.obtainMessage();
				message.what=position+100;
				message.obj=parseDouble*100;
				Y.y("aa:"+message.obj);
				
				tv_maturity_yield.setText(ss);
			}
		} catch (NumberFormatException e) {
			// Reached when maturity_yield is not a number, so the raw text is shown as it is.
			tv_maturity_yield.setText("".equals(item.maturity_yield)?"预期利率未知":item.maturity_yield);
		}
		tv_monetary.setText("".equals(item.monetary)?"已筹金额未知":item.monetary);
		tv_raise_num.setText("".equals(item.raise_num)?"购买人数未知":item.raise_num);
		tv_maturity_duration.setText("".equals(item.maturity_duration)?"剩余时间未知":item.maturity_duration);
		
		tv_1.setText("".equals(item.string1)?"":item.string1);
		tv_2.setText("".equals(item.string2)?"":item.string2);
		try {
			if(!"".equals(item.string3)){
				double parseDouble = Double.parseDouble(item.string3);
				// Multiplied by 100 without rounding, for example "0.5" shows as "50.0". Text that
				// does not parse is shown unchanged by the catch below.
				String avgStr=parseDouble*100+"";
				tv_3.setText(avgStr);
			}
		} catch (NumberFormatException e) {
			tv_3.setText("".equals(item.string3)?"":item.string3);
		}
		tv_4.setText("".equals(item.string4)?"":item.string4);
		tv_5.setText("".equals(item.string5)?"":item.string5);
		tv_6.setText("".equals(item.string6)?"":item.string6);
		tv_notice.setText("".equals(item.notice)?"":item.notice);
		// A logged-in user goes by raiseState: "21" opens PurchaseActivity with the item, "22" and
		// "23" show a toast, and any other value does nothing. A user who is not logged in is sent
		// to LoginActivity.
		tv_ensure.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(PreferencesHelper.getBoolean("logined")){
					if("21".equals(item.raiseState)){
						Intent intentPurchase=new Intent(mContext, PurchaseActivity.class);
						intentPurchase.putExtra("item", item);
						mContext.startActivity(intentPurchase);
						((Activity)mContext).overridePendingTransition(R.anim.slide_right_in, R.anim.slide_left_out);
					}else if("22".equals(item.raiseState)){
						Utils.showToast("筹集已结束");
					}else if("23".equals(item.raiseState)){
						Utils.showToast("筹集即将发行,敬请期待");
					}
				}else{
					Intent intentLogin=new Intent(mContext, LoginActivity.class);
					mContext.startActivity(intentLogin);
					((Activity)mContext).overridePendingTransition(R.anim.slide_right_in, R.anim.slide_left_out);
				}
			}
		});
		
		// The view is freshly inflated, so each page builds its own dot row without duplicates.
		// updateDot then enables only the dot matching this page.
		initDots(linear_dot);
		updateDot(linear_dot, position);
		container.addView(view);
		return view;
	}

   Handler mHandler=new Handler(){
		@Override
		public void handleMessage(final Message msg){
				new Thread(new Runnable() {
					public void run() {
						Y.y("转转："+1);
						double aa=(Double)msg.obj;
						String avgStr=aa+"";
						Y.y("转转："+2);
							int a=0;
							int lg=5000;
							Y.y("转转："+3);
							SpannableString ss=new SpannableString(aa+"%");
							Y.y("转转："+4);
							ss.setSpan(new AbsoluteSizeSpan(20), avgStr.length(), ss.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
							Y.y("转转："+5);
							Y.y("转转："+6);
							int sleepTime=100;
							// 数字逐步滚动到目标值
							while(a<=lg){
								Y.y("转转："+7);
								a=a+sleepTime;
								try {
									Thread.sleep(sleepTime);
									// a1 is the share a/lg of the target value. For example, with
									// aa 5.0 and a 2500 it gives 2500/5000*5.0 = 2.5.
									final double a1=(double)a/lg*aa;
									SpannableString ss1=new SpannableString(a1+"%");
									ss1.setSpan(new AbsoluteSizeSpan(20), (a1+"").length(), ss1.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
									tv_maturity_yield.setText(ss1);
									
								} catch (InterruptedException e) {
									e.printStackTrace();
									Y.y("转转出错了");
								}
							}
							Y.y("转转："+8);
					}
				}).start();
		}
	};
	
	//加载点
	private void initDots(LinearLayout linear_dot) {
		// Adds one 10 dp square dot per item, drawn with selector_dot. Every dot but the first
		// gets a 5 px left gap, and all get a 5 px bottom gap.
		for(int i=0;i<mList.size();i++){
			View view=new View(mContext);
			LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(Utils.dip2px(mContext, 10), Utils.dip2px(mContext, 10));
			if(i!=0){
				params.leftMargin=5;
			}
			params.bottomMargin=5;
			view.setLayoutParams(params);
			view.setBackgroundResource(R.drawable.selector_dot);
			linear_dot.addView(view);
		}
	}
	
	/**
	 * Enables only the dot at position and disables the rest, so the selector shows which page
	 * this is.
	 */
	private void updateDot(LinearLayout linear_dot, int position) {
		int childCount = linear_dot.getChildCount();
		for (int i = 0; i < childCount; i++) {
			linear_dot.getChildAt(i).setEnabled(i==position);
		}
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		Y.y("CommonViewPagerAdapter:destroyItem");
		// Undoes the addView from instantiateItem. The returned object is the page view itself.
		container.removeView((View) object);
	}

}
