/*
 * Decodes a GIF stream into full-canvas ARGB_4444 bitmaps, each paired with its delay. read()
 * resets state and reads the header, screen descriptor and global color table, then readContents
 * walks the blocks. Each image block goes to readFrame, which picks a color table, LZW-decodes
 * indices in decodeImageData and has composeFrame paint them over the prior canvas according to
 * the previous frame's disposal method. Failures set status instead of throwing, and every loop
 * stops once status is not STATUS_OK. The first read() returns after the first frame; close() then
 * decodes the rest and closes the stream.
 */
package com.elvaren.base.util;

import android.graphics.Bitmap;

import java.io.InputStream;
import java.util.Vector;

public class GifDecoder {

    /**
     * File read status: No errors.
     */
    public static final int STATUS_OK = 0;

    /**
     * File read status: Error decoding file (may be partially decoded)
     */
    public static final int STATUS_FORMAT_ERROR = 1;

    /**
     * File read status: Unable to open source.
     */
    public static final int STATUS_OPEN_ERROR = 2;

    /**
     * Set by read() and closed by close(); every reader pulls bytes from it in stream order.
     */
    protected InputStream input;
    /**
     * Acts as a sticky error flag: once a reader sets a non-OK value, hasError stops readContents,
     * skipBlocks, readNetscapeExtension and readFrame.
     */
    protected int status;

    protected int width; // full image width
    protected int height; // full image height
    protected boolean hasGlobalColorTable;
    /**
     * Tables from readColorTable always have 256 entries, so any byte index is in range. Entries
     * past the declared color count stay 0.
     */
    protected int[] globalColorTable;
    protected int[] localColorTable;
    /**
     * Points at the local table or the shared global one, not a copy, so writes through it change
     * that table.
     */
    protected int[] activeColorTable;
    protected int backgroundIndex;
    protected int backgroundColor;
    /**
     * Holds the previous frame's background color, used when its disposal method 2 clears its
     * rectangle.
     */
    protected int lastBackgroundColor;
    protected int pixelAspectRatio;

    protected boolean hasLocalColorTable;
    protected int localColorTableSize;

    public final static int BLOCK_SIZE = 256; // max size of GIF data blocks
    public final static int MAX_STACK_SIZE = 4096; // max decoder pixel stack
    // size

    // LZW decoder working arrays
    protected short[] prefix;
    /**
     * suffix[c] is the last pixel index of code c's string and prefix[c] the code for the rest of
     * it. Codes below the clear code are single pixels.
     */
    protected byte[] suffix;
    /**
     * The expansion of one code is pushed here last pixel first and popped one per output pixel,
     * so it comes out in order.
     */
    protected byte[] pixelStack;
    /**
     * Holds one color index per pixel of the current frame, row after row, frameWidth wide, in
     * stream order. It is kept between frames and only reallocated when a larger frame needs more
     * room.
     */
    protected byte[] pixelIndices;

    protected int globalColorTableSize;
    /**
     * Counts frames decoded and stored, equal to frames.size() once readFrame returns.
     */
    protected int frameCount;

    protected Vector<GifFrame> frames;

    /**
     * Holds the latest sub-block. A size byte is at most 255, so 256 bytes always fit.
     */
    protected byte[] block = new byte[BLOCK_SIZE];
    protected int blockSize = 0;

    protected int frameWidth;
    protected int frameHeight;
    protected int frameLeft;
    protected int frameTop;
    protected int lastFrameWidth;
    protected int lastFrameHeight;
    protected int lastFrameLeft;
    protected int lastFrameTop;
    /**
     * lastDisposalMethod and the last* geometry describe the frame before the one being composed;
     * resetFrameState copies them from the current values.
     */
    protected int lastDisposalMethod;

    /**
     * Is 0 only when no graphic control extension came before the current frame, since
     * readGraphicControl turns 0 into 1.
     */
    protected int disposalMethod;

    protected boolean interlaced;

    /**
     * The bitmap composeFrame starts from: the last stored frame (the same object kept in frames),
     * or under disposal method 3 the one before it.
     */
    protected Bitmap previousFrame;

