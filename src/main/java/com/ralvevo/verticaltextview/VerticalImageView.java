/*
 * Shows one image block of the paged vertical text: setPage finds the page's first block through
 * the TextDrawer's PageInfo, takes the image path from the text, and either loads it at once or
 * shows a load button. Loads run as LoadImageTask on one executor thread shared by every instance.
 * Each task decodes through the LoadImageDelegate and posts its own hash back to the main thread,
 * where doneLoadImage applies the bitmap only if that hash still equals loaderHash.
 * VerticalViewController supplies the show-by-default flag and the set of image IDs being reloaded
 * elsewhere; an ID in that set keeps the view in a progress state until it leaves the set.
 */
package com.ralvevo.verticaltextview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.util.Consumer;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * 本文中の画像ブロックを表示するView。
 * 読込ボタンが押されたら画像を読み込む。
 */

public class VerticalImageView extends RelativeLayout implements VerticalChildGestureHelper.VerticalChildView {

	/**
	 * Page index stored by setPage; getFirstBlockForRead and getFirstBlockSeq both look up this
	 * page.
	 */
	protected int page;
	private InnerImageView mImageView;
	/**
	 * Path taken from the text block, or the path returned by updatePath when a delegate is
	 * present.
	 */
	public String imagePath;
	/**
	 * Second element returned by updatePath, or null without a delegate; loadImage matches it
	 * against the controller's reloading set.
	 */
	public String imageID;
	/**
	 * Set by loadImage and cleared by setPage or by doneLoadImage when a matching result arrives.
	 */
	private boolean isLoading = false;
	private VerticalChildGestureHelper mGestureHelper;
	/**
	 * Held weakly; each method that needs the drawer returns early once it has been collected.
	 */
	protected WeakReference<TextDrawer> textDrawerRef;
	/**
	 * Last state passed to setWaitingForExternalDownloader, so repeated notifications with the
	 * same state do nothing.
	 */
	private boolean isWaitingForExternalDownloader;
	private VerticalTextLayout.LoadImageDelegate mLoadImageDelegate;
	private VerticalViewController controller;
	
	// -- View --
	private ProgressBar mProgressBar;
	private Button mButton;

	// -- 読込タスク --
	private int loaderHash = -1;
	/**
	 * Result of the latest submit; setPage cancels it before switching pages.
	 */
	private Future<Bitmap> mFuture;
	private LoadImageTask mTask;
	/**
	 * Static and single-threaded, so loads from all instances run one after another in submit
	 * order.
	 */
	private static final ExecutorService executor = Executors.newSingleThreadExecutor();



