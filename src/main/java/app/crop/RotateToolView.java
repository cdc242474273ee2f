/*
 * Runs the rotate tool: it shows a preview, lets the user turn it in 90-degree steps, and on OK
 * hands a rotated full-resolution bitmap and a resized preview to the callback. Loading a source
 * builds the preview on a background thread and only then stores the original and shows the rotate
 * buttons. Each turn rotates the unrotated preview by the running angle. Confirming rotates the
 * original off the UI thread and delivers both bitmaps on the UI thread. A released flag, set once
 * by releaseViews on cancel, confirm or detach, stops pending background work from touching the
 * view.
 */
package app.crop;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.content.ContextCompat;

import com.allario.photoeditor.R;

import java.util.Locale;

public final class RotateToolView extends BaseEditorView {

    public TextView titleText;
    public Button okButton;
    public Button cancelButton;

    public RelativeLayout desktopContainer;
    public ProgressBar progressBar;
    public RelativeLayout dimmingView;

    public RelativeLayout imageContainer;
    public ZoomImageView preview;

    /**
     * Full-resolution source used for the final output; stays null until the background load
     * finishes.
     */
    public Bitmap originalBitmap;
    /**
     * Unrotated preview; each turn rotates this copy, not the image currently on screen.
     */
    public Bitmap basePreview;

    public ImageView rotateLeftButton;
    public ImageView rotateRightButton;

    /**
     * Running angle, kept at 0, 90, 180 or 270 by the rotate methods and reset to 0 for each new
     * source.
     */
    public int rotationDegrees = 0;

    public CropCallback listener;
    /**
     * Goes true once and stays true; background threads and posted tasks check it before touching
     * fields.
     */
    public boolean released = false;

    public RotateToolView(@NonNull Context context) {
        super(context);
        initViews(context);
    }

    @Override
    public void setOnEditorActionListener(CropCallback listener) { this.listener = listener; }

    @Override
    public final boolean onBackPressed() {
        // Back is handled only while cancel is visible, so it falls through while a large image is
        // processing and the buttons are hidden.
        if (cancelButton != null && cancelButton.getVisibility() == View.VISIBLE && listener != null) {
            cancel(); return true;
        }
        return false;
    }

    @Override
    public final void onDetachedFromWindow() { super.onDetachedFromWindow(); releaseViews(); }

    @Override
    public void setImageBitmap(Bitmap baseBitmap) {
        // Passing no preview makes setSourceBitmaps build one from the full bitmap.
        if (baseBitmap != null) setSourceBitmaps(baseBitmap, null);
    }

    // Shows the given preview at once; without one, a downscaled preview is made in the background.
    @Override
    public final void setSourceBitmaps(Bitmap fullResBitmap, Bitmap previewBitmap) {
        if (preview == null) return;
        rotationDegrees = 0;
        // The buttons stay hidden until originalBitmap is set, so a turn cannot run against a
        // source that is still loading.
        rotateLeftButton.setVisibility(View.INVISIBLE);
        rotateRightButton.setVisibility(View.INVISIBLE);

        preview.setImageBitmap(previewBitmap);

        new Thread(() -> {
            // Resizing uses the same 2500 limit that confirm uses to decide whether an image is
            // large.
            Bitmap refinedPreview = previewBitmap != null
                    ? previewBitmap
                    : BitmapUtils.resizeAndSharpen(fullResBitmap, 2500, true);
            // Reads the field into a local because releaseViews can null it on the UI thread while
            // this thread runs.
            ZoomImageView target = preview;
            if (target == null || released) return;
            target.post(() -> {
                // Checked again because the view may be released between posting and running.
                if (released) return;
                // originalBitmap is set only here, which is what enables rotateLeft and
                // rotateRight.
                this.originalBitmap = fullResBitmap;
                preview.setImageBitmap(refinedPreview);
                this.basePreview = refinedPreview;
                rotateLeftButton.setVisibility(View.VISIBLE);
                rotateRightButton.setVisibility(View.VISIBLE);
            });
        }).start();
    }

