/*
 * Lets the user pick an alert sound through the system ringtone picker and saves the choice.
 * onCreate sets mSelectionOfBeeps once from the launching intent. That flag then picks the layout,
 * the preference read to preselect the current sound, the picker title and the preference written
 * in onActivityResult. The chosen URI is stored as a string, and the next click parses it back
 * with Uri.parse.
 */
package com.belvemex.gagathingsmanager;

import android.app.Activity;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.LinearLayout;

/**
 * Picks the alert sound for one of two settings, chosen by EXTRA_TYPE: "BEEPS" for
 * device-disconnected beeps, anything else for find-phone. The picked URI is stored in the
 * matching preference.
 */
public class CallPhoneManageActivity extends ActionBarActivity {
	
	final String TAG = "GThings";
	final String SUB_TAG = "[CallPhoneManageActivity] ";
	private LinearLayout mSelectTargetLayout = null;
	/**
	 * Tags the picker request so onActivityResult can ignore results from any other request.
	 */
	private final int REQUEST_CODE = 444;	

	//indicating the selection is beeps selection
	private boolean mSelectionOfBeeps = false;	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		//get the type of operation first to know it is the ring selection for things disconnected or find phone
		Intent mIntent = getIntent();
		String status = mIntent.getStringExtra("EXTRA_TYPE");
		// The comparison is exact and case-sensitive; for example "beeps" selects the find-phone
		// mode.
		if (status.equals("BEEPS")) {
			mSelectionOfBeeps = true;
		} 
		
		if (mSelectionOfBeeps) {
			setContentView(R.layout.activity_things_disconnected_mange);
		} else {
			setContentView(R.layout.activity_call_phone_mange);
		}
				
		// Both layouts need a view with this id, because the same lookup runs whichever layout was
		// set.
		mSelectTargetLayout = (LinearLayout) findViewById(R.id.call_phone_sel_target_layout);
		mSelectTargetLayout.setOnClickListener(new OnClickListener() {	        
	        @Override
	        public void onClick(View v) {
	        	//request the ringtone picker with the currently stored sound preselected
	        	Uri uri = null;	        	
	        	if (mSelectionOfBeeps) {
	        		String uriString = GThingsSharedPerference
	        				.getStringFromSharedPreference(
	        						CallPhoneManageActivity.this, 
	        						GThingsSharedPerference.PREF_GAGA_THINGS_DISCONNECTED_NOTIFY_SOUND_URI);
	        		
	        		if (!uriString.isEmpty())
	        			uri = Uri.parse(uriString);
	        	} else {
	        		String uriString = GThingsSharedPerference
	        				.getStringFromSharedPreference(
	        						CallPhoneManageActivity.this, 
	        						GThingsSharedPerference.PREF_FIND_PHONE_SOUND_URI);
	        		
	        		if (!uriString.isEmpty())
	        			uri = Uri.parse(uriString);
	        	}
	        	
	        	// When nothing has been stored yet, the system ringtone setting is preselected
	        	// instead.
	        	if (uri == null)
	        		uri = Uri.parse("content://settings/system/ringtone");
	      
	        	Intent i = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
	        	if (mSelectionOfBeeps) {
	        		i.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, 
	        				getString(R.string.things_disconnected_manage_sel_sound_dialog_title));
	        	} else {
	        		i.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, 
	        				getString(R.string.call_phone_manage_sel_sound_dialog_title));
	        	}
	        	// Hiding the silent entry means the picker offers only real sounds; TYPE_RINGTONE
	        	// lists ringtones rather than notification or alarm sounds.
	        	i.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, false);
	        	i.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, uri);
	        	i.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
	        	startActivityForResult(i, REQUEST_CODE);
	        }
	    });
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled picker returns a different result code, so the stored preference stays
		// unchanged.
		if (resultCode == Activity.RESULT_OK && requestCode == REQUEST_CODE) {
			// The URI is saved with toString, which is the form onClick parses back when the
			// picker opens again.
			Uri uri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
			
			if (mSelectionOfBeeps) {
				GThingsSharedPerference
						.putSharedPreference(
								CallPhoneManageActivity.this, 
								GThingsSharedPerference.PREF_GAGA_THINGS_DISCONNECTED_NOTIFY_SOUND_URI, 
								uri.toString());
			} else {
				GThingsSharedPerference
						.putSharedPreference(
								CallPhoneManageActivity.this, 
								GThingsSharedPerference.PREF_FIND_PHONE_SOUND_URI, 
								uri.toString());
			}
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Plays the slide-out animation as the screen closes.
		overridePendingTransition(R.anim.pull_in_left, R.anim.push_out_right);
	}

	/**
	 * Public and taking a View, so a layout can bind it as an onClick handler; it behaves exactly
	 * like the back key, transition included.
	 */
	public void onBackImageButtonPressed(View v) {
		onBackPressed();
	}
}
