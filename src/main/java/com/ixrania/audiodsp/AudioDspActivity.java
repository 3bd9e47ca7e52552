/*
 * Records from the microphone, plays the recording or a chosen sound file through a selectable
 * effect, saves and deletes sounds, and cuts samples out of MP3 files, all driven by one state
 * machine in mState. Views and worker threads post EventEnum ordinals to a single Handler, and
 * handleMessage dispatches each event to a method that acts according to the current state.
 * Stopping the player or recorder goes through destroyPlayerAndDO or destroyRecorderAndDO, which
 * run the onPlayerDestroyed or onRecorderDestroyed continuation either at once or after the
 * matching destroyed event. Callers therefore set mState to the next step before asking for the
 * destroy. The file index, directory index, loop flag, effect and filter parameters are read from
 * preferences in onCreate and written back in onStop.
 */
package com.ixrania.audiodsp;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StatFs;
import android.provider.MediaStore;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.ixrania.audiodsp.views.DeleteButton;
import com.ixrania.audiodsp.views.EffectView;
import com.ixrania.audiodsp.views.EventMessage;
import com.ixrania.audiodsp.views.EventMessage.EventEnum;
import com.ixrania.audiodsp.views.FileView;
import com.ixrania.audiodsp.views.FolderButton;
import com.ixrania.audiodsp.views.MessageView;
import com.ixrania.audiodsp.views.OkCancelButton;
import com.ixrania.audiodsp.views.PlayButton;
import com.ixrania.audiodsp.views.RecordButton;
import com.ixrania.audiodsp.views.SampleView;
import com.ixrania.audiodsp.views.TrimmView;
import com.ixrania.audiodsp.views.VumeterView;
import com.ixrania.audioeffectslittle.R;
import com.ixrania.mp3decoder.BitstreamException;

import java.io.File;
import java.io.IOException;

public class AudioDspActivity extends Activity 
{
	/**
	 * Most transitional states (STARTRECORDING, STARTPLAYINGFILE, STARTPLAYINGRECORDED, TOSAVE,
	 * TODELETE, MENUSAMPLING, CREATESAMPLE) name the work the destroy continuation must do once
	 * the player or recorder is gone.
	 */
	private enum State
	{
		READY,STARTRECORDING,STARTPLAYINGFILE,STARTPLAYINGRECORDED,RECORDING,RECORDED,
		OUTMEMRECORD,OUTMEMPLAY,
		PLAYINGRECORDED,ENDPLAYINGRECORDED,STOPPLAYINGRECORDED,
		PLAYINGFILE,STOPPLAYINGFILE,ENDPLAYINGFILE,
		LOADING,WAITLOADING,
		MENUSAVE,
		TOSAVE,TODELETE,
		MENUSAMPLING,SAMPLING,OUTMEMSAMPLING,WAITSAMPLING,CREATESAMPLE,SAVESAMPLE,
		WAITLISTINGFILES,WAITLISTINGDIRS,
		ONDESTROY
	}
	/**
	 * When false, onSave only shows a message, onEndSampling hides the sampling view, and no save
	 * prompt follows sample creation; delete-button updates also require it.
	 */
	protected static boolean PROVERSION;

	/**
	 * The private "tmp" directory from getDir; static so the static getDataAvailableMemory can
	 * read it; emptied and removed by destroyTempFiles.
	 */
	static File mTempDirectory;
	/**
	 * Share of free space reported as usable: with 1,000,000 free bytes, getDataAvailableMemory
	 * gives 900,000 and getSdcardAvailableMemory gives 960,000.
	 */
	static final double mAvailableDataMemoryCoeff = 0.9;
	static final double mAvailableSDcardMemoryCoeff = 0.96;
	/**
	 * Read once in onCreate from the external storage state; saving and the sample-save prompt
	 * need it.
	 */
	static boolean mSDcardMounted = false;
	/**
	 * Created only when still null, so one filter and its parameter values are kept across
	 * activity recreation; the player and both trim views share it.
	 */
	private static MetaFilter mFilter = null;
	/**
	 * Display modes for setMessage and setMessageOnly: TRUE and FALSE call setMessage with that
	 * flag, WAIT shows a wait message, TITLE a title message.
	 */
	private final int	MESSAGETRUE				= 0;
	private final int	MESSAGEFALSE			= 1;
	private final int	MESSAGEWAIT				= 2;
	private final int	MESSAGETITLE			= 4;
	private OkCancelButton mOkCancelButton;
	private DeleteButton mDeleteButton;
	private Handler mHandler;
	private Recorder mRecorder;
	private VumeterView mVumeterView;
	private RecordButton mRecordButton;
	private PlayButton mPlayButton;
	private FileView mFileView;
	private LinearLayout mFileViewLayout;
	private LinearLayout mFileManagement;
	private LinearLayout mFileMenu;
	private ProgressBar mWaitView;
	private FolderButton mLoadButton;
	private FolderButton mSaveButton;
	private MessageView mMessageView;
	private EffectView mEffectView;
	/**
	 * Slot 0 and slot 1 show the first and second parameter of the selected effect; setTrimmView
	 * indexes them by parameter index.
	 */
	private TrimmView [] mTrimmView = new TrimmView[2];
	private File mPlayingFile;
	private Player mPlayer;
	private SaveHandler mSaveHandler;
	private ListHandler mListHandler;
	private DeleteHandler mDeleteHandler;
	/**
	 * mPrevState, together with mPrevMessage and mPrevMode, is saved when a file or directory list
	 * opens and is restored by cancel, by onFileError and by createPlayer failure.
	 */
	private State mState;
	private State mPrevState;
	private boolean mLoop = true;
	/**
	 * While either flag is set, handleMessage drops every event except the matching destroyed
	 * event.
	 */
	private boolean mRecorderDestroyRequest = false;
	private boolean mPlayerDestroyRequest = false;
	/**
	 * The last persistent message and its mode; timed messages do not overwrite them, so
	 * ONENDMESSAGE can show them again.
	 */
	private String mMessage = "";
	private String mPrevMessage	= "";
	/**
	 * Saved when a delete confirmation opens, and restored with state LOADING when it is
	 * cancelled.
	 */
	private String mMessBeforeDelete = "";
	private int mPrevMode;
	private int mMode;
	private int mModeBeforeDelete;
	private int mFileIndex = 0;		// index of selected item in file list
	private int mDirectoryIndex = 0;// index of selected item in down folders list
	/**
	 * The NONE effect, used when no effect was stored in preferences.
	 */
	private final int mDefaultEffectIndex = MetaFilter.FilterType.NONE.ordinal();
	private int mEffectIndex = mDefaultEffectIndex;// index of selected item in effect list
	/**
	 * Prefix of the preference keys for filter parameters: filter 3, parameter 1 gives key
	 * "FilterParam31".
	 */
	private final String mParamString = "FilterParam";
	private SampleView mSampleView;
	private DurationMessage mDurationMessage = null;
	/**
	 * Default on-screen time of timed messages, in milliseconds.
	 */
	private final int mMessageDuration = 3000;
	private SamplingManager mSamplingManager = null;
	/**
	 * Keeps the sampling range and the effect, loop and play-button state to restore afterwards,
	 * and creates the sample file on its own thread.
	 */
	class SamplingManager implements Runnable
	{
		/**
		 * Head positions of the sample range; mBegin -1 means no start mark yet, and mBegin 0
		 * means sampling starts at the beginning (OK in the sampling menu).
		 */
		private int mBegin;
		private int mEnd;
		private boolean mPrevLoop;
		private int mPrevEffectIndex;
		private boolean mPrevPlayingState;
		/**
		 * The MP3 chosen for sampling; getSampleFile derives the saved sample's destination from
		 * it.
		 */
		private File mInputFile;
		/**
		 * The player's output file while sampling (set when the sampling player starts), then the
		 * renamed sample file.
		 */
		private File mFile;
		private boolean mCreating = false;
		private Handler mHandler;
		private SamplingManager(Handler h)
		{
			mHandler = h;
		}
		/**
		 * Sampling runs with effect NONE and loop off; the previous values are kept for
		 * popVariables. The play button's loop is set from mLoop when the sampling player starts.
		 */
		private void pushVariables()
		{
			mPrevEffectIndex = mEffectIndex;
			mEffectIndex = MetaFilter.FilterType.NONE.ordinal();
			mFilter.changeFilterRequest(mEffectIndex);
			mEffectView.setIndex(mEffectIndex);
			setTrimmView();
			mPrevLoop = mLoop;
			mLoop = false;
		}
		/**
		 * onEffectItemChange writes mPrevEffectIndex during sampling, so an effect picked
		 * meanwhile is the one restored here.
		 */
		private void popVariables()
		{
			mEffectIndex = mPrevEffectIndex;
			mFilter.changeFilterRequest(mEffectIndex);
			mEffectView.setIndex(mEffectIndex);
			setTrimmView();
			mLoop = mPrevLoop;
			mPlayButton.setLoop(mLoop);
		}
		/**
		 * Called only from onPlayerDestroyed in state CREATESAMPLE, so creation starts after the
		 * sampling player is gone.
		 */
		private void startCreating()
		{
			mCreating = true;
			(new Thread(this)).start();
		}
		/**
		 * The result is always renamed to "sample.wav" in the temp directory, so each new sample
		 * takes that name over. A failed update ends with ONSAVEFAILED.
		 */
		public void run()
		{
			// Runs once, since both branches clear mCreating. update receives the begin and end
			// head positions recorded while sampling.
			while(mCreating)
			{
				try
				{
					WavReader.update(mFile, mBegin, mEnd);
					File output = new File(mTempDirectory + "/" + AudioFile.SAMPLENAME);
					mFile.renameTo(output);
			        // Later code in the ONSAVED CREATESAMPLE case, in onCancel and in onOk reads
			        // mFile, so it must point at the renamed file.
			        mFile = output;
					mCreating = false;
					// Handled in the ONSAVED case for state CREATESAMPLE.
					mHandler.sendEmptyMessage(EventEnum.ONSAVED.ordinal());
				}
				catch (IOException e)
				{
					e.printStackTrace();
					mCreating = false;
					mHandler.sendEmptyMessage(EventEnum.ONSAVEFAILED.ordinal());
				}
			}
		}
	}
	/**
	 * One-element out parameter that the Player constructor fills with an error text; createPlayer
	 * reads it and clears it.
	 */
	String [] mPlayerErrorString = new String[1];

