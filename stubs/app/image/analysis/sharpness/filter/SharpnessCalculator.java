package image.analysis.sharpness.filter;

/**
 * Stand-in for the outside sharpness filter that no registry serves: a Laplacian edge filter over
 * the grey values, so an edge image is brighter where the picture is sharper.
 */
public class SharpnessCalculator {
    private volatile boolean cancelled;

    /**
     * Returns the edge image as opaque ARGB grey pixels. After cancel() the rows not yet filtered
     * stay black.
     */
    public int[] filter(int[] argbPixels, int width, int height) {
        cancelled = false;
        int[] grey = new int[argbPixels.length];
        for (int i = 0; i < argbPixels.length; i++) {
            int px = argbPixels[i];
            grey[i] = (((px >> 16) & 0xff) + ((px >> 8) & 0xff) + (px & 0xff)) / 3;
        }
        int[] result = new int[argbPixels.length];
        java.util.Arrays.fill(result, 0xff000000);
        for (int y = 1; y < height - 1 && !cancelled; y++) {
            for (int x = 1; x < width - 1; x++) {
                int i = y * width + x;
                int edge = Math.min(255, Math.abs(4 * grey[i] - grey[i - 1] - grey[i + 1] - grey[i - width] - grey[i + width]));
                result[i] = 0xff000000 | (edge << 16) | (edge << 8) | edge;
            }
        }
        return result;
    }

    /**
     * Ends a running filter early; may be called from any thread.
     */
    public void cancel() {
        cancelled = true;
    }
}
