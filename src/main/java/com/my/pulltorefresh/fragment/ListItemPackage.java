/*
 * Serializable wrapper for a typed list. packageList stays null until assigned.
 */
package com.my.pulltorefresh.fragment;

import java.util.List;

public class ListItemPackage<T> extends Entity {
	public List<T> packageList;
}
