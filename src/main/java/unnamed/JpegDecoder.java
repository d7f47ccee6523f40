/*
 * Decodes a Huffman-coded JPEG stream into an array of packed ARGB pixels, scaled down by
 * whole-number factors to fit a requested box. Callers set the box with setOutputSize, call decode
 * with a stream, then read getPixels and the output size getters. decode walks the marker segments
 * and hands table, frame and scan headers to the read methods, which fill shared table fields and
 * build two-level Huffman lookup arrays; once the frame header is read, fitToSize sizes the
 * output. Each scan then alternates decodeMcu, which entropy-decodes, dequantises and
 * inverse-transforms one MCU into blocks, and convertToRgb, which colour-converts those blocks at
 * the running xPos/yPos. All input passes through a 1024-byte buffer refilled from the stream.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

/**
 * All parsing state lives in fields the methods share; decode resets only the stream and position
 * fields, so quantisation tables, Huffman tables and restartInterval from one decode stay in place
 * for the next.
 */
public class JpegDecoder {

    private int frameHeightCopy;
    /**
     * Luma blocks per MCU across and down, copied from the frame component with id 1 when a scan
     * starts; convertToRgb walks that many blocks and uses the same factors to step through the
     * chroma block.
     */
    private int horizontalSampling;
    private int verticalSampling;
    /**
     * Image width in pixels; convertToRgb wraps xPos to the next MCU row once it reaches this.
     */
    private int imageWidth;
    private int imageHeight;
    /**
     * Number of components in the current scan; componentQuant, dcLookup, acLookup, mcuBlocks and
     * blocks are indexed by position in the scan, not by component id.
     */
    private int activeComponentCount;
    private int maxComponents;
    /**
     * Per scan position, references to the quantisation table and the DC and AC lookup arrays
     * chosen in decode; they share the arrays in quantTables and huffmanLookup rather than holding
     * copies.
     */
    private int[][] componentQuant;
    private int[][] dcLookup;
    private int[][] acLookup;
    /**
     * Byte that followed the latest 0xFF in entropy-coded data; zero means a stuffed data byte,
     * anything else is a marker code.
     */
    private int stuffedMarker;
    /**
     * 8 while the last byte appended to the bit buffer is the 0xFF of a marker, otherwise 0; once
     * fewer than 8 unread bits remain, reads have reached that byte and the marker is reported
     * instead of data.
     */
    private int markerPending;
    /**
     * Transformed samples of the current MCU as [scan position][block][64], with room for four
     * blocks per component, so a component's sampling factors must multiply to at most 4.
     */
    private int[][][] blocks;
    /**
     * Blocks per MCU for each scan position, the product of that component's horizontal and
     * vertical sampling factors.
     */
    private int[] mcuBlocks;
    /**
     * Image-space coordinates of the next sample convertToRgb places; between MCUs they hold the
     * top-left corner of the next MCU.
     */
    private int xPos;
    private int yPos;
    private int lastYPos;
    /**
     * MCUs between restart markers, from a 0xFFDD segment; 0 means the scan is decoded as one run
     * without restart markers.
     */
    private int restartInterval;
    /**
     * Coefficients of the block being decoded, replaced by a fresh array for each block.
     */
    private int[] block;
    /**
     * Maps a coefficient's position in stream order (0–63) to its slot in block, whose row and
     * column layout is described at the transform in decodeMcu.
     */
    private static final int[] zigzagOrder = new int[]{0, 5, 40, 16, 45, 2, 7, 42, 21, 56, 8, 61, 18, 47, 1, 4, 41, 23, 58, 13, 32, 24, 37, 10, 63, 17, 44, 3, 6, 43, 20, 57, 15, 34, 29, 48, 53, 26, 39, 9, 60, 19, 46, 22, 59, 12, 33, 31, 50, 55, 25, 36, 11, 62, 14, 35, 28, 49, 52, 27, 38, 30, 51, 54};
    /**
     * Indexed by a row-major position row*8+column, gives where that entry sits in a quantisation
     * table as stored; only prescaleBlock reads it.
     */
    private static final int[] naturalToZigzag = new int[]{0, 1, 5, 6, 14, 15, 27, 28, 2, 4, 7, 13, 16, 26, 29, 42, 3, 8, 12, 17, 25, 30, 41, 43, 9, 11, 18, 24, 31, 40, 44, 53, 10, 19, 23, 32, 39, 45, 52, 54, 20, 22, 33, 38, 46, 51, 55, 60, 21, 34, 37, 47, 50, 56, 59, 61, 35, 36, 48, 49, 57, 58, 62, 63};
    /**
     * Start-of-frame fields filled by readFrame; marker is the frame marker code that introduced
     * the segment.
     */
    int marker;
    int frameLength;
    int precision;
    int frameHeight;
    int frameWidth;
    int componentCount;
    /**
     * Indexed directly by component id, so it has componentCount + 1 slots and slot 0 keeps its
     * default object unless a component uses id 0.
     */
    FrameComponent[] frameComponents;
    /**
     * Start-of-scan fields filled by readScanHeader.
     */
    int scanLength;
    int scanComponentCount;
    int spectralStart;
    int spectralEnd;
    int successiveHigh;
    int successiveLow;
    ScanComponent[] scanComponents;
    /**
     * Per table id 0–3: entry precision in bits (8 or 16), a defined flag, and the 64 prescaled
     * entries in stream order.
     */
    int[] quantPrecision;
    int[] quantDefined;
    int[][] quantTables;
    /**
     * Huffman data per [table id][class], class 0 for DC and 1 for AC: defined flags, the count of
     * codes for each length 1–16, and the symbols of each length, at most 200 per length.
     */
    int[][] huffmanTableDefined;
    int[] huffmanClassDefined;
    int[][][] huffmanCodeCounts;
    int[][][][] huffmanSymbols;
    /**
     * Decode arrays per [table id][class], built by buildHuffmanLookup; each holds 50 blocks of
     * 256 entries, the first level plus up to 49 subtables.
     */
    private int[][][] huffmanLookup;
    /**
     * Intermediate 8x8 array between the two transform passes; allocated on first use and dropped
     * by release.
     */
    private int[] idctWork;
    private InputStream input;
    /**
     * bytesAvailable is both the count of valid bytes in buffer and the request size of the next
     * fillBuffer; bufferPos is the index of the next byte to read.
     */
    private int bytesAvailable;
    private int bufferPos;
    private byte[] buffer;
    /**
     * Set by setOutputSize as the box to fit into, then overwritten by fitToSize with the real
     * dimensions of pixels.
     */
    int outputWidth;
    int outputHeight;
    /**
     * Output as 0xFFRRGGBB ints, row-major with outputWidth per row; fitToSize fills it with -1 to
     * mark pixels not yet written.
     */
    int[] pixels;
    /**
     * Source pixels per output pixel along each axis; convertToRgb divides image coordinates by
     * these.
     */
    int scaleX;
    int scaleY;
    /**
     * clipRight bounds the output columns convertToRgb writes; offsetX and offsetY centre an image
     * smaller than the box.
     */
    int clipRight;
    int clipBottom;
    int offsetX;
    int offsetY;

