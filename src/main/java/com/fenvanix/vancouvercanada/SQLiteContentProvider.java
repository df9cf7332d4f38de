/*
 * Abstract ContentProvider base that holds one per-thread Boolean flag, which starts out unset on
 * every thread.
 */
package com.fenvanix.vancouvercanada;

import android.content.ContentProvider;

abstract public class SQLiteContentProvider extends ContentProvider{
	private final ThreadLocal<Boolean> transactionFlag = new ThreadLocal<Boolean>();
}
