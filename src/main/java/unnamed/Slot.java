package unnamed;

class Slot {
   int start;
   int end;
   int depth;
   int size;
   private final JpegDecoder owner;

   Slot(JpegDecoder owner) {
      this.owner = owner;
   }
}
