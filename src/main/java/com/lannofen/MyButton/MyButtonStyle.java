/*
 * Tracks one selected button and colours it red; choosing a different button turns the previously
 * selected one black first, and choosing the same button again just keeps it red.
 */
package com.lannofen.MyButton;

import android.widget.Button;

import com.lannofen.ble.R;

public class MyButtonStyle {

    private Button selectedBtn;

    public void btnTextColor(Button btn){
        if(btn!=selectedBtn){
            if (selectedBtn != null) {
                selectedBtn.setTextColor(selectedBtn.getResources().getColor(R.color.black));
            }
            btn.setTextColor(btn.getResources().getColor(R.color.red));
            selectedBtn = btn;
        }else{
            selectedBtn.setTextColor(selectedBtn.getResources().getColor(R.color.red));
        }
    }
}
