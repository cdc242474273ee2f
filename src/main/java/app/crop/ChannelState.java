package app.crop;

/**
 * A 3D colour LUT of size N in .cube order: data[((b*N + g)*N + r)*3 + c], red fastest, c = 0 R,
 * 1 G, 2 B. minValues/maxValues are the input domain per channel.
 */
public final class ChannelState {

    public final int size;
    public final float[] data;
    public final float[] minValues = {0f, 0f, 0f};
    public final float[] maxValues = {1f, 1f, 1f};

    public ChannelState(int size, float[] data) {
        this.size = size;
        this.data = data;
    }
}
