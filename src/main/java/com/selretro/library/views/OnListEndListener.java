/*
 * Callback with no arguments, invoked when a list's end is reached.
 */
package com.selretro.library.views;

public interface OnListEndListener {
	public void onListEnd();
}