	/**
	 * Swaps the fileViewWeight share between the file list and the sample view. Width 0 lets the
	 * weight set the size.
	 */
	private void setSamplingViewON(boolean ON)
	{
		TypedValue tpv = new TypedValue();
		getResources().getValue(R.dimen.fileViewWeight, tpv, false);
		if(ON)
		{
			mFileView.setLayoutParams(new LinearLayout.LayoutParams(0,LinearLayout.LayoutParams.MATCH_PARENT,0));
			mSampleView.setLayoutParams(new LinearLayout.LayoutParams(0,LinearLayout.LayoutParams.MATCH_PARENT,tpv.getFloat()));
			mFileManagement.setVisibility(View.GONE);
			// The file menu takes its expanded weight while the sample view replaces the file
			// list.
			setFileViewLayoutWeight(false);
			mFileMenu.setVisibility(View.VISIBLE);
		}
		else
		{
			mSampleView.setLayoutParams(new LinearLayout.LayoutParams(0,LinearLayout.LayoutParams.MATCH_PARENT,0));
			mFileView.setLayoutParams(new LinearLayout.LayoutParams(0,LinearLayout.LayoutParams.MATCH_PARENT,tpv.getFloat()));
			mFileManagement.setVisibility(View.VISIBLE);
			setFileViewLayoutWeight(true);
			mFileMenu.setVisibility(View.GONE);
			// Sampling and delete prompts relabel the buttons, so they go back to OK and CANCEL
			// here.
			mOkCancelButton.setOkState(OkCancelButton.OkState.OK);
			mOkCancelButton.setCancelState(OkCancelButton.CancelState.CANCEL);
		}
	}

