/*
 * Single-method callback carrying an integer code and a typed result.
 */
package com.evvalor.bluetooth;

public interface ResultCallback<T> {
	void onResult(int code, T data);
}
