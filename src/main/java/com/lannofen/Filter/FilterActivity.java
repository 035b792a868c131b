/*
 * Edits each output channel's high-pass and low-pass filter, slope in dB/Oct and corner frequency
 * in Hz, held in the shared App table _filters, and sends every change to the connected BLE device
 * as a hex frame. Channel buttons set ch_filter and load that channel's row into the four labels.
 * Tapping a label sets order, opens a list or number dialog, writes the new value back and calls
 * MyData, which builds the frame for sendData. Switches and long presses join channel pairs: one
 * channel's row is copied onto its partner and the pairing is saved in App so onCreate can rebuild
 * it.
 */
package com.lannofen.Filter;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.lannofen.ble.R;
import com.lannofen.blelib.CubicBLEDevice;
import com.lannofen.blelib.TransUtils;
import com.lannofen.controls.BorderRelativeLayout;
import com.lannofen.demo.App;
import com.lannofen.demo.ToastUtils;

import java.lang.reflect.Field;

/**
 * Each row of app._filters holds one channel: column 0 is the HPF slope in dB/Oct (0 shows OFF), 1
 * the HPF frequency, 2 the LPF frequency and 3 the LPF slope. The code reads rows 0 to 7.
 */
public class FilterActivity extends Activity {
    private static final String LOG_TAG = "MY_LOG_TAG";
    private Button btn_ch1_filter,btn_ch2_filter,btn_ch3_filter,btn_ch4_filter,btn_ch5_filter,btn_ch6_filter,btn_ch7_filter,btn_ch8_filter,btn_subw_filter;
    private Button btn_ch1_ch2_filter,btn_ch3_ch4_filter,btn_ch5_ch6_filter,btn_ch7_ch8_filter;
    private TextView tv_lpf_f0,tv_lpf_oct,tv_hpf_f0,tv_hpf_oct,tv_joint;
    private Button[] buttons;
    private Button[] buttons_joint;
    private BorderRelativeLayout borderRelativeLayout;
    private Switch ch1_ch2Switch,ch3_ch4Switch,ch5_ch6Switch,ch7_ch8Switch;
    /**
     * Two-digit hex channel code placed after AA in every filter frame and used to choose which
     * _filters rows a dialog writes. The click handler sets "00" to "07" for single channels and
     * "05", "06", "0A" or "0B" for joined pairs. The dialogs treat "05" and "06" as the front and
     * rear pairs.
     */
    private String ch_filter;
    private ImageView img_hpf,img_lpf;
    /**
     * Frame field for the filter side: "04" for high-pass and "05" for low-pass. The click handler
     * sets it just before either dialog opens, so every MyData call follows a click that set it.
     */
    private String order;
    /**
     * Slope code "00" to "04" for OFF, 6, 12, 18 and 24 dB/Oct, taken from a label by updateSlope
     * or from the tapped list item.
     */
    private String slope;
    /**
     * Frequency that MyData sends. It is loaded from the table by updateF0 before the slope list
     * opens, or set from the typed value after a frequency edit.
     */
    private int f0;
    private Context context=this;
    /**
     * Label and list position (0 to 4) of the slope shown when the list opens, filled by
     * judgeItemSelectd; they preselect the list item.
     */
    private String mOct;
    private int mItem;
    /**
     * Held as fields so the anonymous listeners can dismiss them: alertDialog is the pairing list,
     * alertDialog1 the slope list. Each is assigned before its dialog is shown, hence before any
     * of its listeners can run.
     */
    private AlertDialog alertDialog,alertDialog1;
    private App app;
    /**
     * Highlighted channel button. It starts as a new Button that is never added to the layout, so
     * btnColor's first call has a view to reset.
     */
    private Button selectedBtn;
    /**
     * Switch to uncheck when the pairing list is cancelled; set by whichever switch or long press
     * opened it.
     */
    private Switch selectedSwi;
    /**
     * For each of the four pairs, the _filters row a joined pair reads its frequency from: 0 or 1
     * for front, 2 or 3 for rear, 4 or 5 and 6 or 7 for the others. Example: joining as "FL Cover
     * FR" stores 1 in slot 0.
     */
    private int[] ch_index_joint=new int[4];
    private Switch[] switches;
    
    /**
     * False while onCreate restores checked switches, so setChecked(true) reaches the pairing
     * method without opening its dialog; set true once the restore is done.
     */
    private boolean SENDCAN=false;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
	    setContentView(R.layout.activity_filter);
	    app=App.getInstance();
	    // Channel 1 is the target until a button is selected below.
	    ch_filter="00";
	    selectedBtn =new Button(context);
	    selectedSwi=new Switch(context);
	    
	    // The pairing panel starts hidden; the Joint label toggles it.
	    borderRelativeLayout=(BorderRelativeLayout) findViewById(R.id.layout_joint_filter);
	    borderRelativeLayout.setVisibility(View.INVISIBLE);
	    tv_joint=(TextView) findViewById(R.id.tv_joint_filter);
	    tv_joint.setOnClickListener(onClickListener);
 	    ch1_ch2Switch=(Switch) findViewById(R.id.sw_ch1_ch2);
 	    ch1_ch2Switch.setOnCheckedChangeListener(onCheckedChangeListener);
 	    ch3_ch4Switch=(Switch) findViewById(R.id.sw_ch3_ch4);
 	    ch3_ch4Switch.setOnCheckedChangeListener(onCheckedChangeListener);
 	    ch5_ch6Switch=(Switch) findViewById(R.id.sw_ch5_ch6);
 	    ch5_ch6Switch.setOnCheckedChangeListener(onCheckedChangeListener);
 	    ch7_ch8Switch=(Switch) findViewById(R.id.sw_ch7_ch8);
 	    ch7_ch8Switch.setOnCheckedChangeListener(onCheckedChangeListener);
 	    
