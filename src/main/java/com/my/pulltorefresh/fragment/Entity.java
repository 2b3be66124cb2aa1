/*
 * Empty serializable base type that ListItem and ListItemPackage extend.
 */
package com.my.pulltorefresh.fragment;

import java.io.Serializable;

public class Entity implements Serializable {
}
