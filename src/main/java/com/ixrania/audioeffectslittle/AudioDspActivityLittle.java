package com.ixrania.audioeffectslittle;

import android.os.Bundle;

import com.ixrania.audiodsp.AudioDspActivity;

public class AudioDspActivityLittle extends AudioDspActivity {
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate so the flag is in place during base setup.
        PROVERSION = false;
        super.onCreate(savedInstanceState);
    }
}
