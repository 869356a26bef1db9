package com.duapps.ad.base;

/**
 * Told how a request to the ad server goes: onStart first, then onSuccess or onFail.
 */
public interface RequestCallback<T> {

    void onStart();

    void onSuccess(int code, T model);

    void onFail(int code, String message);
}
