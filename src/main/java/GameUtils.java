/*
 * Static helpers shared by the game: a slot pool kept in int[][] rows, where column 0 marks a row
 * free (-1) or taken and column 6 holds an entity type, plus random numbers, fixed-point distance
 * and direction, rectangle overlap and string utilities. A sequential chunk reader keeps one open
 * resource stream in static fields; openResource must run before readCurrentChunk, and reading an
 * earlier chunk reopens the stream. matchToken turns a stream of key characters into indexes of
 * tokens given to setSeparatorTokens. loadPng rewrites the palette chunk of a PNG resource,
 * recoloring each entry and recomputing its CRC, before the bytes reach image creation.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/** Game level utilities */
public final class GameUtils {
    /**
     * Set by setCanvas; refreshScreen uses it, so setCanvas must be called first.
     */
    private static Canvas canvas;

    private static Random random = new Random();

    /**
     * Single result array reused by every computeDirection call, so a caller keeps its values only
     * until the next call.
     */
    private static int[] stepResult = new int[3];

    /**
     * State of the resource opened by openResource: the stream, its name for reopening, its chunk
     * count, and the index of the chunk the stream is positioned at.
     */
    private static DataInputStream dataStream;

    private static String resourceName;

    private static int entryCount;

    private static int readIndex;

    /**
     * Matcher state for matchToken: the candidate tokens, the digits typed so far, and the
     * previous character, which lets a repeated character be ignored.
     */
    private static String[] tokens = new String[0];

    private static StringBuffer tokenBuffer = new StringBuffer(5);

    private static int lastChar = 0;

    /**
     * Chunk type bytes that recolorPng compares against to find the palette chunk; also copied as
     * the first four bytes of the data it checksums.
     */
    private static byte[] pltePattern = {80, 76, 84, 69};

    /**
     * Lookup table for the CRC-32 used by PNG chunks, built when a palette chunk is found and
     * dropped once the stream ends.
     */
    private static int[] crcTable;

    public static final void setCanvas( Canvas canvas_ ) {
        canvas = canvas_;
    }

    /** Repaints and waits until pending repaints are done. */
    public static final void refreshScreen() {
        // Repaints.
        canvas.repaint();
        // Flushes graphics.
        canvas.serviceRepaints();
    }

    /** Returns a random int in [0, rnd_), or 0 if rnd_ is not positive. */
    public static final int nextRandom( int rnd_ ) {
        if ( rnd_ <= 0 ) {
            return 0;
        }
        // Fast modulo for powers of two.
        if ( (rnd_ & -rnd_) == rnd_ ) {
            // Multiplying by a 31-bit value and shifting right by 31 keeps the top bits: for rnd_
            // = 8 it equals bits >> 28, which lies in 0..7.
            return (int) ((rnd_ * (long) (random.nextInt() >>> 1)) >> 31);
        }
        int bits;
        int val;
        // Rejects draws from the top partial range, where the sum overflows negative, so each
        // remainder is equally likely.
        do {
            bits = random.nextInt() >>> 1;
            val = bits % rnd_;
        } while ( bits - val + (rnd_ - 1) < 0 );
        return val;
    }

    /** Allocates new entity from pool. */
    public static final int allocateSlot( int[][] pool, int flag, int image, int x, int y, int anchor,
            int field5, int entityType, int field7, int field8, int field9, int field10,
            int field11, boolean inverted ) {
        // Locates free entity slot.
        int n = inverted ? pool.length - 1 : 0;
        // Goes forwards or backwards.
        final int end = inverted ? -1 : pool.length;
        final int step = inverted ? -1 : 1;
        // Column 0 of -1 marks a free slot; a slot is taken by writing any other value there, so
        // flag must not be -1.
        while ( n != end ) {
            if ( pool[n][0] == -1 ) {
                pool[n][0] = flag;
                pool[n][1] = image;
                pool[n][2] = x;
                pool[n][3] = y;
                pool[n][4] = anchor;
                pool[n][5] = field5;
                pool[n][6] = entityType;
                pool[n][7] = field7;
                pool[n][8] = field8;
                pool[n][9] = field9;
                pool[n][10] = field10;
                pool[n][11] = field11;
                // Returns the slot index; columns past 11 keep their old values, so rows need at
                // least 12 columns and are expected to have been zeroed by clearRow. -1 below
                // means no free slot.
                return n;
            }
            n += step;
        }
        return -1;
    }

