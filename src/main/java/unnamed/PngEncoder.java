package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Hashtable;

/**
 *
 * Class that encodes pixel data to the PNG file format
 *
 */
public class PngEncoder {

  // the sole instance of PngEncoder
  private static PngEncoder instance;

  private int bitBuffer = 0; // buffer for outgoing bits
  private int bitCount = 0; // number of bits in the buffer

  private short[] literalCodes = null;
  private byte[]  literalLengths = null;
  private short[] distanceCodes = null;
  private byte[]  distanceLengths = null;

  private Hashtable chainsByHash = null;

  private int adler;
  private int crc = 0;
  private int[] crcTable = null;

  /**
   * Private constructor
   *
   */
  private PngEncoder() {}

  /**
   * cleans up some encoder resources
   * the gc is run
   *
   */
  private void releaseBuffers() {
    literalCodes = null;
    literalLengths = null;
    distanceCodes = null;
    distanceLengths = null;
    crcTable = null;
    chainsByHash = null;
    System.gc();
  }

  /**
   * Encodes the passed pixel data to a png byte array
   * The last parameter is written to the header as the png color type
   *
   */
  public static byte[] encode(int[] imageData, int width, int height, byte colorType) {
    try {
      byte bitDepth = 8;

      if (instance == null) {
        instance = new PngEncoder();
      }

      ByteArrayOutputStream pngStream = new ByteArrayOutputStream();

      int[] pixelData = imageData;
      byte[] imagePalette = null;
      ColorQuantizer colorQuantizer = null;

      try {

        // determine bytes used per pixel
        int png_bytesPerPixel = 0;

        switch(colorType) {

          // Grayscale
          case 0:
          // Indexed
          case 3:
            png_bytesPerPixel = 1;
            break;

          // RGB
          case 2:
            png_bytesPerPixel = 3;
            break;

          // Grayscale, Alpha
          case 4:
            png_bytesPerPixel = 2;
            break;

          // RGB, Alpha
          case 6:
            png_bytesPerPixel = 4;
            break;

          default:
            throw new Exception(colorType + "");
        } // end switch

        // check if colors need to be converted to the indexed format
        if ( colorType == 3 ) {

          colorQuantizer = new ColorQuantizer(imageData, width, height);
          pixelData = colorQuantizer.quantize(256);

        }

        byte[] streamHeader = {(byte) 0x89, 0x50, 0x4E, 0x47, 0x0D, 0x0A, 0x1A, 0x0A};
        pngStream.write(streamHeader);

        // Write PNG header
        instance.writeHeader(pngStream, width, height, bitDepth, colorType);

        // write palette if png is indexed
        if (colorType == 3) {
          imagePalette = colorQuantizer.getPalette();
          instance.writePalette(pngStream, imagePalette);
        }

        // Write PNG Image Data
        instance.writeImageData(pngStream, pixelData, width, height, png_bytesPerPixel);

        // Write PNG end
        instance.writeEnd(pngStream);

        return pngStream.toByteArray();

      } catch (Exception e) {
        throw new Exception( e.getMessage() );
      } finally {
        pixelData = null;
        instance.releaseBuffers();
        pngStream.close();
        pngStream = null;
      } // end try
    } catch (Throwable thrown) {
      throw rethrow(thrown);
    }
  }

  /**
   * Writes a chunk of png data to the stream
   *
   */
  private void writeChunk(OutputStream pngStream, byte[] pngChunk) throws IOException {
    int pngChunkLength = pngChunk.length - 4;

    // write chunk length
    byte[] streamData = new byte[4];
    streamData[0] = (byte) ((pngChunkLength & 0xFF000000) >>> 24);
    streamData[1] = (byte) ((pngChunkLength & 0x00FF0000) >>> 16);
    streamData[2] = (byte) ((pngChunkLength & 0x0000FF00) >>> 8);
    streamData[3] = (byte) (pngChunkLength & 0x000000FF);

    pngStream.write(streamData);

    // write chunk data
    pngStream.write(pngChunk);

    // compute & write CRC32 of chunk data
    resetCrc();
    updateCrc(pngChunk, 0, pngChunk.length);
    long crcValue = getCrc();

    streamData[0] = (byte) ((crcValue & 0xFF000000) >>> 24);
    streamData[1] = (byte) ((crcValue & 0x00FF0000) >>> 16);
    streamData[2] = (byte) ((crcValue & 0x0000FF00) >>> 8);
    streamData[3] = (byte) (crcValue & 0x000000FF);

    pngStream.write(streamData);

    streamData = null;
  }

