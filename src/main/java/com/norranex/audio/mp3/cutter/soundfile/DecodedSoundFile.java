/*
 * Loads a 16-bit PCM WAV into one interleaved short array and writes ranges of it back out as WAV.
 * create checks the extension, then read walks the RIFF chunks, takes the format from fmt and
 * hands the data chunk to readData. readData fills samples block by block while reporting
 * progress. numFrames counts only frames actually copied, so the getters and writeFile see just
 * those. writeFile rebuilds a 44-byte header from sampleRate and channels and streams the chosen
 * samples in blocks.
 */
package com.norranex.audio.mp3.cutter.soundfile;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.nio.charset.StandardCharsets;

/**
 * A 16-bit PCM WAV file read into memory; AudioPlayer plays its samples through AudioTrack. A
 * frame is one PCM frame: one sample of every channel.
 */
public class DecodedSoundFile {
    public interface ProgressListener {
        /** Returns false to stop reading. */
        boolean onProgress(double fractionComplete);
    }

    /**
     * Block size for both reading and writing; 65536 bytes hold 16384 stereo frames or 32768 mono
     * ones.
     */
    private static final int CHUNK_BYTES = 65536;

    private int sampleRate;
    private int channels;
    private int numFrames;
    private short[] samples;

    private DecodedSoundFile() {
    }

    /** The extensions the editor opens; mp3 files go to LegacySoundFile. */
    public static String[] getSupportedExtensions() {
        return new String[]{"mp3", "wav"};
    }

    /**
     * Returns null when the extension is not wav. Throws IOException when the file is not a 16-bit
     * PCM mono or stereo WAV. When the listener answers false, the frames read so far are kept.
     */
    public static DecodedSoundFile create(String path, ProgressListener listener)
            throws IOException {
        int dot = path.lastIndexOf('.');
        if (dot < 0 || !path.substring(dot + 1).equalsIgnoreCase("wav")) {
            return null;
        }
        DecodedSoundFile soundFile = new DecodedSoundFile();
        soundFile.read(new File(path), listener);
        return soundFile;
    }

    public int getNumFrames() {
        return numFrames;
    }

    public int getSamplesPerFrame() {
        // A frame here already is one PCM frame, so the samples-per-frame factor is 1.
        return 1;
    }

    public int getSampleRate() {
        return sampleRate;
    }

    public int getChannels() {
        return channels;
    }

    /** The interleaved samples, at position 0. */
    public ShortBuffer getSamples() {
        return ShortBuffer.wrap(samples, 0, numFrames * channels);
    }

    /** Each frame's gain: the mean absolute sample value over its channels. */
    public double[] getFrameGains() {
        double[] gains = new double[numFrames];
        for (int i = 0; i < numFrames; i++) {
            int sum = 0;
            for (int c = 0; c < channels; c++) {
                sum += Math.abs(samples[i * channels + c]);
            }
            // Example: stereo samples -300 and 100 give (300 + 100) / 2 = 200.
            gains[i] = (double) sum / channels;
        }
        return gains;
    }

    /** Writes the given frames, clamped to this file, as a 16-bit PCM WAV file. */
    public void writeFile(File out, int startFrame, int numFrames) throws IOException {
        // Example with 1000 frames: startFrame 900 and numFrames 500 become 900 and 100; a
        // negative start becomes 0.
        startFrame = Math.max(0, Math.min(startFrame, this.numFrames));
        numFrames = Math.max(0, Math.min(numFrames, this.numFrames - startFrame));
        int dataBytes = numFrames * channels * 2;
        ByteBuffer header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        // RIFF size is 36 plus the data bytes, fmt length 16 and format 1 (PCM). Byte rate is rate
        // × channels × 2, e.g. 44100 × 2 × 2 = 176400 for stereo, and block align is channels × 2.
        header.put(ascii("RIFF")).putInt(36 + dataBytes).put(ascii("WAVE"))
                .put(ascii("fmt ")).putInt(16).putShort((short) 1).putShort((short) channels)
                .putInt(sampleRate).putInt(sampleRate * channels * 2)
                .putShort((short) (channels * 2)).putShort((short) 16)
                .put(ascii("data")).putInt(dataBytes);
        try (OutputStream os = new BufferedOutputStream(new FileOutputStream(out))) {
            os.write(header.array());
            ByteBuffer chunk = ByteBuffer.allocate(CHUNK_BYTES).order(ByteOrder.LITTLE_ENDIAN);
            int from = startFrame * channels;
            int end = from + numFrames * channels;
            while (from < end) {
                // n counts shorts, so at most CHUNK_BYTES / 2 of them fill the byte buffer
                // exactly.
                int n = Math.min(end - from, CHUNK_BYTES / 2);
                chunk.clear();
                // The short view shares chunk's bytes and its little-endian order, so
                // chunk.array() then holds the samples in WAV byte order.
                chunk.asShortBuffer().put(samples, from, n);
                os.write(chunk.array(), 0, n * 2);
                from += n;
            }
        }
    }

