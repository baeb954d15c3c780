/*
 * Detects and strips a leading byte order mark from a byte stream. init reads up to four bytes
 * through a pushback buffer and picks an encoding name from them, or falls back to the default
 * given at construction. It then pushes back every byte that is not part of the mark. getEncoding
 * runs init lazily, and read and close work on the same pushback stream.
 */
package com.evtalix.h5qp.gtea.utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;

public class UnicodeInputStream extends InputStream {
    private static final int BOM_SIZE = 4;
    PushbackInputStream internalIn;
    boolean isInited = false;
    String defaultEnc;
    String encoding;

    public UnicodeInputStream(InputStream in, String defaultEnc) {
        // The pushback capacity equals BOM_SIZE, so all four bytes read by init can be returned to
        // the stream when no mark matches.
        internalIn = new PushbackInputStream(in, BOM_SIZE);
        this.defaultEnc = defaultEnc;
    }

    public String getDefaultEncoding() {
        return defaultEnc;
    }

    public String getEncoding() {
        if (!isInited) {
            try {
                init();
            } catch (IOException ex) {
                IllegalStateException ise = new IllegalStateException("Init method failed.");
                ise.initCause(ex);
                throw ise;
            }
        }
        return encoding;
    }

    protected void init() throws IOException {
        if (isInited) return;
        byte bom[] = new byte[BOM_SIZE];
        int n, unread;
        n = internalIn.read(bom, 0, bom.length);

        // The four-byte marks are tested first because FF FE, the UTF-16LE mark, is also how the
        // UTF-32LE mark begins.
        if ( (bom[0] == (byte)0x00) && (bom[1] == (byte)0x00) &&
            (bom[2] == (byte)0xFE) && (bom[3] == (byte)0xFF) ) {
            encoding = "UTF-32BE";
            unread = n - 4;
        } else if ( (n == 4) && (bom[0] == (byte)0xFF) && (bom[1] == (byte)0xFE) &&
            (bom[2] == (byte)0x00) && (bom[3] == (byte)0x00) ) {
            encoding = "UTF-32LE";
            unread = n - 4;
        } else if ( (bom[0] == (byte)0xEF) && (bom[1] == (byte)0xBB) &&
            (bom[2] == (byte)0xBF) ) {
            encoding = "UTF-8";
            unread = n - 3;
        } else if ( (bom[0] == (byte)0xFE) && (bom[1] == (byte)0xFF) ) {
            encoding = "UTF-16BE";
            unread = n - 2;
        } else if ( (bom[0] == (byte)0xFF) && (bom[1] == (byte)0xFE) ) {
            encoding = "UTF-16LE";
            unread = n - 2;
        } else {
            encoding = defaultEnc;
            unread = n;
        }
        // unread counts the bytes read past the mark, and they are pushed back starting at offset
        // n - unread. Example: EF BB BF 41 gives n 4 and unread 1, so the next read returns 0x41.
        if (unread > 0) internalIn.unread(bom, (n - unread), unread);
        isInited = true;
    }

    @Override
    public void close() throws IOException {
        isInited = true;
        internalIn.close();
    }

    @Override
    public int read() throws IOException {
        isInited = true;
        return internalIn.read();
    }
}
