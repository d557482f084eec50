/*
 * Loads resource thumbnails or full-size images into ImageViews through Glide, showing a
 * placeholder icon chosen by resource kind when there is no URL or loading fails. The request size
 * is picked from the view's measured size, or from displayRealSize when the view is unmeasured.
 * Constructor settings for background colour and center crop shape how a loaded image is shown.
 * Static helpers load raw bitmaps and compute list thumbnail sizes from an anchor view's width.
 */
package io.edo.ui.thumbs;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

import androidx.annotation.ColorInt;
import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;

import io.edo.db.EFiles;
import io.edo.db.EResource;
import io.edo.edomobile.App;
import io.edo.edomobile.R;
import io.edo.ui.utils.Icons;
import io.edo.utils.Images;
import io.edo.utils.MathUtils;

public class ThumbnailLoader {

	/**
	 * Painted behind the view while a Glide request runs. Placeholders set through setPlaceholder
	 * use a fixed colour resource instead.
	 */
	@ColorInt
	int backgroundColor = Color.BLACK;
	/**
	 * Only read once an image is ready. True selects CENTER_CROP, false selects FIT_CENTER.
	 */
	boolean centerCrop = false;
	/**
	 * Square override sizes for Glide requests. A view measured below maxSize gets minSize ×
	 * minSize, otherwise maxSize × maxSize.
	 */
	public int maxSize = 900;
	public int minSize = 460;

	public ThumbnailLoader() {

	}

	public ThumbnailLoader(@ColorInt int backgroundColor, boolean centerCrop) {

		this.centerCrop = centerCrop;
		this.backgroundColor = backgroundColor;
	}

	public ThumbnailLoader(boolean centerCrop) {

		this.centerCrop = centerCrop;
	}

	public ThumbnailLoader(@ColorInt int backgroundColor) {

		this(backgroundColor, false);
	}

	/// load the main thumbnail for a resource
	public void setImage(EResource resource, ImageView imageView, boolean displayRealSize) {

		setImage(resource, imageView, false, displayRealSize);
	}

	public void setImage(EResource resource, ImageView imageView, boolean waitResize, boolean displayRealSize) {

		// displayRealSize picks the full image URL, otherwise the thumbnail URL. A null URL skips
		// Glide and shows the kind-based placeholder directly.
		String url = (displayRealSize ? EFiles.getImageUrl(resource) : EFiles.getThumbnailUrl(resource));
		if (url != null) {
			setImage(url, imageView, getPlaceholder(resource), waitResize, displayRealSize, false);
		}
		else {
			setPlaceholder(resource, imageView);
		}
	}

