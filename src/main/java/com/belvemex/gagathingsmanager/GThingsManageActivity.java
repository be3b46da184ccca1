/*
 * Manages Bluetooth LE accessories: it lists the registered devices, scans for nearby ones, and
 * registers, renames and unregisters them. A tap on a scan result starts
 * BluetoothLeServiceForThings with the device address, moves the item into the registered list and
 * stores it through GThingsDB. Connection and battery broadcasts reach mBroadcastReceiver, which
 * packs them into messages for mMainHandler; the handler then updates the registered-list adapter.
 * Reaching the service-discovered state schedules a battery request broadcast. The two list
 * adapters and the mGAGAThingsScanning flag are state shared across these paths, and all of it
 * runs on the main thread.
 */
package com.belvemex.gagathingsmanager;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Two overlapping layouts share the screen: the registered list and the scan list. The title
 * buttons, the back key and the scan-list taps swap between them with slide animations.
 */
public class GThingsManageActivity extends Activity {

    final String TAG = "GThings";
    final String SUB_TAG = "[GThingsManageActivity] ";

    /**
     * Request code passed to startActivityForResult when asking the system to turn Bluetooth on;
     * onActivityResult acts on the result code alone.
     */
    final int REQUEST_BLUETOOTH_TURN_ON = 0;
    /**
     * Scan length in milliseconds (10 000 ms = 10 s); startSmartAccScan posts a stop after this
     * delay.
     */
    final long GAGA_THINGS_SCANNING_PERIOD = 10*1000;
    /**
     * Registration limit checked on each scan-list tap; with 1, a device can be registered only
     * while the registered list is empty.
     */
    final int MAX_CONN_GAGA_THINGS_COUNT = 1;

    /**
     * The first two actions are received by mBroadcastReceiver; the last two are sent by this
     * activity with FLAG_RECEIVER_REGISTERED_ONLY.
     */
    private final String ACTION_GAGA_THINGS_CONNECTION_STATE_CHANGE = "com.belvemex.gagathingsmanager.ACTION_GAGA_THINGS_CONNECTION_STATE_CHANGE";
    private final String ACTION_GAGA_THINGS_BATTERY_STATE_CHANGE = "com.belvemex.gagathingsmanager.ACTION_GAGA_THINGS_BATTERY_STATE_CHANGE";
    private final String ACTION_DISCONNECT_GAGA_THINGS = "com.belvemex.gagathingsmanager.ACTION_DISCONNECT_GAGA_THINGS";
    private final String ACTION_REQUEST_GAGA_THINGS_BATTERY_STATE = "com.belvemex.gagathingsmanager.ACTION_REQUEST_GAGA_THINGS_BATTERY_STATE";

    /**
     * Pseudo connection state carried in EXTRA_STATE. 1234 does not collide with the
     * BluetoothProfile values 0 to 3, so updateConnGAGAThingsConnState can tell it apart.
     */
    private final int GAGA_THINGS_SERVICE_DISCOVERED = 1234;
    /**
     * What codes for mMainHandler: connection update, battery update, and a delayed battery
     * request broadcast.
     */
    private final int UPDATE_GAGA_THINGS_CONN_STATE = 1;
    private final int UPDATE_GAGA_THINGS_BATTERY_STATE = 2;
    private final int REQUEST_GAGA_THINGS_BATTERY_STATE = 3;

    private BluetoothAdapter mBluetoothAdapter;
    /**
     * Created on the main thread, so the auto-stop runnable runs there. startSmartAccScan clears
     * it before posting, so at most one stop timer is pending.
     */
    private Handler mGAGAThingsScanStopHandler = new Handler();
    /**
     * Guards startSmartAccScan and stopSmartAccScan so that repeated calls do nothing, and tells
     * the scan button whether it means start or stop.
     */
    private boolean mGAGAThingsScanning = false;
    /**
     * Set only by the title arrow, so onBackPressed leaves at once without first closing the scan
     * layout.
     */
    private boolean mIsBackImageButtonPressed = false;

    private ConnGAGAThingsListAdapter mConnGAGAThingsListAdapter = null;
    private ListView mConnGAGAThingsListView = null;