 	    btn_ch1_ch2_filter=(Button) findViewById(R.id.btn_ch1_ch2_filter);
 	    btn_ch1_ch2_filter.setVisibility(View.INVISIBLE);
 	    btn_ch1_ch2_filter.setOnClickListener(onClickListener);
 	    btn_ch1_ch2_filter.setOnLongClickListener(onLongClickListener);
 	    btn_ch3_ch4_filter=(Button) findViewById(R.id.btn_ch3_ch4_filter);
 	    btn_ch3_ch4_filter.setVisibility(View.INVISIBLE);
 	    btn_ch3_ch4_filter.setOnClickListener(onClickListener);
 	    btn_ch3_ch4_filter.setOnLongClickListener(onLongClickListener);
 	    btn_ch5_ch6_filter=(Button) findViewById(R.id.btn_ch5_ch6_filter);
 	    btn_ch5_ch6_filter.setVisibility(View.INVISIBLE);
 	    btn_ch5_ch6_filter.setOnClickListener(onClickListener);
 	    btn_ch7_ch8_filter=(Button) findViewById(R.id.btn_ch7_ch8_filter);
 	    btn_ch7_ch8_filter.setVisibility(View.INVISIBLE);
 	    btn_ch7_ch8_filter.setOnClickListener(onClickListener);
 	    
 	    img_hpf=(ImageView) findViewById(R.id.img_hpf);
 	    img_lpf=(ImageView) findViewById(R.id.img_lpf);
 	    tv_hpf_f0=(TextView) findViewById(R.id.tv_hpf_f0);
		tv_hpf_f0.setOnClickListener(onClickListener);
		tv_hpf_oct=(TextView) findViewById(R.id.tv_hpf_oct);
		tv_hpf_oct.setOnClickListener(onClickListener);
		tv_lpf_f0=(TextView) findViewById(R.id.tv_lpf_f0);
		tv_lpf_f0.setOnClickListener(onClickListener);
		tv_lpf_oct=(TextView) findViewById(R.id.tv_lpf_oct);
		tv_lpf_oct.setOnClickListener(onClickListener);

		btn_ch1_filter=(Button) findViewById(R.id.btn_ch1_filter);
		btn_ch1_filter.setOnClickListener(onClickListener);
		btn_ch1_filter.setOnLongClickListener(onLongClickListener);
		btn_ch2_filter=(Button) findViewById(R.id.btn_ch2_filter);
		btn_ch2_filter.setOnClickListener(onClickListener);
		btn_ch2_filter.setOnLongClickListener(onLongClickListener);
		btn_ch3_filter=(Button) findViewById(R.id.btn_ch3_filter);
		btn_ch3_filter.setOnClickListener(onClickListener);
		btn_ch3_filter.setOnLongClickListener(onLongClickListener);
		btn_ch4_filter=(Button) findViewById(R.id.btn_ch4_filter);
		btn_ch4_filter.setOnClickListener(onClickListener);
		btn_ch4_filter.setOnLongClickListener(onLongClickListener);
		btn_ch5_filter=(Button) findViewById(R.id.btn_ch5_filter);
		btn_ch5_filter.setOnClickListener(onClickListener);
		btn_ch6_filter=(Button) findViewById(R.id.btn_ch6_filter);
		btn_ch6_filter.setOnClickListener(onClickListener);
		btn_ch7_filter=(Button) findViewById(R.id.btn_ch7_filter);
		btn_ch7_filter.setOnClickListener(onClickListener);
		btn_ch8_filter=(Button) findViewById(R.id.btn_ch8_filter);
		btn_ch8_filter.setOnClickListener(onClickListener);
		btn_subw_filter=(Button) findViewById(R.id.btn_subw_filter);
		btn_subw_filter.setOnClickListener(onClickListener);

        // Shows channel 1's row before any button is selected; the curve images are set later,
        // when the selection click runs updata.
        if (app._filters[0][0]==0) {
            tv_hpf_oct.setText("OFF");
        }else{
            tv_hpf_oct.setText(String.valueOf(app._filters[0][0])+"dB/Oct");
        }
		tv_hpf_f0.setText(String.valueOf(app._filters[0][1])+"Hz");
		tv_lpf_f0.setText(String.valueOf(app._filters[0][2])+"Hz");
		if (app._filters[0][3]==0) {
            tv_lpf_oct.setText("OFF");
        }else{
            tv_lpf_oct.setText(String.valueOf(app._filters[0][3])+"dB/Oct");
        }
		
		// Used only to color the eight channel labels white.
		buttons=new Button[]{btn_ch1_filter,btn_ch2_filter,btn_ch3_filter,btn_ch4_filter,btn_ch5_filter,btn_ch6_filter,btn_ch7_filter,btn_ch8_filter};
		for (int i = 0; i < buttons.length; i++) {
            buttons[i].setTextColor(buttons[i].getResources().getColor(R.color.white));
        }
		// These labels are the prefixes the pairing code matches: the list items start with them,
		// and both the restore code below and the pairing handler compare against "FR", "FL", "RR"
		// and "RL".
		btn_ch1_filter.setText("FR");
		btn_ch2_filter.setText("FL");
		btn_ch3_filter.setText("RR");
		btn_ch4_filter.setText("RL");
		
		switches=new Switch[]{ch1_ch2Switch,ch3_ch4Switch,ch5_ch6Switch,ch7_ch8Switch};
		buttons_joint=new Button[]{btn_ch1_ch2_filter,btn_ch3_ch4_filter,btn_ch5_ch6_filter,btn_ch7_ch8_filter};
		// Rebuilds saved pairs. Checking a switch calls the checked-change listener, which reaches
		// the pairing method but shows nothing while SENDCAN is false; it still sets selectedSwi.
		for (int i = 0; i < app.filterSwitchState.length; i++) {
			if (app.filterSwitchState[i]) {
				// The saved name is the chosen list item, such as "FL Cover FR"; its first word is
				// the covering channel.
				buttons_joint[i].setText(app.jointBtnName_filter[i]);
				switches[i].setChecked(true);
				buttons_joint[i].setVisibility(View.VISIBLE);
				buttons_joint[i].setTextColor(buttons_joint[i].getResources().getColor(R.color.white));
			}else{
				switches[i].setChecked(false);
				buttons_joint[i].setVisibility(View.INVISIBLE);
			}
		}
		
