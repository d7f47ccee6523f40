/*
 * Computes the MD5 digest of a byte array and returns it as 32 uppercase hex characters. hexDigest
 * creates a fresh instance and feeds the data through update, which gathers bytes into 64-byte
 * blocks and runs transform on each full block to mix it into the four-word state. It then feeds
 * the padding and the 64-bit bit length, and reads the state out low byte first. All working data
 * lives in the instance, and only hexDigest creates one, so each call uses its own object.
 */
package unnamed;

public final class Md5
{
   /**
    * Sixteen-byte result, filled from the state at the end of hexDigest.
    */
   private byte[] buffer;
   /**
    * Holds the bytes of a partial block; the write position is the byte count modulo 64.
    */
   private byte[] block;
   /**
    * Bits fed so far, padding included; it sets the block position and supplies the length
    * appended at the end.
    */
   private long bitCount;
   private int[] state;
   private int[] words;
   private static final byte HEX_DIGITS[] = "0123456789ABCDEF".getBytes();

   public Md5()
   {
      reset();
   }

   /**
    * Each round helper adds its boolean function of b, c and d, the message word x and the
    * constant t to a, rotates left by s, then adds b. Int overflow wraps modulo 2^32, as the
    * arithmetic needs.
    */
   private static int roundF( int a, int b, int c, int d, int x, int s, int t )
   {
        // The assignment inside the expression lets both shifts act on the same sum.
        return ((a = a + ((b & c | ~b & d) + x + t)) << s | a >>> 32 - s) + b;
   }

   private static int roundG( int a, int b, int c, int d, int x, int s, int t )
   {
        return ((a = a + ((b & d | c & ~d) + x + t)) << s | a >>> 32 - s) + b;
   }

   private static int roundH( int a, int b, int c, int d, int x, int s, int t )
   {
        return ((a = a + ((b ^ c ^ d) + x + t)) << s | a >>> 32 - s) + b;
   }

   private static int roundI( int a, int b, int c, int d, int x, int s, int t )
   {
        return ((a = a + ((c ^ (b | ~d)) + x + t)) << s | a >>> 32 - s) + b;
   }

