/*
 * Plays a WAV or MP3 file through a filter into a mono 16-bit AudioTrack, and can also copy the
 * filtered output to a temporary WAV file. The constructor opens the reader, sizes and creates the
 * track, arms a marker at frame 1 and opens the output file. If it fails, it writes an error code
 * into status[0] and returns early. start() runs run() on a new thread, which reads source chunks,
 * filters them, writes each result to the track and to the file, and checks for end of source.
 * Other threads steer that loop only through flags, which run() reads in its synchronized finally
 * block after each chunk.
 */
package com.ixrania.audiodsp;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Handler;

import com.ixrania.audiodsp.views.EventMessage;
import com.ixrania.audiodsp.views.PlayButton;
import com.ixrania.audiodsp.views.VumeterView;
import com.ixrania.mp3decoder.BitstreamException;
import com.ixrania.mp3decoder.DecoderException;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

final public class Player implements Runnable {
    /**
     * Target track buffer length for each source type, in milliseconds; the constructor multiplies
     * it by the sample rate.
     */
    static final int DCTLATENCE = 2000; //in ms
    static final int MP3LATENCE = 3000; //in ms
    static final int MAXRATE = 44100;     

    /**
     * Static, so getPlayFile returns the file of the last player whose constructor got past the
     * reader checks.
     */
    private static File mPlayFile = null;

    private Handler mHandler;
    
    private VumeterView mVumeterView;
    private PlayButton mPlayView; // bouton lecture

    private SoundReader mSoundReader = null;
    private int mTrackSize;
    private AudioTrack mAudioTrack = null;    

    private MetaFilter mFilter;
    /**
     * Source buffer filled by the reader; mAvailableSourceSize counts how many of its samples the
     * filter has not yet consumed.
     */
    private float[] mSample;
    /**
     * Running total of frames accepted by AudioTrack.write, used as the notification marker for
     * the end of playback.
     */
    private int mFrameCount = 0;
    private int mAvailableSourceSize = 0;
    private int mFrameCountAtEndStream;
    private int mHeadPosAtPause;

    /**
     * Saving is on from the start only when PROVERSION is set, and run() switches it off for good
     * once the byte limit is passed.
     */
    private boolean mSaveEnable = AudioDspActivity.PROVERSION;
    private boolean mSamplingEnable = false;
    private AmplitudeDetector mAmplitude;

    private boolean mStreamClosed = true;
    private BufferedOutputStream mPlayOstream = null;
    /**
     * Holds one filtered chunk of DCTSIZE 16-bit samples at two bytes each.
     */
    private byte[] mByteBuff = new byte[MetaFilter.DCTSIZE*2]; // mByteBuff est en bytes

    private boolean mLoop = true;
    private boolean mPlaying = false;
    /**
     * Set by the marker-1 callback once the first frame has actually been played.
     */
    private boolean mPlayingSound = false;
    
    private boolean mWasPlaying = false;
    private boolean mWaiting = false;
    private boolean mToDestroy = false;
    private boolean mPauseRequest = false;
    private boolean mIsPaused = false;
    private boolean mEndRequest = false;

    private long mBytesCount = 0;
    private long mAvailableBytesCount;

    private int mRate;

