/*
 * Edit form for one territory record whose values arrive as intent extras. onCreate fills the
 * fields and wires their listeners. The continent, type and difficulty fields open ComboActivity
 * with a request code, and onActivityResult stores the returned index and relabels the field.
 * Typing a code refreshes the name fields from string resources, and tapping the colour swatch
 * cycles through Territori.COLORS. Accept returns result 1 with the codes, index, selections,
 * colour and population, while cancel and back return RESULT_CANCELED.
 */
package com.selnolor.spainquiz;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import cat.lib.utils.NumberToString;
import cat.lib.utils.StringToNumber;
import cat.lib.utils.StringUtils;

import com.selnolor.spainquiz.classes.Territori;

public class TerritoriInfoActivity extends Activity
{
	private MainActivity mainActivity = null;
	
	private String code = null;
	private String countryCode = null;
	private String name = null;
	private String country = null;
	private String capital = null;
	private String ciutats = null;
	/**
	 * Stays -1 when the caller passes no INDEX extra, and is returned unchanged on accept.
	 */
	private int index = 0;
	private int tipus = 0;
	private int difficulty = 0;
	/**
	 * Position in Territori.COLORS, advanced by the colour swatch and returned as COLOR.
	 */
	private int colorIndex = 0;
	private int continent = 0;
	private int poblacio = 0;
	
	/**
	 * Request codes passed to ComboActivity so onActivityResult can tell which picker answered.
	 */
	public final static int REQUEST_TIPUS = 1;
	public final static int REQUEST_DIFICULTAT = 2;
	public final static int REQUEST_CONTINENT = 3;
	