  /**
   * Writes the stream header to the png stream
   *
   */
  private void writeHeader(OutputStream pngStream, int width, int height, byte bitDepth, byte colorType) throws IOException {
    byte[] imageHdrData = new byte[17];
    imageHdrData[0] = 0x49; // I
    imageHdrData[1] = 0x48; // H
    imageHdrData[2] = 0x44; // D
    imageHdrData[3] = 0x52; // R

    // write width
    imageHdrData[4] = (byte) ((width & 0xFF000000) >>> 24);
    imageHdrData[5] = (byte) ((width & 0x00FF0000) >>> 16);
    imageHdrData[6] = (byte) ((width & 0x0000FF00) >>> 8);
    imageHdrData[7] = (byte) (width & 0x000000FF);

    // write height
    imageHdrData[8] = (byte) ((height & 0xFF000000) >>> 24);
    imageHdrData[9] = (byte) ((height & 0x00FF0000) >>> 16);
    imageHdrData[10] = (byte) ((height & 0x0000FF00) >>> 8);
    imageHdrData[11] = (byte) (height & 0x000000FF);

    imageHdrData[12] = bitDepth; // bit depth
    imageHdrData[13] = colorType; // color type
    imageHdrData[14] = 0; // compression type
    imageHdrData[15] = 0; // filter type
    imageHdrData[16] = 0; // interlace type

    writeChunk(pngStream, imageHdrData);

    imageHdrData = null;
  }

