/*
 * Reads 16-bit PCM WAV files chunk by chunk into a float ring buffer, and provides static helpers
 * that build, patch, trim, copy and measure WAV files. The constructor opens the stream in the
 * base class and parses the 44-byte header, which sets mRate and mChannels. readChunk then turns
 * each chunk into floats, keeping only the first channel of stereo data, and appends them at
 * mDestPtr through circularStore. Once the stream has ended it keeps delivering silence. reStart
 * reopens the file and skips the header again, so the next readChunk starts at the first sample.
 */
package com.ixrania.audiodsp;

import com.ixrania.mp3decoder.BitstreamException;
import com.ixrania.mp3decoder.DecoderException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * wav file reading to a float[] circular buffer
 * 
 * mInStream is open in class constructor
 */

class WavReader extends SoundReader{

	/**
	 * Size of the canonical header that this class reads and writes; the static helpers treat
	 * every byte after it as sample data.
	 */
	static final int HEADER_SIZE = 44;
	int mChannels,mDataSizeBytes;
	/**
	 * mByteBuff holds 2*mChunkSize bytes, which fits one chunk in either mode: 2304 bytes for mono
	 * or 4608 bytes for stereo.
	 */
	private byte[] mByteBuff, mHeaderBuffer = new byte[HEADER_SIZE];
	private float[] mShortBuff;

	WavReader(File inputFile) throws IOException {
		super(inputFile);
		readHeader();
		mByteBuff = new byte[2*mChunkSize];
		mShortBuff = new float[mChunkSize];

	}

	int getRate(){return mRate;}
	int getChannels(){return mChannels;}

	@Override
	void reStart() 
			throws IOException, BitstreamException{
		
		super.reStart();
		// Reads 44 bytes so the stream sits on the first sample, the same position it had after
		// construction.
		mInStream.read(mHeaderBuffer); // skip header 
	}

	int readChunk(float[] res) 
			throws IOException, BitstreamException, DecoderException {

		int size;
		// This is 2304 bytes for mono or 4608 for stereo; both hold 1152 sample frames, which is
		// the count passed to circularStore and the value returned.
		final int byteSize = mChunkSize*mChannels; 

		if (mReading) {
			size = mInStream.read(mByteBuff,0,byteSize);
		}else{
			size = byteSize;
			for(int i=0;i<size;i++)
				mByteBuff[i] = 0;
		}
		// At end of stream the input is closed, mReading is cleared so isEnd() becomes true, and a
		// chunk of silence is stored in place of data.
		if ((size == -1 ) || (size == 0)) {
			mInStream.close();
			mReading = false;
			size = byteSize;
			for(int i=0;i<size;i++)
				mByteBuff[i] = 0;
			convertToShort(size);
			size = circularStore(res, mDestPtr, size/(2*mChannels), mShortBuff);

		} else if (size < byteSize) {
			// pad the incomplete chunk with silence
			for(int i=0;i<byteSize-size;i++)
				mByteBuff[size+i] = 0;
			size = byteSize;
			convertToShort(size);
			size = circularStore(res, mDestPtr, size/(2*mChannels), mShortBuff);
		}else{
			convertToShort(size);
			size = circularStore(res, mDestPtr, size/(2*mChannels), mShortBuff);
		}
		// Keeps the ring write position for the next call.
		mDestPtr = size;
		return 1152;
	}

	// Convert mByteBuff to mShortBuff (stereo : only the first channel is kept)
	private void convertToShort(int size){
		
		// A stereo frame is 4 bytes: the loop takes the little-endian pair of the first channel
		// and skips the second, so 4608 bytes give 1152 values.
		int iter = size >> 1; // size/2 : 16 bits short
		if (mChannels==1){
			for(int i=0, j=0; i< iter; i++){
				short t1 = mByteBuff[j++];
				short t2 = mByteBuff[j++];
				// Builds a signed little-endian 16-bit value, e.g. bytes 0x34, 0x12 give 4660,
				// stored as a float without scaling.
				mShortBuff[i] = (short) (t2 << 8 & 0xff00 | t1 & 0xff);
			}
		}else if (mChannels==2){
			for(int i=0, j=0, k=0; i< iter; k++){
				short t1 = mByteBuff[j++];
				short t2 = mByteBuff[j++];
				mShortBuff[k] = (short) (t2 << 8 & 0xff00 | t1 & 0xff);
				i+=2;
				j+=2;
			}
		}
	}

