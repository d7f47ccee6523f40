package unnamed;

/**
 * A box of histogram bins that ColorQuantizer splits: its range in the
 * sorted bin list, its pixel count, its split level and its channel bounds.
 */
class ColorBox {

    int start;
    int end;
    int count;
    int level;
    int minBlue;
    int maxBlue;
    int minGreen;
    int maxGreen;
    int minRed;
    int maxRed;

    ColorBox() {
    }
}
