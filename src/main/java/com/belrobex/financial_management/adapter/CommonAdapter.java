package com.belrobex.financial_management.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.my.pulltorefresh.fragment.ListItem;
import com.my.pulltorefresh.fragment.ViewHolder;

import java.util.List;

/**
 * 通用Adapter：每行用itemLayoutId布局，子类在getListItemview里给控件设置值
 */
public abstract class CommonAdapter extends BaseAdapter {

	protected Context mContext;
	/** ListItem 的列表 */
	protected List mDatas;
	protected final int mItemLayoutId;

	public CommonAdapter(Context context, List mDatas, int itemLayoutId) {
		this.mContext = context;
		this.mDatas = mDatas;
		this.mItemLayoutId = itemLayoutId;
	}

	@Override
	public int getCount() {
		return mDatas == null ? 0 : mDatas.size();
	}

	@Override
	public Object getItem(int position) {
		return mDatas.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = ViewHolder.get(mContext, convertView, parent, mItemLayoutId);
		View view = getListItemview(holder, holder.getConvertView(), (ListItem) getItem(position), position, parent);
		// 返回null时使用ViewHolder的View
		return view != null ? view : holder.getConvertView();
	}

	/**
	 * 设置一行的控件
	 * 
	 * @return 一般返回null
	 */
	public abstract View getListItemview(ViewHolder holder, View convertView, ListItem item, int position,
			ViewGroup parent);
}