		// For a joined front pair, hides the single buttons and rebuilds the text from the current
		// labels so the covering channel stays first. Example: saved "FL Cover FR" has prefix FL,
		// so the else branch writes "FL Cover FR" again.
		switch (btn_ch1_ch2_filter.getVisibility()) {
		case View.VISIBLE:
			btn_ch1_filter.setVisibility(View.INVISIBLE);
			btn_ch2_filter.setVisibility(View.INVISIBLE);
			if (btn_ch1_ch2_filter.getText().toString().substring(0,2).equals("FR")) {
				btn_ch1_ch2_filter.setText(btn_ch1_filter.getText()+" Cover "+btn_ch2_filter.getText());
			}else{
				btn_ch1_ch2_filter.setText(btn_ch2_filter.getText()+" Cover "+btn_ch1_filter.getText());

			}
			break;
		default:
			break;
		}
		switch (btn_ch3_ch4_filter.getVisibility()) {
		case View.VISIBLE:
			btn_ch3_filter.setVisibility(View.INVISIBLE);
			btn_ch4_filter.setVisibility(View.INVISIBLE);
			if (btn_ch3_ch4_filter.getText().toString().substring(0,2).equals("RR")) {
				btn_ch3_ch4_filter.setText(btn_ch3_filter.getText()+" Cover "+btn_ch4_filter.getText());
			}else{
				btn_ch3_ch4_filter.setText(btn_ch4_filter.getText()+" Cover "+btn_ch3_filter.getText());

			}
			break;
		default:
			break;
		}
		switch (btn_ch5_ch6_filter.getVisibility()) {
		case View.VISIBLE:
			btn_ch5_filter.setVisibility(View.INVISIBLE);
			btn_ch6_filter.setVisibility(View.INVISIBLE);
			// Pairs 5/6 and 7/8 compare three characters, matching labels that start with CH5 or
			// CH7.
			if (btn_ch5_ch6_filter.getText().toString().substring(0,3).equals("CH5")) {
				btn_ch5_ch6_filter.setText(btn_ch5_filter.getText()+" Cover "+btn_ch6_filter.getText());
			}else{
				btn_ch5_ch6_filter.setText(btn_ch6_filter.getText()+" Cover "+btn_ch5_filter.getText());

			}
			break;
		default:
			break;
		}
		switch (btn_ch7_ch8_filter.getVisibility()) {
		case View.VISIBLE:
			btn_ch7_filter.setVisibility(View.INVISIBLE);
			btn_ch8_filter.setVisibility(View.INVISIBLE);
			if (btn_ch7_ch8_filter.getText().toString().substring(0,3).equals("CH7")) {
				btn_ch7_ch8_filter.setText(btn_ch7_filter.getText()+" Cover "+btn_ch8_filter.getText());
			}else{
				btn_ch7_ch8_filter.setText(btn_ch8_filter.getText()+" Cover "+btn_ch7_filter.getText());

			}
			break;
		default:
			break;
		}
		// Records the covering channel's row for each pair, for updateF0. It runs whether or not a
		// pair is joined, so each joint button's text must hold at least two characters (three for
		// the last two pairs) or substring throws. Text with another prefix leaves the slot at 0.
		switch (btn_ch1_ch2_filter.getText().toString().substring(0,2)) {
		case "FR":
			ch_index_joint[0]=0;
			break;
		case "FL":
			ch_index_joint[0]=1;
			break;

		default:
			break;
		}
		switch (btn_ch3_ch4_filter.getText().toString().substring(0,2)) {
		case "RR":
			ch_index_joint[1]=2;
			break;
		case "RL":
			ch_index_joint[1]=3;
			break;

		default:
			break;
		}
		switch (btn_ch5_ch6_filter.getText().toString().substring(0,3)) {
		case "CH5":
			ch_index_joint[2]=4;
			break;
		case "CH6":
			ch_index_joint[2]=5;
			break;

		default:
			break;
		}
		switch (btn_ch7_ch8_filter.getText().toString().substring(0,3)) {
		case "CH7":
			ch_index_joint[3]=6;
			break;
		case "CH8":
			ch_index_joint[3]=7;
			break;

		default:
			break;
		}
		
		// A flag of 1 selects channel 1; otherwise the last selected button is clicked again. The
		// handler switches on the view id, so the saved button picks the same channel and row.
		if (app.filterLoadbtn==1) {
			onClickListener.onClick(btn_ch1_filter);
		}else{
			onClickListener.onClick(app.lastBtn_filter);
		}
		// From here on, checking a switch opens the pairing list.
		SENDCAN=true;
		app.filterLoadbtn=0;
		
