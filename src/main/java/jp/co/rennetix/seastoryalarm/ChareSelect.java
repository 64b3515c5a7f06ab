/*
 * Lets the user pick one of five characters. The current index arrives in the "char" extra and
 * every thumbnail is dimmed. applyChar then shows the large image, re-dims the previous thumbnail,
 * undims the chosen one and saves the choice with Config.saveCharList. Each tap saves at once; the
 * OK button only closes the screen.
 */
package jp.co.rennetix.seastoryalarm;

import android.app.Activity;
import android.content.Intent;
import android.graphics.ColorFilter;
import android.graphics.LightingColorFilter;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;

import jp.co.rennetix.log.DebugLog;

public class ChareSelect extends Activity {

	private int selectChar;
	/**
	 * Maps indexes 0–4 to thumbnail views; any other index throws in dimChar or undimChar.
	 */
	private final int[] charViewIds = {
			R.id.char0,
			R.id.char1,
			R.id.char2,
			R.id.char3,
			R.id.char4
	};
	
    public void onCharOkButton(View v) {
    	this.finish();
    }
    public void onClickCharView(View v) {
    	DebugLog.debug("onClickCharView");
    }
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		DebugLog.debug("onCreate");
        super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		
		setContentView(R.layout.select);

		// インテントからデータを取得
		Intent intent = this.getIntent();
		Bundle extras = intent.getExtras();
		String str = null;
		if (extras != null) {
			str = extras.getString("char");
		}
		
		DebugLog.debug("str = " + str);
		
		// Dims every thumbnail first, so after applyChar exactly one is lit.
		for (int i = 0; i < 5; i++) {
			dimChar(i);
		}
		
		// Requires a numeric "char" extra; a missing one gives parseInt(null) and a
		// NumberFormatException. The selectChar field stays 0 until applyChar.
		applyChar(Integer.parseInt(str));
	}
	
    public void onClickChar0(View v) {
    	applyChar(0);
    }
    public void onClickChar1(View v) {
    	applyChar(1);
    }
    public void onClickChar2(View v) {
    	applyChar(2);
    }
    public void onClickChar3(View v) {
    	applyChar(3);
    }
    public void onClickChar4(View v) {
    	applyChar(4);
    }
    
	private void applyChar(int charId) {
		ImageView myImageView = (ImageView) findViewById(R.id.char_view);
        if(charId == 0){
           myImageView.setImageResource(R.drawable.clock0);
        }
        if(charId == 1) {
        	myImageView.setImageResource(R.drawable.clock1);
        }
        if(charId == 2){
         	myImageView.setImageResource(R.drawable.clock2);
        }
        if(charId == 3){
           myImageView.setImageResource(R.drawable.clock3);
        }
        if(charId == 4) {
           myImageView.setImageResource(R.drawable.clock4);
        }
        // Dimming the old choice before undimming the new one keeps a repeated tap on the same
        // character lit; the first call dims index 0, already dim from onCreate.
        dimChar(selectChar);
        undimChar(charId);
        Config.saveCharList(charId);
        selectChar = charId;
	}
	
	private void dimChar(int id) {
		ImageView view = (ImageView) findViewById(charViewIds[id]);
	    // Multiplies each colour channel by 0x88/0xFF, about 0.53, and adds nothing, which darkens
	    // the image.
	    ColorFilter filter = new LightingColorFilter(0xFF888888,0x000000);
	    view.setColorFilter(filter);
	}
	
	private void undimChar(int id) {
		ImageView view = (ImageView) findViewById(charViewIds[id]);
		view.clearColorFilter();
	}
	
	@Override
	public void onPause() {
		DebugLog.debug("onPause()");
		
		super.onPause();
	}
	
	@Override
	public void onDestroy() {
		DebugLog.debug("onDestroy()");
		super.onDestroy();
	}
}
