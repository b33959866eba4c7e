/*
 * Shows a modal list of options passed in as a string array and returns the chosen position as the
 * result code. onCreate builds one row per non-null string and stores each row view in layouts at
 * that string's index. onClick finds the index by matching the tapped view against layouts. The
 * cancel button and the back key both return -1.
 */
package com.selnolor.spainquiz;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public class ComboActivity extends Activity implements OnTouchListener, OnClickListener
{
	private LinearLayout[] layouts = null;
	private Button btnCancel = null;
	private String caption = null;
	private String[] stringsArray = null;
		
	@Override
	public void onCreate( Bundle savedInstanceState ) 
	{
		super.onCreate( savedInstanceState );
		requestWindowFeature(Window.FEATURE_NO_TITLE); 
        setContentView( R.layout.activity_combo);
		// setFinishOnTouchOutside is absent on older platform versions, so the error is swallowed
		// there and touches outside the dialog keep their default behaviour.
		try { setFinishOnTouchOutside(false); } catch (NoSuchMethodError e){}

		stringsArray = getIntent().getStringArrayExtra( "STRINGS" );
		caption = getIntent().getStringExtra( "CAPTION" );
		
		LinearLayout comboSurface = (LinearLayout)findViewById( R.id.comboSurface);

		TextView comboCaption = (TextView)findViewById(R.id.comboCaption);
		comboCaption.setText( caption );
			
		layouts = new LinearLayout[stringsArray.length];
		for (int cont1=0;cont1<stringsArray.length;cont1++)
		{
			if (stringsArray[cont1] != null)
			{
				LayoutInflater.from(getApplicationContext()).inflate( R.layout.combo_option, comboSurface, true );
				
				// The ids of the previous row's view and text are cleared below, so this lookup
				// finds only the row just inflated.
				layouts[cont1] = (LinearLayout)findViewById( R.id.layoutOption );
				layouts[cont1].setOnTouchListener( this );
				layouts[cont1].setOnClickListener( this );
				layouts[cont1].setId( 0 );  //reset all IdS
				
				TextView layoutOptionText = (TextView)findViewById( R.id.layoutOptionText );
				layoutOptionText.setText( stringsArray[cont1] );
				layoutOptionText.setId( 0 );  //reset all IdS
			}
			else
			{
				// Null strings get no row, but the indices stay aligned: for {"A", null, "C"},
				// tapping the C row returns 2.
				layouts[cont1] = null;
			}
		}

		btnCancel = (Button)findViewById( R.id.btnCancel );
		btnCancel.setOnClickListener( this );
	}

	@Override
	public boolean onTouch( View view, MotionEvent event) 
	{
		if (event.getAction()==MotionEvent.ACTION_DOWN)
		{
			view.setBackgroundColor( Color.parseColor("#ffffbf") );
		}
		else if (event.getAction()==MotionEvent.ACTION_UP)
		{
			view.setBackgroundColor( Color.parseColor("#ffffff") );
		}
		else
		{
			view.setBackgroundColor( Color.parseColor("#ffffff") );
		}
		// Returning false lets the click listener still run after the highlight.
		return false;
	}

	@Override
	public void onClick( View view )
	{
		int response = -1;

		for (int cont1=0;cont1<stringsArray.length;cont1++)
		{
			// The cancel button matches no row, so it leaves -1.
			if (view==layouts[cont1]) response = cont1;
		}
		setResult( response );
		finish();
	}

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
    	boolean res = true;
    	
    	if (keyCode==KeyEvent.KEYCODE_BACK) {    		
    		setResult( -1 );
    		finish();
    	} else {    
        	res = super.onKeyDown(keyCode, event);
    	}
        
    	return res;
    }
}
