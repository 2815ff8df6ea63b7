/*
 * Mutable holder pairing a numeric mode, default 1, with optional extras.
 */
package com.amap.api.col.navi;

import android.os.Bundle;

public final class DisplayOptions{
	/**
	 * 模式标识
	 */
	public int mode = 1;
	
	/**
	 * Null until assigned, so readers must check before use.
	 */
	public Bundle extras = null;
}
