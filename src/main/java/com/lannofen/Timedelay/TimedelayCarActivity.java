/*
 * Lets the user adjust five per-channel delay values, held in the shared App._tdls array, and
 * sends each change over BLE. Each channel has a plus and a minus LongTouchBtn. The long-touch
 * listener steps the array entry by one within 0..TDLVALUE and updates its cm and us labels. The
 * touch listener sends that entry when the finger lifts. The reset button zeroes all five entries,
 * sends each zero and redraws through load. send packs a value into a framed byte command, and
 * sendData writes it only to a connected device.
 */
package com.lannofen.Timedelay;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.lannofen.ble.R;
import com.lannofen.blelib.CubicBLEDevice;
import com.lannofen.blelib.TransUtils;
import com.lannofen.demo.App;
import com.lannofen.util.LongTouchBtn;

public class TimedelayCarActivity extends Activity {
	private Context context = this;
	private App app;
	private int btnID;
	/**
	 * Upper bound in cm for every delay value; the long-touch handlers and mLongTouch clamp to it,
	 * and 210 cm shows as 6069 us (210 / 0.0346 = 6069.36, floored).
	 */
	private static int TDLVALUE = 210;
	/**
	 * Passed as the second argument of every setOnLongTouchListener call below.
	 */
	private static int SLEEPTIME = 100;

	/**
	 * One label pair per channel: the cm label shows the stored value, and the us label shows that
	 * value divided by 0.0346 and floored.
	 */
	private TextView tv_fl_cm_car_tdl, tv_fl_us_car_tdl, tv_fr_cm_car_tdl,
			tv_fr_us_car_tdl, tv_rl_cm_car_tdl, tv_rl_us_car_tdl,
			tv_rr_cm_car_tdl, tv_rr_us_car_tdl, tv_subw_cm_car_tdl,
			tv_subw_us_car_tdl;

	/**
	 * Each add button raises one _tdls entry and each subtract button lowers it; index 0 is fr, 1
	 * fl, 2 rr, 3 rl and 4 subw, and the channel sent is that index as two digits, "00" to "04".
	 */
	private LongTouchBtn btn_fl_tdl_add, btn_fr_tdl_add, btn_rl_tdl_add,
			btn_rr_tdl_add, btn_subw_tdl_add;
	private LongTouchBtn btn_fl_tdl_subtract, btn_fr_tdl_subtract,
			btn_rl_tdl_subtract, btn_rr_tdl_subtract, btn_subw_tdl_subtract;
	private Button btn_reset_tdl_car;

	private TextView tv_toSlide;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView, since Android rejects window features requested after
		// the content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_timedelay_car);
		// The delay array lives on the App instance, so this screen reads and writes state held
		// outside the activity; load at the end of onCreate shows whatever values it already
		// holds.
		app = App.getInstance();