    public JpegDecoder() {
        this.maxComponents = 4;
        this.componentQuant = new int[this.maxComponents][];
        this.dcLookup = new int[this.maxComponents][];
        this.acLookup = new int[this.maxComponents][];
        this.markerPending = 0;
        this.blocks = new int[this.maxComponents][4][64];
        this.mcuBlocks = new int[this.maxComponents];
        this.xPos = 0;
        this.yPos = 0;
        this.lastYPos = 0;
        this.restartInterval = 0;
        this.block = new int[64];
        this.quantPrecision = new int[4];
        this.quantDefined = new int[]{0, 0, 0, 0};
        this.quantTables = new int[4][64];
        this.huffmanTableDefined = new int[][]{{0, 0}, {0, 0}, {0, 0}, {0, 0}};
        this.huffmanClassDefined = new int[]{0, 0, 0, 0};
        this.huffmanCodeCounts = new int[4][2][16];
        this.huffmanSymbols = new int[4][2][16][200];
        this.huffmanLookup = new int[4][2][12800];
        this.idctWork = null;
        this.bytesAvailable = 0;
        this.bufferPos = 0;
        this.buffer = null;
        this.scaleX = 1;
        this.scaleY = 1;
        this.clipRight = 0;
        this.clipBottom = 0;
        this.offsetX = 0;
        this.offsetY = 0;
    }

    /**
     * Parses a start-of-frame segment. bytesRead counts every byte consumed, including the two
     * length bytes, so a well-formed segment ends with bytesRead equal to frameLength: 8 header
     * bytes plus 3 per component, 17 for three components. Returns 1 or throws.
     */
    public int readFrame(int marker) {
        try {
            int bytesRead = 0;
            this.marker = marker;

            int index;
            this.frameLength = this.readShort();
            ++bytesRead;
            ++bytesRead;
            this.precision = this.readByte();
            ++bytesRead;
            this.frameHeight = this.readShort();
            ++bytesRead;
            ++bytesRead;
            this.frameWidth = this.readShort();
            ++bytesRead;
            ++bytesRead;
            this.componentCount = this.readByte();
            ++bytesRead;
            this.frameHeightCopy = this.frameHeight;
            // One slot for each possible id 0..componentCount, each pre-filled so a lookup by id
            // never meets null.
            this.frameComponents = new FrameComponent[this.componentCount + 1];

            for (index = 0; index <= this.componentCount; ++index) {
                this.frameComponents[index] = new FrameComponent(this);
            }

            for (index = 1; index <= this.componentCount; ++index) {
                if (bytesRead > this.frameLength) {
                    throw new Exception("Frame segment data incomplete");
                }

                int componentId = this.readByte();
                ++bytesRead;
                // Component ids index frameComponents directly, so an id greater than
                // componentCount is rejected here.
                if (componentId >= this.frameLength || componentId >= this.frameComponents.length) {
                    throw new Exception("Frame segment overhead");
                }

                this.frameComponents[componentId].id = componentId;
                int sampling = this.readByte();
                ++bytesRead;
                // High nibble is the horizontal sampling factor and low nibble the vertical one; a
                // byte of 0x21 gives h=2, v=1.
                this.frameComponents[componentId].hSampling = sampling >> 4;
                this.frameComponents[componentId].vSampling = sampling & 15;
                this.frameComponents[componentId].quantTable = this.readByte();
                ++bytesRead;
                if (this.frameComponents[componentId].quantTable >= this.quantTables.length) {
                    throw new Exception("Frame segment data Is Corrupt");
                }
            }

            if (bytesRead != this.frameLength) {
                throw new Exception("Frame segment data Is Corrupt");
            } else {
                return 1;
            }
        } catch (Throwable error) {
            throw sneakyThrow(error);
        }
    }

    /**
     * Parses a start-of-scan header, checking its length the same way as readFrame: 6 bytes plus 2
     * per component, so 12 for three components. Returns 1 or throws.
     */
    public int readScanHeader() {
        try {
            int bytesRead = 0;
            this.scanLength = this.readShort();
            ++bytesRead;
            ++bytesRead;
            this.scanComponentCount = this.readByte();
            ++bytesRead;
            this.scanComponents = new ScanComponent[this.scanComponentCount];

            for (int index = 0; index < this.scanComponentCount; ++index) {
                this.scanComponents[index] = new ScanComponent(this);
                if (bytesRead > this.scanLength) {
                    throw new Exception("Scan segment is shorter than expected");
                }

                this.scanComponents[index].id = this.readByte();
                ++bytesRead;
                int tables = this.readByte();
                ++bytesRead;
                // High nibble selects the DC table id and low nibble the AC table id; decode uses
                // them to pick rows of huffmanLookup.
                this.scanComponents[index].dcTable = tables >> 4;
                this.scanComponents[index].acTable = tables & 15;
            }

            this.spectralStart = this.readByte();
            ++bytesRead;
            this.spectralEnd = this.readByte();
            ++bytesRead;
            int approximation = this.readByte();
            ++bytesRead;
            this.successiveHigh = approximation >> 4;
            this.successiveLow = approximation & 15;
            if (bytesRead != this.scanLength) {
                throw new Exception("Scan segment data is corrupt");
            } else {
                return 1;
            }
        } catch (Throwable error) {
            throw sneakyThrow(error);
        }
    }

    /**
     * Parses a quantisation segment, which may hold several tables back to back, each a one-byte
     * precision/id header and 64 entries. An 8-bit table takes 65 bytes and a 16-bit one 129, so a
     * segment with one 8-bit table has length 67. Each table is prescaled as soon as it is read,
     * and redefining an id overwrites its entries.
     */
    public int readQuantTables() {
        try {
            int bytesRead = 0;
            int length = this.readShort();
            ++bytesRead;
            ++bytesRead;

            while (bytesRead < length) {
                int info = this.readByte();
                ++bytesRead;
                // Low nibble is the table id and high nibble the precision code: 0 means 8-bit
                // entries, 1 means 16-bit, and any other code is rejected.
                int tableId = info & 15;
                if (tableId > 3) {
                    throw new Exception("Too many Quantization tables defined");
                }

                this.quantPrecision[tableId] = info >> 4;
                if (this.quantPrecision[tableId] == 0) {
                    this.quantPrecision[tableId] = 8;
                } else {
                    if (this.quantPrecision[tableId] != 1) {
                        throw new Exception("Quantization table Invalid precision value");
                    }

                    this.quantPrecision[tableId] = 16;
                }

                this.quantDefined[tableId] = 1;
                if (this.quantPrecision[tableId] == 8) {
                    for (int index = 0; index < 64; ++index) {
                        if (bytesRead > length) {
                            throw new Exception("Quantization table format error");
                        }

                        this.quantTables[tableId][index] = this.readByte();
                        ++bytesRead;
                    }

                    // Prescaling here lets decodeMcu's single multiply by a table entry apply
                    // prescaleBlock's row and column factors as well as the quantiser.
                    this.prescaleBlock(this.quantTables[tableId]);
                } else {
                    for (int index = 0; index < 64; ++index) {
                        if (bytesRead > length) {
                            throw new Exception("Quantization table format error");
                        }

                        this.quantTables[tableId][index] = this.readShort();
                        ++bytesRead;
                        ++bytesRead;
                    }

                    this.prescaleBlock(this.quantTables[tableId]);
                }
            }

            if (bytesRead != length) {
                throw new Exception("Quantization table is Corrupt");
            } else {
                return 1;
            }
        } catch (Throwable error) {
            throw sneakyThrow(error);
        }
    }

