/*
 * Tone-curve tool that shows a downscaled working copy of an image, redraws it through the curve
 * while the user edits, and renders the full-size bitmap on OK. setSourceBitmaps builds the
 * preview and result bitmaps on a worker thread and hands them to the UI thread. Curve changes are
 * scaled, stored in curvePoints and throttled by requestUpdate into updatePreview. OK runs
 * applyCurves, whose worker thread calls renderFullSize and then posts onDone and release. The
 * released flag, checked on both threads, and the shared lock around LUT work keep late background
 * work off torn-down state.
 */
package app.crop;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.allario.photoeditor.R;

import java.util.ArrayList;
import java.util.List;

public final class ToneCurveToolView extends BaseEditorView {

    public ImageView showOriginalButton;

    public ZoomImageView zoomImageView;
    public RelativeLayout imageContainer;

    public LinearLayout curveViewContainer;

    public ToneCurveView toneCurveView;
    public ToneCurve toneCurve;

    /**
     * Stays null until the first curve change; while it is null, updatePreview does nothing and OK
     * acts as cancel.
     */
    public ArrayList<PointF> curvePoints;

    public Bitmap fullSizeBitmap;
    /**
     * Unmodified downscaled preview: the show-original button displays it, and every preview
     * render reads from it.
     */
    public Bitmap previewBitmap;
    /**
     * Preview-sized ARGB_8888 target that previewCanvas draws into and zoomImageView shows.
     */
    public Bitmap resultBitmap;

    /**
     * One reused canvas, rebound to resultBitmap before drawing and unbound in applyCurves and
     * release.
     */
    public final Canvas previewCanvas = new Canvas();

    public RelativeLayout desktopContainer;
    public TextView titleTextView;

    public RelativeLayout dimmingView;

    public ProgressBar progressBar;
    public Button okButton;
    public Button cancelButton;

    /**
     * Read only in onAttachedToWindow; getZoomState reports the live view's state instead.
     */
    public Matrix zoomState;

    public CropCallback resultListener;

    /**
     * Set once by release and never cleared; worker threads and posted runnables check it before
     * touching fields that release nulls.
     */
    public boolean released = false;

    public Runnable pendingUpdate;
    public long lastUpdateTime = 0;
    private static final int UPDATE_INTERVAL_MS = 30; 
    /**
     * Bound to the main looper, so throttled refreshes run on the UI thread like the curve
     * listener that queues them.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Serialises LUT creation and application between updatePreview on the UI thread and
     * renderFullSize on its worker thread.
     */
    public final Object lock = new Object();

    public ToneCurveToolView(Context context) {

        super(context);

        initViews(context);
    }

    /**
     * The listener goes into resultListener, which cancel and renderFullSize report to and release
     * clears; the inherited editorListener is not set here.
     */
    @Override
    public void setOnEditorActionListener(CropCallback listener) {

        resultListener = listener;
    }

    /**
     * Back is consumed only while the cancel button is visible and a listener exists; once
     * showProcessing hides that button, back returns false.
     */
    @Override
    public boolean onBackPressed() {

        if (cancelButton != null && cancelButton.getVisibility() == VISIBLE) {

            if (resultListener != null) {

                cancel();

                return true;

            } else {

                return false;
            }

        } else {

            return false;
        }
    }

    public void setZoomState(Matrix zoomState) {

        this.zoomState = zoomState;

    }

    public Matrix getZoomState() {

        if (zoomImageView != null) {

            return zoomImageView.getZoomState();

        } else {

            return null;
        }
    }

    /**
     * A ZoomStateLayoutListener is registered only when setZoomState supplied a state before
     * attachment.
     */
    @Override
    public void onAttachedToWindow() {

        super.onAttachedToWindow();

        if (zoomState == null) {

            return;
        }

        zoomImageView.getViewTreeObserver().addOnGlobalLayoutListener(new ZoomStateLayoutListener(this));
    }

    /**
     * Leaving the window runs the one-time teardown, after which this instance stays released.
     */
    @Override
    public void onDetachedFromWindow() {

        super.onDetachedFromWindow();

        release();
    }

