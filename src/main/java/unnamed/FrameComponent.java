package unnamed;

class FrameComponent {
   int id;
   int hSampling;
   int vSampling;
   int quantTable;
   private final JpegDecoder owner;

   FrameComponent(JpegDecoder owner) {
      this.owner = owner;
   }
}
