/*
 * Supplies the rows of the font-selection wheel: each row is a centred TextView that shows a
 * string resource from labelResIds in the typeface FontLoader returns for the same position. Index
 * i of labelResIds must therefore name the font FontLoader holds at index i. The array passed in
 * is kept as is, and its length sets the item count.
 */
package app.crop;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.allario.photoeditor.R;

/**
 * Adapter for the font-selection wheel.
 */
public final class FontListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    public final int[] labelResIds;

    public FontListAdapter(int[] labelResIds) {
        this.labelResIds = labelResIds;
    }

    /**
     * Builds one row: full width, height wrapping its content, 20 sp text and 7 dp by 3 dp padding
     * on the sides and on the top and bottom.
     */
    public static TextViewHolder createTextViewHolder(ViewGroup parent) {
        Context ctx = parent.getContext();
        TextView tv = new TextView(ctx);
        ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        tv.setLayoutParams(lp);
        tv.setPadding(
                BitmapUtils.dpToPx(7f, ctx),
                Math.round(3f * ctx.getResources().getDisplayMetrics().density),
                Math.round(7f * ctx.getResources().getDisplayMetrics().density),
                Math.round(3f * ctx.getResources().getDisplayMetrics().density));
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20f);
        tv.setGravity(Gravity.CENTER_HORIZONTAL);
        tv.setTextColor(ContextCompat.getColor(ctx, R.color.photo_editor_font_wheel_text_color));
        return new TextViewHolder(tv);
    }

    @Override
    public int getItemCount() {
        return labelResIds.length;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createTextViewHolder(parent);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int pos) {
        TextViewHolder h = (TextViewHolder) holder;
        // setText with an int resolves it as a string resource id.
        h.title.setText(labelResIds[pos]);
        // The adapter position is also the font index.
        h.title.setTypeface(FontLoader.getFont(pos));
    }
}