    /**
     * Parses a Huffman table segment holding one or more tables: a class/id byte, 16 counts of
     * codes per length, then the symbols in length order, so a table with n symbols takes 17 + n
     * bytes. Once the whole segment checks out, every table flagged as defined, including ones
     * from earlier segments, is rebuilt into its lookup array. Returns 1 or throws.
     */
    int readHuffmanTables() {
        try {
            int bytesRead = 0;
            int length = this.readShort();
            ++bytesRead;
            ++bytesRead;

            while (bytesRead < length) {
                int info = this.readByte();
                ++bytesRead;
                int tableId = info & 15;
                if (tableId > 3) {
                    throw new Exception("Num of Huffman Tables exceeds allowed limit ");
                }

                // Class 0 holds DC tables and class 1 AC tables; decode takes DC lookups from
                // class 0 and AC lookups from class 1.
                int tableClass = info >> 4;
                if (tableClass > 1) {
                    throw new Exception("Invalid Table Class Identifier");
                }

                this.huffmanClassDefined[tableId] = 1;
                this.huffmanTableDefined[tableId][tableClass] = 1;

                for (int codeLength = 0; codeLength < 16; ++codeLength) {
                    this.huffmanCodeCounts[tableId][tableClass][codeLength] = this.readByte();
                    ++bytesRead;
                    // Each length's symbol array has 200 slots, so a larger count is rejected
                    // before any symbol is stored.
                    if (this.huffmanCodeCounts[tableId][tableClass][codeLength] > this.huffmanSymbols[tableId][tableClass][codeLength].length) {
                        throw new Exception("Huffman table format error");
                    }
                }

                for (int codeLength = 0; codeLength < 16; ++codeLength) {
                    for (int symbol = 0; symbol < this.huffmanCodeCounts[tableId][tableClass][codeLength]; ++symbol) {
                        if (bytesRead > length) {
                            throw new Exception("Huffman table format error");
                        }

                        this.huffmanSymbols[tableId][tableClass][codeLength][symbol] = this.readByte();
                        ++bytesRead;
                    }
                }
            }

            if (bytesRead != length) {
                throw new Exception("Huffman table format error");
            } else {
                for (int tableId = 0; tableId < 4; ++tableId) {
                    for (int tableClass = 0; tableClass < 2; ++tableClass) {
                        if (this.huffmanTableDefined[tableId][tableClass] != 0) {
                            this.buildHuffmanLookup(this.huffmanLookup[tableId][tableClass], this.huffmanCodeCounts[tableId][tableClass], this.huffmanSymbols[tableId][tableClass]);
                        }
                    }
                }

                return 1;
            }
        } catch (Throwable error) {
            throw sneakyThrow(error);
        }
    }

    // Codes of up to 8 bits fill the first 256 entries directly; the remaining first-level
    // entries are flagged and point to 256-entry subtables holding the longer codes.
    private void buildHuffmanLookup(int[] lookup, int[] codeCounts, int[][] symbols) {
        try {
            int tableSize = 256;
            int entry = 0;

            for (int codeLength = 0; codeLength < 8; ++codeLength) {
                for (int symbol = 0; symbol < codeCounts[codeLength]; ++symbol) {
                    // A code of length L owns 256 >> L consecutive first-level entries, every
                    // 8-bit window that starts with its bits; codes assigned in length order make
                    // these ranges follow one another. Example: one 1-bit code and two 2-bit codes
                    // take 128 + 64 + 64 = 256 entries.
                    for (int repeat = 0; repeat < tableSize >> codeLength + 1; ++repeat) {
                        // Entry layout: symbol in the low 8 bits, code length in bits 8 and up.
                        lookup[entry] = symbols[codeLength][symbol] | codeLength + 1 << 8;
                        ++entry;
                    }
                }
            }

            // Subtable numbers start at 1 because block 0 of lookup is the first level; subtable n
            // occupies entries n*256 through n*256+255.
            int nextSubtable = 1;
            for (; entry < 256; ++entry) {
                lookup[entry] = nextSubtable | Integer.MIN_VALUE;
                ++nextSubtable;
            }

            // lookup holds 50 blocks of 256 entries, so at most 49 subtables fit; nextSubtable is
            // one past the last number handed out.
            if (nextSubtable > 50) {
                throw new Exception(" out of memory! ");
            }

            int subtableCount = nextSubtable;
            int subtable = 1;
            int subtableEntry = 0;

            for (int codeLength = 8; codeLength < 16; ++codeLength) {
                for (int symbol = 0; symbol < codeCounts[codeLength]; ++symbol) {
                    // A code of length L (9–16) owns 256 >> (L-8) entries of its subtable, indexed
                    // by the 8 bits after the first-level prefix: 128 entries for a 9-bit code, 1
                    // for a 16-bit code.
                    for (int repeat = 0; repeat < tableSize >> codeLength - 7; ++repeat) {
                        lookup[(subtable << 8) + subtableEntry] = symbols[codeLength][symbol] | codeLength + 1 << 8;
                        ++subtableEntry;
                    }

                    // Subtables fill in the same order as the flagged first-level entries, so a
                    // full subtable moves on to the next prefix; a code running past a subtable's
                    // 256 entries means the counts do not form a valid prefix code.
                    if (subtableEntry >= 256) {
                        if (subtableEntry > 256) {
                            throw new Exception("Invalid Huffman table");
                        }

                        subtableEntry = 0;
                        ++subtable;
                    }
                }
            }
        } catch (Throwable error) {
            throw sneakyThrow(error);
        }
    }