		// Channels 5 to 8 and the Joint label end up hidden, whatever the restore above did with
		// them.
		tv_joint.setVisibility(View.INVISIBLE);
		btn_ch5_filter.setVisibility(View.INVISIBLE);
		btn_ch6_filter.setVisibility(View.INVISIBLE);
		btn_ch7_filter.setVisibility(View.INVISIBLE);
		btn_ch8_filter.setVisibility(View.INVISIBLE);
    }
    
    /**
     * Converts a stored slope code in place: 0 stays 0 and 1 to 4 become 6, 12, 18 and 24. Other
     * values, including ones already in dB/Oct, are left alone, so a second call changes nothing.
     * Example: code 3 becomes 18.
     */
    private void replaceSlope(int ch,int index){
    	switch (app._filters[ch][index]) {
		case 0:
			app._filters[ch][index]=0;
			break;
		case 1:
			app._filters[ch][index]=6;
			break;
		case 2:
			app._filters[ch][index]=12;
			break;
		case 3:
			app._filters[ch][index]=18;
			break;
		case 4:
			app._filters[ch][index]=24;
			break;

		default:
			break;
		}
    }
    
    /**
     * Chooses both curve images from the slope labels, so it must run after the labels are set. A
     * label outside the five known texts keeps the current image.
     */
    private void judgeImg(){
    	switch (tv_hpf_oct.getText().toString()) {
		case "OFF":
			img_hpf.setImageResource(R.drawable.hzt);
			break;
		case "6dB/Oct":
			img_hpf.setImageResource(R.drawable.h6);
			break;
		case "12dB/Oct":
			img_hpf.setImageResource(R.drawable.h12);
			break;
		case "18dB/Oct":
			img_hpf.setImageResource(R.drawable.h18);
			break;
		case "24dB/Oct":
			img_hpf.setImageResource(R.drawable.h24);
			break;

		default:
			break;
		}
		switch (tv_lpf_oct.getText().toString()) {
		case "OFF":
			img_lpf.setImageResource(R.drawable.lzt);
			break;
		case "6dB/Oct":
			img_lpf.setImageResource(R.drawable.l6);
			break;
		case "12dB/Oct":
			img_lpf.setImageResource(R.drawable.l12);
			break;
		case "18dB/Oct":
			img_lpf.setImageResource(R.drawable.l18);
			break;
		case "24dB/Oct":
			img_lpf.setImageResource(R.drawable.l24);
			break;

		default:
			break;
		}
    }
    
    /**
     * Confirms splitting a joined pair after a long press on its button: 0 is front, 1 is rear.
     * Cancel has no listener and just closes the dialog.
     */
    private void alertWindow(final int i){
    	AlertDialog alertDialog=new AlertDialog.Builder(this)
				.setTitle("Separate")
				.setMessage("Press OK to Separate")
				.setPositiveButton("OK",new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Only 0 and 1 restore buttons and reselect the first channel; any other
						// index only clears the saved state.
						switch (i) {
						case 0:
							btn_ch1_ch2_filter.setVisibility(View.INVISIBLE);
					        btn_ch1_filter.setVisibility(View.VISIBLE);
					        btn_ch2_filter.setVisibility(View.VISIBLE);
					        // Selecting channel 1 resets ch_filter from the pair code to a single
					        // channel.
					        onClickListener.onClick(btn_ch1_filter);
							break;
						case 1:
							btn_ch3_ch4_filter.setVisibility(View.INVISIBLE);
					        btn_ch3_filter.setVisibility(View.VISIBLE);
					        btn_ch4_filter.setVisibility(View.VISIBLE);
					        onClickListener.onClick(btn_ch3_filter);
							break;

						default:
							break;
						}
						app.filterSwitchState[i]=false;
						// The pair's switch goes off with the saved state.
						switches[i].setChecked(false);
					}
				})
				.setNegativeButton("Cancel", null).create();
		// Only the buttons close the dialog, not a tap outside it.
		alertDialog.setCanceledOnTouchOutside(false);
		alertDialog.show();

    }

    /**
     * getDrawable with a theme argument needs API 21.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
	private void btnColor(Button btn){
		// A repeated tap on the same button just reapplies the selected background. A new button
		// is highlighted, the old one reset, and the choice saved in App for the next onCreate.
		if (btn!=selectedBtn) {
			selectedBtn.setBackground(getResources().getDrawable(R.drawable.btn_bg_normal, null));
			btn.setBackground(getResources().getDrawable(R.drawable.btn_bg_selected, null));
			selectedBtn=btn;
			app.lastBtn_filter=btn;
		}else{
			selectedBtn.setBackground(getResources().getDrawable(R.drawable.btn_bg_selected, null));
		}
	}
	
	/**
	 * Loads row index into the four labels, writing OFF for a slope of 0, then refreshes the
	 * images. Example: row {12, 80, 5000, 0} shows 12dB/Oct, 80Hz, 5000Hz and OFF.
	 */
	private void updata(int index){
		if (app._filters[index][0]==0) {
            tv_hpf_oct.setText("OFF");
        }else{
            tv_hpf_oct.setText(String.valueOf(app._filters[index][0])+"dB/Oct");
        }
		tv_hpf_f0.setText(String.valueOf(app._filters[index][1])+"Hz");
		tv_lpf_f0.setText(String.valueOf(app._filters[index][2])+"Hz");
		if (app._filters[index][3]==0) {
            tv_lpf_oct.setText("OFF");
        }else{
            tv_lpf_oct.setText(String.valueOf(app._filters[index][3])+"dB/Oct");
        }
		judgeImg();		
	}
	
	/**
	 * Maps a slope label to its text and list position; unknown text keeps the previous values.
	 */
	private void judgeItemSelectd(TextView textView){
		switch (textView.getText().toString()) {
		case "OFF":
			mOct="OFF";
			mItem=0;
			break;
		case "6dB/Oct":
			mOct="6dB/Oct";
			mItem=1;
			break;
		case "12dB/Oct":
			mOct="12dB/Oct";
			mItem=2;
			break;
		case "18dB/Oct":
			mOct="18dB/Oct";
			mItem=3;
			break;
		case "24dB/Oct":
			mOct="24dB/Oct";
			mItem=4;
			break;

		default:
			break;
		}
	}
	
	/**
	 * Slope list for the current channel. octindex is both the _filters column written (0 for
	 * high-pass, 3 for low-pass) and the choice of curve image.
	 */
	private void alertWindow(final TextView tv,final int octindex){
    	// One-element arrays let the anonymous listeners write values that the OK handler reads.
    	// Until an item is tapped they hold the shown slope: its label, its dB/Oct (six per list
    	// position) and, in slope, its code.
    	final String[] oct={mOct};
		final int[] intslope={mItem*6};
		updateSlope(tv);
        final String[] items={"OFF","6dB/Oct","12dB/Oct","18dB/Oct","24dB/Oct"};
		AlertDialog.Builder alertBuilder=new AlertDialog.Builder(context);
		alertBuilder.setTitle("Select");
		// Preselects the shown slope. A tap only records the choice and updates slope; nothing is
		// stored or sent until OK. Example: a label of 18dB/Oct gives position 3 and an initial
		// intslope of 18.
		alertBuilder.setSingleChoiceItems(items, mItem, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialogInterface, int which) {
				Toast.makeText(context, items[which], Toast.LENGTH_SHORT).show();
				oct[0]=items[which];
				switch (items[which]) {
				case "OFF":
					slope="00";	
					intslope[0]=0;
					break;
				case "6dB/Oct":
					slope="01";	
					intslope[0]=6;
					break;
				case "12dB/Oct":
					slope="02";	
					intslope[0]=12;
					break;
				case "18dB/Oct":
					slope="03";	
					intslope[0]=18;
					break;
				case "24dB/Oct":
					slope="04";	
					intslope[0]=24;
					break;

				default:
					break;
				}
			}
		});
		alertBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialogInterface, int which) {
				tv.setText(oct[0]);
				// Only columns 0 and 3 change an image; the label was set just above.
				switch (octindex) {
				case 0:
					switch (oct[0]) {
					case "OFF":
						img_hpf.setImageResource(R.drawable.hzt);
						break;
					case "6dB/Oct":
						img_hpf.setImageResource(R.drawable.h6);
						break;
					case "12dB/Oct":
						img_hpf.setImageResource(R.drawable.h12);
						break;
					case "18dB/Oct":
						img_hpf.setImageResource(R.drawable.h18);
						break;
					case "24dB/Oct":
						img_hpf.setImageResource(R.drawable.h24);
						break;

					default:
						break;
					}
					break;
				case 3:
					switch (oct[0]) {
					case "OFF":
						img_lpf.setImageResource(R.drawable.lzt);
						break;
					case "6dB/Oct":
						img_lpf.setImageResource(R.drawable.l6);
						break;
					case "12dB/Oct":
						img_lpf.setImageResource(R.drawable.l12);
						break;
					case "18dB/Oct":
						img_lpf.setImageResource(R.drawable.l18);
						break;
					case "24dB/Oct":
						img_lpf.setImageResource(R.drawable.l24);
						break;

					default:
						break;
					}
					break;
				default:
					break;
				}
				// Writes the dB value into the row the code names. The pair codes "05" and "06"
				// write both rows of the front or rear pair, which keeps joined rows equal. "07",
				// "0A" and "0B" match no case, so the table is unchanged and only the frame goes
				// out.
				switch (ch_filter) {
				case "00":
					app._filters[0][octindex]=intslope[0];
					break;
				case "01":
					app._filters[1][octindex]=intslope[0];
					break;
				case "02":
					app._filters[2][octindex]=intslope[0];
					break;
				case "03":
					app._filters[3][octindex]=intslope[0];
					break;
				case "04":
					app._filters[4][octindex]=intslope[0];
					break;
				case "05":
					app._filters[0][octindex]=intslope[0];
					app._filters[1][octindex]=intslope[0];
					break;
				case "06":
					app._filters[2][octindex]=intslope[0];
					app._filters[3][octindex]=intslope[0];
					break;

				default:
					break;
				}
				// f0 still holds the frequency updateF0 read when the list opened, so the frame
				// carries the unchanged corner frequency with the new slope code.
				MyData(f0);
				alertDialog1.dismiss();
			}
		});
		alertBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialogInterface, int which) {
				alertDialog1.dismiss();
			}
		});
		alertDialog1=alertBuilder.create();
		alertDialog1.show();
	}
	
	private void updateHPF_F0(){
		updateF0(1);
	}
	
	private void updateLPF_F0(){
		updateF0(2);
	}
	
	/**
	 * Reads the frequency column (1 high-pass, 2 low-pass) for the current channel into f0. Pair
	 * codes read the covering channel's row through ch_index_joint; "07", "0A" and "0B" leave f0
	 * as it was.
	 */
	private void updateF0(int index){
		switch (ch_filter) {
		case "00":
			f0=app._filters[0][index];
			break;
		case "01":
			f0=app._filters[1][index];
			break;
		case "02":
			f0=app._filters[2][index];
			break;
		case "03":
			f0=app._filters[3][index];
			break;
		case "04":
			f0=app._filters[4][index];
			break;
		case "05":
			f0=app._filters[ch_index_joint[0]][index];
			break;
		case "06":
			f0=app._filters[ch_index_joint[1]][index];
			break;

		default:
			break;
		}
	}
	
	/**
	 * Same label-to-code table as the list handler; unknown text leaves slope unchanged.
	 */
	private void updateSlope(TextView textView){
		switch (textView.getText().toString()) {
		case "OFF":
			slope="00";
			break;
		case "6dB/Oct":
			slope="01";
			break;
		case "12dB/Oct":
			slope="02";
			break;
		case "18dB/Oct":
			slope="03";
			break;
		case "24dB/Oct":
			slope="04";
			break;

		default:
			break;
		}
	}

	/**
	 * Frequency entry for the label passed in: hpf_or_lpf 0 writes column 1 and 1 writes column 2.
	 * The label text must end in a two-character unit, which the prefill removes.
	 */
	private void alertEditText(final TextView textView,final int hpf_or_lpf){
		LayoutInflater li=LayoutInflater.from(context);
		View promptsView=li.inflate(R.layout.prompts, null);
		AlertDialog.Builder alertDialogBuilder=new AlertDialog.Builder(context);
		alertDialogBuilder.setView(promptsView);

		final EditText userInput=(EditText) promptsView.findViewById(R.id.editTextDialogUserInput);
		userInput.setText(textView.getText().toString().substring(0, textView.getText().toString().length()-2));//strip the "Hz" suffix
		userInput.setSelection(userInput.getText().length());
		// With setCancelable(false) only the two buttons close the dialog. Rejected input clears
		// the showing flag through canCloseDialog, so the dialog stays open for another try.
		alertDialogBuilder.setCancelable(false).setPositiveButton("OK",  new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int id) {
				
			    if (TextUtils.isEmpty(userInput.getText())) {
			    	toastRunOnUi("can not empty");
			    	canCloseDialog(dialog,false);
			    }else {
			    	try {
			    		double num=Double.valueOf(userInput.getText().toString());
						// Accepts 20 to 20000 inclusive: 19.9 and 20000.5 are refused, 20 and
						// 20000 pass.
						if (num>20000||num<20) {
							toastRunOnUi("Type in 20~20000");
							canCloseDialog(dialog,false);
							return;
						}
						// The cast drops any fraction, so 150.9 is stored and sent as 150.
						switch (hpf_or_lpf) {
						case 0:
							update(1, (int)num);
							break;
						case 1:
							update(2, (int)num);
							break;

						default:
							break;
						}
					} catch (NumberFormatException e) {
						e.printStackTrace();
						// Text that is no number, such as a lone ".", is refused like a value
						// out of range.
						toastRunOnUi("Type in 20~20000");
						canCloseDialog(dialog,false);
						return;
					}
					// The label shows the typed text with Hz added. The flag is set back to true
					// so this click closes the dialog.
					textView.setText(userInput.getText()+"Hz");
					MyData(f0);
					canCloseDialog(dialog,true);
			    }
			}
			
			// Same row mapping as the slope list. It also sets f0, so MyData sends the new value.
			private void update(int index,int num){
				switch (ch_filter) {
				case "00":
					app._filters[0][index]=num;
					break;
				case "01":
					app._filters[1][index]=num;
					break;
				case "02":
					app._filters[2][index]=num;
					break;
				case "03":
					app._filters[3][index]=num;
					break;
				case "04":
					app._filters[4][index]=num;
					break;
				case "05":
					app._filters[0][index]=num;
					app._filters[1][index]=num;
					break;
				case "06":
					app._filters[2][index]=num;
					app._filters[3][index]=num;
					break;

				default:
					break;
				}
				f0=num;
			}
		}).setNegativeButton("Cancel",new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog,int id) {
						dialog.cancel();
						// The flag may still be false from a rejected entry; setting it true lets
						// the dismissal that follows the click close the dialog.
						canCloseDialog(dialog,true);
					}
		});
		// 创建对话框并显示
		AlertDialog alertDialog=alertDialogBuilder.create();
		alertDialog.show();
	}
	
	// Toggles Dialog.mShowing via reflection so that a button click can keep the dialog open
	private void canCloseDialog(DialogInterface dialog,boolean boo){
		// getSuperclass assumes the runtime class directly extends the class that declares
		// mShowing, as AlertDialog does with Dialog. Any failure is printed and ignored, leaving
		// the dialog's normal closing.
		try {
			Field field=dialog.getClass().getSuperclass().getDeclaredField("mShowing");
			field.setAccessible(true);
			field.set(dialog, boo);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Builds the nine-byte frame: AA, channel, order, slope, the frequency as four bytes with the
	 * least significant first, then BB. Example: channel 00, high-pass order 04, slope 02 and 80
	 * Hz give frequency bytes 50 00 00 00, so the hex is AA00040250000000BB if Bytes2Hex writes
	 * bytes in array order.
	 */
	private void MyData(int frequency){
		byte[] frequencyByte={
			    (byte)(frequency & 0xff),
			    (byte)((frequency >> 8) & 0xff),
			    (byte)((frequency >> 16) & 0xff),
			    (byte)((frequency >> 24) & 0xff)};
		String data="AA"+ch_filter+order+slope+TransUtils.Bytes2Hex(frequencyByte, 4)+"BB";
		sendData(TransUtils.hexStringToBytes(data));
	}
    
    /**
     * Returns with a toast when there is no device or it is not connected. Edits still change the
     * table, but nothing is sent.
     */
    private void sendData(byte[] data) {
		CubicBLEDevice cubicBLEDevice = app.manager.cubicBLEDevice;
		if (cubicBLEDevice == null || !cubicBLEDevice.isConnected()) {
            toastRunOnUi("No Connect");
			return;
		}
		Log.v(LOG_TAG, "你要发送的数据为:" + data);
		cubicBLEDevice.writeValue(data);
	}

	/**
	 * Checking a pair switch opens the pairing list. The switch is recorded after the call because
	 * the dialog's listeners run only on later taps. Unchecking, whether by the user, by Cancel in
	 * that list or by the split dialog, shows the two single buttons again, selects the pair's
	 * first channel and clears the saved state.
	 */
	CompoundButton.OnCheckedChangeListener onCheckedChangeListener=new CompoundButton.OnCheckedChangeListener() {
		
		@Override
		public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
			switch (compoundButton.getId()) {
			case R.id.sw_ch1_ch2:
				if (isChecked) {//open
					// Channel codes 00 and 01 go into the link frame; the list handler swaps the
					// joint button and the two single buttons.
					alertWindow(btn_ch1_filter.getText().toString(), btn_ch2_filter.getText().toString(),"00","01",btn_ch1_ch2_filter,btn_ch1_filter,btn_ch2_filter);
					selectedSwi=ch1_ch2Switch;
				}
				else {
					btn_ch1_ch2_filter.setVisibility(View.INVISIBLE);
					borderRelativeLayout.setVisibility(View.INVISIBLE);
					btn_ch1_filter.setVisibility(View.VISIBLE);
					btn_ch2_filter.setVisibility(View.VISIBLE);
					tv_joint.setText("Joint");
					onClickListener.onClick(btn_ch1_filter);
					app.filterSwitchState[0]=false;
				}
				break;
			case R.id.sw_ch3_ch4:
				if (isChecked) {//open
					alertWindow(btn_ch3_filter.getText().toString(), btn_ch4_filter.getText().toString(),"02","03",btn_ch3_ch4_filter,btn_ch3_filter,btn_ch4_filter);
					selectedSwi=ch3_ch4Switch;
				}
				else {
					btn_ch3_ch4_filter.setVisibility(View.INVISIBLE);
					borderRelativeLayout.setVisibility(View.INVISIBLE);
					btn_ch3_filter.setVisibility(View.VISIBLE);
					btn_ch4_filter.setVisibility(View.VISIBLE);
					tv_joint.setText("Joint");
					onClickListener.onClick(btn_ch3_filter);
					app.filterSwitchState[1]=false;
				}
				break;
			case R.id.sw_ch5_ch6:
				if (isChecked) {//open
					alertWindow(btn_ch5_filter.getText().toString(), btn_ch6_filter.getText().toString(),"04","05",btn_ch5_ch6_filter,btn_ch5_filter,btn_ch6_filter);
					selectedSwi=ch5_ch6Switch;
				}
				else {
					btn_ch5_ch6_filter.setVisibility(View.INVISIBLE);
					borderRelativeLayout.setVisibility(View.INVISIBLE);
					btn_ch5_filter.setVisibility(View.VISIBLE);
					btn_ch6_filter.setVisibility(View.VISIBLE);
					tv_joint.setText("Joint");
					onClickListener.onClick(btn_ch5_filter);
					app.filterSwitchState[2]=false;
				}
				break;
			case R.id.sw_ch7_ch8:
				if (isChecked) {//open
					alertWindow(btn_ch7_filter.getText().toString(), btn_ch8_filter.getText().toString(),"06","07",btn_ch7_ch8_filter,btn_ch7_filter,btn_ch8_filter);
					selectedSwi=ch7_ch8Switch;
				}
				else {
					btn_ch7_ch8_filter.setVisibility(View.INVISIBLE);
					borderRelativeLayout.setVisibility(View.INVISIBLE);
					btn_ch7_filter.setVisibility(View.VISIBLE);
					btn_ch8_filter.setVisibility(View.VISIBLE);
					tv_joint.setText("Joint");
					onClickListener.onClick(btn_ch7_filter);
					app.filterSwitchState[3]=false;
				}
				break;

			default:
				break;
			}
		}
	};
	
	/**
	 * A long press on a single front or rear channel opens the pairing list without touching the
	 * switch; on a joined button it asks to split. Returning false leaves the event unconsumed, so
	 * the click handler also selects the pressed button when it is released.
	 */
	View.OnLongClickListener onLongClickListener=new View.OnLongClickListener() {
		
		@Override
		public boolean onLongClick(View view) {
			switch (view.getId()) {
			case R.id.btn_ch1_filter:
				alertWindow(btn_ch1_filter.getText().toString(), btn_ch2_filter.getText().toString(),"00","01",btn_ch1_ch2_filter,btn_ch1_filter,btn_ch2_filter);
				// Cancel unchecks this pair's switch, which is off here, and no other.
				selectedSwi=ch1_ch2Switch;
				break;
			case R.id.btn_ch2_filter:
				alertWindow(btn_ch1_filter.getText().toString(), btn_ch2_filter.getText().toString(),"00","01",btn_ch1_ch2_filter,btn_ch1_filter,btn_ch2_filter);
				selectedSwi=ch1_ch2Switch;
				break;
			case R.id.btn_ch3_filter:
				alertWindow(btn_ch3_filter.getText().toString(), btn_ch4_filter.getText().toString(),"02","03",btn_ch3_ch4_filter,btn_ch3_filter,btn_ch4_filter);
				selectedSwi=ch3_ch4Switch;
				break;
			case R.id.btn_ch4_filter:
				alertWindow(btn_ch3_filter.getText().toString(), btn_ch4_filter.getText().toString(),"02","03",btn_ch3_ch4_filter,btn_ch3_filter,btn_ch4_filter);
				selectedSwi=ch3_ch4Switch;
				break;

			case R.id.btn_ch1_ch2_filter:
				alertWindow(0);
				break;
			case R.id.btn_ch3_ch4_filter:
				alertWindow(1);
				break;
			default:
				break;
			}
			return false;
		}
	};
	
	/**
	 * Central dispatch on view id. It is also called directly with a view to select a channel.
	 */
	View.OnClickListener onClickListener=new View.OnClickListener() {
		
		@Override
		public void onClick(View view) {
			switch (view.getId()) {
			case R.id.tv_joint_filter:
				// Toggles the pairing panel, using the label text itself as the state.
				if (tv_joint.getText().toString().equals("Joint")) {
					tv_joint.setText("Cancel");
					borderRelativeLayout.setVisibility(View.VISIBLE);
				}else{
					tv_joint.setText("Joint");
					borderRelativeLayout.setVisibility(View.INVISIBLE);
				}
				break;
			case R.id.tv_hpf_oct:
				// order and f0 must be set before the list opens, because its OK handler sends
				// them without reading the table again.
				order = "04";
		        updateHPF_F0();
		        judgeItemSelectd(tv_hpf_oct);
		        alertWindow(tv_hpf_oct, 0);
				break;
			case R.id.tv_hpf_f0:
				// The frame also carries the slope code, taken here from the matching slope label.
				order = "04";
				updateSlope(tv_hpf_oct);
				alertEditText(tv_hpf_f0, 0);					
				break;
			case R.id.tv_lpf_f0:
				order = "05";
				updateSlope(tv_lpf_oct);
				alertEditText(tv_lpf_f0, 1);					
				break;
			case R.id.tv_lpf_oct:
				order = "05";
		        updateLPF_F0();
		        judgeItemSelectd(tv_lpf_oct);
		        alertWindow(tv_lpf_oct, 3);
				break;
			case R.id.btn_ch2_filter:
				ch_filter="01";
				updata(1);
				btnColor(btn_ch2_filter);
				break;
			case R.id.btn_ch1_filter:
				ch_filter="00";
				updata(0);
				btnColor(btn_ch1_filter);
				break;
			case R.id.btn_ch4_filter:
				ch_filter="03";
				updata(3);
				btnColor(btn_ch4_filter);
				break;
			case R.id.btn_ch3_filter:
				ch_filter="02";
				updata(2);
				btnColor(btn_ch3_filter);
				break;
			case R.id.btn_ch5_filter:
				ch_filter="04";
				updata(4);
				btnColor(btn_ch5_filter);
				break;
			case R.id.btn_ch6_filter:
				ch_filter="05";
				updata(5);
				btnColor(btn_ch6_filter);
				break;
			case R.id.btn_ch7_filter:
				ch_filter="06";
				updata(6);
				btnColor(btn_ch7_filter);
				break;
			case R.id.btn_ch8_filter:
				ch_filter="07";
				updata(7);
				btnColor(btn_ch8_filter);
				break;
			// Front pair: rows 0 and 1 are equal after joining, so row 0 shows the pair's values.
			// "05" makes the dialogs write both rows.
			case R.id.btn_ch1_ch2_filter:
				ch_filter="05";
				updata(0);
				btnColor(btn_ch1_ch2_filter);
				break;
			case R.id.btn_ch3_ch4_filter:
				ch_filter="06";
				updata(2);
				btnColor(btn_ch3_ch4_filter);
				break;
			case R.id.btn_ch5_ch6_filter:
				ch_filter="0A";
				updata(4);
				btnColor(btn_ch5_ch6_filter);
				break;
			// Same code and row as channel 5.
			case R.id.btn_subw_filter:
				ch_filter="04";
				updata(4);
				btnColor(btn_subw_filter);
				break;
			case R.id.btn_ch7_ch8_filter:
				ch_filter="0B";
				updata(6);
				btnColor(btn_ch7_ch8_filter);
				break;

			default:
				break;
			}
		}
	};
    
    /**
     * Pairing list for two channels, shown only when SENDCAN is true. Item 0 makes the second
     * channel cover the first and item 1 the reverse; a tap acts at once, with no OK. Example: for
     * FR and FL, item 0 is "FL Cover FR" and sends AA 01 11 00 00000000 BB.
     */
    private void alertWindow(final String ch_f,final String ch_r,final String ch_f_order,final String ch_r_order,
    		final Button btn,final Button btn1,final Button btn2){
    	if (SENDCAN) {
    		String strch_f=ch_f+" Cover "+ch_r;
    		String strch_r=ch_r+" Cover "+ch_f;
    		final String[] items={strch_r, strch_f};
    		final String[] SENDORDER=new String[1];
    		final String[] selectStrItem=new String[1];
    		
    		AlertDialog.Builder alertBuilder=new AlertDialog.Builder(context);
    		alertBuilder.setTitle("Integrate Left and Right Channel");
    		alertBuilder.setSingleChoiceItems(items, 0, new DialogInterface.OnClickListener() {
    			
    			@Override
    			public void onClick(DialogInterface dialogInterface, int which) {
    				Toast.makeText(context, items[which], Toast.LENGTH_SHORT).show();
    				selectStrItem[0]=items[which];
    				switch (which) {
    				case 0:
    					SENDORDER[0]="AA"+ch_r_order+"11"+ch_f_order+"00000000BB";
    					break;
    				case 1:
    					SENDORDER[0]="AA"+ch_f_order+"11"+ch_r_order+"00000000BB";
    					break;

    				default:
    					break;
    				}
    				sendData(TransUtils.hexStringToBytes(SENDORDER[0]));
    				
    				// Hides the panel and shows the joint button in place of the two singles.
    				borderRelativeLayout.setVisibility(View.INVISIBLE);
    				btn.setVisibility(View.VISIBLE);
    				btn1.setVisibility(View.INVISIBLE);
    				btn2.setVisibility(View.INVISIBLE);
    				tv_joint.setText("Joint");
    				
    				// The covering channel's row is copied onto its partner and the pairing saved
    				// for onCreate. Any other prefix matches no case: the frame goes out and the
    				// buttons swap, but no row is copied and nothing is saved.
    				switch (selectStrItem[0].substring(0, 2)) {
    				case "FR":
    					app._filters[1][0]=app._filters[0][0];
    					app._filters[1][1]=app._filters[0][1];
    					app._filters[1][2]=app._filters[0][2];
    					app._filters[1][3]=app._filters[0][3];
    					ch_filter="05";
    					ch_index_joint[0]=0;
    					app.jointBtnName_filter[0]=selectStrItem[0];
    					app.filterSwitchState[0]=true;
    					// The joint button shows Front; the saved item text restores the cover
    					// name on the next onCreate.
    					btn.setText("Front");
    					break;
    				case "FL":
    					app._filters[0][0]=app._filters[1][0];
    					app._filters[0][1]=app._filters[1][1];
    					app._filters[0][2]=app._filters[1][2];
    					app._filters[0][3]=app._filters[1][3];
    					ch_filter="05";
    					ch_index_joint[0]=1;
    					app.jointBtnName_filter[0]=selectStrItem[0];
    					app.filterSwitchState[0]=true;
    					btn.setText("Front");
    					break;
    				case "RR":
    					app._filters[3][0]=app._filters[2][0];
    					app._filters[3][1]=app._filters[2][1];
    					app._filters[3][2]=app._filters[2][2];
    					app._filters[3][3]=app._filters[2][3];
    					ch_filter="06";
    					ch_index_joint[1]=2;
    					app.jointBtnName_filter[1]=selectStrItem[0];
    					app.filterSwitchState[1]=true;
    					btn.setText("Rear");
    					break;
    				case "RL":
    					app._filters[2][0]=app._filters[3][0];
    					app._filters[2][1]=app._filters[3][1];
    					app._filters[2][2]=app._filters[3][2];
    					app._filters[2][3]=app._filters[3][3];
    					ch_filter="06";
    					ch_index_joint[1]=3;
    					app.jointBtnName_filter[1]=selectStrItem[0];
    					app.filterSwitchState[1]=true;
    					btn.setText("Rear");
    					break;

    				default:
    					break;
    				}
    				
    				// Selects the joint button, which sets its pair code and loads its row, then
    				// closes the list through the field assigned below.
    				onClickListener.onClick(btn);
    				alertDialog.dismiss();
    			}
    		});
    		// The positive button is labelled Cancel. Unchecking the recorded switch runs its off
    		// branch when it was checked, which restores the single buttons.
    		alertBuilder.setPositiveButton("Cancel", new DialogInterface.OnClickListener() {
    			
    			@Override
    			public void onClick(DialogInterface dialogInterface, int which) {
    				selectedSwi.setChecked(false);
    				alertDialog.dismiss();
    			}
    		});
    		
    		alertDialog=alertBuilder.create();
    		alertDialog.show();
		}
	}
    
    /**
     * Posts the toast to the UI thread, so dialog handlers and other threads can call it; it uses
     * the application context.
     */
    private void toastRunOnUi(final String message){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ToastUtils.showToast(getApplicationContext(), message);
            }
        });
    }
}
