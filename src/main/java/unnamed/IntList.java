package unnamed;

final class IntList {

    private int[] values;

    private int count;

    public IntList(PngEncoder encoder) {
        super();
        this.count = 0;
        this.values = new int[75];
    }

    public final void add(final int value) {
        if (this.values.length <= this.count + 1) {
            final int[] values = new int[75 + this.values.length];
            for (int length = this.values.length, i = 0; i < length; ++i)
                values[i] = this.values[i];
            this.values = null;
            this.values = values;
            System.gc();
        }
        this.values[++this.count] = value;
    }

    public final int get(final int index) {
        if (this.count >= index)
            return this.values[index];
        return -1;
    }

    public final int size() {
        return this.count;
    }
}
