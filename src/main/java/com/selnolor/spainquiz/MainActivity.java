/*
 * Runs the whole quiz app as a single activity that swaps page layouts inside one surface.
 * onCreate reads the device locale and the saved preferences, configures AppParams for ads,
 * creates one RecordConnector per scoreboard and a GameView, then shows the logo or the main menu.
 * refresh(page) inflates a new layout through changePage only when the page id differs, then calls
 * that page's fill method. Ad and record callbacks are packed as "action"/"value" bundles into
 * messages on AppHandler, and refresh(Bundle) acts on bundles of that shape. Mode, exam type,
 * language and scores are shared fields that the fill methods, listeners and
 * saveConfig/saveRecords read and write.
 */
package com.selnolor.spainquiz;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import cat.lib.utils.NumberToString;
import cat.lib.utils.StringToNumber;
import cat.lib.utils.StringUtils;

import com.selnolor.spainquiz.classes.Pregunta;
import com.selnolor.spainquiz.classes.Territori;
import com.selnolor.spainquiz.utils.AppUtils;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.qcervol.mypubli.jdk.AppParams;
import com.qcervol.mypubli.jdk.PubliInterface;
import com.qcervol.myrecord.jdk.Record;
import com.qcervol.myrecord.jdk.RecordConnector;
import com.qcervol.myrecord.jdk.RecordInterface;

import java.util.Locale;
import java.util.UUID;

/**
 * Hosts every screen and receives callbacks from the ad layer (PubliInterface) and the score
 * connectors (RecordInterface), so most methods run on the UI thread in reaction to touches or
 * handler messages.
 */
public class MainActivity extends Activity implements AppActivity, PubliInterface, RecordInterface {

	public final static String APP_PACKAGE = "com.selnolor.spainquiz";
	public final static String FILES_FOLDER = "sdcard/Android/data/" + APP_PACKAGE + "/cache";
	/**
	 * Replaces the #LINK# placeholder of the share text in shareToSocialApps.
	 */
	public final static String GOOGLE_PLAY = "https://play.google.com/store/apps/details?id=com.selnolor.spainquiz";
	public final static String RECORDS_URL = "https://records.example/recordsweb2";
	/**
	 * Opened by the bottom panel button through openUrl, which leaves it unchanged because it
	 * already begins with "https".
	 */
	public final static String NOTYX_FACEBOOK = "https://www.facebook.com/examplestudio";

	public final static String WORLD_QUIZ_URL = "https://play.google.com/store/apps/details?id=com.selnolor.worldquiz3";
	
	/**
	 * These ad identifiers go to AppParams.setAdmobId in onCreate in the order app, banner, popup,
	 * rewarded.
	 */
	private final String ADMOB_APP_ID = "ADMOB_APP_ID_PLACEHOLDER";
	private final String ADMOB_BANNER_ID = "ADMOB_BANNER_ID_PLACEHOLDER";
	private final String ADMOB_POPUP_ID = "ADMOB_POPUP_ID_PLACEHOLDER";
	private final String ADMOB_REWARDED_ID = ""; 

	/**
	 * Handed to AppParams.setStartAppId during onCreate.
	 */
	private final String STARTAPP_ID = "STARTAPP_ID_PLACEHOLDER";
	
	/**
	 * Page ids pick a layout in changePage and a fill method in refresh; the page field starts at
	 * -1, so the very first refresh always counts as a page change.
	 */
	public final static int PAGE_MAIN_MENU = 0;
	public final static int PAGE_GAME = 1;
	public final static int PAGE_COMBOBOX = 2;
	public final static int PAGE_RECORDS = 3;
	public final static int PAGE_LOGO = 5;
	public final static int PAGE_GAME_MESSAGE = 6;
	public final static int PAGE_NEW_RECORD = 7;
	
	/**
	 * Result codes returned by GooglePlayVoteActivity under REQUEST_VOTAR; VOTAR and JA_HE_VOTAT
	 * mark the app as voted, while UN_ALTRE_DIA leaves the flag false so the prompt comes back on
	 * a later launch.
	 */
	public final static int GOOGLE_PLAY_VOTAR = 1;
	public final static int GOOGLE_PLAY_UN_ALTRE_DIA = 2;
	public final static int GOOGLE_PLAY_JA_HE_VOTAT = 3;
	
	public final static int RETURN_CANCEL = 0;
	public final static int RETURN_ACCEPT = 1;
	
	/**
	 * onActivityResult ignores any result carrying this code before it looks at the request code.
	 */
	public final static int RETURN_NONE = -1;
	
	/**
	 * Request codes passed to requestPermissions or startActivityForResult and matched again in
	 * onRequestPermissionsResult and onActivityResult.
	 */
	public final static int REQUEST_WRITE_EXTERNAL_STORAGE = 0;
	public final static int REQUEST_DIFICULTAT = 1;
	public final static int REQUEST_GAME_SCORE = 3;
	public final static int REQUEST_VOTAR = 6;
	public final static int REQUEST_TERRITORI = 9;
	
	public final static int TERRITORI_DONT_SAVE = 0;
	public final static int TERRITORI_SAVE = 1;

	public final static int RECORD_DONT_SAVE = 0;
	public final static int RECORD_SAVE = 1;
	
	/**
	 * Keys for the preferences file returned by getPreferences(MODE_PRIVATE); saveConfig writes
	 * the scalar ones together and saveRecords writes the user name and scores.
	 */
	public final static String SETTING_IDIOMA = "com.selnolor.spainquiz.idioma";
	public final static String SETTING_CONTADOR_PARTIDES = "com.selnolor.spainquiz.partides";
	public final static String SETTING_GOOGLE_PLAY_VOTED = "com.selnolor.spainquiz.votat";
	public final static String SETTING_ID_USER = "com.selnolor.spainquiz.idUser";
	public final static String SETTING_USER_NAME = "com.selnolor.spainquiz.userName";
	public final static String SETTING_TIPUS_EXAMEN = "com.selnolor.spainquiz.tipusExamen";
	/**
	 * One stored best score per scoreboard; saveRecords walks this array by index against records,
	 * so it must keep the length and order of CODI_RECORD.
	 */
	public final static String[] SETTING_MY_RECORD = {
			"com.selnolor.spainquiz.record.trial.politic",
			"com.selnolor.spainquiz.record.trial.fisic",
			"com.selnolor.spainquiz.record.championShip.politic",
			"com.selnolor.spainquiz.record.championShip.fisic",
			"com.selnolor.spainquiz.record.flags",
			"com.selnolor.spainquiz.record.monuments",
	};
	/**
	 * One RecordConnector is built per code; the order is the one getRecordIndex returns: 0 trial
	 * political, 1 trial physical, 2 championship political, 3 championship physical, 4 flags, 5
	 * monuments. refreshRecord shows entries from index 2 on as a grade divided by 100.
	 */
	public final static String[] CODI_RECORD = {
			"SpainQuiz.Trial.Politic",
			"SpainQuiz.Trial.Fisic",
			"SpainQuiz.Champion.Politic",
			"SpainQuiz.Champion.Fisic",
			"SpainQuiz.Flags",
			"SpainQuiz.Monuments",
	};
	
	/**
	 * Language indices serve as the index into CODI_IDIOMES and as the column in every
	 * *_BY_LANGUAGE and ICON_WIDTH table; the chosen index lives in the AppParams extra "idioma".
	 */
	public final static int IDIOMA_CATALA = 0;
	public final static int IDIOMA_ESPANYOL = 1;
	public final static int IDIOMA_EUSKERA = 2;
	public final static int IDIOMA_GALLEC = 3;

	/**
	 * Must stay in the order of the IDIOMA_ constants; changeIdioma lower-cases the entry to build
	 * the Locale and the AppParams language.
	 */
	public final String [] CODI_IDIOMES = { "CA", "ES", "EU", "GA" };
	public final String [] CODI_DIFICULTAT = { "MF", "FA", "MI", "DI", "MD", "EX" };
	
	/**
	 * States of the logo animation: refreshLogo starts it only from WAITING_START, moves to ZOMING
	 * at once, and the animation's end listener sets COMPLITED.
	 */
	public final int LOGO_WAITING_START = 0;
	public final int LOGO_ZOMING = 1;
	public final int LOGO_COMPLITED = 2;
	
	/**
	 * Row 0 is the resting image and row 1 the pressed image of a main menu button, one column per
	 * language; refreshMainMenu shows row 0 and refreshMainButton swaps to row 1 while the finger
	 * stays on the button.
	 */
	public final int [][] ATLES_BY_LANGUAGE = new int[][] {
		{ R.drawable.icon_atlas_01_ca, R.drawable.icon_atlas_01_es, R.drawable.icon_atlas_01_eu, R.drawable.icon_atlas_01_ga },
		{ R.drawable.icon_atlas_02_ca, R.drawable.icon_atlas_02_es, R.drawable.icon_atlas_02_eu, R.drawable.icon_atlas_02_ga },
	};
	
	public final int [][] TRIAL_BY_LANGUAGE = new int[][] {
		{ R.drawable.icon_contrareloj_01_ca, R.drawable.icon_contrareloj_01_es, R.drawable.icon_contrareloj_01_eu, R.drawable.icon_contrareloj_01_ga },
		{ R.drawable.icon_contrareloj_02_ca, R.drawable.icon_contrareloj_02_es, R.drawable.icon_contrareloj_02_eu, R.drawable.icon_contrareloj_02_ga },
	};

	public final int [][] CHAMPIONSHIP_BY_LANGUAGE = new int[][] {
		{ R.drawable.icon_competic_01_ca, R.drawable.icon_competic_01_es, R.drawable.icon_competic_01_eu, R.drawable.icon_competic_01_ga },
		{ R.drawable.icon_competic_02_ca, R.drawable.icon_competic_02_es, R.drawable.icon_competic_02_eu, R.drawable.icon_competic_02_ga },
	};
	
	public final int [][] FLAGS_BY_LANGUAGE = new int[][] {
		{ R.drawable.icon_banderas_01_ca, R.drawable.icon_banderas_01_es, R.drawable.icon_banderas_01_eu, R.drawable.icon_banderas_01_ga },
		{ R.drawable.icon_banderas_02_ca, R.drawable.icon_banderas_02_es, R.drawable.icon_banderas_02_eu, R.drawable.icon_banderas_02_ga },
	};
	
	/**
	 * refreshMainMenu adds rows 0 and 1 of the current language's column as the combined width of
	 * two images 356 high to keep their aspect ratio; for language 1 that is 251 + 295 = 546.
	 */
	public final int [][] ICON_WIDTH = new int[][] {
		{ 251, 251, 251, 251 },
		{ 348, 295, 295, 295 },
		{ 306, 295, 295, 295 },
		{ 298, 295, 295, 295 },
	};
	
	/**
	 * Root container whose children changePage replaces on every page switch; the two publicity
	 * surfaces are handed to AppParams for ad placement.
	 */
	private LinearLayout surface = null;
	private LinearLayout publiSurfaceTop = null;
	private LinearLayout publiSurfaceBottom = null;
	
	/**
	 * Self reference for anonymous listeners, which need the activity for intents and inflation.
	 */
	private MainActivity activity = null;
	private GameView gameView = null;
	private AppHandler handler = null;
	private SharedPreferences settings = null;
	private Gson json = null;

	private AppParams appParams = null;
	private RecordConnector[] records = null;
	
	/**
	 * Holds one of the LOGO_ states and survives page changes, so the logo animation runs only
	 * once per activity.
	 */
	private int logoNotyxStatus = 0;
	/**
	 * True between onResume and onPause; isInFront reports it.
	 */
	private boolean appFocused = false;
	/**
	 * Current page id, written by changePage before the new layout is inflated.
	 */
	private int page = -1;
	/**
	 * Launch counter read in onCreate to time the vote prompt and incremented once per launch.
	 */
	private int partides = 0;
	private boolean googlePlayVoted = false;
	/**
	 * Random UUID created on the first launch and kept in preferences, then handed to every
	 * RecordConnector to identify this install.
	 */
	private String idUser = null;
	private String userName = null;
	