    protected Bitmap currentFrame;

    protected boolean hasTransparency;

    /**
     * Milliseconds for the next stored frame; readGraphicControl sets it and resetFrameState
     * clears it to 0.
     */
    protected int delayTime;

    /**
     * Not cleared by resetFrameState, so it keeps the last value read until another graphic
     * control extension arrives.
     */
    protected int transparentIndex;

    // loop count from the Netscape extension
    protected int loopCount = 1;

    // Set once read() has finished; until then parsing stops after the first frame.
    private boolean parsedOnce;

    /**
     * Returns frame n's delay in milliseconds, or -1 when n is out of range. Stored delays under
     * 20 become 100, so a frame with a 10 ms delay reports 100. The result is also left in the
     * delayTime field.
     */
    public int getDelay(int n) {
        delayTime = -1;
        if (n >= 0 && n < frameCount) {
            delayTime = frames.elementAt(n).delay;
            if (delayTime < 20) {
                delayTime = 100;
            }
        }
        return delayTime;
    }

    public int getFrameCount() {
        return frameCount;
    }

    /**
     * Stays 1 unless a NETSCAPE2.0 application extension supplied another count.
     */
    public int getLoopCount() {
        return loopCount;
    }

    /**
     * Builds the whole canvas for the current frame in an int array. It starts from the earlier
     * canvas as the last disposal method leaves it, then maps the current frame's indices through
     * activeColorTable, then wraps the result in a new bitmap in currentFrame. readFrame calls it
     * after decodeImageData has filled pixelIndices and after frameCount counts this frame.
     */
    protected void composeFrame() {
        int c = 0;
        int count = 0;

        // inc is the row step of the current interlace pass and c the next destination row.
        int inc = 8;
        int iline = 0;
        int i;
        int line;
        int k;
        int dlim;
        // Starts all zero, that is fully transparent. The canvas stays that way when
        // lastDisposalMethod is 0 or there is no earlier bitmap to copy.
        int[] argb = new int[width * height];
        int width2 = width;
        int dline;
        int sline;
        int frameWidth2 = frameWidth;
        int sidx;
        int idx;
        int currentIdx;

        // initialize new frame with previous frame
        if (lastDisposalMethod > 0) {
            if (lastDisposalMethod == 3) {
                // use image before last
                int n = frameCount - 2;
                // frameCount already includes the current frame. For the fourth frame n is 2, and
                // getFrame(1) is the second frame, the one before the previous. For the first two
                // frames there is nothing to restore, and the canvas starts empty.
                if (n > 0) {
                    previousFrame = getFrame(n - 1);
                } else {
                    previousFrame = null;
                }
            }
            // Disposal method 1 keeps the prior canvas as is. Method 2 copies it and then clears
            // the old rectangle below.
            if (previousFrame != null && !previousFrame.isRecycled()) {
                // copy pixels
                previousFrame.getPixels(argb, 0, width, 0, 0, width, height);

                if (lastDisposalMethod == 2) {
                    // fill last frame's area with background color
                    int c1 = 0;
                    // With transparency in the current frame the cleared area becomes transparent
                    // (0); otherwise it takes the previous frame's background color.
                    if (!hasTransparency) {
                        c1 = lastBackgroundColor;
                    }
                    // Rows are clipped to the canvas. Rows only increase, so the first row past
                    // the bottom ends the fill.
                    for (i = 0; i < lastFrameHeight; i++) {
                        int row = lastFrameTop + i;
                        if (row < 0 || row >= height) {
                            break;
                        }
                        k = (row * width) + lastFrameLeft;
                        dlim = k + lastFrameWidth;
                        // Clips the fill at the row's end so it never wraps into the next row.
                        // With width 100, lastFrameLeft 90 and lastFrameWidth 20 on row 3, k is
                        // 390 and dlim 410, cut to 400.
                        if (dlim > (row + 1) * width) {
                            dlim = (row + 1) * width;
                        }
                        for (; k < dlim; k++) {
                            argb[k] = c1;
                        }
                    }
                }
            }
        }

        // draw the current frame's rows, de-interlacing if needed
        c = 0;
        for (i = 0; i < frameHeight; i++) {
            // Interlaced frames store rows in four passes: every 8th row from 0, every 8th from 4,
            // every 4th from 2 and every 2nd from 1. When a pass runs past the frame's height, the
            // next pass starts. For a height of 10 the stored rows land on 0, 8, 4, 2, 6, 1, 3, 5,
            // 7, 9.
            if (interlaced) {
                if (c >= frameHeight) {
                    count++;
                    switch (count) {
                        case 1:
                            c = 4;
                            break;

                        case 2:
                            c = 2;
                            inc = 4;
                            break;

                        case 3:
                            c = 1;
                            inc = 2;
                            break;

                        default:
                            break;
                    }
                }
                iline = c;
                c += inc;
            } else {
                iline = i;
            }

            // frameTop and frameLeft place the frame on the canvas. Rows outside the canvas are
            // skipped, and columns past its right edge are cut off.
            line = iline + frameTop;
            if (line >= 0 && line < height) {
                sline = line * width2;
                dline = sline + frameLeft;
                dlim = dline + frameWidth2;
                if (sline + width2 < dlim) {
                    dlim = sline + width2;
                }
                // The source row is i, the order the rows were stored in, while the destination
                // row is the de-interlaced iline.
                sidx = i * frameWidth;
                for (idx = dline; idx < dlim; idx++) {
                    currentIdx = pixelIndices[sidx++] & 0xff;

                    // get the corresponding color
                    k = activeColorTable[currentIdx];
                    // Table entries otherwise carry full alpha, so 0 only comes from the
                    // transparent entry readFrame zeroed or from an index past the table's colors.
                    // Such pixels leave the canvas pixel beneath them unchanged.
                    if (k != 0) {
                        argb[idx] = k;
                    }
                }
            }
        }

        // save current image
        if (currentFrame != null && !currentFrame.isRecycled()) {
            currentFrame.recycle();
        }
        // ARGB_4444 keeps 4 bits per channel, so colors are stored with reduced precision.
        currentFrame = Bitmap.createBitmap(argb, width, height, Bitmap.Config.ARGB_4444);
    }

