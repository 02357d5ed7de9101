package com.obtetra.accmobile.library.audio;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.obtetra.accmobile.library.MainController;
import com.obtetra.accmobile.library.R;
import com.obtetra.accmobile.library.webservice.Camera;
import com.obtetra.accmobile.library.webservice.NetworkError;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Arrays;

public class AudioInput {

    public static final String k_loggerTag = "AudioInput";

    private AudioRecord m_recorder = null;
    private volatile Thread m_recorderThread = null;
    private volatile boolean m_isRecording = false;
    private boolean m_errorMessageVisible = false;
    private AudioError m_lastErrorCode = AudioError.Success;

    private WeakReference<Activity> m_audioActivity = null;
    private Camera m_cameraAudioDestination = null;
    private AudioMediaFormat m_payloadType = AudioMediaFormat.PCMU;
    private int m_synchronizationSource = 0;
    private int m_sequence;
    private long m_timestamp;
    private AudioManager m_audioManager;
    private AudioManager.OnAudioFocusChangeListener m_focusListener;
    private BroadcastReceiver m_audioPostResult;
    private BroadcastReceiver m_headsetReceiver;
    private LocalBroadcastManager m_lbm;
    private Context m_context;

    // Callback information for level meter
    private LevelMeterListener m_levelCallback = null;
    private Handler m_levelHandler = new Handler();
    private Runnable m_levelHandlerEvent;

    /**
     * k_audioLevelIntervalMS is a compile-time constant, so it already holds 100 here even though
     * it is declared below; the interval is 0.1 s.
     */
    private double m_levelInterval = k_audioLevelIntervalMS / 1000.0;
    private LevelMeterState m_levelsDecibel = new LevelMeterState(0.0f, 0.0f);     // dB scale
    private LevelMeterState m_levelsNormalized = new LevelMeterState(0.0f, 0.0f);  // Normalized PCM scale
    private static final int k_audioFormatChannel = AudioFormat.CHANNEL_IN_MONO;
    private static final int k_audioFormatEncoding = AudioFormat.ENCODING_PCM_16BIT;
    private static final int k_audioFormatFrequencyIn  = 44100;
    private static final int k_audioFormatFrequencyOut = 8000;
    private static final int k_audioFormatDataSize = 16 / 8; // bytes
    private static final double k_audioFormatDurationMs  = 200;
    private static final String k_audioRecorderThreadName = "AudioRecorder Thread";
    private static final int k_numberRecordBuffers = 4;
    private static final double k_audioLevelIntervalMS = 100.0;
    private static final float k_meterTableMinDB = -80.f;
    private static final int k_sequenceNumberMax = 65535;

    // codec parameters for u-law lookup table
    private static final short k_ulaw_bias = 0x21;
    private static final short k_ulaw_clip = 0x1FDF;
    private static final short k_segment_uend[] = { 0x3F, 0x7F, 0xFF, 0x1FF, 0x3FF, 0x7FF, 0xFFF, 0x1FFF };

    private byte m_buffer44kPcm16[];
    private byte m_buffer8kPcm16[];
    private byte m_buffer8kPcmu[];
    private static final byte m_pcmuLookupTable[] = new byte[65536];

