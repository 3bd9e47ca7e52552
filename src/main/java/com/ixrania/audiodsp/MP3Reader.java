package com.ixrania.audiodsp;

import com.ixrania.mp3decoder.BitstreamException;
import com.ixrania.mp3decoder.DecoderException;
import com.ixrania.mp3decoder.Reader;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

class MP3Reader extends SoundReader {
	
	private Reader mReader;
	private float[] mBuffer;//buffer de travail pour convertir un buffer short en buffer float
	
	MP3Reader(File f) throws FileNotFoundException{
		super(f);
		// Holds one stereo MP3 frame: 1152 samples per channel, interleaved.
		mBuffer = new float[mChunkSize];
		mReader = new Reader(mInStream);	
	}

	@Override
	int getRate() {
		return mReader.getRate();
	}
	@Override
	int getChannels() {
		return mReader.getChannels();
	}
	@Override
	void reStart() throws IOException , BitstreamException {
		super.reStart();
		mReader.reInit(mInStream);
	}
	@Override
	void close() throws IOException , BitstreamException {
		super.close();
		mReader.close();
	}
	
	@Override 
	int readChunk(float [] buffer) throws BitstreamException, DecoderException, IOException	{
		
		// lit une trame MP3 stereo et stocke 1152 echantillons mono (canal gauche)
		int size = mChunkSize; 
		int r = mDestPtr;
		boolean frameRead = mReading;
		if( mReading ){
			frameRead = mReader.readFrame();
			size = mReader.getLength();
		}
		// At end of stream, and at each call after it, closes both readers, stops reading and stores
		// one block of silence.
		if(!frameRead ){		
			mInStream.close();
			mReader.close();
			mReading = false;	
			
			for(int i = 0 ; i < mChunkSize ;i++){
				mBuffer[i] = 0f;
			}
			getLeftChannel( mBuffer,size );
			r = circularStore(buffer,mDestPtr,1152,mBuffer);
		}
		else if( size < mChunkSize){
			short[] sBuffer = mReader.getBuffer();
			int i = 0;
			int l = mChunkSize - size;
			while (i<size) {
				mBuffer[i] = sBuffer[i];
				i++;
			}
			while (i<size + l) {
				mBuffer[i++] = 0f;
			}
			size = mChunkSize;
			getLeftChannel(mBuffer,size);
			size = size >> 1;
			r = circularStore(buffer,mDestPtr,size,mBuffer);
		}
		else {
			// convertit le MP3 stereo en un PCM mono (float)
			getLeftChannel( mReader.getBuffer(),size);
			size = size >> 1;
			r = circularStore(buffer,mDestPtr,size,mBuffer);
		}
		mDestPtr = r;
		
		// Always returns 1152, even for the silent or padded block.
		return 1152;
	}
	
	/**
	 * Works in place when f is mBuffer, because write index k never passes read index j. Size must
	 * be even and at most 2304.
	 */
	private void getLeftChannel(float[] f,int size){			
		int j = 0,k = 0;
		while (j < size) { 
			mBuffer[k++] = f[j];
			j += 2;
		}
	}
	private void getLeftChannel(short[] s,int size){			
		int j = 0,k = 0;
		while (j < size) { 
			mBuffer[k++] = s[j];     // garde seulement le canal gauche
			j += 2;		     
		}
	}
}