    Player(File file, Handler handler, MetaFilter filter, PlayButton playview, VumeterView vuview, String[] status) {
        mFilter = filter;
        mFilter.reInit();
        mVumeterView = vuview;
        mPlayView = playview;
        mHandler = handler;
        // ********************************    
        // creation de mSoundReader
        // ********************************
        try {
            if (mSoundReader!=null) 
            {
                mSoundReader.close();
                mSoundReader = null;
            }            
            initSoundReader(file);
        }
        catch (BitstreamException e){
            status[0] = EventMessage.soundReaderError;
            return;
        }
        catch (IOException e){
            status[0] = EventMessage.soundReaderError;
            return;
        }
        // initSoundReader leaves the reader null for a null file or for an extension other than
        // wav or mp3.
        if (mSoundReader == null) {
            status[0] = EventMessage.soundReaderError;
            return;
        }
        mAvailableSourceSize = 0;
        // *********************************************************
        // creation de mAudioTrack et de mPlayFile(0 bytes length)
        // *********************************************************
        mRate = mSoundReader.getRate();
        // MP3 input must be stereo; a WAV reader reports its own error code, which is copied into
        // status[0].
        if ((mSoundReader.getChannels() != 2) && (mSoundReader instanceof MP3Reader)) {
            status[0] = EventMessage.mp3StereoError;
            return;              
        }
        else if ((mSoundReader instanceof WavReader) && (! mSoundReader.getError().equals(SoundReader.NOERROR))) {
            status[0] = mSoundReader.getError();
            return;
        }
        int minSize = 2*AudioTrack.getMinBufferSize(mRate,AudioFormat.CHANNEL_CONFIGURATION_MONO,AudioFormat.ENCODING_PCM_16BIT);
        // Example: a 44100 Hz MP3 gives 44100*3000/1000 = 132300 and a WAV gives 88200; the result
        // is then raised to at least minSize and to at least 1024.
        if (mSoundReader instanceof MP3Reader) mTrackSize = (mRate*MP3LATENCE)/1000;
        else mTrackSize = (mRate*DCTLATENCE)/1000; 
        if (mTrackSize < minSize) mTrackSize = minSize;
        if (mTrackSize < 1024) mTrackSize = 1024;

        // Fixed source buffer of 92160 floats, reused for every readChunk call.
        mSample = new float[90*1024];
        mAudioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, // STREAM_MUSIC
                                     mRate,
                                     AudioFormat.CHANNEL_CONFIGURATION_MONO,
                                     AudioFormat.ENCODING_PCM_16BIT,
                                     mTrackSize,
                                     AudioTrack.MODE_STREAM);       
        mAudioTrack.setPlaybackPositionUpdateListener(

            new AudioTrack.OnPlaybackPositionUpdateListener() {		
                public void onMarkerReached(AudioTrack track) 
                {
                    if (!mPlaying) return;
                    int m = track.getNotificationMarkerPosition();
                    // Marker 1 fires when the first frame plays. If endProcessing requested the
                    // end before that, it could not arm the end marker, so the end marker is armed
                    // here instead.
                    if (m == 1) {           	
                        mPlayingSound = true;
                        if (mEndRequest) track.setNotificationMarkerPosition(mFrameCountAtEndStream);
                        mAmplitude.start();
                        mHandler.sendEmptyMessage(EventMessage.EventEnum.ONBEGINSOUND.ordinal());
                    }
                    else
                        mHandler.sendEmptyMessage(EventMessage.EventEnum.ONENDPLAYING.ordinal());
                }

                public void onPeriodicNotification(AudioTrack track) { /* this is empty */ }
            }
        ,null);
        mAudioTrack.setNotificationMarkerPosition(1);
        mPlayFile = new File(AudioDspActivity.mTempDirectory + "/" + AudioFile.PLAYNAME);
        if (mPlayFile.exists()) mPlayFile.delete(); 
        try {
            // If the stream cannot be opened, the error is only printed; mStreamClosed then stays
            // true, so run() never writes to the file.
            initOutputStream();
        } catch (IOException e) {
            e.printStackTrace();
        }
        mFilter.setRate(mRate);

        mAmplitude = new AmplitudeDetector(true,mRate);

