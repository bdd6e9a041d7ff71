/*
 * Reads raw PCM from an AudioRecord, feeds it to a MediaCodec AAC-LC encoder and writes the
 * encoded frames into an MPEG-4 file through a MediaMuxer. Callers set the output path, call
 * prepare to build the codec and muxer, run encodeAudio until the shared RecordHandler.isRecording
 * flag is cleared, then call stop to finish and release both. encodeAudio switches between filling
 * codec input buffers and draining codec output into the muxer. The muxer track is added only once
 * the codec reports its output format.
 */
package com.dallavan.callrecorder.core;

import android.annotation.SuppressLint;
import android.media.AudioRecord;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.util.Log;

import com.dallavan.callrecorder.service.RecordHandler;

import java.nio.ByteBuffer;

/**
 * Encodes audio from an Android AudioRecord into an AAC file.
 */
@SuppressLint("NewApi")
public class AudioRecorderEncoder {

    private static final String TAG = "AudioRecorderEncoder";

    private static final String MIME_TYPE = MediaFormat.MIMETYPE_AUDIO_AAC;

    /**
     * Each dequeue of an input or output buffer waits up to 5 ms; a dequeue that times out returns
     * -1, which ends the current fill or drain pass.
     */
    private static final int TIMEOUT_US = 5000;


    /**
     * Count of PCM bytes queued to the codec since prepare; presentationTimeUs is derived from it.
     */
    private int bytesWritten;
    private double presentationTimeUs;
    /**
     * Index returned by muxer.addTrack when the codec's output format arrives; every encoded
     * sample is written to this track.
     */
    private int trackIndex;

    private int bitRate;
    private int sampleRate;
    private int channelCount;

    private MediaMuxer muxer;
    private MediaFormat mediaFormat;
    private MediaCodec codec;
    private ByteBuffer[] inputBuffers;
    private ByteBuffer[] outputBuffers;
    private MediaCodec.BufferInfo bufferInfo;

    private String outputPath;

    public AudioRecorderEncoder(int bitRate, int sampleRate, int channelCount) {
        this.bitRate = bitRate;
        this.sampleRate = sampleRate;
        this.channelCount = channelCount;
    }

    private short bytesToShort(byte b1, byte b2) {
        return (short) ((b2 << 8) | b1);
    }