  /**
   * writes the image data to the stream
   * The pixel array contains either the palette color index of each pixel
   * or the pixel's rgb color values
   *
   */
  private void writeImageData(OutputStream pngStream, int[] pixelRGB, int width, int height, int bytesPerPixel) throws IOException {
    int rowNum = height;
    int rowGroupCount = 0; // index of the first row of the next group

    int filterType = 0; // png filter type
    int linePos = 0;

    bitBuffer = 0;
    bitCount = 0;

    int idx = 0;

    ByteArrayOutputStream outStream = new ByteArrayOutputStream();
    byte[] chunkType = {0x49, 0x44, 0x41, 0x54}; // IDAT

    resetAdler();
    outStream.write(chunkType);

    // zlib - deflate parameters

    int windowSize = 7; // 32k window size
    int deflateMethod = 8; // method 8 compression
    int flevel = 1; // fastest algorithm
    boolean fdict = false; // no preset dictionary
    int huffmanMethod = 1; // fixed huffman codes

    // write zlib header
    byte cmf = (byte) ( (deflateMethod & 0x0F) | ((windowSize << 4) & 0xF0) ); // zlib cmf
    byte flg = (byte) ( (flevel << 6) | ( (fdict ? 1 : 0) << 5 ) & (byte) 0x20 );// flags

    // checksum
    short cksum = (short) ( cmf << 8 | (short) flg );
    short nextMultiple = (short) ( ( ( cksum / 31 ) + 1 ) * 31);

    // add checksum into flag bits
    flg  = (byte) ( (byte) (nextMultiple - cksum) |
                    ( (flevel << 6) & (byte) 0xC0 ) |
                    ( ( (fdict ? 1 : 0) << 5) & (byte) 0x20 ) );

    // write cmf and flg
    outStream.write(cmf);
    outStream.write(flg);

    if (huffmanMethod == 1) {
      // fixed literal/length & distance codes
      initFixedTrees();
    }

    // NOTE: adler32 checksum is computed over the raw clear data

    // compute rows per group
    int windowBytes = (2 << windowSize + 8 - 1);
    int blockSize = width * bytesPerPixel;
    int rowsPerGroup;

    while (rowNum > 0) {
      rowsPerGroup = Math.min(windowBytes / blockSize, rowNum);
      rowsPerGroup = Math.max(rowsPerGroup, 1);

      // initialize filtered data array
      linePos = rowGroupCount * width;
      byte[] rawData = new byte[width * rowsPerGroup * bytesPerPixel + rowsPerGroup];

      // reset data indexer
      idx = 0;

      // filter image data
      // write pixel data to the png data array
      for (int i = linePos; i < linePos + (width * rowsPerGroup); i++) {

        // new row
        if (i % width == 0) {
          // write filter type
          rawData[idx++] = (byte) filterType;
        } // end if

        // write pixel color data based on bytes Per Pixel
        if (bytesPerPixel == 1) {
          // Write pixel color indexes
          rawData[idx++] = (byte) (pixelRGB[i] & 0xFF);
        } else if (bytesPerPixel == 2) {
          // Write grey and alpha
          rawData[idx++] = (byte) (pixelRGB[i] & 0xFF);
          rawData[idx++] = (byte) ( (pixelRGB[i] & 0xFF000000) >>> 24);
        } else if (bytesPerPixel >= 3) {
          rawData[idx++] = (byte) ( (pixelRGB[i] & 0x00FF0000) >>> 16);
          rawData[idx++] = (byte) ( (pixelRGB[i] & 0x0000FF00) >>> 8);
          rawData[idx++] = (byte) (pixelRGB[i] & 0x000000FF);
          if (bytesPerPixel > 3) {
            rawData[idx++] = (byte) ( (pixelRGB[i] & 0xFF000000) >>> 24);
          } // end if
        } // end if
      } // end for image pixel data

      // increase and compute indexes for next row group
      rowGroupCount += rowsPerGroup;
      rowNum -= rowsPerGroup;

      // compute deflate variables
      int length = rawData.length;
      int pos = 0;
      int bitFlag = 0;
      int chunk = Math.min(windowBytes, length);

      // compress data
      while (pos < length) {
        bitFlag = (chunk == length && rowNum == 0) ? 1 : 0;

        // BFINAL & BTYPE
        writeBits(outStream, (huffmanMethod << 1) + bitFlag, 3);

        // write block compressed data loop
        while (pos < chunk) {
          // find length and distance
          int[] lengthDistance = findMatch(258, rawData, pos);

          if (lengthDistance[0] >= 3) {
            int dcode = 0;
            // write length
            int lcode = lengthCode(lengthDistance[0] - 3);
            writeBits(outStream, literalCodes[lcode], literalLengths[lcode]);

            // extra length bits
            dcode = (lcode - 261) / 4;

            if (dcode > 0 && dcode <= 5) {
              writeBits(outStream, (lengthDistance[0] - 3) & ((1 << dcode) - 1), dcode);
            }

            // write distance
            dcode = distanceCode(lengthDistance[1] - 1);
            writeBits(outStream, distanceCodes[dcode], distanceLengths[dcode]);

            // extra distance bits
            dcode = ((dcode / 2) - 1);

            if (dcode > 0) {
              writeBits(outStream, (lengthDistance[1] - 1) & ((1 << dcode) - 1), dcode);
            } // end if

            // update adler
            updateAdler(rawData, pos, lengthDistance[0]);

            // move pos by deflated bytes
            pos += lengthDistance[0];
          } else {
            // write literal
            lengthDistance[0] =  0;
            lengthDistance[1] = rawData[pos] & 0xFF;

            writeBits(outStream, literalCodes[lengthDistance[1]], literalLengths[lengthDistance[1]]);

            // update adler
            updateAdler(rawData, pos, 1);
            pos++;
          } // end if
        } // end while

        // EOB
        writeBits(outStream, literalCodes[256], literalLengths[256]);
        if (bitFlag == 1) {
          flushBits(outStream);
        }
        chunk = Math.min(chunk + windowBytes, length);
      } // end while
    } // end while

    long adlerValue = getAdler();

    // write adler32 checksum
    outStream.write((byte) ( (adlerValue & 0xFF000000)  >>> 24 ) );
    outStream.write((byte) ( (adlerValue & 0x00FF0000)  >>> 16 ) );
    outStream.write((byte) ( (adlerValue & 0x0000FF00)  >>> 8 ) );
    outStream.write((byte) (  adlerValue & 0x000000FF) );

    // -- end of zlib compressed data stuff -

    // write zlib compressed data stream
    writeChunk(pngStream, outStream.toByteArray());

    outStream.close();
    outStream = null;
    chunkType = null;
  }

