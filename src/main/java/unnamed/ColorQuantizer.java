package unnamed;

/**
 * Median-cut color quantizer. Reduces an image to a given number of colors
 * (at most 256) and produces an indexed palette.
 *
 * <p>The palette is produced by recursive box splitting in color space:
 * <ol>
 *   <li>Build a histogram of 5-5-5 quantized colors (32768 bins).</li>
 *   <li>Repeatedly split the splittable box with the fewest previous splits
 *       along its widest channel until the desired number of boxes is reached.</li>
 *   <li>Use the pixel-weighted average color of each box as its palette entry.</li>
 * </ol></p>
 */
public class ColorQuantizer {

    /** Histogram: 32768 entries indexed by 5-5-5 quantized color. */
    private int[] histogram;

    /** Occupied histogram bins, sorted per box while splitting. */
    private int[] sortedIndex;

    /** Current color boxes during the quantization process. */
    private ColorBox[] boxes;

    /** Palette produced after quantization. */
    private byte[] palette;

    /** Source pixel array. */
    private int[] pixels;

    /** Image dimensions. */
    private int width, height;

    /**
     * Constructs a quantizer and builds the histogram from the source pixels.
     *
     * @param pixels packed image pixels
     * @param width  image width
     * @param height image height
     */
    public ColorQuantizer(int[] pixels, int width, int height) {
        this.pixels = pixels;
        this.width = width;
        this.height = height;
        histogram = new int[32768];

        // Count each pixel into its quantized histogram bin
        for (int i = 0; i < width * height; i++) {
            int index = packColor(this.pixels[i]);
            histogram[index]++;
        }
    }

    // ---- Color mapping helpers ----

    /** Packs a 24-bit color into a 15-bit 5-5-5 index (lowest byte goes to the top bits). */
    private final int packColor(int rgb) {
        // Alpha bits are dropped. Example: 0x00FF8040 gives 0x2000 | 0x200 | 0x1F = 0x221F.
        return ((rgb & 0xF8) << 7) | ((rgb & 0xF800) >> 6) | ((rgb & 0xF80000) >> 19);
    }

    /** Extracts the component in bits 0-4 of an index and expands it back to 8 bits. */
    private final int redOf(int index) {
        // The low three bits are always zero, so results run from 0 to 0xF8 in steps of 8.
        return (index & 0x1F) << 3;
    }

    /** Extracts the component in bits 5-9 of an index and expands it back to 8 bits. */
    private final int greenOf(int index) {
        return (index & 0x3E0) >> 2;
    }

    /** Extracts the component in bits 10-14 of an index and expands it back to 8 bits. */
    private final int blueOf(int index) {
        return (index & 0x7C00) >> 7;
    }

    // ---- Main quantization ----

    /**
     * Reduces the image to the specified number of palette colors.
     *
     * @param numColors desired number of colors (max 256)
     * @return pixel array with each pixel replaced by its palette index
     */
    public int[] quantize(int numColors) {
        int split = 0; // axis for box splitting: 0=red, 1=green, 2=blue
        // numColors must be from 1 to 256. boxes holds 256 entries, and applyPalette writes entry
        // 0 even when no split happens.
        palette = new byte[numColors * 3]; // packed R, G, B palette
        boxes = new ColorBox[256];
        sortedIndex = new int[32768];
        int activeBoxes = 0;

        // Initialize first box containing all colors
        ColorBox firstBox = new ColorBox();
        int index = 0;

        // Occupied bins are collected in ascending order. Every box covers a contiguous range of
        // sortedIndex, and no two boxes overlap.
        for (int i = 0; i <= 32767; i++) {
            if (histogram[i] != 0) {
                sortedIndex[index++] = i;
                firstBox.count += histogram[i]; // total pixel count
            }
        }

        firstBox.start = 0;
        firstBox.end = index - 1;
        firstBox.level = 0;
        computeBounds(firstBox);
        boxes[activeBoxes++] = firstBox;

        // Recursively split boxes until we have the desired number of colors
        while (activeBoxes < numColors) {
            // Levels grow by one per split. The box with the fewest splits is chosen, and ties go
            // to the lowest array position because of the strict comparison.
            int minLevel = 255;
            int boxIndex = -1;

            // Find the splittable box with the lowest split level
            for (int i = 0; i <= activeBoxes - 1; i++) {
                // A box holding a single bin cannot be split further.
                if (boxes[i].start != boxes[i].end && boxes[i].level < minLevel) {
                    minLevel = boxes[i].level;
                    boxIndex = i;
                }
            }

            if (boxIndex == -1) break; // no more splittable boxes

            ColorBox box = boxes[boxIndex];

            // Determine split axis based on color range
            int rangeB = box.maxBlue - box.minBlue;
            int rangeG = box.maxGreen - box.minGreen;
            int rangeR = box.maxRed - box.minRed;

            // These tests are not exclusive, so on ties the later axis wins; equal ranges choose
            // axis 2.
            if (rangeR >= rangeG && rangeR >= rangeB) split = 0;
            if (rangeG >= rangeB && rangeG >= rangeR) split = 1;
            if (rangeB >= rangeR && rangeB >= rangeG) split = 2;

            // Sort the box along the chosen axis and find the median cut
            rotateChannels(sortedIndex, box.start, box.end, split);
            quickSort(sortedIndex, box.start, box.end);
            // Restores the original bin indices. The rotation is a bijection, so the range still
            // holds the same distinct bins.
            unrotateChannels(sortedIndex, box.start, box.end, split);

            // Find the point where half the pixels are on each side
            int count = 0;
            int mid = 0;
            // Stopping at end - 1 keeps the second box non-empty. A box with two or more bins has
            // count / 2 >= 1, so the first box always gets at least one bin. Example: bin counts
            // 1, 1, 10 give a half of 6 and split into [1, 1] and [10].
            for (mid = box.start; mid <= box.end - 1 && count < box.count / 2; mid++) {
                count += histogram[sortedIndex[mid]];
            }

            // Create two new boxes from the split
            ColorBox lowerBox = new ColorBox();
            lowerBox.start = box.start;
            lowerBox.end = mid - 1;
            lowerBox.count = count;
            lowerBox.level = box.level + 1;
            computeBounds(lowerBox);
            // The first half takes the parent's slot and the second is appended, so live boxes
            // stay in boxes[0..activeBoxes-1].
            boxes[boxIndex] = lowerBox;

            ColorBox upperBox = new ColorBox();
            upperBox.start = mid;
            upperBox.end = box.end;
            upperBox.count = box.count - count;
            upperBox.level = box.level + 1;
            computeBounds(upperBox);
            boxes[activeBoxes++] = upperBox;
        }

        // Build the palette from the final boxes
        applyPalette(histogram, activeBoxes);

        // Map each pixel to its palette index
        int[] result = new int[width * height];
        for (int i = 0; i < width * height; i++) {
            index = packColor(pixels[i]);
            // Every pixel's bin is occupied, so it was relabelled with a box index.
            result[i] = histogram[index];
        }
        return result;
    }

