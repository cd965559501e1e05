/*
 * Receives a progress range's bounds and the current value as separate calls.
 */
package com.androidquery.callback;

public interface ProgressCallback {

	void setMax(int min, int max);
	void setProgress(int value);
	
}
