/*
 * Builds small MP3 and WAV files byte by byte in a temporary folder and checks how LegacySoundFile
 * and DecodedSoundFile count frames, read rates and write a range of frames back out. The frames
 * and wav helpers make the bytes, file joins them on disk, and each test compares the results with
 * offsets worked out from the known frame sizes.
 */
package com.norranex.audio.mp3.cutter.soundfile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;

public class SoundFileTest {

    /** MPEG 1 Layer III, 32 kbit/s, 32000 Hz, mono: 144 bytes (145 padded), 1152 samples. */
    public static final int MPEG1 = 0xfffb18c0;
    /** MPEG 2 Layer III, 8 kbit/s, 16000 Hz, mono: 36 bytes, 576 samples. */
    static final int MPEG2 = 0xfff318c0;
    /**
     * ORed into a header this sets the MPEG padding bit, so an MPEG1 frame here becomes 145 bytes
     * instead of 144.
     */
    static final int PADDED = 0x200;

    /**
     * JUnit gives each test a fresh directory and deletes it afterwards, so file names only need
     * to be unique within one test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** count frames with this header, each len bytes whose body bytes are first+index. */
    public static byte[] frames(int header, int len, int count, int first) {
        ByteBuffer b = ByteBuffer.allocate(len * count);
        for (int i = 0; i < count; i++) {
            byte[] frame = new byte[len];
            Arrays.fill(frame, (byte) (first + i));
            // The frame is filled first and its first four bytes are then overwritten with the
            // header in the buffer's default big-endian order, so only bytes 4 onward keep the
            // fill value.
            b.put(ByteBuffer.allocate(len).put(frame).putInt(0, header).array());
        }
        return b.array();
    }