    // Returns the decoded symbol, or 0xFF00 | marker when a marker interrupts the entropy data.
    private int decodeHuffman(int[] lookup, int[] bitBuffer, int[] bitCount) {
        try {
            int mask = 65535;
            // On entry bitBuffer holds bitCount unread bits in its low bits. With fewer than 8, a
            // byte is appended; either way bitCount then counts the bits below the top 8, which
            // form the lookup index. Example: 3 bits left plus an appended byte make 11, and the
            // index is bitBuffer >> 3.
            if (bitCount[0] < 8) {
                bitBuffer[0] <<= 8;
                int nextByte = this.readByte();
                // 0xFF followed by 0x00 is a stuffed data byte, so the 0xFF is kept as data and
                // the 0x00 dropped; 0xFF followed by anything else is a marker, whose 0xFF is
                // still appended but flagged through markerPending.
                if (nextByte == 255) {
                    this.stuffedMarker = this.readByte();
                    if (this.stuffedMarker != 0) {
                        this.markerPending = 8;
                    }
                }

                bitBuffer[0] |= nextByte;
            } else {
                bitCount[0] -= 8;
            }

            int code = lookup[bitBuffer[0] >> bitCount[0]];
            // A flagged entry means the code is longer than 8 bits and its low bits hold the
            // subtable number; a marker pending at this point is reported at once.
            if ((code & Integer.MIN_VALUE) != 0) {
                if (this.markerPending != 0) {
                    this.markerPending = 0;
                    return '\uff00' | this.stuffedMarker;
                }

                // Drops the 8-bit prefix, appends the next byte and indexes the subtable with the
                // following 8 bits; adding 8 to bitCount makes the later length subtraction cover
                // the prefix too. Example: with 10 unread bits on entry, bitCount is 2 at the
                // prefix and 10 after the byte, and a 10-bit code leaves 10 + 8 - 10 = 8 unread.
                bitBuffer[0] &= mask >> 16 - bitCount[0];
                bitBuffer[0] <<= 8;
                int nextByte = this.readByte();
                if (nextByte == 255) {
                    this.stuffedMarker = this.readByte();
                    if (this.stuffedMarker != 0) {
                        this.markerPending = 8;
                    }
                }

                bitBuffer[0] |= nextByte;
                code = lookup[(code & 255) * 256 + (bitBuffer[0] >> bitCount[0])];
                bitCount[0] += 8;
            }

            // Subtracts the code length from the 8-bit window; for long codes the +8 above makes
            // up the difference.
            bitCount[0] += 8 - (code >> 8);
            if (bitCount[0] < 0) {
                throw new Exception("index=" + bitCount[0] + " temp=" + bitBuffer[0] + " code=" + code + " in HuffmanValue()");
            } else if (bitCount[0] < this.markerPending) {
                this.markerPending = 0;
                return '\uff00' | this.stuffedMarker;
            } else {
                // Masks off consumed bits so bitBuffer again holds only bitCount unread bits, as
                // the next call expects.
                bitBuffer[0] &= mask >> 16 - bitCount[0];
                return code & 255;
            }
        } catch (Throwable error) {
            throw sneakyThrow(error);
        }
    }

    /**
     * Reads count raw bits (up to 16) with the same bit state as decodeHuffman and turns them into
     * the signed value of that magnitude category. When the bits reach a marker's 0xFF it returns
     * the marker code shifted left by 8 instead of a value.
     */
    private int receiveBits(int count, int[] bitBuffer, int[] bitCount) {
        try {
            int mask = 65535;
            // Category 0 carries no bits and stands for the value 0.
            if (count == 0) {
                return 0;
            }

            bitCount[0] -= count;
            int value;
            if (bitCount[0] >= 0) {
                if (bitCount[0] < this.markerPending) {
                    this.markerPending = 0;
                    return (65280 | this.stuffedMarker) << 8;
                }

                value = bitBuffer[0] >> bitCount[0];
                bitBuffer[0] &= mask >> 16 - bitCount[0];
            } else {
                // Too few bits: one byte is appended, and a second if the count is still negative,
                // since up to 16 bits may be asked for; stuffing and markers are handled as in
                // decodeHuffman. Example: 2 bits left and count 11 give -9, then -1 after one byte
                // and 7 after two.
                bitBuffer[0] <<= 8;
                int nextByte = this.readByte();
                if (nextByte == 255) {
                    this.stuffedMarker = this.readByte();
                    if (this.stuffedMarker != 0) {
                        this.markerPending = 8;
                    }
                }

                bitBuffer[0] |= nextByte;
                bitCount[0] += 8;
                if (bitCount[0] < 0) {
                    if (this.markerPending != 0) {
                        this.markerPending = 0;
                        return (65280 | this.stuffedMarker) << 8;
                    }

                    bitBuffer[0] <<= 8;
                    int secondByte = this.readByte();
                    if (secondByte == 255) {
                        this.stuffedMarker = this.readByte();
                        if (this.stuffedMarker != 0) {
                            this.markerPending = 8;
                        }
                    }

                    bitBuffer[0] |= secondByte;
                    bitCount[0] += 8;
                }

                if (bitCount[0] < 0) {
                    throw new Exception("index=" + bitCount[0] + " in getn()");
                }

                if (bitCount[0] < this.markerPending) {
                    this.markerPending = 0;
                    return (65280 | this.stuffedMarker) << 8;
                }

                value = bitBuffer[0] >> bitCount[0];
                bitBuffer[0] &= mask >> 16 - bitCount[0];
            }

            // Values below half the range are negative in JPEG's magnitude coding
            if (value < 1 << count - 1) {
                // Example: count 3 with raw bits 010 gives 2 + (-8 + 1) = -5, while raw bits 101
                // stay 5.
                value += (-1 << count) + 1;
            }

            return value;
        } catch (Throwable error) {
            throw sneakyThrow(error);
        }
    }