    public final void initViews(Context context) {
        View.inflate(context, R.layout.view_photo_editor_tool_rotate, this);
        setBackgroundColor(ContextCompat.getColor(context, R.color.photo_editor_background_primary));

        titleText = findViewById(R.id.photo_editor_rotate_tool_title);
        desktopContainer = findViewById(R.id.photo_editor_rotate_tool_desktop_container);
        progressBar = findViewById(R.id.photo_editor_rotate_tool_progress_bar);
        dimmingView = findViewById(R.id.photo_editor_rotate_tool_dimming_view);

        imageContainer = findViewById(R.id.photo_editor_rotate_tool_image_container);
        preview = new ZoomImageView(context, 0);
        imageContainer.addView(preview, new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        rotateLeftButton = findViewById(R.id.photo_editor_rotate_tool_rotate_left_button);
        rotateRightButton = findViewById(R.id.photo_editor_rotate_tool_rotate_right_button);

        // Each rotation runs as the callback of the button's fade.
        rotateLeftButton.setOnClickListener(v -> ViewFadeHelper.fadeView(v, 0.3f, 150L, this::rotateLeft));
        rotateRightButton.setOnClickListener(v -> ViewFadeHelper.fadeView(v, 0.3f, 150L, this::rotateRight));

        okButton = findViewById(R.id.photo_editor_rotate_tool_ok_button);
        cancelButton = findViewById(R.id.photo_editor_rotate_tool_cancel_button);

        okButton.setTextColor(ContextCompat.getColor(context, R.color.photo_editor_button_ok_color));
        cancelButton.setTextColor(ContextCompat.getColor(context, R.color.photo_editor_button_cancel_color));

        // OK is not wrapped in a fade here because confirm fades the clicked button itself.
        okButton.setOnClickListener(v -> this.confirm(v));
        cancelButton.setOnClickListener(v -> ViewFadeHelper.fadeView(v, 0.3f, 150L, this::cancel));

        // In right-to-left locales the icons are swapped; rotateLeft and rotateRight flip their
        // sign too, so each button still turns the way its icon shows.
        if (TextUtils.getLayoutDirectionFromLocale(Locale.getDefault()) == View.LAYOUT_DIRECTION_RTL) {
            rotateLeftButton.setImageDrawable(AppCompatResources.getDrawable(context, R.drawable.photo_editor_icon_rotate_right));
            rotateRightButton.setImageDrawable(AppCompatResources.getDrawable(context,  R.drawable.photo_editor_icon_rotate_left));
        }
    }

    public final void releaseViews() {
        // Returns early on later calls, so the method can be called more than once.
        if (released) return;
        released = true;

        if (preview != null) preview.setImageDrawable(null);
        if (imageContainer != null) imageContainer.removeAllViews();
        if (okButton != null) okButton.setOnClickListener(null);
        if (cancelButton != null) cancelButton.setOnClickListener(null);
        if (rotateLeftButton != null) { rotateLeftButton.setOnClickListener(null); rotateLeftButton.setImageDrawable(null); }
        if (rotateRightButton != null) { rotateRightButton.setOnClickListener(null); rotateRightButton.setImageDrawable(null); }

        // Dropping every view, bitmap and listener reference lets them be collected; later calls
        // rely on the null checks and the released flag.
        titleText = null;
        okButton = null;
        cancelButton = null;
        desktopContainer = null;
        progressBar = null;
        dimmingView = null;
        imageContainer = null;
        preview = null;
        originalBitmap = null;
        basePreview = null;
        rotateLeftButton = null;
        rotateRightButton = null;
        listener = null;

        BitmapUtils.runGc();
    }

    public final void cancel() {
        // The listener is called before releaseViews, which sets it to null.
        if (listener != null) listener.onCancel();
        releaseViews();
    }

    public final void showProcessing(boolean isLarge) {
        if (desktopContainer != null) {
            float overlayAlpha = getResources().getFraction(R.fraction.photo_editor_overlay_alpha_tool_processing, 1, 1);
            int overlayColor = ContextCompat.getColor(context, R.color.photo_editor_overlay_alpha_tool_processing_color);
            dimmingView.setBackgroundColor(BitmapUtils.withAlpha(overlayAlpha, overlayColor));
            dimmingView.setVisibility(View.VISIBLE);
        }
        // Buttons and title are hidden and the spinner shown only for large images on devices
        // before Android Q or with under 3 GB of memory; for example, a 4000×3000 image on Android
        // 9 hides them.
        if (isLarge && (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q || BitmapUtils.getTotalMemoryGb() < 3.0f)) {
            if (okButton != null) okButton.setVisibility(View.INVISIBLE);
            if (cancelButton != null) cancelButton.setVisibility(View.INVISIBLE);
            if (titleText != null) titleText.setVisibility(View.INVISIBLE);
            if (progressBar != null) progressBar.setVisibility(View.VISIBLE);
        }
    }

    public final void confirm(View clickedButton) {
        // Determine if a rotation was actually applied
        int actualDegrees = rotationDegrees % 360;
        // Java's % keeps the sign, so -90 % 360 is -90, and adding 360 turns it into 270.
        if (actualDegrees < 0) actualDegrees += 360;

        if (actualDegrees == 0) {
            // No rotation: close the tool like cancel
            ViewFadeHelper.fadeView(clickedButton, 0.3f, 150L, this::cancel);
            return;
        }

        if (desktopContainer != null) desktopContainer.setEnabled(false);

        // The lambdas need an effectively final copy of the angle.
        final int finalActualDegrees = actualDegrees;
        ViewFadeHelper.fadeView(clickedButton, 0.3f, 150L, () -> {
            // A missing or recycled original counts as not large; otherwise a side over 2500
            // decides it, so 3000×2000 is large and 2500×2500 is not.
            boolean isLarge = originalBitmap == null || originalBitmap.isRecycled()
                    ? false
                    : originalBitmap.getWidth() > 2500 || originalBitmap.getHeight() > 2500;
            showProcessing(isLarge);

            new Thread(() -> {
                // Checking between each heavy step lets a view closed mid-work skip the rest and
                // never call the listener.
                if (released) return;
                // The original is rotated, not the preview, so the output keeps full resolution;
                // the preview is then made from this result.
                Bitmap fullRotated = rotateBitmap(originalBitmap, finalActualDegrees);
                if (released) return;
                Bitmap previewRotated = BitmapUtils.resizeAndSharpen(fullRotated, 2500, true);
                if (released) return;
                post(() -> {
                    if (released) return;
                    if (listener != null) listener.onDone(fullRotated, previewRotated);
                    // Release comes after onDone because it sets the listener to null.
                    releaseViews();
                });
            }).start();
        });
    }

    public final void rotateRight() {
        // Turns are ignored until the background load has stored the original.
        if (originalBitmap == null) return;
        if (TextUtils.getLayoutDirectionFromLocale(Locale.getDefault()) == View.LAYOUT_DIRECTION_RTL) {
            rotationDegrees -= 90;
        } else {
            rotationDegrees += 90;
        }
        // For example, starting at 0 and turning left gives -90, which becomes 270, so the angle
        // never drifts outside 0–359.
        int normalized = rotationDegrees % 360;
        if (normalized < 0) {
            normalized += 360;
        }
        rotationDegrees = normalized;
        // Rotating the untouched base by the total angle means repeated turns are never applied on
        // top of an earlier rotation.
        preview.setImageBitmap(rotateBitmap(basePreview, normalized));
    }

    public final void rotateLeft() {
        if (originalBitmap == null) return;
        if (TextUtils.getLayoutDirectionFromLocale(Locale.getDefault()) == View.LAYOUT_DIRECTION_RTL) {
            rotationDegrees += 90;
        } else {
            rotationDegrees -= 90;
        }
        int normalized = rotationDegrees % 360;
        if (normalized < 0) {
            normalized += 360;
        }
        rotationDegrees = normalized;
        preview.setImageBitmap(rotateBitmap(basePreview, normalized));
    }

    @Nullable
    public static Bitmap rotateBitmap(@Nullable Bitmap original, float degrees) {
        // A null or recycled bitmap yields null instead of a rotated copy.
        if (original == null || original.isRecycled()) return null;
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        // With a 90 or 270 degree matrix, the result's width and height are swapped compared with
        // the source.
        Bitmap rotated = Bitmap.createBitmap(original, 0, 0, original.getWidth(), original.getHeight(), matrix, true);
        // Copying the density keeps the rotated bitmap at the same display scale as the source.
        rotated.setDensity(original.getDensity());
        return rotated;
    }
}
