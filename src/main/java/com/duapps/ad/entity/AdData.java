package com.duapps.ad.entity;

/**
 * One ad: its id, the package of the app it offers, and its type.
 */
public class AdData {

    public long id;
    public String packageName;
    public int type;
}