	/**
	 * Swaps the list back in like setSamplingViewON(false) but leaves the file menu open and the
	 * buttons untouched; used when a delete confirmation is cancelled.
	 */
	private void disableSamplingView()
	{
		TypedValue tpv = new TypedValue();
		getResources().getValue(R.dimen.fileViewWeight, tpv, false);
		mSampleView.setLayoutParams(new LinearLayout.LayoutParams(0,LinearLayout.LayoutParams.MATCH_PARENT,0));
		mFileView.setLayoutParams(new LinearLayout.LayoutParams(0,LinearLayout.LayoutParams.MATCH_PARENT,tpv.getFloat()));	
	}
	/**
	 * A true argument gives the file panel its rest weight, false its expanded weight; the trim
	 * views are remeasured because their space changes.
	 */
	private void setFileViewLayoutWeight(boolean repos)
	{
		TypedValue tpv = new TypedValue();
		getResources().getValue(repos?R.dimen.fileMenuRestWeight:R.dimen.fileMenuExpandWeight, tpv, false);
		mFileViewLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,0,tpv.getFloat()));
		mTrimmView[0].mesureRequest();
		mTrimmView[1].mesureRequest();
	}
	/**
	 * The order matters: the filter must exist before restoreDatas sets its current filter, the
	 * handler before the managers that post to it, and views only after setContentView.
	 */
	@SuppressLint("HandlerLeak")
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        mTempDirectory = getDir("tmp", Context.MODE_PRIVATE);
        if(AudioDspActivity.mFilter == null)
        	AudioDspActivity.mFilter = new MetaFilter();
        // Runs before the views are set up, so setIndex and setTrimmView show the restored effect
        // and parameters.
        restoreDatas();

		mHandler = new Handler()
		{
			@Override
			public void handleMessage(Message msg)
			{
				EventEnum [] values = EventEnum.values();
				// msg.what is an EventEnum ordinal; values outside the enum are ignored.
				if(msg.what < values.length)
				{
					EventEnum event = values[msg.what];
					// An event that arrives during a pending teardown is discarded, not queued: a
					// play tap while the player is being destroyed is lost.
					if((!mRecorderDestroyRequest || event == EventEnum.ONRECORDERDESTROYED)
					&&(!mPlayerDestroyRequest || event == EventEnum.ONPLAYERDESTROYED))
					{
						switch(event)
						{
							case ONRECORD:
								try
								{
									onRecord();
								}
								catch (BitstreamException e)
								{
									e.printStackTrace();
								}
								catch (IOException e)
								{
									e.printStackTrace();
								}
								break;
							case ONPLAY:
								try
								{
									onPlay();
								}
								catch (BitstreamException e)
								{
									e.printStackTrace();
								}
								catch (IOException e)
								{
									e.printStackTrace();
								}
								break;
							case ONLOAD:
								onLoad();
								break;
							case ONLOOP:
								// Loop is forced off during sampling, so the loop button is
								// ignored in these states.
								if(!(mState == State.SAMPLING || mState == State.CREATESAMPLE
								|| mState == State.SAVESAMPLE || mState == State.MENUSAMPLING))
								{
									mPlayButton.toggleLoop();
									mLoop = mPlayButton.getLoop();
									if(mPlayer != null) mPlayer.setLoop(mLoop);
								}
								break;
							case ONEFFECTITEMCHANGE:
								onEffectItemChange();
								break;
							case ONFILEITEMCHANGE:
								onFileItemChange();
								break;
							case ONOK:
								try
								{
									onOk();
								}
								catch (BitstreamException e)
								{
									e.printStackTrace();
								}
								catch (IOException e)
								{
									e.printStackTrace();
								}
								break;
							case ONCANCEL:
								try
								{
									onCancel();
								}
								catch (IOException e)
								{
									e.printStackTrace();
								}
								break;
							case ONENDPLAYING:
								try
								{
									onEndPlaying();
								}
								catch (BitstreamException e)
								{
									e.printStackTrace();
								}
								catch (IOException e)
								{
									e.printStackTrace();
								}
								break;
							case ONSAVE:
								try
								{
									onSave();
								}
								catch (IOException e)
								{
									e.printStackTrace();
								}
								break;
							case ONDELETE:
								onDelete();
								break;
							case ONDELETED:
								// mOwn is set in onOk's TODELETE case when the deleted file was
								// the one loaded for playing; then nothing is left to play and the
								// app is ready. Otherwise the state from before the list comes
								// back.
								mWaitView.setVisibility(View.GONE);
								setSamplingViewON(false);
								mFileManagement.setVisibility(View.VISIBLE);
								setFileViewLayoutWeight(true);
								mFileMenu.setVisibility(View.GONE);
								if(mDeleteHandler.mOwn)
								{
									mPlayingFile = null;
									setState(State.READY,EventMessage.onReady,MESSAGETRUE);
								}
								else
									onCancelPrevState();
								break;
							case ONSAVED:
								mWaitView.setVisibility(View.GONE);
								// ONSAVED follows a saved sample (SAVESAMPLE), a saved sound
								// (TOSAVE) or a sample created in the temp directory
								// (CREATESAMPLE).
								switch(mState)
								{
									case SAVESAMPLE:
									{
										mWaitView.setVisibility(View.GONE);
										// The saved sample becomes the current file and plays at
										// once with the sampling settings restored.
										mPlayingFile = mSaveHandler.mOutputFile;
										mSamplingManager.popVariables();
										mSaveHandler = null;
										setSamplingViewON(false);
										onPlaySample();
										break;
									}
									case TOSAVE:
									{
										mWaitView.setVisibility(View.GONE);
										mPlayingFile = mSaveHandler.mOutputFile;
										mSaveHandler = null;
										// After a sound is saved, the effect goes back to NONE
										// before the saved file is played.
										mEffectIndex = MetaFilter.FilterType.NONE.ordinal();
										mFilter.changeFilterRequest(mEffectIndex);
										mEffectView.setIndex(mEffectIndex);
										setTrimmView();
										onPlaySample();
										break;
									}
									case CREATESAMPLE:
									{
										if(PROVERSION && mSDcardMounted)
										{
											// An empty sample, or one not smaller than the scaled
											// free space, is not offered for saving: with a
											// 500,000-byte sample and 400,000 usable bytes it is
											// played from the temp directory and a low-memory
											// message shows.
											long length = WavReader.getSize(mSamplingManager.mFile);
											if(length == 0 || length >= getSdcardAvailableMemory())
											{
												setSamplingViewON(false);
												mPlayingFile = mSamplingManager.mFile;
												mSamplingManager.popVariables();
												onPlaySample();
												setDurationMessage(EventMessage.sdcardPoorMemory,MESSAGEWAIT,mMessageDuration);
											}
											else
											{
												// The state stays CREATESAMPLE; OK then saves
												// (SAVESAMPLE in onOk) and cancel plays it unsaved.
												mSampleView.setState(SampleView.State.SAVE);
												mOkCancelButton.setOkState(OkCancelButton.OkState.SAVE);
												setMessage(EventMessage.savingSample,MESSAGETRUE);
											}
										}
										else
										{
											// Without the save option the temp sample is played
											// directly.
											mPlayingFile = mSamplingManager.mFile;
											mSamplingManager.popVariables();
											onPlaySample();
										}
										break;
									}
									default:
										// Any other state only gets a 2.5-second confirmation.
										mSaveHandler = null;
										setDurationMessage(EventMessage.soundSaved,MESSAGEWAIT,2500);
										break;
								}
								break;
							case ONBEGINSOUND:
								onBeginPlaying();
								break;
							case ONENDMESSAGE:
								// A timed message has expired, so the remembered persistent
								// message shows again.
								setMessage(mMessage,mMode);
								break;
							case ONPLAYERDESTROYED:
								try
								{
									onPlayerDestroyed();
								}
								catch (BitstreamException e)
								{
									e.printStackTrace();
								}
								catch (IOException e)
								{
									e.printStackTrace();
								}
								break;
							case ONPLAYEROUTMEMORY:
								// Only SAMPLING reacts to the player running out of memory; in
								// other states the event changes nothing.
								switch(mState)
								{
									case SAMPLING:
										// Out of memory after the start, at 0 or at a mark, keeps
										// what was captured and creates the sample. Before any
										// start mark the sampling is cancelled.
										if(mSamplingManager.mBegin != -1)
										{
											onEndSampling();
											setDurationMessage("sampling stopped (out of memory)",MESSAGEFALSE,mMessageDuration);
											destroyPlayerAndDO();
										}
										else
										{
											setSamplingViewON(false);
											mPlayButton.displayPlayText(false);
											mPlayButton.setPlaying(mSamplingManager.mPrevPlayingState);
											// OUTMEMSAMPLING makes onPlayerDestroyed restore the
											// sampling variables and show the out-of-memory
											// message.
											mState = State.OUTMEMSAMPLING;
											destroyPlayerAndDO();
										}
										break;
								}
								break;
							case ONRECORDEROUTMEMORY:
								// State is set before the teardown so onRecorderDestroyed stops
								// the button and keeps the recording as RECORDED.
								setState(State.OUTMEMRECORD,EventMessage.dataRecordOutMemory,MESSAGEFALSE);
								destroyRecorderAndDO();
								break;
							case ONFILESLISTED:
								onFileListed();
								break;
							case ONDIRSLISTED:
								onDirListed();
								break;
							case ONSAVEFAILED:
								// The sample or the saved sound could not be written: the
								// sampling's effect and loop come back, and the app is ready.
								mWaitView.setVisibility(View.GONE);
								// Sampling variables were pushed in CREATESAMPLE and SAVESAMPLE
								// but not for a plain save (TOSAVE), so only those states restore
								// them.
								if(mState != State.TOSAVE)
								{
									setSamplingViewON(false);
									mSamplingManager.popVariables();
								}
								mPlayingFile = null;
								mSaveHandler = null;
								setState(State.READY,EventMessage.onReady,MESSAGETRUE);
								setDurationMessage("sorry : unable to write the sound file",MESSAGEFALSE,mMessageDuration);
								break;
							case ONRECORDERDESTROYED:
								try
								{
									onRecorderDestroyed();
								}
								catch (BitstreamException e)
								{
									e.printStackTrace();
								}
								catch (IOException e)
								{
									e.printStackTrace();
								}
								break;
						}
					}
				}
			}
		};
		// Both hold mHandler, so they are created after it.
		mSamplingManager = new SamplingManager(mHandler);
    	mDeleteHandler = new DeleteHandler(this,mHandler);
    	ActivityManager aMan = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
    	ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
    	aMan.getMemoryInfo(memInfo);
		new EventMessage();
        setContentView(R.layout.main);
        mFileViewLayout = findViewById(R.id.fileLayout);
        mFileManagement = findViewById(R.id.fileManagement);
        mFileMenu = findViewById(R.id.fileMenu);
		mLoadButton = findViewById(R.id.fileLoad);
		mLoadButton.setHandler(mHandler);
		mSaveButton = findViewById(R.id.fileSave);
		mSaveButton.setHandler(mHandler);
		mVumeterView = findViewById(R.id.vuMeterView);
		mRecordButton = findViewById(R.id.record);
		mRecordButton.setHandler(mHandler);
		mPlayButton = findViewById(R.id.play);
		mPlayButton.setHandler(mHandler);
		mPlayButton.setLoop(mLoop);
		mOkCancelButton = findViewById(R.id.okCancelButton);
		mOkCancelButton.setHandler(mHandler);
		mDeleteButton = findViewById(R.id.deleteButton);
		mDeleteButton.setHandler(mHandler);
		mMessageView = findViewById(R.id.messages);
		mWaitView = findViewById(R.id.waitView);
		mFileView = findViewById(R.id.fileMenuView);
		mFileView.setHandler(mHandler);
		mSampleView = findViewById(R.id.sampleView);
		mEffectView = findViewById(R.id.effectView);
		mEffectView.setHandler(mHandler);
		mEffectView.setIndex(mEffectIndex);
		mTrimmView[0] = findViewById(R.id.trimmView1);
		// Each wheel is bound to the shared filter and to its parameter slot.
		mTrimmView[0].setFilter(AudioDspActivity.mFilter,0);
		mTrimmView[1] = findViewById(R.id.trimmView2);
		mTrimmView[1].setFilter(AudioDspActivity.mFilter,1);
		// Both wheels start hidden; setTrimmView then shows the ones the current effect needs.
		mTrimmView[0].setVisibility(View.GONE);
		mTrimmView[1].setVisibility(View.GONE);
		setTrimmView();
		setFileViewLayoutWeight(true);
		setState(State.READY,EventMessage.onReady,MESSAGETRUE);
		mFileManagement.setVisibility(View.VISIBLE);
		setFileViewLayoutWeight(true);
		mFileMenu.setVisibility(View.GONE);
		mWaitView.setVisibility(View.GONE);
		mDeleteButton.setVisibility(View.GONE);
		mSDcardMounted = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
		if(PROVERSION && !mSDcardMounted)
			setDurationMessage(EventMessage.sdcardNotMounted,MESSAGEWAIT,5000);
    }

	/**
	 * ONBEGINSOUND matters only while waiting for a file or sampling player to start; it clears
	 * the wait indicator.
	 */
	private void onBeginPlaying()
	{
		switch(mState)
		{
			case WAITLOADING:
				mWaitView.setVisibility(View.GONE);
				mPlayButton.start();
				setState(State.PLAYINGFILE,getOnPlayFileString(),MESSAGETRUE);
				break;
			case WAITSAMPLING:
				mWaitView.setVisibility(View.GONE);
				mPlayingFile = mFileView.getFile(mFileIndex);
				// mBegin 0 (OK in the sampling menu) captures from the start at once; mBegin -1
				// (play in the menu) plays until OK sets the start mark.
				if(mSamplingManager.mBegin == 0)
				{
					mPlayButton.startSampling(true);
					setState(State.SAMPLING,getOnSamplingFileString(),MESSAGETRUE);					
				}
				else
				{
					mPlayButton.startSampling(false);
					mSampleView.setState(SampleView.State.START);
					mOkCancelButton.setOkState(OkCancelButton.OkState.START);
					setState(State.SAMPLING,getOnPlayFileString(),MESSAGETRUE);
					
				}
				break;
		}
	}
	/**
	 * Handles the player reaching the end, then always destroys it so the continuation runs for
	 * the new state.
	 */
	private void onEndPlaying() throws BitstreamException, IOException
	{
		mPlayButton.stop();
		switch(mState)
		{
			case PLAYINGRECORDED:
			case STOPPLAYINGRECORDED:
				setState(State.ENDPLAYINGRECORDED,EventMessage.onEndPlayRecorded,MESSAGETRUE);
				break;
			case PLAYINGFILE:
			case STOPPLAYINGFILE:
				setState(State.ENDPLAYINGFILE,getOnEndPlayFileString(),MESSAGETRUE);
				break;
			case SAMPLING:
			{
				// A sample that never got a start mark is cancelled; otherwise the end becomes the
				// end mark and the state becomes CREATESAMPLE, so the destroy below starts sample
				// creation.
				if(mSamplingManager.mBegin == -1)
				{
					mSamplingManager.popVariables();
					mPlayButton.setLoop(mLoop);
					mPlayButton.stopSampling();					
					setSamplingViewON(false);
					setState(State.READY,"sampling cancelled (not started)",MESSAGETRUE);
				}
				else
				{
					onEndSampling();					
				}
				break;
			}
			// With a list open, only the saved previous state changes, so cancelling the list
			// shows "reaching end".
			case LOADING:
			case MENUSAVE:
				switch(mPrevState)
				{
					case PLAYINGFILE:
					case STOPPLAYINGFILE:
						mPrevState = State.ENDPLAYINGFILE;
						mPrevMessage = getOnEndPlayFileString();
						break;
				}
				break;
		}
		destroyPlayerAndDO();
	}
	/**
	 * Continuation after the recorder is gone: OUTMEMRECORD keeps the recording as RECORDED,
	 * STARTPLAYINGRECORDED plays the record file, LOADING and MENUSAMPLING do nothing more, and
	 * any other state starts a new recording.
	 */
	private void onRecorderDestroyed() throws BitstreamException, IOException
	{
		if(mState == State.ONDESTROY)
			destroyTempFiles();
		else
		{
			mRecorder = null;
			mRecorderDestroyRequest = false;
			if(mState == State.OUTMEMRECORD)
			{
				mRecordButton.stop();
				mState = State.RECORDED;
			}
			else if(mState == State.STARTPLAYINGRECORDED)
			{
				mPlayingFile = Recorder.getRecordFile();
				mPlayer = createPlayer();
				if(mPlayer != null)
				{
					mPlayer.start(true);
					setState(State.PLAYINGRECORDED,EventMessage.onPlayRecorded,MESSAGETRUE);
				}
			}
			else if(mState != State.LOADING && mState != State.MENUSAMPLING)
				startRecord();
		}
	}
	/**
	 * Continuation after the player is gone; the current mState picks the next step, and ONDESTROY
	 * only deletes temp files.
	 */
	private void onPlayerDestroyed() throws BitstreamException, IOException
	{
		if(mState == State.ONDESTROY)
			destroyTempFiles();
		else
		{
			mVumeterView.reset();
			mPlayer = null;
			mPlayerDestroyRequest = false;
			switch(mState)
			{
				case STARTRECORDING:
					beginRecord();
					break;
				case STARTPLAYINGFILE:
					// The new file player waits in WAITLOADING until ONBEGINSOUND.
					setState(State.WAITLOADING,EventMessage.waitLoading,MESSAGEWAIT);
					mWaitView.setVisibility(View.VISIBLE);
					mPlayer = createPlayer();
					if(mPlayer != null)	mPlayer.start(false);
					break;
				case TODELETE:
					// The deleted file was the one playing, so deletion starts only once its
					// player is destroyed.
					mDeleteHandler.startDelete();
					mPlayButton.setPlaying(false);
					break;
				// Reached from OK (mBegin 0) or play (mBegin -1) in the sampling menu: any
				// recorder is dropped, effect and loop are pushed, and a sampling player starts on
				// the chosen MP3.
				case MENUSAMPLING:
				{
					if(mRecorder != null)
					{
						mRecordButton.resetTimer();
						destroyRecorderAndDO();
					}
					mSamplingManager.pushVariables();
					if(mSamplingManager.mBegin == -1)
					{
						mSampleView.setState(SampleView.State.START);
						mOkCancelButton.setOkState(OkCancelButton.OkState.START);
					}
					else
					{
						mSampleView.setState(SampleView.State.STOP);
						mOkCancelButton.setOkState(OkCancelButton.OkState.STOP);
					}
					mPlayButton.displayPlayText(false);
					mPlayButton.stop();
					mWaitView.setVisibility(View.VISIBLE);
					setMessage(EventMessage.waitLoading,MESSAGEWAIT);
					mPlayingFile = mFileView.getFile(mFileIndex);
					mPlayer = createPlayer();
					if(mPlayer != null)
					{
						mPlayButton.setLoop(mLoop);
						mPlayer.setLoop(mLoop);
						mPlayer.enableSampling();
						mPlayer.start(false);
						// The sampling player's output file, which sample creation later cuts and
						// renames.
						mSamplingManager.mFile = Player.getPlayFile();
						mState = State.WAITSAMPLING;
					}
					break;
				}
				case CREATESAMPLE:
					mSamplingManager.startCreating();
					break;
				case OUTMEMSAMPLING:
				case SAMPLING:
				case WAITSAMPLING:
					mSamplingManager.popVariables();
					mPlayButton.setLoop(mLoop);
					mPlayButton.stopSampling();					
					mWaitView.setVisibility(View.GONE);
					// Covers cancel, a sample cut short before any start mark, and out of memory;
					// the message tells these apart only for OUTMEMSAMPLING.
					setState(State.READY,mState == State.OUTMEMSAMPLING ? EventMessage.dataSampleOutMemory : EventMessage.cancelSampling,MESSAGETRUE);
					break;
				case TOSAVE:
				{
					// trim the played sound at the head position, or just fix its header
					try
					{
						// mLength is -1 when no player was playing or paused at save time, and
						// then the whole file is kept.
						if(mSaveHandler.mLength != -1)
							WavReader.update(mSaveHandler.mTempFile, 0, mSaveHandler.mLength);
						else
							WavReader.updateHeader(mSaveHandler.mTempFile);
					}
					catch (IOException e)
					{
						e.printStackTrace();
						mHandler.sendEmptyMessage(EventEnum.ONSAVEFAILED.ordinal());
						break;
					}
					long length = WavReader.getSize(mSaveHandler.mTempFile);
					// An empty file, or one not smaller than the scaled free space on external
					// storage, is dropped with an error message instead of copied.
					if(length == 0 || length >= getSdcardAvailableMemory())
					{
						mWaitView.setVisibility(View.GONE);
						mPlayingFile = null;
						mSaveHandler = null;
						setState(State.READY,EventMessage.onReady,MESSAGETRUE);
						setDurationMessage(EventMessage.sdcardErrorMemory,MESSAGEFALSE,mMessageDuration);						
					}
					else
						mSaveHandler.startSaving();
					break;
				}
			}
		}
	}
	private void onRecord() throws IOException, BitstreamException
	{
		// Ignored while a list, menu, delete prompt, sampling or out-of-memory record state is
		// active.
		if(mState != State.LOADING && mState != State.OUTMEMRECORD && mState != State.MENUSAMPLING
		&& mState != State.WAITSAMPLING && mState != State.SAMPLING
		&& mState != State.MENUSAVE
		&& mState != State.TODELETE
		&& mState != State.WAITLISTINGFILES && mState != State.WAITLISTINGDIRS)
		{
			mPlayButton.stop();
			mVumeterView.reset();
			if(mRecorder != null)
			{
				// Tapping while recording stops it; tapping when a finished recorder exists
				// destroys it, and onRecorderDestroyed then starts a fresh recording.
				if(mState == State.RECORDING)
				{
					mRecorder.stop();
					setState(State.RECORDED,EventMessage.onStopRecording,MESSAGETRUE);
				}
				else
				{
					mRecordButton.resetTimer();
					destroyRecorderAndDO();
				}
			}
			else startRecord();
			fileMenuViewGone();
		}
	}
	private void fileMenuViewGone()
	{
		if(mFileMenu.isShown())
		{
			mFileManagement.setVisibility(View.VISIBLE);
			setFileViewLayoutWeight(true);
			mFileMenu.setVisibility(View.GONE);
		}
	}
	/**
	 * Setting STARTRECORDING first makes the player's destroy continuation call beginRecord, at
	 * once or after ONPLAYERDESTROYED.
	 */
	private void startRecord() throws IOException, BitstreamException
	{
		mState = State.STARTRECORDING;
		destroyPlayerAndDO();
	}
	private void beginRecord() throws IOException
	{
		mRecordButton.setColor(true);
		mRecorder = new Recorder(mHandler,mRecordButton,mVumeterView);
		mRecorder.start(true);
		setState(State.RECORDING,EventMessage.onRecording,MESSAGETRUE);
	}
	private void onPlay() throws BitstreamException, IOException
	{
		switch(mState)
		{
			// Recording stops and the recorder is destroyed; onRecorderDestroyed then plays the
			// record file because of STARTPLAYINGRECORDED.
			case RECORDING:
			case RECORDED:
				if(mState == State.RECORDING)
					mRecorder.stop();
				mState = State.STARTPLAYINGRECORDED;
				destroyRecorderAndDO();
				break;
			// Play is ignored in these busy or waiting states.
			case OUTMEMRECORD:
			case WAITLOADING:
			case TOSAVE:
			case TODELETE:
			case SAMPLING:
			case WAITSAMPLING:
			case CREATESAMPLE:
			case SAVESAMPLE:
			case WAITLISTINGFILES:
			case WAITLISTINGDIRS:
				break;
			case PLAYINGRECORDED:
				mPlayer.pause();
				setState(State.STOPPLAYINGRECORDED,EventMessage.onPausePlayRecorded,MESSAGETRUE);
				break;
			case ENDPLAYINGRECORDED:
				mPlayingFile = Recorder.getRecordFile();
				mPlayer = createPlayer();
				if(mPlayer != null)
				{
					mPlayer.start(true);
					setState(State.PLAYINGRECORDED,EventMessage.onPlayRecorded,MESSAGETRUE);
				}
				break;
			case STOPPLAYINGRECORDED:
				mPlayer.start(true);
				setState(State.PLAYINGRECORDED,EventMessage.onPlayRecorded,MESSAGETRUE);
				break;
			case PLAYINGFILE:
				mPlayer.pause();
				setState(State.STOPPLAYINGFILE,getOnPausePlayFileString(),MESSAGETRUE);
				break;
			case STOPPLAYINGFILE:
				mPlayer.start(true);
				setState(State.PLAYINGFILE,getOnPlayFileString(),MESSAGETRUE);
				break;
			case ENDPLAYINGFILE:
				mPlayer = createPlayer();
				if(mPlayer != null)
				{
					mPlayer.start(true);
					setState(State.PLAYINGFILE,getOnPlayFileString(),MESSAGETRUE);
				}
				break;
			// With the file list open, play toggles the player behind it and updates the saved
			// state and message that cancel brings back.
			case LOADING:
				switch(mPrevState)
				{
					case PLAYINGFILE:
						mPlayer.pause();								
						mPrevState = State.STOPPLAYINGFILE;
						mPrevMessage = getOnPausePlayFileString();
						break;
					case STOPPLAYINGFILE:
						mPlayer.start(true);
						mPrevState = State.PLAYINGFILE;
						mPrevMessage = getOnPlayFileString();
						break;
					case ENDPLAYINGFILE:
						mPlayer = createPlayer();
						if(mPlayer != null)
						{
							mPlayer.start(true);		    					
							mPrevState = State.PLAYINGFILE;
							mPrevMessage = getOnPlayFileString();
						}
						break;
				}
				break;
			case MENUSAMPLING:
				// mBegin -1 starts the sampling player in play mode, with no start mark until OK.
				mSamplingManager.mBegin = -1;
				mSamplingManager.mEnd = 0;
				destroyPlayerAndDO();
				break;
			// For example READY or ENDPLAYING states without a file: nothing to play.
			default:
				setDurationMessage(EventMessage.nothingToPlay,MESSAGEWAIT,mMessageDuration);
				break;
		}
	}
	private void onSave() throws IOException
	{
		// Refused while a list or save is running, or while a file or sample is being loaded,
		// created or saved.
		if(mListHandler == null && mSaveHandler == null && mState != State.WAITLOADING
		&& mState != State.CREATESAMPLE && mState != State.SAVESAMPLE
		&& mState != State.WAITLISTINGFILES && mState != State.WAITLISTINGDIRS)
		{
			if(!PROVERSION)
				setDurationMessage("sorry : to save sounds you must use the PRO version",MESSAGEFALSE,4000);
			else
			{
				if(!mSDcardMounted)
					setDurationMessage(EventMessage.onSaveSdcardNotMtd,MESSAGEFALSE,4000);
				else
					switch(mState)
					{
						case RECORDING:
							setDurationMessage(EventMessage.onSaveRecording,MESSAGEWAIT,mMessageDuration);
							break;
						case RECORDED:
							setDurationMessage(EventMessage.onSaveRecorded,MESSAGEWAIT,mMessageDuration);
							break;
						case READY:
							setDurationMessage(EventMessage.nothingToSave,MESSAGEWAIT,mMessageDuration);
							break;
						default:
						{
							if(mPlayingFile == null)
							{
								setDurationMessage(EventMessage.nothingToSave,MESSAGEWAIT,mMessageDuration);
								break;
							}							
							// The current state is saved so cancelling the directory list returns
							// to it; listing runs on a ListHandler thread and ends in
							// ONDIRSLISTED.
							mPrevState = mState;
							mPrevMessage = mMessage;
							mPrevMode = mMode;
							setState(State.WAITLISTINGDIRS,EventMessage.waitListingDirs,MESSAGEWAIT);
							mWaitView.setVisibility(View.VISIBLE);
							mListHandler = new ListHandler(mHandler,false);
							break;
						}
					}
			}
		}
	}
	/**
	 * Delete is only offered from the file list (LOADING); it opens a yes/no prompt naming the
	 * sample.
	 */
	private void onDelete()
	{
		switch(mState)
		{
			default:
				break;
			case LOADING:
			
				mMessBeforeDelete = mMessage;
				mModeBeforeDelete = mMode;
				mSampleView.setState(SampleView.State.DELETE);
				setSamplingViewON(true);
				mDeleteButton.setVisibility(View.GONE);				
				mOkCancelButton.setOkState(OkCancelButton.OkState.YES);
				mOkCancelButton.setCancelState(OkCancelButton.CancelState.NO);
				mOkCancelButton.mesureRequest();
				setState(State.TODELETE,EventMessage.toDeleteSample + mDeleteHandler.mName,MESSAGETRUE);
				break;
		}
	}
	private void onDirListed()
	{
		mWaitView.setVisibility(View.GONE);
		mDirectoryIndex = mFileView.getItemIndex();
		// The selected directory's name is shown as the save target; the panel expands to show the
		// list.
		setState(State.MENUSAVE,"ready for saving into '" + mFileView.getDirectory().getName() + "'",MESSAGETITLE);
		mFileManagement.setVisibility(View.GONE);
		setFileViewLayoutWeight(false);
		mFileMenu.setVisibility(View.VISIBLE);
		mDeleteButton.setVisibility(View.GONE);
		mOkCancelButton.mesureRequest();
		mListHandler = null;
	}
	private void onLoad()
	{
		if(mListHandler == null && mSaveHandler == null && mState != State.WAITLOADING
		&& mState != State.CREATESAMPLE && mState != State.SAVESAMPLE)
		{
			// READY's message is reset so returning from the list shows the ready text.
			if(mState == State.READY)
				mMessage = EventMessage.onReady;
			mPrevState = mState;
			mPrevMessage = mMessage;
			mPrevMode = mMode;
			setState(State.WAITLISTINGFILES,EventMessage.waitListingFiles,MESSAGEWAIT);
			mWaitView.setVisibility(View.VISIBLE);
			mListHandler = new ListHandler(mHandler,true);
		}
	}
	private void onFileListed()
	{
		mWaitView.setVisibility(View.GONE);
		// With no sound files the previous state comes back and the list stays closed.
		if(mListHandler.mFileCount == 0)
		{
			mMessageView.setMessage(EventMessage.noSoundFiles,false);
			mState = mPrevState;
		}
		else
		{
			mFileIndex = mFileView.getItemIndex();
			// A running recording is paused while the list is shown; onCancelPrevState resumes it.
			if(mPrevState == State.RECORDING)
				mRecorder.onPause();
			setState(State.LOADING,EventMessage.soundFilesLoaded,MESSAGETITLE);
			mFileManagement.setVisibility(View.GONE);
			setFileViewLayoutWeight(false);
			mFileMenu.setVisibility(View.VISIBLE);
			mDeleteButton.setVisibility(mFileView.fileIsSample(mFileIndex) ? View.VISIBLE: View.GONE);
			mOkCancelButton.mesureRequest();
			setMessage(mFileView.getName(false),MESSAGETITLE);
			mDeleteHandler.mFile  = mFileView.getFile();
			String name = mDeleteHandler.mFile.getName();
			// The last four characters are dropped as the extension: "take.wav" gives "take".
			mDeleteHandler.mName = name.substring(0, name.length()-4);
		}
		mListHandler = null;
	}
	/**
	 * Runs when the list view returns no file or directory: shows the error and rolls state back,
	 * a running recording becoming RECORDED and a played recording restarting.
	 */
	private void onFileError() throws BitstreamException, IOException
	{
		switch(mState)
		{
			case LOADING:
			case MENUSAVE:
				mMessageView.setMessage(mState == State.LOADING ? EventMessage.fileError : EventMessage.directoryError,false);
				switch(mPrevState)
				{
					case RECORDING:
						mState = State.RECORDED;
						mMessage = EventMessage.onStopRecording;
						mMode = MESSAGETRUE;
						break;
					case PLAYINGRECORDED:
						mPlayer.setLoop(mLoop);
						mPlayer.start(true);
						mState = State.PLAYINGRECORDED;
						mMessage = EventMessage.onPlayRecorded;
						mMode = MESSAGETRUE;
						break;
					default:
						mMessage = mPrevMessage;
						mState = mPrevState;
						mMode = mPrevMode;
						break;
				}
				break;
		}
	}
	/**
	 * Plays mPlayingFile; if createPlayer fails it has already shown the error, so this just
	 * returns.
	 */
	private void onPlaySample()
	{
		try
		{
			mPlayer = createPlayer();
			if(mPlayer == null)
				return;
			mPlayer.start(true);
			setState(State.PLAYINGFILE,getOnPlayFileString(),MESSAGETRUE);
		}
		catch (BitstreamException e1)
		{
			e1.printStackTrace();
		}
		catch (IOException e1)
		{
			e1.printStackTrace();
		}				
	}
	private void onSaveOk() throws BitstreamException, IOException
	{
		// The destination is the sample path that getSampleFile derives from the chosen directory
		// and the current file's name.
		int index = mFileView.getItemIndex();
		File directory = mFileView.getDirectory();
		if(directory == null)
			onFileError();
		else
		{
			if(!directory.exists())
				directory.mkdirs();
			mDirectoryIndex = index;
			setState(State.TOSAVE,EventMessage.waitSaving,MESSAGEWAIT);					
			mWaitView.setVisibility(View.VISIBLE);
			int length = -1;
			File out = new File(directory,mPlayingFile.getName()); 
			File temp = Player.getPlayFile();
			File initialSample = mFileView.getSampleFile(out);
			// A paused or playing player fixes the length at its head position, so only the part
			// heard so far is saved.
			if(mPlayer != null)
			{
				if(mPlayer.isPaused())
					length = mPlayer.getHeadPositionAtPause();
				else if(mPlayer.isPlaying())
					length = mPlayer.getHeadPosition();
			}
			mSaveHandler = new SaveHandler(this,mHandler,temp,initialSample);
			mSaveHandler.mLength = length;
			// The destroy continuation in TOSAVE cuts the temp file and starts the copy.
			destroyPlayerAndDO();
		}
	}
	/**
	 * Returns whether the caller should collapse the file panel: an MP3 opens the sampling menu
	 * with the panel still shown, any other file starts playing.
	 */
	private boolean onLoadOk() throws BitstreamException, IOException
	{
		boolean changeView = true;
		int index = mFileView.getItemIndex();
		File in = mFileView.getFile();
		if(in == null)
		{
			onFileError();
		}
		else
		{
			mFileIndex = index;
			String name = in.getName();
			// The extension is the text after the last dot; a name with no dot yields the whole
			// name, which is not "mp3".
			String extension = name.substring(name.lastIndexOf(".")+1);
			if(extension.equalsIgnoreCase("mp3"))
			{
				changeView = false;
				mSamplingManager.mInputFile = in;
				mSamplingManager.mPrevPlayingState = mPlayButton.isPlaying();
				// The player is only paused, so cancelling the sampling menu can resume it.
				if(mPlayer != null)	mPlayer.onPause();
				setSamplingViewON(true);
				mPlayButton.displayPlayText(true);
				mPlayButton.stop();
				mSampleView.setState(SampleView.State.MENU);
				mOkCancelButton.setOkState(OkCancelButton.OkState.START);
				setState(State.MENUSAMPLING,"ready for sampling '" + name + "'",MESSAGETRUE);
			}
			else
			{
				if(mRecorder != null)
				{
					mRecordButton.resetTimer();
					destroyRecorderAndDO();					
				}
				mPlayingFile = mFileView.getFile(mFileIndex);
    			// STARTPLAYINGFILE makes the destroy continuation create and start the new file
    			// player.
    			mState = State.STARTPLAYINGFILE;
    			destroyPlayerAndDO();
			}
		}
		return changeView;
	}
	private void onOk() throws BitstreamException, IOException
	{
		switch(mState)
		{
			case MENUSAVE:
				onSaveOk();
				mFileManagement.setVisibility(View.VISIBLE);
				setFileViewLayoutWeight(true);
				mFileMenu.setVisibility(View.GONE);
				break;

			case LOADING:
				if(onLoadOk())
				{
					mFileManagement.setVisibility(View.VISIBLE);
					setFileViewLayoutWeight(true);
					mFileMenu.setVisibility(View.GONE);
				}
				break;
			case TODELETE:
			{
				// Deleting the file being played: an active player is destroyed first and
				// TODELETE's continuation deletes; with no player the delete starts now. In both
				// cases mOwn marks that the current file is gone.
				mDeleteHandler.mOwn = false;
				if(mPlayingFile != null && mDeleteHandler.mFile.getAbsolutePath().equals(mPlayingFile.getAbsolutePath()))
				{
					if(mPlayer != null && (mPlayer.isPlaying() || mPlayer.isPaused()))
					{
						mDeleteHandler.mOwn = true;
						destroyPlayerAndDO();
					}
					else
					{
						if(mPlayer == null) mDeleteHandler.mOwn = true;
						mDeleteHandler.startDelete();
					}
				}
				else
					mDeleteHandler.startDelete();
				break;
			}
			case MENUSAMPLING:
				// OK in the sampling menu samples from the start of the file.
				mSamplingManager.mBegin = 0;
				mSamplingManager.mEnd = 0;
				destroyPlayerAndDO();
				break;
			case SAMPLING:
			{
				// The first OK sets the start mark at the head position; the second ends sampling
				// and destroys the player, which starts creation.
				if(mSamplingManager.mBegin == -1)
				{
					mPlayButton.startSampling(true);
					mSamplingManager.mBegin = mPlayer.getHeadPosition();
					mSampleView.setState(SampleView.State.STOP);
					mOkCancelButton.setOkState(OkCancelButton.OkState.STOP);
					setMessage(getOnSamplingFileString(),MESSAGETRUE);
				}
				else
				{
					onEndSampling();
					destroyPlayerAndDO();
				}
				break;
			}
			case CREATESAMPLE:
			{
				setState(State.SAVESAMPLE,EventMessage.waitSaveSample,MESSAGEWAIT);
				mWaitView.setVisibility(View.VISIBLE);
				// Copies the temp sample to the sample path derived from the MP3 being sampled.
				mSaveHandler = new SaveHandler(this,mHandler,mSamplingManager.mFile,mFileView.getSampleFile(mSamplingManager.mInputFile));
				mSaveHandler.startSaving();
				break;
			}
		}
		
	}
	/**
	 * Records the end mark and moves to CREATESAMPLE in every case; it does not destroy the player
	 * itself, so each caller does that to start creation.
	 */
	private void onEndSampling()
	{
		mSamplingManager.mEnd = mPlayer.getHeadPosition();
		mPlayButton.stopSampling();
		if(!PROVERSION)
			setSamplingViewON(false);
		{
			setState(State.CREATESAMPLE,EventMessage.waitCreateSample,MESSAGEWAIT);
			mWaitView.setVisibility(View.VISIBLE);
		}
	}
	/**
	 * Backs out of the current step, then collapses the file panel, except for a cancelled delete
	 * prompt, which returns to the list as LOADING with its earlier message.
	 */
	private void onCancel() throws IOException
	{
		switch(mState)
		{
			case MENUSAMPLING:
				setSamplingViewON(false);
				mPlayButton.displayPlayText(false);
				mPlayButton.setPlaying(mSamplingManager.mPrevPlayingState);
				// The player paused on entering the sampling menu is resumed.
				if(mPlayer != null) mPlayer.onResume();
				onCancelPrevState();
				break;
			case SAMPLING:
			case WAITSAMPLING:
			{
				setSamplingViewON(false);
				mPlayButton.displayPlayText(false);
				mPlayButton.setPlaying(mSamplingManager.mPrevPlayingState);
				// The sampling branch of onPlayerDestroyed restores effect and loop and goes
				// READY.
				destroyPlayerAndDO();
				break;
			}
			case CREATESAMPLE:
				setSamplingViewON(false);
				// Declining to save a created sample still plays it from the temp directory.
				mPlayingFile = mSamplingManager.mFile;
				mSamplingManager.popVariables();
				onPlaySample();
				break;
			case TODELETE:
				disableSamplingView();
				mDeleteButton.setVisibility(View.VISIBLE);
				mOkCancelButton.setOkState(OkCancelButton.OkState.OK);
				mOkCancelButton.setCancelState(OkCancelButton.CancelState.CANCEL);
				mOkCancelButton.mesureRequest();
				break;
			case MENUSAVE:
				setState(mPrevState,mPrevMessage,mPrevMode);
				break;
			default:
				onCancelPrevState();
				break;
		}
		if(mState != State.TODELETE)
		{
			mFileManagement.setVisibility(View.VISIBLE);
			setFileViewLayoutWeight(true);
			mFileMenu.setVisibility(View.GONE);
		}
		else setState(State.LOADING,mMessBeforeDelete,mModeBeforeDelete);
	}
	/**
	 * A recording paused when the list opened is resumed; if the recorder is gone, the app goes
	 * READY instead of back to RECORDING.
	 */
	private void onCancelPrevState()
	{
		switch(mPrevState)
		{
			case RECORDING:
				if(mRecorder != null)
				{
					mRecorder.onResume();
					setState(State.RECORDING,EventMessage.onRecording,MESSAGETRUE);					
				}
				else
					setState(State.READY,EventMessage.onReady,MESSAGETRUE);
				break;
			default:
				setState(mPrevState,mPrevMessage,mPrevMode);
				break;
		}
	}
	private void onFileItemChange()
	{
		switch(mState)
		{
			case LOADING:
				setMessage(mFileView.getName(false),MESSAGETITLE);
				mFileIndex = mFileView.getItemIndex();
				break;
			case MENUSAVE:
				setMessage("ready for saving into '" + mFileView.getDirectory().getName() + "'",MESSAGETITLE);
				mDirectoryIndex = mFileView.getItemIndex();
				break;
		}
		// With saving enabled, the delete button follows whether the selected item is a sample,
		// and the delete handler is kept pointing at that file.
		if(PROVERSION && mSDcardMounted)
		{
			if(mFileView.fileIsSample())
			{
				mDeleteHandler.mFile  = mFileView.getFile();
				String name = mDeleteHandler.mFile.getName();
				mDeleteHandler.mName = name.substring(0, name.length()-4);
				mDeleteButton.setVisibility(View.VISIBLE);
			}
			else mDeleteButton.setVisibility(View.GONE);
			mOkCancelButton.mesureRequest();
		}
	}
	private void onEffectItemChange()
	{
		mEffectIndex = mEffectView.getItemIndex();
		// During sampling the choice is only stored for popVariables, so the sampling player stays
		// without an effect.
		switch(mState)
		{
			case MENUSAMPLING:
			case WAITSAMPLING:
			case SAMPLING:
			case SAVESAMPLE:
			case CREATESAMPLE:
				mSamplingManager.mPrevEffectIndex = mEffectIndex; 
				break;
			default:
				mFilter.changeFilterRequest(mEffectIndex);
				break;
		}
		setTrimmView();
	}
	/**
	 * The message is shown and remembered before the state changes.
	 */
	private void setState(State state, String mess, int mode)
	{
		setMessage(mess,mode);
		mState = state;

	}
	/**
	 * Shows a message without remembering it; timed messages use this so ONENDMESSAGE can show
	 * mMessage again.
	 */
	private void setMessageOnly(String mess, int mode)
	{
		switch(mode)
		{
			case MESSAGETRUE:
				mMessageView.setMessage(mess,true);
				break;
			case MESSAGEFALSE:
				mMessageView.setMessage(mess,false);
				break;
			case MESSAGEWAIT:
				mMessageView.setWaitMessage(mess);
				break;
			case MESSAGETITLE:
				mMessageView.setTitleMessage(mess);
				break;
		}
	}

	private void setMessage(String mess, int mode)
	{
		setMessageOnly(mess,mode);
		mMode = mode;
		mMessage = mess;
	}

	
	/**
	 * Shows its message at once, sleeps on its own thread and then posts ONENDMESSAGE unless a
	 * newer timed message has set mDontCare. An interrupted sleep leaves mShowed true, so the full
	 * wait starts over.
	 */
	private class DurationMessage implements Runnable
	{
		private Handler mHandler;
		private boolean mShowed = false;
		private boolean mDontCare = false;
		private int mDuration;
		private DurationMessage(String message, int mode, Handler handler, int duration)
		{
			mHandler = handler;
			mDuration = duration;
			mShowed = true;
			setMessageOnly(message,mode);
			(new Thread(this)).start();
		}
		public void run()
		{
			while(mShowed)
			{
				try
				{
		    		Thread.sleep(mDuration);
					mShowed = false;
					if(!mDontCare)
						mHandler.sendEmptyMessage(EventEnum.ONENDMESSAGE.ordinal());
				}
				catch (InterruptedException e)
				{
				}
			}
		}
	}
	private void setDurationMessage(String mess, int mode, int duration)
	{
		// The older timer is muted so it cannot restore the message over the new one: with A at 0
		// ms and B at 1000 ms, both 3000 ms, only B's wake-up at 4000 ms posts.
		if(mDurationMessage != null)
			mDurationMessage.mDontCare = true;
		mDurationMessage = new DurationMessage(mess, mode,mHandler,duration);
	}
	/**
	 * Returns null on error after destroying the half-built player and showing the text; while
	 * sampling or waiting for a file, state, message and mode roll back to the saved ones. Callers
	 * must check for null.
	 */
	private Player createPlayer() throws BitstreamException, IOException
	{
		Player player = new Player(mPlayingFile,mHandler,mFilter,mPlayButton,mVumeterView, mPlayerErrorString);
		if (mPlayerErrorString[0] != null)
		{
			player.destroy();
			mMessageView.setMessage(mPlayerErrorString[0],false);
			mPlayerErrorString[0] = null;
			switch(mState)
			{
				case SAMPLING:
				case WAITLOADING:
					mWaitView.setVisibility(View.GONE);
					mMessage = mPrevMessage;
					mState = mPrevState;
					mMode = mPrevMode;
					break;
			}
			player = null;
		}
		else
			player.setLoop(mLoop);
		return player;
	}
	private String getOnPlayFileString()
	{
		return "playing '" + getPlayFileString() + "'...";
	}
	private String getOnSamplingFileString()
	{
		return "sampling '" + getPlayFileString() + "'...";
	}
	private String getOnPausePlayFileString()
	{
		return "pause in playing '" + getPlayFileString() + "'...";
	}
	private String getOnEndPlayFileString()
	{
		return "reaching end of '" + getPlayFileString() + "'...";
	}
	/**
	 * Drops the last four characters as the extension: "song.mp3" gives "song"; with no file the
	 * name is empty.
	 */
	private String getPlayFileString()
	{
		String name;
		if(mPlayingFile == null) name = "";
		else
		{
			name = mPlayingFile.getName();
			name = name.substring(0, name.length()-4);			
		}
		return name;
	}
	/**
	 * A playing player gets an asynchronous destroy request, and onPlayerDestroyed runs when
	 * ONPLAYERDESTROYED arrives; otherwise the continuation runs now, even with no player, so
	 * callers can always rely on it.
	 */
	private void destroyPlayerAndDO()
	{
		if(mPlayer != null)
		{
			if(mPlayer.isPlaying())
			{
	        	mPlayer.destroyRequest();
	        	mPlayerDestroyRequest = true;
			}
			else try
			{
				mPlayer.destroy();
				onPlayerDestroyed();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
			catch (BitstreamException e)
			{
				e.printStackTrace();
			}
		}
		else  try
		{
			onPlayerDestroyed();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		catch (BitstreamException e)
		{
			e.printStackTrace();
		}
	}
	/**
	 * Same pattern as destroyPlayerAndDO, for the recorder and onRecorderDestroyed.
	 */
	private void destroyRecorderAndDO()
	{
		if(mRecorder != null)
		{
			if(mRecorder.isRecording())
			{
				mRecorder.destroyRequest();
	    		mRecorderDestroyRequest = true;
			}
			else try
			{
				mRecorder.destroy();
				onRecorderDestroyed();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
			catch (BitstreamException e)
			{
				e.printStackTrace();
			}
		}
		else try
		{
			onRecorderDestroyed();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		catch (BitstreamException e)
		{
			e.printStackTrace();
		}
	}
	/**
	 * Copies a temp sound to its destination on a worker thread and reports through the handler;
	 * mLength is read by the TOSAVE continuation before copying.
	 */
	private class SaveHandler implements Runnable
	{
		private Handler mHandler;
		private Context mContext;
		private File mOutputFile;
		private File mTempFile;
		private boolean mSaving = false;
		private int mLength = -1;
		private SaveHandler(Context context, Handler handler, File temp, File output)
		{
			mContext = context;
			mHandler = handler;
			mTempFile = temp;
			mOutputFile = output;
		}
		private void startSaving()
		{
			// If either file is null, no thread starts and neither ONSAVED nor ONSAVEFAILED is
			// posted.
			if(mTempFile != null && mOutputFile != null)
			{
				mSaving = true;
				(new Thread(this)).start();
			}
		}
		/**
		 * The loop body runs once because finally clears mSaving. ONSAVED is sent only from the
		 * scan callback, after the copied file has been passed to the media scanner; a failed
		 * copy sends ONSAVEFAILED.
		 */
		public void run()
		{
			while(mSaving)
			{
				try
				{
    				WavReader.copyFile(mOutputFile, mTempFile);
        			MediaScannerConnection.scanFile(mContext, new String[] {mOutputFile.toString()}, null,new MediaScannerConnection.OnScanCompletedListener()
        					{
        						public void onScanCompleted(String path, Uri uri)
        						{
        							mHandler.sendEmptyMessage(EventMessage.EventEnum.ONSAVED.ordinal());
        						}
        					});
				}
				catch (IOException e)
				{
					e.printStackTrace();
					mHandler.sendEmptyMessage(EventMessage.EventEnum.ONSAVEFAILED.ordinal());
				}
				finally
				{
					mSaving = false;
				}
			}
		}
	}


	/**
	 * The constructor starts the thread at once; setAudioFiles fills the list view with files
	 * (true) or directories (false) from the remembered index and returns the count, which is
	 * stored before the event is posted.
	 */
	private class ListHandler implements Runnable
	{
		private int mFileCount = 0;
		private Handler mHandler;
		private boolean mFiles;
		private ListHandler(Handler handler, boolean files)
		{
			mHandler = handler;
			mFiles = files;
			(new Thread(this)).start();
		}
		public void run()
		{
			mFileCount = mFileView.setAudioFiles(mFileIndex,mFiles);
			if(mFiles)
				mHandler.sendEmptyMessage(EventMessage.EventEnum.ONFILESLISTED.ordinal());
			else
				mHandler.sendEmptyMessage(EventMessage.EventEnum.ONDIRSLISTED.ordinal());

		}
	}
	/**
	 * Deletes the file, removes its MediaStore audio row matched by path, then posts ONDELETED.
	 */
	private class DeleteHandler implements Runnable
	{
		private Handler mHandler;
		private String mName = "";
		private File mFile;
		/**
		 * Set by onOk before deletion; read by the ONDELETED case.
		 */
		private boolean mOwn = false;
		private DeleteHandler(Context context, Handler handler)
		{
			mHandler = handler;
		}
		private void startDelete()
		{
			setMessage(EventMessage.waitDeleting,MESSAGEWAIT);
			mWaitView.setVisibility(View.VISIBLE);
			(new Thread(this)).start();		
		}
		public void run()
		{
			String [] fileName = new String[1];
			fileName[0] = mFile.toString();
			mFile.delete();
			getContentResolver().delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, MediaStore.MediaColumns.DATA + " = ?",fileName);
			mHandler.sendEmptyMessage(EventEnum.ONDELETED.ordinal());
		}
	}

	/**
	 * One routine reads (put false) and writes (put true) so the keys match; filterCount follows
	 * the enum order and advances even for filters without parameters, keeping keys stable.
	 */
	private void filterDatas(SharedPreferences settings, boolean put)
	{
		SharedPreferences.Editor prefEditor = null;
		if(put)
			prefEditor = settings.edit();
		int filterCount = 0;
		for(MetaFilter.FilterType filterType : MetaFilter.FilterType.values())
		{
			String paramString = mParamString + Integer.toString(filterCount);
			MetaFilter.FilterParam [] param = filterType.mFilter.mParam;
			if(param != null)
				for(int index = 0; index < param.length; index++)
				{
					String string = paramString + Integer.toString(index);
					if(put)
						prefEditor.putFloat(string, param[index].mValue);
					else 
						param[index].mValue = settings.getFloat(string, param[index].mDefault);
				}
			filterCount++;
		}
		if(put) prefEditor.commit();
	}
	private void restoreDatas()
    {
		SharedPreferences settings = getPreferences(MODE_PRIVATE);
		mFileIndex = settings.getInt("mFileIndex", 0);
		mDirectoryIndex = settings.getInt("mDirectoryIndex", 0); 
		mLoop = settings.getBoolean("mLoop", true);
		filterDatas(settings, false);
		mEffectIndex = settings.getInt("mEffectIndex", mDefaultEffectIndex);
		MetaFilter.FilterType [] filterTypes = MetaFilter.FilterType.values();
		// A stored index beyond the current filter types (for example 7 with five types) falls
		// back to 0, not to the NONE default.
		if(mEffectIndex >= filterTypes.length) mEffectIndex = 0;
		mFilter.mCurrentFilter = filterTypes[mEffectIndex];
    }
	private void saveDatas()
	{
		SharedPreferences settings = getPreferences(MODE_PRIVATE);
		SharedPreferences.Editor prefEditor = settings.edit();
		prefEditor.putInt("mFileIndex",mFileIndex);
		prefEditor.putInt("mDirectoryIndex",mDirectoryIndex);
		prefEditor.putBoolean("mLoop",mLoop);
		// A wheel moved while nothing plays has only requested its value from the filter: the
		// wheels hold the selected effect's values.
		MetaFilter.FilterParam [] param = MetaFilter.FilterType.values()[mEffectIndex].mFilter.mParam;
		// Slot index equals parameter index, so each wheel value goes into the matching parameter.
		if(param != null)
			for(int index = 0; index < param.length; index++)
				param[index].setValue(mTrimmView[index].getValue());
		// filterDatas commits its own editor; this editor's index, loop and effect values are
		// committed below.
		filterDatas(settings,true);
		prefEditor.putInt("mEffectIndex",mEffectIndex); 
		prefEditor.commit();
	}
	/**
	 * A one-parameter effect leaves the second wheel INVISIBLE, keeping its space; an effect with
	 * no parameters hides both wheels that way.
	 */
	private void setTrimmView()
	{
				MetaFilter.FilterParam [] param = MetaFilter.FilterType.values()[mEffectIndex].mFilter.mParam;
				if(param != null)
				{
					for(int index = 0; index < param.length; index++)
					{
						mTrimmView[index].setTitle(param[index].mName); 
						mTrimmView[index].setValue(param[index].getNormalizedValue());
						mTrimmView[index].invalidate();
					}
					mTrimmView[0].setVisibility(View.VISIBLE);
					if(param.length > 1)
						mTrimmView[1].setVisibility(View.VISIBLE);
					else
						mTrimmView[1].setVisibility(View.INVISIBLE);
				}
				else
				{
					mTrimmView[0].setVisibility(View.INVISIBLE);
					mTrimmView[1].setVisibility(View.INVISIBLE);
				}
	}
    @SuppressWarnings("deprecation")
	public static long getSdcardAvailableMemory()
    {
        StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
        // Multiplying in double avoids int overflow: 100,000 blocks of 4096 bytes is 409,600,000,
        // and times 0.96 gives 393,216,000.
        double freeMem = (double)stat.getAvailableBlocks() * (double)stat.getBlockSize();
		return (long)(freeMem * mAvailableSDcardMemoryCoeff);
    }
    @SuppressWarnings("deprecation")
	public static long getDataAvailableMemory()
	{
        // Same computation for the temp directory's filesystem, scaled by 0.9.
        StatFs stat = new StatFs(mTempDirectory.getPath());
        double freeMem = (double)stat.getAvailableBlocks() * (double)stat.getBlockSize();
		return (long)(freeMem * mAvailableDataMemoryCoeff);
	}
    /**
     * Deletes each file in the temp directory, then the directory itself; does nothing if it is
     * already gone.
     */
    private void destroyTempFiles()
    {
        if(mTempDirectory.exists())
		{
			File [] fileListe = mTempDirectory.listFiles();
			for (int index = 0; index < fileListe.length; index++)
				fileListe[index].delete();
			mTempDirectory.delete();
		}
		else return;    	
    }

	/**
	 * Resumes the recorder and player paused in onPause.
	 */
	@Override
	protected void onResume()
	{
		if(mRecorder != null)
			mRecorder.onResume();
		if(mPlayer != null)
			mPlayer.onResume();
		super.onResume();
	}

	@Override
	protected void onPause()
	{
		if(mRecorder != null)
			mRecorder.onPause();
		if(mPlayer != null)
			mPlayer.onPause();
		super.onPause();
	}
	@Override
	protected void onStart()
	{
		super.onStart();
	}
	@Override
	protected void onRestart()
	{
		super.onRestart();
	}

	/**
	 * Settings are written each time the activity stops, so they survive its destruction.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();
		saveDatas();
	}
	/**
	 * ONDESTROY first makes both destroy continuations only delete temp files; a busy player or
	 * recorder defers that until its destroyed event, and the temp files are deleted directly as
	 * well.
	 */
	@Override
    protected void onDestroy()
	{
		mState = State.ONDESTROY;
		destroyRecorderAndDO();
		destroyPlayerAndDO();
		destroyTempFiles();
        super.onDestroy();
	}
}
