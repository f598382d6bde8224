/*
 * Copies a string to the system clipboard as one plain-text item labelled text_data, replacing the
 * primary clip; nothing happens when no clipboard service is returned.
 */
package com.ralvevo.verticaltextview;

import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;

public class ClipboardUtil {
	public static void copyToClipboard(Context context, String text) {
		// Delegates unchanged to copyToClipboardNew.
		copyToClipboardNew(context, text);
	}

	private static void copyToClipboardNew(Context context, String text) {
		ClipboardManager cm =
				(ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
		if (null == cm) {
			return;
		}
		ClipData.Item item = new ClipData.Item(text);
		String[] mimeType = new String[1];
		mimeType[0] = ClipDescription.MIMETYPE_TEXT_PLAIN;
		ClipData cd = new ClipData(new ClipDescription("text_data", mimeType), item);
		cm.setPrimaryClip(cd);
	}
}