    /** Returns the palette as packed RGB bytes. */
    public byte[] getPalette() {
        return palette;
    }

    /**
     * Computes the bounding box of a color cube in color space.
     * Sets the min/max fields of all three channels.
     */
    void computeBounds(ColorBox box) {
        // Starting outside the reachable range lets the first bin set both bounds.
        int minB = 255, maxB = 0;
        int minG = 255, maxG = 0;
        int minR = 255, maxR = 0;

        for (int i = box.start; i <= box.end; i++) {
            int c = sortedIndex[i];
            int b = blueOf(c);
            int g = greenOf(c);
            int r = redOf(c);

            if (b > maxB) maxB = b;
            if (b < minB) minB = b;
            if (g > maxG) maxG = g;
            if (g < minG) minG = g;
            if (r > maxR) maxR = r;
            if (r < minR) minR = r;
        }

        box.minBlue = minB;
        box.maxBlue = maxB;
        box.minGreen = minG;
        box.maxGreen = maxG;
        box.minRed = minR;
        box.maxRed = maxR;
    }

    /** Builds the final palette and relabels the histogram indices. */
    void applyPalette(int[] hist, int numBoxes) {
        for (int i = 0; i <= numBoxes - 1; i++) {
            ColorBox box = boxes[i];
            float sumR = 0, sumG = 0, sumB = 0;

            // Compute weighted average color for this box
            for (int j = box.start; j <= box.end; j++) {
                int c = sortedIndex[j];
                sumB += (float) blueOf(c) * hist[c];
                sumG += (float) greenOf(c) * hist[c];
                sumR += (float) redOf(c) * hist[c];
            }

            // Truncates toward zero. count is positive because every box holds at least one
            // occupied bin.
            int blue = (int) (sumB / box.count);
            int green = (int) (sumG / box.count);
            int red = (int) (sumR / box.count);

            // Nudge near-white pixels
            if (blue == 0xF8 && green == 0xF8 && red == 0xF8) {
                red = green = blue = 0xFF;
            }

            palette[i * 3] = (byte) red;
            palette[i * 3 + 1] = (byte) green;
            palette[i * 3 + 2] = (byte) blue;
        }

        // Relabel histogram: replace color values with palette indices
        for (int i = 0; i <= numBoxes - 1; i++) {
            ColorBox box = boxes[i];
            for (int j = box.start; j <= box.end; j++) {
                hist[sortedIndex[j]] = i;
            }
        }
    }

    /** Rotates color channel bits for sorting by a specific axis. */
    void rotateChannels(int[] array, int start, int end, int axis) {
        switch (axis) {
            case 0:
                // Rotate for red-axis sort
                for (int i = start; i <= end; i++) {
                    int val = array[i];
                    array[i] = ((val & 0x1F) << 10) | (val >> 5);
                }
                break;
            case 1:
                // Rotate for green-axis sort
                for (int i = start; i <= end; i++) {
                    int val = array[i];
                    array[i] = (((val >> 5) & 0x1F) << 10) | ((val >> 10) << 5) | (val & 0x1F);
                }
                break;
        }
    }

    /** Reverses the rotation applied by rotateChannels. */
    void unrotateChannels(int[] array, int start, int end, int axis) {
        switch (axis) {
            case 0:
                for (int i = start; i <= end; i++) {
                    int val = array[i];
                    array[i] = ((val & 0x3FF) << 5) | (val >> 10);
                }
                break;
            case 1:
                for (int i = start; i <= end; i++) {
                    int val = array[i];
                    array[i] = (((val >> 5) & 0x1F) << 10) | ((val >> 10) << 5) | (val & 0x1F);
                }
                break;
        }
    }

    /** QuickSort implementation for sorting the pixel index array. */
    void quickSort(int[] array, int low, int high) {
        int left = low;
        int right = high;

        if (high > low) {
            int pivot = array[(low + high) / 2];

            while (left <= right) {
                while (left < high && array[left] < pivot) left++;
                while (right > low && array[right] > pivot) right--;
                if (left <= right) {
                    int temp = array[left];
                    array[left] = array[right];
                    array[right] = temp;
                    left++;
                    right--;
                }
            }
            if (low < right) quickSort(array, low, right);
            if (left < high) quickSort(array, left, high);
        }
    }
}
