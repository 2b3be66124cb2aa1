/*
 * Contains one static method whose body is empty, so calling it has no effect.
 */
package com.belrobex.financial_management.utils;

public class AsyncTaskUtil {

	public static void newInstance() {
	}
}