    /**
     * Requires setOutputPath first. Builds and starts the encoder with the constructor's bit rate,
     * sample rate and channel count, caches its buffer arrays, then opens the muxer. If the muxer
     * cannot be created, the started codec is released before the exception is rethrown. The
     * counters are reset so that each prepared file starts at time zero.
     */
    public void prepare() throws Exception {
        if (outputPath == null) {
            throw new IllegalStateException("The output path must be set first!");
        }

        mediaFormat = MediaFormat.createAudioFormat(MIME_TYPE, sampleRate, channelCount);
        mediaFormat.setInteger(MediaFormat.KEY_AAC_PROFILE,
                MediaCodecInfo.CodecProfileLevel.AACObjectLC);
        mediaFormat.setInteger(MediaFormat.KEY_BIT_RATE, bitRate);
        mediaFormat.setInteger(MediaFormat.KEY_SAMPLE_RATE, sampleRate);
        mediaFormat.setInteger(MediaFormat.KEY_CHANNEL_COUNT, channelCount);

        codec = MediaCodec.createEncoderByType(MIME_TYPE);
        codec.configure(mediaFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        codec.start();

        inputBuffers = codec.getInputBuffers();
        outputBuffers = codec.getOutputBuffers();
        bufferInfo = new MediaCodec.BufferInfo();

        try {
            muxer = new MediaMuxer(outputPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        } catch (Exception e) {
            codec.release();
            throw e;
        }

        bytesWritten = 0;
        presentationTimeUs = 0;
        if (mediaFormat == null)
            throw new NullPointerException("MediaFormat must be not null");
    }

    /**
     * Encodes AudioRecord and writes the encoded data to the output file.
     */
    public void encodeAudio(AudioRecord recorder, int bufferSize) {
        Log.d(TAG, "Starting encoding of audio record");

        // Holds bufferSize * 2 bytes; each read is also capped by the input buffer's limit, so the
        // data always fits the codec buffer.
        byte[] buffer = new byte[bufferSize * 2];

        int inputIndex;
        int outputIndex;
        boolean outputDone = false;
        ByteBuffer inputBuffer;
        ByteBuffer outputBuffer;
        // Runs on after the flag is cleared, until the end of stream is queued and drained.
        while (RecordHandler.isRecording || !outputDone) {

            int totalBytesRead = 0;
            inputIndex = 0;
            // Fills input buffers until none frees up within the timeout, end of stream has been
            // queued, or more than bufferSize * 50 bytes were read in this pass. The byte cap
            // hands control to output draining at regular intervals. For example, with bufferSize
            // 4096 the pass stops once it has read past 204800 bytes.
            while (inputIndex != -1 && !outputDone && totalBytesRead <= bufferSize * 50) {
                inputIndex = codec.dequeueInputBuffer(TIMEOUT_US);
                if (inputIndex >= 0) {
                    inputBuffer = inputBuffers[inputIndex];
                    inputBuffer.clear();

                    // Once the recording flag is cleared, no more audio is read, and the -1 sends
                    // control down the end-of-stream path below; a negative error code from read
                    // takes that path too.
                    int bytesRead = RecordHandler.isRecording
                            ? recorder.read(buffer, 0, Math.min(buffer.length, inputBuffer.limit())) : -1;
                    short max = 0;
                    for (int i = 0; i < bytesRead / 2; i++) {
                        short value = bytesToShort(buffer[i * 2], buffer[i * 2 + 1]);
                        if (value > max) max = value;
                    }

                    // Queues an empty buffer flagged end-of-stream and clears the shared flag, so
                    // the outer loop ends as soon as output is fully drained.
                    if (bytesRead < 0) {
                        codec.queueInputBuffer(inputIndex, 0, 0,
                                (long) presentationTimeUs, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                        outputDone = true;
                        RecordHandler.isRecording = false;
                    } else {
                        // Write PCM Sample data
                        bytesWritten += bytesRead;

                        inputBuffer.put(buffer, 0, bytesRead);

                        // Each buffer is stamped with the time computed after the previous one, so
                        // the first buffer starts at 0. Later stamps are 1000000 * (bytesWritten /
                        // 2) / bufferSize in whole-number arithmetic. For example, bytesWritten
                        // 16384 with bufferSize 4096 gives 8192 * 1000000 / 4096 = 2,000,000 µs.
                        codec.queueInputBuffer(inputIndex, 0, bytesRead,
                                (long) presentationTimeUs, 0);

                        // Compute time elapsed
                        presentationTimeUs = 1000000L * (bytesWritten / 2) / bufferSize;
                        totalBytesRead += bytesRead;
                    }
                }
            }

            outputIndex = 0;
            // Drains until a dequeue times out. After end of stream has been queued, it keeps
            // polling until a buffer carrying the end-of-stream flag comes out, so the last frames
            // reach the file.
            while (outputIndex != -1
                    || (outputDone && (bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) == 0)) {
                outputIndex = codec.dequeueOutputBuffer(bufferInfo, TIMEOUT_US);
                if (outputIndex >= 0) {
                    outputBuffer = outputBuffers[outputIndex];
                    // Narrows the buffer to the valid encoded bytes the codec reported in
                    // bufferInfo.
                    outputBuffer.position(bufferInfo.offset);
                    outputBuffer.limit(bufferInfo.offset + bufferInfo.size);

                    // Codec-config data that has bytes in it is released without being written;
                    // the muxer gets that setup from the output format added as the track.
                    if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0 && bufferInfo.size != 0) {
                        codec.releaseOutputBuffer(outputIndex, false);
                    } else {
                        muxer.writeSampleData(trackIndex, outputBuffers[outputIndex], bufferInfo);
                        codec.releaseOutputBuffer(outputIndex, false);
                    }
                } else if (outputIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                    // With the buffer-array API, the refreshed array must replace the cached one,
                    // or later indices would point into the old buffers.
                    outputBuffers = codec.getOutputBuffers();
                } else if (outputIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    // Handled before any encoded frame is written, because writeSampleData needs
                    // the track added and the muxer started.
                    mediaFormat = codec.getOutputFormat();
                    trackIndex = muxer.addTrack(mediaFormat);
                    muxer.start();
                }
            }
        }
        Log.d(TAG, "Finished encoding of AudioRecord");

    }

    public void setOutputPath(String path) {
        this.outputPath = path;
    }

    /**
     * Stops the codec and the muxer, then always releases both and clears the references, even if
     * a stop throws. prepare must run again before another encodeAudio.
     */
    public void stop() {
        Log.d(TAG, "Stopping AudioRecorderEncoder");
        try {
            codec.stop();
            muxer.stop();
        } finally {
            codec.release();
            muxer.release();
            codec = null;
            muxer = null;
        }
    }
}
