package com.ixrania.audiodsp;

import com.ixrania.mp3decoder.BitstreamException;
import com.ixrania.mp3decoder.DecoderException;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * base class for audio stream reading ; 
 * mInStream is open in class constructor
 */
class SoundReader {
	
	static String NOERROR = "No error";
	/**
	 * Static; a WavReader sets it back to NOERROR before it reads its header, so it tells of the
	 * last WAV file opened.
	 */
	protected static String mError = NOERROR;
	protected int mDestPtr = 0;
	protected int mRate = 44100;
	protected final int mChunkSize = 2304;
	protected InputStream mInStream = null;
	protected boolean mReading = true;
	protected boolean mLoop;
	protected File mFile;
	
	SoundReader(File inputFile) throws FileNotFoundException{
		mFile = inputFile;
		mInStream = new FileInputStream(inputFile);
		// Reads go through an 8192-byte buffer.
		mInStream = new BufferedInputStream(mInStream,8192);
	}
		
	boolean isEnd(){return !mReading;}
	String getError(){return mError;}
	int getRate(){return 0;}
	int getChannels(){return 0;}
	
	int readChunk(float[] res) 
			throws BitstreamException, DecoderException, IOException{
		return 0;
	}
	
	/**
	 * Reopens the file from its first byte and resumes reading; subclasses skip any header
	 * afterwards.
	 */
	void reStart() throws IOException, BitstreamException{
		mInStream.close();
		mInStream = new FileInputStream(mFile);
		mInStream = new BufferedInputStream(mInStream,8192);
		mReading=true;
	}
	void close() throws IOException, BitstreamException{
		if (mInStream != null)
			mInStream.close();
	}

	
	/**
	 * store size float of arrSource in arrFloat, beginning at position "ptr"
	 * and wrapping to the start of arrFloat when its end is reached;
	 * return the new "ptr" position
	 */
	protected int circularStore(float[] arrFloat, int ptr, int size, float[] arrSource){
		
		// Example: length 10, ptr 8, size 5 gives size1 2 and endSize 3, and returns 3. Data
		// ending exactly at the array end returns arrFloat.length, and the next call then writes
		// from index 0.
		int size1 = size, endSize = 0;
		if (arrFloat.length - ptr < size) {
			size1 = arrFloat.length - ptr;
			endSize = size - size1;
		}
		System.arraycopy(arrSource,0,arrFloat,ptr,size1);
		ptr+=size1;
		if (endSize!=0){
			System.arraycopy(arrSource,size1,arrFloat,0,endSize);
			ptr=endSize;
		}
		return ptr;
	}
}
