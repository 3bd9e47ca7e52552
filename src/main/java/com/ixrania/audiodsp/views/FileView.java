/*
 * Scrolling list of five visible rows that shows either audio files or audio directories from
 * AudioFile, and maps a selected index back to a File. setAudioFiles replaces the list and hands
 * it to the inherited item list; the index-based getters read the same list and return null or an
 * empty name for an index outside it. A selection change caches whether the chosen entry is a
 * sample and notifies mHandler with ONFILEITEMCHANGE.
 */
package com.ixrania.audiodsp.views;

import android.content.Context;
import android.util.AttributeSet;

import com.ixrania.audiodsp.AudioFile;
import com.ixrania.audiodsp.ItemElement;

import java.io.File;
import java.util.List;

public class FileView extends MenuView{

	private List<ItemElement> mDirectoryElements;
	private boolean mFileIsSample = false;

	public FileView(Context context) {
		super(context);
		init(context);
	}

	public FileView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public FileView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}
	
	@Override
	protected void setOnItemChangeMessage(int position) {
		
		// check is it is a sample
		mFileIsSample = mDirectoryElements.get(position).mIsSample ; 
		mHandler.sendEmptyMessage(EventMessage.EventEnum.ONFILEITEMCHANGE.ordinal());
	}
	
	
	public boolean fileIsSample(){return mFileIsSample;}
	
	/**
	 * Returns false, rather than throwing, when no list is loaded or pos is past its end.
	 */
	public boolean fileIsSample(int pos){
		if ((mDirectoryElements == null) || mDirectoryElements.isEmpty() 
				|| (mDirectoryElements.size() == 0) || (mDirectoryElements.size() <= pos) )
			return false;
		
		return mDirectoryElements.get(pos).mIsSample;
	}
	
	/**
	 * set audio files (or audio directories), returns the number of items
	 * @param index int
	 * @param audioFileSearch boolean
	 * @return int
	 */
	public int setAudioFiles(int index, boolean audioFileSearch) {

		// The same field holds files or directories depending on the flag, so getFile and
		// getDirectory read the same entries.
		if (audioFileSearch)
			mDirectoryElements = AudioFile.listAudioFiles(getContext());
		else 
			mDirectoryElements = AudioFile.listAudioDirectories(getContext());
		this.setItemList(mDirectoryElements,index);
		return mDirectoryElements.size();
	}

	/**
	 * return the sample file name for a given inputFile
	 * @param inputFile File
	 * @return File
	 */
	public File getSampleFile(File inputFile){
		return AudioFile.getNextSampleName(inputFile);
	}
	
	/**
	 * return the audio File selected
	 * @return File
	 */
	public File getFile(int idx){
		if ( (mDirectoryElements == null) || (idx < 0) || mDirectoryElements.isEmpty() 
				|| ( mDirectoryElements.size() <= idx) )
			return null;

		return mDirectoryElements.get(idx).mFile;
	}
	
	public File getFile(){
		return getFile(getItemIndex());
	}
	
	/**
	 * return the directory file selected
	 * @return File
	 */
	public File getDirectory(int idx){
		
		if ( (mDirectoryElements == null) || (idx < 0) || mDirectoryElements.isEmpty()   
				|| ( mDirectoryElements.size() <= idx) )
			return null;

		return mDirectoryElements.get(idx).mFile;
	}

	public File getDirectory(){
		return getDirectory(getItemIndex());
	}

	public String getName(int idx, boolean ext) {

		String s = "";
		if ( (mDirectoryElements == null) || (idx < 0) || mDirectoryElements.isEmpty() 
				|| (mDirectoryElements.size() <= idx) )
			return s;

		s = mDirectoryElements.get(idx).mFile.getName();
		// Drops the last four characters as the extension, so "loop.wav" becomes "loop".
		if (!ext) s = s.substring(0,(s.length()-4));
		return s;
	}

	public String getName(boolean ext) {
		return getName(getItemIndex(), ext);
	}
	
	private void init(Context context){

		// Five rows are visible, with horizontal scrolling turned on.
		setVisibleItemCount(5);
		enableScrollX(true);
	}
}
