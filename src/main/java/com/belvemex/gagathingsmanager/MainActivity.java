/*
 * Shows a fixed five-row main menu and opens other screens when its rows are tapped. onCreate
 * registers a receiver for the connection-state-change action, and onDestroy unregisters it. That
 * receiver redraws the list through the adapter that onStart creates, so it relies on onStart
 * having run. The adapter builds each row from its position alone. Row 0 shows an on/off icon
 * worked out from stored device addresses and the Bluetooth connection state, rows 1 to 3 bind a
 * toggle to a stored boolean preference, and row 4 shows no indicator. The click listener and the
 * adapter share the same position numbering.
 */
package com.belvemex.gagathingsmanager;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.util.ArrayList;

public class MainActivity extends ActionBarActivity {
	final String TAG = "GThings";
	final String SUB_TAG = "[MainActivity] ";
	/**
	 * Broadcasts with this action make the list redraw, so getView runs again and row 0's
	 * connection icon is recomputed.
	 */
	final String ACTION_GAGA_THINGS_CONNECTION_STATE_CHANGE = "com.belvemex.gagathingsmanager.ACTION_GAGA_THINGS_CONNECTION_STATE_CHANGE";

	private MenuListAdapter mMenuListAdapter = null;
	private ListView mMenuListView = null;

	// BroadcastReceiver
	private BroadcastReceiver mMainActivityReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// The null check covers intents that carry no action, and any other action is ignored.
			if (action != null && action.equals(ACTION_GAGA_THINGS_CONNECTION_STATE_CHANGE)) {
				mMenuListAdapter.notifyDataSetChanged();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		IntentFilter filter = new IntentFilter();
		filter.addAction(ACTION_GAGA_THINGS_CONNECTION_STATE_CHANGE);
		// Registration here is paired with unregisterReceiver in onDestroy, so the receiver lives
		// exactly as long as the activity.
		registerReceiver(mMainActivityReceiver, filter);
	}

