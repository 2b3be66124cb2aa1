package com.belrobex.financial_management;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