	private void readHeader() throws IOException{

		mError = NOERROR;
		mInStream.read(mHeaderBuffer);

		// read encoding        
		int encoding =  mHeaderBuffer[ 20] | ( mHeaderBuffer[ 21] & 0xff) << 8;
		// Only a bad channel count throws; the other header checks just record a message in mError
		// for getError, and reading goes on.
		if (encoding != 1)
			mError = "error : unsupported encoding";

		// read channels
		mChannels = mHeaderBuffer[ 22] | ( mHeaderBuffer[ 23] & 0xff) << 8;

		if ((mChannels!=1) && (mChannels!=2)) {
			mError = "error : unsupported channels";
			throw new IOException(mError);
		}

		// read mRate
		mRate = ( mHeaderBuffer[ 24] & 0xff)
		                      | ( mHeaderBuffer[ 25] & 0xff) << 8
		                      | ( mHeaderBuffer[ 26] & 0xff) << 16
		                      | ( mHeaderBuffer[ 27] & 0xff) << 24;

		// Accepted range is 4000 to 48000 Hz inclusive.
		if ((mRate>48000)||(mRate<4000))
			mError = "error : unsupported rate";

		// read bytes per sample
		int bits =  (mHeaderBuffer[ 34] | ( mHeaderBuffer[ 35] << 8)) / 8;

		if (bits!=2)
			mError="Unsupported bits";

		// read size
		mDataSizeBytes =  ( mHeaderBuffer[ 40] & 0xff)
		                               | ( mHeaderBuffer[ 41] & 0xff) << 8
		                               | ( mHeaderBuffer[ 42] & 0xff) << 16
		                               | ( mHeaderBuffer[ 43] & 0xff) << 24;

	}

	static byte[] createHeader(int rate, long fileSize, int channels){

		// The RIFF size counts the 36 header bytes after that field plus the data, so 1000 data
		// bytes give 1036.
		long totalDataLen = fileSize + 36;
		// Samples are 16-bit, so 44100 Hz stereo gives 176400 bytes per second.
		long byteRate = rate * 16 * channels / 8;
		
		byte[] header = new byte[]{
				'R', 'I', 'F', 'F', // RIFF header
				(byte) (totalDataLen & 0xff),//fileLength low
				(byte) ((totalDataLen >> 8) & 0xff),
				(byte) ((totalDataLen >> 16) & 0xff),
				(byte) ((totalDataLen >> 24) & 0xff),//fileLength hight
				'W', 'A', 'V', 'E', // wave header
				'f', 'm', 't', ' ', // 'fmt ' chunk
				16, 0, 0, 0,  // 4 bytes: size of 'fmt ' chunk
				1, 0, // format = 1
				(byte)channels, 0,
				(byte)(rate & 0xff),
				(byte)((rate >> 8) & 0xff),
				(byte)((rate >> 16) & 0xff),
				(byte)((rate >> 24) & 0xff),//rate
				(byte)(byteRate & 0xff),
				(byte)((byteRate >> 8) & 0xff),
				(byte)((byteRate >> 16) & 0xff),
				(byte)((byteRate >> 24) & 0xff),
				(byte)(channels * 16 / 8), 0,//blockAlign
				16, 0,//bitsPerSample
				'd','a','t','a',//subChunk2
				(byte)(fileSize & 0xff),
				(byte)((fileSize >> 8) & 0xff),
				(byte)((fileSize >> 16) & 0xff),
				(byte)((fileSize >> 24) & 0xff)//pcmDataLength
			};

		return header;
	}

	
	static void updateHeader(File outFile) throws IOException{

		RandomAccessFile out = new RandomAccessFile(outFile,"rw");
		// Sizes come from the real file length: a 1044-byte file gives data size 1000 and RIFF
		// size 1036, written at offsets 4 and 40.
		int fileSize = (int)(out.length() - HEADER_SIZE);
		int totalDataLen = fileSize + 36;
		byte[] buff = new byte[4];

		buff[0] = (byte)(totalDataLen & 0xff);
		buff[1] = (byte)((totalDataLen >> 8) & 0xff);
		buff[2] = (byte)((totalDataLen >> 16) & 0xff);
		buff[3] = (byte)((totalDataLen >> 24) & 0xff);
		out.seek(4);
		out.write(buff);
		buff[0] = (byte)(fileSize & 0xff);
		buff[1] = (byte)((fileSize >> 8) & 0xff);
		buff[2] = (byte)((fileSize >> 16) & 0xff);
		buff[3] = (byte)((fileSize >> 24) & 0xff);
		out.seek(40);
		out.write(buff);
		out.close();
	}