	@Override
	public void onStart() {
		super.onStart();

		// The adapter and listener are rebuilt on every onStart, so coming back from a sub-screen
		// rereads the preferences and connection state for each row.
		mMenuListAdapter = new MenuListAdapter(this);
		mMenuListView = (ListView) findViewById(R.id.menuListView);
		mMenuListView.setAdapter(mMenuListAdapter);
		mMenuListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position, long id) {
				// Positions follow the adapter's row order: 0 opens GThingsManageActivity, 1 and 2
				// open CallPhoneManageActivity with EXTRA_TYPE BEEPS or RINGTONE, a tap on 3 does
				// nothing, and 4 opens AboutAppActivity.
				if (position == 0) {
					startActivity(new Intent(MainActivity.this, GThingsManageActivity.class));
					overridePendingTransition(R.anim.pull_in_right, R.anim.push_out_left);
				} else if (position == 1) {
					Intent startActivityIntent = new Intent(MainActivity.this, CallPhoneManageActivity.class);
					startActivityIntent.putExtra("EXTRA_TYPE", "BEEPS");
					startActivity(startActivityIntent);
					overridePendingTransition(R.anim.pull_in_right, R.anim.push_out_left);
				} else if (position == 2) {
					Intent startActivityIntent = new Intent(MainActivity.this, CallPhoneManageActivity.class);
					startActivityIntent.putExtra("EXTRA_TYPE", "RINGTONE");
					startActivity(startActivityIntent);
					overridePendingTransition(R.anim.pull_in_right, R.anim.push_out_left);
				} else if (position == 3) {

				} else if (position == 4) {
					startActivity(new Intent(MainActivity.this, AboutAppActivity.class));
				}

			}
		});

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		unregisterReceiver(mMainActivityReceiver);
	}

	class MenuListAdapter extends BaseAdapter {
		LayoutInflater mInflater;

		public MenuListAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			// The row count is fixed at 5 and must match the positions handled in getView and in
			// the click listener.
			return 5;
		}

		@Override
		public Object getItem(int position) {
			// Rows have no backing item objects; they are identified only by position, which
			// getItemId also returns as the id.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {

			final ViewGroup vg;
			// A recycled row keeps whatever the last position set on it, so each case below sets
			// every view it uses (image, texts, visibility, checked state) to avoid showing
			// another row's values.
			if (convertView != null) {
				vg = (ViewGroup) convertView;
			} else {
				vg = (ViewGroup) mInflater.inflate(R.layout.main_menu_list_item_layout, null);
			}

			final ImageView mItemImageView = (ImageView) vg.findViewById(R.id.menu_item_image);
			final TextView mItemMainTextView = (TextView) vg.findViewById(R.id.menu_item_main_text);
			final TextView mItemSubTextView = (TextView) vg.findViewById(R.id.menu_item_sub_text);
			final ImageView mItemOnOffImgeView = (ImageView) vg.findViewById(R.id.menu_item_on_off);
			final ToggleButton mItemToggleButton = (ToggleButton) vg.findViewById(R.id.menu_item_toggle_button);

			final BluetoothAdapter mBluetoothAdapter = ((BluetoothManager) MainActivity.this.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();

			// setOnCheckedChangeListener replaces any listener left on a recycled row before
			// setChecked runs below. When setChecked changes the state, this listener fires and
			// writes the value just read back under this row's key.
			mItemToggleButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					// Rows 1 to 3 each map to one preference key, and positions 0 and 4 write
					// nothing.
					if (position == 1) {
						// shared preference save
						GThingsSharedPerference.putSharedPreference(MainActivity.this, GThingsSharedPerference.PREF_GAGA_THINGS_DISCONNECTED_NOTIFY, isChecked);
					} else if (position == 2) {
						// shared preference save
						GThingsSharedPerference.putSharedPreference(MainActivity.this, GThingsSharedPerference.PREF_FIND_PHONE, isChecked);
					} else if (position == 3) {
						// shared preference save
						GThingsSharedPerference.putSharedPreference(MainActivity.this, GThingsSharedPerference.PREF_TAKE_PICTURE, isChecked);
					}
				}
			});

			switch (position) {

			case 0:
				mItemImageView.setImageResource(R.drawable.main_con_icon01_);
				mItemMainTextView.setText(R.string.main_menu1_main);
				mItemSubTextView.setText(R.string.main_menu1_sub);
				mItemOnOffImgeView.setImageResource(R.drawable.main_con_icon05_off);
				mItemOnOffImgeView.setVisibility(View.VISIBLE);
				mItemToggleButton.setVisibility(View.INVISIBLE);
				// With no adapter, or with Bluetooth turned off, the lookup is skipped and the off
				// icon set above remains. The loop does not stop at a match: with three stored
				// addresses where only the second is connected, the row still ends on.
				if (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled()) {
					// show "on" when any stored device is connected
					ArrayList<String> GAGAThingsAddressList = new ArrayList<String>();
					GThingsDB thingsDB = new GThingsDB(MainActivity.this);
					// Each stored address is later passed to getRemoteDevice, which throws
					// IllegalArgumentException for a malformed address string.
					thingsDB.getAllGAGAThings(GAGAThingsAddressList, null);
					for (String address : GAGAThingsAddressList) {
						if (((BluetoothManager) MainActivity.this.getSystemService(Context.BLUETOOTH_SERVICE)).getConnectionState(mBluetoothAdapter.getRemoteDevice(address), BluetoothProfile.GATT_SERVER) == BluetoothProfile.STATE_CONNECTED) {
							mItemOnOffImgeView.setImageResource(R.drawable.main_con_icon05_on);
						}
					}
				}
				break;

			case 1:
				mItemImageView.setImageResource(R.drawable.main_con_icon02_);
				mItemMainTextView.setText(R.string.main_menu2_main);
				mItemSubTextView.setText(R.string.main_menu2_sub);
				mItemOnOffImgeView.setVisibility(View.INVISIBLE);
				mItemToggleButton.setVisibility(View.VISIBLE);
				// Rows 1 to 3 read their toggle state from the same preference keys that the
				// listener above writes.
				if (GThingsSharedPerference.getBooleanFromSharedPreference(MainActivity.this, GThingsSharedPerference.PREF_GAGA_THINGS_DISCONNECTED_NOTIFY)) {
					mItemToggleButton.setChecked(true);
				} else {
					mItemToggleButton.setChecked(false);
				}
				break;

			case 2:
				mItemImageView.setImageResource(R.drawable.main_con_icon03_);
				mItemMainTextView.setText(R.string.main_menu3_main);
				mItemSubTextView.setText(R.string.main_menu3_sub);
				mItemOnOffImgeView.setVisibility(View.INVISIBLE);
				mItemToggleButton.setVisibility(View.VISIBLE);
				if (GThingsSharedPerference.getBooleanFromSharedPreference(MainActivity.this, GThingsSharedPerference.PREF_FIND_PHONE)) {
					mItemToggleButton.setChecked(true);
				} else {
					mItemToggleButton.setChecked(false);
				}
				break;

			case 3:
				mItemImageView.setImageResource(R.drawable.main_con_icon04_);
				mItemMainTextView.setText(R.string.main_menu4_main);
				mItemSubTextView.setText(R.string.main_menu4_sub);
				mItemOnOffImgeView.setVisibility(View.INVISIBLE);
				mItemToggleButton.setVisibility(View.VISIBLE);
				if (GThingsSharedPerference.getBooleanFromSharedPreference(MainActivity.this, GThingsSharedPerference.PREF_TAKE_PICTURE)) {
					mItemToggleButton.setChecked(true);
				} else {
					mItemToggleButton.setChecked(false);
				}
				break;

			case 4:
				mItemImageView.setImageResource(R.drawable.main_con_icon05_);
				mItemMainTextView.setText(R.string.main_menu5_main);
				mItemSubTextView.setText(R.string.main_menu5_sub);
				mItemOnOffImgeView.setVisibility(View.INVISIBLE);
				// Row 4 hides both the on/off icon and the toggle, so its only action is the tap
				// that opens the about screen.
				mItemToggleButton.setVisibility(View.INVISIBLE);
				break;
			}

			return vg;
		}
	}
}
