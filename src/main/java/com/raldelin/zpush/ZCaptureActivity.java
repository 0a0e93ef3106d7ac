/*
 * Subclasses the ZXing CaptureActivity without changing any of its behaviour.
 */
package com.raldelin.zpush;

import com.google.zxing.client.android.CaptureActivity;

public class ZCaptureActivity extends CaptureActivity
{
	
}
