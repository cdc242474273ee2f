package app.crop;

/**
 * lutResId is fixed at creation. label starts empty and the item starts visible.
 */
public final class ListItem {

    public final int lutResId;
    public String label;
    public boolean visible;

    public ListItem(int lutResId){
        this.lutResId = lutResId;
        label = "";
        visible = true;

    }
}