	public VerticalImageView(Context context) {
		super(context);
	}
	public VerticalImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	public VerticalImageView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	public VerticalImageView(Context context, TextDrawer textDrawer, VerticalChildGestureHelper.OnClickListener vListener, VerticalTextLayout.LoadImageDelegate imageLoadDelegate, VerticalViewController loadController){
		super(context);
		init(context, textDrawer, vListener, imageLoadDelegate, loadController);
	}
	/**
	 * Adds the children in z-order image, button, progress bar, the last two centered;
	 * constructors without the drawer leave these fields null, so init must run before setPage or
	 * loadImage. The button always starts a user-action load, so its failures show a toast.
	 */
	public void init(final Context context, TextDrawer textDrawer, final VerticalChildGestureHelper.OnClickListener vListener, VerticalTextLayout.LoadImageDelegate imageLoadDelegate, VerticalViewController loadingController) {
		textDrawerRef = new WeakReference<>(textDrawer);
		mLoadImageDelegate = imageLoadDelegate;
		mGestureHelper = new VerticalChildGestureHelper(context, this);
		controller = loadingController;
		LayoutParams params = new LayoutParams(
				LayoutParams.WRAP_CONTENT, 
				LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.CENTER_IN_PARENT);
		mProgressBar = new ProgressBar(context);
		mProgressBar.setVisibility(INVISIBLE);
		mButton = new AppCompatButton(context);
		mButton.setText(R.string.load_image);
		mButton.setVisibility(INVISIBLE);
		mButton.setOnClickListener(v -> VerticalImageView.this.loadImage(true));
		
		LayoutParams imageViewParams = new LayoutParams(
				LayoutParams.MATCH_PARENT, 
				LayoutParams.MATCH_PARENT);
		imageViewParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		mImageView = new InnerImageView(context);
		addView(mImageView, imageViewParams);
		addView(mButton, params);
		addView( mProgressBar, params);
		setOnGestureListener(vListener);
		setIsLongpressEnabled(true);
	}
	/**
	 * Called by VerticalViewController with the IDs being reloaded; while this view's imageID is
	 * in the set it waits, and once it drops out a user-action load starts.
	 */
	public void onImageStateChanged(Set<String> imageIds){
		boolean isDownloading = imageIds.contains(imageID);
		setWaitingForExternalDownloader(isDownloading);
	}
	private void showView(View view) {
		view.setVisibility(VISIBLE);
	}
	private void hideView(View view) {
		view.setVisibility(INVISIBLE);
	}
	@Override
	public void setOnGestureListener(final VerticalChildGestureHelper.OnClickListener listener) {
		mGestureHelper.setListener(listener);
	}
	@Override
	public void setIsLongpressEnabled(final boolean isEnable) {
		mGestureHelper.setIsLongpressEnabled(isEnable);
	}
	@Override
	public int getPage() {
		return page;
	}

	@Override
	public void setPage(final int page) {
		// Cancelling and resetting loaderHash first means a late callback from the previous page's
		// task no longer matches and is dropped.
		if(mFuture != null) {
			mFuture.cancel(true);
		}
		loaderHash = -1;
		isLoading = false;
		// 画像読込ボタンを隠す
		hideView(mButton);
		// ロード中アイコンを隠す
		hideView(mProgressBar);
		// 表示のリセット
		mImageView.setVisibility(GONE);
		// SRC=nullでsetImageDrawable/setImageBitmapを一旦リセット
		mImageView.setImageDrawable(null);
		mImageView.setImageBitmap(null);
		// width/heightのリセット
		mImageView.imageHeight = 0;
		mImageView.imageWidth = 0;

		// ページを設定する
		this.page = page;

		final TextDrawer drawer = textDrawerRef.get();
		if (drawer == null) {
			return;
		}

		final int scrollBarSize;
		{
			final float dotSize = DrawerConfig.textSize;
			// Leaves a margin around the image: width minus twice the text size, height minus
			// twice the text height; a drawer 1080 wide with textSize 20 gives imageMaxWidth 1040.
			scrollBarSize = (int)(dotSize * 2.f);
		}
		mImageView.imageMaxWidth = drawer.width - scrollBarSize;
		mImageView.imageMaxHeight = drawer.height - (int)(DrawerConfig.textHeight * 2.f);

		// 読込情報の取得
		final VerticalTextResource textResource = drawer.getTextResource();
		if (textResource == null) {
			return;
		}
		final PageInfo pageInfo = drawer.pageInfo;
		final BlockInfo blockInfo = pageInfo.getFirstBlockForRead(page);
		if (blockInfo == null) {
			return;
		}
		// 画像ブロックの場合はパスを取得して読み込む
		if (blockInfo.isImage) {
			final int blockStart = blockInfo.textStartIndex;
			final int blockEnd = blockStart + blockInfo.textLength;
			// A size cached by an earlier setBitMap lets InnerImageView measure its final box
			// before the bitmap arrives.
			final Point size = pageInfo.getCachedImageSize(blockInfo.seq);
			if (size != null) {
				mImageView.imageWidth = size.x;
				mImageView.imageHeight = size.y;
			}
			// The block's text range holds the image path itself.
			final String originalPath = textResource.text.substring(blockStart, blockEnd);
			if (mLoadImageDelegate != null) {
				// updatePath returns the path at index 0 and the ID at index 1.
				final String[] imageIdAndPath = mLoadImageDelegate.updatePath(originalPath);
				imagePath = imageIdAndPath[0];
				imageID = imageIdAndPath[1];
			} else {
				imagePath = originalPath;
				imageID = null;
			}
			// A default load is not a user action, so a failure shows only the button and no
			// toast.
			if (controller.isShowImageDefault()) {
				loadImage(false);
			} else {
				showView(mButton);
			}
		}
		blockInfo.recycle();
	}