    /**
     * Writes the MCU just decoded into pixels, starting at xPos/yPos and leaving them at the next
     * MCU. Luma comes from the h*v blocks of scan position 0 in row-major order and chroma from
     * the first block of positions 1 and 2, so the scan is expected to carry three components with
     * one chroma block each.
     */
    private void convertToRgb() {
        int blockIndex = 0;
        int[] cbBlock = this.blocks[1][0];
        int[] crBlock = this.blocks[2][0];
        int startColumn = this.xPos / this.scaleX;
        int startRow = this.yPos / this.scaleY;

        for (int blockRow = 0; blockRow < this.verticalSampling; ++blockRow) {
            for (int blockColumn = 0; blockColumn < this.horizontalSampling; ++blockColumn) {
                // Each luma block reads its own corner of the chroma block: the chroma column
                // starts at blockColumn*4 and the row offset at blockRow*32, four chroma rows
                // down. For h=v=2, block (1,1) starts at chroma index 32 + 4 = 36, the
                // bottom-right quarter.
                int chromaRowOffset = blockRow << 5;
                int chromaColumnStart;
                int chromaColumn = chromaColumnStart = blockColumn << 2;
                int outputRow = this.yPos / this.scaleY;

                // Samples are visited row by row within the block: xPos steps right and moves back
                // by 8 after every 8 samples while yPos steps down.
                for (int sample = 0; sample < 64; ++sample) {
                    int outputColumn = this.xPos / this.scaleX;
                    // Image coordinates are divided by the scale factors, so scaleX neighbouring
                    // source columns land on one output column.
                    int pixelIndex = this.offsetX + outputColumn + (this.offsetY + outputRow) * this.outputWidth;
                    // Only pixels still holding -1 are written, so once a pixel holds another
                    // colour, later samples mapping to it are skipped; rows past the end of the
                    // array and columns at or past clipRight are dropped.
                    if (pixelIndex < this.pixels.length && this.pixels[pixelIndex] == -1 && this.offsetX + outputColumn < this.clipRight) {
                        int chromaIndex = chromaRowOffset + chromaColumn;
                        // Samples leave the transform centred on zero; adding 128 restores the
                        // luma level, while chroma is used centred.
                        int luma = this.blocks[0][blockIndex][sample] + 128;
                        int cb = cbBlock[chromaIndex];
                        int cr = crBlock[chromaIndex];
                        if (luma < 0) {
                            luma = 0;
                        }

                        // Fixed-point colour conversion: each chroma product is scaled by 65536
                        // and shifted back by 16, and each channel is then clamped to 0–255.
                        int blue = luma + (116130 * cb >> 16);
                        int green = luma - (22554 * cb + 46802 * cr >> 16);
                        int red = luma + (91881 * cr >> 16);
                        if (blue < 0) {
                            blue = 0;
                        } else if (blue > 255) {
                            blue = 255;
                        }

                        if (green < 0) {
                            green = 0;
                        } else if (green > 255) {
                            green = 255;
                        }

                        if (red < 0) {
                            red = 0;
                        } else if (red > 255) {
                            red = 255;
                        }

                        // Packed as opaque ARGB: alpha 0xFF in the top byte, then red, green and
                        // blue.
                        this.pixels[pixelIndex] = -16777216 | (red << 16) + (green << 8) + blue;
                    }

                    ++this.xPos;
                    // The chroma column advances once per horizontalSampling luma columns and the
                    // chroma row once per verticalSampling luma rows, which stretches subsampled
                    // chroma; with h=2, two neighbouring pixels share one chroma sample.
                    if (this.xPos % this.horizontalSampling == 0) {
                        ++chromaColumn;
                    }

                    if (this.xPos % 8 == 0) {
                        ++this.yPos;
                        outputRow = this.yPos / this.scaleY;
                        this.xPos -= 8;
                        chromaColumn = chromaColumnStart;
                        if (this.yPos % this.verticalSampling == 0) {
                            chromaRowOffset += 8;
                        }
                    }
                }

                // After a block, move back to its top row one block to the right; after a row of
                // blocks, back to the MCU's left edge one block lower.
                ++blockIndex;
                this.xPos += 8;
                this.yPos -= 8;
            }

            this.xPos -= this.horizontalSampling << 3;
            this.yPos += 8;
        }

        // Undoes the last row step so xPos/yPos point at the next MCU's top-left corner, wrapping
        // to a new MCU row at imageWidth. Example: h=v=2 and width 100, after the seventh MCU xPos
        // is 112, so the next MCU starts at x=0, 16 rows lower.
        this.xPos += this.horizontalSampling << 3;
        this.yPos -= this.verticalSampling << 3;
        if (this.xPos >= this.imageWidth) {
            this.yPos += this.verticalSampling << 3;
            this.xPos = 0;
        }

        this.lastYPos = this.yPos;
    }