    @Override
    public void setImageBitmap(Bitmap imageBitmap) {

        if (imageBitmap != null) {

            setSourceBitmaps(imageBitmap, null);
        }
    }

    /**
     * The given preview, possibly null, is shown at once while the sized preview and blank result
     * are built off the UI thread.
     */
    @Override
    public void setSourceBitmaps(final Bitmap full, final Bitmap preview) {

        zoomImageView.setImageBitmap(preview);

        new Thread(() -> {

            final int previewMaxDimension;

            // Devices under 2.5 GB of memory or below Android P get a 1200 px limit, others 2500
            // px.
            if (BitmapUtils.getTotalMemoryGb() < 2.5f || Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {

                previewMaxDimension = 1200;

            } else {

                previewMaxDimension = 2500;
            }

            Bitmap preparedPreview = preview;

            if (preparedPreview != null) {

                // An oversized preview is scaled down, e.g. 3000x2000 under a 1200 limit; 1000x800
                // is kept as is.
                if (preparedPreview.getWidth() > previewMaxDimension || preparedPreview.getHeight() > previewMaxDimension) {

                    preparedPreview = BitmapUtils.resizeAndSharpen(preparedPreview, previewMaxDimension, false);
                }

            } else {

                // Without a preview, one is derived from the full bitmap at the same limit.
                preparedPreview = BitmapUtils.resizeAndSharpen(full, previewMaxDimension, true);
            }

            final Bitmap finalPreview = preparedPreview;

            // Matching the preview's size and density lets previewCanvas draw at 0,0 and keeps
            // updatePreview from reallocating it.
            final Bitmap finalResult = Bitmap.createBitmap(finalPreview.getWidth(), finalPreview.getHeight(), Bitmap.Config.ARGB_8888);
            finalResult.setDensity(finalPreview.getDensity());

            final ZoomImageView view = zoomImageView;
            // The released check repeats inside the posted runnable because release may run
            // between post and execution.
            if (view != null && !released) {

                view.post(() -> {

                    if (released) {

                        return;
                    }

                    fullSizeBitmap = full;

                    previewBitmap = finalPreview;

                    resultBitmap = finalResult;

                    // The result starts as a plain copy of the preview, so the unmodified image
                    // shows until curve points exist.
                    previewCanvas.setBitmap(resultBitmap);
                    previewCanvas.drawBitmap(previewBitmap, 0, 0, null);

                    zoomImageView.setImageBitmap(resultBitmap);

                    updatePreview();

                    // On the next animation frame the curve view is laid out and redrawn, with its
                    // own check in case the tool was released meanwhile.
                    toneCurveView.postOnAnimation(() -> {

                        if (released || toneCurveView == null) {

                            return;
                        }

                        toneCurveView.requestLayout();
                        toneCurveView.postInvalidateOnAnimation();
                    });

                });
            }

        }).start();
    }

    public void initViews(Context context) {

        inflate(context, R.layout.view_photo_editor_tool_tone_curve, this);

        imageContainer = findViewById(R.id.photo_editor_tone_curve_tool_image_container);

        zoomImageView = new ZoomImageView(context, 0);

        RelativeLayout.LayoutParams zoomImageViewLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);

        imageContainer.addView(zoomImageView, zoomImageViewLayoutParams);

        showOriginalButton = findViewById(R.id.photo_editor_tone_curve_tool_show_original_image_button);

        // While held, the unprocessed preview replaces the result on screen; up, cancel or outside
        // restores the result if it is still alive. Returning false before a preview exists leaves
        // the touch unconsumed.
        showOriginalButton.setOnTouchListener((v, event) -> {

            if (previewBitmap == null || previewBitmap.isRecycled()) {

                return false;
            }

            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    v.setPressed(true);
                    zoomImageView.setImageBitmap(previewBitmap);
                    return true;

                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_OUTSIDE:
                    v.setPressed(false);
                    if (resultBitmap != null && !resultBitmap.isRecycled()) {
                        zoomImageView.setImageBitmap(resultBitmap);
                    }
                    return true;
            }

            return false;
        });

