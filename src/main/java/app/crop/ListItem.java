package app.crop;

/**
 * index is fixed at creation. label starts empty and the item starts visible.
 */
public final class ListItem {

    public final int index;
    public String label;
    public boolean visible;

    public ListItem(int index){
        this.index = index;
        label = "";
        visible = true;

    }
}