    // Decodes one MCU into the component blocks; returns 0, or the marker code that interrupted it.
    private int decodeMcu(int[] dcPredictors, int[] bitBuffer, int[] bitCount) {
        // Allocated here because release clears it at the end of each decode.
        if (this.idctWork == null) {
            this.idctWork = new int[64];
        }

        int outputIndex = 0;
        int rounding = 4096;

        for (int component = 0; component < this.activeComponentCount; ++component) {
            int[] quant = this.componentQuant[component];
            int[] acTable = this.acLookup[component];
            int[] dcTable = this.dcLookup[component];

            for (int blockNumber = 0; blockNumber < this.mcuBlocks[component]; ++blockNumber) {
                // A fresh zero-filled block for each 8x8 unit, so coefficients skipped by runs or
                // by end-of-block are zero.
                this.block = null;
                this.block = new int[64];

                try {
                    // Any value of 0xFF00 or more is a marker met mid-MCU; it is passed straight
                    // up and the partly filled blocks are left as they are.
                    int dcSize = this.decodeHuffman(dcTable, bitBuffer, bitCount);
                    if (dcSize >= '\uff00') {
                        return dcSize;
                    }

                    // The DC value is coded as a difference from the previous block at the same
                    // scan position; dcPredictors carries the running value and decode zeroes it
                    // at each restart. Example: predictor 50 and difference -3 give 47, which is
                    // then dequantised.
                    dcPredictors[component] = this.block[0] = dcPredictors[component] + this.receiveBits(dcSize, bitBuffer, bitCount);
                    this.block[0] *= quant[0];

                    for (int coefficient = 1; coefficient < 64; ++coefficient) {
                        int symbol = this.decodeHuffman(acTable, bitBuffer, bitCount);
                        if (symbol >= '\uff00') {
                            return symbol;
                        }

                        // High nibble of an AC symbol is the number of zero coefficients to skip,
                        // low nibble the bit size of the next value. 0x00 ends the block, 0xF0
                        // skips 15 positions plus the loop's own step for 16, and 0x32 skips 3
                        // zeros then reads a 2-bit value.
                        coefficient += symbol >> 4;
                        if ((symbol & 15) == 0) {
                            if (symbol >> 4 == 0) {
                                break;
                            }
                        } else {
                            // Dequantised with the table entry at the same stream position, then
                            // stored through zigzagOrder.
                            this.block[zigzagOrder[coefficient]] = this.receiveBits(symbol & 15, bitBuffer, bitCount) * quant[coefficient];
                        }
                    }
                } catch (Exception error) {
                    throw sneakyThrow(error);
                }

                int target = 0;
                // The block's rows and columns hold the frequencies 0, 4, 2, 6, 5, 1, 7, 3, in the
                // order zigzagOrder puts them.
                for (int column = 0; column < 8; ++column) {
                    // First pass: each column of block is transformed and written as a row of
                    // idctWork, transposing it. Outputs come in pairs for positions i and 7-i, the
                    // even part plus and minus the odd part, and each is rounded by adding 4096
                    // before shifting right by 13.
                    int out = column << 3;
                    int oddDiffA = this.block[32 + column] - this.block[56 + column];
                    int oddDiffB = this.block[40 + column] - this.block[48 + column];
                    int oddSumB = this.block[40 + column] + this.block[48 + column];
                    int oddSumA = this.block[32 + column] + this.block[56 + column];
                    int oddRotation = (oddSumB - oddSumA) * 384;
                    int oddCross = oddDiffB * 480 - oddDiffA * 192;
                    int oddTotal = oddSumB + oddSumA << 8;
                    // The even part is built from frequencies 0, 4, 2 and 6 (column rows 0–3) and
                    // the odd part from 5, 1, 7 and 3 (rows 4–7).
                    int freq0 = this.block[column] << 8;
                    int freq4 = this.block[8 + column] << 8;
                    int evenSum = this.block[24 + column] + this.block[16 + column] << 8;
                    int sum04 = freq0 + freq4;
                    int diff04 = freq0 - freq4;
                    int evenCorrection = (this.block[16 + column] - this.block[24 + column]) * 384 - evenSum;
                    int evenA = sum04 + evenSum;
                    int evenB = diff04 + evenCorrection;
                    int evenC = diff04 - evenCorrection;
                    int evenD = sum04 - evenSum;
                    int oddA = oddCross - (-oddDiffA * 480 - oddDiffB * 192) - oddRotation - oddTotal;
                    int oddB = oddRotation - oddCross + oddTotal;
                    int oddC = oddCross - oddTotal;
                    this.idctWork[out++] = evenA + oddTotal + rounding >> 13;
                    this.idctWork[out++] = evenB + oddC + rounding >> 13;
                    this.idctWork[out++] = evenC + oddB + rounding >> 13;
                    this.idctWork[out++] = evenD + oddA + rounding >> 13;
                    this.idctWork[out++] = evenD - oddA + rounding >> 13;
                    this.idctWork[out++] = evenC - oddB + rounding >> 13;
                    this.idctWork[out++] = evenB - oddC + rounding >> 13;
                    this.idctWork[out++] = evenA - oddTotal + rounding >> 13;
                }

                // Second pass repeats the transform on idctWork's columns, transposing back, and
                // stores the finished samples of this block in row-major order.
                for (int column = 0; column < 8; ++column) {
                    int oddDiffA = this.idctWork[32 + column] - this.idctWork[56 + column];
                    int oddDiffB = this.idctWork[40 + column] - this.idctWork[48 + column];
                    int oddSumB = this.idctWork[40 + column] + this.idctWork[48 + column];
                    int oddSumA = this.idctWork[32 + column] + this.idctWork[56 + column];
                    int oddRotation = (oddSumB - oddSumA) * 384;
                    int oddCross = oddDiffB * 480 - oddDiffA * 192;
                    int oddTotal = oddSumB + oddSumA << 8;
                    int freq0 = this.idctWork[column] << 8;
                    int freq4 = this.idctWork[8 + column] << 8;
                    int evenSum = this.idctWork[24 + column] + this.idctWork[16 + column] << 8;
                    int sum04 = freq0 + freq4;
                    int diff04 = freq0 - freq4;
                    int evenCorrection = (this.idctWork[16 + column] - this.idctWork[24 + column]) * 384 - evenSum;
                    int evenA = sum04 + evenSum;
                    int evenB = diff04 + evenCorrection;
                    int evenC = diff04 - evenCorrection;
                    int evenD = sum04 - evenSum;
                    int oddA = oddCross - (-oddDiffA * 480 - oddDiffB * 192) - oddRotation - oddTotal;
                    int oddB = oddRotation - oddCross + oddTotal;
                    int oddC = oddCross - oddTotal;
                    this.blocks[component][blockNumber][target++] = evenA + oddTotal + rounding >> 13;
                    this.blocks[component][blockNumber][target++] = evenB + oddC + rounding >> 13;
                    this.blocks[component][blockNumber][target++] = evenC + oddB + rounding >> 13;
                    this.blocks[component][blockNumber][target++] = evenD + oddA + rounding >> 13;
                    this.blocks[component][blockNumber][target++] = evenD - oddA + rounding >> 13;
                    this.blocks[component][blockNumber][target++] = evenC - oddB + rounding >> 13;
                    this.blocks[component][blockNumber][target++] = evenB - oddC + rounding >> 13;
                    this.blocks[component][blockNumber][target++] = evenA - oddTotal + rounding >> 13;
                }
            }
        }

        // 0 means the whole MCU was decoded without meeting a marker.
        return 0;
    }

    /**
     * Multiplies each entry by one factor chosen by its row and another chosen by its column, then
     * divides by 64 with a shift. Rows and columns use the same eight factors; row 0 and column 0
     * both use 90, so an entry of 16 at the top-left becomes 16 * 90 * 90 >> 6 = 2025. Positions
     * are row-major and go through naturalToZigzag to reach the stored entry.
     */
    public void prescaleBlock(int[] table) {
        for (int index = 0; index < 8; ++index) {
            table[naturalToZigzag[index]] *= 90;
            table[naturalToZigzag[32 + index]] *= 90;
            table[naturalToZigzag[16 + index]] *= 118;
            table[naturalToZigzag[48 + index]] *= 49;
            table[naturalToZigzag[40 + index]] *= 71;
            table[naturalToZigzag[8 + index]] *= 126;
            table[naturalToZigzag[56 + index]] *= 25;
            table[naturalToZigzag[24 + index]] *= 106;
        }

        for (int row = 0; row < 8; ++row) {
            int rowStart = row << 3;
            table[naturalToZigzag[rowStart]] *= 90;
            table[naturalToZigzag[4 + rowStart]] *= 90;
            table[naturalToZigzag[2 + rowStart]] *= 118;
            table[naturalToZigzag[6 + rowStart]] *= 49;
            table[naturalToZigzag[5 + rowStart]] *= 71;
            table[naturalToZigzag[1 + rowStart]] *= 126;
            table[naturalToZigzag[7 + rowStart]] *= 25;
            table[naturalToZigzag[3 + rowStart]] *= 106;
        }

        for (int index = 0; index < 64; ++index) {
            table[index] >>= 6;
        }

    }