	/**
	 * Lookup table of dp to px for 0 to MAX_SIZES - 1, filled once by initSizes; getPixels
	 * computes larger values directly.
	 */
	public int [] sizeInPx = null;
	private float SCALE;
	private final int MAX_SIZES = 200;
	
	/**
	 * Game mode by getRecordTitle: 1 trial, 2 championship, 3 flags, 4 monuments; mode 0 belongs
	 * to the atlas button. It selects the records tab and scoreboard.
	 */
	private int currentGameMode = 1;
	/**
	 * Exam type: 0 political, 1 physical, as refreshHeadRecord labels them; the flags tab sets -1,
	 * which getRecordIndex ignores for mode 3.
	 */
	private int currentTipusExamen = 0;
	/**
	 * Touch-down position of the combo row being pressed; -1 marks a gesture already cancelled by
	 * moving too far.
	 */
	private int comboPosX = 0;
	private int comboPosY = 0;
	/**
	 * comboTema names the AppParams extra that the combo page reads and writes; comboOptions and
	 * comboIcons are parallel arrays where a null option is skipped and icon 0 means none.
	 */
	private String comboTema = null;
	private String comboTitle = null;
	private String [] comboOptions = null;
	private int [] comboIcons = null;
	
	/**
	 * Device locale captured before any language change, so onDestroy can put it back.
	 */
	private Locale smartphoneLocale = null;
	private String countryCode = null;
	private String countryName = null;
	/**
	 * Copy of the device country taken in onCreate; changeIdioma restores it when the user leaves
	 * Catalan, which overwrites countryCode with "cat".
	 */
	private String countryCodeBuf = null;
	private String countryNameBuf = null;

	/**
	 * True until the first permission answer arrives; after that the edit button reuses
	 * writeStorageGranted without asking again.
	 */
	private boolean askForPermisions = true;
	private boolean writeStorageGranted = false;
	
	private int screenWidth = 0;
	private int screenHeight = 0;
	private boolean tablet4_3 = false;

	/**
	 * Sets up the window, sizes, locale, settings and AppParams, then records and GameView, then
	 * the first page. The order counts: changeIdioma reads the "idioma" extra set just before it,
	 * and saveConfig needs both settings and appParams.
	 */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Window features must be requested before setContentView, or the platform throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

		setContentView(R.layout.activity_main);
		activity = this;
		
		initSizes(getResources().getDisplayMetrics().density);
		
		// This Gson instance only serializes or reads fields annotated with @Expose.
		json = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
		
		DisplayMetrics displayMetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
		screenHeight = displayMetrics.heightPixels;
		screenWidth = displayMetrics.widthPixels;

		// Width over height as a whole percentage, truncated: 1080x1920 gives 56, while 1536x2048
		// gives exactly 75 and sets tablet4_3.
		int crop = (int)((float)screenWidth / screenHeight * 100.0f);
		if (crop >= 75) {
			tablet4_3 = true;
		}
		
		smartphoneLocale = getResources().getConfiguration().locale;
		// The device language only chooses the default language; a value saved earlier under
		// SETTING_IDIOMA wins over it.
		String smartphoneLanguage = StringUtils.toLowerCase(smartphoneLocale.getLanguage());
		countryCode = StringUtils.toLowerCase(smartphoneLocale.getCountry());
		countryName = smartphoneLocale.getDisplayCountry();
		
		// Devices with no country fall back to "all" and "World", so countryCode and countryName
		// are never empty afterwards.
		if (StringUtils.isEmpty(countryCode)) {
			countryCode = "all";
		}
		
		if (StringUtils.isEmpty(countryName)) {
			countryName = "World";
		}
		
		countryCodeBuf = countryCode;
		countryNameBuf = countryName;
		
		int defaultIdioma;
		// Spanish, Catalan, Galician ("gl") and Basque map to their indices; any other device
		// language defaults to Spanish.
		if (smartphoneLanguage.equals("es")) {
			defaultIdioma = IDIOMA_ESPANYOL;
		}
		else if (smartphoneLanguage.equals("ca")) {
			defaultIdioma = IDIOMA_CATALA;
		}
		else if (smartphoneLanguage.equals("gl")) {
			defaultIdioma = IDIOMA_GALLEC;
		}
		else if (smartphoneLanguage.equals("eu")) {
			defaultIdioma = IDIOMA_EUSKERA;
		}
		else {
			defaultIdioma = IDIOMA_ESPANYOL;
		}
		
		settings = getPreferences(Context.MODE_PRIVATE);
		int idioma = settings.getInt(SETTING_IDIOMA, defaultIdioma);
		// Guards against a saved index past the end of CODI_IDIOMES, resetting it to the device
		// default.
		if (idioma >= CODI_IDIOMES.length) {
			idioma = defaultIdioma;
		}
		
		partides = settings.getInt(SETTING_CONTADOR_PARTIDES, 0);
		idUser = settings.getString(SETTING_ID_USER, null);
		userName = settings.getString(SETTING_USER_NAME,  null);
		currentTipusExamen = settings.getInt(SETTING_TIPUS_EXAMEN, 0);
		googlePlayVoted = settings.getBoolean(SETTING_GOOGLE_PLAY_VOTED, false);
		// Unlike the exam type, the game mode is not persisted and restarts at trial on every
		// launch.
		currentGameMode = 1;
		
		surface = (LinearLayout)findViewById(R.id.surface);
		publiSurfaceTop = (LinearLayout)findViewById(R.id.publicitatSurfaceTop);
		publiSurfaceBottom = (LinearLayout)findViewById(R.id.publicitatSurfaceBottom);
		
		handler = new AppHandler(this);

		// AppParams is configured completely before init(); the language passed here is the
		// upper-case code, while changeIdioma later passes the lower-case one.
		appParams = new AppParams(this, getPackageName());
		appParams.setAdmobId(ADMOB_APP_ID, ADMOB_BANNER_ID, ADMOB_POPUP_ID, ADMOB_REWARDED_ID);
		appParams.setStartAppId(STARTAPP_ID);
		appParams.setDefaultBanner(0);
		appParams.setDefaultInterstitial(3);
		appParams.setDefaultPopup(0, 4, 300);
		appParams.setDefaultPosition(1);
		appParams.setSurface(publiSurfaceTop, publiSurfaceBottom);
		appParams.setAppLanguage(CODI_IDIOMES[idioma]);
		appParams.setDeveloper("Example Studio");
		appParams.setSelfPromotion(this.getIntent().getStringExtra("SELF_PROMOTION"));
		appParams.setCookiesMessage(2);
		appParams.init();
		// The "idioma" extra becomes the single source for the current language; changeIdioma,
		// saveConfig and every menu read it from here.
		appParams.putExtra("idioma", idioma);

		// Only generated when preferences hold no id; the saveConfig inside changeIdioma persists
		// it right away.
		if (StringUtils.isEmpty(idUser)) {
			idUser = UUID.randomUUID().toString();
		}
		
		// gameView is still null at this point, so this call sets locale and country but skips
		// renaming territories.
		changeIdioma();
		
		// Each connector starts with the user id, name, the best score saved under its
		// SETTING_MY_RECORD key (0 if none) and its code, and requests its list at once; replies
		// arrive through onRecordHandle.
		records = new RecordConnector[CODI_RECORD.length];
		for (int cont1 = 0; cont1 < CODI_RECORD.length; cont1++) {
			records[cont1] = new RecordConnector(this, idUser, userName, settings.getLong(SETTING_MY_RECORD[cont1], 0), CODI_RECORD[cont1]);

			records[cont1].onGetRecords("getRecords");
		}
		
		gameView = new GameView(activity);
		// A self-promotion launch skips the logo animation and opens the menu directly.
		if (appParams.isSelfPromotion()) {
			refresh(PAGE_MAIN_MENU);
		}
		else {
			refresh(PAGE_LOGO);
		}
		
		// partides still holds the number of earlier launches here, so the prompt appears on
		// launches 4, 14, 24 and so on until the user votes.
		if (!googlePlayVoted && partides % 10 == 3) {
			openVotaGooglePlay();
		}
		
