/*
 * Records mono 16-bit audio from the microphone at 44100 Hz into a temporary WAV file and feeds
 * each chunk's level to the vumeter. start() writes a header with a data length of 0, starts the
 * microphone and then runs run() on a new thread. WavReader.updateHeader fixes the header whenever
 * the file is closed, whether on stop, on reaching the byte limit or on destroy. Other threads act
 * only through flags, which run() checks in a synchronized block after each chunk.
 */
package com.ixrania.audiodsp;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;

import com.ixrania.audiodsp.views.EventMessage;
import com.ixrania.audiodsp.views.RecordButton;
import com.ixrania.audiodsp.views.VumeterView;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

final public class Recorder implements Runnable {  
    private static final int RECORDRATE = 44100;
    /**
     * Static, so getRecordFile returns the path set by the last constructed recorder.
     */
    private static File mRecordFile = null;
    private int mRecordRate;

    private VumeterView mVumeterView;
    private RecordButton mRecordView; // bouton record

    /**
     * Raw bytes from AudioRecord; mRecordShortBuff holds the same chunk as 16-bit samples for the
     * amplitude detector.
     */
    private byte[] mRecordByteBuff; // buffer recevant les samples
    private short[] mRecordShortBuff;
    private int mRecordChunkSizeInShorts;

    private BufferedOutputStream mRecordOstream = null;
    private Handler mHandler;
    AudioRecord mAudioRecord = null;
    private AmplitudeDetector mAmplitude ;

    private boolean mRecording = false;

    private boolean mWasRecording = false;
    private boolean mToDestroy = false;
    private boolean mStopRequest = false;

    private long mBytesCount = 0;
    /**
     * Byte limit for the recording, checked after each chunk.
     */
    private long mAvailableBytesCount;

    Recorder(Handler handler, RecordButton recordview, VumeterView vuview) {
        mRecordRate = RECORDRATE;
        mHandler = handler;
        mAmplitude = new AmplitudeDetector(false,mRecordRate);
        mVumeterView = vuview;
        mRecordView = recordview;
        // Twice the platform minimum, in bytes, is passed as the recording buffer size.
        int minBufferSize = 2*AudioRecord.getMinBufferSize(RECORDRATE,
                                                           AudioFormat.CHANNEL_IN_MONO,
                                                           AudioFormat.ENCODING_PCM_16BIT);
        mAudioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC,
                                       mRecordRate,
                                       AudioFormat.CHANNEL_IN_MONO,
                                       AudioFormat.ENCODING_PCM_16BIT,
                                       minBufferSize);
        // Each read asks for 1024 samples, which is 2048 bytes.
        mRecordChunkSizeInShorts = 1024;
        mRecordByteBuff = new byte[mRecordChunkSizeInShorts*2];
        mRecordShortBuff = new short[mRecordChunkSizeInShorts];
        mRecordFile = new File(AudioDspActivity.mTempDirectory + "/" + AudioFile.RECORDNAME); //TODO : paramètrer le nom d'origine
        mAvailableBytesCount = AudioDspActivity.getDataAvailableMemory();
    }

    public static File 
    getRecordFile() {
        return mRecordFile;
    }

    public void 
    start(boolean enableButton) throws IOException{
        if (mRecordOstream!=null) {
            mRecordOstream.close();
            mRecordOstream = null;
        }
        if (mRecordFile.exists()) mRecordFile.delete();
        mRecordOstream = new BufferedOutputStream(new FileOutputStream(mRecordFile), 8192);
        mRecordOstream.write(WavReader.createHeader(mRecordRate, 0, 1));
        // Set before the thread starts so the loop runs. The microphone is started before the
        // thread reads it.
        mRecording = true;
        mBytesCount = 0;
        mAudioRecord.startRecording();
        new Thread(this).start();
        mRecordView.start(enableButton);
    }

    public boolean 
    isRecording() {
        return mRecording;
    }

    public void 
    stop() {
        mStopRequest = true;
        mRecordView.stop();
    }

    public void 
    onResume() { // callback d'onResume
        if (mWasRecording) {
            mRecordView.start(false);
            mRecording = true;
            new Thread(this).start();
            mWasRecording = false;
        }
    }

    public void 
    onPause() { // callback d'onPause
        mWasRecording = mRecording;
        mRecording = false;
        mRecordView.stop();
    }

    public void 
    destroyRequest() {
        mToDestroy = true;
    }

    public void 
    destroy() throws IOException {
        mRecording = false;
        if (mRecordOstream!=null) {
            mRecordOstream.close();  
            WavReader.updateHeader(mRecordFile);
            mRecordOstream = null;
        }
        mAudioRecord.release();
        mAudioRecord = null;
    }

    public void run() {     
        boolean outMem;
        int rawSample;
        int index = 0;
        int i;
        while (mRecording) {
            // Only the bytes read are written and counted; the vumeter reads the whole buffer.
            int read = Math.max(mAudioRecord.read(mRecordByteBuff,0,mRecordChunkSizeInShorts*2), 0);
            // Builds little-endian pairs: bytes 0x34 then 0x12 give 0x1234, and masking the low
            // byte keeps its sign from spreading into the high bits.
            for (i=0; i < mRecordChunkSizeInShorts; i++) {
                rawSample = (short)(mRecordByteBuff[index++] &0xff); // valeur positive
                rawSample |= ((short)(mRecordByteBuff[index++] << 8)& 0xff00); // MSB seul
                mRecordShortBuff[i] = (short)rawSample;
            }
            index = 0;
            mVumeterView.update(mAmplitude.getA(mRecordShortBuff));
            try {
                mRecordOstream.write(mRecordByteBuff, 0, read);
            } catch (IOException e) {
                e.printStackTrace();
                // A failed write, as on a full disk, stops the recording as out of memory.
                mBytesCount = mAvailableBytesCount;
            }
            finally {
                synchronized (this) {
                    // With any bytes read added after a failed write, the count passes the limit
                    // and the recording ends as out of memory.
                    mBytesCount += read;
                    outMem = (mBytesCount > mAvailableBytesCount); 	
                    if (mToDestroy) {
                        try {
                            destroy();
                            mHandler.sendEmptyMessage(EventMessage.EventEnum.ONRECORDERDESTROYED.ordinal());
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    else if (mStopRequest || outMem) {              	
                        mRecording = false;
                        mAudioRecord.stop();
                        try {
                            mRecordOstream.close();
                            WavReader.updateHeader(mRecordFile);
                            if (outMem)
                                mHandler.sendEmptyMessage(EventMessage.EventEnum.ONRECORDEROUTMEMORY.ordinal());           			
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        finally {
                            mStopRequest = false;
                        }
                    }
               }                	
            }
        }
    }
}