	private String tipusNames = null;


	
	@Override
    public void onCreate( Bundle savedInstanceState )
    {
        super.onCreate(savedInstanceState);
    	requestWindowFeature(Window.FEATURE_NO_TITLE); 
        setContentView( R.layout.activity_territori_info );

        // Only the values read here and later edited go back to the caller; name, capital, cities
        // and country are shown for reference and are not returned.
        index = getIntent().getIntExtra( "INDEX", -1 );
        tipus = getIntent().getIntExtra( "TIPUS", 0 );
        code = getIntent().getStringExtra( "CODE" );
        countryCode = getIntent().getStringExtra( "COUNTRY_CODE" );
        name = getIntent().getStringExtra( "NAME" );
        capital = getIntent().getStringExtra( "CAPITAL" );
        ciutats = getIntent().getStringExtra( "CIUTATS" );
        country = getIntent().getStringExtra( "COUNTRY" );
        difficulty = getIntent().getIntExtra( "DIFFICULTY", 0 );
        continent = getIntent().getIntExtra( "CONTINENT", 0 );
        colorIndex = getIntent().getIntExtra( "COLOR", 0 );
        poblacio = getIntent().getIntExtra( "POBLACIO", 0 );
        
        final TextView eId = (TextView)findViewById( R.id.eId );
        if (eId!=null) 
        {
        	eId.setText( "Id: "+index );
        }
        
		final EditText eNom = (EditText)findViewById( R.id.eNom );
        if (eNom!=null) 
        {
        	eNom.setText( StringUtils.notNull( name ) );
        }
        
		final EditText eNomPais = (EditText)findViewById( R.id.eNomPais );
        if (eNomPais!=null) 
        {
        	eNomPais.setText( StringUtils.notNull( country ) );
        }
        
		final EditText eNomCapital = (EditText)findViewById( R.id.eNomCapital );
        if (eNomCapital!=null) 
        {
        	eNomCapital.setText( StringUtils.notNull( capital ) );
        }
        		
		final EditText eNomCiutats = (EditText)findViewById( R.id.eNomCiutats );
        if (eNomCiutats!=null) 
        {
        	eNomCiutats.setText( StringUtils.notNull( ciutats ) );
        }
                       		
		final EditText ePoblacio = (EditText)findViewById( R.id.ePoblacio );
        if (ePoblacio!=null) 
        {
        	ePoblacio.setText( NumberToString.toString( poblacio ) );
        }
   
        final EditText eCode = (EditText)findViewById( R.id.eCode );
        if (eCode!=null) 
        {
        	eCode.setText( StringUtils.notNull( code ) );
        	eCode.requestFocus();
        	// Each edit of the code looks up a string resource named by the new code for the name,
        	// and one named by the code plus "_capital" for the capital. For code "ab" these are
        	// "ab" and "ab_capital". A code with no such resource gives null from
        	// getStringResource.
        	eCode.addTextChangedListener( new TextWatcher() {
				@Override public void beforeTextChanged(CharSequence s, int start,int count, int after) { }
				@Override public void afterTextChanged(Editable s) {	}
				@Override
				public void onTextChanged( CharSequence s, int start,int before, int count )
				{	
					eNom.setText( getStringResource( s.toString() ) );
					eNomCapital.setText( getStringResource( s.toString()+"_capital" ) );	
   	             }
       		});    	
        }
        
        final EditText eCountryCode = (EditText)findViewById( R.id.eCountryCode );
        if (eCountryCode!=null) 
        {
        	eCountryCode.setText( StringUtils.notNull( countryCode ) );
        	// The same lookup for the country code relabels the country name field.
        	eCountryCode.addTextChangedListener( new TextWatcher() {
				@Override public void beforeTextChanged(CharSequence s, int start,int count, int after) { }
				@Override public void afterTextChanged(Editable s) {	}
				@Override
				public void onTextChanged( CharSequence s, int start,int before, int count )
				{	
					eNomPais.setText( getStringResource( s.toString() ) );
   	             }
       		});    	
        }
        
		EditText cbContinent = (EditText)findViewById(R.id.cbContinent); 
		if (cbContinent!=null) 
		{
			// The bounds check keeps an out-of-range extra from indexing past CONTINENT_NAMES; the
			// field then starts without a label, but the picker still works.
			if ((continent>=0) && (continent<Territori.CONTINENT_NAMES.length))
			{
				String text = getResources().getString( Territori.CONTINENT_NAMES[continent] );
				cbContinent.setText( text );
			}				
		    cbContinent.setOnClickListener( new View.OnClickListener() {
				@Override
				public void onClick(View v) 
				{
					// The picker lists getContinentNames in the same order as
					// Territori.CONTINENT_NAMES, so the index it returns is directly a continent
					// value.
					openComboActivity( REQUEST_CONTINENT, "Continent" , null, true, getContinentNames() );
				}
		    });
		}

		EditText cbTipus = (EditText)findViewById(R.id.cbTipus); 
		if (cbTipus!=null) 
		{
			// Same guard and picker pattern as the continent field, here for the type.
			if ((tipus>=0) && (tipus<Territori.TIPUS_NAMES.length))
			{
				String text = getResources().getString( Territori.TIPUS_NAMES[tipus] );
				cbTipus.setText( text );
			}				
		    cbTipus.setOnClickListener( new View.OnClickListener() {
				@Override
				public void onClick(View v) 
				{
					openComboActivity( REQUEST_TIPUS, "Tipus territori" , null, true, getTipusNames() );
				}
		    });
		}
		
		EditText cbDificultat = (EditText)findViewById( R.id.cbDificultat );
		if (cbDificultat!=null) 
		{
			// Same pattern for difficulty.
			if ((difficulty>=0) && (difficulty<Territori.DIFFICULTY_NAMES.length))
			{
				String text = getResources().getString( Territori.DIFFICULTY_NAMES[difficulty] );
				cbDificultat.setText( text );
			}				
		    cbDificultat.setOnClickListener( new View.OnClickListener() {
				@Override
				public void onClick(View v) 
				{
					openComboActivity( REQUEST_DIFICULTAT, "Dificultat" , null, true, getDifficultNames() );
				}
		    });
		}

		final TextView textColor = (TextView)findViewById( R.id.textColor );
	 	if (textColor!=null) 
	 	{
	 		// Shows the colour as hex with its index: index 3 appears as "0x", then the hex of
	 		// COLORS[3], then " (3)".
	 		textColor.setText( "0x"+Integer.toHexString( Territori.COLORS[colorIndex] )+" ("+colorIndex+")" );
	 	}
	 	
		final EditText cbColor = (EditText)findViewById( R.id.cbColor );
	 	if (cbColor!=null) 
	 	{
	 		int color = Territori.COLORS[colorIndex];
	 		cbColor.setBackgroundColor( color );
	 		cbColor.setOnClickListener( new View.OnClickListener() {
		    	@Override
		        public void onClick(View v) {			
		    		// Wraps past the last entry, so with N colours, index N-1 steps to 0. The
		    		// swatch and the label are both redrawn so they stay in step.
		    		colorIndex++;
		    		if (colorIndex>=Territori.COLORS.length) colorIndex = 0;
		    		cbColor.setBackgroundColor( Territori.COLORS[colorIndex] );
		    		textColor.setText( "0x"+Integer.toHexString( Territori.COLORS[colorIndex] )+" ("+colorIndex+")" );	
		    	}
		    });
	 	}
        
        final LinearLayout btnAccept = (LinearLayout)findViewById(R.id.btnAccept );
   	 	if (btnAccept!=null) 
   	 	{
   	 		btnAccept.setOnClickListener( new View.OnClickListener() {
		    	@Override
		        public void onClick(View v) {			
					// The text fields are read only now, on accept; the picker values and the
					// colour are already held in fields set by onActivityResult and the swatch
					// listener.
					if (eCode!=null) code = eCode.getText().toString();
					if (eCountryCode!=null) countryCode = eCountryCode.getText().toString();
					if (ePoblacio!=null) poblacio = StringToNumber.intValue( ePoblacio.getText().toString() );
										
					Intent intent = new Intent();
			        intent.putExtra( "CODE", code );
			        intent.putExtra( "COUNTRY_CODE", countryCode );
			        intent.putExtra( "INDEX", index );
			        intent.putExtra( "TIPUS", tipus );
			        intent.putExtra( "DIFFICULTY", difficulty );
			        intent.putExtra( "CONTINENT", continent );
			        intent.putExtra( "COLOR", colorIndex );
			        intent.putExtra( "POBLACIO", poblacio );
		            // Result code 1 marks an accepted edit, and the extras use the same keys as
		            // the incoming intent.
		            setResult( 1, intent );
		            finish();		
		    	}
			});
   	 	}

		final LinearLayout btnCancel = (LinearLayout)findViewById( R.id.btnCancel );
    	 	
   	 	if (btnCancel!=null) 
   	 	{
	       btnCancel.setOnClickListener( new View.OnClickListener() {
			   @Override
			   public void onClick(View v) {
				   setResult( RESULT_CANCELED );
				   finish();
			   }
		   });
   	 	}	
	}


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
    	boolean res = true;
    	