	void showProgress() {
		hideView(mButton);
		hideView(mImageView);
		showView(mProgressBar);
	}

	/**
	 * Stores the decoded size in PageInfo under the page's first block sequence, skipped when that
	 * is -1, so later setPage calls on this page can size the view before loading.
	 */
	public void setBitMap(final Bitmap bitmap) {
		// 画像サイズをキャッシュする
		final int width = bitmap.getWidth();
		final int height = bitmap.getHeight();
		mImageView.imageWidth = width;
		mImageView.imageHeight = height;
		final String[] imageIdAndPath = mLoadImageDelegate.updatePath(imagePath);
		imagePath = imageIdAndPath[0];
		imageID = imageIdAndPath[1];
		final TextDrawer drawer = textDrawerRef.get();
		if (drawer != null) {
			final PageInfo pageInfo = drawer.pageInfo;
			if (pageInfo == null) {
				return;
			}
			final int blockSeq = pageInfo.getFirstBlockSeq(page);
			if (-1 != blockSeq) {
				pageInfo.cacheImageSize(blockSeq, mImageView.imageWidth, mImageView.imageHeight);
			}
		}
		mImageView.setImageBitmap(bitmap);
		mImageView.setVisibility(VISIBLE);
	}

	/**
	 * The toast appears only for loads the user asked for; the button is shown again either way so
	 * the load can be retried.
	 */
	public void loadImageFailed(boolean userAction) {
		if (userAction) {
			Toast.makeText(getContext(), R.string.load_image_failed, Toast.LENGTH_LONG).show();
		}
		showView(mButton);
	}

	public void loadImage(boolean userAction) {
		// An ID in the controller's reloading set means another downloader is fetching the image;
		// the view waits, and leaving that state calls loadImage again.
		if(controller.reloadingImageUrl.contains(imageID)){
			setWaitingForExternalDownloader(true);
			return;
		}
		
		// Skips only when a load is flagged and an image is already shown; otherwise a new task
		// replaces any earlier one.
		if (isLoading && mImageView.getDrawable() != null) {
			return;
		}
		// The callback receives the task's hash boxed as an Object, hence the Integer cast.
		final LoadImageTask task = new LoadImageTask(imagePath, VerticalImageView.this, mLoadImageDelegate, mImageView.imageMaxWidth, mImageView.imageMaxHeight, userAction, hash -> doneLoadImage((Integer) hash));
		hideView(mButton);
		showView(mProgressBar);
		isLoading = true;
		// The hash is stored before submitting, so it is already set when the callback that the
		// task posts arrives.
		loaderHash = task.hashCode();
		mTask = task;
		mFuture = executor.submit(task);
	}

	/**
	 * Runs on the main thread from the task's Handler post. A null bitmap, caused by a lost
	 * delegate, missing bounds or a failed decode, is treated as a failed load.
	 */
	private void doneLoadImage(final int hash) {
		if (mTask == null || hash != loaderHash) {
			return;
		}
		try {
			final Bitmap bitmap = mFuture.get();
			if (bitmap != null) {
				setBitMap(bitmap);
			} else {
				loadImageFailed(mTask.mIsUserAction);
			}
			isLoading = false;
			loaderHash = -1;
			hideView(mProgressBar);
		} catch (ExecutionException e) {
		} catch (InterruptedException e) {
		}
	}
	/**
	 * Entering the waiting state drops any pending result by clearing loaderHash and blanks the
	 * image behind the progress bar; leaving it starts a fresh user-action load.
	 */
	private void setWaitingForExternalDownloader(boolean waitingForExternalDownloader) {
		if (isWaitingForExternalDownloader == waitingForExternalDownloader) {
			return;
		}

		isWaitingForExternalDownloader = waitingForExternalDownloader;

		if (isWaitingForExternalDownloader) {
			loaderHash = -1;
			showProgress();
			mImageView.setImageDrawable(null);
			mImageView.setImageBitmap(null);
		} else {
			loadImage(true);
		}
	}