    /**
     * Wraps n modulo frameCount, so with 5 frames n = 7 gives frame 2. n must not be negative,
     * since Java's % keeps the sign. Returns null when no frame was stored.
     */
    public Bitmap getFrame(int n) {
        int n1 = n;
        if (frameCount <= 0) {
            return null;
        }
        n1 = n % frameCount;
        return frames.elementAt(n1).bitmap;
    }

    /**
     * Called after each stored frame; it can also be set through setFrameListener.
     */
    public FrameListener frameListener;

    /**
     * Returns the final status. On a first call, parsing stops after the first frame because
     * parsedOnce is still false. Setting it at the end means close(), or any later read(), parses
     * every frame.
     */
    public int read(InputStream is) {
        resetState();
        if (is != null) {
            input = is;
            readHeader();
            if (!hasError()) {
                readContents();
                if (frameCount < 0) {
                    status = STATUS_FORMAT_ERROR;
                }
            }
        } else {
            status = STATUS_OPEN_ERROR;
        }
        parsedOnce = true;
        return status;
    }

    /**
     * Continues readContents from where read() stopped, so the remaining frames are decoded and
     * reported to the listener. It then closes the stream and discards any exception from that. It
     * decodes nothing when status is already an error.
     */
    public void close() {
        readContents();
        try {
            input.close();
        } catch (Exception e) {
        }
    }

