/*
 * Plays interleaved 16-bit PCM samples from a shared buffer through a streaming AudioTrack,
 * starting at a chosen frame. play() starts a writer thread that copies one-second chunks into the
 * track until the end is reached or the running flag is cleared. stop() clears that flag, halts
 * the track and joins the thread. seekTo() stops, moves the start frame, re-arms the end marker
 * and resumes if it was playing. Positions are kept in frames of channelCount samples each and
 * converted to and from milliseconds with sampleRate.
 */
package com.norranex.audio.mp3.cutter.ringdroid;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import java.nio.Buffer;
import java.nio.ShortBuffer;

import com.norranex.audio.mp3.cutter.soundfile.DecodedSoundFile;

class AudioPlayer {


    private int sampleRate;
    private int channelCount;
    private int totalFrames;
    private int seekFrame;
    private boolean running;

    private ShortBuffer sampleBuffer;
    private short[] audioBuffer;
    private AudioTrack audioTrack;
    private Thread writerThread;
    private CompletionListener listener;


    public AudioPlayer(ShortBuffer _sampleBuffer,
                       int _sampleRate,
                       int _channelCount,
                       int _totalFrames) {
        sampleBuffer = _sampleBuffer;
        sampleRate = _sampleRate;
        channelCount = _channelCount;
        totalFrames = _totalFrames;
        seekFrame = 0;

        // Create AudioTrack
        int desiredSize = AudioTrack.getMinBufferSize(
                sampleRate,
                channelCount == 1 ?
                        AudioFormat.CHANNEL_OUT_MONO :
                        AudioFormat.CHANNEL_OUT_STEREO,
                AudioFormat.ENCODING_PCM_16BIT);

        // Raises the buffer to at least one second of audio in bytes, at 2 bytes per sample: 44100
        // Hz stereo gives 176400 bytes, so audioBuffer holds 88200 shorts per write.
        if (desiredSize < channelCount * sampleRate * 2) {
            desiredSize = channelCount * sampleRate * 2;
        }
        audioBuffer = new short[desiredSize / 2];
        // Streaming mode: the writer thread feeds the samples while playing.
        int mode = AudioTrack.MODE_STREAM;
        audioTrack = new AudioTrack(
                AudioManager.STREAM_MUSIC,
                sampleRate,
                channelCount == 1 ? AudioFormat.CHANNEL_OUT_MONO : AudioFormat.CHANNEL_OUT_STEREO,
                AudioFormat.ENCODING_PCM_16BIT,
                audioBuffer.length * 2,
                mode);
        // A marker on the last frame fires onMarkerReached, which stops playback before notifying
        // the listener.
        audioTrack.setNotificationMarkerPosition(totalFrames - 1);
        audioTrack.setPlaybackPositionUpdateListener(
                          new AudioTrack.OnPlaybackPositionUpdateListener() {
                              public void onMarkerReached(AudioTrack track) {
                                  stop();
                                  if (listener != null) {
                                      listener.onComplete();
                                  }
                              }
                              public void onPeriodicNotification(AudioTrack track) {
                              }
                          });
        writerThread = null;
        running = true;
        listener = null;
    }


    public AudioPlayer(DecodedSoundFile decodedSoundFile) {
        this(decodedSoundFile.getSamples(),
                decodedSoundFile.getSampleRate(),
                decodedSoundFile.getChannels(),
                decodedSoundFile.getNumFrames());
    }


    public void setListener(CompletionListener listener) {
        this.listener = listener;
    }


    public boolean isPlaying() {
        return (audioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING);
    }


    public boolean isPaused() {
        return (audioTrack.getPlayState() == AudioTrack.PLAYSTATE_PAUSED);
    }


    public void play() {
        if (isPlaying()) {
            return;
        }
        running = true;
        // Flushing drops anything still queued from an earlier run, so only data from the new
        // writer thread is played.
        audioTrack.flush();
        audioTrack.play();

        writerThread = new Thread() {
                public void run() {
                    ((Buffer) sampleBuffer).position(seekFrame * channelCount);
                    // The buffer is interleaved, so frame f starts at sample f * channelCount; the
                    // loop ends past the last frame's samples or when stop() clears running.
                    int endPos = totalFrames * channelCount;
                    int n;
                    while (sampleBuffer.position() < endPos && running) {
                        n = endPos - sampleBuffer.position();
                        if (n >= audioBuffer.length) {
                            sampleBuffer.get(audioBuffer);
                        } else {
                            // The last partial chunk is zero-padded after its n real samples, so
                            // every write sends a full audioBuffer; 1000 samples left in an
                            // 88200-short buffer leaves 87200 samples of silence.
                            for (int i = n; i < audioBuffer.length; i++) {
                                audioBuffer[i] = 0;
                            }
                            sampleBuffer.get(audioBuffer, 0, n);
                        }
                        // In streaming mode this write blocks until the track accepts the data,
                        // which paces the loop to playback speed.
                        audioTrack.write(audioBuffer, 0, audioBuffer.length);
                    }
                }
            };
        writerThread.start();
    }


    public void pause() {
        if (isPlaying()) {
            audioTrack.pause();
        }
    }


    public void stop() {
        if (!isPlaying() && !isPaused()) {
            return;
        }
        // Clearing running ends the writer loop, and join waits for the thread so that no write
        // follows the final flush.
        running = false;

        audioTrack.pause();
        audioTrack.stop();
        if (writerThread != null) {
            try {
                writerThread.join();
            } catch (java.lang.InterruptedException e) {
            }
            writerThread = null;
        }

        audioTrack.flush();
    }


    public void release() {
        stop();
        audioTrack.release();
    }


    public void seekTo(int msec) {
        boolean wasPlaying = isPlaying();
        stop();

        // Converts milliseconds to frames: 1500 ms at 44100 Hz gives 66150; a value past the end
        // clamps to totalFrames.
        seekFrame = (int)((double)msec * ((double)sampleRate / 1000.0));
        if (seekFrame > totalFrames) {
            seekFrame = totalFrames;
        }
        // The track only receives frames from seekFrame on, so the end marker is counted from that
        // start.
        audioTrack.setNotificationMarkerPosition(totalFrames - seekFrame - 1);

        if (wasPlaying) {
            play();
        }
    }


    public int getCurrentPosition() {
        // Adds the frames played since the last start to seekFrame and converts to ms: 66150 +
        // 22050 frames at 44100 Hz gives 2000.
        return (int)(((seekFrame + audioTrack.getPlaybackHeadPosition()) *
                       (1000.0 / (double)sampleRate)));
    }

    public static interface CompletionListener {
        public void onComplete();
    };
}
