/*
 * Draws one page of vertical text by handing the canvas and its page number to a weakly held
 * TextDrawer. setPage stores the page and requests a redraw, and VerticalChildGestureHelper
 * handles clicks and long presses.
 */
package com.ralvevo.verticaltextview;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

import java.lang.ref.WeakReference;

public final class VerticalTextView extends View implements VerticalChildGestureHelper.VerticalChildView {
	private int page;
	private WeakReference<TextDrawer> textDrawerRef;
	private VerticalChildGestureHelper mGestureHelper;


	public VerticalTextView(Context context) {
		super(context);
	}
	public VerticalTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	public VerticalTextView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	public VerticalTextView(Context context, TextDrawer textDrawer, VerticalChildGestureHelper.OnClickListener vListener) {
		super(context);
		init(context, textDrawer, vListener);
	}
	/**
	 * Must run before setPage or the gesture setters, because the shorter constructors leave
	 * textDrawerRef and mGestureHelper null.
	 */
	public void init(Context context, TextDrawer textDrawer, VerticalChildGestureHelper.OnClickListener vListener) {
		textDrawerRef = new WeakReference<>(textDrawer);
		mGestureHelper =  new VerticalChildGestureHelper(context, this);
		setOnGestureListener(vListener);
		setIsLongpressEnabled(true);
	}
	@Override
	public int getPage() {return page;}
	@Override
	public void setPage(final int page) {
		// The page is stored even when the drawer or its text is missing, but a redraw is
		// requested only when both exist.
		this.page = page;
		final TextDrawer drawer = textDrawerRef.get();
		if (drawer == null) {
			return;
		}
		if (drawer.getTextResource() == null) {
			return;
		}
		invalidate();
	}
	@Override
	protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		
		int width;// setMeasuredDimensionに指定する値
		final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		final int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		int height;// setMeasuredDimensionに指定する値
		final int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		final int heightSize = MeasureSpec.getSize(heightMeasureSpec);
		
		// サイズ指定に一致させる
		// 指定がなければ行間に合わせる
		if (widthMode == MeasureSpec.EXACTLY) {
			width = widthSize;
		} else {
			width = (int)(DrawerConfig.lineSpace + 0.5f);
		}
		if (heightMode == MeasureSpec.EXACTLY) {
			height = heightSize;
		} else {
			height = (int)(DrawerConfig.lineSpace + 0.5f);
		}
		
		// 必須
		setMeasuredDimension(width, height);
	}
	@Override
	public void onDraw(final Canvas canvas) {
		// A true return from drawText means the page is drawn and default View drawing is skipped;
		// a collected drawer or a false return falls back to it.
		if (onDrawText(canvas)) {
			return;
		}
		super.onDraw(canvas);
	}
	private boolean onDrawText(final Canvas canvas) {
		final TextDrawer drawer = textDrawerRef.get();
		return drawer != null && drawer.drawText(canvas, page);
	}

	@Override
	public void setOnGestureListener(final VerticalChildGestureHelper.OnClickListener listener) {
		mGestureHelper.setListener(listener);
	}

	@Override
	public void setIsLongpressEnabled(final boolean isEnable) {
		mGestureHelper.setIsLongpressEnabled(isEnable);
	}
}