    /**
     * Runs a whole decode: checks the start-of-image marker, reads segments up to the frame
     * header, sizes the output, then decodes scans until the end-of-image marker. A null stream
     * returns without doing anything. Stream exceptions and format errors leave through
     * sneakyThrow without being wrapped.
     */
    public void decode(InputStream input) {
        try {
            if (input == null) {
                return;
            }

            this.input = input;
            // A bufferPos beyond bytesAvailable makes the first read refill, and a bytesAvailable
            // of 1024 makes that refill request a full buffer.
            this.buffer = new byte[1024];
            this.bufferPos = 1025;
            this.bytesAvailable = 1024;
            int errorPosition = 0;
            int scanCount = 0;
            this.xPos = 0;
            this.yPos = 0;
            this.lastYPos = 0;
            if (this.readShort() != '\uffd8') {
                throw new Exception("Missing SOI Marker");
            }

            int segmentMarker;
            // Loops until a marker in 0xFFC0–0xFFCF other than 0xFFC4, the range holding frame
            // headers; 0xFFC4 lies in that range but introduces a Huffman table segment.
            for (segmentMarker = this.readShort(); segmentMarker >> 4 != 4092 || segmentMarker == '\uffc4'; segmentMarker = this.readShort()) {
                switch (segmentMarker) {
                    case '\uffc4':
                        this.readHuffmanTables();
                        break;
                    case '\uffcc':
                        throw new Exception(com.nokia.mid.appl.sensor.TextResources.get(267));
                    case '\uffdb':
                        this.readQuantTables();
                        break;
                    case '\uffdd':
                        this.restartInterval = this.readRestartInterval();
                        break;
                    case '\uffe0':
                    case '\uffe1':
                    case '\uffe2':
                    case '\uffe3':
                    case '\uffe4':
                    case '\uffe5':
                    case '\uffe6':
                    case '\uffe7':
                    case '\uffe8':
                    case '\uffe9':
                    case '\uffea':
                    case '\uffeb':
                    case '\uffec':
                    case '\uffed':
                    case '\uffee':
                    case '\uffef':
                        this.skipSegment();
                        break;
                    case '\ufffe':
                        this.skipComment();
                        break;
                    default:
                        // Other 0xFFxx values are passed over without reading a length; a value
                        // whose high byte is not 0xFF means the reader is out of step with the
                        // segments.
                        if (segmentMarker >> 8 != 255) {
                            throw new Exception("format error!  after " + errorPosition);
                        }
                        break;
                }
            }

            // Only 0xFFC0–0xFFC7 are taken as frame headers; any other marker from the range leads
            // to the exception after this block.
            if (segmentMarker >= '\uffc0' && segmentMarker <= '\uffc7') {
                this.readFrame(segmentMarker);
                int scanMarker = this.readShort();
                // Output size depends on the frame dimensions, so it is fixed before any scan;
                // setOutputSize must already have set the box.
                this.fitToSize(this.frameWidth, this.frameHeight);

                do {
                    // Reads table and other segments between the frame header or previous scan and
                    // the next start-of-scan marker 0xFFDA.
                    for (; scanMarker != '\uffda'; scanMarker = this.readShort()) {
                        Thread.yield();
                        switch (scanMarker) {
                            case '\uffc4':
                                this.readHuffmanTables();
                                break;
                            case '\uffcc':
                                throw new Exception(com.nokia.mid.appl.sensor.TextResources.get(267));
                            case '\uffdb':
                                this.readQuantTables();
                                break;
                            case '\uffdd':
                                this.restartInterval = this.readRestartInterval();
                                break;
                            case '\uffe0':
                            case '\uffe1':
                            case '\uffe2':
                            case '\uffe3':
                            case '\uffe4':
                            case '\uffe5':
                            case '\uffe6':
                            case '\uffe7':
                            case '\uffe8':
                            case '\uffe9':
                            case '\uffea':
                            case '\uffeb':
                            case '\uffec':
                            case '\uffed':
                            case '\uffee':
                            case '\uffef':
                                this.skipSegment();
                                break;
                            case '\ufffe':
                                this.skipComment();
                                break;
                            default:
                                if (scanMarker >> 8 != 255) {
                                    throw new Exception("format error!  after " + errorPosition);
                                }
                                break;
                        }
                    }

                    this.readScanHeader();
                    this.activeComponentCount = this.scanComponentCount;

                    // Binds each scan position to its component's quantisation table, block count
                    // and Huffman lookups, which decodeMcu reads by position.
                    for (int index = 0; index < this.activeComponentCount; ++index) {
                        int componentId = this.scanComponents[index].id;
                        this.componentQuant[index] = this.quantTables[this.frameComponents[componentId].quantTable];
                        this.mcuBlocks[index] = this.frameComponents[componentId].vSampling * this.frameComponents[componentId].hSampling;
                        this.dcLookup[index] = this.huffmanLookup[this.scanComponents[index].dcTable][0];
                        this.acLookup[index] = this.huffmanLookup[this.scanComponents[index].acTable][1];
                    }

                    // Sampling factors of the component with id 1 set the MCU layout convertToRgb
                    // walks.
                    this.horizontalSampling = this.frameComponents[1].hSampling;
                    this.verticalSampling = this.frameComponents[1].vSampling;
                    this.imageWidth = this.frameWidth;
                    this.imageHeight = this.frameHeight;
                    ++scanCount;

                    while (true) {
                        // Fresh bit state and zeroed DC predictors at the start of a scan and
                        // after every restart marker, since each restart interval is coded
                        // independently.
                        int[] bitBuffer = new int[1];
                        int[] bitCount = new int[1];
                        int[] dcPredictors = new int[10];
                        // Without restart markers, MCUs are decoded until decodeMcu hands back a
                        // marker, which ends the scan; convertToRgb still runs for the MCU that
                        // marker cut short.
                        if (this.restartInterval == 0) {
                            this.decodeMcu(dcPredictors, bitBuffer, bitCount);
                            this.convertToRgb();

                            do {
                                scanMarker = this.decodeMcu(dcPredictors, bitBuffer, bitCount);
                                this.convertToRgb();
                            } while (scanMarker == 0);

                            break;
                        }

                        // With restart markers, up to restartInterval MCUs are decoded before a
                        // marker is expected.
                        for (int mcu = 0; mcu < this.restartInterval; ++mcu) {
                            scanMarker = this.decodeMcu(dcPredictors, bitBuffer, bitCount);
                            this.convertToRgb();
                            if (scanMarker != 0) {
                                break;
                            }
                        }

                        // If the interval ended cleanly, the marker is either one whose 0xFF
                        // already sits in the bit buffer or the next two bytes of the stream.
                        if (scanMarker == 0) {
                            if (this.markerPending != 0) {
                                scanMarker = '\uff00' | this.stuffedMarker;
                                this.markerPending = 0;
                            } else {
                                scanMarker = this.readShort();
                            }
                        }

                        // Only restart markers continue the scan
                        if (scanMarker < '\uffd0' || scanMarker > '\uffd7') {
                            break;
                        }
                    }

                    // A 0xFFDC segment after the first scan is consumed with readRestartInterval,
                    // which reads any segment of length 4, and its value is discarded.
                    if (scanMarker == '\uffdc' && scanCount == 1) {
                        this.readRestartInterval();
                        scanMarker = this.readShort();
                    }
                } while (scanMarker != '\uffd9');

                // Reached only after the end-of-image marker 0xFFD9; any other marker after a scan
                // sends the do loop round to read segments for another scan.
                this.release();
                return;
            }

            throw new Exception(com.nokia.mid.appl.sensor.TextResources.get(267));
        } catch (Throwable error) {
            throw sneakyThrow(error);
        }
    }