    private void read(File f, ProgressListener listener) throws IOException {
        try (RandomAccessFile in = new RandomAccessFile(f, "r")) {
            long fileSize = in.length();
            ByteBuffer b = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN);
            if (fileSize < 12) {
                throw new IOException("Not a WAV file");
            }
            in.readFully(b.array(), 0, 12);
            // Bytes 4 to 7 hold the RIFF size, which is not checked.
            if (!id(b, 0).equals("RIFF") || !id(b, 8).equals("WAVE")) {
                throw new IOException("Not a WAV file");
            }
            long pos = 12;
            while (pos + 8 <= fileSize) {
                in.seek(pos);
                in.readFully(b.array(), 0, 8);
                String chunkId = id(b, 0);
                // Chunk sizes are unsigned 32-bit, so the mask keeps large ones positive as a
                // long.
                long size = b.getInt(4) & 0xffffffffL;
                pos += 8;
                if (chunkId.equals("fmt ")) {
                    if (size < 16) {
                        throw new IOException("Bad fmt chunk");
                    }
                    in.readFully(b.array(), 0, 16);
                    // Format tag at 0, channels at 2, sample rate at 4, bits per sample at 14;
                    // byte rate and block align in between are not used.
                    channels = b.getShort(2);
                    sampleRate = b.getInt(4);
                    if (b.getShort(0) != 1 || b.getShort(14) != 16) {
                        throw new IOException("Not 16-bit PCM");
                    }
                    if (channels < 1 || channels > 2) {
                        throw new IOException("Unsupported channel count " + channels);
                    }
                } else if (chunkId.equals("data")) {
                    if (channels == 0) {
                        throw new IOException("No fmt chunk before the data chunk");
                    }
                    // A data size running past the end of the file is cut to the bytes that
                    // remain.
                    readData(in, pos, Math.min(size, fileSize - pos), fileSize, listener);
                    return;
                }
                // Chunks are padded to an even size.
                pos += size + (size & 1);
            }
            throw new IOException("No data chunk");
        }
    }

    private void readData(RandomAccessFile in, long pos, long size, long fileSize,
                          ProgressListener listener) throws IOException {
        int frameBytes = channels * 2;
        // The cap keeps totalFrames × channels within int range for the array length.
        int totalFrames = (int) Math.min(size / frameBytes, Integer.MAX_VALUE / channels);
        samples = new short[totalFrames * channels];
        // Rounded down to whole frames so no frame is split across reads; 65536 already divides by
        // both 2 and 4.
        byte[] chunk = new byte[CHUNK_BYTES - CHUNK_BYTES % frameBytes];
        ShortBuffer chunkShorts = ByteBuffer.wrap(chunk).order(ByteOrder.LITTLE_ENDIAN)
                .asShortBuffer();
        in.seek(pos);
        while (numFrames < totalFrames) {
            int frames = Math.min(totalFrames - numFrames, chunk.length / frameBytes);
            in.readFully(chunk, 0, frames * frameBytes);
            // chunkShorts views chunk, so after readFully it already holds the new bytes; clear
            // only rewinds it to 0.
            chunkShorts.clear();
            chunkShorts.get(samples, numFrames * channels, frames * channels);
            numFrames += frames;
            pos += (long) frames * frameBytes;
            // Progress is the byte position over the whole file size, so chunks after the data
            // keep it below 1.
            if (listener != null && !listener.onProgress((double) pos / fileSize)) {
                break;
            }
        }
    }

    private static String id(ByteBuffer b, int offset) {
        return new String(b.array(), offset, 4, StandardCharsets.US_ASCII);
    }

    private static byte[] ascii(String s) {
        return s.getBytes(StandardCharsets.US_ASCII);
    }
}
