package com.qihoo360.union.utils;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Lets BitmapFactory decode a network stream: skip() on such a stream may skip nothing before
 * the end, so it reads a byte instead until n bytes are skipped or the stream ends.
 */
public class InputStreamWrapper extends FilterInputStream {
    public InputStreamWrapper(InputStream in) {
        super(in);
    }

    @Override
    public long skip(long n) throws IOException {
        long total = 0L;
        while (total < n) {
            // Ask only for what is still owed.
            long skipped = in.skip(n - total);
            // Zero need not mean the end; reading one byte tells the end (-1) apart from a stall.
            // An n of 0 or less skips nothing and returns 0.
            if (skipped == 0L) {
                if (read() < 0) {
                    break;
                }
                skipped = 1L;
            }
            total += skipped;
        }
        return total;
    }
}
