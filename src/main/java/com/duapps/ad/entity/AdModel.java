package com.duapps.ad.entity;

import java.util.List;

/**
 * One page of ads. pageIndex counts from 1; total is the count of ads over all pages.
 */
public class AdModel {

    public List<AdData> ads;
    public int total;
    public int pageSize;
    public int pageIndex;
}