   private void transform( byte[] block, int _offset )
   {
      int localOffset;
      int a;
      int b;
      int c;
      int b2;
      int ar[] = this.words;

      a = this.state[ 0 ];
      b = this.state[ 1 ];
      c = this.state[ 2 ];
      b2 = this.state[ 3 ];

      // Builds 16 words low byte first, so the bytes 01 02 03 04 become 0x04030201.
      for ( int i = 0; i < 16; i++ )
      {
         ar[i] = (int) block[ (i << 2) + _offset ] & 0xFF;

         for ( int j = 1; j < 4; j++ )
         {
            localOffset = i << 2;
            ar[i] += ((int) block[ localOffset + j + _offset ] & 0xFF) << (j << 3);
         }
      }

      // Runs 64 steps in four groups of sixteen, each group with its own function, word order and
      // shift amounts; the four variables rotate roles from step to step.
      a = roundF( a, b, c, b2, ar[ 0 ], 7, 0xd76aa478 );
      b2 = roundF( b2, a, b, c, ar[ 1 ], 12, 0xe8c7b756 );
      c = roundF( c, b2, a, b, ar[ 2 ], 17, 0x242070db );
      b = roundF( b, c, b2, a, ar[ 3 ], 22, 0xc1bdceee );
      a = roundF( a, b, c, b2, ar[ 4 ], 7, 0xf57c0faf );
      b2 = roundF( b2, a, b, c, ar[ 5 ], 12, 0x4787c62a );
      c = roundF( c, b2, a, b, ar[ 6 ], 17, 0xa8304613 );
      b = roundF( b, c, b2, a, ar[ 7 ], 22, 0xfd469501 );
      a = roundF( a, b, c, b2, ar[ 8 ], 7, 0x698098d8 );
      b2 = roundF( b2, a, b, c, ar[ 9 ], 12, 0x8b44f7af );
      c = roundF( c, b2, a, b, ar[ 10 ], 17, 0xffff5bb1 );
      b = roundF( b, c, b2, a, ar[ 11 ], 22, 0x895cd7be );
      a = roundF( a, b, c, b2, ar[ 12 ], 7, 0x6b901122 );
      b2 = roundF( b2, a, b, c, ar[ 13 ], 12, 0xfd987193 );
      c = roundF( c, b2, a, b, ar[ 14 ], 17, 0xa679438e );
      b = roundF( b, c, b2, a, ar[ 15 ], 22, 0x49b40821 );
      a = roundG( a, b, c, b2, ar[ 1 ], 5, 0xf61e2562 );
      b2 = roundG( b2, a, b, c, ar[ 6 ], 9, 0xc040b340 );
      c = roundG( c, b2, a, b, ar[ 11 ], 14, 0x265e5a51 );
      b = roundG( b, c, b2, a, ar[ 0 ], 20, 0xe9b6c7aa );
      a = roundG( a, b, c, b2, ar[ 5 ], 5, 0xd62f105d );
      b2 = roundG( b2, a, b, c, ar[ 10 ], 9, 0x2441453 );
      c = roundG( c, b2, a, b, ar[ 15 ], 14, 0xd8a1e681 );
      b = roundG( b, c, b2, a, ar[ 4 ], 20, 0xe7d3fbc8 );
      a = roundG( a, b, c, b2, ar[ 9 ], 5, 0x21e1cde6 );
      b2 = roundG( b2, a, b, c, ar[ 14 ], 9, 0xc33707d6 );
      c = roundG( c, b2, a, b, ar[ 3 ], 14, 0xf4d50d87 );
      b = roundG( b, c, b2, a, ar[ 8 ], 20, 0x455a14ed );
      a = roundG( a, b, c, b2, ar[ 13 ], 5, 0xa9e3e905 );
      b2 = roundG( b2, a, b, c, ar[ 2 ], 9, 0xfcefa3f8 );
      c = roundG( c, b2, a, b, ar[ 7 ], 14, 0x676f02d9 );
      b = roundG( b, c, b2, a, ar[ 12 ], 20, 0x8d2a4c8a );
      a = roundH( a, b, c, b2, ar[ 5 ], 4, 0xfffa3942 );
      b2 = roundH( b2, a, b, c, ar[ 8 ], 11, 0x8771f681 );
      c = roundH( c, b2, a, b, ar[ 11 ], 16, 0x6d9d6122 );
      b = roundH( b, c, b2, a, ar[ 14 ], 23, 0xfde5380c );
      a = roundH( a, b, c, b2, ar[ 1 ], 4, 0xa4beea44 );
      b2 = roundH( b2, a, b, c, ar[ 4 ], 11, 0x4bdecfa9 );
      c = roundH( c, b2, a, b, ar[ 7 ], 16, 0xf6bb4b60 );
      b = roundH( b, c, b2, a, ar[ 10 ], 23, 0xbebfbc70 );
      a = roundH( a, b, c, b2, ar[ 13 ], 4, 0x289b7ec6 );
      b2 = roundH( b2, a, b, c, ar[ 0 ], 11, 0xeaa127fa );
      c = roundH( c, b2, a, b, ar[ 3 ], 16, 0xd4ef3085 );
      b = roundH( b, c, b2, a, ar[ 6 ], 23, 0x4881d05 );
      a = roundH( a, b, c, b2, ar[ 9 ], 4, 0xd9d4d039 );
      b2 = roundH( b2, a, b, c, ar[ 12 ], 11, 0xe6db99e5 );
      c = roundH( c, b2, a, b, ar[ 15 ], 16, 0x1fa27cf8 );
      b = roundH( b, c, b2, a, ar[ 2 ], 23, 0xc4ac5665 );
      a = roundI( a, b, c, b2, ar[ 0 ], 6, 0xf4292244 );
      b2 = roundI( b2, a, b, c, ar[ 7 ], 10, 0x432aff97 );
      c = roundI( c, b2, a, b, ar[ 14 ], 15, 0xab9423a7 );
      b = roundI( b, c, b2, a, ar[ 5 ], 21, 0xfc93a039 );
      a = roundI( a, b, c, b2, ar[ 12 ], 6, 0x655b59c3 );
      b2 = roundI( b2, a, b, c, ar[ 3 ], 10, 0x8f0ccc92 );
      c = roundI( c, b2, a, b, ar[ 10 ], 15, 0xffeff47d );
      b = roundI( b, c, b2, a, ar[ 1 ], 21, 0x85845dd1 );
      a = roundI( a, b, c, b2, ar[ 8 ], 6, 0x6fa87e4f );
      b2 = roundI( b2, a, b, c, ar[ 15 ], 10, 0xfe2ce6e0 );
      c = roundI( c, b2, a, b, ar[ 6 ], 15, 0xa3014314 );
      b = roundI( b, c, b2, a, ar[ 13 ], 21, 0x4e0811a1 );
      a = roundI( a, b, c, b2, ar[ 4 ], 6, 0xf7537e82 );
      b2 = roundI( b2, a, b, c, ar[ 11 ], 10, 0xbd3af235 );
      c = roundI( c, b2, a, b, ar[ 2 ], 15, 0x2ad7d2bb );
      b = roundI( b, c, b2, a, ar[ 9 ], 21, 0xeb86d391 );

      // Adding the block's result to the previous state, rather than replacing it, chains each
      // block onto the ones before.
      this.state[ 0 ] = this.state[ 0 ] + a;
      this.state[ 1 ] = this.state[ 1 ] + b;
      this.state[ 2 ] = this.state[ 2 ] + c;
      this.state[ 3 ] = this.state[ 3 ] + b2;
   }