  /**
   * Writes the PNG trailer to the stream
   *
   */
  private final void writeEnd(OutputStream pngStream) throws IOException {
    byte[] imageEOFData = {0x49, 0x45, 0x4E, 0x44}; // IEND

    writeChunk(pngStream, imageEOFData);
  }

  /**
   * Writes the PNG palette
   *
   */
  private final void writePalette(OutputStream pngStream, byte[] palette) throws IOException {
    byte[] imagePalette = new byte[4 + palette.length];

    imagePalette[0] = 0x50; // P
    imagePalette[1] = 0x4C; // L
    imagePalette[2] = 0x54; // T
    imagePalette[3] = 0x45; // E

    System.arraycopy(palette, 0, imagePalette, 4, palette.length);

    writeChunk(pngStream, imagePalette);
  }

  /**
   * Writes all remaining bits stored inside the bit buffer to the stream
   *
   */
  private final void flushBits(ByteArrayOutputStream outStream) {
    while (bitCount > 0) {
      outStream.write((byte) bitBuffer);
      bitCount -= 8;
      bitBuffer >>>= 8;
    } // end while

    if (bitCount < 0) {
      bitCount = 0;
      bitBuffer = 0;
    } // end if
  }

  /**
   * Appends numBits bits of the source value to the bit buffer
   * and writes all complete bytes to the stream
   *
   */
  private final void writeBits(ByteArrayOutputStream outStream, int source, int numBits) {
    bitBuffer |= (source << bitCount);
    bitCount += numBits;

    while (bitCount >= 8) {
      outStream.write((byte)bitBuffer);
      bitCount -= 8;
      bitBuffer >>>= 8;
    }
  }

  /**
   * Maps each 4 bit group of a 16 bit value through the lookup table
   * and returns the groups in reversed order
   *
   */
  private final short reverseBits(int val) {
    return (short) ( ("\0\10\4\14\2\12\6\16\1\11\5\15\3\13\7\17".charAt(val & 0x000F) << 12) |
                     ("\0\10\4\14\2\12\6\16\1\11\5\15\3\13\7\17".charAt( (val >> 4) & 0x000F) << 8) |
                     ("\0\10\4\14\2\12\6\16\1\11\5\15\3\13\7\17".charAt( (val >> 8) & 0x000F) << 4) |
                    ("\0\10\4\14\2\12\6\16\1\11\5\15\3\13\7\17".charAt(val >> 12)) );
  }

  /**
   * Initializes the fixed huffman code tables
   *
   */
  private void initFixedTrees() {
    // literal/length fixed codes
    if (literalCodes == null || literalLengths == null) {
      literalCodes = new short[286];
      literalLengths = new byte[286];
      int i = 0;

      for (; i < 144; i++) {
        literalLengths[i  ] = 8;
        literalCodes [i  ] = reverseBits( (0x00030 + i) << 8);
      } // end for

      for (; i < 256; i++) {
        literalLengths[i  ] = 9;
        literalCodes [i  ] = reverseBits( (0x00190 + i - 144) << 7);
      }

      for (; i < 280; i++) {
        literalLengths[i  ] = 7;
        literalCodes [i  ] = reverseBits( (0x00000 + i - 256) << 9);
      }

      for (; i < 286; i++) {
        literalCodes [i  ] = reverseBits( (0x000C0 + i - 280) << 8);
        literalLengths[i  ] = 8;
      }
    } // end if

    // distance fixed codes
    if (distanceCodes == null || distanceLengths == null) {
      distanceCodes = new short[30];
      distanceLengths = new byte[30];

      for (int i = 0; i < 30; i++) {
        distanceLengths[i] = 5;
        distanceCodes [i] = reverseBits(i << 11);
      } // end for
    } // end if
  }

