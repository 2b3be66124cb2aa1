/*
 * Lazily creates a single SQLiteOpenHelper for the app database. It is built on the application
 * context so it can outlive any Activity, and it takes the database name and version from Configs.
 */
package com.belrobex.financial_management.utils;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.belrobex.financial_management.application.ShareApplication;
import com.belrobex.financial_management.config.Configs;

/**
 * 应用的数据库，基于Application的Context
 */
public class MySQLiteOpenHelper extends SQLiteOpenHelper {

	private static MySQLiteOpenHelper instance;

	private MySQLiteOpenHelper() {
		super(ShareApplication.getInstance(), Configs.DATABASE_NAME, null, Configs.DATABASE_VERSION);
	}

	/**
	 * synchronized stops two threads that make the first call at the same time from each building
	 * their own helper.
	 */
	public static synchronized MySQLiteOpenHelper getInstance() {
		if (instance == null) {
			instance = new MySQLiteOpenHelper();
		}
		return instance;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
