package com.my.pulltorefresh.pullableview;

/**
 * 定义了是否可以下拉或上拉加载的接口
 * 
 */
public interface Pullable {
	/**
	 * 判断是否可以下拉加载
	 * @return
	 */
	public boolean canPullDown();
	
	/**
	 * 判断是否可以上拉加载
	 * @return
	 */
	public boolean canPullUp();

}
