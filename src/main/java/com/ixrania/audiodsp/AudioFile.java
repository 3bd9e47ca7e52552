package com.ixrania.audiodsp;

import android.content.Context;
import android.database.Cursor;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

public  class AudioFile {

	public final static String SAMPLE_PREFIX = ".sample"; // prefix par defaut des samples
	public final static String SAMPLE_SUFFIX = ".wav"; 	// suffix par defaut des samples

	public static final String SAMPLEDIRECTORY = "Samples";
	public static final String PLAYNAME = "play.wav";
	public static final String RECORDNAME = "record.wav";
	public static final String SAMPLENAME = "sample.wav";

	/**
	 * The storage root is read only once, when the class loads.
	 */
	private static final File SDCARDRoot = Environment
			.getExternalStorageDirectory();
	private static final String mSDCARDabsolutePath = SDCARDRoot.getPath();
	
	private final static Collection<String> allowedExtensions = Arrays.asList(
			"mp3",
			"wav");

	// dossiers de sauvegarde proposes par defaut
	private final static Collection<ItemElement> defaultSaveDirectories = Arrays.asList(
			new ItemElement("media/audio/alarms", 		new File (SDCARDRoot,"media/audio/alarms")		 ,false),
			new ItemElement("media/audio/notifications",new File (SDCARDRoot,"media/audio/notifications"),false),
			new ItemElement("media/audio/ringtones",	new File (SDCARDRoot,"media/audio/ringtones")	,false),
			new ItemElement(SAMPLEDIRECTORY,			new File (SDCARDRoot, SAMPLEDIRECTORY)			 ,false) );

	/**
	 * Lists MediaStore audio paths sorted by path. Each name has no extension, and is relative to
	 * the storage root when the file lies under it.
	 */
	public static List<ItemElement> listAudioFiles(Context c) {
		List<ItemElement> AudioFiles = new ArrayList<ItemElement>();
		
		String[] projection = new String[]{
				MediaStore.Audio.Media.DATA
		};
		
		Cursor cursor = c.getContentResolver().query(
				MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, 
				projection, //Which columns to return 
				null, 		// WHERE clause; which rows to return (all rows)
				null, 		// WHERE clause selection arguments (none)
				MediaStore.Audio.Media.DATA				  //Order-by clause (ascending by path)
				);
		if (cursor.moveToFirst()) {
			// on recupere tout les fichiers audio a partir de la racine SDCARD  		
			do {
				int fileNameColumn = cursor.getColumnIndex(MediaStore.Audio.Media.DATA);
				String name = cursor.getString(fileNameColumn);

				if(isAllowedFileType(name)){ // on inclue seulement des fichier mp3 &| wav
					File f = new File(name);
					// on enleve le prefixe de cet item, il est ainsi plus facile à identifier
					name = name.substring(name.startsWith(mSDCARDabsolutePath + "/") ? mSDCARDabsolutePath.length() + 1 : 0, name.lastIndexOf('.'));

					AudioFiles.add(new ItemElement(name, f, isSample(f)));
				}
			} while (cursor.moveToNext());
		}
		cursor.close();
		return AudioFiles;
	}
		
	public static List<ItemElement> listAudioDirectories(Context c) {
		
		// HashSet compares on mFile only, so each parent directory appears once. A default
		// directory already found keeps its scanned name, since add never replaces an entry.
		final List<ItemElement> resultList = listAudioFiles(c);
		final Collection<ItemElement> tempList = new HashSet<ItemElement>();
		
		String s;
		for(ItemElement item : resultList){
			File f = item.mFile.getParentFile();
			
			// A parent at or above the storage root gets the label "sdcard"; a longer one outside it,
			// on another volume, gets its whole path.
			if(f.getPath().length() <= mSDCARDabsolutePath.length()  ){
				s = "sdcard";
			}
			else{
				s = f.getPath().startsWith(mSDCARDabsolutePath + "/") ? f.getPath().substring( mSDCARDabsolutePath.length() + 1 ) : f.getPath();
			}
			tempList.add(new ItemElement(s,f,false) );
		}
		
		tempList.addAll( defaultSaveDirectories ); // on ajoute les repertoires par defaut	
		final List<ItemElement> saveDirs = new ArrayList<ItemElement>(tempList); // transforme en list
		// Sorted by name, ignoring case.
		Collections.sort( saveDirs );
			
		return saveDirs;
	}

	
	//******************************************************************
	// ex: "son.wav" -> premier "son.sampleN.wav" qui n'existe pas (N >= 1)
	//******************************************************************
	public static File getNextSampleName(File sd) {
		// Sample names are only recognised when isSample holds. Otherwise "son.sample3.wav" gives
		// "son.sample3.sample1.wav".
		boolean isSample = isSample(sd);
		String r = sd.getPath();
		r = r.substring(0,r.lastIndexOf('.'));

		// si le nom est "son.sampleXX.wav" on coupe aussi ".sampleXX"
		if( isSample){
			r = r.substring( 0,r.lastIndexOf('.') );
		} 
		// Tries N = 1, 2, ... and returns the first name not on disk. The file itself is not
		// created.
		int num = 1;
		File newFile;
		do {
			newFile = new File(r + SAMPLE_PREFIX + num + SAMPLE_SUFFIX);
			num++;
		} while (newFile.exists());	
		return newFile;
	}

	/**
	 * Case-sensitive match on the text after the last dot. A name with no dot is tested whole.
	 */
	private static boolean isAllowedFileType(String name){
		int dotPlace = name.lastIndexOf('.');
		String ext = name.substring(dotPlace + 1);
		return allowedExtensions.contains(ext);
	}
	private static boolean isSample(File f){
		if( AudioDspActivity.PROVERSION && AudioDspActivity.mSDcardMounted){
			String name = f.getName();		
			if ( name.endsWith(SAMPLE_SUFFIX) && name.contains(SAMPLE_PREFIX) ){
				return true;
			}
		}
		return false;
	}
}