	/**
	 * Image child whose measured size comes from the known image size and the maximum box set by
	 * setPage, not from the measure specs.
	 */
	private static class InnerImageView extends AppCompatImageView {

		int imageWidth;

		int imageHeight;

		int imageMaxWidth;

		int imageMaxHeight;

		public InnerImageView(final Context context) {
			super(context);
		}
		
		private float getMaxScale(final float imageWidth, final float imageHeight,
								  final float maxWidth, final float maxHeight) {
			return VerticalImageView.getMaxScale(getContext().getResources().getDisplayMetrics().density,imageWidth, imageHeight,maxWidth ,maxHeight);
		}
		
		@Override
		protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
			// setMeasuredDimensionへの値
			int width = imageMaxWidth;
			int height = imageMaxHeight;
			// An unknown size, with either side 0, fills the whole max box. A 300x100 image at
			// density 2 in a 400x400 box gets scale 1.333, so 300*1.333+0.5 truncates to 400 and
			// 100*1.333+0.5 to 133.
			if (imageWidth != 0 && imageHeight != 0) { //MaxWidthかMaxHeightに合わせた拡大・縮小率を計算してそれを適用
				final float measuredScale = getMaxScale((float)imageWidth, (float) imageHeight, (float)imageMaxWidth, (float)imageMaxHeight);
				width = Math.min(imageMaxWidth, (int) (imageWidth * measuredScale + 0.5f));
				height = Math.min(imageMaxHeight, (int) (imageHeight * measuredScale + 0.5f));
			}
			setMeasuredDimension(width, height);
		}
	}

	/**
	 * Callable run on the executor thread; it reports completion by posting its hash to the main
	 * looper, not by returning to the caller.
	 */
	private static final class LoadImageTask implements Callable<Bitmap> {

		private static final Handler handler = new Handler(Looper.getMainLooper());

		private final String urlStr;

		private final WeakReference<VerticalTextLayout.LoadImageDelegate> mLoadImageDelegateRef;

		private final float mDensity;

		private final float mMaxHeight;

		private final float mMaxWidth;
		
		private final boolean mIsUserAction;

		private final Consumer mCallback;

		LoadImageTask(String url, VerticalImageView imageView, VerticalTextLayout.LoadImageDelegate loadImageDelegate, float maxW, float maxH, boolean isUserAction, Consumer callback) {
			urlStr = url;
			mLoadImageDelegateRef = new WeakReference<>(loadImageDelegate);
			// Density is read here on the constructing thread so call() can use it from the
			// executor thread.
			mDensity = imageView.getContext().getResources().getDisplayMetrics().density;
			mMaxWidth = maxW;
			mMaxHeight =maxH;
			mIsUserAction = isUserAction;
			
			mCallback = callback;
			
		}

		@Override
		public Bitmap call() {
			final VerticalTextLayout.LoadImageDelegate loadImageDelegate = mLoadImageDelegateRef.get();
			if (loadImageDelegate == null) {
				// Completion is posted even without a delegate so the view leaves its loading
				// state; the null result counts as a failure.
				handler.post(() -> mCallback.accept(LoadImageTask.this.hashCode()));
				return null;
			}
			final Bitmap sampleSource;
			// First pass decodes bounds only, giving outWidth and outHeight without allocating
			// pixels.
			final BitmapFactory.Options options = loadImageDelegate.loadBitmap(urlStr, mIsUserAction, (stream) -> {
				final BitmapFactory.Options options2 = new BitmapFactory.Options();
				options2.inJustDecodeBounds = true;
				BitmapFactory.decodeStream(stream, null, options2);
				return options2;
			});
			if (options != null) {
				// sample is the truncated inverse of the fit scale. For density 1, a 4000x3000
				// image in a 1000x1000 box gives scale 0.25 and sample 4. The loop sets
				// inSampleSize to 2, then 4, and stops at 8, ending on the largest power of two
				// not above sample. A sample of 2 or less decodes at full size.
				final int sample = (int)(1.0f / VerticalImageView.getMaxScale(mDensity, options.outWidth, options.outHeight, mMaxWidth, mMaxHeight));
				final BitmapFactory.Options realOptions;
				if (2 < sample) {
					final BitmapFactory.Options options2 = new BitmapFactory.Options();
					int size = 2;
					while (size <= sample) {
						options2.inSampleSize = size;
						size *= 2;
					}
					realOptions = options2;
				} else {
					realOptions = null;
				}
				// Second pass reads the image again through the delegate and decodes it with the
				// chosen options.
				sampleSource = loadImageDelegate.loadBitmap(urlStr, mIsUserAction, (stream) -> BitmapFactory.decodeStream(stream, null, realOptions));
			} else {
				sampleSource = null;
			}
			// 読込完了をメインスレッドに通知する
			handler.post(() -> mCallback.accept(LoadImageTask.this.hashCode()));
			return sampleSource;
		}

		/**
		 * Same two-pass decode as call(), but it opens the URL directly: once for bounds and once
		 * for the pixels.
		 */
		private Bitmap loadScaledBitmap(URL url) throws IOException {
			final InputStream inputStream = url.openConnection().getInputStream();
			final BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeStream(inputStream, null, options);
			inputStream.close();
			
			int sample = (int) (1.0f / (VerticalImageView.getMaxScale(mDensity, options.outWidth,options.outHeight, mMaxWidth, mMaxHeight))) ;
			final InputStream retryStream = url.openConnection().getInputStream();
			
			Bitmap sampleSource = null;
			if (2 < sample) {
				final BitmapFactory.Options sampledOptions = new BitmapFactory.Options();
				int  n=2;
				while (n<=sample) {
					sampledOptions.inSampleSize = n;
					n *=2;
				}
				sampleSource = BitmapFactory.decodeStream(retryStream, null, sampledOptions);
			} else {
				sampleSource = BitmapFactory.decodeStream(retryStream);
			}
			retryStream.close();
			return sampleSource;
		}
	}

	// 密度を掛けた画像サイズが最大サイズに収まるよう倍率を計算する
	private static float getMaxScale(final float pDensity,float imageWidth, float imageHeight, final float maxWidth, final float maxHeight) {
		// Sizes are compared after density scaling, and the returned scale applies to the raw
		// image size.
		imageWidth *= pDensity;
		imageHeight *= pDensity;
		if (imageWidth < maxWidth && imageHeight < maxHeight) {
			return pDensity;
		}
		// Both branches below settle on the smaller ratio, so the result fits both limits. A
		// 300x100 image at density 2 becomes 600x200 in a 400x400 box; byWidthScale 0.667 is the
		// smaller ratio, so the method returns 0.667*2 = 1.333.
		final float byHeightScale = maxHeight / imageHeight;
		final float byWidthScale = maxWidth / imageWidth;
		final float heightMin = byWidthScale * imageHeight;
		final float widthMin = byHeightScale * imageWidth;
		final float scale;
		if (byHeightScale < byWidthScale) {
			if (heightMin < maxHeight) {
				scale = byWidthScale;
			} else {
				scale= byHeightScale;
			}
		} else {
			if (widthMin < maxWidth) {
				scale = byHeightScale;
			} else {
				scale = byWidthScale;
			}
		}
		return scale * pDensity;
	}
}
