/*
 * Flat, mutable row model that parsers fill field by field, such as
 * Fragment_My_finance_pull2refresh.parseJson. Every String field starts as "", so readers test for
 * "" rather than null, and every List starts empty. The type parameter T is not used by any
 * member.
 */
package com.my.pulltorefresh.fragment;

import java.util.ArrayList;
import java.util.List;

public class ListItem<T> extends Entity {
	public String pi = "";
	public String flag = "";
	public String msg = "";// 错误信息

	/**
	 * Raw, untyped list. Callers must cast the elements they read back.
	 */
	public List mdatas = new ArrayList();
	public List mdatasPackage = new ArrayList();
	public boolean isDataNULL = false;

	public String id = "";
	public String name = "";
	public String title = "";
	/**
	 * In the finance fragment, icon_bank and cover_bank hold full image URLs. Only the part before
	 * the first ";" is displayed.
	 */
	public String icon_bank = "";
	public String cover_bank = "";
	public String maturity_yield = "";
	public String monetary = "";
	public String raise_num = "";
	public String maturity_date = "";
	public String maturity_duration = "";
	/**
	 * The finance fragment shows "银行未知" when bank_name is "", and "卡号未知" when bankCode is "".
	 */
	public String bank_name = "";
	public String bank_other = "";
	public String bank_id = "";
	public String benefitAmount = "";// 总收益
	public String bankBindId = "";
	public String bankCode = "";
	public String raiseState = "";
	public String target_amount = "";// 目标金额
	public String string1 = "";
	public String string2 = "";
	public String string3 = "";
	public String string4 = "";
	public String string5 = "";
	public String string6 = "";
	public String string7 = "";
	public String string3Type = "";
	public String notice = "";
	public String period = "";    //投资期限
	public String bank_owner = "";
	public String identify = "";
	public String phone = "";
	public String img = "";
	public String img1 = "";
	public String img2 = "";
	public String validDate = "";
	public String cvv2 = "";
	//理财产品，历史收益
	public List vPast = new ArrayList();
	//理财产品，历史收益
	public List vPastTemp = new ArrayList();
	//理财产品，详情付息情况进展
	public List vDiary = new ArrayList();
	//理财产品，评论
	public List vComments = new ArrayList();
}