    /**
     * Frees every row by the same rule as clearRow.
     */
    public static final void resetRows( int[][] rows ) {
        for ( int i = 0; i < rows.length; ++i ) {
            GameUtils.clearRow( rows[i] );
        }
    }

    public static final void resetRow( int[][] rows, int row ) {
        clearRow( rows[row] );
    }

    /**
     * Marks the row free with -1 in column 0 and zeros all other columns, the state allocateSlot
     * searches for.
     */
    public static final void clearRow( int[] row ) {
        row[0] = -1;
        for ( int j = 1; j < row.length; ++j ) {
            row[j] = 0;
        }
    }

    /**
     * Scans forward from offset for a live row of the type; live here means column 0 is 0 or more,
     * so a flag below -1 also counts as not live. Returns -1 if none.
     */
    public static final int indexOfFrom( int[][] rows, int offset, int entityType ) {
        for ( int i = offset; i < rows.length; ++i ) {
            if ( rows[i][6] == entityType && rows[i][0] > -1 ) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Same test scanning backward; offset must be below rows.length.
     */
    public static final int lastIndexOfFrom( int[][] rows, int offset, int entityType ) {
        for ( int i = offset; i >= 0; --i ) {
            if ( rows[i][6] == entityType && rows[i][0] > -1 ) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Frees each live row of the type and returns how many were freed.
     */
    public static final int clearType( int[][] rows, int entityType ) {
        int count = 0;
        for ( int n = 0; n < rows.length; ++n ) {
            if ( rows[n][0] >= 0 && rows[n][6] == entityType ) {
                clearRow( rows[n] );
                ++count;
            }
        }
        return count;
    }

    public static final int clearAllExceptType( int[][] rows, int unwantedType ) {
        int count = 0;
        for ( int n = 0; n < rows.length; ++n ) {
            if ( rows[n][0] >= 0 && rows[n][6] != 204 ) {
                clearRow( rows[n] );
                ++count;
            }
        }
        return count;
    }

    /**
     * Counts rows whose column 0 is exactly -1.
     */
    public static final int countFree( int[][] rows ) {
        int count = 0;
        int i = 0;
        while ( i < rows.length ) {
            if ( rows[i][0] == -1 ) {
                count++;
            }
            ++i;
        }
        return count;
    }

    public static final int countType( int[][] rows, int entityType ) {
        int count = 0;
        // Each hit restarts the search one past the found index, so each live row of the type is
        // counted once.
        for ( int i = 0; (i = indexOfFrom( rows, i, entityType )) != -1; ++i ) {
            count++;
        }
        return count;
    }

    /** Distance square function. */
    public static final int distanceSquared( int x1_, int y1_, int x2_, int y2_ ) {
        // Drops the low 10 bits of each difference before squaring, so the result is in coarse
        // units; points 3072 apart in x give dx 2 and a result of 4. Negative differences round
        // down, so a gap of -1 gives 1.
        int dx = (x1_ - x2_) >> 10;
        int dy = (y1_ - y2_) >> 10;
        return dx * dx + dy * dy;
    }

    /** Rectangle intersection function. */
    public static final boolean intersects( int x1_, int y1_, int w1_, int h1_, int x2_, int y2_, int w2_, int h2_ ) {
        // Comparisons are strict, so rectangles that only share an edge do not intersect.
        if ( x1_ + w1_ > x2_ ) {
            if ( x1_ < x2_ + w2_ ) {
                if ( y1_ + h1_ > y2_ ) {
                    if ( y1_ < y2_ + h2_ ) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    /**
     * Gives a step toward the second point in fixed point where 1024 is one unit: the axis with
     * the larger distance gets 1024 or -1024, the other the ratio of the distances, and
     * stepResult[2] numbers the octant 0 to 7. E.g. dx 2048, dy -1024 gives 1024, -512, octant 1.
     */
    public static final int[] computeDirection( int x1_, int y1_, int x2_, int y2_ ) {
        final int dx = x2_ - x1_;
        final int dy = y2_ - y1_;
        try {
            // Division by zero yields null.
            if ( dx >= 0 && dy <= 0 ) {
                if ( dx <= -dy ) {
                    stepResult[0] = -(dx / (dy >> 10));
                    stepResult[1] = -1024;
                    stepResult[2] = 0;
                } else {
                    stepResult[0] = 1024;
                    stepResult[1] = dy / (dx >> 10);
                    stepResult[2] = 1;
                }
            }
            // The quadrant tests overlap on the axes, so when dx or dy is 0 a later block runs too
            // and its values win: dx 0, dy -2048 ends with 0, -1024, octant 7 rather than 0.
            if ( dx >= 0 && dy >= 0 ) {
                if ( dx >= dy ) {
                    stepResult[0] = 1024;
                    stepResult[1] = dy / (dx >> 10);
                    stepResult[2] = 2;
                } else {
                    stepResult[0] = dx / (dy >> 10);
                    stepResult[1] = 1024;
                    stepResult[2] = 3;
                }
            }
            if ( dx <= 0 && dy >= 0 ) {
                if ( -dx <= dy ) {
                    stepResult[0] = dx / (dy >> 10);
                    stepResult[1] = 1024;
                    stepResult[2] = 4;
                } else {
                    stepResult[0] = -1024;
                    stepResult[1] = -(dy / (dx >> 10));
                    stepResult[2] = 5;
                }
            }
            if ( dx <= 0 && dy <= 0 ) {
                if ( dx <= dy ) {
                    stepResult[0] = -1024;
                    stepResult[1] = -(dy / (dx >> 10));
                    stepResult[2] = 6;
                } else {
                    stepResult[0] = -(dx / (dy >> 10));
                    stepResult[1] = -1024;
                    stepResult[2] = 7;
                }
            }
        } catch ( ArithmeticException ae ) {
            return null;
        }
        return stepResult;
    }

    /**
     * Splits on every occurrence of the separator; a trailing separator adds an empty last piece,
     * so "1,2," gives "1", "2", "".
     */
    private static String[] split( String source_, String separator_ ) {
        int startIndex = 0;
        Vector pieces = new Vector();
        int nextIndex = 0;
        final int separatorLength = separator_.length();
        do {
            if ( (nextIndex = source_.indexOf( separator_, startIndex )) >= 0 ) {
                pieces.addElement( source_.substring( startIndex, nextIndex ) );
                startIndex = nextIndex + separatorLength;
            }
        } while ( nextIndex >= 0 );
        if ( source_.endsWith( separator_ ) ) {
            pieces.addElement( new String() );
        } else {
            pieces.addElement( source_.substring( startIndex ) );
        }
        String[] result = new String[pieces.size()];
        for ( int i = 0; i < result.length; ++i ) {
            result[i] = (String) pieces.elementAt( i );
        }
        pieces.removeAllElements();
        return result;
    }

    /**
     * Returns null, not the base string, when what_ does not occur.
     */
    public static final String replaceFirst( String base_, String what_, String with_ ) {
        String result = null;
        int index = 0;
        if ( (index = base_.indexOf( what_ )) >= 0 ) {
            final String left = base_.substring( 0, index );
            final String right = base_.substring( index + what_.length(), base_.length() );
            result = new StringBuffer().append( left ).append( with_ ).append( right ).toString();
        }
        return result;
    }

    public static final void vibrate( MIDlet midlet_, int time_ ) {
        try {
            Display.getDisplay( midlet_ ).vibrate( 500 );
        } catch ( Exception ex ) {
        }
    }

    /**
     * The resource starts with an int count followed by chunks, each an int length and that many
     * bytes; returns the count with the stream at chunk 0, or -1 if opening or reading the count
     * fails.
     */
    public static final int openResource( String name_ ) {
        int num = 0;
        // Closing clears the stored name, so it is set afterwards.
        closeResource();
        resourceName = name_;
        try {
            dataStream = new DataInputStream( resourceName.getClass().getResourceAsStream( resourceName ) );
            entryCount = dataStream.readInt();
            readIndex = 0;
            return entryCount;
        } catch ( Exception e ) {
        }
        return -1;
    }

    /**
     * Reads the chunk at readIndex, which then advances, so repeated calls walk the chunks in
     * order.
     */
    public static final byte[] readCurrentChunk() {
        return readChunkAt( readIndex );
    }

    private static byte[] readChunkAt( final int index_ ) {
        // The stream only moves forward, so an earlier index reopens the resource and starts again
        // from chunk 0.
        if ( index_ < readIndex ) {
            openResource( resourceName );
            return readChunkAt( index_ );
        }
        byte[] chunk = null;
        final int n = index_ - readIndex;
        try {
            // Skips the chunks between the current position and the wanted one: reading chunk 2 at
            // position 0 skips chunks 0 and 1.
            for ( int i = 0; i < n; ++i ) {
                final int chunkSize = dataStream.readInt();
                dataStream.skip( chunkSize );
            }

            final byte[] buffer = chunk = new byte[dataStream.readInt()];

            int offset = 0;
            int readBytes;
            // A single read may return fewer bytes, so it loops until the buffer is full or the
            // stream ends.
            do {
                readBytes = dataStream.read( buffer, offset, buffer.length - offset );
                offset += readBytes;
            } while (readBytes != -1 && offset < buffer.length);

            readIndex = index_ + 1;
            return chunk;
        } catch ( Exception ex ) {
            // On failure returns null, or the array as allocated if its length was read, and
            // readIndex is left unchanged.
            return chunk;
        }
    }

    public static final void closeResource() {
        if ( dataStream != null ) {
            try {
                dataStream.close();
            } catch ( Exception ex ) {
            } finally {
                // Reset even when close fails, so a later openResource begins with no stale
                // position or name.
                dataStream = null;
                entryCount = 0;
                readIndex = 0;
                resourceName = null;
            }
        }
    }

    static final void setSeparatorTokens( final String tokenSource_, final char separator_ ) {
        tokens = split( tokenSource_, String.valueOf( ',' ) );
    }

    /**
     * Feeds one key character and returns a token index when the buffered digits equal a token
     * exactly, -1 while they are a prefix of the first token starting with them, or
     * Integer.MIN_VALUE when the character repeats the last one, is 0, or matches nothing. With
     * tokens "12","3": '1' gives -1, then '2' gives 0.
     */
    static final int matchToken( final int character_ ) {
        int matchingIndex = Integer.MIN_VALUE;

        // A character equal to the previous one is ignored, so the same digit twice in a row needs
        // another character, such as 0, between them.
        if ( lastChar == character_ || character_ == 0 ) {
            lastChar = character_;
            return matchingIndex;
        }

        // Character is a number.
        if ( character_ >= '0' && character_ <= ':' ) {

            // The accepted range runs through ':' as well as the digits.
            tokenBuffer.append( (char) character_ );

            matchingIndex = -1;

            final int length = tokenBuffer.length();

            for ( int e = 0; e < tokens.length; ++e ) {
                boolean match = true;
                final int tokenLength = tokens[e].length();
                for ( int i = 0; i < length; ++i ) {

                    if ( i < tokenLength ) {
                        if ( tokens[e].charAt( i ) == tokenBuffer.charAt( i ) ) {
                            continue;
                        }
                        match = false;
                    } else {
                        match = false;
                    }
                    break;
                }
                if ( match ) {
                    // First token starting with the buffered characters.
                    matchingIndex = e;
                    break;
                }
            }

            // Match found.
            if ( matchingIndex > -1 ) {
                // Full token.
                if ( tokenBuffer.length() == tokens[matchingIndex].length() ) {
                    // Resets buffer and returns result.
                    tokenBuffer.delete( 0, tokenBuffer.length() );
                } else {
                    // Prefix only: the buffer is kept while more characters are awaited.
                    matchingIndex = -1;
                }
            } else {
                // Resets buffer.
                matchingIndex = Integer.MIN_VALUE;
                tokenBuffer.delete( 0, tokenBuffer.length() );
            }

        } else // Character is a delimiter.
        {
            // Any other character discards the partial token and Integer.MIN_VALUE is returned.
            tokenBuffer.delete( 0, tokenBuffer.length() );
        }

        lastChar = character_;
        return matchingIndex;
    }

    /**
     * Returns the recolored PNG bytes, or null if reading fails before they are collected.
     */
    public static byte[] loadPng( final String name_, final int color_, final int amount_ ) {
        byte[] data = null;
        InputStream istream = null;
        try {
            // The name is given without a leading slash or extension; both are added here.
            final String resourceName = new StringBuffer().append( "/" ).append( name_ ).append( ".png" ).toString();
            istream = name_.getClass().getResourceAsStream( resourceName );
            final ByteArrayOutputStream ostream = new ByteArrayOutputStream( 2048 );
            // Blends every palette entry toward 0 with the amount 136 before the bytes are
            // returned for image creation; the color_ and amount_ arguments are ignored.
            recolorPng( istream, ostream, new int[] {0}, new int[] {136}, 1 );
            data = ostream.toByteArray();
            ostream.close();
        } catch ( Exception ex ) {
        } finally {
            try {
                istream.close();
            } catch ( Exception ex ) {
            }
        }
        return data;
    }

    /** Copies given number of bytes (all bytes if zero or negative) to output stream through buffer
     * array. */
    private static void copyStream( final InputStream in, final OutputStream out, final byte[] buffer,
            int byteCount )
            throws IOException {
        int bytesRead; // Bytes read in the current pass.
        if ( byteCount <= 0 ) {
            bytesRead = 0;
            while ( (bytesRead = in.read( buffer, 0, buffer.length )) > 0 ) {
                out.write( buffer, 0, bytesRead );
            }
            return;
        }
        // Asks for at most the bytes still owed, so it never consumes bytes past the count; stops
        // early if the stream ends.
        while ( (bytesRead = in.read( buffer, 0,
                Math.min( byteCount, buffer.length ) )
                ) != -1 ) {
            out.write( buffer, 0, bytesRead );
            if ( (byteCount -= bytesRead) <= 0 ) {
                break;
            }
        }
    }

    /**
     * Walks PNG chunks after the 8-byte signature, copying each length and type through; other
     * chunks are copied with their data and CRC, and the palette chunk is rewritten entry by entry
     * with a new CRC.
     */
    private static boolean recolorPng( final InputStream in, final OutputStream out,
            final int[] colors, final int[] amounts, final int count )
            throws IOException {
        // Signature.
        final byte[] buffer = new byte[2048];
        copyStream( in, out, buffer, 8 );
        byte[] chunkType = new byte[4];
        long chunkLength = 0;
        int rgb;
        while ( (rgb = in.read()) != -1 ) {
            // Reads the length bytes.
            out.write( rgb );
            // The four length bytes are big-endian.
            chunkLength = rgb << 24;
            rgb = in.read();
            out.write( rgb );
            chunkLength |= rgb << 16;
            rgb = in.read();
            out.write( rgb );
            chunkLength |= rgb << 8;
            rgb = in.read();
            out.write( rgb );
            chunkLength |= rgb;
            chunkType[0] = (byte) (0xFF & in.read());
            chunkType[1] = (byte) (0xFF & in.read());
            chunkType[2] = (byte) (0xFF & in.read());
            chunkType[3] = (byte) (0xFF & in.read());
            boolean found = true;
            for ( int i = 0; i < chunkType.length; ++i ) {
                out.write( chunkType[i] );
                if ( chunkType[i] != pltePattern[i] ) {
                    found = false;
                }
            }
            if ( found ) {
                // CRC.
                crcTable = new int[256];
                // Standard reflected CRC-32 table for the polynomial 0xEDB88320.
                for ( int i2 = 0; i2 < 256; ++i2 ) {
                    int crc = i2;
                    int p = 8;
                    while ( --p >= 0 ) {
                        if ( (crc & 1) != 0 ) {
                            crc = 0xEDB88320 ^ crc >>> 1;
                        } else {
                            crc >>>= 1;
                        }
                    }
                    crcTable[i2] = crc;
                }

                // Reads colors.
                final byte[] buffer2 = new byte[(int) (chunkLength + 4L)];
                System.arraycopy( pltePattern, 0, buffer2, 0, 4 );
                for ( int i2 = 0; i2 < chunkLength / 3L; ++i2 ) {
                    // Each entry is three bytes packed with the first byte highest.
                    rgb = in.read() << 8 | in.read();
                    rgb = (rgb << 8 | in.read());
                    rgb = blendColor( rgb, colors[0], amounts[0] );
                    out.write( 0xFF & rgb >>> 16 );
                    out.write( 0xFF & rgb >>> 8 );
                    out.write( 0xFF & rgb );
                    buffer2[4 + i2 * 3] = (byte) (0xFF & rgb >>> 16);
                    buffer2[4 + i2 * 3 + 1] = (byte) (0xFF & rgb >>> 8);
                    buffer2[4 + i2 * 3 + 2] = (byte) (0xFF & rgb);
                }
                // Drops the old CRC, which no longer matches the recolored palette.
                in.skip( 4L );
                int offset = 0;
                int crc = -1;
                int remaining = buffer2.length;
                while ( --remaining >= 0 ) {
                    crc = crcTable[(crc ^ buffer2[offset++]) & 0xFF] ^ crc >>> 8;
                }
                crc = ~crc;

                out.write( crc >>> 24 & 0xFF );
                out.write( crc >>> 16 & 0xFF );
                out.write( crc >>> 8 & 0xFF );
                out.write( crc & 0xFF );
                // The rest of the stream is copied unchanged, which ends the chunk loop, so only
                // the first palette chunk is recolored.
                copyStream( in, out, buffer, -1 );
            } else {
                // Chunk data plus its four CRC bytes.
                copyStream( in, out, buffer, (int) (chunkLength + 4L) );
            }
        }

        crcTable = null;

        return true;
    }

    /**
     * Per byte, moves dst toward src by (255 - alpha) / 256 of the gap; the top byte of src is
     * dropped. With dst 0 and alpha 136, a byte of 200 becomes 119 * 200 >> 8 = 92.
     */
    public static int blendColor( final int src, final int dst, final int alpha ) {
        final int srcRed = 0xFF & src;
        final int dstRed = 0xFF & dst;
        final int srcGreen = 0xFF & src >>> 8;
        final int dstGreen = 0xFF & dst >>> 8;
        final int srcBlue = 0xFF & src >>> 16;
        final int dstBlue = 0xFF & dst >>> 16;
        final int instAlpha = 0xFF - (0xFF & alpha);
        return ((instAlpha * (srcBlue - dstBlue) >> 8) + dstBlue) << 16
                | ((instAlpha * (srcGreen - dstGreen) >> 8) + dstGreen) << 8
                | (instAlpha * (srcRed - dstRed) >> 8) + dstRed;
    }
}
