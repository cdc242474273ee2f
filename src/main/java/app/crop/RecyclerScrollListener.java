/*
 * Watches the font list's scrolling for TextToolView and calls owner.onFontSnapped on every scroll
 * step and on the final idle of a user drag, including the fling that follows it. When
 * owner.scrollingToFont is set, the scroll is treated as driven by code: its idle clears both
 * shared flags and reports nothing.
 */
package app.crop;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

public final class RecyclerScrollListener extends RecyclerView.OnScrollListener {
    public final TextToolView owner;

    public RecyclerScrollListener(TextToolView owner) {
        this.owner = owner;
    }

    @Override
    public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
        // Only a drag marks a scroll as the user's. Settling after a fling keeps the flag set.
        if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
            owner.userScrolling = true;
        }

        if (newState == RecyclerView.SCROLL_STATE_IDLE) {
            // A programmatic scroll has ended, so both flags are reset without a snap callback.
            if (owner.scrollingToFont) {
                owner.scrollingToFont = false;
                owner.userScrolling = false;
                return;
            }

            if (owner.userScrolling) {
                owner.userScrolling = false;
                owner.onFontSnapped(recyclerView);
            }
        }
    }

    @Override
    public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
        // Scroll steps not started by a drag are ignored.
        if (!owner.userScrolling) {
            return;
        }

        owner.onFontSnapped(recyclerView);
    }
}