    private ScanGAGAThingsListAdapter mScanGAGAThingsListAdapter = null;
    private ListView mScanGAGAThingsListView = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_things_manage);

        // Intent Filter 등록 및 BroadcastReceiver 등록
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ACTION_GAGA_THINGS_CONNECTION_STATE_CHANGE);
        intentFilter.addAction(ACTION_GAGA_THINGS_BATTERY_STATE_CHANGE);
        // Registered for the activity's lifetime and unregistered in onDestroy; updates from the
        // receiver need the adapters created below.
        registerReceiver(mBroadcastReceiver, intentFilter);

        // BluetoothAdapter 취득
        final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = bluetoothManager.getAdapter();

        // 블루투스가 ON 상태인지 체크하여, OFF 이면, 블루투스를 켤지 여부를 확인하는 Alert Dialog 표시
        if (!mBluetoothAdapter.isEnabled()) {
            showBluetoothTurnOnAlertDialog();
        }

        mConnGAGAThingsListAdapter = new ConnGAGAThingsListAdapter(this);
        mConnGAGAThingsListView = (ListView)findViewById(R.id.reg_smart_acc_listview);
        mConnGAGAThingsListView.setAdapter(mConnGAGAThingsListAdapter);
        // A long press opens the rename/unregister menu for that row; the scan list uses plain
        // taps instead.
        mConnGAGAThingsListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
                // 롱클릭한 아이템에 대한 PopUp 메뉴 표시
                PopupMenu popup = new PopupMenu(GThingsManageActivity.this, view);
                popup.getMenuInflater().inflate(R.menu.menu_conn_gaga_things_menu, popup.getMenu());
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        // position is captured as final, so the menu acts on the row that was
                        // long-pressed.
                        actionConnGAGAThingsPopupMenu(item.getItemId(), position);
                        return true;
                    }
                });
                popup.show();
                // Returning true consumes the long press, so no ordinary click follows it.
                return true;
            }
        });

        // Must run after setContentView and after the adapter is attached. It fills the list from
        // the database, queries each device's state and toggles the empty-list hint views.
        mConnGAGAThingsListAdapter.getConnGAGAThingsList();

        mScanGAGAThingsListAdapter = new ScanGAGAThingsListAdapter(this);
        mScanGAGAThingsListView = (ListView)findViewById(R.id.scan_smart_acc_listview);
        mScanGAGAThingsListView.setAdapter(mScanGAGAThingsListAdapter);
        mScanGAGAThingsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Example with the limit of 1: an empty registered list gives 0 < 1, so the device
                // is registered; one registered device gives 1 < 1, false, so the dialog is shown
                // instead.
                if (mConnGAGAThingsListAdapter.getCount() < MAX_CONN_GAGA_THINGS_COUNT) {
                    // Address and item are read here, before removeScanGAGAThings deletes the scan
                    // entry.
                    String address = mScanGAGAThingsListAdapter.getScanGAGAThingsAddress(position);

                    Intent intent = new Intent(GThingsManageActivity.this, BluetoothLeServiceForThings.class);
                    intent.putExtra("EXTRA_ADDRESS", address);
                    // The service gets the target device through the EXTRA_ADDRESS extra.
                    startService(intent);

                    // getScanGAGAThingsItem returns a fresh GAGAThingsItem, so clearing the scan
                    // map later leaves the registered item untouched.
                    mConnGAGAThingsListAdapter.addConnGAGAThings(address, mScanGAGAThingsListAdapter.getScanGAGAThingsItem(address));
                    mScanGAGAThingsListAdapter.removeScanGAGAThings(address);
                    // The 500 ms delay matches the row slide-out set in removeScanGAGAThings, so
                    // the row leaves before the scan layout closes.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            onScanLayoutCloseButtonPressed(null);
                        }
                    }, 500);
                }
                else {
                    AlertDialog.Builder dlg = new AlertDialog.Builder(GThingsManageActivity.this);
                    dlg.setMessage(getString(R.string.acc_manage_max_reg_smart_acc_over_desc_text))
                            .setIcon(R.mipmap.ic_launcher)
                            .setPositiveButton(getString(R.string.ok_button_text), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            })
                            .show();
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // The scan is stopped before teardown so mLeScanCallback is not left running after the
        // adapters are cleared.
        stopSmartAccScan();
        mConnGAGAThingsListAdapter.clearConnGAGAThingsList();
        mScanGAGAThingsListAdapter.clearScanGAGAThingsList();
        unregisterReceiver(mBroadcastReceiver);
    }

    @Override
    public void onBackPressed() {
        // The flag separates the hardware back key from the title arrow. Only the hardware key
        // first closes an open scan layout.
        if (mIsBackImageButtonPressed == false) {
            // Back 버튼이 아닌 기기 Back 버튼을 누를 시의 처리
            if (findViewById(R.id.scan_smart_acc_linearlayout).getVisibility() == View.VISIBLE) {
                // 스마트ACC 스캔 레이아웃이 표시되는 상태에서는 기기 Back 버튼을 누를시
                // 스마트ACC 스캔 레이아웃 창을 닫기 위한 처리를 시도
                onScanLayoutCloseButtonPressed(null);
            } else {
                // 그렇지 않은 경우, 현재 Activity 종료시의 원래 처리 수행
                super.onBackPressed();
                // Replaces the default exit transition with a left-to-right slide; it must follow
                // super.onBackPressed().
                overridePendingTransition(R.anim.pull_in_left, R.anim.push_out_right);
            }
        } else {
            super.onBackPressed();
            overridePendingTransition(R.anim.pull_in_left, R.anim.push_out_right);
        }
    }

    // 타이틀 부분의 좌측 뒤로가기 화살표 버튼 클릭시의 처리
    public void onBackImageButtonPressed(View view) {
        // Set before calling onBackPressed so that method takes the direct-exit branch. It is
        // never reset, since the activity is finishing.
        mIsBackImageButtonPressed = true;
        onBackPressed();
    }

    // 타이틀 부분의 우측 + 버튼 클릭시의 처리
    public void onSmartAccSearchButtonPressed(View view) {
        // 등록 리스트 레이아웃을 닫고, 즉시 스마트ACC 스캔 레이아웃을 표시한다.
        findViewById(R.id.reg_smart_acc_linearlayout).setVisibility(View.INVISIBLE);
        // INVISIBLE rather than GONE, so the registered list keeps its layout space while hidden.
        findViewById(R.id.reg_smart_acc_linearlayout).startAnimation(AnimationUtils.loadAnimation(this, R.anim.push_out_left));
        findViewById(R.id.scan_smart_acc_linearlayout).setVisibility(View.VISIBLE);
        findViewById(R.id.scan_smart_acc_linearlayout).startAnimation(AnimationUtils.loadAnimation(this, R.anim.pull_in_right));

        // 스마트ACC 스캔 실행
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                onSmartAccScanButtonPressed(null);
            }
        }, 500);
    }

    // 스마트ACC 스캔 실행 버튼 클릭시의 처리
    public void onSmartAccScanButtonPressed(View view) {
        // Toggle: starts a scan when idle, stops one when running. A scan started after enabling
        // Bluetooth is handled by onActivityResult instead.
        if (mGAGAThingsScanning == false) {
            // 스캔을 시작하려는 경우, 블루투스가 ON 상태인지 체크하여, OFF 이면, 블루투스를 켤지 여부를 확인하는 Alert Dialog 표시
            if (mBluetoothAdapter.isEnabled() == true) {
                startSmartAccScan();
            } else {
                showBluetoothTurnOnAlertDialog();
            }
        } else {
            stopSmartAccScan();
        }
    }

    // 블루투스를 켤지 여부를 확인하는 Alert Dialog 표시
    private void showBluetoothTurnOnAlertDialog() {
        AlertDialog.Builder alert_confirm = new AlertDialog.Builder(this);
        // Not cancelable, so the user must choose OK or Cancel. Cancel simply closes the dialog
        // and leaves Bluetooth off.
        alert_confirm.setMessage(getString(R.string.acc_manage_top_bt_on)).setCancelable(false).setPositiveButton(getString(R.string.ok_button_text),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // OK 버튼 클릭시, Intent 를 사용하여, 블루투스를 ON 하기 위한 처리
                        Intent turnOnBluetoothIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                        // The system shows its own enable prompt; the answer comes back through
                        // onActivityResult.
                        startActivityForResult(turnOnBluetoothIntent, REQUEST_BLUETOOTH_TURN_ON);
                    }
                }).setNegativeButton(getString(R.string.cancel_button_text), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        AlertDialog alert = alert_confirm.create();
        alert.show();
    }

    // 스마트ACC 스캔 버튼의 텍스트를 스캔 상태로 변경
    private void updateSmartAccScanButtonText() {
        // Starting a scan clears earlier results, so each scan lists only devices found during
        // that scan.
        if (true == mGAGAThingsScanning) {
            mScanGAGAThingsListAdapter.clearScanGAGAThingsList();
            findViewById(R.id.scan_smart_acc_scanning_linearlayout).setVisibility(View.VISIBLE);
            ((TextView)(findViewById(R.id.scan_smart_acc_scan_button))).setText(R.string.acc_manage_scan_button_stop_text);
        } else {
            findViewById(R.id.scan_smart_acc_scanning_linearlayout).setVisibility(View.GONE);
            ((TextView)(findViewById(R.id.scan_smart_acc_scan_button))).setText(R.string.acc_manage_scan_button_text);
        }
    }

    // 등록 안내 Description Text View 표시 상태 및 표시 내용 갱신
    private void updateNoConnGAGAThingsDescTextViewState() {
        // With at least one registered device the usage tip is shown; otherwise the "nothing
        // registered" hint is shown.
        if (mConnGAGAThingsListAdapter.getCount() > 0) {
            findViewById(R.id.no_reg_smart_acc_desc_textview).setVisibility(View.GONE);
            findViewById(R.id.reg_smart_acc_menu_tip_desc_textview).setVisibility(View.VISIBLE);
        }
        else {
            findViewById(R.id.no_reg_smart_acc_desc_textview).setVisibility(View.VISIBLE);
            findViewById(R.id.reg_smart_acc_menu_tip_desc_textview).setVisibility(View.GONE);
        }
    }

    // 블루투스 ON 확인 다이얼로그에서 사용자가 OK 버튼 클릭으로, 블루투스 ON 시도가 처리된 이 후에 실행되는 부분
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Any successful enable starts a scan, including one requested by the dialog from onCreate
        // while the scan layout is still hidden.
        if (Activity.RESULT_OK == resultCode) {
            // 시도한 블루투스 ON 이 성공한 경우
            // 다시 한번 스캔을 수행하는 함수 호출
            startSmartAccScan();
        }
    }

    // 스마트ACC 스캔 레이아웃 창 닫기 버튼이 눌렸을 경우의 처리
    public void onScanLayoutCloseButtonPressed(View view) {
        // Stopping before clearing keeps scan callbacks from adding rows to the list being closed.
        stopSmartAccScan();
        mScanGAGAThingsListAdapter.clearScanGAGAThingsList();
        findViewById(R.id.reg_smart_acc_linearlayout).setVisibility(View.VISIBLE);
        findViewById(R.id.reg_smart_acc_linearlayout).startAnimation(AnimationUtils.loadAnimation(this, R.anim.pull_in_left));
        findViewById(R.id.scan_smart_acc_linearlayout).setVisibility(View.INVISIBLE);
        findViewById(R.id.scan_smart_acc_linearlayout).startAnimation(AnimationUtils.loadAnimation(this, R.anim.push_out_right));
    }

    // 스마트ACC 스캔 시작
    private void startSmartAccScan() {

        // The flag is set before updateSmartAccScanButtonText, so that method takes its scanning
        // branch and clears the old results.
        if (mGAGAThingsScanning == false) {
            mGAGAThingsScanning = true;
            updateSmartAccScanButtonText();
            mBluetoothAdapter.startLeScan(mLeScanCallback);
            // Any earlier pending stop is dropped, so the 10 s window counts from this start.
            mGAGAThingsScanStopHandler.removeCallbacksAndMessages(null);
            mGAGAThingsScanStopHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    stopSmartAccScan();
                }
            }, GAGA_THINGS_SCANNING_PERIOD);
        }
    }

    // 스마트ACC  스캔 중지
    private void stopSmartAccScan() {
        // stopLeScan is called only if a scan is running, so onDestroy and the timer can call this
        // freely.
        if (mGAGAThingsScanning == true) {
            mGAGAThingsScanning = false;
            updateSmartAccScanButtonText();
            mBluetoothAdapter.stopLeScan(mLeScanCallback);
        }
    }

    // 기기 리스트 아이템 항목을 구성하는 데이터 구조 Class
    public static class GAGAThingsItem {
        /**
         * Row data for both lists. The address is kept outside, as the key of each adapter's map.
         */
        String mName;
        String mAlias;
        String mConnectionState;
        /**
         * "...." means no battery value yet. ConnGAGAThingsListAdapter.getView tests for this
         * exact string to choose between the status text and the battery view.
         */
        String mGAGAThingsBatteryLevel;

        /**
         * Used for scan results: there is no alias or status yet, and the battery starts at the
         * "...." marker.
         */
        GAGAThingsItem(String name) {
            mName = name;
            mAlias = "";
            mConnectionState = "";
            mGAGAThingsBatteryLevel = "....";
        }

        /**
         * Builds the battery text from a number, e.g. 87 becomes "87%".
         */
        GAGAThingsItem(String name, String alias, int battery_level) {
            mName = name;
            mAlias = alias;
            mConnectionState = "";
            mGAGAThingsBatteryLevel = battery_level + "%";
        }

        /**
         * Field-by-field copy (the fields are immutable Strings), so the two lists never share one
         * item object.
         */
        GAGAThingsItem(GAGAThingsItem item) {
            mName = item.mName;
            mAlias = item.mAlias;
            mConnectionState = item.mConnectionState;
            mGAGAThingsBatteryLevel = item.mGAGAThingsBatteryLevel;
        }
    }

    /**
     * Scan results are kept as an ordered address list, which gives row order and count, plus an
     * address-to-item map that holds the names. Both collections must change together.
     */
    class ScanGAGAThingsListAdapter extends BaseAdapter {
        ArrayList<String> mScanGAGAThingsAddressList;
        HashMap<String, GAGAThingsItem> mScanGAGAThingsItemHashMap;
        LayoutInflater mInflater;

        public ScanGAGAThingsListAdapter(Context context) {
            super();

            mScanGAGAThingsAddressList = new ArrayList<String>();
            mScanGAGAThingsItemHashMap = new HashMap<String, GAGAThingsItem>();
            mInflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return mScanGAGAThingsAddressList.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns no object; rows are read by position from the address list instead.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewGroup vg;
            // A recycled row view is reused, and only its texts are rewritten.
            if (convertView != null) {
                vg = (ViewGroup) convertView;
            } else {
                vg = (ViewGroup) mInflater.inflate(R.layout.gaga_things_item_layout, null);
            }

            String smartAccAddress = mScanGAGAThingsAddressList.get(position);
            ((TextView) vg.findViewById(R.id.device_name)).setText(mScanGAGAThingsItemHashMap.get(smartAccAddress).mName);
            ((TextView)vg.findViewById(R.id.device_address)).setText(smartAccAddress);

            return vg;
        }

        public void addScanGAGAThings(String address, String name) {
            // indexOf returns -1 when absent, so a device is added only if it is new to this scan
            // and not already registered. Repeated advertisements from one device add just one
            // row.
            if (mScanGAGAThingsAddressList.indexOf(address) == -1 && mConnGAGAThingsListAdapter.isExistConnGAGAThingsAddress(address) == -1) {
                mScanGAGAThingsAddressList.add(address);
                // New entries get the name-only item, so their battery shows the "...." marker.
                mScanGAGAThingsItemHashMap.put(address, new GAGAThingsItem(name));
                notifyDataSetChanged();
            }
        }

        public void clearScanGAGAThingsList() {
            mScanGAGAThingsAddressList.clear();
            mScanGAGAThingsItemHashMap.clear();
            notifyDataSetChanged();
        }

        public String getScanGAGAThingsAddress(int position) {
            return mScanGAGAThingsAddressList.get(position);
        }

        public GAGAThingsItem getScanGAGAThingsItem(String address) {
            return new GAGAThingsItem(mScanGAGAThingsItemHashMap.get(address));
        }

        /**
         * The row slides out first, and the data is removed only after the animation time (500
         * ms).
         */
        public void removeScanGAGAThings(final String address) {
            try {
                Animation anim = AnimationUtils.loadAnimation(GThingsManageActivity.this, R.anim.push_out_left);
                anim.setDuration(500);
                mScanGAGAThingsListView.getChildAt(mScanGAGAThingsAddressList.indexOf(address)).startAnimation(anim);

                // Deferring removal until the animation ends keeps the row from vanishing before
                // it has slid out.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mScanGAGAThingsAddressList.remove(address);
                        mScanGAGAThingsItemHashMap.remove(address);
                        notifyDataSetChanged();
                    }
                }, anim.getDuration());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Same list-plus-map layout as the scan adapter, with text columns for alias, status and
     * battery. It also writes changes to the database through GThingsDB.
     */
    class ConnGAGAThingsListAdapter extends BaseAdapter {
        ArrayList<String> mConnGAGAThingsAddressList;
        HashMap<String, GAGAThingsItem> mConnGAGAThingsItemHashMap;
        LayoutInflater mInflater;

        public ConnGAGAThingsListAdapter(Context context) {
            super();

            mConnGAGAThingsAddressList = new ArrayList<String>();
            mConnGAGAThingsItemHashMap = new HashMap<String, GAGAThingsItem>();
            mInflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return mConnGAGAThingsAddressList.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewGroup vg;
            if (convertView != null) {
                vg = (ViewGroup) convertView;
            } else {
                vg = (ViewGroup) mInflater.inflate(R.layout.gaga_things_item_layout, null);
            }

            String GAGAThingsAddress = mConnGAGAThingsAddressList.get(position);
            GAGAThingsItem item = mConnGAGAThingsItemHashMap.get(GAGAThingsAddress);
            // A non-empty alias is shown in place of the advertised name.
            if (item.mAlias.isEmpty()) {
                ((TextView) vg.findViewById(R.id.device_name)).setText(item.mName);
            } else {
                ((TextView) vg.findViewById(R.id.device_name)).setText(item.mAlias);
            }
            ((TextView)vg.findViewById(R.id.device_address)).setText(GAGAThingsAddress);
            ((TextView) vg.findViewById(R.id.device_connection_status)).setText(item.mConnectionState);
            ((TextView) vg.findViewById(R.id.gaga_things_battery_level_textview)).setText(item.mGAGAThingsBatteryLevel);

            // With the "...." marker the status text is shown; once a percentage is stored, the
            // battery layout replaces it. A later state update resets the marker, which switches
            // the row back.
            if (false == item.mGAGAThingsBatteryLevel.equals("....")) {
                (vg.findViewById(R.id.device_connection_status)).setVisibility(View.GONE);
                (vg.findViewById(R.id.gaga_things_info_linearlayout)).setVisibility(View.VISIBLE);
            } else {
                (vg.findViewById(R.id.device_connection_status)).setVisibility(View.VISIBLE);
                (vg.findViewById(R.id.gaga_things_info_linearlayout)).setVisibility(View.GONE);
            }

            return vg;
        }

        public void getConnGAGAThingsList() {
            // The database fills the address list and item map in place; states are then set per
            // address below.
            new GThingsDB(GThingsManageActivity.this).getAllGAGAThings(mConnGAGAThingsAddressList, mConnGAGAThingsItemHashMap);

            for (String address : mConnGAGAThingsAddressList) {
                int connection_state = BluetoothProfile.STATE_DISCONNECTED;

                // With Bluetooth off, no query is made and each device counts as disconnected.
                if (mBluetoothAdapter.isEnabled()) {
                    final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
                    connection_state = bluetoothManager.getConnectionState(mBluetoothAdapter.getRemoteDevice(address), BluetoothProfile.GATT_SERVER);
                }

                // A device that is already connected shows "discovered" directly, and no battery
                // request is scheduled for it.
                if (connection_state == BluetoothProfile.STATE_CONNECTED) {
                    mConnGAGAThingsItemHashMap.get(address).mConnectionState = getString(R.string.acc_manage_service_discovered_text);
                    notifyDataSetChanged();
                } else {
                    // With a success status only the state picks the text. A disconnected device
                    // therefore shows "reconnecting".
                    updateConnGAGAThingsConnState(address, connection_state, BluetoothGatt.GATT_SUCCESS);
                }
            }

            // Runs once after the loop, so the hint views match the final count, including zero.
            updateNoConnGAGAThingsDescTextViewState();
        }

        public void addConnGAGAThings(String address, GAGAThingsItem item) {
            // Renames the incoming device to avoid a duplicate name among alias-less entries. The
            // test uses the current, possibly changed name, so order matters: with "GAGA" then
            // "GAGA2" registered, an incoming "GAGA" becomes "GAGA2" and then "GAGA22".
            for (String regAddress : mConnGAGAThingsAddressList) {
                if (true == mConnGAGAThingsItemHashMap.get(regAddress).mAlias.isEmpty()) {
                    if (true == mConnGAGAThingsItemHashMap.get(regAddress).mName.equals(item.mName)) {
                        item.mName = item.mName + "2";
                    }
                }
            }

            // The list and map are updated together so getView always finds an item for each
            // position.
            mConnGAGAThingsAddressList.add(address);
            mConnGAGAThingsItemHashMap.put(address, item);

            notifyDataSetChanged();

            updateNoConnGAGAThingsDescTextViewState();

            // The adjusted name, not the advertised one, is stored.
            new GThingsDB(GThingsManageActivity.this).insertGAGAThings(address, item.mName);
        }

        public void clearConnGAGAThingsList() {
            mConnGAGAThingsAddressList.clear();
            mConnGAGAThingsItemHashMap.clear();
            notifyDataSetChanged();
        }

        /**
         * Starts the slide-out and defers removal from the list and map by the animation length;
         * the database row is deleted right away.
         */
        public void removeConnGAGAThings(final String address) {
            try {
                Animation anim = AnimationUtils.loadAnimation(GThingsManageActivity.this, R.anim.push_out_left);
                anim.setDuration(500);
                mConnGAGAThingsListView.getChildAt(mConnGAGAThingsAddressList.indexOf(address)).startAnimation(anim);

                // The hint views are refreshed after removal, so deleting the last device brings
                // back the "nothing registered" hint.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mConnGAGAThingsAddressList.remove(address);
                        mConnGAGAThingsItemHashMap.remove(address);
                        notifyDataSetChanged();
                        updateNoConnGAGAThingsDescTextViewState();
                    }
                }, anim.getDuration());
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // DB 의 등록 정보는 항상 삭제한다.
                new GThingsDB(GThingsManageActivity.this).deleteGAGAThings(address);
            }
        }

        /**
         * Maps a list position, e.g. from the popup menu, to its address.
         */
        public String getConnGAGAThingsAddress(int position) {
            return mConnGAGAThingsAddressList.get(position);
        }

        public String getConnGAGAThingsName(String address) {
            GAGAThingsItem item = mConnGAGAThingsItemHashMap.get(address);
            return item.mName;
        }

        public String getConnGAGAThingsAlias(String address) {
            GAGAThingsItem item = mConnGAGAThingsItemHashMap.get(address);
            return item.mAlias;
        }

        /**
         * Returns the position, or -1 if absent, not a boolean; addScanGAGAThings compares against
         * -1.
         */
        public int isExistConnGAGAThingsAddress(String address) {
            return mConnGAGAThingsAddressList.indexOf(address);
        }

        /**
         * Maps a state and status to status text. Any non-success status leaves "reconnecting";
         * with success, CONNECTED means services are being discovered and
         * GAGA_THINGS_SERVICE_DISCOVERED means done. Unknown addresses are ignored.
         */
        public void updateConnGAGAThingsConnState(String address, int state, int status) {
            GAGAThingsItem item = mConnGAGAThingsItemHashMap.get(address);
            // Default text; it also covers STATE_DISCONNECTED and any unlisted state under a
            // success status.
            String connState = getString(R.string.acc_manage_reconnecting_text);
            if (item != null) {
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    if (state == BluetoothProfile.STATE_CONNECTING) {
                        connState = getString(R.string.acc_manage_connecting_text);
                    } else if (state == BluetoothProfile.STATE_CONNECTED) {
                        connState = getString(R.string.acc_manage_service_discovering_text);
                    } else if (state == BluetoothProfile.STATE_DISCONNECTING) {
                        connState = getString(R.string.acc_manage_disconnecting_text);
                    } else if (state == GAGA_THINGS_SERVICE_DISCOVERED) {
                        connState = getString(R.string.acc_manage_service_discovered_text);
                        // The battery is asked for only after discovery, 500 ms later, through
                        // mMainHandler.
                        sendRequestSmartAccBatteryStateMessage(address, 500);
                    }
                }

                // Every state change clears the battery value, so the row shows the status text
                // until a new percentage arrives.
                item.mGAGAThingsBatteryLevel = "....";
                item.mConnectionState = connState;
                notifyDataSetChanged();
            }
        }

        public void updateConnGAGAThingsBatteryState(String address, int battery_level) {
            GAGAThingsItem item = mConnGAGAThingsItemHashMap.get(address);
            if (item != null) {
                // e.g. 73 becomes "73%". A missing extra arrives as 0, giving "0%".
                item.mGAGAThingsBatteryLevel = String.valueOf(battery_level) + "%";
                notifyDataSetChanged();
            }
        }

        /**
         * The alias is written to the database only when the address is registered.
         */
        public void updateConnGAGAThingsAlias(String address, String rename) {
            GAGAThingsItem item = mConnGAGAThingsItemHashMap.get(address);
            if (item != null) {
                item.mAlias = rename;
                notifyDataSetChanged();

                new GThingsDB(GThingsManageActivity.this).updateGAGAThingsAlias(address, rename);
            }
        }
    }

    /**
     * The text box starts with the alias, or with the name when no alias is set. Getting the name
     * or alias of an address that is not registered fails, since the item is read without a null
     * check.
     */
    public void showConnGAGAThingsNameEditDialog(final String address) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        final EditText input = new EditText(this);

        if (mConnGAGAThingsListAdapter.getConnGAGAThingsAlias(address).isEmpty()) {
            input.setText(mConnGAGAThingsListAdapter.getConnGAGAThingsName(address));
        } else {
            input.setText(mConnGAGAThingsListAdapter.getConnGAGAThingsAlias(address));
        }
        input.requestFocus();
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        builder.setView(input);

        builder.setPositiveButton(getString(R.string.ok_button_text), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dlg, int which) {
                // Empty input is ignored, so an alias cannot be cleared back to empty from here.
                if (!input.getText().toString().isEmpty()) {
                    mConnGAGAThingsListAdapter.updateConnGAGAThingsAlias(address, input.getText().toString());
                }
            }
        });

        builder.setNegativeButton(getString(R.string.cancel_button_text), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        builder.show();

        // Runs after show(), placing the cursor after the prefilled text.
        input.setSelection(input.getText().length());
        input.requestFocus();
    }

    /**
     * Sends the disconnect request, then removes the entry from the list and the database.
     */
    private void sendUnConnGAGAThingsBroadcast(String address) {
        // 삭제 루틴은, 스마트 ACC 에 보내는 브로드 캐스트를 보내고, 정상적으로 연결 종료를
        // 유도한 다음에, 스마트 ACC 리스트에서 삭제하도록 한다.
        Intent intent = new Intent(ACTION_DISCONNECT_GAGA_THINGS);
        // Only receivers registered at runtime get this broadcast; receivers declared in the
        // manifest do not.
        intent.addFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY);
        intent.putExtra("EXTRA_ADDRESS", address);
        sendBroadcast(intent);

        // Removal follows the send at once and does not wait for any disconnect confirmation.
        mConnGAGAThingsListAdapter.removeConnGAGAThings(address);
    }

    /**
     * The position comes from the long-pressed row. Menu ids other than rename and unregister are
     * ignored.
     */
    private void actionConnGAGAThingsPopupMenu(int selectPopupMenuId, final int popupMenuItemPosition) {
        if (selectPopupMenuId == R.id.ren_smart_acc_menu) {
            showConnGAGAThingsNameEditDialog(mConnGAGAThingsListAdapter.getConnGAGAThingsAddress(popupMenuItemPosition));
        } else if (selectPopupMenuId == R.id.unreg_smart_acc_menu) {
            // 해당 스마트 ACC 의 연결 종료 브로드캐스트를 보내고 리스트에서 삭제
            sendUnConnGAGAThingsBroadcast(mConnGAGAThingsListAdapter.getConnGAGAThingsAddress(popupMenuItemPosition));
        }
    }

    /**
     * The scan callback is moved to the UI thread, because the adapter changes its lists and calls
     * notifyDataSetChanged.
     */
    private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
            GThingsManageActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Devices with no name are skipped. Others are kept only when the name
                    // contains one of the two substrings (case-sensitive).
                    if (device.getName() != null && (device.getName().contains("SmartACC") || device.getName().contains("GAGA"))) {
                        mScanGAGAThingsListAdapter.addScanGAGAThings(device.getAddress(), device.getName());
                    }
                }
            });
        }
    };

    /**
     * Only forwards each broadcast as a message, so every adapter update goes through
     * mMainHandler.
     */
    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if (!action.isEmpty()) {
                if (action.equals(ACTION_GAGA_THINGS_CONNECTION_STATE_CHANGE)) {
                    // A missing EXTRA_STATUS defaults to GATT_FAILURE, which shows "reconnecting".
                    // A missing EXTRA_STATE defaults to STATE_DISCONNECTED.
                    sendUpdateSmartAccConnStateMessage(intent.getStringExtra("EXTRA_ADDRESS"),
                            intent.getIntExtra("EXTRA_STATE", BluetoothProfile.STATE_DISCONNECTED),
                            intent.getIntExtra("EXTRA_STATUS", BluetoothGatt.GATT_FAILURE));
                }
                else if (action.equals(ACTION_GAGA_THINGS_BATTERY_STATE_CHANGE)) {
                    // A missing EXTRA_BATTERY_LEVEL arrives as 0 and is shown as "0%".
                    sendUpdateSmartAccBatteryStateMessage(intent.getStringExtra("EXTRA_ADDRESS"),
                            intent.getIntExtra("EXTRA_BATTERY_LEVEL", 0));
                }
            }
        }
    };

    /**
     * Copies the broadcast values into the message Bundle under the same keys that handleMessage
     * reads.
     */
    private void sendUpdateSmartAccConnStateMessage(String address, int state, int status) {
        Message msg = mMainHandler.obtainMessage();
        msg.what = UPDATE_GAGA_THINGS_CONN_STATE;

        Bundle data = new Bundle();
        data.putString("EXTRA_ADDRESS", address);
        data.putInt("EXTRA_STATE", state);
        data.putInt("EXTRA_STATUS", status);

        msg.setData(data);

        // Queued rather than run at once, so updates are handled in arrival order.
        mMainHandler.sendMessage(msg);
    }

    private void sendUpdateSmartAccBatteryStateMessage(String address, int batteryLevel) {
        Message msg = mMainHandler.obtainMessage();
        msg.what = UPDATE_GAGA_THINGS_BATTERY_STATE;

        Bundle data = new Bundle();
        data.putString("EXTRA_ADDRESS", address);
        data.putInt("EXTRA_BATTERY_LEVEL", batteryLevel);

        msg.setData(data);

        mMainHandler.sendMessage(msg);
    }

    /**
     * Like the send methods above, but delayed; used 500 ms after service discovery.
     */
    private void sendRequestSmartAccBatteryStateMessage(String address, int delayMilliSec) {
        Message msg = mMainHandler.obtainMessage();
        msg.what = REQUEST_GAGA_THINGS_BATTERY_STATE;

        Bundle data = new Bundle();
        data.putString("EXTRA_ADDRESS", address);

        msg.setData(data);

        mMainHandler.sendMessageDelayed(msg, delayMilliSec);
    }

    /**
     * Built while the activity is constructed on the main thread, so it runs on the main looper
     * and can touch views and adapters.
     */
    private Handler mMainHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            if (msg.what == UPDATE_GAGA_THINGS_CONN_STATE) {
                mConnGAGAThingsListAdapter.updateConnGAGAThingsConnState(
                        msg.getData().getString("EXTRA_ADDRESS"),
                        msg.getData().getInt("EXTRA_STATE"),
                        msg.getData().getInt("EXTRA_STATUS"));
            }
            else if (msg.what == UPDATE_GAGA_THINGS_BATTERY_STATE) {
                mConnGAGAThingsListAdapter.updateConnGAGAThingsBatteryState(
                        msg.getData().getString("EXTRA_ADDRESS"),
                        msg.getData().getInt("EXTRA_BATTERY_LEVEL"));
            }
            else if (msg.what == REQUEST_GAGA_THINGS_BATTERY_STATE) {
                // The battery request goes out as a broadcast only to runtime-registered
                // receivers, carrying the device address.
                Intent intent = new Intent(ACTION_REQUEST_GAGA_THINGS_BATTERY_STATE);
                intent.addFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY);
                intent.putExtra("EXTRA_ADDRESS", msg.getData().getString("EXTRA_ADDRESS"));
                sendBroadcast(intent);
            }
        }
    };
}
