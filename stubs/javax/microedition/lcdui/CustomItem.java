package javax.microedition.lcdui;

/**
 * Stand-in for MicroEmulator's CustomItem, which never takes the focus in a Form and so never
 * calls traverse and traverseOut. This one is focusable: gaining the focus calls traverse,
 * losing it calls traverseOut, as MIDP 2.0 describes. Only the members the program uses.
 */
public abstract class CustomItem extends Item
{
    private int width;
    private int height;

    protected CustomItem(String label)
    {
        super(label);
    }

    protected abstract int getMinContentHeight();

    protected abstract int getMinContentWidth();

    protected abstract int getPrefContentHeight(int width);

    protected abstract int getPrefContentWidth(int height);

    protected abstract void paint(Graphics g, int w, int h);

    protected boolean traverse(int dir, int viewportWidth, int viewportHeight, int[] visRect_inout)
    {
        return false;
    }

    protected void traverseOut()
    {
    }

    int paint(Graphics g)
    {
        width = getPrefContentWidth(-1);
        height = getPrefContentHeight(-1);
        paintContent(g);
        g.translate(0, super.getHeight());
        paint(g, width, height);
        return height;
    }

    int getHeight()
    {
        return super.getHeight() + height;
    }

    boolean isFocusable()
    {
        return true;
    }

    void setFocus(boolean state)
    {
        super.setFocus(state);
        if (state) {
            traverse(Canvas.DOWN, width, height, new int[] {0, 0, width, height});
        } else {
            traverseOut();
        }
    }

    /**
     * How far the Form scrolls within the item: to bring its hidden part into view, else none;
     * Integer.MAX_VALUE passes the focus on.
     */
    int traverse(int gameKeyCode, int top, int bottom, boolean action)
    {
        if (action) {
            return Integer.MAX_VALUE;
        }
        if (gameKeyCode == Canvas.DOWN && bottom < getHeight()) {
            return getHeight() - bottom;
        }
        if (gameKeyCode == Canvas.UP && top > 0) {
            return -top;
        }
        return 0;
    }
}
