/*
 * A return of 0 means success; other values are error codes for showErrorMessage.
 */
package com.apps.paced.breathing.util;

public interface ProfileCallback {
	public int addProfile(String name);
	
	public int deleteProfile(String name);
}