        setBackgroundColor(ContextCompat.getColor(context, R.color.photo_editor_background_primary));

        titleTextView = findViewById(R.id.photo_editor_tone_curve_tool_title);

        desktopContainer = findViewById(R.id.photo_editor_tone_curve_tool_desktop_container);

        progressBar = findViewById(R.id.photo_editor_tone_curve_tool_progress_bar);

        dimmingView = findViewById(R.id.photo_editor_tone_curve_tool_dimming_view);

        curveViewContainer = findViewById(R.id.photo_editor_tone_curve_tool_tone_curve_view_container);

        toneCurveView = new ToneCurveView(context);

        // Zero height with weight 1 gives the curve view the container's remaining height.
        LinearLayout.LayoutParams toneCurveViewLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1.0f);

        curveViewContainer.addView(toneCurveView, toneCurveViewLayoutParams);

        toneCurve = new ToneCurve();

        toneCurveView.setContinuous(true);
        toneCurveView.setOnCurveChangeListener(points -> {

            // A null or empty list is ignored, leaving the previous points in place.
            int size = (points != null) ? points.size() : 0;

            if (size == 0) {

                return;
            }

            // Existing PointF objects are reused; new ones are appended only when more points
            // arrive than are held.
            if (curvePoints == null) {

                curvePoints = new ArrayList<>(size);

                for (int i = 0; i < size; i++) {

                    curvePoints.add(new PointF());
                }

            } else {

                while (curvePoints.size() < size) {

                    curvePoints.add(new PointF());
                }
            }

            for (int i = 0; i < size; i++) {

                PointF src = points.get(i);

                // Coordinates are scaled by 255, e.g. (0.5, 0.25) becomes (127.5, 63.75).
                curvePoints.get(i).set(src.x * 255f, src.y * 255f);
            }

            requestUpdate();
        });

        okButton = findViewById(R.id.photo_editor_tone_curve_tool_ok_button);
        cancelButton = findViewById(R.id.photo_editor_tone_curve_tool_cancel_button);

        okButton.setTextColor(ContextCompat.getColor(context, R.color.photo_editor_button_ok_color));
        cancelButton.setTextColor(ContextCompat.getColor(context, R.color.photo_editor_button_cancel_color));

        // With no curve change yet, OK behaves like cancel; otherwise the desktop container is
        // disabled and applyCurves runs as the fade's completion action.
        okButton.setOnClickListener(v -> {

            if (curvePoints == null) {

                ViewFadeHelper.fadeView(v, 0.3f, 150, this::cancel);

                return;
            }

            if (desktopContainer != null) {

                desktopContainer.setEnabled(false);
            }

            ViewFadeHelper.fadeView(v, 0.3f, 150, this::applyCurves);
        });

        cancelButton.setOnClickListener(v -> ViewFadeHelper.fadeView(v, 0.3f, 150, this::cancel));
    }

    /**
     * Throttles renders to a 30 ms window: a call within 30 ms of the last run replaces any queued
     * refresh with one 30 ms out. E.g. a run at t=0, then calls at t=10 and t=20, leave one
     * refresh queued for t=50; a call at t=30 renders at once because lastUpdateTime moves only
     * when a render runs.
     */
    public void requestUpdate() {

        long currentTime = System.currentTimeMillis();

        if (currentTime - lastUpdateTime < UPDATE_INTERVAL_MS) {

            if (pendingUpdate != null) {

                handler.removeCallbacks(pendingUpdate);
            }

            pendingUpdate = () -> {

                lastUpdateTime = System.currentTimeMillis();

                updatePreview();
            };

            handler.postDelayed(pendingUpdate, UPDATE_INTERVAL_MS);

        } else {

            lastUpdateTime = currentTime;

            updatePreview();
        }
    }

    /**
     * Runs only once: it detaches listeners, removes child views, drops the queued refresh and
     * nulls every reference. Bitmaps are dropped, not recycled. resultListener is nulled too, so a
     * later cancel reports nothing.
     */
    public void release() {

        if (released) {

            return;
        }

        released = true;

        if (zoomImageView != null) {

            zoomImageView.setImageDrawable(null);
        }

        if (imageContainer != null) {

            imageContainer.removeAllViews();
        }

        if (pendingUpdate != null) {

            handler.removeCallbacks(pendingUpdate);
            pendingUpdate = null;
        }

        if (showOriginalButton != null) {

            showOriginalButton.setOnTouchListener(null);
            showOriginalButton.setImageDrawable(null);
        }

        if (okButton != null) {

            okButton.setOnClickListener(null);
        }

        if (cancelButton != null) {

            cancelButton.setOnClickListener(null);
        }

        if (toneCurveView != null) {

            toneCurveView.setOnCurveChangeListener(null);
            toneCurveView.setContinuous(false);
        }

        if (curveViewContainer != null) {

            curveViewContainer.removeAllViews();
        }

        previewCanvas.setBitmap(null);

        titleTextView = null;
        okButton = null;
        cancelButton = null;
        desktopContainer = null;
        progressBar = null;
        dimmingView = null;
        imageContainer = null;
        zoomImageView = null;
        showOriginalButton = null;
        curveViewContainer = null;
        toneCurveView = null;
        toneCurve = null;
        curvePoints = null;
        fullSizeBitmap = null;
        previewBitmap = null;
        resultBitmap = null;
        zoomState = null;
        resultListener = null;

        BitmapUtils.runGc();
    }

    /**
     * onCancel is sent before release, since release clears resultListener.
     */
    public void cancel() {

        if (resultListener != null) {

            resultListener.onCancel();
        }

        release();
    }

    /**
     * Renders the curve into resultBitmap at preview size and shows it. A missing preview, view or
     * point list makes it a no-op.
     */
    public void updatePreview() {

        if (released || previewBitmap == null || previewBitmap.isRecycled() || curvePoints == null || zoomImageView == null) {

            return;
        }

        toneCurve.setPoints(curvePoints);

        Bitmap result = resultBitmap;

        // Reallocated only when dropped, recycled or no longer the preview's size.
        if (result == null || result.isRecycled() || result.getWidth() != previewBitmap.getWidth() || result.getHeight() != previewBitmap.getHeight()) {

            resultBitmap = null;

            resultBitmap = Bitmap.createBitmap(previewBitmap.getWidth(), previewBitmap.getHeight(), Bitmap.Config.ARGB_8888);
            resultBitmap.setDensity(previewBitmap.getDensity());
        }

        previewCanvas.setBitmap(resultBitmap);

        boolean lutApplied = false;

        // The LUT path is tried first under the shared lock; any throwable is swallowed, and the
        // direct curve application below runs instead.
        try {

            synchronized (lock) {

                Lut3D lut = toneCurve.createLut();

                if (lut != null) {

                    Bitmap lutResult = LutEngine.applyLut(previewBitmap, lut, 1f);

                    if (lutResult != null && !lutResult.isRecycled()) {

                        previewCanvas.drawBitmap(lutResult, 0, 0, null);

                        // The intermediate bitmap is recycled after drawing unless applyLut
                        // returned the preview itself, which later renders still read.
                        if (lutResult != previewBitmap && !lutResult.isRecycled()) {

                            lutResult.recycle();
                        }

                        zoomImageView.setImageBitmap(resultBitmap);

                        lutApplied = true;
                    }
                }
            }

        } catch (Throwable t) {
            // ignore
        }

        if (lutApplied) {

            return;
        }

        // Fallback, also reached when createLut returns null.
        toneCurve.applyCurve(previewBitmap, resultBitmap);

        zoomImageView.setImageBitmap(resultBitmap);
    }

    /**
     * dimmingView is tinted and shown only when desktopContainer exists. With delay set on devices
     * below Android Q or under 3 GB, the buttons and title are hidden and the progress bar shown.
     */
    public void showProcessing(boolean delay) {

        if (desktopContainer != null) {

            float fraction = getResources().getFraction(R.fraction.photo_editor_overlay_alpha_tool_processing, 1, 1);
            int baseColor = ContextCompat.getColor(context, R.color.photo_editor_overlay_alpha_tool_processing_color);
            int color = BitmapUtils.withAlpha(fraction, baseColor);

            dimmingView.setBackgroundColor(color);

            dimmingView.setVisibility(VISIBLE);
        }

        if (delay && (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q || BitmapUtils.getTotalMemoryGb() < 3f)) {

            if (okButton != null) okButton.setVisibility(INVISIBLE);
            if (cancelButton != null) cancelButton.setVisibility(INVISIBLE);
            if (titleTextView != null) titleTextView.setVisibility(INVISIBLE);
            if (progressBar != null) progressBar.setVisibility(VISIBLE);
        }
    }

    public void applyCurves() {

        // Large means over 2500 px on either side: 4000x3000 qualifies, 2000x1500 does not.
        boolean isLargeImage = fullSizeBitmap != null && !fullSizeBitmap.isRecycled() && (fullSizeBitmap.getWidth() > 2500 || fullSizeBitmap.getHeight() > 2500);
        showProcessing(isLargeImage);

        // Queued refreshes are dropped and the preview result let go, so no UI-thread render
        // follows the full-size pass.
        if (pendingUpdate != null) {

            handler.removeCallbacks(pendingUpdate);

            pendingUpdate = null;
        }

        previewCanvas.setBitmap(null);

        resultBitmap = null;

        // The deep copy gives the worker a fixed snapshot, even if release later nulls curvePoints
        // or the listener rewrites them.
        ArrayList<PointF> pointsCopy = null;

        if (curvePoints != null) {

            pointsCopy = new ArrayList<>(curvePoints.size());

            for (PointF p : curvePoints) {

                pointsCopy.add(new PointF(p.x, p.y));
            }
        }

        BitmapUtils.runGc();

        final ArrayList<PointF> finalCurvePoints = pointsCopy;

        new Thread(() -> {

            renderFullSize(finalCurvePoints);

        }).start();
    }

    /**
     * Runs on the worker thread started by applyCurves. Its early exits post cancel to the UI
     * thread, except the last released check, which returns without posting.
     */
    public void renderFullSize(List<PointF> points) {

        if (released) {

            return;
        }

        Bitmap full = fullSizeBitmap;

        // Without a source or a result the tool is cancelled rather than left processing.
        if (full == null || full.isRecycled() || points == null) {

            post(this::cancel);
            return;
        }

        ToneCurve tempToneCurve = new ToneCurve();

        tempToneCurve.setPoints(points);

        Bitmap lutBitmap = null;

        // Computed as long so width times height cannot overflow int.
        long pixelCount = (long) full.getWidth() * full.getHeight();

        // Very large images try the LUT path first
        if (pixelCount > 12582912L) {

            try {

                // Same lock as updatePreview, so full-size and preview LUT work never overlap.
                synchronized (lock) {

                    Lut3D lut = tempToneCurve.createLut();

                    if (lut != null) {

                        Bitmap lutResult = LutEngine.applyLut(full, lut, 1f);

                        if (lutResult != null && !lutResult.isRecycled()) {

                            lutBitmap = lutResult;
                        }
                    }
                }

            } catch (Throwable t) {
                // ignore
            }
        }

        // A failed or null LUT, or an image under the threshold, uses the direct curve instead.
        final Bitmap result = (lutBitmap != null) ? lutBitmap : tempToneCurve.applyToBitmap(full);

        // If release already ran, resultListener is null, so the posted cancel reports nothing.
        if (released || result == null) {

            post(this::cancel);
            return;
        }

        // A copy capped at 2500 px goes to onDone alongside the full result.
        final Bitmap previewResult = BitmapUtils.resizeAndSharpen(result, 2500, true);

        if (released) {

            return;
        }

        // The result bitmaps go to onDone on the UI thread and are not recycled; release then
        // tears the tool down.
        post(() -> {

            if (released) {

                return;
            }

            if (resultListener != null) {

                resultListener.onDone(result, previewResult);
            }

            release();
        });
    }
}
