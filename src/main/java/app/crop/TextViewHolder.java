/*
 * Holds a list row whose whole item view is a single TextView.
 */
package app.crop;

import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

public final class TextViewHolder extends RecyclerView.ViewHolder {

    public final TextView title;

    public TextViewHolder(@NonNull TextView itemView) {
        super(itemView);
        title = itemView;
    }
}
