package app.crop;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

/**
 * Restores the view after a click animation and runs the end action only if the animation was not
 * cancelled.
 */
public final class ClickAnimationListener extends AnimatorListenerAdapter {

    public final View view;
    public final Runnable endAction;
    public boolean cancelled;

    public ClickAnimationListener(View view, Runnable endAction) {
        this.view = view;
        this.endAction = endAction;
    }

    @Override
    public final void onAnimationCancel(Animator animation) {
        cancelled = true;
    }

    @Override
    public final void onAnimationEnd(Animator animation) {
        // Cleared so a later animation on the same view does not fire this listener again.
        view.animate().setListener(null);
        view.setAlpha(1.0f);
        view.setClickable(true);

        // onAnimationEnd also follows a cancel, so the flag decides whether endAction runs. A view
        // detached during the fade belongs to a released tool or editor, so its action is dropped.
        if (!cancelled && endAction != null && view.isAttachedToWindow()) {
            endAction.run();
        }
    }
}