    public AudioInput() {
        m_lbm = MainController.getInstance().getLocalBroadcastManager();
        m_context = MainController.getInstance().getApplicationContext();
        m_errorMessageVisible = false;

        // Buffers for PCM 16-bit mono
        m_audioManager = (AudioManager)m_context.getSystemService(Context.AUDIO_SERVICE);

        int readBuffer44kSize = AudioRecord.getMinBufferSize(k_audioFormatFrequencyIn, k_audioFormatChannel, k_audioFormatEncoding);

        // If calculated buffer size is too small, create our own size based on duration of PCM audio.
        int readBufferSize = Math.max(readBuffer44kSize, (int)(k_audioFormatFrequencyIn * k_audioFormatDurationMs / 1000) * k_audioFormatDataSize);

        // With the 200 ms floor, 44100 * 0.2 = 8820 samples = 17640 bytes per read, unless the
        // platform minimum is larger. The 8 kHz buffers are then 3200 bytes for PCM and 1600 bytes
        // for u-law.
        m_buffer44kPcm16 = new byte[readBufferSize];
        m_buffer8kPcm16 = new byte[computeDownsampleSize(readBufferSize)];
        m_buffer8kPcmu = new byte[computeDownsampleSize(readBufferSize) / k_audioFormatDataSize];

        createPcmuLookupTable();

        // Fall back to the default microphone source if voice communication is rejected.
        try {
            // The recorder's internal buffer holds four reads, e.g. 70560 bytes for 17640-byte
            // reads.
            m_recorder = new AudioRecord(MediaRecorder.AudioSource.VOICE_COMMUNICATION,
                    k_audioFormatFrequencyIn,
                    k_audioFormatChannel,
                    k_audioFormatEncoding,
                    readBufferSize * k_numberRecordBuffers);
        } catch (IllegalArgumentException e) {

            m_recorder = new AudioRecord(MediaRecorder.AudioSource.MIC,
                    k_audioFormatFrequencyIn,
                    k_audioFormatChannel,
                    k_audioFormatEncoding,
                    readBufferSize * k_numberRecordBuffers);
        }

        // At construction m_audioActivity is still null, so the error is only recorded and no
        // dialog shows. Returning here leaves the listeners and receivers unset; with a null
        // recorder, startRecording and stopRecording return at once.
        if (m_recorder.getState() != AudioRecord.STATE_INITIALIZED) {
            processErrorCode(AudioError.RecorderInit);
            m_recorder = null;
            return;
        }

        // Listen for audio focus changes related to requestAudioFocus()
        m_focusListener = new AudioManager.OnAudioFocusChangeListener() {
            @Override
            public void onAudioFocusChange(int focusChange) {
                switch( focusChange ) {
                    case AudioManager.AUDIOFOCUS_GAIN:
                        break;

                    // Transient and permanent focus loss both stop recording; regaining focus does
                    // not restart it.
                    case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                    case AudioManager.AUDIOFOCUS_LOSS:
                        stopRecording();
                        break;

                    default:
                        break;
                }
            }
        };

        m_audioPostResult = new BroadcastReceiver() {
            @Override
            public void onReceive(Context aContext, Intent aResultIntent)
            {
                NetworkError error = aResultIntent.getParcelableExtra("network.extra.networkerror");
                // Any non-zero network error code on an audio post result shows the gateway error.
                if (error.getCode() != 0) {
                    processErrorCode(AudioError.GatewayResponse);
                }
            }
        };

        m_headsetReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (action.equals(Intent.ACTION_HEADSET_PLUG)) {
                    // Registering for headset plug delivers the last sticky broadcast at once;
                    // skipping it keeps registration itself from stopping recording.
                    if (isInitialStickyBroadcast()) return;

                    int state = intent.getIntExtra("state", -1); // value == 0 ==> unplugged, value == 1 ==> plugged
                    // Both plugging and unplugging stop recording; capture is not restarted here.
                    if (state != 1) {
                        stopRecording();
                    } else {
                        stopRecording();

                        int mic = intent.getIntExtra("microphone", -1); // value == 0 ==> no microphone; value != 0 ==> implies microphone
                        if (mic == 0) {
                            Log.d(k_loggerTag, "Headset has no mic");
                        }
                    }
                }
            }
        };

        if (m_lbm != null) {
            m_lbm.registerReceiver(m_audioPostResult, new IntentFilter("network.audiopost.result"));
        }
        if( m_context != null ) {
            m_context.registerReceiver(m_headsetReceiver, new IntentFilter(Intent.ACTION_HEADSET_PLUG));
        }

        m_levelHandlerEvent = new Runnable() {
            @Override
            public void run() {
                if (m_levelCallback != null) {
                    // Update multi-range level meter
                    m_levelCallback.updateLevelMeter(m_levelsNormalized);

                    // Reschedules itself only while a callback is set; stopRecording clears the
                    // callback, which ends the cycle.
                    m_levelHandler.postDelayed(m_levelHandlerEvent, (long)(m_levelInterval * 1000.0));
                }
            }
        };
    }

    @Override
    public void finalize() {
        try {
            super.finalize();
        } catch (Throwable e) {
            e.printStackTrace();
        }

        if( m_lbm != null) {
            m_lbm.unregisterReceiver(m_audioPostResult);
        }
        if (m_context != null) {
            m_context.unregisterReceiver(m_headsetReceiver);
        }

        // Capture stops before the recorder is released; the handler is then cleared and nulled,
        // which setLevelInterval checks for.
        stopRecording();

        if (m_recorder != null) {
            m_recorder.release();
            m_recorder = null;
        }

        m_levelHandler.removeCallbacksAndMessages(null);
        m_levelHandler = null;
    }

    /**
     * Checks for the availability of audio-in support for camera by posting an empty audio packet.
     */
    public void checkAudioInSupport(Camera aCamera) {
        // Probe with no samples, sequence 0 and timestamp 0; m_sequence and m_timestamp are left
        // unchanged.
        AudioConfiguration config = new AudioConfiguration(m_payloadType, m_synchronizationSource);
        AudioData data = new AudioData(null, 0, 0);
        MainController.getNetwork().postAudioForCamera(data, aCamera, config);
    }

    /**
     * Shutdown the recording thread.
     */
    public void stopRecording() {
        if (m_recorder == null) {
            return;
        }

        if (m_isRecording == true) {
            // Stop the level timer
            m_levelHandler.removeCallbacksAndMessages(null);
            // The callback is cleared here, so a listener must be set again before the next
            // startRecording to receive level updates.
            m_levelCallback = null;

            // Clearing the flag ends the capture loop at its next check; the thread reference is
            // dropped without waiting for the thread.
            m_isRecording = false;
            m_recorder.stop();
            m_recorderThread = null;
        }
    }

    /**
     * Recording loop over AudioRecord buffers.
     */
    public void startRecording() {
        // Already recording: the running capture goes on.
        if (m_recorder == null || m_isRecording == true) {
            return;
        }

        if (isEligibleForRecording() == false) {
            m_isRecording = false;
            return;
        }

        m_isRecording = true;
        m_recorderThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Signal a new audio capture sequence
                    m_sequence = 0;
                    m_timestamp = 0;

                    resetLevels();
                    m_recorder.startRecording();

                    int bytesRead_44k;
                    int bytesRead_8kPcm16;
                    int bytesRead_8kPcmu;
                    // A thread that a stop and a new start replaced ends here, even though the
                    // flag is set again.
                    while (m_isRecording == true && m_recorderThread == Thread.currentThread()) {
                        // The low level driver will pull the next buffer. Always read the entire buffer.
                        bytesRead_44k = m_recorder.read(m_buffer44kPcm16, 0, m_buffer44kPcm16.length);

                        // Reading into a byte array returns bytes read or a negative error code.
                        // These two errors end capture; other negative values and 0 skip the
                        // buffer.
                        if (bytesRead_44k == AudioRecord.ERROR_INVALID_OPERATION
                                || bytesRead_44k == AudioRecord.ERROR_BAD_VALUE) {
                            break;
                        }

                        // Process the buffer up to the number of bytes read
                        if (bytesRead_44k > 0) {
                            // Select what to send out, current chose to send ulaw in 8KHz single channel.
                            // computeDownsampleSize returns bytes, so this is the 8 kHz PCM byte
                            // count; the u-law count is half of it.
                            bytesRead_8kPcm16 = computeDownsampleSize(bytesRead_44k);
                            bytesRead_8kPcmu = bytesRead_8kPcm16 / k_audioFormatDataSize;

                            // Perform effective down sampling to 8KHz, and encode from PCM 16-bit to ulaw at
                            // the same time for use in sendAudio(), computeLevelMeter().
                            downsampleEncode(bytesRead_44k, bytesRead_8kPcmu);

                            // Parameter bytesRead_8kPcm16 is the byte count for processing one signal channel.
                            computeLevelMeter(m_buffer8kPcm16, bytesRead_8kPcm16);

                            // Parameter bytesRead_8kPcmu (ulaw) will only send the set of buffered audio samples.
                            sendAudio(m_buffer8kPcmu, bytesRead_8kPcmu);
                        }
                    }
                } catch (Exception e) {
                    Log.d(k_loggerTag, "Failed to send audio", e);
                }
            }
        }, k_audioRecorderThreadName);
        m_recorderThread.start();

        // Level updates start only if a callback was set before this call.
        if (m_levelCallback != null) {
            // Start the level handler
            m_levelHandler.postDelayed(m_levelHandlerEvent, (long)(m_levelInterval * 1000.0));
        }
    }

    public void cleanup() {
        // Required for audio input
        m_audioActivity = null;
        // Until a destination is set again, sendAudio drops every buffer.
        m_cameraAudioDestination = null;
        m_errorMessageVisible = false;
    }

    // Return true if device has a microphone and audio focus is acquired
    private boolean isEligibleForRecording() {
        if (hasMicrophone() == false) {
            processErrorCode(AudioError.RouteInput);
            return false;
        }

        if (isAudioFocusAcquired() == false) {
            processErrorCode(AudioError.ManagerFocus);
            return false;
        }

        return true;
    }

    /**
     * False when no context is available.
     */
    private boolean hasMicrophone() {
        return (m_context != null && m_context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_MICROPHONE));
    }

    /**
     * Requests focus on every call and counts only a granted request; after that, m_focusListener
     * stops recording on loss.
     */
    private boolean isAudioFocusAcquired() {
        // Acquire audio focus on the music stream.
        int result = m_audioManager.requestAudioFocus(m_focusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        return (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED);
    }

    /**
     * Prepares and sends audio buffer through the network.
     *
     * @param aData - audio buffer to send.
     * @param aSize - number of bytes to send.
     */
    private void sendAudio(byte[] aData, int aSize) {
        // With no destination the buffer is dropped, and sequence and timestamp don't advance.
        if (m_cameraAudioDestination == null || aData == null) {
            return;
        }

        // Prepare the audio data buffer and metadata
        byte payload[] = Arrays.copyOfRange(aData, 0, aSize);
        AudioConfiguration audioConfiguration = new AudioConfiguration(m_payloadType, m_synchronizationSource);
        AudioData audioData = new AudioData(payload, m_sequence, m_timestamp);

        // Send audio packet
        MainController.getNetwork().postAudioForCamera(audioData, m_cameraAudioDestination, audioConfiguration);
        // The sequence runs 0-65535, then wraps to 0 and resets the timestamp with it. Otherwise
        // the timestamp advances by the payload size; for one-byte u-law samples this is the 8 kHz
        // sample count, e.g. 1600 per 200 ms buffer.
        m_sequence++;
        if (m_sequence > k_sequenceNumberMax) {
            m_sequence = 0;
            m_timestamp = 0;
        } else {
            m_timestamp += aSize;
        }
    }

    /**
     * Process the error code. Displays alert for error
     *
     * @param aErrorCode - the error code to be handled
     */
    private void processErrorCode(AudioError aErrorCode) {
        // The code is recorded even when no dialog can be shown.
        m_lastErrorCode = aErrorCode;

        if (m_lastErrorCode == AudioError.Success) {
            return;
        }

        if (m_audioActivity == null) {
            return;
        }

        // At most one dialog at a time; the flag is cleared on dismiss or by cleanup.
        if (m_errorMessageVisible == false)
        {

            Activity activity = m_audioActivity.get();
            if (activity == null) {
                return;
            }
            AlertDialog audioErrorAlert = new AlertDialog.Builder(activity).create();
            audioErrorAlert.setTitle(activity.getResources().getString(R.string.AudioError));

            switch (m_lastErrorCode) {
                case GatewayResponse:
                    audioErrorAlert.setMessage(activity.getResources().getString(R.string.AudioGatewayError));
                    break;

                case RecorderInit:
                case RecorderStart:
                case RouteInput:
                case RecorderStop:
                case ManagerFocus:
                    audioErrorAlert.setMessage(activity.getResources().getString(R.string.AudioInputRouteError));
                    break;

                case Unknown:
                default:
                    audioErrorAlert.setMessage(activity.getResources().getString(R.string.AudioUnknownError));
                    break;
            }

            audioErrorAlert.setButton(AlertDialog.BUTTON_NEUTRAL,
                    activity.getResources().getString(R.string.OK),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // Not implemented
                        }
                    });

            audioErrorAlert.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    m_errorMessageVisible = false;
                }
            });

            m_errorMessageVisible = true;
            audioErrorAlert.show();
        }
    }

    /**
     * Converts PCM 16-bit from 44Khz to 8KHz, alternately skipping 5 and 6 samples, and encode to 8-bit ulaw.
     *
     * @param aBufferInSize in bytes, read by AudioRecord at 44KHz.
     * @param aBufferOutSize in bytes, appropriate for converted encoded 8KHz output buffer.
     */
    private void downsampleEncode(int aBufferInSize, int aBufferOutSize) {
        if (aBufferInSize <= 0 || aBufferOutSize <= 0) {
            return;
        }

        int readSample = 0;
        // aBufferOutSize counts output samples, i.e. u-law bytes; each sample writes two PCM bytes
        // and one u-law byte, so m_buffer8kPcm16 must hold twice that.
        for (int i = 0; i < aBufferOutSize; i++) {
            // Downsampled from 44kHz to 8 kHz
            m_buffer8kPcm16[i * k_audioFormatDataSize] = m_buffer44kPcm16[readSample * k_audioFormatDataSize];         // byte LSB
            m_buffer8kPcm16[i * k_audioFormatDataSize + 1] = m_buffer44kPcm16[readSample * k_audioFormatDataSize + 1]; // byte MSB
            // Output sample i reads input sample about 5.5*i (steps 5, 6, 5, 6...), close to
            // 44100/8000 = 5.5125. For 1600 outputs the last input sample read is 8794, within the
            // 8820 of a 17640-byte read.
            readSample += ((i & 1) == 0) ? 5 : 6; // Skipping alternate samples supports the fractional decimation (5.5).

            // Encode to PCMU by table lookup. Input is signed short range, -32768 to 32767.
            short current = (short)((m_buffer8kPcm16[i * k_audioFormatDataSize] & 0xFF) | (m_buffer8kPcm16[i * k_audioFormatDataSize + 1] << 8));

            // Masking turns the signed sample into an index 0-65535; negative samples land in
            // 32768-65535, matching how createPcmuLookupTable casts its index.
            m_buffer8kPcmu[i] = m_pcmuLookupTable[current & 0xffff];
        }
    }

    /**
     * Computes average power of the audio signal.
     *
     * @param aBuffer - audio buffer containing audio data.
     * @param aBufferSize - number of bytes in the audio buffer.
     */
    private void computeLevelMeter(byte[] aBuffer, int aBufferSize) {
        int size = aBufferSize;

        if (size > aBuffer.length) {
            size = aBuffer.length; // Bounds checking
        }

        short currentSample;
        double avePow = 0;
        float peakMax = 0;

        // Reads two little-endian bytes per sample; size stays even because computeDownsampleSize
        // returns whole samples.
        for (int i = 0; i < size;) {
            currentSample = (short)((aBuffer[i++] & 0xff) | (aBuffer[i++] << 8));

            avePow += currentSample * currentSample;

            int absSample = Math.abs(currentSample);
            if (peakMax < absSample) {
                peakMax = absSample;
            }
        }

        avePow /= size / k_audioFormatDataSize; // 2 bytes/sample
        // This is the root mean square. Example: an RMS of 3277 normalizes to 0.1, or -20 dB.
        avePow = Math.sqrt(avePow); // unsigned short range is 0 - 32768; the avePow already squared above

        // Normalize values to 0.0 - 1.0 range
        float fpow = (float)avePow / 32768;
        if (fpow > 1.0) {
            fpow = 1.0f; // Bounds checking
        }

        // A -32768 sample gives a peak of 32768, so the normalized peak can reach exactly 1.0;
        // only the average is clamped.
        peakMax = peakMax / 32768;

        m_levelsNormalized.setAveragePower(fpow);
        m_levelsNormalized.setPeakPower(peakMax);

        // dB scale
        m_levelsDecibel.setAveragePower((float)(20 * Math.log10(fpow)));
        m_levelsDecibel.setPeakPower((float)(20 * Math.log10(peakMax)));
    }

    //Creates a Pulse Code Modulation (.pcm) raw data file, then creates a WAV format file.
    //It writes a 1-channel, 8KHz WAV file, either ulaw encoded or PCM 16-bit.
    private void writeRawPcmFile(boolean writeEncodedToFile) {
        // Fixed file names in the external storage root; each run overwrites them.
        String rawFileName_8kPcm16  = Environment.getExternalStorageDirectory().getPath() + "/raw8k1ch.pcm";
        String rawFileName_8kPcm8 = Environment.getExternalStorageDirectory().getPath() + "/enc8k1ch.pcm";
        String rawFileName = (writeEncodedToFile ? rawFileName_8kPcm8 : rawFileName_8kPcm16);

        FileOutputStream rawFileStream = null;
        try {
            rawFileStream = new FileOutputStream(rawFileName);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }

        // AudioRecord.read() will work with the ByteBuffer.array() method, which returns a byte[].
        // Some AudioRecord.read() variations allow a ByteBuffer with respect to the input parameter.
        int bytesRead_44k;
        int bytesRead_8kPcm16;
        int bytesEncoded = 0;
        int bufferSize_8kPcm8;
        int sumBytesWrite2Off = 0;

        // Reads on the calling thread until m_isRecording is cleared, and also sends each buffer
        // to the camera destination.
        while (m_isRecording == true) {
            bytesRead_44k = m_recorder.read(m_buffer44kPcm16, 0, m_buffer44kPcm16.length);

            if (bytesRead_44k == AudioRecord.ERROR_INVALID_OPERATION
                    || bytesRead_44k == AudioRecord.ERROR_BAD_VALUE) {
                break;
            }

            // Process the buffer up to the number of bytes read
            if (bytesRead_44k > 0) {
                try {
                    // Down-sampled from 44Khz(PCM 16-bit) to 8 Khz(PCM 16-bit)
                    bytesRead_8kPcm16 = computeDownsampleSize(bytesRead_44k);
                    bufferSize_8kPcm8 = bytesRead_8kPcm16 / k_audioFormatDataSize;

                    // Perform effective down sampling to 8KHz, and at the same time encode from PCM 16-bit to ulaw
                    downsampleEncode(bytesRead_44k, bufferSize_8kPcm8);

                    // Parameter size bytesRead_8kPcm16 is the byte count for processing one signal channel.
                    computeLevelMeter(m_buffer8kPcm16, bytesRead_8kPcm16);
                    if ( writeEncodedToFile ) {
                        if(rawFileStream != null)
                            rawFileStream.write(m_buffer8kPcmu, bytesEncoded, bufferSize_8kPcm8);

                        // Test network
                        sendAudio(m_buffer8kPcmu, bufferSize_8kPcm8);
                        sumBytesWrite2Off += bufferSize_8kPcm8;
                        Log.d(k_loggerTag, String.format("write %1$s bytes, total %2$s", bufferSize_8kPcm8, sumBytesWrite2Off));
                    } else {
                        if(rawFileStream != null)
                            rawFileStream.write(m_buffer8kPcm16, bytesEncoded, bytesRead_8kPcm16);

                        // Test network
                        sendAudio(m_buffer8kPcm16, bytesRead_8kPcm16);
                        sumBytesWrite2Off += bytesRead_8kPcm16;
                        Log.d(k_loggerTag, String.format("write %1$s bytes, total %2$s", bytesRead_8kPcm16, sumBytesWrite2Off));
                    }

                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        if(rawFileStream != null) {
            try {
                rawFileStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        writeWavFile(rawFileName, writeEncodedToFile);
    }

    private void writeWavFile(String rawFileName, boolean parmIsEncoded) {
        // Create WAV file details for encoded and non-encoded raw data. This is done progressively to ease the
        // modification of each case...
        int nchannels = 1;
        int bytesSampleNonEncoded = k_audioFormatDataSize;
        int bytesSampleEncoded = 8 / 8;
        int samplesPerSecondNonEncoded = k_audioFormatFrequencyOut;
        int samplesPerSecondEncoded = k_audioFormatFrequencyOut;
        int bitsPerSampleNonEncoded = bytesSampleNonEncoded * 8;
        int bitsPerSampleEncoded = bytesSampleEncoded * 8;
        int bitsPerSecondNonEncoded = bitsPerSampleNonEncoded * samplesPerSecondNonEncoded;
        int bytesPerSecondNonEncoded = bitsPerSecondNonEncoded / 8;
        int bytesPerSecondEncoded = (8 * bytesSampleEncoded * samplesPerSecondEncoded) / 8;
        int blockAlignNonEncoded = (bitsPerSampleNonEncoded * nchannels) / 8;
        int blockAlignEncoded = nchannels * bytesSampleEncoded;

        // Format tag 1 = PCM encoding.  7 = ulaw encoding
        int wFormatTagEncoded = 7;
        int wFormatTagNonEncoded = 1;


        File f = new File(rawFileName);
        Log.d(k_loggerTag, String.format("PCM length %1$s bytes", f.length()));

        // An empty or missing raw file produces no WAV.
        if ( f.length() == 0 )
            return;

        FileInputStream fileInputStream;
        byte[] byteData;
        try {
            fileInputStream = new FileInputStream(f);
            byteData = new byte[(int) f.length()];
            if( fileInputStream.read(byteData, 0, byteData.length) != byteData.length ) {
                return;
            }

            // Delete the raw file, since WAV format file will be created now
            if( f.delete() == false ) {
                return;
            }
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }

        int totalAudioLen = byteData.length;
        int totalDataLen;
        if ( parmIsEncoded ) {
            // 50 and 36 are the header bytes after "RIFF" and its size field: 58- and 44-byte
            // headers minus 8. The u-law header adds a 2-byte extra-format size and a 12-byte fact
            // chunk.
            totalDataLen = totalAudioLen * bitsPerSampleEncoded / 8 + 50;
        } else {
            totalDataLen = totalAudioLen * bitsPerSampleNonEncoded / 8 + 36;
        }
        int subchunk1Size = 16;
        String rawFileStr;

        if ( parmIsEncoded ) {  // ulaw 8KHz encoding
            // 18 covers the 16 standard fmt bytes plus the 2-byte extra-format size written below.
            subchunk1Size = 16 + 2;
            rawFileStr = Environment.getExternalStorageDirectory().getPath() + "/enc8k1ch.wav";
        } else {  // PCM 16 bit 8 KHz 1 channel
            rawFileStr = Environment.getExternalStorageDirectory().getPath() + "/raw8k1ch.wav";
        }

        FileOutputStream fos;
        BufferedOutputStream bufferFos;
        DataOutputStream wavFileDOS;

        // Write a WAV File, either for encoded or non-encoded PCM audio
        try {
            fos = new FileOutputStream(rawFileStr);
            bufferFos = new BufferedOutputStream(fos);
            wavFileDOS = new DataOutputStream(bufferFos);

            byte b[];
            wavFileDOS.writeBytes("RIFF");
            b = convertI2BArray(totalDataLen);
            wavFileDOS.write(b, 0, 4);

            wavFileDOS.writeBytes("WAVE");
            wavFileDOS.writeBytes("fmt ");
            b = convertI2BArray(subchunk1Size);
            wavFileDOS.write(b, 0, 4);

            // WAVE format details.
            b = convertS2BArray((short) (parmIsEncoded ? wFormatTagEncoded : wFormatTagNonEncoded));
            wavFileDOS.write(b, 0, 2);
            b = convertS2BArray((short) nchannels);
            wavFileDOS.write(b, 0, 2);
            b = convertI2BArray(samplesPerSecondEncoded);
            wavFileDOS.write(b, 0, 4);
            b = convertI2BArray(parmIsEncoded ? bytesPerSecondEncoded : bytesPerSecondNonEncoded);
            wavFileDOS.write(b, 0, 4);
            b = convertS2BArray((short) (parmIsEncoded ? blockAlignEncoded : blockAlignNonEncoded));
            wavFileDOS.write(b, 0, 2);
            b = convertS2BArray((short) (parmIsEncoded ? bitsPerSampleEncoded : bitsPerSampleNonEncoded));
            wavFileDOS.write(b, 0, 2);

            if ( parmIsEncoded )
            {
                // Extra format size of 0, followed by the fact chunk
                b = convertS2BArray((short) 0);
                wavFileDOS.write(b, 0, 2);
                wavFileDOS.writeBytes("fact");
                b = convertI2BArray(4);
                wavFileDOS.write(b, 0, 4);
                // With one byte per u-law sample, the fact sample count equals the data byte
                // count.
                b = convertI2BArray(totalAudioLen);
                wavFileDOS.write(b, 0, 4);
            }

            wavFileDOS.writeBytes("data");
            b = convertI2BArray(totalAudioLen);
            wavFileDOS.write(b, 0, 4);

            // Dump the audio raw data.
            wavFileDOS.write(byteData);

            wavFileDOS.flush();
            wavFileDOS.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Computes buffer size for down-sampled buffers.
     */
    private static int computeDownsampleSize(int aNonDownsampledSize) {

        // Takes and returns byte counts of 16-bit samples; the result is rounded up to whole
        // samples, so it is always even. Zero or negative input gives 0.
        if (aNonDownsampledSize <= 0) {
            return 0;
        }

        // A rational number of (8000/44100) is implemented by computing the following resample length floating point.
        int samples8k = (int)(Math.ceil( aNonDownsampledSize / (double)k_audioFormatDataSize * k_audioFormatFrequencyOut / k_audioFormatFrequencyIn));
        int downsampleBufferSize = samples8k * k_audioFormatDataSize;

        return downsampleBufferSize;
    }


    /**
     * Little-endian, as WAV requires; DataOutputStream.writeInt would write big-endian. Example:
     * 16 gives 10 00 00 00.
     */
    private static byte[] convertI2BArray(int arg) {
        return new byte[] { (byte)(arg & 0xff),

                (byte)((arg >> 8) & 0xff),

                (byte)((arg >> 16) & 0xff),

                (byte)((arg >> 24) & 0xff) };

    }

    private static byte[] convertS2BArray(short arg) {
        // Little-endian 16-bit; the shift widens to int, and the mask keeps only the high byte.
        return new byte[] { (byte)(arg & 0xff),

                (byte)((arg >>> 8) & 0xff )};
    }

    /**
     * Returns the first segment whose end is at least val, or 8 when val exceeds all eight ends.
     */
    private static short search(short val) {
        short i;

        for ( i = 0; i < 8; i++ )
            if (val <= k_segment_uend[i])
                return(i);
        return (8);
    }

    // Input is 16-bit linear PCM; the 14-bit magnitude is clipped to 8159.
    private static byte linear2ulaw(short parPCM) {
        short pcmVal;
        short mask;
        short seg;
        byte uval;

        // The sign goes into the mask: XOR with 0xFF sets the top bit for non-negative input, 0x7F
        // leaves it clear for negative. Example: 0 becomes 33 after the bias, falls in segment 0
        // and encodes as 0xFF.
        pcmVal = (short)(parPCM >> 2); // Convert to 14bit as per G.711
        if (pcmVal < 0) {
            // -32768 shifted right by 2 is -8192, so the negation always fits in a short.
            pcmVal = (short)-pcmVal;
            mask = 0x7F;
        } else {
            mask = 0xFF;
        }
        if ( pcmVal > k_ulaw_clip )
            pcmVal = k_ulaw_clip;
        pcmVal += k_ulaw_bias;

        // Convert the scaled magnitude to segment number.
        seg = search(pcmVal);
        // After clipping to 8159 and adding the bias of 33, the largest magnitude is 8192, above
        // the last segment end 0x1FFF, so full-scale input takes this branch.
        if (seg >= 8)
            return ((byte)((0x7F) ^ mask));
        else {
            uval = (byte)( ((seg << 4) | ((pcmVal >> (seg + 1)) & 0xF)) ^ mask );
            return (uval);
        }
    }

    /**
     * The table is static but refilled by every constructor; each entry is the u-law code of its
     * index read as a signed short.
     */
    private void createPcmuLookupTable() {
        for (int i = 0; i < m_pcmuLookupTable.length; i++) {
            m_pcmuLookupTable[i] = linear2ulaw((short)i);
        }
    }

    /**
     * Resets the level meter.
     */
    private void resetLevels() {
        m_levelsNormalized.setAveragePower(0.0f);
        m_levelsNormalized.setPeakPower(0.0f);
        m_levelsDecibel.setAveragePower(k_meterTableMinDB);
        m_levelsDecibel.setPeakPower(k_meterTableMinDB);
    }

    /**
     * Call this method to get supported levels. Default levels are 0 to 1.
     *
     * @param aUseDecibelScale. If true, use decibel scale.
     * @return the current level.
     */
    public LevelMeterState getLevels(boolean aUseDecibelScale) {
        // Returns the live objects that the recording thread overwrites, not snapshots.
        if (aUseDecibelScale == true) {
            return m_levelsDecibel;
        } else {
            return m_levelsNormalized;
        }
    }

    // Call this method to set camera audio destination
    public void setCameraAudioDestination(Camera aCamera) {
        m_cameraAudioDestination = aCamera;
    }

    /**
     * Call this method to set the time interval for reporting audio levels. The interval is in seconds.
     * @param aInterval the interval in seconds.
     */
    public void setLevelInterval(double aInterval) {
        // m_levelHandler is null only after finalize, and then the value is just stored. An equal
        // interval leaves the pending update in place.
        if( m_levelHandler != null ){
            if( m_levelInterval == aInterval )
                return;

            // Change handler
            m_levelHandler.removeCallbacksAndMessages(null);
            // A new interval drops the pending update and, if a callback is set, schedules the
            // next one after the new interval.
            m_levelInterval = aInterval;
            if( m_levelCallback != null )
                m_levelHandler.postDelayed(m_levelHandlerEvent, (long)(m_levelInterval * 1000.0));
        }
        else {
            m_levelInterval = aInterval;
        }
    }

    /**
     * Call this method to set the listener that receives level meter updates.
     * @param aCallback the level meter listener.
     */
    public void setLevelCallback(LevelMeterListener aCallback) {
        m_levelCallback = aCallback;
    }

    // Required for audio input
    public void setAudioActivity(WeakReference<Activity> aActivity) {
        m_audioActivity = aActivity;
    }

    public boolean isRecording()
    {
        return m_isRecording;
    }

}