    	// Back is consumed and treated like cancel, returning true so no default back handling
    	// runs.
    	if (keyCode==KeyEvent.KEYCODE_BACK) {    		
            setResult( RESULT_CANCELED );
            finish();
    	} else {    
        	res = super.onKeyDown(keyCode, event);
    	}
        
    	return res;
    }	

    
	@Override
	public void onActivityResult( int requestCode, int resultCode, final Intent data ) 
	{
		super.onActivityResult(requestCode, resultCode, data);
    	
		// ComboActivity returns -1 for its cancel button, the back key or a tap matching no row,
		// so the current selection is kept.
		if (resultCode == -1) 
		{
			// the combo was cancelled
    	}
		else if (requestCode==REQUEST_TIPUS)
		{
			// The returned code is a row index into the array built by getTipusNames, which has
			// the same order and length as Territori.TIPUS_NAMES. After the range check it is
			// stored as the type and the field is relabelled.
			if ((resultCode>=0) && (resultCode<Territori.TIPUS_NAMES.length)) 
			{
				tipus = resultCode;
				String text = getResources().getString( Territori.TIPUS_NAMES[tipus] );
				EditText cbTipus = (EditText)findViewById(R.id.cbTipus); 
				if (cbTipus!=null) cbTipus.setText( text );
			}					
		}
		else if (requestCode==REQUEST_DIFICULTAT)
		{	
			if ((resultCode>=0) && (resultCode<Territori.DIFFICULTY_NAMES.length)) 
			{
				difficulty = resultCode;
				String text = getResources().getString( Territori.DIFFICULTY_NAMES[difficulty] );
				EditText cbDificultat = (EditText)findViewById( R.id.cbDificultat );
				if (cbDificultat!=null) cbDificultat.setText( text );
			}					
		}
		else if (requestCode==REQUEST_CONTINENT)
		{	
			if ((resultCode>=0) && (resultCode<Territori.CONTINENT_NAMES.length)) 
			{
				continent = resultCode;
				EditText cbContinent = (EditText)findViewById( R.id.cbContinent );
				String text = getResources().getString( Territori.CONTINENT_NAMES[continent] );

				if (cbContinent!=null) cbContinent.setText( text );
			}					
		}
	}	
	
	/**
	 * Packs the caption and options into extras and starts ComboActivity for a result; the chosen
	 * index comes back through onActivityResult with this requestCode.
	 */
	public void openComboActivity( int requestCode, String caption, String subcaption, boolean showCancelButton, String[] stringsArray )
	{
		Intent intent = new Intent( this, ComboActivity.class);
		intent.putExtra( "CAPTION", caption );
		intent.putExtra( "SUBCAPTION", subcaption );
		intent.putExtra( "STRINGS", stringsArray );
		intent.putExtra( "SHOW_CANCEL_BUTTON", showCancelButton );
		startActivityForResult( intent, requestCode );
	}
	
	
	public String getStringResource( String codi )
	{
		// getIdentifier returns 0 when the package has no string resource with this name, so a
		// missing entry gives null rather than an exception.
		int id = getResources().getIdentifier( codi, "string", getPackageName() );
    	if (id != 0)
    	{
    		return getResources().getString( id );
    	}
		return null;
	}
	
	
	/**
	 * Resolves each resource id in Territori.CONTINENT_NAMES to text, keeping positions, so a
	 * picker index maps back to the same continent value. getTipusNames and getDifficultNames do
	 * the same for their arrays.
	 */
	public String[] getContinentNames()
	{
		String[] CONTINENT_NAMES = new String[ Territori.CONTINENT_NAMES.length ];
		
		for (int cont1=0;cont1<CONTINENT_NAMES.length;cont1++)
		{
			CONTINENT_NAMES[cont1] = getResources().getString( Territori.CONTINENT_NAMES[cont1] );
		}	
		return CONTINENT_NAMES;
	}
	
	public String[] getTipusNames()
	{
		String[] TIPUS_NAMES = new String[ Territori.TIPUS_NAMES.length ];
		
		for (int cont1=0;cont1<TIPUS_NAMES.length;cont1++)
		{
			TIPUS_NAMES[cont1] = getResources().getString( Territori.TIPUS_NAMES[cont1] );
		}	
		return TIPUS_NAMES;
	}
	
	public String[] getDifficultNames()
	{
		String[] DIFFICULT_NAMES = new String[ Territori.DIFFICULTY_NAMES.length ];
		
		for (int cont1=0;cont1<DIFFICULT_NAMES.length;cont1++)
		{
			DIFFICULT_NAMES[cont1] = getResources().getString( Territori.DIFFICULTY_NAMES[cont1] );
		}	
		return DIFFICULT_NAMES;
	}
	

}