   private void reset()
   {
      this.state  = new int[ 4 ];   // state (ABCD)
      this.words  = new int[ 16 ];  // input buffer
      this.block  = new byte[ 64 ]; // overflow buffer
      this.buffer = new byte[ 16 ]; // result data buffer
      this.bitCount = 0;

        // state (ABCD)

        this.state[ 0 ] = 0x67452301;
        this.state[ 1 ] = 0xefcdab89;
        this.state[ 2 ] = 0x98badcfe;
        this.state[ 3 ] = 0x10325476;

        for(int i=0; i!=buffer.length; i++) buffer[i]=0;
   }

   /**
    * At a block boundary with more than 64 bytes left, a whole block is transformed straight from
    * the input; otherwise bytes are copied one at a time, and transform runs when slot 63 fills.
    * For example, 130 bytes fed from empty give two direct blocks and then 2 buffered bytes.
    */
   private synchronized void update(byte bytes[],int _offset,int N)
   {
    int localBitCount = 0;

    while(N>0) {

      if((localBitCount=(int)((bitCount>>>3)&0x3F))==0
          && N>64) {

        bitCount+=512;
        transform(bytes,_offset);

        N-=64;
        _offset+=64;
      }

        else {

         bitCount+=8;
         block[localBitCount]=bytes[_offset];

         if(localBitCount>=63)
            transform(block,0);

         N--;
         _offset++;
        }
    }
   }

   public static String hexDigest(byte bytes[])
   {
      Md5 digest, digest2;

      int _offset;

      digest = new Md5();
      digest.update(bytes,0,bytes.length);

      digest2 = digest;

      // The length is captured before the padding is fed, as a bit count, least significant byte
      // first.
      byte data[]=new byte[8];

      for(int i=0;i<8;i++)
         { data[i]=(byte)((digest2.bitCount>>>(i<<3))&0xFF); }

        _offset=(int)((digest2.bitCount>>3)&0x3F);

        byte padding[];

        // Padding brings the position to 56 modulo 64 so the 8 length bytes close a block. From
        // offset 10 that takes 46 bytes; from offset 60 it takes 60, spilling into a further
        // block.
        padding=new byte[(_offset<56)?(56-_offset):(120-_offset)];
        padding[0]=(byte)0x80;

        digest2.update(padding,0,padding.length);
      digest2.update(data,0,data.length);

      // Each state word is written low byte first into the result.
      for(int i=0;i<4;i++)
         for(int j=0;j<4;j++)
            digest2.buffer[(i<<2)+j]=(byte)(digest2.state[i]>>>(j<<3));

      data=new byte[16];

      System.arraycopy(digest.buffer,0,data,0,16);

     digest.reset(); // reset state to prepare for the next use

        return new String(Md5.toHex(data));
   }

   /**
    * Each byte becomes two characters, high nibble first, so 0xAB gives "AB"; masking after the
    * shift drops the sign extension of negative bytes.
    */
   private static byte[] toHex(byte bytes[])
   {
      byte hex[]=new byte[32];

      byte b;

      for( int i=0; i<16; i++)
      {
         b = bytes[i];
         hex[i<<1]     = HEX_DIGITS[(b>>4)&0x0F];
         hex[(i<<1)+1] = HEX_DIGITS[b&0x0F];
      }

      return hex;
   }
}