  /**
  * Returns the length code for the specified match length minus 3
  *
  */
  private final int lengthCode(int number) {
    if (number == 0xff) {
      return 285;
    } // end if

    int code = 257;

    while (number >= 8) {
      code += 4;
      number >>= 1;
    }

    return code + number;
  }

  /**
   * Returns the distance code for the specified distance minus 1
   *
   */
  private final int distanceCode(int distance) {
    int code = 0;

    while (distance >= 4) {
      code += 2;
      distance >>= 1;
    }

    return code + distance;
  }

  /**
   * Attempts to find an equal bytesequence inside the already deflated
   * byte stream
   * Returns an array {matched length, matched distance}
   *
   */
  private int[] findMatch(int maxMatchLength, byte[] data, int pos) {
    if (chainsByHash == null) {
      chainsByHash = new Hashtable();
    }

    int idx = pos;
    int offset = 0;
    int matchLength = 0;
    int bestLength = 0;
    int bestOffset = 0;
    PositionList posList = null;

    int i = pos;
    int sum = 0;
    while (i < data.length && i < pos + 2) {
      sum += data[i++] & 0xFF;
    }

    Integer key = new Integer(sum);

    if (chainsByHash.containsKey(key)) {
      posList = (PositionList) chainsByHash.get(key);
      int k = posList.size();

      for (int j = k; j >= 0; j--) {
        idx = posList.get(j);
        offset = pos - idx;
        matchLength = 0;
        i = 0;

        while (idx < pos && offset <= 32768 && (pos+i) < data.length && i < maxMatchLength && data[idx+i] == data[pos+i]) {
          i++;
        }

        matchLength = i;

        if (matchLength > bestLength) {
          bestLength = matchLength;
          bestOffset = offset;

          // exit loop once max match length has been found
          if (bestLength == maxMatchLength) {
            break;
          }
        }
      }

      // add position to positionlist for hash sum
      posList.add(pos);
    } else {
      posList = new PositionList(this);
      posList.add(pos);
      chainsByHash.put(key, posList);
    }

    return (new int[] {bestLength, bestOffset});
  }

  // Adler32 checksum stuff
  private void resetAdler() {
    adler = 1;
  }

  private void updateAdler(byte[] data, int off, int len) {
    int s1 = adler & 0xFFFF;
    int s2 = adler >>> 16;

    while (len > 0) {
      int n = 3800;

      if (n > len) {
        n = len;
      }

      len -= n;

      while (--n >= 0) {
        s1 += data[off++] & 0xFF;
        s2 += s1;
      }

      s1 %= 65521;
      s2 %= 65521;
    }

    adler = (s2 << 16) | s1;
  }

  private long getAdler() {
    return adler & 0xFFFFFFFFL;
  }

  // CRC stuff
  private int[] buildCrcTable() {
    int[] table = new int[256];

    for (int i = 0; i < 256; i++) {
      int c = i;
      int k = 8;

      while (--k >= 0) {
        if ( (c & 1) != 0) {
          c = 0xedb88320 ^ (c >>> 1);
        } else {
          c >>>= 1;
        } // end if
      } // end while

      table[i] = c;
    } // end for

    return table;
  }

  private void resetCrc() {
    crc = 0;
  }

  private void updateCrc(byte[] bytes, int off, int len) {
    int c = 0;

    if (crcTable == null) {
      // initialize CRC table
      crcTable = buildCrcTable();
    }

    int j = off;
    int i = 0;
    while (i < len) {
      c = ~crc;
      crc = crcTable[(c ^ bytes[j]) & 0xff] ^ (c >>> 8);
      crc = ~crc;
      i++;
      j++;
    }
  }

  private long getCrc() {
    return crc & 0xFFFFFFFFL;
  }

  // rethrows checked exceptions without declaring them
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
    throw (T) thrown;
  }
}
