/*
 * Base for OneServer request classes: the constructor gives each instance its own HttpRequest in
 * httpUtils.
 */
package com.telvelia.yunpan.model.oneserver;

import com.telvelia.yunpan.model.http.HttpRequest;

/**
 * @file 类的概述：OneServer API 基类
 */
public class OneServerBaseAPI {

    private static final String TAG = "OneServerBaseAPI";
    protected String url = null;
    protected HttpRequest httpUtils;

    protected OneServerBaseAPI() {
        httpUtils = new HttpRequest<>();
    }
}