    /**
     * Drops the read buffer and transform work array after a decode; pixels and all tables stay,
     * so getPixels still works afterwards.
     */
    private void release() {
        this.buffer = null;
        this.idctWork = null;
        System.gc();
    }

    public double ceil(double value) {
        return Math.ceil(value);
    }

    /**
     * Picks whole-number scale factors so the image fits outputWidth by outputHeight, keeps its
     * proportions, and allocates pixels. Example with a 640x480 image and a 176x208 box: scaleX =
     * ceil(3.64) = 4 and scaleY = ceil(2.31) = 3; scaleY is not larger, so height becomes
     * 480*176/640 = 132 and scaleY = ceil(3.64) = 4; then 640/4 = 160 and 480/4 = 120 are smaller
     * than the box, giving a 160x120 output with no offset.
     */
    public void fitToSize(int width, int height) {
        this.scaleY = (int) this.ceil((double) height / (double) this.outputHeight);
        this.scaleX = (int) this.ceil((double) width / (double) this.outputWidth);
        // The axis needing more reduction decides; the other output dimension is recomputed from
        // it to keep the image's proportions, and that axis's scale recalculated.
        if (this.scaleY > this.scaleX) {
            this.outputWidth = width * this.outputHeight / height;
            this.scaleX = (int) this.ceil((double) width / (double) this.outputWidth);
        } else {
            this.outputHeight = height * this.outputWidth / width;
            this.scaleY = (int) this.ceil((double) height / (double) this.outputHeight);
        }

        // An image narrower or shorter than the output is centred: the offset is half the spare
        // space and the clip edge follows the image's far side.
        if (width < this.outputWidth) {
            this.offsetX = this.outputWidth - width >> 1;
            this.clipRight = this.offsetX + width;
        } else {
            this.clipRight = this.outputWidth;
        }

        if (height < this.outputHeight) {
            this.offsetY = this.outputHeight - height >> 1;
            this.clipBottom = this.offsetY + height;
        } else {
            this.clipBottom = this.outputHeight;
        }

        // A zero scale, as when a dimension is 0, is raised to 1 so later divisions by it are
        // defined.
        if (this.scaleX == 0) {
            ++this.scaleX;
        }

        if (this.scaleY == 0) {
            ++this.scaleY;
        }

        // If the scaled image is smaller than the output, the output shrinks to it and the offset
        // is dropped, so pixels has no unused border.
        if (width / this.scaleX < this.outputWidth) {
            this.outputWidth = width / this.scaleX;
            this.clipRight = this.outputWidth;
            this.offsetX = 0;
        }

        if (height / this.scaleY < this.outputHeight) {
            this.outputHeight = height / this.scaleY;
            this.clipBottom = this.outputHeight;
            this.offsetY = 0;
        }

        // -1 marks every pixel as unwritten; convertToRgb writes only into pixels that still hold
        // it.
        this.pixels = new int[this.outputWidth * this.outputHeight];
        int length = this.pixels.length;

        for (int index = 0; index < length; ++index) {
            this.pixels[index] = -1;
        }

    }

    /**
     * Sets the box fitToSize fits the image into; call it before decode, since fitToSize divides
     * by these values.
     */
    public void setOutputSize(int width, int height) {
        this.outputWidth = width;
        this.outputHeight = height;
    }

    public int getOutputWidth() {
        return this.outputWidth;
    }

    public int getOutputHeight() {
        return this.outputHeight;
    }

    /**
     * Returns the live array rather than a copy; the next decode replaces it in fitToSize.
     */
    public int[] getPixels() {
        return this.pixels;
    }

    /**
     * Refills buffer from index 0, asking the stream for up to bytesAvailable bytes and storing
     * the count returned as the new bytesAvailable; it yields to other threads first.
     */
    private final void fillBuffer() throws IOException {
        Thread.yield();
        this.bytesAvailable = this.input.read(this.buffer, 0, this.bytesAvailable);
        this.bufferPos = 0;
    }

    /**
     * Skips count bytes. If they end before the buffered data does, only bufferPos moves;
     * otherwise the buffered rest is discarded, the remainder skipped on the stream until done,
     * and the buffer refilled. Example: 24 bytes buffered and count 100 skip 76 bytes on the
     * stream.
     */
    private final int skipBytes(int count) throws IOException {
        if (this.bufferPos + count < this.bytesAvailable) {
            this.bufferPos += count;
        } else {
            for (int remaining = count - (this.bytesAvailable - this.bufferPos); remaining > 0; remaining = (int) (remaining - this.input.skip(remaining))) {
                Thread.yield();
            }

            this.fillBuffer();
        }

        return this.bufferPos;
    }

    /**
     * Returns the next byte as 0–255, refilling first when the buffer is used up.
     */
    private final int readByte() throws IOException {
        if (this.bufferPos >= this.bytesAvailable) {
            this.fillBuffer();
        }

        return this.buffer[this.bufferPos++] & 255;
    }

    /**
     * Reads a big-endian 16-bit value. A value split across the buffer end takes its high byte
     * before the refill and its low byte after; with no bytes left the buffer is refilled first.
     */
    private final int readShort() throws IOException {
        if (this.bufferPos == this.bytesAvailable - 1) {
            int high = this.buffer[this.bufferPos++] & 255;
            this.fillBuffer();
            return high << 8 | this.buffer[this.bufferPos++] & 255;
        }

        if (this.bufferPos > this.bytesAvailable - 2) {
            this.fillBuffer();
        }

        return (this.buffer[this.bufferPos++] & 255) << 8 | this.buffer[this.bufferPos++] & 255;
    }

    /**
     * Reads a segment whose length field must be 4 and returns its 2-byte value; used for restart
     * intervals and for the 0xFFDC segment.
     */
    private final int readRestartInterval() {
        try {
            if (this.readShort() != 4) {
                throw new Exception("");
            } else {
                return this.readShort();
            }
        } catch (Throwable error) {
            throw sneakyThrow(error);
        }
    }

    private final void skipComment() throws IOException {
        // Segment lengths count their own two bytes, so 2 fewer remain to skip.
        this.skipBytes(this.readShort() - 2);
    }

    private final int skipSegment() throws IOException {
        // Skips an application segment the same way and returns its length field.
        int length = this.readShort();
        this.skipBytes(length - 2);
        return length;
    }

    // Rethrows any throwable, checked or not, without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is unchecked and erased, so the original throwable is thrown as it is; the
        // RuntimeException return type only lets callers write throw sneakyThrow(...) so the
        // compiler sees that path end.
        throw (T) thrown;
    }

}