    /**
     * LZW-decodes the current frame's image data into pixelIndices, reading the minimum code size
     * byte and then the data sub-blocks. It stops early on the end code, an undefined code, a full
     * table or the end of the data, and fills any pixels not reached with index 0. readFrame then
     * calls skipBlocks to consume what is left up to the terminator.
     */
    protected void decodeImageData() {
        int NullCode = -1;
        int npix = frameWidth * frameHeight;
        int available, clear, code_mask, code_size, end_of_information, in_code, old_code, bits, code, count, i, datum, data_size, first, top, pi, bi;

        // Reuses the working arrays between frames; they only grow.
        if ((pixelIndices == null) || (pixelIndices.length < npix)) {
            pixelIndices = new byte[npix]; // allocate new pixel array
        }
        if (prefix == null) {
            prefix = new short[MAX_STACK_SIZE];
        }
        if (suffix == null) {
            suffix = new byte[MAX_STACK_SIZE];
        }
        if (pixelStack == null) {
            pixelStack = new byte[MAX_STACK_SIZE + 1];
        }

        // Initialize GIF data stream decoder.
        data_size = readByte();
        // The code size must leave room for the clear and end codes in the 4096-entry table: 11
        // gives 2048 + 2 and passes, while 12 gives 4098 and fails. A -1 from the end of the
        // stream also fails, and Math.min keeps the shift from wrapping for large values.
        if (data_size < 0 || (1 << Math.min(data_size, 30)) + 2 > MAX_STACK_SIZE || data_size > 30) {
            status = STATUS_FORMAT_ERROR;
            return;
        }
        // For a code size of 2: clear is 4, end is 5, the first free code is 6, and codes start 3
        // bits wide with mask 7.
        clear = 1 << data_size;
        end_of_information = clear + 1;
        available = clear + 2;
        old_code = NullCode;
        code_size = data_size + 1;
        code_mask = (1 << code_size) - 1;
        for (code = 0; code < clear; code++) {
            prefix[code] = 0;
            suffix[code] = (byte) code;
        }

        // Decode GIF pixel stream.
        datum = bits = count = first = top = pi = bi = 0;
        for (i = 0; i < npix;) {
            if (top == 0) {
                // Bytes are added above the bits already held, so codes are read least significant
                // bit first across byte and block boundaries.
                if (bits < code_size) {
                    // Load bytes until there are enough bits for a code.
                    if (count == 0) {
                        // Read a new data block.
                        count = readBlock();
                        // A zero-length terminator or the end of the stream ends decoding;
                        // unfilled pixels are zeroed afterwards.
                        if (count <= 0) {
                            break;
                        }
                        bi = 0;
                    }
                    datum += (block[bi] & 0xff) << bits;
                    bits += 8;
                    bi++;
                    count--;
                    continue;
                }

                // Get the next code.
                code = datum & code_mask;
                datum >>= code_size;
                bits -= code_size;

                // Interpret the code
                if ((code > available) || (code == end_of_information)) {
                    break;
                }
                if (code == clear) {
                    // Reset decoder.
                    code_size = data_size + 1;
                    code_mask = (1 << code_size) - 1;
                    available = clear + 2;
                    old_code = NullCode;
                    continue;
                }
                // The first code after a clear is a single pixel; it is emitted without adding a
                // table entry.
                if (old_code == NullCode) {
                    pixelStack[top++] = suffix[code];
                    old_code = code;
                    first = code;
                    continue;
                }
                in_code = code;
                // A code equal to the next free one is the previous string plus its own first
                // pixel, so that pixel is pushed and the previous code is expanded instead.
                if (code == available) {
                    pixelStack[top++] = (byte) first;
                    code = old_code;
                }
                // Follows the prefix chain back to a single-pixel code, pushing each suffix; that
                // root's pixel becomes first.
                while (code > clear) {
                    pixelStack[top++] = suffix[code];
                    code = prefix[code];
                }
                first = suffix[code] & 0xff;

                // Add a new string to the string table,
                if (available >= MAX_STACK_SIZE) {
                    break;
                }
                pixelStack[top++] = (byte) first;
                prefix[available] = (short) old_code;
                suffix[available] = (byte) first;
                available++;
                // When available reaches the next power of two, the codes grow by one bit: with a
                // 3-bit mask of 7, available 8 gives code_size 4 and mask 15. Growth stops at
                // 4096, so codes never exceed 12 bits.
                if (((available & code_mask) == 0) && (available < MAX_STACK_SIZE)) {
                    code_size++;
                    code_mask += available;
                }
                old_code = in_code;
            }

            // Pop a pixel off the pixel stack.
            top--;
            pixelIndices[pi++] = pixelStack[top];
            i++;
        }

        for (i = pi; i < npix; i++) {
            pixelIndices[i] = 0; // clear missing pixels
        }
    }

