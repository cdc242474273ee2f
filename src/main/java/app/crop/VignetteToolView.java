/*
 * Shows a photo editor screen that applies a radial vignette, driven by a 0 to 100 seek bar on
 * which 50 means no effect. setSourceBitmaps shows the preview and, if none was given, builds a
 * downscaled one on a worker thread. updatePreview then stores the full-size original and shows
 * the vignette drawn on the preview. The OK button renders the vignette on the original off the UI
 * thread, derives a preview from that result, hands both to the callback and tears the view down.
 * The released flag is shared by the UI thread and the worker threads, and each stage checks it so
 * that work finishing after release is dropped.
 */
package app.crop;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.allario.photoeditor.R;

public final class VignetteToolView extends BaseEditorView {
	public ImageView showOriginalButton;
	public TextView titleText;
	public RelativeLayout desktopContainer;
	public ProgressBar progressBar;
	public Button okButton;
	public Button cancelButton;
	public CropCallback callback;
	public ZoomImageView editorImage;
	public SeekBar vignetteSeekBar;
	public RelativeLayout imageContainer;
	public Bitmap originalBitmap;
	public Bitmap previewBitmap;
	/**
	 * Holds the drawable that was on screen when the compare button was pressed, so it can be put
	 * back on release. It is null when there is nothing to restore.
	 */
	public Drawable savedDrawable;
	public LinearLayout bottomBar;
	public TextView valueText;
	public RelativeLayout dimmingView;
	/**
	 * Set once by release() and never cleared. Worker threads and posted runnables read it to drop
	 * their results after teardown.
	 */
	public boolean released = false;

	public VignetteToolView(Context context) {
		super(context);
		initViews(context);
	}

	public final void initViews(Context context) {
		inflate(context, R.layout.view_photo_editor_tool_vignette, this);
		imageContainer = findViewById(R.id.photo_editor_vignette_tool_image_container);

		editorImage = new ZoomImageView(context, 0);
		RelativeLayout.LayoutParams fill = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT);
		imageContainer.addView(editorImage, fill);

		showOriginalButton = findViewById(R.id.photo_editor_vignette_tool_show_original_image_button);
		// Touches are ignored until a usable preview exists. Returning false leaves the event to
		// the button's default handling.
		showOriginalButton.setOnTouchListener((v, event) -> {
			if (previewBitmap == null || previewBitmap.isRecycled()) return false;
			switch (event.getActionMasked()) {
				case MotionEvent.ACTION_DOWN -> {
					v.setPressed(true);
					savedDrawable = editorImage.getDrawable();
					if (savedDrawable instanceof BitmapDrawable) {
						// If the unedited preview is already on screen, nothing is swapped and
						// savedDrawable is cleared so that ACTION_UP restores nothing.
						if (!((BitmapDrawable) savedDrawable).getBitmap().equals(previewBitmap)) {
							editorImage.setImageBitmap(previewBitmap);
						} else {
							savedDrawable = null;
						}
					} else {
						savedDrawable = null;
					}
					return true;
				}
				// Cancel and outside events also restore the edited image, so a stolen gesture
				// does not leave the unedited preview on screen.
				case MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL, MotionEvent.ACTION_OUTSIDE -> {
					v.setPressed(false);
					if (savedDrawable != null) {
						editorImage.setImageDrawable(savedDrawable);
						savedDrawable = null;
					}
					return true;
				}
			}
			return false;
		});
		setBackgroundColor(ContextCompat.getColor(context, R.color.photo_editor_background_primary));

		titleText = findViewById(R.id.photo_editor_vignette_tool_title);
		desktopContainer = findViewById(R.id.photo_editor_vignette_tool_desktop_container);
		progressBar = findViewById(R.id.photo_editor_vignette_tool_progress_bar);

