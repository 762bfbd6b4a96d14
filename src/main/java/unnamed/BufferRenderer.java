package unnamed;

// A Canvas over an offscreen Image of w x h pixels (the caller hands it image.getGraphics()).
public final class BufferRenderer extends Canvas {
    public BufferRenderer(int w, int h) {
        this.width = w;
        this.height = h;
    }
}
