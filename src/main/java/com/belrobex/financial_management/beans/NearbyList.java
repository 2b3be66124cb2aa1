/*
 * Serializable holder of string fields for one bank product entry. Every field starts as an empty
 * string, so a reader sees null only if null is assigned.
 */
package com.belrobex.financial_management.beans;

import java.io.Serializable;

public class NearbyList implements Serializable {
	public String title = "";
	public String icon_bank = "";
	public String cover_bank = "";
	public String maturity_yield = "";
	public String monetary = "";
	public String maturity_date = "";
	public String maturity_duration = "";
	public String bank_name = "";
	public String bank_id = "";
}
