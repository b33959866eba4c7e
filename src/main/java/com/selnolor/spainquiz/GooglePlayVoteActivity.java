/*
 * Asks the user to rate the app and reports the choice as the result code: 1 after opening the
 * store page, 2 for another day, 3 for already voted. Each button sets its code and then finishes
 * the screen.
 */
package com.selnolor.spainquiz;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.LinearLayout;

import cat.lib.utils.StringUtils;

public class GooglePlayVoteActivity extends Activity 
{
	private Activity activity = null;

	private LinearLayout btnGotoGoogle = null;
	private LinearLayout btnAnotherDay = null;
	private LinearLayout btnAlreadyVoted = null;



	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView( R.layout.activity_googleplay_vote );
		
		btnGotoGoogle = (LinearLayout)findViewById( R.id.btnGotoGoogle );
		btnAnotherDay = (LinearLayout)findViewById( R.id.btnAnotherDay );
		btnAlreadyVoted = (LinearLayout)findViewById( R.id.btnAlreadyVoted );
		
		btnGotoGoogle.setOnClickListener( new OnClickListener() {
		       @Override
		       public void onClick(View v) 
		       {
					openUrl( "https://play.google.com/store/apps/details?id=com.selnolor.spainquiz" );
					setResult( 1 );
					finish();
		       }
		 });
		
		btnAnotherDay.setOnClickListener( new OnClickListener() {
		       @Override
		       public void onClick(View v) 
		       {
					setResult( 2 );
					finish();
		       }
		 });
		
		btnAlreadyVoted.setOnClickListener( new OnClickListener() {
		       @Override
		       public void onClick(View v) 
		       {
					setResult( 3 );
					finish();
		       }
		 });
		
		// This is the default result, so leaving without a button, for example with the back key,
		// reports 2.
		setResult( 2 );
	}

	private void openUrl( String url )
	{
		if (url!=null)
		{		
			if (!(StringUtils.copy(url, 0, 5).equalsIgnoreCase("https"))) {
				url = "https://"+url;
			}
			
	        final Intent intent = new Intent(Intent.ACTION_VIEW).setData(Uri.parse(url));
			startActivity(intent);	
		}
	}	
	
}
