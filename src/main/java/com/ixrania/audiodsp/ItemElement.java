/*
 * Pairs a display name with a file. Equality and hash use only the file, while sorting compares
 * names ignoring case. Two items for the same file are therefore equal even when their names
 * differ.
 */
package com.ixrania.audiodsp;

import java.io.File;

public class ItemElement implements Comparable<ItemElement>{
	
	public String mName;  // la representation
	public File mFile;
	public boolean mIsSample;
	
	public ItemElement(String name,File f,boolean isSample) {
		mName = name;
		mFile = f;
		mIsSample = isSample;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((mFile == null) ? 0 : mFile.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		ItemElement other = (ItemElement) obj;
		if (mFile == null) {
			if (other.mFile != null)
				return false;
		} else if (!mFile.equals(other.mFile))
			return false;
		return true;
	}

	@Override
	public int compareTo(ItemElement another) {
		return mName.compareToIgnoreCase(another.mName);
	}
}