    /** A 16-bit PCM WAV of the interleaved samples. */
    public static byte[] wav(int rate, int channels, short[] samples) {
        // The 44-byte RIFF header is followed by two bytes per sample. For example, 10 mono
        // samples give 64 bytes, and the RIFF size field holds 36 + 20 = 56.
        ByteBuffer b = ByteBuffer.allocate(44 + samples.length * 2).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes()).putInt(36 + samples.length * 2).put("WAVEfmt ".getBytes()).putInt(16)
                .putShort((short) 1).putShort((short) channels).putInt(rate).putInt(rate * channels * 2)
                .putShort((short) (channels * 2)).putShort((short) 16).put("data".getBytes())
                .putInt(samples.length * 2);
        // The view begins at position 44 and keeps the buffer's little-endian order.
        b.asShortBuffer().put(samples); // the short view starts at the data
        return b.array();
    }

    /**
     * Concatenates the parts in order, so byte offsets in a test are sums of the part lengths.
     */
    File file(String name, byte[]... parts) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            out.write(part);
        }
        File f = tmp.newFile(name);
        Files.write(f.toPath(), out.toByteArray());
        return f;
    }

    @Test
    public void walksMpeg1FramesWithPaddingAndCopiesTheirBytesClamped() throws IOException {
        // The layout is frames 0 to 2 at 144 bytes each (0 to 431), frames 3 and 4 padded at 145
        // bytes (432 to 721), then frame 5 at 144 bytes, for 866 bytes in all.
        byte[] plain = frames(MPEG1, 144, 3, 0);
        byte[] padded = frames(MPEG1 | PADDED, 145, 2, 3);
        File f = file("a.mp3", plain, padded, frames(MPEG1, 144, 1, 5));
        LegacySoundFile sf = LegacySoundFile.create(f.getPath(), null);
        assertEquals(6, sf.getNumFrames());
        assertEquals(32000, sf.getSampleRate());
        assertEquals(1152, sf.getSamplesPerFrame());

        File out = tmp.newFile("out.mp3");
        sf.writeFile(out, 2, 3); // frames 2, 3 and 4: one plain, two padded
        // Frame 2 starts at 2 * 144 = 288 and spans 144 + 145 + 145 = 434 bytes.
        byte[] want = Arrays.copyOfRange(Files.readAllBytes(f.toPath()), 288, 288 + 144 + 290);
        assertArrayEquals(want, Files.readAllBytes(out.toPath()));
        sf.writeFile(out, 4, 10); // clamped to the last two frames
        // Frame 4 starts at 432 + 145 = 577, and the expected copy runs from there to byte 866.
        assertArrayEquals(Arrays.copyOfRange(Files.readAllBytes(f.toPath()), 432 + 145, (int) f.length()),
                Files.readAllBytes(out.toPath()));
    }

    @Test
    public void walksMpeg2FramesAfterAnId3TagAndStopsWhenTheListenerSaysSo() throws IOException {
        // A 40-byte tag that itself holds something shaped like a frame header.
        byte[] tag = new byte[50];
        // The size bytes 0,0,0,40 give a 40-byte body after the 10-byte header, so the tag ends at
        // byte 50.
        System.arraycopy(new byte[]{'I', 'D', '3', 3, 0, 0, 0, 0, 0, 40}, 0, tag, 0, 10);
        // This frame header sits at offset 12 inside the tag, and the expected count of 5 rather
        // than 6 means the tag must be skipped.
        System.arraycopy(frames(MPEG2, 36, 1, 0), 0, tag, 12, 36);
        File f = file("b.MP3", tag, frames(MPEG2, 36, 5, 1));
        LegacySoundFile sf = LegacySoundFile.create(f.getPath(), null);
        assertEquals(5, sf.getNumFrames());
        assertEquals(16000, sf.getSampleRate());
        assertEquals(576, sf.getSamplesPerFrame());

        int[] calls = {0};
        // The listener returns true on its first call (1 < 2) and false on its second, and the
        // test expects parsing to stop at 2 frames.
        sf = LegacySoundFile.create(f.getPath(), fraction -> ++calls[0] < 2);
        assertEquals(2, sf.getNumFrames());
    }

    @Test
    public void fileWithoutWholeFrameIsAnErrorAndOtherExtensionsAreNotOpened() throws IOException {
        // Only 100 of the 144 bytes remain, after 16 bytes of text, so the file holds no whole
        // frame.
        byte[] cut = Arrays.copyOf(frames(MPEG1, 144, 1, 0), 100);
        File f = file("c.mp3", "not audio at all".getBytes(), cut);
        assertThrows(IOException.class, () -> LegacySoundFile.create(f.getPath(), null));
        assertNull(LegacySoundFile.create(file("d.wav", frames(MPEG1, 144, 2, 0)).getPath(), null));
        assertNull(DecodedSoundFile.create(file("e.mp3", wav(8000, 1, new short[8])).getPath(), null));
        assertNull(DecodedSoundFile.create(file("noextension", wav(8000, 1, new short[8])).getPath(), null));
    }

    @Test
    public void wavRoundTripMonoAndStereoWithClampedWrite() throws IOException {
        for (int channels = 1; channels <= 2; channels++) {
            short[] samples = new short[10 * channels];
            for (int i = 0; i < samples.length; i++) {
                // Values run from -7000 upward in steps of 1000. Stereo reaches 12000, which still
                // fits in a short.
                samples[i] = (short) (i * 1000 - 7000);
            }
            File f = file("in" + channels + ".wav", wav(8000, channels, samples));
            DecodedSoundFile sf = DecodedSoundFile.create(f.getPath(), null);
            assertEquals(10, sf.getNumFrames());
            assertEquals(channels, sf.getChannels());
            assertEquals(8000, sf.getSampleRate());

            File out = new File(tmp.getRoot(), "out" + channels + ".wav");
            sf.writeFile(out, 3, 4);
            DecodedSoundFile back = DecodedSoundFile.create(out.getPath(), null);
            assertEquals(channels, back.getChannels());
            assertEquals(8000, back.getSampleRate());
            // Frames 3 to 6 of interleaved audio are sample indices 3 * channels up to 7 *
            // channels.
            assertArrayEquals(Arrays.copyOfRange(samples, 3 * channels, 7 * channels), shorts(back));

            sf.writeFile(out, 8, 5); // clamped to frames 8 and 9
            assertArrayEquals(Arrays.copyOfRange(samples, 8 * channels, 10 * channels),
                    shorts(DecodedSoundFile.create(out.getPath(), null)));
        }
    }

    /**
     * Copies whatever samples remain in the buffer into a new array for comparison.
     */
    static short[] shorts(DecodedSoundFile sf) {
        short[] s = new short[sf.getSamples().remaining()];
        sf.getSamples().get(s);
        return s;
    }
}