		// Counted and saved after the check, so the next launch sees the higher value.
		partides++;
		saveConfig();
	}
	
	public Gson getJson() {
		return json;
	}

	/**
	 * Fills the table once with rounded values: at density 2.75, 10 dp gives (int)(27.5 + 0.5) =
	 * 28 px. Later calls only update SCALE, which getPixels uses beyond the table.
	 */
	private void initSizes(Float scale) {
		this.SCALE = scale;
		
		if (sizeInPx == null) {
			sizeInPx = new int[MAX_SIZES];
			for (int cont1 = 0; cont1 < MAX_SIZES; cont1++) {
				sizeInPx[cont1] = (int)(cont1 * SCALE + 0.5f);
			}
		}
	}

	/**
	 * Coming back to the front while on the game page makes GameView refresh its own display.
	 */
	public void onResume() {
		super.onResume();
		
		appFocused = true;
		
		if (page == PAGE_GAME && gameView != null) {
			gameView.refresh();
		}
	}

	public void onPause() {
		super.onPause();
		appFocused = false;
	}
	
	/**
	 * Reports whether the activity is between onResume and onPause.
	 */
	public boolean isInFront() {
		return appFocused;
	}

	/**
	 * Restores the device locale on the shared base resources before the ad layer and the activity
	 * are torn down.
	 */
	public void onDestroy() {
		changeIdioma(smartphoneLocale);
		appParams.destroy();
		System.gc();
		super.onDestroy();
	}

	/**
	 * Stops the game, converts the score to the unit its scoreboard stores, and chooses the next
	 * page: a strictly higher score than the connector's current one opens the new record page,
	 * otherwise the menu opens after an ad popup.
	 */
	public void onGameOver() {
		final int newPage;
		gameView.stopGame();

		int score = gameView.getScore();
		int index = getRecordIndex(gameView.getTipusExamen(), gameView.getGameMode());
		// Graded modes keep their record as the grade times 100, as the new record page stores it.
		if (gameView.getGameMode() == 2 || gameView.getGameMode() == 3 || gameView.getGameMode() == 4) {
			// Example: a score of 45 out of a maximum of 60 gives 45 * 10 / 60 = 7.5, stored as
			// 750; negative grades become 0.
			score = (int)(Math.max(0, score * 10.0 / gameView.getMaxPossibleScore()) * 100.0f);
		}

		// Equal scores do not count as a new record; the connector's score starts from the value
		// saved in preferences.
		if (score > records[index].getScore()) {
			newPage = PAGE_NEW_RECORD;
		}
		else {
			newPage = PAGE_MAIN_MENU;
			appParams.showPopup();
		}
		
		// The page change is posted to the UI thread so it works from whatever thread calls
		// onGameOver.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				refresh(newPage);
			}
		});
	}
	
	/**
	 * Back returns every page to the main menu, except that the main menu leaves the app through
	 * appParams.exit and the logo page ignores Back until GameView has finished loading; other
	 * keys go to the default handling.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean res = true;
		
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (page == PAGE_MAIN_MENU) {
				appParams.exit();
			}
			else if (page == PAGE_GAME) {
				// Leaving a scored game shows an ad popup; leaving the learning mode instead saves
				// unsaved territory edits, passing false where the Save button passes true.
				gameView.stopGame();
				if (!gameView.isLearningGameMode()) {
					appParams.showPopup();
				}
				else {
					if (gameView.isEditMode() && gameView.isUnsaved()) {
						gameView.saveTerritoris(false);
					}
				}
				refresh(PAGE_MAIN_MENU);
			}
			else
			if (page == PAGE_RECORDS) {
				refresh(PAGE_MAIN_MENU);
			}
			else 
			if (page == PAGE_LOGO) {
				if (gameView.isInitialitzated()) {
					refresh(PAGE_MAIN_MENU);
				}
			}
			else
			if (page == PAGE_COMBOBOX) {
				refresh(PAGE_MAIN_MENU);
			}
			else
			if (page == PAGE_GAME_MESSAGE) {
				refresh(PAGE_MAIN_MENU);
			}
			else
			if (page == PAGE_NEW_RECORD) {
				refresh(PAGE_MAIN_MENU);
			}
		}
		else {
			res = super.onKeyDown(keyCode, event);
		}
		
		return res;
	}

	/**
	 * Saves settings and releases GameView before the activity closes; gameView is null
	 * afterwards, so later callbacks must check it.
	 */
	public void finish(){
		saveConfig();
		gameView.dispose();
		gameView = null;
		super.finish();
	}
	
    /**
     * Wraps an ad-layer event into a handler message so it is processed on the handler's thread;
     * "value" is left out when empty, so the receiver reads it as null.
     */
    public void onHandle(AppParams sender, String action, String value) {
		android.os.Message message = handler.obtainMessage();
		Bundle bundle = new Bundle();
		bundle.putString("action", action);
		if (StringUtils.isNotEmpty(value)) {
			bundle.putString("value", value);
		}
        message.setData(bundle);
        handler.sendMessage(message);
    }

    /**
     * Score connector events travel exactly like ad events, so the message alone does not tell
     * their source apart.
     */
    public void onRecordHandle(RecordConnector record, String action, String value) {
    	android.os.Message message = handler.obtainMessage();
		Bundle bundle = new Bundle();
        bundle.putString("action", action);
		if (StringUtils.isNotEmpty(value)) {
			bundle.putString("value", value);
		}
        message.setData(bundle);
        handler.sendMessage(message);
    }
    
	/**
	 * Declines every upgrade and cross-promotion query from the ad layer.
	 */
	public boolean needUpgrade() {
		return false;
	}

	public boolean upgradeAvailable() {
		return false;
	}

	public boolean newPackage(String aPackageName) {
        return false;
	}
	
	public boolean promoteApp(String myPromoteApp) {
		return false;
	}
	
	/**
	 * Ad popup errors and rewarded video events need no action in this app.
	 */
	public void onPopupError(int errorCodi) {
	}

	@Override
	public void onRewardedVideo(int status) {
	}

	@Override
	public void onRewardedStatus(int status) {
	}
	
    /**
     * Any answer, grant or denial, clears askForPermisions, so the edit button never asks twice;
     * an empty result array, as when the dialog is dismissed, counts as denied.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
    	askForPermisions = false;
    	
        if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
        	switch (requestCode) {
        		case REQUEST_WRITE_EXTERNAL_STORAGE: 
        			writeStorageGranted = true;
        			break;
        	}
        }
        else{
        	switch (requestCode) {
	    		case REQUEST_WRITE_EXTERNAL_STORAGE: 
	    			writeStorageGranted = false;
	    			break;
        	}
        	super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }        
    }
	
    /**
     * Below API 23 permissions are granted at install time and this returns true. From API 23, a
     * missing permission with request set starts the system dialog and returns false; the final
     * answer arrives in onRequestPermissionsResult.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private boolean checkPermision(String permisionName, int code, boolean request) {
    	boolean res = true;
    	
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
    		int permission = checkSelfPermission(permisionName);
    		if (permission != PackageManager.PERMISSION_GRANTED && request) {
    			requestPermissions(new String[] { permisionName }, code);
    			res = false;
    		}
    		else
    		if (permission == PackageManager.PERMISSION_GRANTED) {
    			res = true;
    		}
    		else {
    			res = false;
    		}
    	}
    	
    	return res;
    }

    /**
     * Checks and, when missing, requests the permission.
     */
    private boolean checkPermision(String permisionName, int code) {
    	return checkPermision(permisionName, code, true);
    }
    
	/**
	 * Applies results of the child activities; REQUEST_TERRITORI and REQUEST_GAME_SCORE act only
	 * on RETURN_ACCEPT, REQUEST_VOTAR on the vote codes.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		if (resultCode != RETURN_NONE) {
			if (requestCode == REQUEST_TERRITORI) {
				if (resultCode == RETURN_ACCEPT) {
					String code = data.getStringExtra("CODE");
					String countryCode = data.getStringExtra("COUNTRY_CODE");
					int tipus = data.getIntExtra("TIPUS", 0);
					// INDEX defaults to -1, so a result without it fails the range check below and
					// leaves the territories untouched.
					int index = data.getIntExtra("INDEX", -1);
					int difficulty = data.getIntExtra("DIFFICULTY", 0);
					int continent = data.getIntExtra("CONTINENT", 0);
					int color = data.getIntExtra("COLOR", 0);
					int poblacio = data.getIntExtra("POBLACIO", 0);
					
					if (gameView != null) {
						Territori[] territoris = gameView.getTerritoris();
						if (index >= 0 && index < territoris.length) {
							territoris[index].setCode(code);
							territoris[index].setCountryCode(countryCode);
							territoris[index].setTipus(tipus);
							territoris[index].setDificultat(difficulty);
							territoris[index].setContinent(continent);
							territoris[index].setColor(color);
							territoris[index].setPoblacio(poblacio);
							
							// Names and colours derive from the edited code and fields, so both
							// are recomputed before the redraw.
							gameView.initNomTerritoriByLang(territoris[index]);
							gameView.initColorTerritoris();
						}
					}
					
					refresh();
				}
			}
			else
			if (requestCode == REQUEST_VOTAR) {
				if (resultCode == GOOGLE_PLAY_VOTAR || resultCode == GOOGLE_PLAY_JA_HE_VOTAT) {
					googlePlayVoted = true;
				}
			}
			else
			if (requestCode == REQUEST_GAME_SCORE) {
				if (resultCode == RETURN_ACCEPT) {
					String recordName = data.getStringExtra("NAME");
					int score = data.getIntExtra("SCORE", 0);
					currentTipusExamen = data.getIntExtra("TIPUS_EXAMEN", 0);
					currentGameMode = data.getIntExtra("GAME_MODE", 1);
					
					// A blank name keeps the previous userName; a new one is persisted at once.
					if (StringUtils.isNotEmpty(recordName)) {
						userName = recordName;
						saveConfig();
					}
					
					// The score goes to the scoreboard chosen by the returned mode and type, is
					// submitted with "addRecord", and all scores are saved.
					int index = getRecordIndex(currentTipusExamen, currentGameMode);
					records[index].setScore(score);
					records[index].onGetRecords("addRecord");
					saveRecords();
				}
			}
		}
	}
	
	// Maps game mode and exam type to the position in CODI_RECORD
	private int getRecordIndex(int currentTipusExamen, int currentGameMode) {
		// Modes outside 1 to 4, such as the atlas mode 0, fall back to index 0; flags and
		// monuments ignore the exam type. Example: mode 2 with type 1 gives 3, and mode 3 with
		// type -1 gives 4.
		int res = 0;
		
		if (currentGameMode == 1) {			
			if (currentTipusExamen == 0) {
				res = 0;
			}
			else {
				res = 1;
			}
		}
		else 
		if (currentGameMode == 2) {			
			if (currentTipusExamen == 0) {
				res = 2;
			}
			else {
				res = 3;
			}
		}
		else 
		if (currentGameMode == 3) {			
			res = 4;
		}
		else 
		if (currentGameMode == 4) {			
			res = 5;
		}
		
		return res;
	}

	/**
	 * Returns the localized mode name for modes 1 to 4 and null for any other mode.
	 */
	private String getRecordTitle(int gameMode) {
		String res = null;
		
		if (gameMode == 1) {			
			res = getResources().getString(R.string.modeTrial);
		}
		else 
		if (gameMode == 2) {			
			res = getResources().getString(R.string.modeChampionship);
		}
		else 
		if (gameMode == 3) {			
			res = getResources().getString(R.string.modeFlags);
		}
		else 
		if (gameMode == 4) {			
			res = getResources().getString(R.string.modeMonuments);
		}
		
		return res;
	}
	
	/**
	 * Reloads only when forced or when the scoreboard holds no entries, so switching tabs reuses a
	 * list already fetched.
	 */
	private void getRecords(int tipusExamen, int gameMode, boolean force) {
		int index = getRecordIndex(tipusExamen, gameMode);
		if (force || records[index].getNumRecords() == 0) {
			records[index].onGetRecords("getRecords");
		}
	}
	
	/**
	 * Makes the locale the JVM default and applies it to the base context resources, so strings
	 * loaded afterwards come in that language.
	 */
	private void changeIdioma(Locale locale) {
		Locale.setDefault(locale);
		Configuration config = new Configuration();
		config.locale = locale;
		getBaseContext().getResources().updateConfiguration(config, null);
	}

	/**
	 * Applies the language in the "idioma" extra to AppParams, the country fields and the
	 * resources, saves it, and renames territories once GameView has loaded.
	 */
	private void changeIdioma() {
		int idioma = appParams.getIntExtra("idioma");
		String codi = StringUtils.toLowerCase(CODI_IDIOMES[idioma]);
		appParams.setAppLanguage(codi);
		
		// Catalan swaps in a fixed country; any other language restores the buffered device
		// country, but only if the Catalan one is still set.
		if (idioma == IDIOMA_CATALA) {
			countryCode = "cat";
			countryName = "Catalunya";
		}
		else {
			if (StringUtils.equals(countryCode, "cat", true)) {
				countryCode = countryCodeBuf;
				countryName = countryNameBuf;
			}
		}
		
		Locale locale = new Locale(codi);
		changeIdioma(locale);
		
		saveConfig();
		if (gameView != null && gameView.isInitialitzated()) {
			gameView.initNomTerritorisByLang();
		}
	}
	
	/**
	 * Writes all scalar settings in one editor; commit writes synchronously, so the values are on
	 * disk when it returns.
	 */
	private void saveConfig() {
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt(SETTING_IDIOMA, appParams.getIntExtra("idioma"));
		editor.putInt(SETTING_CONTADOR_PARTIDES, partides);
		editor.putBoolean(SETTING_GOOGLE_PLAY_VOTED, googlePlayVoted);
		editor.putString(SETTING_ID_USER, idUser);
		editor.putString(SETTING_USER_NAME, userName);
		editor.putInt(SETTING_TIPUS_EXAMEN, currentTipusExamen);
		editor.commit();
	}
	
	/**
	 * Persists each connector's score under the key with the same index, plus the user name.
	 */
	private void saveRecords() {
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(SETTING_USER_NAME, userName);
		for (int cont1 = 0; cont1 < SETTING_MY_RECORD.length; cont1++) {
			editor.putLong(SETTING_MY_RECORD[cont1], records[cont1].getScore());
		}
		editor.commit();
	}
	
	/**
	 * Stores the page first and then swaps the layout. gameSurface is emptied before the old views
	 * are dropped, so GameView loses its parent and refreshGame can add it again; the platform
	 * rejects adding a view that still has a parent.
	 */
	public void changePage(int page) {
		this.page = page;

		int resourceId = -1;
		if (page == PAGE_MAIN_MENU) {
			resourceId = R.layout.page_main_menu;
		}
		else 	
		if (page == PAGE_LOGO) {
			resourceId = R.layout.page_logo;
		}
		else 
		if (page == PAGE_GAME) {
			resourceId = R.layout.page_game;
		}
		else 
		if (page == PAGE_RECORDS) {
			resourceId = R.layout.page_records;
		}
		else 
		if (page == PAGE_COMBOBOX) {
			resourceId = R.layout.page_combobox;
		}
		else 
		if (page == PAGE_GAME_MESSAGE) {
			resourceId = R.layout.page_game_message;
		}
		else 
		if (page == PAGE_NEW_RECORD) {
			resourceId = R.layout.page_new_record;
		}
		
		LinearLayout gameSurface = (LinearLayout)findViewById(R.id.gameSurface);
		if (gameSurface != null) {
			gameSurface.removeAllViews();
		}
		
		surface.removeAllViews();
		// Unknown page ids leave the surface empty.
		if (resourceId != -1) {
		    LayoutInflater.from(activity.getApplicationContext()).inflate(resourceId, surface, true);
		}
	}
	
	private void openUrl(final String url) {
		if (url != null) {
			String link = url;
			String prefix = StringUtils.copy(link, 5);
			
			if (!prefix.equalsIgnoreCase("https")) {
				link = "https://" + link;
			}

			Intent intent = new Intent(Intent.ACTION_VIEW).setData(Uri.parse(link));
			startActivity(intent);
		}
	}
	
	/**
	 * The answer comes back through onActivityResult under REQUEST_VOTAR.
	 */
	public void openVotaGooglePlay() {
		Intent intent = new Intent(activity, GooglePlayVoteActivity.class);
		activity.startActivityForResult(intent, REQUEST_VOTAR);
	}
	
	/**
	 * Fills the #LINK# and #APP_NAME# placeholders of the localized share text before handing it
	 * to the system share flow.
	 */
	private void shareToSocialApps() {
		String message = getResources().getString(R.string.share);
		message = StringUtils.substString(message, "#LINK#", GOOGLE_PLAY, (byte)1, 0, true);
		message = StringUtils.substString(message, "#APP_NAME#", getResources().getString(R.string.app_name), (byte)1, 0, true);

		
		AppUtils.shareToSocialApps(this, getResources().getString(R.string.app_name), message);
	}
	
	/**
	 * Looks up a string resource by its name in this package; getIdentifier returns 0 for an
	 * unknown name, and the method then returns null.
	 */
	public String getStringResource(String codi) {
		String res = null;
		int id = activity.getResources().getIdentifier(codi, "string", activity.getPackageName());
		if (id != 0) {
			res = activity.getResources().getString(id);
		}
		return res;
	}
	
	/**
	 * Country as reported by AppParams, not the locale-based countryCode.
	 */
	public String getCountry() {
		return appParams.getCountry();
	}
	
	/**
	 * Uses the precomputed table for 0 to 199 dp and the same rounding formula otherwise: at scale
	 * 2, 250 dp gives 500 px.
	 */
	public int getPixels(int dps){
		int res;
		if (dps >=0 && dps < MAX_SIZES) {
			res = sizeInPx[dps];
		}
		else {
			res = (int)(dps * SCALE + 0.5f);
		}
		return res;
	}
	
	/**
	 * Re-inflates the bottom panel on every page refresh that calls it and wires its buttons
	 * again; each button is optional, since not every layout hosts the panel.
	 */
	private void refreshBottomPanel() {
		LinearLayout bottom_surface = (LinearLayout)findViewById(R.id.bottom_surface);
		if (bottom_surface != null) {
			bottom_surface.removeAllViews();
		    LayoutInflater.from(activity.getApplicationContext()).inflate(R.layout.bottom_panel, bottom_surface, true);

			final ImageView btnEditMode = (ImageView)findViewById(R.id.btnEditMode);
			final LinearLayout editModeLayout = (LinearLayout)findViewById(R.id.editModeLayout);
			if (btnEditMode != null && editModeLayout != null) {
				if (appParams.isDebug()) {
					editModeLayout.setVisibility(View.VISIBLE);
				}
				else {
					editModeLayout.setVisibility(View.GONE);
				}
				
				btnEditMode.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
				    	// The first tap starts the permission request and does nothing while it is
				    	// pending; later taps reuse the stored answer.
				    	if (askForPermisions) {
				    		writeStorageGranted = checkPermision(Manifest.permission.WRITE_EXTERNAL_STORAGE, REQUEST_WRITE_EXTERNAL_STORAGE);
				    	}
				    	if (writeStorageGranted) {
				    		gameView.setEditMode(true);
							// Edit mode opens the map editor in mode 0 before switching to the
							// game page.
							gameView.setGameMode(0, -1, 0);
							refresh(PAGE_GAME);
				    	}
					}
				});
			}
			
			final ImageView btnRecords = (ImageView)findViewById(R.id.btnRecords);
			if (btnRecords != null) {
				btnRecords.setOnClickListener(new View.OnClickListener() {
					public void onClick(View view) {
						// Opens the records on the mode just played when it has a scoreboard tab;
						// otherwise it keeps the last selected mode.
						if (gameView != null && (gameView.isTrialGameMode() || gameView.isChampionshipGameMode() || gameView.isFlagsGameMode())) {
							currentGameMode = gameView.getGameMode();
						}
						
						getRecords(currentTipusExamen, currentGameMode, false);
						refresh(PAGE_RECORDS);
					}
				});
			}
			
			final ImageView btnLanguage = (ImageView)findViewById(R.id.btnLanguage);
			if (btnLanguage != null) {
				int idioma = appParams.getIntExtra("idioma");
				if (idioma == IDIOMA_CATALA) {
					btnLanguage.setImageResource(R.drawable.boto_idioma_ca);
				}
				else
				if (idioma == IDIOMA_EUSKERA) {
					btnLanguage.setImageResource(R.drawable.boto_idioma_eu);
				}
				else
				if (idioma == IDIOMA_GALLEC) {
					btnLanguage.setImageResource(R.drawable.boto_idioma_ga);
				}
				else {
					btnLanguage.setImageResource(R.drawable.boto_idioma_es);
				}
				btnLanguage.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						// The option list has eight slots with four nulls that refreshComboBox
						// skips; comboIcons matches it slot by slot, 0 meaning no icon.
						String [] options = {
								StringUtils.toUpperCase(getResources().getString(R.string.idioma_catala)),
								StringUtils.toUpperCase(getResources().getString(R.string.idioma_espanyol)),
								StringUtils.toUpperCase(getResources().getString(R.string.idioma_euskera)),
								StringUtils.toUpperCase(getResources().getString(R.string.idioma_gallec)),
								null, null, null, null
						};

						// comboTema "idioma" makes the combo page read the selection from that
						// extra and call changeIdioma on a tap.
						comboTema = "idioma";
						comboOptions = options;
						comboIcons = new int[] { R.drawable.language_ca, R.drawable.language_es, R.drawable.language_eu, R.drawable.language_ga, 0, 0, 0, 0 }; 
						comboTitle = getResources().getString(R.string.idioma);
						
						refresh(PAGE_COMBOBOX);
					}
				});
			}

			final ImageView btnShare = (ImageView)findViewById(R.id.btnShare);
			if (btnShare != null) {
				btnShare.setOnClickListener(new View.OnClickListener() {
					public void onClick(View view) {
						shareToSocialApps();
					}
				});
			}
			
			final ImageView btnFacebook = (ImageView)findViewById(R.id.btnFacebook);
			if (btnFacebook != null) {
				btnFacebook.setOnClickListener(new View.OnClickListener() {
					public void onClick(View view) {
						openUrl(NOTYX_FACEBOOK);
					}
				});
			}

			final ImageView btnApps = (ImageView)findViewById(R.id.btnApps);
			if (btnApps != null) {
				btnApps.setOnClickListener(new View.OnClickListener() {
					public void onClick(View view) {
						appParams.showHomePage();
					}
				});
			}
			
			final ImageView btnPubliInfo = (ImageView)findViewById(R.id.btnPubliInfo);
			final LinearLayout publiInfoLayout = (LinearLayout)findViewById(R.id.publiInfoLayout);
			if (btnPubliInfo != null && publiInfoLayout != null) {
				publiInfoLayout.setVisibility(View.GONE);
				// This info panel stays hidden unless the stored user name matches one fixed name,
				// case-insensitively.
				if (userName != null && userName.equalsIgnoreCase("exampleuser")) {
					publiInfoLayout.setVisibility(View.VISIBLE);
				}
				
				btnPubliInfo.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						appParams.showVariables();
					}
				});
			}
		}
	}
	
	/**
	 * Gives a main menu button pressed-state feedback by swapping its image, and starts the given
	 * mode when the finger is lifted inside it. Mode 0 goes straight to the game page; other modes
	 * show their introduction first.
	 */
	public void refreshMainButton(LinearLayout button, 
			final ImageView imageView, 
			final int gameMode, final int dificultat, 
			final int normalResource, final int pressedResource) 
	{
		if (button != null && imageView != null) {
			button.setBackgroundResource(0);
			button.setOnTouchListener(new View.OnTouchListener() {

				@Override
				public boolean onTouch(View view, MotionEvent event) {
					final float x = event.getX();
					final float y = event.getY();
					
					if (event.getAction() == MotionEvent.ACTION_DOWN){
						imageView.setImageResource(pressedResource);
					}
					else 
					if (event.getAction() == MotionEvent.ACTION_UP) {
						if ( x >= 0 && y >= 0 && x < view.getWidth() && y< view.getHeight()) {
							gameView.setEditMode(false);
							gameView.setGameMode(gameMode);
							if (gameMode == 0) {
								refresh(PAGE_GAME);
							}
							else {
								refresh(PAGE_GAME_MESSAGE);
							}
						}
					}
					else 
					if (event.getAction() == MotionEvent.ACTION_MOVE) {
						if (x >= 0 && y >= 0 && x < view.getWidth() && y< view.getHeight()) {
							imageView.setImageResource(pressedResource);
						}
						else {
							imageView.setImageResource(normalResource);
						}
					}
					// Consuming every event keeps the following MOVE and UP events coming to this
					// listener.
					return true;
				}
			});
		}
	}

	/**
	 * Adds one score row. Each inflated record_line reuses the same view ids and findViewById
	 * returns the first match, so every found view's id is set to 0 after filling, letting the
	 * next row's views be found. The user's own entry is drawn dark red.
	 */
	private void refreshRecord(LinearLayout recordSurface, int index, Record record, int cont1) {
		int TEXT_COLOR = Color.argb(255, 0, 0, 0);
		if (records[index].isMyRecord(record)) {
			TEXT_COLOR = Color.argb(255, 127, 0, 0);
		}
		
		LayoutInflater.from(getApplicationContext()).inflate(R.layout.record_line, recordSurface, true);		
		LinearLayout lineSurface = (LinearLayout)findViewById(R.id.lineSurface);
		if (lineSurface != null) {
			lineSurface.setId(0);
		}
		
		TextView idRecord = (TextView)findViewById(R.id.idRecord);
		if (idRecord != null) {
			idRecord.setTextColor(TEXT_COLOR);
			// Ranks show as "#1" to "#20"; from the 21st entry on the rank reads "+20".
			if (cont1 >= 20) {
				idRecord.setText("+20");
			}
			else {
				idRecord.setText("#" + NumberToString.toString(cont1 + 1));
			}

			idRecord.setId(0);
		}

		TextView nomRecord = (TextView)findViewById(R.id.nomRecord);
		if (nomRecord != null) {
			String nom = record.getNom();
			nomRecord.setText(nom);
			nomRecord.setTextColor(TEXT_COLOR);
			nomRecord.setId(0);
		}

		TextView scoreRecord = (TextView)findViewById(R.id.scoreRecord);
		if (scoreRecord != null) {
			double punts = record.getPunts();
			String text = NumberToString.toNumber(punts, 0);
			// Scoreboards from index 2 on store grade times 100, so 750 is shown as 7.50; the two
			// trial boards show the raw score.
			if (index >= 2) {
				text = NumberToString.toNumber(punts / 100f, 2);
			}
			
			scoreRecord.setText(text);
			scoreRecord.setTextColor(TEXT_COLOR);
			scoreRecord.setId(0);
		}
	}
	
	/**
	 * Header row naming the mode and exam type; rank and score columns are hidden, and ids are
	 * cleared for the same reason as in refreshRecord.
	 */
	private void refreshHeadRecord(LinearLayout surface, int tipusExamen) {
		LayoutInflater.from(getApplicationContext()).inflate(R.layout.record_line, surface, true);		
		LinearLayout lineSurface = (LinearLayout)findViewById(R.id.lineSurface);
		if (lineSurface != null) {
			lineSurface.setBackgroundColor(Color.parseColor("#E5D39E"));
			lineSurface.setId(0);
		}
		
		TextView idRecord = (TextView)findViewById(R.id.idRecord);
		if (idRecord != null) {
			idRecord.setVisibility(View.GONE);
			idRecord.setId(0);
		}

		TextView nomRecord = (TextView)findViewById(R.id.nomRecord);
		if (nomRecord != null) {
			String text = getRecordTitle(currentGameMode);
			nomRecord.setTextColor(Color.parseColor("#7f0000"));
			
			if (tipusExamen == 0) {
				text += " " + StringUtils.toLowerCase(getResources().getString(R.string.tipusExamenPolitic));
			}
			else {
				text += " " + StringUtils.toLowerCase(getResources().getString(R.string.tipusExamenFisic));
			}
			
			nomRecord.setText(text);
			nomRecord.setId(0);
		}

		TextView scoreRecord = (TextView)findViewById(R.id.scoreRecord);
		if (scoreRecord != null) {
			scoreRecord.setVisibility(View.GONE);
			scoreRecord.setId(0);
		}
	}

	/**
	 * Single status row (busy, error or empty) showing only the text column.
	 */
	private void refreshLineRecord(LinearLayout surface, String text) {
		LayoutInflater.from(getApplicationContext()).inflate(R.layout.record_line, surface, true);		
		
		TextView idRecord = (TextView)findViewById(R.id.idRecord);
		if (idRecord != null) {
			idRecord.setVisibility(View.GONE);
			idRecord.setId(0);
		}

		TextView nomRecord = (TextView)findViewById(R.id.nomRecord);
		if (nomRecord != null) {
			nomRecord.setText(text);
			nomRecord.setId(0);
		}

		TextView scoreRecord = (TextView)findViewById(R.id.scoreRecord);
		if (scoreRecord != null) {
			scoreRecord.setVisibility(View.GONE);
			scoreRecord.setId(0);
		}		
	}
	
	/**
	 * Shows a busy or error line while the request is running or failed, an empty line for a
	 * finished empty list, and every entry otherwise; any other state adds nothing.
	 */
	private void refreshColumnRecords(int index, LinearLayout surface) {
		if (records[index].isStatusBusy()) {
			refreshLineRecord(surface, getResources().getString(R.string.listBussy));
		}
		else
		if (records[index].isStatusError()) {
			refreshLineRecord(surface, getResources().getString(R.string.listError));
		}
		else 
		if (records[index].isStatusOk()) {
			if (records[index].getNumRecords() == 0) {
				refreshLineRecord(surface, getResources().getString(R.string.listEmpty));
			}
			else {
				for (int cont1 = 0; cont1 < records[index].getNumRecords(); cont1++) {
					refreshRecord(surface, index, records[index].getRecord(cont1), cont1);
				}
			}
		}
	}
	
	/**
	 * Builds the records page: title, tab images and listeners, then one column per exam type for
	 * trial and championship or a single column for flags.
	 */
	private void refreshRecords() {
		TextView recordsTitle = (TextView)findViewById(R.id.recordsTitle);
		if (recordsTitle != null) {
			recordsTitle.setText(getResources().getString(R.string.recordsTitle) + " (" + getRecordTitle(currentGameMode) +  ")");
		}
		
		LinearLayout btnChampionship = (LinearLayout)findViewById(R.id.btnChampionship);
		LinearLayout btnFlags = (LinearLayout)findViewById(R.id.btnFlags);
		LinearLayout btnMonuments = (LinearLayout)findViewById(R.id.btnMonuments);
		LinearLayout btnTrial = (LinearLayout)findViewById(R.id.btnTrial);

		ImageView imgChampionship = (ImageView)findViewById(R.id.imgChampionship);
		ImageView imgFlags = (ImageView)findViewById(R.id.imgFlags);
		ImageView imgMonuments = (ImageView)findViewById(R.id.imgMonuments);
		ImageView imgTrial = (ImageView)findViewById(R.id.imgTrial);
		
		// Each tab shows its selected image when it matches the current mode, and on click selects
		// the mode, loads that scoreboard if needed and redraws.
		if (btnTrial != null && imgTrial != null) {
			if (currentGameMode == 1 && currentTipusExamen == 0) {
				imgTrial.setBackgroundResource(R.drawable.btn_contrareloj_02);
			}
			else {
				imgTrial.setBackgroundResource(R.drawable.btn_contrareloj_01);
			}
			
			btnTrial.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					currentGameMode = 1;
					currentTipusExamen = 0;
					getRecords(currentTipusExamen, currentGameMode, false);
					refresh();
				}
			});
		}
		
		if (btnChampionship != null && imgChampionship != null) {
			if (currentGameMode == 2 && currentTipusExamen == 0) {
				imgChampionship.setBackgroundResource(R.drawable.btn_competic_02);
			}
			else {
				imgChampionship.setBackgroundResource(R.drawable.btn_competic_01);
			}
			
			btnChampionship.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					currentGameMode = 2;
					currentTipusExamen = 0;
					getRecords(currentTipusExamen, currentGameMode, false);
					refresh();
				}
			});
		}

		if (btnFlags != null && imgFlags != null) {
			if (currentGameMode == 3) {
				imgFlags.setBackgroundResource(R.drawable.btn_banderas_02);
			}
			else {
				imgFlags.setBackgroundResource(R.drawable.btn_banderas_01);
			}
			
			btnFlags.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					currentGameMode = 3;
					currentTipusExamen = -1;
					getRecords(currentTipusExamen, currentGameMode, false);
					refresh();
				}
			});
		}

		if (btnMonuments != null && imgMonuments != null) {
			btnMonuments.setVisibility(View.GONE);
		}

		// Type 0 always gives the political board, so index + 1 below is the physical board of the
		// same mode.
		int index = getRecordIndex(0, currentGameMode);

		LinearLayout recordsSurface = (LinearLayout)findViewById(R.id.recordsSurface);
		LinearLayout record1Surface = (LinearLayout)findViewById(R.id.record1Surface);
		LinearLayout record2Surface = (LinearLayout)findViewById(R.id.record2Surface);
		LinearLayout separaSurface = (LinearLayout)findViewById(R.id.separaSurface);
		
		if (recordsSurface != null && record1Surface != null && record2Surface != null && separaSurface != null) {
			record1Surface.removeAllViews();
			record2Surface.removeAllViews();

			// The records layout keeps its margin in dp as a text tag. Example: screen 1080 px,
			// tag 10, density 3: getPixels(60) = 180, leaving 900 px and 450 px per column.
			int layoutDps = StringToNumber.intValue((String)recordsSurface.getTag());
			if (currentGameMode == 1 || currentGameMode == 2) {
				int width = screenWidth - getPixels(layoutDps * 2 + 40);
Log.e("SpainQuiz", "width: " + recordsSurface.getTag() + " - " + layoutDps);
				record1Surface.getLayoutParams().width = width / 2;
				record2Surface.getLayoutParams().width = width / 2;

				record2Surface.setVisibility(View.VISIBLE);
				separaSurface.setVisibility(View.VISIBLE);
				
				refreshHeadRecord(record1Surface, 0);
				refreshHeadRecord(record2Surface, 1);
				
				refreshColumnRecords(index, record1Surface);
				refreshColumnRecords(index + 1, record2Surface);
			}
			else {
				int width = screenWidth - getPixels(layoutDps * 2 + 30);
				record1Surface.getLayoutParams().width = width;

				record2Surface.setVisibility(View.GONE);
				separaSurface.setVisibility(View.GONE);

				refreshColumnRecords(index, record1Surface);
			}
		}
	}
	
	/**
	 * Lists the combo options and marks the one in the extra named by comboTema. A tap commits
	 * when the finger lifts within 40 px of where it went down; moving further cancels the
	 * gesture.
	 */
	private void refreshComboBox() {
		refreshBottomPanel();
		
		TextView eTitle = (TextView)findViewById(R.id.eTitle);
		if (eTitle != null) {
			eTitle.setText(StringUtils.toUpperCase(comboTitle));
		}
		
		int comboSelected = appParams.getIntExtra(comboTema);

		LinearLayout comboSurface = (LinearLayout)findViewById(R.id.comboSurface);
		if (comboSurface != null) {
			comboSurface.removeAllViews();
			
			for (int cont1 = 0; cont1 < comboOptions.length; cont1++) {
				final int index = cont1;
				
				if (comboOptions[cont1] != null) {
				    LayoutInflater.from(activity.getApplicationContext()).inflate(R.layout.combobox_option, comboSurface, true);
	
					ImageView layoutOptionIcon = (ImageView)findViewById(R.id.layoutOptionIcon);
					if (layoutOptionIcon != null) {
						if (comboIcons != null) {
							if (comboIcons[cont1] != 0) {
								layoutOptionIcon.setImageResource(comboIcons[cont1]);
							}
							else {
								layoutOptionIcon.setImageDrawable(null);
							}
							layoutOptionIcon.setVisibility(View.VISIBLE);
						}
						else {
							layoutOptionIcon.setVisibility(View.GONE);
						}
						layoutOptionIcon.setId(0);
					}
					
					TextView layoutOptionText = (TextView)findViewById(R.id.layoutOptionText);
					if (layoutOptionText != null) {
						layoutOptionText.setText(comboOptions[cont1]);
						layoutOptionText.setId(0);
					}
					
					LinearLayout layoutOption = (LinearLayout)findViewById(R.id.layoutOption);
					if (layoutOption != null) {
						if (cont1 == comboSelected) {
							layoutOption.setBackgroundResource(R.drawable.row_selected_background);
						}
						
						// The empty click listener makes the row clickable, so the row still
						// accepts the touch sequence though the touch listener returns false.
						layoutOption.setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {
							}
						});
						
						layoutOption.setOnTouchListener(new View.OnTouchListener() {
							@Override
							public boolean onTouch(View view, MotionEvent event) {
								final int action = event.getAction();
								final int posX = (int)event.getX();
								final int posY = (int)event.getY();

								if (action == MotionEvent.ACTION_DOWN){
									view.setBackgroundResource(R.drawable.row_selected_background);
									comboPosX = posX;
									comboPosY = posY;
								}
								else 
								if (action == MotionEvent.ACTION_UP) {
									if (index == comboSelected) {
										view.setBackgroundResource(R.drawable.row_selected_background);
									}
									else {
										view.setBackgroundResource(R.drawable.row_background);
									}
									
									// The -1 check stops a gesture already cancelled by a long
									// move from committing when the finger lifts.
									if (Math.abs(posX - comboPosX) < 40 && Math.abs(posY - comboPosY) < 40 && comboPosX != -1 && comboPosY != -1) {
										if (comboTema.equalsIgnoreCase("idioma")) {
											appParams.putExtra(comboTema, index);
											changeIdioma();
										}
										else {
											appParams.putExtra(comboTema, index);
										}
										refresh(PAGE_MAIN_MENU);
									}
									
									// Reset after each lift so the next gesture starts from its
									// own touch-down.
									comboPosX = -1;
									comboPosY = -1;
								}
								else 
								if (action == MotionEvent.ACTION_MOVE) {
									if (Math.abs(posX - comboPosX) >= 40 || Math.abs(posY - comboPosY) >= 40) {
										if (index == comboSelected) {
											view.setBackgroundResource(R.drawable.row_selected_background);
										}
										else {
											view.setBackgroundResource(R.drawable.row_background);
										}
										comboPosX = -1;
										comboPosY = -1;
									}
								}
								else {
									if (index == comboSelected) {
										view.setBackgroundResource(R.drawable.row_selected_background);
									}
									else {
										view.setBackgroundResource(R.drawable.row_background);
									}
								}
			
								return false;
							}
						});
						
						layoutOption.setId(0);
					}
				}
			}
		}
	}
	
	/**
	 * Sizes the four main buttons to 70% of the screen width minus 35 dp of margins, keeping the
	 * image ratio, and caps them so two rows fit in 40% of the height.
	 */
	private void refreshMainMenu() {
		refreshBottomPanel();
		int idioma = appParams.getIntExtra("idioma");

		TextView user_name = (TextView)findViewById(R.id.user_name);
		if (user_name != null) {
			if (StringUtils.isNotEmpty(userName)) {
				user_name.setVisibility(View.VISIBLE);
				
				user_name.setText(userName);
			}
			else {
				user_name.setVisibility(View.GONE);
			}
		}
		
		LinearLayout mainSurface = (LinearLayout)findViewById(R.id.mainSurface);
		if (mainSurface != null) {
			int availableWidth = (int)(screenWidth * 0.7);
			
			availableWidth = availableWidth - getPixels(15) - getPixels(10) - getPixels(10);
			
			int actualWidth = ICON_WIDTH[0][idioma] + ICON_WIDTH[1][idioma];  
			int actualHeight = 356;
			
			// Example at density 3 on a 1080x1920 screen with language 1: 756 - 105 = 651 px wide,
			// 651 * 356 / 546 = 424 px high, row 878 px; 878 * 2.5 exceeds 1920, so the row drops
			// to 768 and each image to 369 px.
			int correctHeight = availableWidth * actualHeight / actualWidth;
			int buttonHeight = correctHeight * 2 + getPixels(10);
			
			if (buttonHeight * 2.5f > screenHeight) {
				buttonHeight = (int)(screenHeight / 2.5f);
				correctHeight = (buttonHeight - getPixels(10)) / 2;
			}
			
			ImageView imgAtles = (ImageView)findViewById(R.id.imgAtles);
			ImageView imgTrial = (ImageView)findViewById(R.id.imgTrial);
			ImageView imgChampionship = (ImageView)findViewById(R.id.imgChampionship);
			ImageView imgFlags = (ImageView)findViewById(R.id.imgFlags);
			LinearLayout btnAtles = (LinearLayout)findViewById(R.id.btnAtles);
			LinearLayout btnTrial = (LinearLayout)findViewById(R.id.btnTrial);
			LinearLayout btnChampionship = (LinearLayout)findViewById(R.id.btnChampionship);
			LinearLayout btnFlags = (LinearLayout)findViewById(R.id.btnFlags);
			
			if (imgAtles != null && imgTrial != null && imgChampionship != null && imgFlags != null 
				&& btnAtles != null && btnTrial != null && btnChampionship != null && btnFlags != null) 
			{
				imgAtles.getLayoutParams().height = correctHeight;
				imgTrial.getLayoutParams().height = correctHeight;
				imgChampionship.getLayoutParams().height = correctHeight;
				imgFlags.getLayoutParams().height = correctHeight;
				
				imgAtles.setImageResource(ATLES_BY_LANGUAGE[0][idioma]);
				imgTrial.setImageResource(TRIAL_BY_LANGUAGE[0][idioma]);
				imgChampionship.setImageResource(CHAMPIONSHIP_BY_LANGUAGE[0][idioma]);
				imgFlags.setImageResource(FLAGS_BY_LANGUAGE[0][idioma]);

				refreshMainButton(
						btnAtles, imgAtles, 
						0, 0, 
						ATLES_BY_LANGUAGE[0][idioma], 
						ATLES_BY_LANGUAGE[1][idioma]);
				
				refreshMainButton(
						btnTrial, imgTrial, 
						1, 0, 
						TRIAL_BY_LANGUAGE[0][idioma], 
						TRIAL_BY_LANGUAGE[1][idioma]);

				refreshMainButton(
						btnChampionship, imgChampionship, 
						2, 0, 
						CHAMPIONSHIP_BY_LANGUAGE[0][idioma], 
						CHAMPIONSHIP_BY_LANGUAGE[1][idioma]);
				
				refreshMainButton(
						btnFlags, imgFlags,
						3, 0, 
						FLAGS_BY_LANGUAGE[0][idioma], 
						FLAGS_BY_LANGUAGE[1][idioma]);
			}
		}
	}

	/**
	 * Starts the logo zoom once, shows GameView's loading percentage, and moves to the menu only
	 * when both the animation has ended and GameView has finished loading.
	 */
	private void refreshLogo() {
		if (logoNotyxStatus == LOGO_WAITING_START) {
			ImageView imLogoNotyx = (ImageView)findViewById(R.id.imLogoNotyx);

			Animation scale = new ScaleAnimation(0, 1f, 0, 1f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f);
			scale.setDuration(1500);
			scale.setAnimationListener(new Animation.AnimationListener() {
				public void onAnimationStart(Animation animation) {
				}

				public void onAnimationEnd(Animation animation) {
					try {
						// Keeps the full-size logo on screen for 800 ms before marking it
						// complete.
						Thread.sleep(800);
					}
					catch (InterruptedException e) {
					}
					
					logoNotyxStatus = LOGO_COMPLITED;
					// If loading has not finished yet, the check at the end of a later refreshLogo
					// makes the switch.
					if (gameView.isInitialitzated()){
						refresh(PAGE_MAIN_MENU);
					}
				}

				public void onAnimationRepeat(Animation animation) {
				}
			});

			AnimationSet animSet = new AnimationSet(true);
			animSet.setFillEnabled(true);
			animSet.addAnimation(scale);
			
			if (imLogoNotyx != null) {
				imLogoNotyx.startAnimation(animSet);
			}
			logoNotyxStatus = LOGO_ZOMING;
		}
		
		TextView tvPercent = (TextView)findViewById(R.id.tvPercent);
		if (tvPercent != null) {
			float percent = gameView.getPercent();
			tvPercent.setText("Loading... (" + NumberToString.toNumber(percent, 2) + " %)");
		}

		if (gameView.isInitialitzated() && logoNotyxStatus == LOGO_COMPLITED) { 
			refresh(PAGE_MAIN_MENU);
		}
	}

	/**
	 * Fits text on one line by shrinking the font one pixel at a time until it measures narrower
	 * than maxWidth or reaches 5 px. The start size comes from the view's dp tag, with size as the
	 * fallback.
	 */
	public void setText(TextView view, String text, int size, int maxWidth) {
		String sizeStr = (String)view.getTag();
		
		int pixels = getPixels(StringToNumber.intValue(sizeStr, size));
		
		String s = StringUtils.notNull(text);
		Paint paint = new Paint();
		paint.setTextSize(pixels);
		float textWidth = paint.measureText(s);
		
		while(textWidth >= maxWidth && pixels > 5) {
			pixels--;
			paint.setTextSize(pixels);
			textWidth = paint.measureText(s);	
		}

		view.setTextSize(TypedValue.COMPLEX_UNIT_PX, pixels);
		view.setText(s);
	}
	
	/**
	 * Draws one answer button in state images chosen by numResposta (0 to 3). A correct tap scores
	 * and moves to the next question; a wrong tap shows the error image and removes the listener,
	 * so that answer cannot be chosen again. An empty answer is drawn disabled.
	 */
	public void refreshRespostaButton(final int numResposta, final Pregunta pregunta, final LinearLayout button, final int indexResposta, int width, final int height, boolean enabled) {
		int [] normalButtons = { R.drawable.base_opcion_a, R.drawable.base_opcion_b, R.drawable.base_opcion_c, R.drawable.base_opcion_d };
		int [] disabledButtons = { R.drawable.base_disabled_a, R.drawable.base_disabled_b, R.drawable.base_disabled_c, R.drawable.base_disabled_d };
		int [] pressedButtons = { R.drawable.base_pressed_a, R.drawable.base_pressed_b, R.drawable.base_pressed_c, R.drawable.base_pressed_d };
		int [] errorButtons = { R.drawable.base_error_a, R.drawable.base_error_b, R.drawable.base_error_c, R.drawable.base_error_d };
		
		if (button != null) {
			button.getLayoutParams().width = width;
			button.getLayoutParams().height = height;
			
			if (enabled) {
				button.setBackgroundResource(normalButtons[numResposta]);
				button.setOnTouchListener(new View.OnTouchListener() {
					public boolean onTouch(View view, MotionEvent event) {
						final float x = event.getX();
						final float y = event.getY();
						
						if (event.getAction() == MotionEvent.ACTION_DOWN){
							button.setBackgroundResource(pressedButtons[numResposta]);
						}
						else 
						if (event.getAction() == MotionEvent.ACTION_UP) {
							if ( x >= 0 && y >= 0 && x < view.getWidth() && y< view.getHeight()) {
								if (pregunta.isCorrecte(indexResposta)) {
									button.setBackgroundResource(normalButtons[numResposta]);
									gameView.addScore(pregunta);
									gameView.nextPregunta();
								}
								else {
									button.setBackgroundResource(errorButtons[numResposta]);
									button.setOnTouchListener(null);
								}
							}
						}
						else 
						if (event.getAction() == MotionEvent.ACTION_MOVE) {
							if (x >= 0 && y >= 0 && x < view.getWidth() && y< view.getHeight()) {
								button.setBackgroundResource(pressedButtons[numResposta]);
							}
							else {
								button.setBackgroundResource(normalButtons[numResposta]);
							}
						}
						return true;
					}
				});
			}
			else {
				button.setBackgroundResource(disabledButtons[numResposta]);
				button.setOnTouchListener(null);
			}
		}
	}

	/**
	 * Sizes the question and answer areas from the surface width and fills their texts, or hides
	 * the answers when there is no question.
	 */
	public void refreshPregunta(Pregunta pregunta) {
		LinearLayout respostesSurface	= (LinearLayout)findViewById(R.id.respostesSurface);
		if (respostesSurface != null) {
			if (pregunta != null) {
				int widthBotoPregunta = 0;
				int widthBotoResposta = 0;
				int widthTextResposta = 0;
				int heightBotoResposta = 0;
				int heightBotoPregunta = 0;
				int heightTextPregunta = 0;
				
				respostesSurface.setVisibility(View.VISIBLE);
				
				LinearLayout btnResposta1 = (LinearLayout)findViewById(R.id.btnResposta1);
				LinearLayout btnResposta2 = (LinearLayout)findViewById(R.id.btnResposta2);
				LinearLayout btnResposta3 = (LinearLayout)findViewById(R.id.btnResposta3);
				LinearLayout btnResposta4 = (LinearLayout)findViewById(R.id.btnResposta4);

				widthBotoPregunta = surface.getWidth();
				// Two answers per row with 2 dp between them, at a 185:39 ratio. Example: width
				// 1080 at density 3 gives (1080 - 6) / 2 = 537 px wide and 113 px high; the
				// question is 1080 * 92 / 400 = 248 px high with 62 px text.
				widthBotoResposta = (surface.getWidth() - getPixels(2)) / 2;
				widthTextResposta = widthBotoResposta;
				
				heightBotoResposta = widthBotoResposta * 39 / 185;
				
				heightBotoPregunta = widthBotoPregunta * 92 / 400;
				heightTextPregunta = heightBotoPregunta / 4;
				
				if (btnResposta1 != null) {
					// Answer text is kept inside the button padding plus 10 px, so setText shrinks
					// it to fit.
					widthTextResposta = widthTextResposta - btnResposta1.getPaddingLeft() - btnResposta1.getPaddingRight() - 10; 
				}
				
				refreshRespostaButton(0, pregunta, btnResposta1, 0, widthBotoResposta, heightBotoResposta, StringUtils.isNotEmpty(pregunta.getResposta(0)));
				refreshRespostaButton(1, pregunta, btnResposta2, 1, widthBotoResposta, heightBotoResposta, StringUtils.isNotEmpty(pregunta.getResposta(1)));
				refreshRespostaButton(2, pregunta, btnResposta3, 2, widthBotoResposta, heightBotoResposta, StringUtils.isNotEmpty(pregunta.getResposta(2)));
				refreshRespostaButton(3, pregunta, btnResposta4, 3, widthBotoResposta, heightBotoResposta, StringUtils.isNotEmpty(pregunta.getResposta(3)));
				
				LinearLayout btnPregunta = (LinearLayout)findViewById(R.id.btnPregunta);
				if (btnPregunta != null) {
					btnPregunta.getLayoutParams().width = widthBotoPregunta;
					btnPregunta.getLayoutParams().height = heightBotoPregunta;
				}
				
				TextView tvPregunta = (TextView)findViewById(R.id.tvPregunta);
				TextView tvResposta1 = (TextView)findViewById(R.id.tvResposta1);
				TextView tvResposta2 = (TextView)findViewById(R.id.tvResposta2);
				TextView tvResposta3 = (TextView)findViewById(R.id.tvResposta3);
				TextView tvResposta4 = (TextView)findViewById(R.id.tvResposta4);

				if (tvPregunta != null) {
					tvPregunta.getLayoutParams().height = heightBotoPregunta;
					tvPregunta.setTextSize(TypedValue.COMPLEX_UNIT_PX, heightTextPregunta);
					tvPregunta.setText(pregunta.getPregunta());
					tvPregunta.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							gameView.focus();
						}
					});
				}

				setText(tvResposta1, pregunta.getResposta(0), 30, widthTextResposta);
				setText(tvResposta2, pregunta.getResposta(1), 30, widthTextResposta);
				setText(tvResposta3, pregunta.getResposta(2), 30, widthTextResposta);
				setText(tvResposta4, pregunta.getResposta(3), 30, widthTextResposta);
			}
			else {
				respostesSurface.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * Sets which controls the game page shows for the current mode and editor state and rebinds
	 * their listeners on every refresh. GameView is attached only when the page has just changed,
	 * since changePage detached it.
	 */
	private void refreshGame(boolean changed) {
		boolean editMode = gameView.isEditMode();
		
		LinearLayout headSurface = (LinearLayout)findViewById(R.id.headSurface);
		if (headSurface != null) {
			// The header appears only when browsing the atlas (mode 0) outside edit mode.
			if (gameView.getGameMode() == 0 && !editMode) {
				headSurface.setVisibility(View.VISIBLE);
			}
			else {
				headSurface.setVisibility(View.GONE);
			}
		}
		
		LinearLayout respostesSurface = (LinearLayout)findViewById(R.id.respostesSurface);
		if (respostesSurface != null) {
			respostesSurface.setVisibility(View.GONE);
		}
		
		LinearLayout componentsSurface = (LinearLayout)findViewById(R.id.componentsSurface);
		Button btnTipus = (Button)findViewById(R.id.btnTipus);
		final CheckBox chkShowSerralades = (CheckBox)findViewById(R.id.chkShowSerralades);

		if (componentsSurface != null && btnTipus != null && chkShowSerralades != null) {
			// The political/physical map switch appears in the atlas and in the editor; the
			// mountain-range checkbox only in the editor.
			if (editMode || gameView.getGameMode() == 0) {
				componentsSurface.setVisibility(View.VISIBLE);

				if (gameView.isMapaPolitic()) {
					btnTipus.setText(getResources().getString(R.string.tipusMapaPolitic));
				}
				else {
					btnTipus.setText(getResources().getString(R.string.tipusMapaFisic));
				}
				
				btnTipus.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						if (gameView.isMapaPolitic()) {
							gameView.setMapaFisic();
						}
						else {
							gameView.setMapaPolitic();
						}
						refresh();
					}
				});
			}
			else {
				componentsSurface.setVisibility(View.GONE);
			}

			if (editMode) {
				chkShowSerralades.setVisibility(View.VISIBLE);
				chkShowSerralades.setChecked(gameView.showSerralades());
				chkShowSerralades.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						gameView.setShowSerralades(chkShowSerralades.isChecked());
					}
				});
			}
			else {
				chkShowSerralades.setVisibility(View.GONE);
			}
		}
		
		LinearLayout editButtons = (LinearLayout)findViewById(R.id.editButtons);
		if (editButtons != null) {
			editButtons.setVisibility(View.VISIBLE);
		}
		
		final Button btnInfo = (Button)findViewById(R.id.btnInfo);
		final Button btnNew = (Button)findViewById(R.id.btnNew);
		final Button btnDelete = (Button)findViewById(R.id.btnDelete);
		final Button btnOk = (Button)findViewById(R.id.btnOk);
		final Button btnCancel = (Button)findViewById(R.id.btnCancel);
		final Button btnChange = (Button)findViewById(R.id.btnChange);
		final Button btnAdd = (Button)findViewById(R.id.btnAdd);
		final Button btnSub = (Button)findViewById(R.id.btnSub);
		final Button btnToBack = (Button)findViewById(R.id.btnToBack);
		final Button btnToFront = (Button)findViewById(R.id.btnToFront);
		final Button btnCenter = (Button)findViewById(R.id.btnCenter);
		final Button btnTransparent = (Button)findViewById(R.id.btnColor);
		final Button btnAlign = (Button)findViewById(R.id.btnAlign);
		final Button btnOrder = (Button)findViewById(R.id.btnOrder);
		final Button btnSave = (Button)findViewById(R.id.btnSave);
		
		// In the editor the buttons follow its state: creating, moving a centre or editing a
		// territory shows OK and Cancel (the point buttons only while editing); otherwise the
		// tools depend on whether a territory is focused.
		if (btnInfo != null && btnNew != null && btnOk != null && btnCancel != null) {
			if (editMode) {
				btnNew.setVisibility(View.VISIBLE);
				if (gameView.isCreatingTerritori()) {
					btnOk.setVisibility(View.VISIBLE);
					btnCancel.setVisibility(View.VISIBLE);

					btnNew.setVisibility(View.GONE);
					btnChange.setVisibility(View.GONE);
					btnDelete.setVisibility(View.GONE);
					btnInfo.setVisibility(View.GONE);
					btnToFront.setVisibility(View.GONE);
					btnToBack.setVisibility(View.GONE);
					btnCenter.setVisibility(View.GONE);
					btnAlign.setVisibility(View.GONE);
					btnTransparent.setVisibility(View.GONE);
					btnSave.setVisibility(View.GONE);
					btnOrder.setVisibility(View.GONE);
				}
				else 
				if (gameView.isEditingCenter()) {
					btnOk.setVisibility(View.VISIBLE);
					btnCancel.setVisibility(View.VISIBLE);
					btnAdd.setVisibility(View.GONE);
					btnSub.setVisibility(View.GONE);
					
					btnNew.setVisibility(View.GONE);
					btnChange.setVisibility(View.GONE);
					btnDelete.setVisibility(View.GONE);
					btnInfo.setVisibility(View.GONE);
					btnToFront.setVisibility(View.GONE);
					btnToBack.setVisibility(View.GONE);
					btnCenter.setVisibility(View.GONE);
					btnTransparent.setVisibility(View.GONE);
					btnAlign.setVisibility(View.GONE);
					btnSave.setVisibility(View.GONE);
					btnOrder.setVisibility(View.GONE);
				}
				else 
				if (gameView.isEditingTerritori()) {
					btnOk.setVisibility(View.VISIBLE);
					btnCancel.setVisibility(View.VISIBLE);
					btnAdd.setVisibility(View.VISIBLE);
					btnSub.setVisibility(View.VISIBLE);
					
					btnNew.setVisibility(View.GONE);
					btnChange.setVisibility(View.GONE);
					btnDelete.setVisibility(View.GONE);
					btnInfo.setVisibility(View.GONE);
					btnToFront.setVisibility(View.GONE);
					btnToBack.setVisibility(View.GONE);
					btnCenter.setVisibility(View.GONE);
					btnTransparent.setVisibility(View.GONE);
					btnAlign.setVisibility(View.GONE);
					btnSave.setVisibility(View.GONE);
					btnOrder.setVisibility(View.GONE);
				}
				else {
					btnOk.setVisibility(View.GONE);
					btnCancel.setVisibility(View.GONE);
					btnAdd.setVisibility(View.GONE);
					btnSub.setVisibility(View.GONE);
					btnNew.setVisibility(View.VISIBLE);
					btnTransparent.setVisibility(View.VISIBLE);
					btnSave.setVisibility(View.VISIBLE);
					if (gameView.isFocusedTerritori()) {
						btnInfo.setVisibility(View.VISIBLE);
						btnChange.setVisibility(View.VISIBLE);
						btnDelete.setVisibility(View.VISIBLE);
						btnToFront.setVisibility(View.VISIBLE);
						btnToBack.setVisibility(View.VISIBLE);
						btnCenter.setVisibility(View.VISIBLE);
						btnAlign.setVisibility(View.VISIBLE);
						btnOrder.setVisibility(View.GONE);
					}
					else {
						btnInfo.setVisibility(View.GONE);
						btnChange.setVisibility(View.GONE);
						btnDelete.setVisibility(View.GONE);
						btnToFront.setVisibility(View.GONE);
						btnToBack.setVisibility(View.GONE);
						btnCenter.setVisibility(View.GONE);
						btnAlign.setVisibility(View.GONE);
						btnOrder.setVisibility(View.VISIBLE);
					}
				}

				// Sends every editable field and the territory's index to TerritoriInfoActivity;
				// onActivityResult later writes the changes back into the territory at that index.
				btnInfo.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						Territori territori = gameView.getTerritori();
						if (territori != null) {
							Intent intent = new Intent(activity, TerritoriInfoActivity.class);
							intent.putExtra("INDEX", gameView.searchTerritoriIndex(territori));
							intent.putExtra("CODE", territori.getCode());
							intent.putExtra("COUNTRY_CODE", territori.getCountryCode());
							intent.putExtra("NAME", territori.getNom());
							intent.putExtra("TIPUS", territori.getTipus());
							intent.putExtra("COUNTRY", territori.getPais());
							intent.putExtra("CAPITAL", territori.getCapital());
							intent.putExtra("CIUTATS", territori.getCiutats());
							intent.putExtra("DIFFICULTY", territori.getDificultat());
							intent.putExtra("CONTINENT", territori.getContinent());
							intent.putExtra("COLOR", territori.getColor());
							intent.putExtra("POBLACIO", territori.getPoblacio());
							activity.startActivityForResult(intent, REQUEST_TERRITORI);
						}
					}
				});
				
				btnNew.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						gameView.newTerritori();
						refresh();
					}
				});

				btnChange.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						gameView.editTerritori();
						refresh();
					}
				});
				
				btnDelete.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						gameView.deleteTerritori();
						refresh();
					}
				});

				// Point insertion and deletion change no button state, so these two skip the page
				// refresh.
				btnAdd.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						gameView.insertPoint();
					}
				});
				
				btnSub.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						gameView.deleteFocusedPoint();
					}
				});
				
				btnOk.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						gameView.saveTerritori();
						refresh();
					}
				});

				// Cancels whichever of the three editing states is active, in the same order the
				// visibility rules check them.
				btnCancel.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						if (gameView.isCreatingTerritori()) {
							gameView.cancelNewTerritori();
						}
						else 
						if (gameView.isEditingTerritori()) {
							gameView.cancelEditTerritori();
						}
						else 
						if (gameView.isEditingCenter()) {
							gameView.cancelEditCenter();
						}
						refresh();
					}
				});

				btnToFront.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						gameView.moveToFront();
						refresh();
					}
				});
				
				btnToBack.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						gameView.moveToBack();
						refresh();
					}
				});
				
				btnCenter.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						gameView.changeCenter();
						refresh();
					}
				});
				
				btnOrder.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						gameView.orderTerritoris();
						refresh();
					}
				});
				
				btnSave.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						gameView.saveTerritoris(true);
						refresh();
					}
				});
				
				btnTransparent.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						gameView.nextTransparentMode();
						refresh();
					}
				});
				
				btnAlign.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						gameView.nextAlign();
						refresh();
					}
				});
			}
			else {
				editButtons.setVisibility(View.GONE);
				btnInfo.setVisibility(View.GONE);
				btnNew.setVisibility(View.GONE);
				btnOk.setVisibility(View.GONE);
				btnCancel.setVisibility(View.GONE);
				btnChange.setVisibility(View.GONE);
				btnDelete.setVisibility(View.GONE);
				btnAdd.setVisibility(View.GONE);
				btnSub.setVisibility(View.GONE);
				btnToFront.setVisibility(View.GONE);
				btnToBack.setVisibility(View.GONE);
				btnCenter.setVisibility(View.GONE);
				btnTransparent.setVisibility(View.GONE);
			}
		}
		
		final EditText eCode = (EditText)findViewById(R.id.eCode);
		Button btnCercar = (Button)findViewById(R.id.btnCercar);
		
		// Searches the map for the territory whose code was typed.
		if (eCode != null && btnCercar != null) {
			btnCercar.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					String codi = eCode.getText().toString();
					gameView.searchTerritori(codi);
				}
			});
		}

		// Only on a page change; on a same-page refresh GameView still sits in gameSurface.
		if (changed) {
			LinearLayout gameSurface = (LinearLayout)findViewById(R.id.gameSurface);
			
			if (gameSurface != null) {
				gameSurface.addView(gameView);
			}
		}
	}
	
	/**
	 * Fills the introduction page of the selected mode: title, icon and two texts whose
	 * placeholders are replaced with the question count, questions per level, minutes and pass
	 * mark. The monuments mode only offers a back button.
	 */
	private void refreshGameMessage() {
		if (gameView != null) {
			String title = null;
			String message1 = null;
			String message2 = null;
			String button = null;
			int resource = 0;

		    String examTipus1 = null;
		    String examTipus2 = null;
		    
			if (gameView.isTrialGameMode()) {
				title = getResources().getString(R.string.modeTrial);
				message1 = getResources().getString(R.string.messageTrial1);
				message2 = getResources().getString(R.string.messageTrial2);
				button = getResources().getString(R.string.start);
				resource = R.drawable.btn_contrareloj_01; 
			}
			else 
			if (gameView.isChampionshipGameMode()) {
				title = getResources().getString(R.string.modeChampionship);
				message1 = getResources().getString(R.string.messageChampionship1);
				message2 = getResources().getString(R.string.messageChampionship2);
				button = getResources().getString(R.string.start);
				resource = R.drawable.btn_competic_01; 
			}
			else 
			if (gameView.isFlagsGameMode()) {
				title = getResources().getString(R.string.modeFlags);
				message1 = getResources().getString(R.string.messageFlags1);
				message2 = getResources().getString(R.string.messageFlags2);
				button = getResources().getString(R.string.start);
				resource = R.drawable.btn_banderas_01; 
			}
			else 
			if (gameView.isMonumentsGameMode()) {
				title = getResources().getString(R.string.modeMonuments);
				message1 = getResources().getString(R.string.messageMonuments1);
				message2 = getResources().getString(R.string.messageMonuments2);
				button = getResources().getString(R.string.back);
				resource = R.drawable.btn_monumentos_01; 
			}
			
			examTipus1 = getResources().getString(R.string.examTipus1);
			examTipus2 = getResources().getString(R.string.examTipus2);
			
			message2 = StringUtils.substString(message2, "#TOTAL_PREGUNTES#", NumberToString.toString(gameView.getNumTotalPreguntes()));
			message2 = StringUtils.substString(message2, "#NUM_PREGUNTES#", NumberToString.toString(gameView.getNumPreguntesNivell()));
			// Integer division by 60, so a start time of 150 shows 2.
			message2 = StringUtils.substString(message2, "#NUM_MINUTES#", NumberToString.toString(gameView.getStartTime() / 60));
			message2 = StringUtils.substString(message2, "#MIN_NOTA#", NumberToString.toString(gameView.getMinNota()));

			message1 = StringUtils.substString(message1, "#TOTAL_PREGUNTES#", NumberToString.toString(gameView.getNumTotalPreguntes()));
			message1 = StringUtils.substString(message1, "#NUM_PREGUNTES#", NumberToString.toString(gameView.getNumPreguntesNivell()));
			message1 = StringUtils.substString(message1, "#NUM_MINUTES#", NumberToString.toString(gameView.getStartTime() / 60));
			message1 = StringUtils.substString(message1, "#MIN_NOTA#", NumberToString.toString(gameView.getMinNota()));

			TextView eTitle = (TextView)findViewById(R.id.eTitle);
			if (eTitle != null) {
				eTitle.setText(StringUtils.toUpperCase(title));
			}
			
			TextView eText1 = (TextView)findViewById(R.id.eText1);
			if (eText1 != null) {
				eText1.setText(message1);
			}
			
			TextView eText2 = (TextView)findViewById(R.id.eText2);
			if (eText2 != null) {
				eText2.setText(message2);
			}

			TextView eStart = (TextView)findViewById(R.id.eStart);
			if (eStart != null) {
				eStart.setText(button);
			}

			ImageView icon = (ImageView)findViewById(R.id.icon);
			if (icon != null) {
				icon.setImageResource(resource);
			}
			
			// The exam type choice is hidden for flags and monuments, which have no political or
			// physical variant.
			RadioGroup checkBoxLayout = (RadioGroup)findViewById(R.id.checkBoxLayout);
			if (gameView.isFlagsGameMode() || gameView.isMonumentsGameMode()) {
				checkBoxLayout.setVisibility(View.GONE);
			}
			else {
				checkBoxLayout.setVisibility(View.VISIBLE);
			}
			    
		    final RadioButton chkExamTipus1 = (RadioButton)findViewById(R.id.chkExamTipus1);
		    if (chkExamTipus1 != null) {
		    	chkExamTipus1.setText(examTipus1);
		    }	
		    
		    final RadioButton chkExamTipus2 = (RadioButton)findViewById(R.id.chkExamTipus2);
		    if (chkExamTipus2 != null) {
		    	chkExamTipus2.setText(examTipus2);
		    }

		    // Preselects the exam type used last, so it carries over between games.
		    if (currentTipusExamen == 0) {
		    	chkExamTipus1.setChecked(true);
		    }
		    else {
		    	chkExamTipus2.setChecked(true);
		    }
		    
		    LinearLayout btnStart = (LinearLayout)findViewById(R.id.btnStart);
		    if (btnStart != null) {
		    	// Stores the chosen type in both the activity and GameView, then initialises
		    	// before starting, and only then switches to the game page.
		    	btnStart.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						if (!gameView.isMonumentsGameMode()) {
							if (chkExamTipus1.isChecked()) {
								currentTipusExamen = 0;
							}
							else {
								currentTipusExamen = 1;
							}
							
							gameView.setTipusExamen(currentTipusExamen);
							gameView.initGame();
							gameView.startGame();
							refresh(PAGE_GAME);
						}
						else {
							refresh(PAGE_MAIN_MENU);
						}
					}
				});
		    }
		}
	}
	
	/**
	 * Shows the final score with a message chosen by grade and binds OK to store the record.
	 * Graded modes use the same grade times 100 unit as onGameOver; trial keeps the raw score and
	 * message.
	 */
	public void refreshNewRecord() {
		String message = getResources().getString(R.string.gameOver_nota_trial);
		
		final int recordMode;
		final int recordTipus;
		final int recordNote;
		String scoreStr;
		
		if (gameView != null) {
			double score = gameView.getScore();
			recordMode = gameView.getGameMode();
			recordTipus = gameView.getTipusExamen();
			scoreStr = NumberToString.toNumber(score, 0);
			
			if (recordMode == 2 || recordMode == 3 || recordMode == 4) {
				// Example: 45 of 60 gives 7.5, which picks the 7.5 message and stores 750; NaN and
				// negative grades become 0.
				score = score * 10.0f / gameView.getMaxPossibleScore();
				if (Double.isNaN(score)) {
					score = 0;
				}
				if (score < 0) {
					score = 0;
				}
				
				scoreStr = NumberToString.toNumber(score, 2);

				if (score >= 9) {
					message = getResources().getString(R.string.gameOver_nota_9);
				}
				else 
				if (score >= 7.5f) {
					message = getResources().getString(R.string.gameOver_nota_75);
				}
				else 
				if (score >= 6) {
					message = getResources().getString(R.string.gameOver_nota_6);
				}
				else 
				if (score >= 5) {
					message = getResources().getString(R.string.gameOver_nota_5);
				}
				else 
				if (score >= 4) {
					message = getResources().getString(R.string.gameOver_nota_4);
				}
				else 
				if (score >= 3) {
					message = getResources().getString(R.string.gameOver_nota_3);
				}
				else {
					message = getResources().getString(R.string.gameOver_nota_0);
				}
			}
			
			if (recordMode == 2 || recordMode == 3 || recordMode == 4) {
				recordNote = (int)(score * 100.0f);
			}
			else {
				recordNote = (int)score;
			}
		}
		else {
			// Without GameView, a zero score is recorded for the current mode and type.
			double score = 0;
			recordMode = currentGameMode;
			recordTipus = currentTipusExamen;
			recordNote = (int)score;
			scoreStr = NumberToString.toNumber(score, 0);
		}

		// Puts the formatted score into the chosen message.
		message = StringUtils.substString(message, "#SCORE#", scoreStr, (byte)1);
		
		TextView scoreText = (TextView)findViewById(R.id.scoreText);
		if (scoreText != null) {
			scoreText.setText(message);
		}
		
		final EditText eNewName = (EditText)findViewById(R.id.eNewName);
		if (eNewName != null) {
			eNewName.setText(StringUtils.notNull(userName));
			eNewName.requestFocus();
		}
		
		TextView tvOk = (TextView)findViewById(R.id.tvOk);
		LinearLayout btnOk = (LinearLayout)findViewById(R.id.btnOk);
		if (tvOk != null && btnOk != null) {
			tvOk.setText(getResources().getString(R.string.ok));
			
			// Confirming takes the edited name, hands the name and score to the connector, writes
			// the preferences and submits them with "addRecord". Only then does the records page
			// open, showing the request's progress.
			btnOk.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					userName = eNewName.getText().toString();
					
					// The current mode and type switch to the record's, so the records page opens
					// on the matching tab.
					currentGameMode = recordMode;
					currentTipusExamen = recordTipus;
					
					int index = getRecordIndex(recordTipus, recordMode);
					records[index].setName(userName);
					records[index].setScore(recordNote);
					saveRecords();
					records[index].onGetRecords("addRecord");
					
					refresh(PAGE_RECORDS);
				}
			});
		}
	}
		
	/**
	 * Inflates a new layout only when the page id changes, so refreshing the same page keeps its
	 * views and the attached GameView; the page's fill method runs every time.
	 */
	public void refresh(final int page) {
		boolean changed = false;
		if (this.page != page) {
			changed = true;
		}
		
		if (changed) {
			changePage(page);
		}
		
		if (page == PAGE_MAIN_MENU) {
			refreshMainMenu();
		}
		else 
		if (page == PAGE_GAME) {
			refreshGame(changed);
		}
		else 
		if (page == PAGE_LOGO) {
			refreshLogo();
		}
		else
		if (page == PAGE_RECORDS) {
			refreshRecords();
		}
		else
		if (page == PAGE_COMBOBOX) {
			refreshComboBox();
		}
		else
		if (page == PAGE_GAME_MESSAGE) {
			refreshGameMessage();
		}
		else 
		if (page == PAGE_NEW_RECORD) {
			refreshNewRecord();
		}
	}
	
	/**
	 * Re-runs the fill method of the current page without re-inflating it.
	 */
	public void refresh() {
		refresh(page);
	}
	
	/**
	 * Acts on the "action" of a handler bundle: redraws, switches to the records page, updates the
	 * question, starts ads or closes the activity after an interstitial. Unknown or missing
	 * actions do nothing.
	 */
	public void refresh(Bundle bundle) {
        String bundleAction = null;
        
        if (bundle != null) {
        	bundleAction = bundle.getString("action");
        }
        
		if (bundleAction != null) {
			if (bundleAction.equals("REFRESH")) {
				refresh();
			}
			else 
			if (bundleAction.equals("NEW_RECORD")) {
				refresh(PAGE_RECORDS);
			}
			else
			if (bundleAction.equals("REFRESH_PREGUNTA")) {
				refreshPregunta(gameView.getPregunta());
			}
			else
			if (bundleAction.equals("INIT_PUBLICITAT")) {
				appParams.initPublicitat();
			}
			else 
			if (bundleAction.equals("INTERTITIAL_COMPLITED")) {
				finish();
			}
			else
			if (bundleAction.equals("RECORDS_COMPLITED")) {
				// A finished score download redraws only while its page is on screen; elsewhere
				// the data waits for the next visit.
				if (page == PAGE_RECORDS) {
					refresh();
				}
			}
		}
	}
}
