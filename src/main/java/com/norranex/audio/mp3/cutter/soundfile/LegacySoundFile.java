package com.norranex.audio.mp3.cutter.soundfile;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.Arrays;

/**
 * An MP3 file indexed by its MPEG audio frames without decoding them; MediaPlayer plays it. Only
 * Layer III frames of MPEG 1, 2 and 2.5 are recognised.
 */
public class LegacySoundFile {
    public interface ProgressListener {
        /** Returns false to stop reading. */
        boolean onProgress(double fractionComplete);
    }

    /** Layer III bitrates in kbit/s by header index; 0 marks free format and 15 is invalid. */
    private static final int[] BITRATES_MPEG1 =
            {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320, 0};
    private static final int[] BITRATES_MPEG2 =
            {0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160, 0};
    /** MPEG 1 sample rates; MPEG 2 halves them and MPEG 2.5 quarters them. */
    private static final int[] SAMPLE_RATES = {44100, 48000, 32000};

    private File file;
    private int sampleRate;
    private int samplesPerFrame;
    private int numFrames;
    private long[] frameOffsets = new long[256];
    private int[] frameLengths = new int[256];

    private LegacySoundFile() {
    }

    /**
     * Returns null when the extension is not mp3. Throws IOException when the file holds no valid
     * frame. When the listener answers false, the frames read so far are kept.
     */
    public static LegacySoundFile create(String path, ProgressListener listener)
            throws IOException {
        int dot = path.lastIndexOf('.');
        if (dot < 0 || !path.substring(dot + 1).equalsIgnoreCase("mp3")) {
            return null;
        }
        LegacySoundFile soundFile = new LegacySoundFile();
        soundFile.read(new File(path), listener);
        return soundFile;
    }

    public int getSampleRate() {
        return sampleRate;
    }

    public int getSamplesPerFrame() {
        return samplesPerFrame;
    }

    public int getNumFrames() {
        return numFrames;
    }

    /** Copies the bytes of the given frames unchanged, clamped to the frames of this file. */
    public void writeFile(File out, int startFrame, int numFrames) throws IOException {
        startFrame = Math.max(0, Math.min(startFrame, this.numFrames));
        numFrames = Math.max(0, Math.min(numFrames, this.numFrames - startFrame));
        byte[] buffer = new byte[4096];
        try (RandomAccessFile in = new RandomAccessFile(file, "r");
             OutputStream os = new BufferedOutputStream(new FileOutputStream(out))) {
            for (int i = startFrame; i < startFrame + numFrames; i++) {
                int len = frameLengths[i];
                if (buffer.length < len) {
                    buffer = new byte[len];
                }
                in.seek(frameOffsets[i]);
                in.readFully(buffer, 0, len);
                os.write(buffer, 0, len);
            }
        }
    }

    private void read(File f, ProgressListener listener) throws IOException {
        file = f;
        long fileSize = f.length();
        long pos = 0;
        try (RandomAccessFile raf = new RandomAccessFile(f, "r")) {
            byte[] tag = new byte[10];
            if (fileSize >= 10) {
                raf.readFully(tag);
                if (tag[0] == 'I' && tag[1] == 'D' && tag[2] == '3') {
                    // Syncsafe size: 7 bits per byte, header excluded; a footer adds 10 bytes.
                    pos = 10 + (((tag[6] & 0x7f) << 21) | ((tag[7] & 0x7f) << 14)
                            | ((tag[8] & 0x7f) << 7) | (tag[9] & 0x7f));
                    if ((tag[5] & 0x10) != 0) {
                        pos += 10;
                    }
                }
            }
        }
        try (InputStream in = new BufferedInputStream(new FileInputStream(f), 65536)) {
            skipFully(in, pos);
            int header = 0;
            int have = 0;
            int b;
            while ((b = in.read()) >= 0) {
                pos++;
                header = (header << 8) | b;
                if (++have < 4) {
                    continue;
                }
                int len = frameLength(header);
                long offset = pos - 4;
                if (len <= 0 || offset + len > fileSize) {
                    // Not a header, or a frame cut short by the end of the file: move one byte.
                    continue;
                }
                addFrame(header, offset, len);
                skipFully(in, len - 4);
                pos += len - 4;
                have = 0;
                if (listener != null && !listener.onProgress((double) pos / fileSize)) {
                    break;
                }
            }
        }
        if (numFrames == 0) {
            throw new IOException("No MPEG audio frame found in " + f.getName());
        }
    }

    private void addFrame(int header, long offset, int len) {
        if (numFrames == 0) {
            sampleRate = sampleRate(header);
            samplesPerFrame = ((header >>> 19) & 3) == 3 ? 1152 : 576;
        }
        if (numFrames == frameOffsets.length) {
            frameOffsets = Arrays.copyOf(frameOffsets, numFrames * 2);
            frameLengths = Arrays.copyOf(frameLengths, numFrames * 2);
        }
        frameOffsets[numFrames] = offset;
        frameLengths[numFrames] = len;
        numFrames++;
    }

    /** MPEG version bits: 3 is MPEG 1, 2 is MPEG 2, 0 is MPEG 2.5 and 1 is reserved. */
    private static int sampleRate(int header) {
        int version = (header >>> 19) & 3;
        int rate = SAMPLE_RATES[(header >>> 10) & 3];
        return version == 3 ? rate : version == 2 ? rate / 2 : rate / 4;
    }

    /** Returns the length in bytes of the frame this header starts, or 0 if it is not one. */
    private static int frameLength(int header) {
        int version = (header >>> 19) & 3;
        int layer = (header >>> 17) & 3;
        int bitrateIndex = (header >>> 12) & 15;
        int rateIndex = (header >>> 10) & 3;
        if ((header & 0xffe00000) != 0xffe00000 || version == 1 || layer != 1
                || bitrateIndex == 0 || bitrateIndex == 15 || rateIndex == 3) {
            return 0;
        }
        int padding = (header >>> 9) & 1;
        if (version == 3) {
            return 144000 * BITRATES_MPEG1[bitrateIndex] / sampleRate(header) + padding;
        }
        return 72000 * BITRATES_MPEG2[bitrateIndex] / sampleRate(header) + padding;
    }

    private static void skipFully(InputStream in, long n) throws IOException {
        while (n > 0) {
            long skipped = in.skip(n);
            if (skipped <= 0) {
                if (in.read() < 0) {
                    throw new IOException("Unexpected end of file");
                }
                skipped = 1;
            }
            n -= skipped;
        }
    }
}
