/*
 * Builds the output resolutions offered for a source video as one space-separated string whose
 * first entry is always the source size.
 */
package app.video.convert.helper;

/**
 * Resolution choices for the save dialog's spinner.
 */
public final class ResolutionFormatter {

    private static final int[] STANDARD_HEIGHTS = {1080, 720, 480, 360, 240};
    /**
     * Each pair is {width, height}.
     */
    private static final int[][] SIZES_3GP = {{704, 576}, {352, 288}, {176, 144}};

    private ResolutionFormatter() {
    }

    /**
     * Space-separated "WxH" choices, source size first. Otherwise: each standard height below the
     * source height, width scaled to keep the aspect ratio and rounded to an even number (1920x1080
     * gives "1920x1080 1280x720 854x480 640x360 426x240"). For 3GP: only the sizes 3GP allows
     * (704x576, 352x288, 176x144) that fit inside the source and differ from it.
     */
    public static String build(int height, int width, boolean is3gp) {
        StringBuilder sb = new StringBuilder(width + "x" + height);
        if (is3gp) {
            for (int[] size : SIZES_3GP) {
                // Both sides must fit, and the pair must differ from the source, which is already
                // first. For example, a 720x576 source gives "720x576 704x576 352x288 176x144".
                if (size[0] <= width && size[1] <= height && (size[0] != width || size[1] != height)) {
                    sb.append(' ').append(size[0]).append('x').append(size[1]);
                }
            }
        } else {
            for (int h : STANDARD_HEIGHTS) {
                // Strictly below, so a height equal to the source's is not repeated, and a
                // 240-high source gets only its own size.
                if (h < height) {
                    // Halving, rounding and doubling forces an even width of at least 2. At 480
                    // for 1920x1080: 1920*480/1080 = 853.3, halved 426.7, rounded 427, doubled
                    // 854.
                    long w = Math.max(2, Math.round((double) width * h / height / 2) * 2);
                    sb.append(' ').append(w).append('x').append(h);
                }
            }
        }
        return sb.toString();
    }
}