		dimmingView = findViewById(R.id.photo_editor_vignette_tool_dimming_view);
		valueText = findViewById(R.id.photo_editor_vignette_tool_vignette_value);
		// Converts 17 dp to pixels by hand. For example, a density of 2.0 gives a 34 px text size.
		valueText.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, valueText.getResources().getDisplayMetrics().density * 17f);
		valueText.setIncludeFontPadding(false);
		valueText.setGravity(Gravity.CENTER);

		VignetteSeekBarListener onSeekBarChangeListener = new VignetteSeekBarListener(this);
		bottomBar = findViewById(R.id.photo_editor_vignette_tool_bottom_bar);
		vignetteSeekBar = findViewById(R.id.photo_editor_vignette_tool_vignette_bar);
		vignetteSeekBar.setMax(100);

		SharedPreferences settings = BitmapUtils.appContext.getSharedPreferences("PhotoEditorPreferences", Context.MODE_PRIVATE);
		// The default of 50 is the neutral position, so the first use starts with no vignette.
		int vignettePref = settings.getInt("vignette", 50);

		vignetteSeekBar.setProgress(vignettePref);
		valueText.setText(BitmapUtils.formatProgressLabel(vignetteSeekBar.getProgress()));

		// At the neutral value the edited and unedited images are identical, so the compare button
		// is hidden.
		if (vignetteSeekBar.getProgress() == 50) {
			showOriginalButton.setVisibility(View.GONE);
		} else {
			showOriginalButton.setVisibility(View.VISIBLE);
		}
		vignetteSeekBar.setOnSeekBarChangeListener(onSeekBarChangeListener);
		vignetteSeekBar.setProgressTintList(ColorStateList.valueOf(ContextCompat.getColor(context, R.color.photo_editor_seekbar_color)));
		vignetteSeekBar.setThumbTintList(ColorStateList.valueOf(ContextCompat.getColor(context, R.color.photo_editor_seekbar_color)));

		okButton = findViewById(R.id.photo_editor_vignette_tool_ok_button);
		cancelButton = findViewById(R.id.photo_editor_vignette_tool_cancel_button);
		okButton.setTextColor(ContextCompat.getColor(context, R.color.photo_editor_button_ok_color));
		cancelButton.setTextColor(ContextCompat.getColor(context, R.color.photo_editor_button_cancel_color));

		okButton.setOnClickListener(v -> {
			// A neutral value is treated as a cancel: nothing is rendered and the callback
			// receives onCancel instead of onDone.
			if (vignetteSeekBar.getProgress() == 50) {
				ViewFadeHelper.fadeView(v, 0.3f, 150, this::cancelEditing);
				return;
			}
			if (desktopContainer != null) {
				desktopContainer.setEnabled(false);
			}
			ViewFadeHelper.fadeView(v, 0.3f, 150, () -> {
				boolean large = false;
				if (originalBitmap != null && !originalBitmap.isRecycled()) {
					// Either side over 2500 counts as large. For example, 3000x2000 is large, but
					// 2500x2500 is not.
					if (originalBitmap.getWidth() > 2500 || originalBitmap.getHeight() > 2500) {
						large = true;
					}
				}
				showProcessing(large);
				// The progress is read on the UI thread before the worker starts, because
				// release() can null the seek bar while the thread runs.
				final float progress = vignetteSeekBar.getProgress();
				new Thread(() -> {
					// The flag is checked between each heavy step so that a teardown during
					// processing stops further work and skips the callback.
					if (released) return;
					Bitmap newBitmap = createVignetteBitmap(originalBitmap, progress);
					if (released) return;
					Bitmap newBitmapForPreview = BitmapUtils.resizeAndSharpen(newBitmap, 2500, true);
					if (released) return;
					// The callback and the teardown run on the UI thread, after both bitmaps
					// exist.
					post(() -> {
						if (released) return;
						if (callback != null) {
							callback.onDone(newBitmap, newBitmapForPreview);
						}
						release();
					});
				}).start();
			});
		});
		cancelButton.setOnClickListener(v -> {
			ViewFadeHelper.fadeView(v, 0.3f, 150, this::cancelEditing);
		});
	}

	public final void release() {
		// Makes release idempotent, since OK, cancel and detaching from the window can each reach
		// it.
		if (released) return;
		released = true;

		if (editorImage != null) {
			editorImage.setImageDrawable(null);
		}
		if (imageContainer != null) {
			imageContainer.removeAllViews();
		}
		if (showOriginalButton != null) {
			showOriginalButton.setOnTouchListener(null);
			showOriginalButton.setImageDrawable(null);
		}
		if (vignetteSeekBar != null) {
			vignetteSeekBar.setOnSeekBarChangeListener(null);
		}
		if (okButton != null) {
			okButton.setOnClickListener(null);
		}
		if (cancelButton != null) {
			cancelButton.setOnClickListener(null);
		}

		editorImage = null;
		imageContainer = null;
		titleText = null;
		vignetteSeekBar = null;
		okButton = null;
		cancelButton = null;
		callback = null;
		originalBitmap = null;
		previewBitmap = null;
		savedDrawable = null;
		showOriginalButton = null;
		valueText = null;
		desktopContainer = null;
		progressBar = null;
		dimmingView = null;
		bottomBar = null;

		// Runs after every reference above has been dropped, so the bitmaps can be collected.
		BitmapUtils.runGc();
	}

	public final void cancelEditing() {
		if (callback != null) {
			callback.onCancel();
		}
		release();
	}

	@Override
	public void setImageBitmap(Bitmap bitmap) {
		if (bitmap != null) {
			// Passing no preview makes setSourceBitmaps build one from this bitmap on its worker
			// thread.
			setSourceBitmaps(bitmap, null);
		}
	}

	@Override
	public void setOnEditorActionListener(CropCallback callback) {
		this.callback = callback;
	}

	@Override
	public final void setSourceBitmaps(Bitmap original, Bitmap preview) {
		ZoomImageView view = editorImage;
		if (view == null) return;
		view.setImageBitmap(preview);
		// The controls stay hidden until updatePreview has stored originalBitmap, so OK cannot
		// render from a missing source.
		bottomBar.setVisibility(View.INVISIBLE);
		new Thread(() -> {
			Bitmap newPreviewBitmap = preview;
			if (newPreviewBitmap == null) {
				newPreviewBitmap = BitmapUtils.resizeAndSharpen(original, 2500, true);
			}
			ZoomImageView image = editorImage;
			// editorImage is read again here because release() may have nulled it while the
			// preview was being built.
			if (image != null && !released) {
				final Bitmap previewForUi = newPreviewBitmap;
				image.post(() -> updatePreview(original, previewForUi));
			}
		}).start();
	}

	// Progress above 50 fades the edges to white, below 50 to black.
	public final Bitmap createVignetteBitmap(Bitmap srcBmp, float progress) {
		if (srcBmp == null || srcBmp.isRecycled()) return null;

		int w = srcBmp.getWidth(), h = srcBmp.getHeight();
		// Uses the source's config when BitmapUtils gives one, and otherwise ARGB_8888.
		Bitmap.Config config = BitmapUtils.getSafeConfig(srcBmp) != null
				? BitmapUtils.getSafeConfig(srcBmp)
				: Bitmap.Config.ARGB_8888;
		Bitmap resultBmp = Bitmap.createBitmap(w, h, config);
		resultBmp.setDensity(srcBmp.getDensity());
		Canvas canvas = new Canvas(resultBmp);
		canvas.drawBitmap(srcBmp, 0, 0, null);

		// The distance from 50 maps to a value from 0 to 1. For example, progress 75 gives 0.5
		// (alpha 127) and progress 0 gives 1 (alpha 255). Progress 50 returns a plain copy of the
		// source.
		float intensity = Math.abs(progress - 50) / 50f;
		if (intensity == 0f) return resultBmp;

		// The gradient stays transparent out to a quarter of the radius, then blends to the edge
		// color at the half-diagonal, so the corners reach the full color. For example, at 200x100
		// the radius is about 111.8 and the inner 28 px stay clear.
		float[] positions = { 0.25f, 1f };
		int[] colors;
		if (progress > 50) {
			colors = new int[] { Color.TRANSPARENT, Color.WHITE };
		} else {
			colors = new int[] { Color.TRANSPARENT, Color.BLACK };
		}

		RadialGradient radialGradient = new RadialGradient(
				w / 2f,
				h / 2f,
				(float) Math.hypot(w / 2f, h / 2f),
				colors,
				positions,
				Shader.TileMode.CLAMP
		);

		Paint paint = new Paint();
		paint.setShader(radialGradient);
		// The paint alpha scales the whole gradient overlay, which sets how strong the effect is.
		paint.setAlpha((int) (intensity * 255));
		canvas.drawRect(0, 0, w, h, paint);

		return resultBmp;
	}

	public final void showProcessing(boolean showProgressBar) {
		if (desktopContainer != null) {
			float alpha = getResources().getFraction(R.fraction.photo_editor_overlay_alpha_tool_processing, 1, 1);
			int color = ContextCompat.getColor(context, R.color.photo_editor_overlay_alpha_tool_processing_color);
			dimmingView.setBackgroundColor(BitmapUtils.withAlpha(alpha, color));
			dimmingView.setVisibility(View.VISIBLE);
		}

		// The progress bar replaces the buttons and title only for large images on devices below
		// Android Q or with under 3 GB of memory.
		if (showProgressBar && (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q || BitmapUtils.getTotalMemoryGb() < 3f)) {
			if (okButton != null) okButton.setVisibility(View.INVISIBLE);
			if (cancelButton != null) cancelButton.setVisibility(View.INVISIBLE);
			if (titleText != null) titleText.setVisibility(View.INVISIBLE);
			if (progressBar != null) progressBar.setVisibility(View.VISIBLE);
		}
	}

	public final void updatePreview(Bitmap original, Bitmap preview) {
		// Arrives through a post from the setSourceBitmaps worker, so the view may already have
		// been released.
		if (released) return;

		originalBitmap = original;
		editorImage.setImageBitmap(preview);
		previewBitmap = preview;

		// The vignette is drawn on the preview using the seek bar's current value. savedDrawable
		// is cleared so that a pending compare release does not bring back a stale image.
		if (previewBitmap != null && !previewBitmap.isRecycled()) {
			float progress = vignetteSeekBar.getProgress();
			Bitmap vignetteBmp = createVignetteBitmap(previewBitmap, progress);
			editorImage.setImageBitmap(vignetteBmp);
			savedDrawable = null;
		}
		bottomBar.setVisibility(View.VISIBLE);
	}

	@Override
	public final boolean onBackPressed() {
		// Back is consumed only while the cancel button is visible. Hiding it during processing
		// therefore leaves the back press unhandled.
		if (cancelButton != null && cancelButton.getVisibility() == View.VISIBLE && callback != null) {
			cancelEditing();
			return true;
		}
		return false;
	}

	public final void saveVignetteProgress() {
		// Writes the same key that initViews reads, so the next session opens at this value.
		SharedPreferences.Editor editor = BitmapUtils.appContext.getSharedPreferences("PhotoEditorPreferences", Context.MODE_PRIVATE).edit();
		editor.putInt("vignette", vignetteSeekBar.getProgress());
		editor.apply();
	}

	@Override
	public final void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Detaching releases the view, so posted results from running threads are dropped.
		release();
	}
}