    protected boolean hasError() {
        return status != STATUS_OK;
    }

    /**
     * Clears the status, frame list and color tables; other fields keep their earlier values until
     * the new stream overwrites them.
     */
    protected void resetState() {
        status = STATUS_OK;
        frameCount = 0;
        frames = new Vector<GifFrame>();
        globalColorTable = null;
        localColorTable = null;
    }

    /**
     * Reads next 8-bit value from input.
     */
    protected int readByte() {
        // InputStream.read returns -1 at the end of the stream, which is passed on without setting
        // an error; the size checks on readShort results catch it. A thrown exception sets
        // STATUS_FORMAT_ERROR and yields 0.
        int currByte = 0;
        try {
            currByte = input.read();
        } catch (Exception e) {
            status = STATUS_FORMAT_ERROR;
        }
        return currByte;
    }

    /**
     * Reads next variable length block from input.
     *
     * @return number of bytes stored in "buffer"
     */
    protected int readBlock() {
        // Reads one length-prefixed sub-block into block. A size of 0 (the terminator) or -1 (end
        // of stream) returns 0 without reading. Reads loop because InputStream.read may return
        // fewer bytes than asked, and a short block sets STATUS_FORMAT_ERROR.
        int n = 0;
        blockSize = readByte();
        if (blockSize > 0) {
            try {
                int count = 0;
                while (n < blockSize) {
                    if ((count = input.read(block, n, blockSize - n)) == -1) {
                        break;
                    }
                    n += count;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (n < blockSize) {
                status = STATUS_FORMAT_ERROR;
            }
        }
        return n;
    }

    /**
     * Reads color table as 256 RGB integer values
     *
     * @param nColorTable int number of colors to read
     * @return int array containing 256 colors (packed ARGB with full alpha)
     */
    protected int[] readColorTable(int nColorTable) {
        // Reads three bytes per color. With 4 colors it reads 12 bytes and fills entries 0 to 3 of
        // a 256-entry table. A short read returns null and sets STATUS_FORMAT_ERROR.
        int nbytes = 3 * nColorTable;
        int[] colortable = null;
        byte[] c = new byte[nbytes];
        int n = 0;
        int j = 0;
        try {
            int count;
            while (n < nbytes && (count = input.read(c, n, nbytes - n)) != -1) {
                n += count;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (n < nbytes) {
            status = STATUS_FORMAT_ERROR;
        } else {
            colortable = new int[256]; // max size to avoid bounds checks
            int i = 0;
            while (i < nColorTable) {
                int r = (c[j++]) & 0xff;
                int g = (c[j++]) & 0xff;
                int b = (c[j++]) & 0xff;
                // Packs an opaque 0xAARRGGBB value: r 0x12, g 0x34 and b 0x56 give 0xff123456.
                colortable[i++] = (0xff000000 | (r << 16) | (g << 8) | b);
            }
        }
        return colortable;
    }

    /**
     * Main file parser. Reads GIF content blocks.
     */
    protected void readContents() {
        // read GIF file content blocks
        boolean done = false;
        // Runs until the terminator byte or an error. Each case reads its block completely, so the
        // next byte is again a block introducer.
        while (!(done || hasError())) {
            int code = readByte();
            switch (code) {

                case 0x2C: // image separator
                    readFrame();
                    // On the first read() this returns right after the first frame, leaving the
                    // stream positioned for close() to continue.
                    if (!parsedOnce) {
                        return;
                    }
                    break;

                case 0x21: // extension
                    code = readByte();
                    switch (code) {
                        case 0xf9: // graphics control extension
                            readGraphicControl();
                            break;

                        case 0xff: // application extension
                            readBlock();
                            String app = "";
                            // The first 11 bytes of the block are the application identifier and
                            // code, compared against NETSCAPE2.0.
                            for (int i = 0; i < 11; i++) {
                                app += (char) block[i];
                            }
                            if (app.equals("NETSCAPE2.0")) {
                                readNetscapeExtension();
                            } else {
                                skipBlocks(); // don't care
                            }
                            break;

                        case 0xfe:// comment extension
                            skipBlocks();
                            break;

                        case 0x01:// plain text extension
                            skipBlocks();
                            break;

                        default: // uninteresting extension
                            skipBlocks();
                    }
                    break;

                case 0x3b: // terminator
                    done = true;
                    break;

                // Any other byte, including -1 at the end of a stream with no terminator, sets
                // STATUS_FORMAT_ERROR and ends the loop.
                default:
                    status = STATUS_FORMAT_ERROR;
            }
        }
    }

    /**
     * Reads Graphics Control Extension values
     */
    protected void readGraphicControl() {
        readByte(); // block size
        // packed 0x09 gives disposal method (0x08 >> 2) = 2 with transparency on. The delay is
        // stored in hundredths of a second, hence the factor 10.
        int packed = readByte(); // packed fields
        disposalMethod = (packed & 0x1c) >> 2; // disposal method
        if (disposalMethod == 0) {
            disposalMethod = 1; // elect to keep old image if discretionary
        }
        hasTransparency = (packed & 1) != 0;
        delayTime = readShort() * 10; // delay in milliseconds
        transparentIndex = readByte(); // transparent color index
        readByte(); // block terminator
    }

    /**
     * Reads GIF file header information.
     */
    protected void readHeader() {
        // Reads the six-byte signature; only the GIF prefix is checked, not the version.
        String id = "";
        for (int i = 0; i < 6; i++) {
            id += (char) readByte();
        }
        if (!id.startsWith("GIF")) {
            status = STATUS_FORMAT_ERROR;
            return;
        }
        readLogicalScreenDescriptor(); // logical screen descriptor

        // global color table
        if (hasGlobalColorTable && !hasError()) {
            globalColorTable = readColorTable(globalColorTableSize);
            if (globalColorTable != null && backgroundIndex >= 0
                    && backgroundIndex < globalColorTable.length) {
                backgroundColor = globalColorTable[backgroundIndex];
            }
        }
    }

    /**
     * Reads next frame image
     */
    protected void readFrame() {
        // Each value comes from readShort, so it is 0 to 65535, or -1 at the end of the stream.
        // The negative check rejects -1, and the product check rejects sizes such as 65535 ×
        // 65535, which exceed Integer.MAX_VALUE. A frame larger than the canvas is accepted and
        // clipped in composeFrame.
        frameLeft = readShort(); // image position x,y
        frameTop = readShort();
        frameWidth = readShort();
        frameHeight = readShort();
        if (frameLeft < 0 || frameTop < 0 || frameWidth < 0 || frameHeight < 0
                || (long) frameWidth * frameHeight > Integer.MAX_VALUE) {
            status = STATUS_FORMAT_ERROR;
            return;
        }
        int packed = readByte();
        hasLocalColorTable = (packed & 0x80) != 0; // 1 - local color table
        // flag
        interlaced = (packed & 0x40) != 0; // 2 - interlace flag
        // 3 - sort flag
        // 4-5 - reserved
        // 6-8 - local color table size
        localColorTableSize = (int) Math.pow(2, (packed & 0x07) + 1);
        if (hasLocalColorTable) {
            localColorTable = readColorTable(localColorTableSize);
            activeColorTable = localColorTable;
        } else {
            activeColorTable = globalColorTable;
            // Applies only to frames on the global table: when the background index is the
            // transparent one, the background color becomes 0.
            if (backgroundIndex == transparentIndex) {
                backgroundColor = 0;
            }
        }

        if (activeColorTable == null) {
            status = STATUS_FORMAT_ERROR; // no color table defined
        }

        if (hasError()) {
            return;
        }

        // Both tables have 256 entries, so this excludes only indices outside 0..255, such as -1
        // from the end of the stream.
        boolean transparentInRange = transparentIndex >= 0 && transparentIndex < activeColorTable.length;
        int save = 0;
        if (hasTransparency && transparentInRange) {
            // save transparent color if active
            save = activeColorTable[transparentIndex];
            // Zeroing this entry makes composeFrame skip those pixels. It is put back after the
            // frame is stored, since the global table is shared with later frames.
            activeColorTable[transparentIndex] = 0;
        }

        decodeImageData(); // decode pixel data
        // Consumes the rest of the image data sub-blocks and their terminator, whether or not
        // decoding used them all.
        skipBlocks();

        if (hasError()) {
            return;
        }

        // Counted before composeFrame, whose disposal method 3 lookup relies on frameCount
        // including this frame.
        frameCount++;

        // create new image to receive frame data
        currentFrame = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_4444);

        composeFrame();

        // add image to frame list
        frames.addElement(new GifFrame(currentFrame, delayTime));

        if (hasTransparency && transparentInRange) {
            activeColorTable[transparentIndex] = save;
        }

        // Hands this frame's geometry, disposal method and bitmap to the last* fields for the next
        // frame.
        resetFrameState();
        if (frameListener != null) {
            // The listener gets the running count, 1 after the first frame.
            frameListener.onFrameDecoded(frameCount);
        }
    }

    /**
     * Reads Logical Screen Descriptor
     */
    protected void readLogicalScreenDescriptor() {
        // logical screen size
        width = readShort();
        height = readShort();
        // Sizes come from readShort, so a -1 from the end of the stream fails this check.
        if (width < 0 || height < 0 || (long) width * height > Integer.MAX_VALUE) {
            status = STATUS_FORMAT_ERROR;
        }

        // packed fields
        int packed = readByte();
        hasGlobalColorTable = (packed & 0x80) != 0; // 1 : global color table
        // flag
        // 2-4 : color resolution
        // 5 : gct sort flag
        globalColorTableSize = 2 << (packed & 7); // 6-8 : gct size
        backgroundIndex = readByte(); // background color index
        pixelAspectRatio = readByte(); // pixel aspect ratio
    }

    /**
     * Reads Netscape extension to obtain iteration count
     */
    protected void readNetscapeExtension() {
        // Reads sub-blocks until the zero-length one. A sub-block starting with 1 holds the loop
        // count little-endian, so bytes 1, 5, 0 give 5.
        do {
            readBlock();
            if (block[0] == 1) {
                // loop count sub-block
                int b1 = ((int) block[1]) & 0xff;
                int b2 = ((int) block[2]) & 0xff;
                loopCount = (b2 << 8) | b1;

            }
        } while ((blockSize > 0) && !hasError());
    }

    /**
     * Reads next 16-bit value, LSB first
     */
    protected int readShort() {
        // read 16-bit value, LSB first
        return readByte() | (readByte() << 8);
    }

    /**
     * Resets frame state for reading next image.
     */
    protected void resetFrameState() {
        // Kept for composing the next frame; transparentIndex is not reset here.
        lastDisposalMethod = disposalMethod;
        lastFrameLeft = frameLeft;
        lastFrameTop = frameTop;
        lastFrameWidth = frameWidth;
        lastFrameHeight = frameHeight;
        previousFrame = currentFrame;
        lastBackgroundColor = backgroundColor;

        // Cleared so a frame without its own graphic control extension gets disposal 0, no
        // transparency and delay 0.
        disposalMethod = 0;
        hasTransparency = false;
        delayTime = 0;
        localColorTable = null;
    }

    /**
     * Skips variable length blocks up to and including next zero length block.
     */
    protected void skipBlocks() {
        // Stops on a zero-length block, the end of the stream (blockSize -1) or an error.
        do {
            readBlock();
        } while ((blockSize > 0) && !hasError());
    }

    /**
     * Pairs a stored canvas bitmap with its delay in milliseconds.
     */
    private static class GifFrame {
        public Bitmap bitmap;
        public int delay;

        public GifFrame(Bitmap bitmap, int delay) {
            this.bitmap = bitmap;
            this.delay = delay;
        }
    }

    public void setFrameListener(FrameListener frameListener) {
        this.frameListener = frameListener;
    }

    public interface FrameListener {
        /**
         * nOfFrames is the number of frames stored so far.
         */
        public void onFrameDecoded(int nOfFrames);
    }
}