        // Byte limit for the saved output; run() compares mBytesCount against it after each chunk.
        mAvailableBytesCount = AudioDspActivity.getDataAvailableMemory();
    }

    public boolean 
    isPlaying() {
        return mPlaying;
    }

    public boolean 
    isPaused() {
        return mIsPaused;
    }

    public int 
    getHeadPositionAtPause() {
        return mHeadPosAtPause;
    }

    public void 
    enableSampling() {
        mSamplingEnable = true;
    }

    public void 
    setLoop(boolean b) {
        mLoop = b;
    }

    public static File 
    getPlayFile() {
        return mPlayFile;
    }

    private void 
    initOutputStream() throws IOException {
        // Closing any previous stream first lets each looped pass start a fresh file.
        if (mPlayOstream != null) {
            mPlayOstream.close();
            mPlayOstream = null;
        }
        if (mPlayFile.exists()) mPlayFile.delete();
        mPlayOstream = new BufferedOutputStream(new FileOutputStream(mPlayFile), 8192);
        mStreamClosed = false;
        mBytesCount = 0;
        // The header is written with a data length of 0. The file is recreated for each looped
        // pass when saving, and its byte count starts again.
        mPlayOstream.write(WavReader.createHeader(mRate,0,1));
    }

    private boolean 
    initSoundReader(File f) throws BitstreamException,IOException {
        if (f != null ) {
            String name = f.getName();
            // The extension is the text after the last dot, compared case-insensitively; for a
            // name with no dot, the whole name is compared.
            String ext = name.substring(name.lastIndexOf(".")+1) ;
            if (ext.equalsIgnoreCase("wav")) {
                mSoundReader = new WavReader(f);
                return true ;
            }
            else if (ext.equalsIgnoreCase("mp3")) {
                mSoundReader = new MP3Reader(f);                    
                return true ;
            }
        }
        return false;
    }

    public void 
    start(boolean enableButton) throws IOException {
        mPlaying = true;
        mIsPaused = false;
        new Thread(this).start();
        mAudioTrack.play();
        if (enableButton) mPlayView.start();
    }

    public void 
    pause() { 
        mPauseRequest = true;
        mPlayView.stop(); // ici on passe tout de suite en play
        mVumeterView.reset();
    }

    public void 
    onResume() { // callback d'onResume
        if (mWasPlaying) {
            mPlaying = true;
            mIsPaused = false;
            new Thread(this).start();
            mAudioTrack.play();
            mWasPlaying = false;            	
        }
    }

    /**
     * Subtracts one from the track's head position; returns -1 once the track has been released.
     */
    public int getHeadPosition() {
	if(mAudioTrack!=null) return mAudioTrack.getPlaybackHeadPosition() - 1;
	else return -1;
    }
    
    public void 
    onPause() { // callback d'onPause
        mWasPlaying = mPlaying;
        if (mWasPlaying) mPauseRequest = true;
    }

    public void 
    destroyRequest() {
        mToDestroy = true;
    }
   
    public void 
    destroy() throws BitstreamException, IOException {
        mPlaying = false;
        if (mPlayOstream!=null) {
            mPlayOstream.close();
            mStreamClosed = true;
            mPlayOstream = null;
        }
        if (mSoundReader!=null) {
            mSoundReader.close();
            mSoundReader = null;
        }
        if (mAudioTrack!=null) {
            mAudioTrack.release();   
            mAudioTrack = null;
        }
    }

    private void 
    endProcessing() throws BitstreamException, IOException {
        boolean end = false;
        if (mWaiting) {
            if (mFilter.waitPhaseIsEnd()) {
                mWaiting = false;
                end = true;
            }
        } else {
            if (mSoundReader.isEnd()) {
                if (mFilter.startWaitPhase()) end = true;
                else mWaiting = true;
            }
        }
        if (end) {
            if (!mStreamClosed && (mSaveEnable || mSamplingEnable)) {
                mPlayOstream.close();
                mStreamClosed = true;
                mSamplingEnable = false;
            }
            if (mLoop) {
                if (mSaveEnable) initOutputStream();
                mSoundReader.reStart();
            }
            else
            {
                // Stops further end checks. If sound has not started yet, the marker-1 callback
                // arms the end marker from mFrameCountAtEndStream, so that is set first.
                mFrameCountAtEndStream = mFrameCount;
                mEndRequest = true;
                // When sound is already playing, the end marker is set here to the total frames
                // written, so ONENDPLAYING fires after they have all played.
                if (mPlayingSound)
                    mAudioTrack.setNotificationMarkerPosition(mFrameCount);
            }
        }
    }

    private 
    void writeChunk() throws IOException {
        short[] dest = mFilter.getDest();
        int NSize = MetaFilter.DCTSIZE;
        int index = 0;
        short val;
        for (int i=0; i< NSize; i++)
        {
            val = dest[i];
            mByteBuff[index++] = (byte)(val & 0xff);
            mByteBuff[index++] = (byte)((val >> 8) & 0xff);
        }
        mPlayOstream.write(mByteBuff, 0, MetaFilter.DCTSIZE*2);
    }

    public void
    run() {
        boolean outMem;
        // *************
        // traitement
        // *************
        while (mPlaying) {
            try {
                // lit la source jusqu'à pouvoir filtrer un chunk, puis le joue
                while (true) {
                    // Keeps reading until the buffered sample count exceeds what the filter needs
                    // by at least two, adding each readChunk return to the count.
                    if (mAvailableSourceSize < mFilter.getNeededSourceSize() + 2 ) { // lire tant que la source disponible est insuffisante
                        mAvailableSourceSize += mSoundReader.readChunk(mSample);
                    }
                    else {
                        mFilter.filter(mSample);
                        mAvailableSourceSize -= mFilter.getNeededSourceSize();
                        // In stream mode, AudioTrack.write blocks until the chunk fits, which
                        // paces this loop to playback; its return value, the count written, is
                        // added to mFrameCount.
                        mFrameCount += mAudioTrack.write(mFilter.getDest(), 0, MetaFilter.DCTSIZE);
                        mVumeterView.update(mAmplitude.getA(mFilter.getDest()));
                        if (!mEndRequest) endProcessing();
                        if (!mStreamClosed && (mSaveEnable || mSamplingEnable)) {
                            writeChunk();
                            mBytesCount += MetaFilter.DCTSIZE*2;
                        }
                        break;
                    }
                }
            }
            catch (IOException e) {
                e.printStackTrace();
            }
            catch (BitstreamException e){
                e.printStackTrace();
            }
            catch (DecoderException e){
                e.printStackTrace();
            }
            finally {
                synchronized (this) {
                    // Once the saved byte count passes the limit, the file is closed and
                    // mSaveEnable is cleared, so looping never reopens it for this player.
                    outMem = (mBytesCount > mAvailableBytesCount); 
                    if (outMem && !mStreamClosed) {
                        try {
                            mPlayOstream.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        finally {
                            mStreamClosed = true;
                        }
                        mSaveEnable = false;
                    }
                    // A destroy request takes priority over pausing and ends the loop through
                    // destroy().
                    if (mToDestroy) { 
                        try {
                            destroy();
                            mHandler.sendEmptyMessage(EventMessage.EventEnum.ONPLAYERDESTROYED.ordinal());
                        } catch (IOException e) {
                            e.printStackTrace();
                        } catch (BitstreamException e) {
                            e.printStackTrace();
                        }
                    }
                    else if (mPauseRequest || (outMem && mSamplingEnable)) {
                        mPlaying = false;
                        mIsPaused = true;
                        mHeadPosAtPause = mAudioTrack.getPlaybackHeadPosition()-1;
                        mAudioTrack.pause();
                        mPauseRequest = false;
                        if (outMem) {
                            mSamplingEnable = false;
                            mHandler.sendEmptyMessage(EventMessage.EventEnum.ONPLAYEROUTMEMORY.ordinal()); 
                        }
                    }
                }
            }
        }
    }
}
