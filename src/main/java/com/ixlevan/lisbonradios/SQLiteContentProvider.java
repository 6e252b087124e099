/*
 * Abstract ContentProvider base that keeps one Boolean flag per calling thread in a ThreadLocal.
 */
package com.ixlevan.lisbonradios;

import android.content.ContentProvider;

public abstract class SQLiteContentProvider extends ContentProvider {

    public SQLiteContentProvider() {
    }

    private final ThreadLocal<Boolean> transactionFlag = new ThreadLocal<Boolean>();

}
