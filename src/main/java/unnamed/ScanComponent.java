package unnamed;

final class ScanComponent {

    int id;
    int dcTable;
    int acTable;

    ScanComponent(JpegDecoder decoder) {
        super();
    }
}
