package app.crop;

/**
 * A 3D colour LUT of size N in .cube order: data[((b*N + g)*N + r)*3 + c], red fastest, c = 0 R,
 * 1 G, 2 B. domainMin/domainMax are the input domain per channel.
 */
public final class Lut3D {

    public final int size;
    public final float[] data;
    public final float[] domainMin = {0f, 0f, 0f};
    public final float[] domainMax = {1f, 1f, 1f};

    public Lut3D(int size, float[] data) {
        this.size = size;
        this.data = data;
    }
}