	/// load the thumbnail for any image using glide, with a placeholder and an optional listener
	public void setImage(String imageUrl, ImageView imageView, Drawable placeHolder, boolean waitResize, boolean displayRealSize, boolean circleCrop) {

		setImage(imageUrl, imageView, placeHolder, waitResize, displayRealSize, circleCrop, null);
	}
	public void setImage(String imageUrl, ImageView imageView, Drawable placeHolder, boolean waitResize, boolean displayRealSize, boolean circleCrop, final Images.ImageLoadingListener<BitmapDrawable> imageLoadingListener) {

		if (imageUrl != null) {
			imageView.setBackgroundColor(backgroundColor);
			// Uses CENTER_INSIDE while loading so the placeholder icon keeps its own size. Success
			// swaps in the crop or fit scale type.
			imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

			final RequestListener<BitmapDrawable> listener =  new RequestListener<BitmapDrawable>() {

				@Override
				public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<BitmapDrawable> target, boolean isFirstResource) {

					if (imageView != null) {
						// Posting runs the placeholder setup after this callback returns and
						// Glide's own failure handling on the view has run.
						imageView.post(new Runnable() {

							@Override
							public void run() {

								ThumbnailLoader.setPlaceholder(placeHolder, imageView);
							}
						});
					}
					if (imageLoadingListener != null) {
						// Failure is reported as a null drawable, so listeners must treat null as
						// a failed load.
						imageLoadingListener.onImageLoaded(null);
					}
					return false;
				}

				@Override
				public boolean onResourceReady(BitmapDrawable resource, Object model, Target<BitmapDrawable> target, DataSource dataSource, boolean isFirstResource) {

					imageView.setScaleType(centerCrop ? ImageView.ScaleType.CENTER_CROP : ImageView.ScaleType.FIT_CENTER);

					if (imageLoadingListener != null) {
						imageLoadingListener.onImageLoaded(resource);
					}
					// Returning false lets Glide still place the drawable into the view.
					return false;
				}
			};
			// The raw cast adapts the BitmapDrawable listener to the Drawable request. The
			// application context ties the request to the app rather than to the view's screen.
			RequestBuilder<Drawable> request = Glide.with(App.getInstance()).load(imageUrl).listener((RequestListener) listener);
			RequestOptions requestOptions = RequestOptions.placeholderOf(placeHolder);

			// For example, a 600×400 view gives 600, below 900, so 460×460 is requested. A
			// 1000-wide view gets 900×900. An unlaid-out view measures 0 and falls to the
			// displayRealSize branch.
			int measured = Math.max(imageView.getWidth(), imageView.getHeight());

			if (measured > 0) {

				if (measured < maxSize) {
					requestOptions = requestOptions.override(minSize, minSize);
				}
				else {
					requestOptions = requestOptions.override(maxSize, maxSize);
				}
			}
			else
			{
				if (displayRealSize) {
					requestOptions = requestOptions.override(maxSize, maxSize);
				}
				else {
					requestOptions = requestOptions.override(minSize, minSize);
				}
			}
			if (waitResize) {
				// Caches only the final resource on disk and skips Glide's transformations.
				requestOptions = requestOptions.diskCacheStrategy(DiskCacheStrategy.RESOURCE).dontTransform();
			}
			if (circleCrop) {
				requestOptions = requestOptions.circleCrop();
			}
			// dontAnimate makes the image replace the placeholder without a crossfade.
			request.apply(requestOptions.dontAnimate()).into(imageView);
		}
		else {

			setPlaceholder(placeHolder, imageView);
		}
	}

	/// load any image as a bitmap using glide into any target
	public static void loadImage(String imageUrl, Target<Bitmap> target) {

		// Uses the application context, with no size override and no transformation, so the target
		// receives the bitmap as decoded.
		RequestBuilder<Bitmap> request = Glide.with(App.getInstance()).asBitmap().load(imageUrl);

		RequestOptions requestOptions = RequestOptions.noAnimation();
		request.apply(requestOptions.diskCacheStrategy(DiskCacheStrategy.RESOURCE).dontTransform().dontAnimate()).into(target);
	}

	public void setPlaceholder(EResource resource, ImageView imageView) {

		setPlaceholder(getPlaceholder(resource), imageView);
	}

	public static void setPlaceholder(Drawable drawable, ImageView imageView) {

		imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		// Ignores the backgroundColor field, so placeholders always sit on the same fixed
		// background.
		imageView.setBackgroundColor(imageView.getResources().getColor(R.color.edo_black));
		imageView.setImageDrawable(drawable);
	}

	public static Drawable getPlaceholder(EResource resource) {

		// The resource must be non-null. A file of type pdf gets the PDF icon and a link gets the
		// link icon. Any other file or resource falls through to the generic image icon.
		if (resource.isFile()) {
			String type = EFiles.getType(resource);
			if ("pdf".equals(type)) {
				return Icons.pdf(Color.WHITE, null);
			}
		}
		else if (resource.isLink()) {
			return Icons.link(Color.WHITE, null);
		}
		return Images.getDrawable(R.mipmap.ic_option_image_w);
	}

	public static MathUtils.Size getListThumbSizeScaled(EResource resource, View anchor) {

		// For example, an anchor 1080 wide on a 1920-pixel-high display gives screenWidth 1080.
		// Then forceHeight is 1080/5*3 = 648 and forceWidth is 648/2*3 = 972. The integer division
		// truncates before multiplying, and the float casts change nothing.
		int screenWidth = Math.min(anchor.getWidth(), anchor.getResources().getDisplayMetrics().heightPixels);

		int minWidth = (int) anchor.getResources().getDimension(R.dimen.chat_preview_min_size);

		int forceHeight = (int) (float) (screenWidth / 5 * 3);
		int forceWidth = (int) (float) (forceHeight / 2 * 3);

		return MathUtils.scaleWithBounds(resource.getImgWidth(), (int) resource.getImgHeight(), forceHeight, forceWidth, minWidth);
	}

	public static MathUtils.Size getListThumbSizeForceWidth(EResource resource, View anchor, int forceHeightMargin) {

		// For example, an anchor 1000 wide with a margin of 40 gives forceHeight 960 and
		// forceWidth 960/2*3 = 1440.
		int forceHeight = (anchor.getWidth() - forceHeightMargin);

		int minWidth = (int) anchor.getResources().getDimension(R.dimen.chat_preview_min_size);

		int forceWidth = (int) (float) (forceHeight / 2 * 3);

		return MathUtils.forceWidth(resource.getImgWidth(), (int) resource.getImgHeight(), forceHeight, forceWidth, minWidth);
	}
}
