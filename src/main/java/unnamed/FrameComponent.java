package unnamed;

final class FrameComponent {

    int id;
    int quant;
    int huff;

    FrameComponent(JpegDecoder jpegdecoder) {
        super();
    }
}
