package com.evvalor.bluetooth;

/**
 * Callers here always pass code 0 and data 1.
 */
public interface ResultCallback<T extends Object> {
	void onResult(int code, T data);
}