	static void update(File outFile,int start, int end) throws IOException{

		final int shift = 2;//16 bits short
		// start and end are 16-bit sample indices with end included; a start at or past end is set
		// to end, so one sample is kept.
		if (start >= end) start = end; 
		start*=shift;//*2
		end*=shift;//*2

		RandomAccessFile raf = new RandomAccessFile(outFile,"rw");
		int sizeBytes = (int)(raf.length() - HEADER_SIZE);
		// Example: start 100 and end 199 give bytes 200 to 398, so neededSize is 200 bytes, 100
		// samples.
		final int neededSize = end - start + shift;
		int restSize = neededSize;
		// When the range is not shorter than the data, no bytes move and only the header is
		// rewritten.
		if (restSize < sizeBytes){
			final int BUFF_SIZE = 65536;
			byte[] buffer = new byte[BUFF_SIZE];
			int size, ptrSrc, ptrDest;
			// With start 0 the kept samples are already right after the header, so truncation
			// alone is enough.
			if (start != 0){
				ptrSrc = start+HEADER_SIZE;
				ptrDest = HEADER_SIZE;
				while (restSize > 0){
					raf.seek(ptrSrc);
					size = restSize >= BUFF_SIZE ? BUFF_SIZE : restSize;  
					size = raf.read(buffer,0,size);
					if (size == -1) break;
					raf.seek(ptrDest);
					raf.write(buffer,0,size);
					ptrSrc += size;
					ptrDest += size;
					restSize -= size;
				}
			}//start !=0
			// Cuts the file to the header plus the kept range.
			raf.setLength(neededSize+HEADER_SIZE);
		}//neededSize < sizeBytes
		raf.close();
		updateHeader(outFile);
	}

	static void copyFile(File outputFile,File inputFile) throws IOException{

		RandomAccessFile inputRaf = new RandomAccessFile(inputFile,"rw");
		RandomAccessFile outRaf = new RandomAccessFile(outputFile,"rw");
		// Emptying the output first means a longer old file leaves no tail behind the copy.
		outRaf.setLength(0L);
		outRaf.seek(0L);
		inputRaf.seek(0L);
		
		int restSize = (int)inputRaf.length();
		final int BUFF_SIZE = 65536;
		byte[] buffer = new byte[BUFF_SIZE];
		int size;
		
		while (restSize > 0){
			size = restSize >= BUFF_SIZE ? BUFF_SIZE : restSize;  
			size = inputRaf.read(buffer,0,size);
			// Stops early if the input yields less than its measured length.
			if (size == -1) break;
			outRaf.write(buffer,0,size);
			restSize -= size;
		}
		
		inputRaf.close();
		outRaf.close();
	}
	
	static long getSize(File inputFile) {

		// Returns 0 when the file cannot be opened or its length cannot be read.
		long size=0;
		RandomAccessFile raf;

		try {
			raf = new RandomAccessFile(inputFile,"r");
		} catch (FileNotFoundException e1) {
			return size;
		}

		try {
			size = raf.length();
		} catch (IOException e) {
			return size;
		}
		try {
			raf.close();
		} catch (IOException e) {}

		return size;
	}
}