		tv_toSlide = (TextView) findViewById(R.id.tv_toMain);
		tv_toSlide.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Closes this screen; values already written to app._tdls stay where they are.
				finish();
			}
		});

		tv_fl_cm_car_tdl = (TextView) findViewById(R.id.tv_flcm);
		tv_fl_us_car_tdl = (TextView) findViewById(R.id.tv_flus);
		tv_fr_cm_car_tdl = (TextView) findViewById(R.id.tv_frcm);
		tv_fr_us_car_tdl = (TextView) findViewById(R.id.tv_frus);
		tv_rl_cm_car_tdl = (TextView) findViewById(R.id.tv_rlcm);
		tv_rl_us_car_tdl = (TextView) findViewById(R.id.tv_rlus);
		tv_rr_cm_car_tdl = (TextView) findViewById(R.id.tv_rrcm);
		tv_rr_us_car_tdl = (TextView) findViewById(R.id.tv_rrus);
		tv_subw_cm_car_tdl = (TextView) findViewById(R.id.tv_subwcm);
		tv_subw_us_car_tdl = (TextView) findViewById(R.id.tv_subwus);

		// Every LongTouchBtn gets the same three hooks: the shared click listener, which acts only
		// on reset; the shared touch listener, which sends on release; and its own long-touch
		// listener, which steps the value.
		btn_fl_tdl_add = (LongTouchBtn) findViewById(R.id.btn_fl_tdl_add);
		btn_fl_tdl_add.setOnClickListener(onClickListener);
		btn_fl_tdl_add.setOnTouchListener(onTouchListener);
		btn_fl_tdl_add.setOnLongTouchListener(
				new LongTouchBtn.LongTouchListener() {
					@Override
					public void onLongTouch() {
						// Steps the shared value first and then clamps, so a step from 210 gives
						// 211, which is put back to 210; both branches then refresh the labels,
						// e.g. 10 cm shows 289 us (10 / 0.0346 = 289.02).
						app._tdls[1]++;
						if (app._tdls[1] > TDLVALUE) {
							app._tdls[1] = TDLVALUE;
							tv_fl_cm_car_tdl.setText(app._tdls[1] + "cm");
							tv_fl_us_car_tdl.setText((int) Math.floor(app._tdls[1] / 0.0346) + "us");
						} else {
							tv_fl_cm_car_tdl.setText(app._tdls[1] + "cm");
							tv_fl_us_car_tdl.setText((int) Math.floor(app._tdls[1] / 0.0346) + "us");
						}
					}
				}, SLEEPTIME);

		btn_fl_tdl_subtract = (LongTouchBtn) findViewById(
				R.id.btn_fl_tdl_subtract);
		btn_fl_tdl_subtract.setOnClickListener(onClickListener);
		btn_fl_tdl_subtract.setOnTouchListener(onTouchListener);
		btn_fl_tdl_subtract.setOnLongTouchListener(
				new LongTouchBtn.LongTouchListener() {
					@Override
					public void onLongTouch() {
						// The lower bound is 0: a step from 0 gives -1, which is put back to 0
						// before display. Nothing is sent here; onTouchListener sends the final
						// value when the finger lifts.
						app._tdls[1]--;
						if (app._tdls[1] < 0) {
							app._tdls[1] = 0;
							tv_fl_cm_car_tdl.setText(app._tdls[1] + "cm");
							tv_fl_us_car_tdl.setText((int) Math.floor(app._tdls[1] / 0.0346) + "us");
						} else {
							tv_fl_cm_car_tdl.setText(app._tdls[1] + "cm");
							tv_fl_us_car_tdl.setText((int) Math.floor(app._tdls[1] / 0.0346) + "us");
						}
					}
				}, SLEEPTIME);

		btn_fr_tdl_add = (LongTouchBtn) findViewById(R.id.btn_fr_tdl_add);
		btn_fr_tdl_add.setOnClickListener(onClickListener);
		btn_fr_tdl_add.setOnTouchListener(onTouchListener);
		btn_fr_tdl_add.setOnLongTouchListener(
				new LongTouchBtn.LongTouchListener() {
					@Override
					public void onLongTouch() {
						app._tdls[0]++;
						if (app._tdls[0] > TDLVALUE) {
							app._tdls[0] = TDLVALUE;
							tv_fr_cm_car_tdl.setText(app._tdls[0] + "cm");
							tv_fr_us_car_tdl.setText((int) Math.floor(app._tdls[0] / 0.0346) + "us");
						} else {
							tv_fr_cm_car_tdl.setText(app._tdls[0] + "cm");
							tv_fr_us_car_tdl.setText((int) Math.floor(app._tdls[0] / 0.0346) + "us");
						}
					}
				}, SLEEPTIME);

		btn_fr_tdl_subtract = (LongTouchBtn) findViewById(
				R.id.btn_fr_tdl_subtract);
		btn_fr_tdl_subtract.setOnClickListener(onClickListener);
		btn_fr_tdl_subtract.setOnTouchListener(onTouchListener);
		btn_fr_tdl_subtract.setOnLongTouchListener(
				new LongTouchBtn.LongTouchListener() {
					@Override
					public void onLongTouch() {
						app._tdls[0]--;
						if (app._tdls[0] < 0) {
							app._tdls[0] = 0;
							tv_fr_cm_car_tdl.setText(app._tdls[0] + "cm");
							tv_fr_us_car_tdl.setText((int) Math.floor(app._tdls[0] / 0.0346) + "us");
						} else {
							tv_fr_cm_car_tdl.setText(app._tdls[0] + "cm");
							tv_fr_us_car_tdl.setText((int) Math.floor(app._tdls[0] / 0.0346) + "us");
						}
					}
				}, SLEEPTIME);

		btn_rl_tdl_add = (LongTouchBtn) findViewById(R.id.btn_rl_tdl_add);
		btn_rl_tdl_add.setOnClickListener(onClickListener);
		btn_rl_tdl_add.setOnTouchListener(onTouchListener);
		btn_rl_tdl_add.setOnLongTouchListener(
				new LongTouchBtn.LongTouchListener() {
					@Override
					public void onLongTouch() {
						app._tdls[3]++;
						if (app._tdls[3] > TDLVALUE) {
							app._tdls[3] = TDLVALUE;
							tv_rl_cm_car_tdl.setText(app._tdls[3] + "cm");
							tv_rl_us_car_tdl.setText((int) Math.floor(app._tdls[3] / 0.0346) + "us");
						} else {
							tv_rl_cm_car_tdl.setText(app._tdls[3] + "cm");
							tv_rl_us_car_tdl.setText((int) Math.floor(app._tdls[3] / 0.0346) + "us");
						}
					}
				}, SLEEPTIME);

		btn_rl_tdl_subtract = (LongTouchBtn) findViewById(
				R.id.btn_rl_tdl_subtract);
		btn_rl_tdl_subtract.setOnClickListener(onClickListener);
		btn_rl_tdl_subtract.setOnTouchListener(onTouchListener);
		btn_rl_tdl_subtract.setOnLongTouchListener(
				new LongTouchBtn.LongTouchListener() {
					@Override
					public void onLongTouch() {
						app._tdls[3]--;
						if (app._tdls[3] < 0) {
							app._tdls[3] = 0;
							tv_rl_cm_car_tdl.setText(app._tdls[3] + "cm");
							tv_rl_us_car_tdl.setText((int) Math.floor(app._tdls[3] / 0.0346) + "us");
						} else {
							tv_rl_cm_car_tdl.setText(app._tdls[3] + "cm");
							tv_rl_us_car_tdl.setText((int) Math.floor(app._tdls[3] / 0.0346) + "us");
						}

					}
				}, SLEEPTIME);

		btn_rr_tdl_add = (LongTouchBtn) findViewById(R.id.btn_rr_tdl_add);
		btn_rr_tdl_add.setOnClickListener(onClickListener);
		btn_rr_tdl_add.setOnTouchListener(onTouchListener);
		btn_rr_tdl_add.setOnLongTouchListener(
				new LongTouchBtn.LongTouchListener() {
					@Override
					public void onLongTouch() {
						app._tdls[2]++;
						if (app._tdls[2] > TDLVALUE) {
							app._tdls[2] = TDLVALUE;
							tv_rr_cm_car_tdl.setText(app._tdls[2] + "cm");
							tv_rr_us_car_tdl.setText((int) Math.floor(app._tdls[2] / 0.0346) + "us");
						} else {
							tv_rr_cm_car_tdl.setText(app._tdls[2] + "cm");
							tv_rr_us_car_tdl.setText((int) Math.floor(app._tdls[2] / 0.0346) + "us");
						}
					}
				}, SLEEPTIME);

		btn_rr_tdl_subtract = (LongTouchBtn) findViewById(
				R.id.btn_rr_tdl_subtract);
		btn_rr_tdl_subtract.setOnClickListener(onClickListener);
		btn_rr_tdl_subtract.setOnTouchListener(onTouchListener);
		btn_rr_tdl_subtract.setOnLongTouchListener(
				new LongTouchBtn.LongTouchListener() {
					@Override
					public void onLongTouch() {
						app._tdls[2]--;
						if (app._tdls[2] < 0) {
							app._tdls[2] = 0;
							tv_rr_cm_car_tdl.setText(app._tdls[2] + "cm");
							tv_rr_us_car_tdl.setText((int) Math.floor(app._tdls[2] / 0.0346) + "us");
						} else {
							tv_rr_cm_car_tdl.setText(app._tdls[2] + "cm");
							tv_rr_us_car_tdl.setText((int) Math.floor(app._tdls[2] / 0.0346) + "us");
						}
					}
				}, SLEEPTIME);

		btn_subw_tdl_add = (LongTouchBtn) findViewById(R.id.btn_subw_tdl_add);
		btn_subw_tdl_add.setOnClickListener(onClickListener);
		btn_subw_tdl_add.setOnTouchListener(onTouchListener);
		btn_subw_tdl_add.setOnLongTouchListener(
				new LongTouchBtn.LongTouchListener() {
					@Override
					public void onLongTouch() {
						app._tdls[4]++;
						if (app._tdls[4] > TDLVALUE) {
							app._tdls[4] = TDLVALUE;
							tv_subw_cm_car_tdl.setText(app._tdls[4] + "cm");
							tv_subw_us_car_tdl.setText((int) Math.floor(app._tdls[4] / 0.0346) + "us");
						} else {
							tv_subw_cm_car_tdl.setText(app._tdls[4] + "cm");
							tv_subw_us_car_tdl.setText((int) Math.floor(app._tdls[4] / 0.0346) + "us");
						}

					}
				}, SLEEPTIME);

		btn_subw_tdl_subtract = (LongTouchBtn) findViewById(
				R.id.btn_subw_tdl_subtract);
		btn_subw_tdl_subtract.setOnClickListener(onClickListener);
		btn_subw_tdl_subtract.setOnTouchListener(onTouchListener);
		btn_subw_tdl_subtract.setOnLongTouchListener(
				new LongTouchBtn.LongTouchListener() {
					@Override
					public void onLongTouch() {
						app._tdls[4]--;
						if (app._tdls[4] < 0) {
							app._tdls[4] = 0;
							tv_subw_cm_car_tdl.setText(app._tdls[4] + "cm");
							tv_subw_us_car_tdl.setText((int) Math.floor(app._tdls[4] / 0.0346) + "us");
						} else {
							tv_subw_cm_car_tdl.setText(app._tdls[4] + "cm");
							tv_subw_us_car_tdl.setText((int) Math.floor(app._tdls[4] / 0.0346) + "us");
						}
					}
				}, SLEEPTIME);

		// Plain Button with no long-touch behaviour; its clicks reach the reset case of
		// onClickListener.
		btn_reset_tdl_car = (Button) findViewById(R.id.btn_reset_car);
		btn_reset_tdl_car.setOnClickListener(onClickListener);
		
		// Runs only after every label is bound, since load writes to all ten TextViews.
		load();
	}

	OnClickListener onClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.btn_reset_car:
				// The loop index doubles as the channel number, so "0" + i gives "00" to "04",
				// matching the array index used by the per-button handlers. Each channel's zero is
				// handed to send even when no device is present, and sendData drops it in that
				// case.
				for (int i = 0; i < 5; i++) {
					send("0" + i, 0);
					app._tdls[i] = 0;
				}
				load();
				break;
			}
		}
	};

	/**
	 * Sends the current value of the pressed button's channel only on ACTION_UP, so a long press
	 * that steps many times ends in a single write on release. The add and subtract buttons of one
	 * channel send the same entry.
	 */
	private View.OnTouchListener onTouchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			switch (v.getId()) {
			case R.id.btn_fl_tdl_add:
				if (event.getAction() == MotionEvent.ACTION_UP)
					send("01", app._tdls[1]);
				break;
			case R.id.btn_fr_tdl_add:
				if (event.getAction() == MotionEvent.ACTION_UP)
					send("00", app._tdls[0]);
				break;
			case R.id.btn_fl_tdl_subtract:
				if (event.getAction() == MotionEvent.ACTION_UP)
					send("01", app._tdls[1]);
				break;
			case R.id.btn_fr_tdl_subtract:
				if (event.getAction() == MotionEvent.ACTION_UP)
					send("00", app._tdls[0]);
				break;
			case R.id.btn_rl_tdl_add:
				if (event.getAction() == MotionEvent.ACTION_UP)
					send("03", app._tdls[3]);
				break;
			case R.id.btn_rr_tdl_add:
				if (event.getAction() == MotionEvent.ACTION_UP)
					send("02", app._tdls[2]);
				break;
			case R.id.btn_rl_tdl_subtract:
				if (event.getAction() == MotionEvent.ACTION_UP)
					send("03", app._tdls[3]);
				break;
			case R.id.btn_rr_tdl_subtract:
				if (event.getAction() == MotionEvent.ACTION_UP)
					send("02", app._tdls[2]);
				break;
			case R.id.btn_subw_tdl_subtract:
				if (event.getAction() == MotionEvent.ACTION_UP)
					send("04", app._tdls[4]);
				break;
			case R.id.btn_subw_tdl_add:
				if (event.getAction() == MotionEvent.ACTION_UP)
					send("04", app._tdls[4]);
				break;
			}
			// Returning false leaves the event unconsumed, so the view still handles it in
			// onTouchEvent, where standard click handling happens.
			return false;

		}
	};

	// btnID 0 increments the value, 1 decrements it; the result is sent
	// on the given channel and shown in cm and us
	private void mLongTouch(int tdlValue, String ch_tdl, TextView tv_cm,
			TextView tv_us) {
		// tdlValue is a copy of the caller's int, so the stepped and clamped result is sent and
		// shown but is not written back to any array; any btnID other than 0 or 1 leaves the value
		// unchanged.
		switch (btnID) {
		case 0:
			tdlValue += 1;
			break;
		case 1:
			tdlValue -= 1;
			break;
		}
		// Only the upper limit is applied here: 210 + 1 becomes 211, is cut back to 210, and is
		// then sent and shown as 210cm and 6069us.
		if (tdlValue > TDLVALUE) {
			tdlValue = TDLVALUE;
			send(ch_tdl, tdlValue);
			tv_cm.setText(tdlValue + "cm");
			tv_us.setText((int) Math.floor(tdlValue / 0.0346) + "us");
		} else {
			send(ch_tdl, tdlValue);
			tv_cm.setText(tdlValue + "cm");
			tv_us.setText((int) Math.floor(tdlValue / 0.0346) + "us");
		}
	}
	
	LongTouchBtn.LongTouchListener longTouchListener 
	= new LongTouchBtn.LongTouchListener() {
		@Override
		public void onLongTouch() {

		}
	};

	/**
	 * Redraws all five label pairs from app._tdls without sending anything; the index order 1, 0,
	 * 3, 2, 4 follows the fl, fr, rl, rr and subw labels.
	 */
	private void load() {
		tv_fl_cm_car_tdl.setText(app._tdls[1] + "cm");
		tv_fl_us_car_tdl.setText((int) Math.floor(app._tdls[1] / 0.0346) + "us");
		tv_fr_cm_car_tdl.setText(app._tdls[0] + "cm");
		tv_fr_us_car_tdl.setText((int) Math.floor(app._tdls[0] / 0.0346) + "us");
		tv_rl_cm_car_tdl.setText(app._tdls[3] + "cm");
		tv_rl_us_car_tdl.setText((int) Math.floor(app._tdls[3] / 0.0346) + "us");
		tv_rr_cm_car_tdl.setText(app._tdls[2] + "cm");
		tv_rr_us_car_tdl.setText((int) Math.floor(app._tdls[2] / 0.0346) + "us");
		tv_subw_cm_car_tdl.setText(app._tdls[4] + "cm");
		tv_subw_us_car_tdl.setText((int) Math.floor(app._tdls[4] / 0.0346) + "us");
	}

	/**
	 * Splits the int into four bytes, lowest first, by shifting and masking; for 210 these are D2
	 * 00 00 00. They are placed after the channel and the fixed 0600 field, between the AA and BB
	 * markers.
	 */
	private void send(String ch_tdl, int tdlValue) {
		byte[] byteCount = new byte[4];
		byteCount[0] = (byte) (tdlValue & 0xFF);
		byteCount[1] = (byte) ((tdlValue >> 8) & 0xFF);
		byteCount[2] = (byte) ((tdlValue >> 16) & 0xFF);
		byteCount[3] = (byte) ((tdlValue >> 24) & 0xFF);

		// frame: AA <channel> 06 00 <value, 4 bytes little-endian> BB
		byte[] data = TransUtils
				.hexStringToBytes("AA" + ch_tdl + "0600"
						+ TransUtils.Bytes2Hex(byteCount, 4) + "BB");
		sendData(data);
	}

	/**
	 * Looks up the device through app.manager on each call, so a connection made or lost after
	 * this screen opened is taken into account; with no device or no connection, the command is
	 * dropped without retry or notice.
	 */
	private void sendData(byte[] command) {
		CubicBLEDevice device = app.manager.cubicBLEDevice;

		if (device != null && device.isConnected()) {
			device.writeValue(command);
		}
	}

}
