package app.crop;

import android.os.Looper;
import android.view.View;

/**
 * Utility class for applying fade animations to a {@link View} with
 * optional click-effect behavior.
 * <p>
 * This helper ensures:
 * <ul>
 *     <li>Animations run on the main thread.</li>
 *     <li>The view is made non-clickable when the animation starts.</li>
 *     <li>A {@link Runnable} is handed to the animation listener,
 *         typically to perform the original click action.</li>
 * </ul>
 * </p>
 */
public abstract class ViewFadeHelper {

    /**
     * Fades the given view to a target alpha value and hands an action to a
     * {@link ClickAnimationListener} attached to the animation.
     * <p>
     * The view is made non-clickable when the animation starts
     * to prevent multiple taps.
     * </p>
     *
     * @param view        The view to animate. Can be {@code null}, in which case the method returns immediately.
     * @param targetAlpha The alpha value the view should fade to (for example, 1.0 = visible, 0.0 = invisible).
     * @param durationMs  The duration of the fade animation in milliseconds.
     * @param onEnd       A {@link Runnable} passed to the animation listener.
     */
    public static void fadeView(View view, float targetAlpha, long durationMs, Runnable onEnd) {
        // A null view is ignored and onEnd is never handed on.
        if (view == null) return;
        // If not on main thread, re-post this method to run on it
        if (Looper.myLooper() != Looper.getMainLooper()) {
            // Calls off the main thread are re-posted through the view, so the animation and its
            // listener always start on the main thread.
            view.post(() -> fadeView(view, targetAlpha, durationMs, onEnd));
            return;
        }

        // Cancels any running animation on the view before this one starts.
        view.animate().cancel();
        // Blocks repeat taps from the start of the fade.
        view.setClickable(false);

        view.animate()
                .alpha(targetAlpha)
                .setDuration(durationMs)
                .setListener(new ClickAnimationListener(view, onEnd))
                .start();
    }
}
