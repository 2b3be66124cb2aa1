/*
 * Contract for two-way string encryption under a password key.
 */
package com.belrobex.financial_management.security;

public interface Encrpt {
	public String encrypt(String plainText, String pswKey) throws Exception;

	public String decrypt(String encryptText, String pswKey) throws Exception;
}
