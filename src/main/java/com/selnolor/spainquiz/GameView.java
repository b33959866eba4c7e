/*
 * Draws an interactive quiz map of territories on a SurfaceView, runs the quiz modes on top of it,
 * and in edit mode lets the user create, reshape, reorder and save territory shapes. Territories
 * load on a background thread from a saved JSON file or a bundled resource into a fixed slot array
 * that is both the draw order and the data store. Two TimerEx timers call onTimer: a 10 ms one for
 * the pulsing alpha, animated focus steps, long-click detection and starting renders, and a 1 s
 * one for the game clock and score. Rendering has two stages: refreshBuffer draws the map off the
 * UI thread into bufferBitmap and copies it into bitmapTemp, then refresh locks the surface and
 * onDraw draws bitmapTemp shifted by how far the center moved since that render, plus the panels.
 * Questions flow from setGameMode or initGame through initPreguntes, a first nextPregunta
 * triggered by newGame in onDraw, and later nextPregunta calls that read the score kept by
 * addScore.
 */
package com.selnolor.spainquiz;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import cat.lib.errors.ErrorEx;
import cat.lib.files.FileUtils;
import cat.lib.files.TextFile;
import cat.lib.geometry.Point;
import cat.lib.sort.SortUtils;
import cat.lib.timers.TimerEx;
import cat.lib.timers.Timezable;
import cat.lib.utils.NumberToString;
import cat.lib.utils.StreamUtils;
import cat.lib.utils.StringToNumber;
import cat.lib.utils.StringUtils;

import com.selnolor.spainquiz.classes.Mapa;
import com.selnolor.spainquiz.classes.Pregunta;
import com.selnolor.spainquiz.classes.Territori;
import com.selnolor.spainquiz.classes.TipusTerritori;
import com.google.gson.JsonIOException;
import com.google.gson.JsonSyntaxException;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.Vector;

public class GameView extends SurfaceView implements SurfaceHolder.Callback, Timezable
{
  /**
   * Alpha step per animation frame; onTimer turns alfa around at 17 and 51 times this step.
   */
  private final int INC_ALFA = 4;
  private final int TIMER_SPEED = 10;
  private final int FRAMES_SEG = 20;
  /**
   * Animation frame length: (1/20)*1000 = 50 ms. With TIMER_SPEED 10 the counter passes 50 on the
   * sixth tick, so a frame runs about every 60 ms.
   */
  private final int FRAMES_MILISECONDS = (int) ((1f/FRAMES_SEG)*1000f);
  /**
   * Fast-timer ticks a finger must stay down before a long click picks a point: 50 ticks of 10 ms,
   * about half a second.
   */
  private final int LONG_CLICK_TIMER  = 50;
  /**
   * Map size in bitmap units before density scaling; validaCoordenades and resize multiply these
   * by mapa.densitat.
   */
  public int MAPA_WIDTH = 3100;
  public int MAPA_HEIGHT = 3100;
  public final int MAPA_POLITIC = 0;
  public final int MAPA_FISIC = 1;
  /**
   * Smallest zoomWidth allowed while playing; validaCoordenades uses MIN_EDIT_ZOOM instead in edit
   * mode so shapes can be edited up close.
   */
  private final int MIN_ZOOM = 100;
  private final int MIN_EDIT_ZOOM = 10;
  /**
   * Slot count of the empty territory array built when nothing loads, and of the array
   * orderTerritoris rebuilds.
   */
  public static final int MAX_TERRITORIS = 1300;

  /**
   * Transparency settings passed to drawTerritori; nextTransparentMode cycles 0, 1, 2 and back to
   * 0.
   */
  public static final int TRANSPARENT_0 = 0;
  public static final int TRANSPARENT_50 = 1;
  public static final int TRANSPARENT_100 = 2;

  /**
   * Game mode values; they index NUM_PREGUNTES, START_TIME, MIN_NOTA and the rows of
   * Pregunta.SCORE.
   */
  public static final int MODE_LEARNING = 0;
  public static final int MODE_TRIAL = 1;
  public static final int MODE_CHAMPIONSHIP = 2;
  public static final int MODE_FLAGS = 3;
  public static final int MODE_MONUMENTS = 4;
  
  public static final int EXAMEN_POLITIC = 0;
  public static final int EXAMEN_FISIC = 1;
  
  public static boolean preferencesChanged = false;

  /**
   * Per-mode tables indexed by gameMode. NUM_PREGUNTES is questions per level with five levels per
   * game; START_TIME is the starting clock, counting down from 180 s in trial and up from 0
   * elsewhere; MIN_NOTA times (level+1) is the grade needed to level up, so level 0 needs 2 and
   * level 3 needs 8.
   */
  public static final int[] NUM_PREGUNTES = {0, 20, 10, 10, 10};
  public static final int[] START_TIME    = {0, 180, 0, 0, 0};
  public static final int[] MIN_NOTA      = {0, 0, 2, 2, 2};

  /**
   * Label resources indexed by dificultat 0 to 4, drawn by drawDificultat2.
   */
  public int[] DIFICULTAT_RESOURCE = {
    R.string.dificultatVeryEasy, R.string.dificultatEasy, R.string.dificultatNormal, R.string.dificultatDifficult, R.string.dificultatExtrem};
  /**
   * Mode labels indexed by gameMode; drawMapa reads it in the learning branch when nothing is
   * selected.
   */
  public int[] GAME_MODE_RESOURCE = {
    R.string.modeLearning, R.string.modeTrial, R.string.modeChampionship, R.string.modeFlags};
  /**
   * Text color per difficulty level for the level label, from black at level 0 to bright red at
   * level 4.
   */
  public int[] COLOR = {Color.rgb(0, 0, 0), Color.rgb(68, 5, 0), Color.rgb(136, 16, 0), Color.rgb(204, 32, 0), Color.rgb(255, 51, 0)};

  private final MainActivity activity;
  private SurfaceHolder holder;
  private TimerEx timer = null;
  private TimerEx timerSegons = null;
  /**
   * Slot array of territories. Null entries are free slots, counted in numTerritorisDisponibles.
   * Array order is draw order, so later slots paint over earlier ones, and detectTerritori
   * hit-tests backwards from the selection.
   */
  protected Territori[] territoris = null;
  /**
   * One entry per Territori.TIPUS_NAMES item; each holds the askable territories of that type and
   * serves as the distractor pool in getRespostes.
   */
  protected TipusTerritori[] tipusTerritoris = null;
  /**
   * The selected or currently asked territory; its flag bitmap is recycled whenever it is
   * replaced.
   */
  private Territori territori = null;
  /**
   * Territories highlighted by the render thread, rebuilt by getSubTerritoris on every focus.
   */
  private Vector<Territori> focusedTerritoris = null;
  /**
   * Shuffled question pool for the current level; indexPregunta is the cursor into it.
   */
  private Vector<Territori> preguntes = null;
  /**
   * Codes already asked in this game, kept out of every pool rebuilt by initPreguntes.
   */
  private Vector<String> territorisPreguntats = null;
  /**
   * Shape being drawn by taps; it lives outside territoris until saveTerritori puts it into a free
   * slot.
   */
  private Territori territoriEdit = null;
  /**
   * Clone taken by editTerritori that cancelEditTerritori puts back.
   */
  private Territori territoriBuf = null;
  /**
   * Center before a center edit; non-null means a center edit is in progress and the next tap
   * moves the center.
   */
  private Point centerBuf = null;

  /**
   * time is the game clock in seconds; timePregunta counts seconds on the current question.
   */
  private int time = 0, timePregunta = 0, numTerritorisDisponibles = 0;
  private boolean canvasCreated = false;
  /**
   * Set whenever the picture is stale; the fast timer then calls refreshBuffer, whose render
   * thread clears it when done.
   */
  public boolean needRefresh  = false; 
  /**
   * While true, refresh and onDraw skip all drawing.
   */
  public boolean working  = false;
  /**
   * Set by the loading thread once territories and names are ready; refreshBuffer renders nothing
   * before that.
   */
  private boolean initialitzed = false;
  private boolean editMode = false;
  private int transparentMode = TRANSPARENT_50;
  /**
   * Set by setGameMode and initGame and consumed once by onDraw to show the first question or the
   * first focus.
   */
  private boolean newGame = false;
  private boolean playing = false;
  private int tipusMapa = MAPA_POLITIC;
  private boolean showSerralades = true;
  /**
   * Marks data changes not yet written; saveTerritoris leaves it true only when a write failed.
   */
  private boolean unsaved = false;
  private int dificultat = 0, indexPregunta = 0, score = 0, maxPossibleScore = 0;
  private int numRespostesOk = 0, numPreguntes = 0;
  
  private Canvas canvas = null, tempCanvas = null, bufferCanvas = null;
  private Mapa mapa = null;
  private Pregunta pregunta = null;
  
  /**
   * Gesture state: touch start point, map center at touch start and the last two-finger distance.
   */
  private float startTouchX = 0, startTouchY = 0, startCenterX = 0, startCenterY = 0, startDistance = 0;
  private boolean touchZooming = false, touchMoving = false, movingPoint = false, manualCoords = false;
  /**
   * Long-click countdown in fast-timer ticks; -1 means none is pending.
   */
  private int longClickCount = -1;
  /**
   * Loading progress from 0 to 100, shown by the activity after each REFRESH message.
   */
  private float percent = 0f;
  /**
   * Fastest and slowest render times, written into log after each render.
   */
  private long minRefreshTime = Long.MAX_VALUE, maxRefreshTime = Long.MIN_VALUE; 
  private String log = null;
  /**
   * Animated focus: focus sets numSteps to 8 and the per-step increments, and the fast timer
   * applies one step per frame.
   */
  private int numSteps = 0, incrX = 0, incrY = 0, incrZoom = 0;
    
  private int gameMode = 0, tipusExamen = 0;
  private Random random = null;
  /**
   * alfa pulses highlights; numThreads stops a second render thread from starting;
   * dificultatFlashCounter counts down the seconds of the level-up flash.
   */
  private int alfa = 50, incAlfa = INC_ALFA, miliseconds = 0, numFrames = 0, framesSeg = 0, numThreads = 0, dificultatFlashCounter = 0;

  /**
   * bitmapMapa is the background image, decoded lazily and only in edit mode; bufferBitmap is the
   * render target and bitmapTemp holds the last finished frame.
   */
  private Bitmap bitmapMapa = null, bitmapTemp = null, bufferBitmap = null;
  private Bitmap bitmapButtonTransparent = null;
  private Bitmap[] bitmapIcons = null;
  private Bitmap bitmapBaseTime = null, bitmapBaseInfo = null, bitmapBaseScore = null, bitmapBaseDificultat1 = null, bitmapBaseDificultat2 = null;  
  private Rect rectScreen = null;

  public GameView(MainActivity activity) 
  {
    super(activity);
    this.activity = activity;
    random = new Random();
    mapa = new Mapa();
    mapa.densitat = getResources().getDisplayMetrics().density;
    // tipusTerritoris must exist before initTerritoris starts its thread, because that thread adds
    // each askable territory to its type pool.
    initTipusTerritoris();
    initTerritoris();

    bitmapButtonTransparent = BitmapFactory.decodeResource(getResources(), R.drawable.boto_transparent);
    bitmapBaseTime =  BitmapFactory.decodeResource(getResources(), R.drawable.base_time);
    bitmapBaseInfo =  BitmapFactory.decodeResource(getResources(), R.drawable.base_info);
    bitmapBaseScore =  BitmapFactory.decodeResource(getResources(), R.drawable.base_score);
    bitmapBaseDificultat1 =  BitmapFactory.decodeResource(getResources(), R.drawable.base_dificultat1);
    bitmapBaseDificultat2 =  BitmapFactory.decodeResource(getResources(), R.drawable.base_dificultat2);

    // Mode icons indexed by gameMode-1: trial, championship, flags, monuments.
    bitmapIcons = new Bitmap[4];
    bitmapIcons[0] =  BitmapFactory.decodeResource(getResources(), R.drawable.btn_contrareloj_03);
    bitmapIcons[1] =  BitmapFactory.decodeResource(getResources(), R.drawable.btn_competic_03);
    bitmapIcons[2] =  BitmapFactory.decodeResource(getResources(), R.drawable.btn_banderas_03);
    bitmapIcons[3] =  BitmapFactory.decodeResource(getResources(), R.drawable.btn_monumentos_03);

    // The timers are created here but only started in surfaceCreated and stopped in
    // surfaceDestroyed.
    timer = new TimerEx();
    timerSegons = new TimerEx();
    getHolder().addCallback(this);
  }
  
  /**
   * Both timers call here and are told apart by sender: timerSegons every second, timer every 10
   * ms.
   */
  @Override
  public void onTimer(TimerEx sender)
  {
    if (sender == timerSegons)
    {
      // The clock only runs while a game is on, so a stopped game keeps its time and score.
      if (playing)
      {
        if (gameMode == MODE_CHAMPIONSHIP || gameMode == MODE_FLAGS || gameMode == MODE_MONUMENTS)
        {
          time++;
          timePregunta++;
          // Every tenth second spent on one question adds column 4 of the mode's Pregunta.SCORE
          // row to the score.
          if (timePregunta%10 == 0)
            score += Pregunta.SCORE[gameMode][4];
        }
        else if (gameMode == MODE_TRIAL)
        {
          // Trial counts down from START_TIME and ends the game when it reaches exactly 0.
          time--;
          if (time == 0)
            activity.onGameOver();
        } 
        if (dificultatFlashCounter > 0)
          dificultatFlashCounter--;
      }
    }
    else if (canvasCreated)
    {
      // The fast branch waits for canvasCreated, which initSize sets on the first onDraw. Without
      // a selected territory miliseconds keeps growing, so a frame fires on the first tick after
      // one is selected.
      miliseconds+=TIMER_SPEED;
      if (miliseconds>FRAMES_MILISECONDS && territori != null)
      {
        miliseconds = 0;
        // alfa bounces after each step: starting at 50 it climbs by 4 to 206, turns, falls to 66
        // and turns again, giving the pulsing highlight.
        alfa += incAlfa;
        if (alfa <= 17*INC_ALFA) 
          incAlfa = INC_ALFA;
        if (alfa >= 51*INC_ALFA) 
          incAlfa = -INC_ALFA;
        
        // One animated focus step; validaCoordenades clamps each intermediate view so the map
        // never scrolls past its edges.
        if (numSteps > 0)
        {
          numSteps--;
          mapa.centerX += incrX;
          mapa.centerY += incrY;
          mapa.zoomWidth += incrZoom;
          validaCoordenades();
        }
        needRefresh = true;
      }
      // A long click only counts while a territory is being edited. Movement beyond 8 dp or a
      // second finger resets the countdown to -1, so it reaches 0 only for a still finger.
      if (longClickCount != -1 && isEditingTerritori())
      {
        longClickCount--;
        if (longClickCount == 0)
        {
          longClickCount = -1;
          // Picks the shape point nearest the touch start; movingPoint then makes single-finger
          // moves drag that point.
          int index = territori.detectPuntMesProper(mapa.screenToBitmap(startTouchX, startTouchY));
          if (index != -1)
          {
            movingPoint = true;
            territori.setFocusedPoint(index);
          }
          needRefresh = true;
        }
      }
      // The render runs on its own thread; refreshBuffer returns at once if one is still running.
      if (needRefresh)
        refreshBuffer();
    }
  }
  
  @Override
  public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) 
  {
    // Rebuilds the buffers at the new size before drawing, since they must match the surface.
    resize();
    refresh();
  }

  @Override
  public void surfaceCreated(SurfaceHolder holder) 
  {
    start();
    refresh();
  }

  /**
   * Only the timers stop here; bitmaps and territories remain for the next surfaceCreated.
   */
  @Override
  public void surfaceDestroyed(SurfaceHolder holder) 
  {
    stop();
  }
  
  /**
   * Called by refresh with the locked surface canvas, not by the normal view invalidation.
   */
  @Override
  protected void onDraw(Canvas canvas) 
  {
    if (canvas != null)
    {
      // A screenWidth of -1 means no size yet; initSize allocates the buffers and sets
      // canvasCreated, which enables touch handling and the fast timer branch.
      if (mapa.screenWidth == -1)
        initSize();
      
      if (!working)
      {
        drawMapa(canvas);
        
        // The first question or focus waits until the map can be drawn; newGame is cleared so this
        // runs once per game.
        if (newGame && !editMode)
        {
          if (gameMode == MODE_TRIAL || gameMode == MODE_CHAMPIONSHIP || gameMode == MODE_FLAGS || gameMode == MODE_MONUMENTS)
            nextPregunta();
          else if (gameMode == MODE_LEARNING)
          {
            if (territori != null)
              territori.recycleFlag();
            // Learning mode starts focused on the territory with code es.
            territori = searchTerritoriByCode("es");
            Log.e("SpainQuiz", "Territori: " + territori.getCode());
            focus();  
          }

          newGame = false;
        }
               
        // In trial and championship, focus is re-run while the last focus increments are non-zero
        // and the user has not moved the map. Each run takes a fresh eighth of the remaining
        // distance, so once less than 8 units remain on each axis the integer increments become 0
        // and the repeats stop.
        if ((gameMode == MODE_TRIAL || gameMode == MODE_CHAMPIONSHIP) && !isCentered() && !manualCoords)
          focus();
      }
    }
  }
  
  @Override
  public boolean onTouchEvent(MotionEvent event) 
  {
    // ACTION_MASK strips the pointer index so second-finger down and up events compare as plain
    // actions.
    int action = event.getAction() & MotionEvent.ACTION_MASK;
    int pointerCount = event.getPointerCount();
 
    if (canvasCreated)
    {
      // Any touch stops the automatic re-centering in onDraw until the next focus call clears this
      // flag.
      manualCoords = true;

      float x = event.getX();
      float y = event.getY();
       
      // Records where the gesture began, cancels any running focus animation and starts the
      // long-click countdown.
      if (action == MotionEvent.ACTION_DOWN)
      {
        startTouchX = (int)event.getX();
        startTouchY = (int)event.getY();
        startCenterX = mapa.centerX;
        startCenterY = mapa.centerY;
        startDistance = 0f;
        touchMoving = false;
        movingPoint = false;
        numSteps = 0;
        longClickCount = LONG_CLICK_TIMER;
      }
      else if (action == MotionEvent.ACTION_UP)
      {
        // A release with no drag and no pinch is a tap. The first matching case wins: add a point
        // to the shape being drawn, do nothing while editing a shape, set the new center during a
        // center edit, or pick the touched territory in learning mode.
        if (!touchMoving && !touchZooming)
        {
          if (territoriEdit != null)
            territoriEdit.addPoint(mapa.screenToIntBitmap(x, y));
          else if (territori != null && territori.isEditing())
          {
            // while a territory is being edited, a tap doesn't change the selection
          }
          else
          {
            if (territori != null && centerBuf != null)
              territori.setCenter(mapa.screenToBitmap(x, y));
            else if (gameMode == MODE_LEARNING)
            {
              Territori newTerritori = detectTerritori(mapa.screenToBitmap(x, y));
              if (newTerritori != null)
              {
                if (territori != null)
                  territori.recycleFlag();
                territori = newTerritori;
                activity.refresh();
                focus(territori, false);
              }
            }
          }
        
          // The tapped territory's full name becomes the debug log text.
          if (territori != null)
            log = territori.getNomComplet();
        }
  
        // Every release resets gesture state and drops any pending long click, so the next gesture
        // starts clean.
        touchMoving = false;
        touchZooming = false;
        movingPoint = false;
        needRefresh = true;
        longClickCount = -1;
      }
      else if (action == MotionEvent.ACTION_MOVE)
      {
        if (pointerCount == 1)
        {
          // After a long click has picked a point, single-finger moves drag that point instead of
          // the map.
          if (movingPoint)
            territori.movePoint(mapa.screenToIntBitmap(x, y));
          else
          {
            // Movement counts as a drag only beyond 8 dp in either axis; at density 2 that is 16
            // pixels, so small jitter still ends as a tap.
            float desplX = startTouchX-x;
            float desplY = startTouchY-y;
            if (desplX > 8f*mapa.densitat || desplX < -8f*mapa.densitat || desplY > 8f*mapa.densitat || desplY < -8f*mapa.densitat)
            {
              touchMoving = true;
              longClickCount = -1;
              // The first move after a pinch only clears touchZooming, so lifting one finger does
              // not make the map jump.
              if (!touchZooming)
              {
                // The pan is rebuilt from the start center, not added per move, scaling pixels by
                // zoomWidth/screenWidth. With zoomWidth 1200 on a 600 px screen, a 10 px drag
                // moves the center 20 units against the finger, so the map follows the finger.
                mapa.centerX =  (int) (startCenterX+mapa.zoomWidth*desplX/mapa.screenWidth);
                mapa.centerY =  (int) (startCenterY+mapa.zoomHeight*desplY/mapa.screenHeight);
                validaCoordenades();
              }
              else
                touchZooming = false;
            }
          }
        }
        else if (pointerCount == 2)
        {
          // Pinch zoom. The change in finger distance since the last move is converted to map
          // units with screenToBitmap and density; spreading the fingers shrinks zoomWidth, which
          // zooms in.
          touchZooming = true;
          longClickCount = -1;
          
          int distance = getDistance(event);
          if (startDistance == 0)
            startDistance = distance;
          int mapDistance = (int) (mapa.screenToBitmap(distance-startDistance)*mapa.densitat);
          mapa.zoomWidth -= mapDistance;
          // Keeps zoomWidth even so zoomWidth/2 splits the view evenly around the center; 1001
          // becomes 1002.
          if (mapa.zoomWidth%2 != 0)
            mapa.zoomWidth++;
          validaCoordenades();
          // Storing the latest distance makes each move apply only its own change, not the whole
          // change since the pinch began.
          startDistance = distance;
        }
        needRefresh = true;
      }
    }
    // Returning true on every event keeps this view receiving the rest of the gesture.
    return true;
  }
  
  /**
   * Moves to the next question, raising the level and rebuilding the pool when needed, and ends
   * the game once nothing more can be asked. It does nothing unless startGame has been called.
   */
  public void nextPregunta()
  {
    if (playing)
    {
      Log.e("SpainQuiz", "NextPregunta");
      timePregunta = 0;
      numPreguntes++;

      // A level change is detected by comparing with this saved value; setting it to -1 forces a
      // rebuild at the same level.
      int lastDificultat = dificultat;
      // Trial levels up once the cursor passes NUM_PREGUNTES (20) questions. At level 4 the pool
      // is rebuilt at level 4 instead.
      if (gameMode == MODE_TRIAL && indexPregunta >= NUM_PREGUNTES[gameMode])
      {
        if (dificultat < 4) 
        {
          dificultat++;
          dificultatFlashCounter = 5;
        }
        else
          lastDificultat = -1;
      }
      else if (gameMode == MODE_CHAMPIONSHIP || gameMode == MODE_FLAGS || gameMode == MODE_MONUMENTS)
      {
        // Championship, flags and monuments end after NUM_PREGUNTES*5 questions; with 10 per
        // level, the 51st call ends the game. Otherwise they level up once the grade reaches
        // MIN_NOTA*(level+1).
        double nota = getNota();
        if (numPreguntes > NUM_PREGUNTES[gameMode]*5)
          activity.onGameOver();
        else if (nota >= (MIN_NOTA[gameMode]*(dificultat+1)))
        {
          numRespostesOk = 0;
          if (dificultat < 4) 
          {
            dificultat++;
            dificultatFlashCounter = 7;
          }
        }
      }
      
      // initPreguntes also resets indexPregunta to 0, so the new pool is read from its start.
      if (lastDificultat != dificultat)
        initPreguntes(tipusExamen, dificultat);
      // When the pool is used up, the next level's pool is built, or at level 4 the same level's.
      // territorisPreguntats keeps codes already asked out of it.
      if (preguntes != null && indexPregunta >= preguntes.size())
      {
        if (dificultat < 4)
          dificultat++;
        initPreguntes(tipusExamen, dificultat);
      }

      // An empty pool after all rebuilds ends the game, since no territory is left to ask.
      pregunta = null;
      Territori territoriPregunta = null;
      if (preguntes != null && preguntes.size() > indexPregunta)
      {
        territoriPregunta = preguntes.get(indexPregunta);
        indexPregunta++;
        if (indexPregunta > preguntes.size())
          indexPregunta = 0;
  
        pregunta = new Pregunta();
        // Flags always use NOM_BANDERA. Otherwise NOM_TERRITORI is tried first. If the territory
        // lists no cities it falls back to a random NOM_TERRITORI or NOM_CIUTAT, and a capital
        // question with no capital falls back to NOM_TERRITORI.
        if (gameMode == MODE_FLAGS)
          pregunta.setTipusPregunta(Pregunta.NOM_BANDERA);
        else
        {
          pregunta.setTipusPregunta(Pregunta.NOM_TERRITORI);
          if (pregunta.isTipusNomCiutat() && StringUtils.isEmpty(territoriPregunta.getCiutats()))
            pregunta.setTipusPregunta(random.nextInt(2));
          if (pregunta.isTipusNomCapital() && StringUtils.isEmpty(territoriPregunta.getCapital()))
            pregunta.setTipusPregunta(Pregunta.NOM_TERRITORI);
        }

        if (territoriPregunta != null)
        {
          // Builds the shuffled options and sets each option territory's correcte flag, which the
          // answer loop below reads.
          Vector<Territori> respostes = getRespostes(territoriPregunta, pregunta);
          
          int indexTipus = territoriPregunta.getTipus();
          String text = null;
          if (pregunta.isTipusNomTerritori())
          {
            String nomTipusTerritori = null;
            if (indexTipus >= 0 && indexTipus < tipusTerritoris.length)
            {
              nomTipusTerritori = StringUtils.toLowerCase(activity.getResources().getString(Territori.TIPUS_NAMES[indexTipus]));
              text = activity.getResources().getString(Territori.PREGUNTA_TIPUS_NAMES[indexTipus]);
            }
            // The question number is indexPregunta after its increment, so the first question
            // shows as "1- ".
            text = StringUtils.substString(indexPregunta+"- "+text, "#TIPUS_TERRITORI#", nomTipusTerritori);
          }
          else if (pregunta.isTipusNomCapital())
          {
            text = indexPregunta + "- "+activity.getResources().getString(R.string.pregunta2);
            text = StringUtils.substString(text, "#NOM_PAIS#", StringUtils.firstCharToUpperCase(territoriPregunta.getNom()));
          }
          else if (pregunta.isTipusNomCiutat())
          {
            text = indexPregunta + "- "+activity.getResources().getString(R.string.pregunta3);
            text = StringUtils.substString(text, "#NOM_PAIS#", StringUtils.firstCharToUpperCase(territoriPregunta.getNom()));
          }
          else if (pregunta.isTipusBandera())
          {
            text = indexPregunta + "- "+activity.getResources().getString(R.string.pregunta4);
          }
          else 
            text = "error";
          pregunta.setPregunta(territoriPregunta, text);
          
          // Options keep the shuffled order; index is each one's position. For a capital question
          // the right option shows the capital and each wrong one shows a random city of its own
          // territory.
          int index = 0;
          Enumeration<Territori> enumeration = respostes.elements();
          while (enumeration.hasMoreElements())
          {
            Territori territoriResposta = enumeration.nextElement();
            if (pregunta.isTipusNomTerritori())
              text = territoriResposta.getNom();
            else if (pregunta.isTipusNomCapital())
            {
              if (territoriResposta.correcte)
                text = territoriResposta.getCapital();
              else
                text = territoriResposta.getCiutatRandom();
            }
            else if (pregunta.isTipusNomCiutat())
              text = territoriResposta.getCiutatRandom();
            else if (pregunta.isTipusBandera())
              text = territoriResposta.getNom();
            else 
              text = "";

            pregunta.setResposta(territoriResposta, text, index, territoriResposta.correcte);
            index++;
          }
          // Recording the code keeps this territory out of later rebuilt pools within the same
          // game.
          territorisPreguntats.add(territoriPregunta.getCode());
        }
      }
      else 
        activity.onGameOver();
      
      // The old question territory's flag bitmap is recycled before it is replaced. Flags and
      // monuments modes show no map, so only the other modes move the view.
      if (territori != null)
        territori.recycleFlag();
      territori = territoriPregunta;
      if (territori != null && gameMode != MODE_FLAGS && gameMode != MODE_MONUMENTS)
        focus();
      if (territori != null)
        Log.e("SpainQuiz", "Territori: " + territori.getCode());
      
      // Tells the activity to redraw its question panel from getPregunta.
      activity.onHandle(null, "REFRESH_PREGUNTA", null);
    }
  }

  /**
   * Clamps zoom and center in density-scaled map units and returns whether the center had to move.
   * With density 2, maxWidth is 6200 and the widest zoom is 6200/1.5 = 4133.
   */
  private boolean validaCoordenades()
  {
    int MAX_ZOOM;
    int MIN_ZOOM = this.MIN_ZOOM;
    boolean changed = false;
    int maxWidth = (int)(MAPA_WIDTH*mapa.densitat);
    int maxHeight = (int)(MAPA_HEIGHT*mapa.densitat);

    MAX_ZOOM = (int)(maxWidth/1.5);
    if (mapa.zoomWidth > MAX_ZOOM)
      mapa.zoomWidth = MAX_ZOOM;
    if (editMode)
      MIN_ZOOM = MIN_EDIT_ZOOM;
    if (mapa.zoomWidth < MIN_ZOOM)
      mapa.zoomWidth = MIN_ZOOM;
    
    // These four checks keep the visible rectangle inside the map, from 0 to maxWidth or maxHeight
    // on each axis.
    if (mapa.centerX-mapa.zoomWidth/2 < 0)
    {
      mapa.centerX = mapa.zoomWidth/2;
      changed = true;
    }
    if (mapa.centerY-mapa.zoomHeight/2 < 0)
    {
      mapa.centerY = mapa.zoomHeight/2;
      changed = true;
    }
    if (mapa.centerX+mapa.zoomWidth/2 > maxWidth)
    {
      mapa.centerX = maxWidth-mapa.zoomWidth/2;
      changed = true;
    }
    if (mapa.centerY+mapa.zoomHeight/2 > maxHeight)
    {
      mapa.centerY = maxHeight-mapa.zoomHeight/2;
      changed = true;
    }

    // Height follows width through the screen aspect ratio; when that exceeds the map height,
    // width is derived back from the height and the clamps run again.
    mapa.zoomHeight = (int) (mapa.zoomWidth/mapa.proporcio);

    if (mapa.zoomHeight > maxHeight)
    {
      mapa.zoomHeight = maxHeight;
      mapa.zoomWidth = (int) (mapa.zoomHeight*mapa.proporcio);
      changed = validaCoordenades();
    }
    
    return changed;
  }

  /**
   * Shifts later slots down one and puts the selection last, so it is drawn on top of all others.
   */
  public void moveToFront()
  {
    int index = searchTerritoriIndex(territori);
    if (index != -1)
    {
      for (int cont1 = index+1 ; cont1 < territoris.length; cont1++)
        territoris[cont1-1] = territoris[cont1]; 
      territoris[territoris.length-1] = territori;
      unsaved = true;
    }
  }

  /**
   * Shifts earlier slots up one and puts the selection first, so all others are drawn over it.
   */
  public void moveToBack()
  {
    int index = searchTerritoriIndex(territori);
    if (index != -1)
    {
      for (int cont1 = index ; cont1 > 0; cont1--)
        territoris[cont1] = territoris[cont1-1]; 
      territoris[0] = territori;
      unsaved = true;
    }
  }

  public void nextAlign()
  {
    if (territori != null)
    {
      territori.nextAlign();
      unsaved = true;
    }
  }

  /**
   * Starts a center edit: the old center is kept for cancelEditCenter, and the next tap in
   * onTouchEvent sets the new one.
   */
  public void changeCenter()
  {
    if (territori != null)
      centerBuf = territori.getTerritoriCenter();
  }

  /**
   * After the new color, initColorTerritoris copies country colors to sub-territories, and
   * saveTerritori ends editing and marks the data unsaved.
   */
  public void changeColor()
  {
    if (territori != null)
    {
      territori.nextColor();
      initColorTerritoris();
      saveTerritori();
    }
  }

  /**
   * Index of the first null slot, or -1 when the array is full or missing.
   */
  private int getTerritoriLliure()
  {
    int trobat = -1;
    if (territoris != null)
      for (int index = 0; trobat == -1 && index < territoris.length; index++)
        if (territoris[index] == null)
          trobat = index;
    return trobat;
  }

  /**
   * The id is a slot index; an index outside the array gives null.
   */
  public Territori searchTerritoriById(int id)
  {
    Territori trobat = null;
    
    if (id >= 0 && id < territoris.length)
      trobat = territoris[id];
    
    return trobat;
  }
  
  /**
   * Case-insensitive match on code; the first match in slot order wins and a null code gives null.
   */
  private Territori searchTerritoriByCode(String code)
  {
    Territori trobat = null;

    if (code != null)
    {
      for (int cont1 = 0; trobat == null && cont1 < territoris.length; cont1++)
      {
        Territori territoriActual = territoris[cont1];
        if (territoriActual != null)
        {
          if (code.equalsIgnoreCase(territoriActual.getCode()))
            trobat = territoriActual;
        }
      }
    }
    
    return trobat;
  }
  
  private Territori searchTerritoriByName(String name)
  {
    Territori trobat = null;

    if (name != null)
    {
      for (int cont1 = 0; trobat == null && cont1 < territoris.length; cont1++)
      {
        Territori territoriActual = territoris[cont1];
        if (territoriActual != null)
        {
          if (name.equalsIgnoreCase(territoriActual.getNom()))
            trobat = territoriActual;
        }
      }
    }
    
    return trobat;
  }

  /**
   * Like searchTerritoriByCode but skips territories marked as never asked, so colors only come
   * from an askable country entry.
   */
  private Territori searchTerritoriPreguntableByCode(String code)
  {
    Territori trobat = null;
    
    if (code != null)
    {
      for (int cont1 = 0; trobat == null && cont1 < territoris.length; cont1++)
      {
        Territori territoriActual = territoris[cont1];
        if (territoriActual != null)
          if (code.equalsIgnoreCase(territoriActual.getCode()) && territoriActual.getDificultat() != Territori.DIFICULTAT_NO_PREGUNTABLE)
            trobat = territoriActual;
      }
    }
    
    return trobat;
  }
  
  /**
   * Draws random entries until one is non-null, askable and no harder than dificultat+2. Every 100
   * misses the bound rises by one level, and when the local level reaches 5 it gives up with null.
   * Starting at level 0 that is 505 misses. The caller's level is unchanged because ints are
   * passed by value.
   */
  private Territori searchRandomTerritori(Vector<Territori> territoris, int dificultat)
  {
    int intents = 0;
    
    int size = territoris.size();
    if (size > 0)
    {
      int index = random.nextInt(size);
      Territori trobat = territoris.get(index);

      while (trobat == null || trobat.getDificultat() > (dificultat+2) || trobat.getDificultat() == Territori.DIFICULTAT_NO_PREGUNTABLE)
      {
        index = random.nextInt(territoris.size());
        trobat = territoris.get(index);
        if (++intents > 100)
        {
          intents = 0;
          if (++dificultat == 5)
            return null;
        }
      }
      return trobat;
    }
    else
      return null;
  }
  
  /**
   * Hit test that walks slots downwards in a ring starting just below the selection. It visits
   * length-1 slots, every slot except the selected one, so tapping the same spot again picks the
   * shape beneath. Without a selection it starts at the last slot.
   */
  private Territori detectTerritori(Point touchPoint)
  {
    Territori trobat = null;

    if (territoris != null)
    {
      int index = territoris.length-1;
      if (territori != null)
        index = searchTerritoriIndex(territori)-1;
      if (index < 0)
        index = territoris.length-1;
      
      int cont1 = territoris.length-1;
      while (trobat == null && cont1 > 0)
      {
        Territori territoriActual = territoris[index];
        if (territoriActual != null)
        {
          boolean touched = false;
          int tipus = territoriActual.getTipus();
          // Only territories shown on the current map type can be hit, and outside edit mode only
          // askable ones.
          if (Territori.VISIBILITAT_PER_TIPUS[tipusMapa][tipus] && (editMode || territoriActual.getDificultat() != Territori.DIFICULTAT_NO_PREGUNTABLE))
            touched = territoriActual.onTouch(mapa, touchPoint);
          if (touched)
            trobat = territoriActual;
        }
        index--;
        cont1--;
        if (index < 0)
          index = territoris.length-1;
      }
    }
    
    return trobat;
  }

  /**
   * Collects the territories to highlight: the territory itself and those whose country code is
   * its code, plus with focusAll every territory sharing its country code. If nothing matches, as
   * with an empty code, the territory alone is returned.
   */
  private Vector<Territori> getSubTerritoris(Territori territori, boolean focusAll)
  {
    Vector<Territori> res = null;

    if (territori != null)
    {
      res = new Vector<Territori>();
      
      for (int cont1=0; cont1<territoris.length; cont1++)
      {
        Territori territoriActual = territoris[cont1];
        if (territoriActual != null)
        {
          if (focusAll && StringUtils.isNotEmpty(territori.getCountryCode()) && territori.getCountryCode().equalsIgnoreCase(territoriActual.getCountryCode()))
            res.add(territoriActual);
          else if (StringUtils.isNotEmpty(territori.getCode()) && territori.getCode().equalsIgnoreCase(territoriActual.getCode()))
            res.add(territoriActual);
          else if (StringUtils.isNotEmpty(territori.getCode()) && territori.getCode().equalsIgnoreCase(territoriActual.getCountryCode()))
            res.add(territoriActual);
        }
      }
      
      if (res.isEmpty())
        res.add(territori);
    }
    
    return res;
  }
  
  /**
   * Builds up to four options: the right one first, then distractors from the pool of the same
   * type. The list is shuffled before it is returned.
   */
  private Vector<Territori> getRespostes(Territori territori, Pregunta pregunta)
  {
    Vector<Territori> res = null;
    
    if (territori != null)
    {
      TipusTerritori tipusTerritori = null;
      int tipusIndex = territori.getTipus();
      // Island communities and provinces take distractors from the mainland pools.
      if (tipusIndex == Territori.TIPUS_COMUNITAT_INSULAR)
        tipusIndex = Territori.TIPUS_COMUNITAT_AUTONOMA;
      if (tipusIndex == Territori.TIPUS_PROVINCIA_INSULAR)
        tipusIndex = Territori.TIPUS_PROVINCIA;
      if (tipusIndex >= 0 && tipusIndex < tipusTerritoris.length)
        tipusTerritori = tipusTerritoris[tipusIndex];
      
      Vector<String> llistaCapitals = new Vector<String>();
      res = new Vector<Territori>(); 
      // correcte lives on the shared Territori objects, so each call overwrites the flags left by
      // the last question.
      territori.correcte = true;
      res.add(territori);
      llistaCapitals.add(territori.getCapital());
      
      if (tipusTerritori != null)
      {
        Territori resposta = null;
        // sameContinent counts options from the right continent, starting at 1 for the correct
        // one. Candidates from other continents are rejected while fewer than 100 attempts have
        // failed since the last accepted option; territories with continent -1 pass.
        int sameContinent = 1;
        int intents = 0;
        while (res.size() < 4 && intents < 5000)
        {
          resposta = searchRandomTerritori(tipusTerritori.getTerritoris(), dificultat);
          intents++;
          if (resposta != null)
          {
            boolean valid = true;
            
            // Repeats are rejected; capital questions also reject a capital already shown. Capital
            // and city questions reject territories without a capital.
            if (res.contains(resposta))
              valid = false;
            else if (intents < 100 && sameContinent < 4 && resposta.getContinent() != -1 && resposta.getContinent() != territori.getContinent())
              valid = false;
            else if (pregunta.isTipusNomCapital() && llistaCapitals.contains(resposta.getCapital()))
              valid = false;
            
            if (pregunta.isTipusNomCapital() && StringUtils.isEmpty(resposta.getCapital()))
              valid = false;
            if (pregunta.isTipusNomCiutat() && StringUtils.isEmpty(resposta.getCapital()))
              valid = false;
         
            if (valid)
            {
              if (resposta.getContinent() == territori.getContinent())
                sameContinent++;
              
              resposta.correcte = false;
              res.add(resposta);
              llistaCapitals.add(resposta.getCapital());
              // The attempt counter restarts after each accepted option, so only 5000 failures in
              // a row stop the search early with fewer than four options.
              intents = 0;
            }
          }
        }
      }
      
      llistaCapitals.clear();
      SortUtils.shuffle(res);
    }
    
    return res;
  }

  /**
   * Starts drawing a new shape only while a free slot exists; taps then add points until
   * saveTerritori stores it.
   */
  public void newTerritori()
  {
    if (numTerritorisDisponibles > 0)
    {
      territoriEdit = new Territori(this); 
      territoriEdit.setColor(random.nextInt(Territori.COLORS.length));
    }
  }

  /**
   * The clone is taken before editing so cancelEditTerritori can restore the shape.
   */
  public void editTerritori()
  {
    territoriBuf = territori.clone();
    
    if (territori != null)
      territori.edit();
  }

  /**
   * Empties the selection's slot and counts it as free again.
   */
  public void deleteTerritori()
  {
    int index = searchTerritoriIndex(territori);
    if (index != -1)
      territoris[index] = null;
    if (territori != null)
      territori.recycleFlag();
    territori = null;
    numTerritorisDisponibles++;
    unsaved = true;
  }

  public void cancelNewTerritori()
  {
    territoriEdit = null;
  }

  /**
   * Puts the saved clone back into the slot the edited territory occupies, dropping the edits.
   */
  public void cancelEditTerritori()
  {
    int index = searchTerritoriIndex(territori);
    if (index != -1)
    {
      if (territori != null)
        territori.recycleFlag();
      territori = territoriBuf;
      territoris[index] = territori;
      territoriBuf = null;
    }
  }

  public void cancelEditCenter()
  {
    territori.setCenter(centerBuf);
    centerBuf = null;
  }

  /**
   * Compares by reference, so it finds the exact object rather than an equal one.
   */
  public int searchTerritoriIndex(Territori territori)
  {
    int trobat = -1;
    for (int cont1 = 0; trobat == -1 && cont1 < territoris.length; cont1++)
      if (territoris[cont1] == territori)
        trobat = cont1;
    return trobat;
  }

  /**
   * Stores a new shape in the first free slot. One point becomes a TIPUS_POBLACIO; three or more
   * become TIPUS_PAIS, or TIPUS_INDETERMINAT on the physical map. With two points or no free
   * slot, territoriEdit stays pending. Any center edit and point editing end here.
   */
  public void saveTerritori()
  {
    if (centerBuf != null)
      centerBuf = null;

    int index = getTerritoriLliure();

    if (territoriEdit != null && index != -1)
    {
      if (territoriEdit.getNumPoints() == 1)
      {
        territoriEdit.setNom("");
        territoriEdit.setPais("");
        territoriEdit.setTipus(Territori.TIPUS_POBLACIO);
        territoris[index] = territoriEdit;
        territoriEdit = null;

        territori = territoris[index];
        // The free-slot count drops with each stored shape, matching the null slots left in
        // territoris.
        numTerritorisDisponibles--;
      }
      else if (territoriEdit.getNumPoints() >= 3)
      {
        territoriEdit.setNom("");
        territoriEdit.setPais("");
        territoriEdit.setTipus(Territori.TIPUS_PAIS);
        if (tipusMapa == MAPA_FISIC)
          territoriEdit.setTipus(Territori.TIPUS_INDETERMINAT);
        territoris[index] = territoriEdit;
        territoriEdit = null;
        
        territori = territoris[index];
        numTerritorisDisponibles--;
      }
    }
    // Editing ends on whatever is selected, including a territory that was only being re-edited.
    if (territori != null)
      territori.setEditing(false);
    
    unsaved = true;
    needRefresh = true;
  }

  public boolean isEditingCenter()
  {
    return (centerBuf != null);
  }
  
  public boolean isCreatingTerritori()
  {
    return territoriEdit != null;
  }

  public boolean isFocusedTerritori()
  {
    return territori != null;
  }

  public boolean isEditingTerritori()
  {
    return (territori == null ? false : territori.isEditing());
  }

  public boolean canChangeColor()
  {
    return (territori != null && territori.getDificultat() != Territori.DIFICULTAT_NO_PREGUNTABLE);
  }

  public void insertPoint()
  {
    if (territori != null)
      territori.insertPoint(territori.getFocusedPointIndex());
  }

  public void deleteFocusedPoint()
  {
    if (territori != null)
    {
      territori.deletePoint(territori.getFocusedPointIndex());
      needRefresh = true;
    }
  }

  public Territori[] getTerritoris()
  {
    return territoris;
  }
  
  /**
   * Pixel distance between the first two pointers, for example 5 for offsets of 3 and 4; 0 with a
   * single pointer.
   */
  private int getDistance(MotionEvent event)
  {
    int i = 0;
    if (event.getPointerCount() > 1)
    {
      float distX = event.getX(0)-event.getX(1);
      float distY = event.getY(0)-event.getY(1);
      i = (int)Math.sqrt((distX*distX+distY*distY));
    }
    return i;
  }
  
  /**
   * Sizes the view from the surface and allocates two screen-sized ARGB_8888 bitmaps at 4 bytes a
   * pixel, about 8.3 MB each at 1080x1920. It then starts a render into the new buffer.
   */
  private void resize()
  {
    mapa.screenWidth = getWidth();
    mapa.screenHeight = getHeight();
    mapa.proporcio = (float)mapa.screenWidth/mapa.screenHeight;
    // Only before the first sizing is the view set to screen width and centered on the map; at
    // density 2 the center becomes (3100, 3100). Later resizes keep the current view.
    if (!canvasCreated)
    {
      mapa.zoomWidth = mapa.screenWidth;
      mapa.zoomHeight = (int) (mapa.zoomWidth/mapa.proporcio);
      mapa.centerX = (int) (MAPA_WIDTH*mapa.densitat/2f);
      mapa.centerY = (int) (MAPA_HEIGHT*mapa.densitat/2f);
    }
    
    rectScreen = new Rect(0, 0, mapa.screenWidth, mapa.screenHeight);
    bitmapTemp = Bitmap.createBitmap(mapa.screenWidth, mapa.screenHeight, Bitmap.Config.ARGB_8888);
    tempCanvas = new Canvas(bitmapTemp);
    
    bufferBitmap = Bitmap.createBitmap(mapa.screenWidth, mapa.screenHeight, Bitmap.Config.ARGB_8888);
    bufferCanvas = new Canvas(bufferBitmap);

    refreshBuffer();
  }
  
  /**
   * canvasCreated is set only after the buffers exist, so onTimer and onTouchEvent never see
   * missing buffers.
   */
  private void initSize()
  {
    resize();
    needRefresh = true;
    canvasCreated = true;
  }

  /**
   * Releases bitmaps and territories; after this territoris and tipusTerritoris are null.
   */
  public void dispose()
  {
    if (territoris != null)
    {
      for (int cont1 = 0; cont1 < territoris.length; cont1++)
      {
        if (territoris[cont1] != null)
          territoris[cont1].dispose();
        territoris[cont1] = null;
      }
    }
    territoris = null;
    
    if (tipusTerritoris != null)
    {
      for (int cont1 = 0; cont1 < tipusTerritoris.length; cont1++)
        tipusTerritoris[cont1] = null;
    }
    tipusTerritoris = null;

    if (bitmapMapa != null && !bitmapMapa.isRecycled())
      bitmapMapa.recycle();
    
    if (bitmapTemp != null && !bitmapTemp.isRecycled())
      bitmapTemp.recycle();

    if (bufferBitmap != null && !bufferBitmap.isRecycled())
      bufferBitmap.recycle();
    
    if (bitmapBaseScore != null && !bitmapBaseScore.isRecycled())
        bitmapBaseScore.recycle();
    
    if (bitmapBaseTime != null && !bitmapBaseTime.isRecycled())
        bitmapBaseTime.recycle();
    
    if (bitmapBaseDificultat1 != null && !bitmapBaseDificultat1.isRecycled())
        bitmapBaseDificultat1.recycle();
    
    if (bitmapBaseDificultat2 != null && !bitmapBaseDificultat2.isRecycled())
        bitmapBaseDificultat2.recycle();
    
    if (bitmapButtonTransparent != null && !bitmapButtonTransparent.isRecycled())
      bitmapButtonTransparent.recycle();
   
    if (bitmapIcons != null)
    {
      for (int cont1 = 0; cont1 < bitmapIcons.length; cont1++)
      {
        if (bitmapIcons[cont1] != null && !bitmapIcons[cont1].isRecycled())
          bitmapIcons[cont1].recycle();
      }
    }

    if (territori != null)
      territori.recycleFlag();
    territori = null;
    territoriEdit = null;
    territoriBuf = null;
    
    if (focusedTerritoris != null)
      focusedTerritoris.clear();

    if (preguntes != null)
      preguntes.clear();

    if (territorisPreguntats != null)
      territorisPreguntats.clear();
  }
  
  /**
   * Rebuilds the array grouped by Territori.CAPES_ORDER, so each layer's types are drawn together
   * and in that order. Entries are packed at the front of a MAX_TERRITORIS array.
   */
  public void orderTerritoris()
  {
    int index = 0;
    int cont1;
    
    Territori[] territoris2 = new Territori[MAX_TERRITORIS];
    
    for (cont1 = 0; cont1 < territoris2.length; cont1++)
      territoris2[cont1] = null;
    
    for (int indexCapa = 0; indexCapa < Territori.CAPES_ORDER.length; indexCapa++)
    {
      for (cont1 = 0; cont1 < territoris.length; cont1++)
      {
        if (territoris[cont1] != null)
        {
          if (territoris[cont1].getTipus() == Territori.CAPES_ORDER[indexCapa])
          {
            territoris2[index] = territoris[cont1];
            index++;
          }
        }
      }
    }
    territoris = territoris2;
    unsaved = true;
  }
  
  /**
   * Writes territoris.json with the activity's Gson. With withResume it also writes territoris.xml
   * as string resources and territoris.txt as a readable list.
   */
  public void saveTerritoris(boolean withResume)
  {
    Log.e("SpainQuiz", "SaveTerritoris");
 
    FileUtils.createFolder(MainActivity.FILES_FOLDER, true, false, new ErrorEx());

    // One ErrorEx is shared by all steps; once a step fails, the later writes are skipped because
    // each is guarded by error.getError() == null.
    ErrorEx error = new ErrorEx();
    TextFile file = new TextFile();
    
    String jSonTerritoris = null;
    
    try
    {
      jSonTerritoris = activity.getJson().toJson(territoris);
    }
    catch (Exception e)
    {
      error.setError("JSON_ERROR", "DESCRIPTION: Error al serializar el resultado con JSon");
    }
    
    file.rewrite(FileUtils.concatFolder(MainActivity.FILES_FOLDER, "territoris.json"), error);
    if (error.getError() == null)
    {
      file.write(jSonTerritoris, error);
      file.close(error);
    }

    if (withResume)
    {
      String xmlTerritoris = generateXml();
      file.rewrite(FileUtils.concatFolder(MainActivity.FILES_FOLDER, "territoris.xml"), error);
      if (error.getError() == null)
      {
        file.write(xmlTerritoris, error);
        file.close(error);
      }

      String txtResume = generateResume();
      file.rewrite(FileUtils.concatFolder(MainActivity.FILES_FOLDER, "territoris.txt"), error);
      if (error.getError() == null)
      {
        file.write(txtResume, error);
        file.close(error);
      }
    }
    else
      Log.e("SpainQuiz", "No resume files");

    if (error.getError() == null)
      Log.e("SpainQuiz", "Complited");
    else
      Log.e("SpainQuiz", "Error: " + error.getErrorMessage());
    
    // unsaved stays true when any step failed, so a later save can be retried.
    unsaved = (error.getError() != null);
  }

  /**
   * Builds Android string resources keyed by code, with optional code_capital and code_cities
   * entries. These are the keys initNomTerritoriByLang reads back. Each non-empty code is written
   * once, for its first slot.
   */
  private String generateXml()
  {
    Map codis = new HashMap();
    StringBuilder res = new StringBuilder();
    res.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n");
    
    for (int cont1 = 0 ; cont1 < territoris.length; cont1++)
    {
      Territori territoriActual = territoris[cont1];
      if (territoriActual != null)
      {
        String codi = territoriActual.getCode();
        if (StringUtils.isNotEmpty(codi) && !codis.containsKey(codi))
        {
          codis.put(codi, territoriActual);
          
          String nom = territoriActual.getNom();
          String capital = territoriActual.getCapital();
          String ciutats = territoriActual.getCiutats();
          
          // A territory without its own name falls back to its country name.
          if (StringUtils.isEmpty(nom))
            nom = territoriActual.getPais();
          res.append("    <string name=\""+codi+"\">"+escapeXml(nom)+"</string>\n");
          if (StringUtils.isNotEmpty(capital))
            res.append("    <string name=\""+codi+"_capital\">"+escapeXml(capital)+"</string>\n");
          if (StringUtils.isNotEmpty(ciutats))
            res.append("    <string name=\""+codi+"_cities\">"+escapeXml(ciutats)+"</string>\n");
        }
      }
    }
    res.append("</resources>\n");
    
    return res.toString();
  }

  /** A string resource's text: backslash and quotes escaped for Android, then &, < and > for XML. */
  private static String escapeXml(String text)
  {
    return TextUtils.htmlEncode(text.replace("\\", "\\\\").replace("'", "\\'").replace("\"", "\\\""));
  }
  
  /**
   * Lists each type's territories that have a code, as "slot - code - full name - difficulty
   * label", under the type's heading.
   */
  private String generateResume()
  {
    StringBuilder res = new StringBuilder();

    for (int cont1 = 0; cont1 < Territori.TIPUS_NAMES.length; cont1++)
    {
      res.append("\n\n-----------------\n");
      res.append(activity.getResources().getString(Territori.TIPUS_NAMES[cont1])+"\n\n");
      
      for (int cont2 = 0; cont2 < territoris.length; cont2++)
      {
        Territori territoriActual = territoris[cont2];
        
        if (territoriActual != null)
        {
          if (territoriActual.isTipus(cont1))
          {
            if (StringUtils.isNotEmpty(territoriActual.getCode()))
            {
              String line = cont2 + " - " + territoriActual.getCode() + " - " + territoriActual.getNomComplet() + " - ";

              int dificultat = territoriActual.getDificultat();
              if (dificultat == Territori.DIFICULTAT_MOLT_FACIL)
                line += activity.getResources().getString(R.string.dificultatVeryEasy);
              else if (dificultat == Territori.DIFICULTAT_FACIL)
                line += activity.getResources().getString(R.string.dificultatEasy);
              else if (dificultat == Territori.DIFICULTAT_NORMAL)
                line += activity.getResources().getString(R.string.dificultatNormal);
              else if (dificultat == Territori.DIFICULTAT_DIFICIL)
                line += activity.getResources().getString(R.string.dificultatDifficult);
              else if (dificultat == Territori.DIFICULTAT_MOLT_DIFICIL)
                line += activity.getResources().getString(R.string.dificultatExtrem);
              else if (dificultat == Territori.DIFICULTAT_NO_PREGUNTABLE)
                line += activity.getResources().getString(R.string.dificultatNoPreguntable);
             
              res.append(line+"\n");
            }
          }
        }
      }
    }

    return res.toString();
  }
  
  /**
   * Rebuilds the pool for a level. Difficulty is cumulative, so level 2 takes territories of
   * levels 0, 1 and 2; territories at DIFICULTAT_NO_PREGUNTABLE or above are left out.
   */
  private void initPreguntes(int tipusExamen, int dificultat)
  {
    if (territorisPreguntats == null)
      territorisPreguntats = new Vector<String>();
    
    if (preguntes == null)
      preguntes = new Vector<Territori>();
    else
      preguntes.clear();

    for (int cont1 = 0; cont1 < territoris.length; cont1++)
    {
      Territori territoriActual = territoris[cont1];
      if (territoriActual != null)
      {
        // Codes asked earlier in the game, territories without a flag in flags mode, and those not
        // askable for the exam type are all skipped; a type of -1 skips that last check.
        if (territoriActual.getDificultat() <= dificultat && territoriActual.getDificultat() < Territori.DIFICULTAT_NO_PREGUNTABLE)
        {
          boolean valid = true;

          if (territorisPreguntats.contains(territoriActual.getCode()))
            valid = false;
          if (gameMode == MODE_FLAGS && !territoriActual.haveFlag())
            valid = false;
          if (tipusExamen != -1 && !territoriActual.isPreguntable(tipusExamen))
            valid = false;
          
          if (valid)
            preguntes.add(territoriActual); 
        }
      }
    }

    // Shuffling randomizes the order, and the cursor restarts at the first entry.
    SortUtils.shuffle(preguntes);
    indexPregunta = 0;
  }

  public int getTime()
  {
    return time;
  }

  public int getScore()
  {
    return score;
  }

  public int getPixels(int dps)
  {
    return activity.getPixels(dps);
  }
  
  public boolean isMapaPolitic()
  {
    return tipusMapa == MAPA_POLITIC;
  }

  public boolean isMapaFisic()
  {
    return tipusMapa == MAPA_FISIC;
  }

  public int getTipusMapa()
  {
    return tipusMapa;
  }

  public boolean showSerralades()
  {
    return showSerralades;
  }
  
  /**
   * Grade out of 10: score*10 / (column 0 of the SCORE row * 5 * NUM_PREGUNTES). With value S per
   * question and 10 per level, scoring S on all 50 questions gives 10.
   */
  public double getNota()
  {
    double nota = (score*10.0)/(Pregunta.SCORE[gameMode][0]*5*NUM_PREGUNTES[gameMode]);
    
    // Learning mode has 0 questions, so a zero score gives 0/0 = NaN, reported as 0; negative
    // results also become 0.
    if (Double.isNaN(nota))
      nota = 0;
    if (nota < 0)
      nota = 0;
    
    return nota;
  }
  
  public int getMaxPossibleScore()
  {
    return maxPossibleScore;
  }

  public int getAlfa()
  {
    return alfa;
  }
  
  public float getPercent()
  {
    return percent;
  }

  public boolean isEditMode()
  {
    return editMode;
  }
  
  public boolean isUnsaved()
  {
    return unsaved;
  }
  
  public int getTransparentMode()
  {
    return transparentMode;
  }
  
  public boolean isInitialitzated()
  {
    return initialitzed;
  }
  
  public Territori getTerritori()
  {
    return territori;
  }
  
  public Pregunta getPregunta()
  {
    return pregunta;
  }
  
  /**
   * Five levels per game, so championship, flags and monuments ask up to 50 questions.
   */
  public int getNumTotalPreguntes()
  {
    return NUM_PREGUNTES[gameMode]*5;
  }
  
  public int getNumPreguntesNivell()
  {
    return NUM_PREGUNTES[gameMode];
  }
  
  public int getStartTime()
  {
    return START_TIME[gameMode];
  }
  
  public int getMinNota()
  {
    return MIN_NOTA[gameMode];
  }
  
  public int getGameMode()
  {
    return gameMode;
  }
  
  public int getTipusExamen()
  {
    return tipusExamen;
  }
  
  public boolean isLearningGameMode()
  {
    return gameMode == MODE_LEARNING;
  }
  
  public boolean isTrialGameMode()
  {
    return gameMode == MODE_TRIAL;
  }
  
  public boolean isChampionshipGameMode()
  {
    return gameMode == MODE_CHAMPIONSHIP;
  }
  
  public boolean isFlagsGameMode()
  {
    return gameMode == MODE_FLAGS;
  }
  
  public boolean isMonumentsGameMode()
  {
    return gameMode == MODE_MONUMENTS;
  }

  public void setEditMode(boolean editMode)
  {
    this.editMode = editMode;
  }
  
  public void setTransparentMode(int transparentMode)
  {
    this.transparentMode = transparentMode;
  }
  
  public void nextTransparentMode()
  {
    transparentMode++;
    if (transparentMode > TRANSPARENT_100)
      transparentMode = TRANSPARENT_0;
  }
  
  /**
   * The field is cleared before the old bitmap is recycled, and refreshBuffer decodes the matching
   * image the next time it renders in edit mode.
   */
  public void setMapaFisic()
  {
    Bitmap bitmapTemp = bitmapMapa;
    tipusMapa = MAPA_FISIC;
    bitmapMapa = null;
    if (bitmapTemp != null && !bitmapTemp.isRecycled())
      bitmapTemp.recycle();
    needRefresh = true;
  }

  public void setMapaPolitic()
  {
    Bitmap bitmapTemp = bitmapMapa;
    tipusMapa = MAPA_POLITIC;
    bitmapMapa = null;
    if (bitmapTemp != null && !bitmapTemp.isRecycled())
      bitmapTemp.recycle();
    needRefresh = true;
  }

  /**
   * Toggles between the two map types and drops the background so the other image is loaded on the
   * next edit-mode render.
   */
  public void changeMapaView()
  {
    Bitmap bitmapTemp = bitmapMapa;
    if (tipusMapa == MAPA_POLITIC)
      tipusMapa = MAPA_FISIC;
    else
      tipusMapa = MAPA_POLITIC;
    
    bitmapMapa = null;
    if (bitmapTemp != null && !bitmapTemp.isRecycled())
      bitmapTemp.recycle();
    needRefresh = true;
  }

  public void incCoords()
  {
    for (int cont1 = 0; cont1 < territoris.length; cont1++)
    {
      Territori territori = territoris[cont1];
      if (territori != null)
        territori.incCoords(476, 864);
    }
  }

  /**
   * Only switches the mode and requests a fresh start in onDraw; the pool and counters are left as
   * they are.
   */
  public void setGameMode(int gameMode)
  {
    this.gameMode = gameMode;
    newGame = true;
  }
  
  public void setTipusExamen(int tipusExamen)
  {
    this.tipusExamen = tipusExamen;
  }
  
  public void setDificultat(int dificultat)
  {
    this.dificultat = dificultat;
  }

  public void setShowSerralades(boolean showSerralades)
  {
    this.showSerralades = showSerralades;
    needRefresh = true;
  }
  
  /**
   * Resets the game to level 0 for the current mode. Flags and monuments use exam type -1 so
   * initPreguntes skips the isPreguntable check.
   */
  public void initGame()
  {
    if (gameMode == MODE_FLAGS || gameMode == MODE_MONUMENTS)
      tipusExamen = -1;

    time = START_TIME[gameMode];
    numRespostesOk = 0;
    numPreguntes = 0;
    dificultat = 0;
    if (preguntes != null)
      preguntes.clear();
    if (territorisPreguntats != null)
      territorisPreguntats.clear();
    if (territori != null)
      territori.recycleFlag();
    // Pool and asked list are nulled so initPreguntes creates fresh ones.
    preguntes = null;
    territori = null;
    territorisPreguntats = null;
    if (focusedTerritoris != null)
      focusedTerritoris.clear();
    // newGame makes the next onDraw ask the first question, or in learning mode make the first
    // focus.
    newGame = true;
    score = 0;
    maxPossibleScore = 0;

    if (gameMode == MODE_TRIAL || gameMode == MODE_CHAMPIONSHIP || gameMode == MODE_FLAGS || gameMode == MODE_MONUMENTS)
      initPreguntes(tipusExamen, dificultat);
  }
  
  /**
   * The same reset as initGame, but starting at the given level and with the given exam type,
   * without the flags and monuments override.
   */
  public void setGameMode(int gameMode, int tipusExamen, int dificultat)
  {
    this.gameMode = gameMode;
    this.tipusExamen = tipusExamen;
    this.dificultat = dificultat;
    time = START_TIME[gameMode];
    numRespostesOk = 0;
    numPreguntes = 0;
    if (preguntes != null)
      preguntes.clear();
    if (territorisPreguntats != null)
      territorisPreguntats.clear();
    if (territori != null)
      territori.recycleFlag();
    preguntes = null;
    territori = null;
    territorisPreguntats = null;
    if (focusedTerritoris != null)
      focusedTerritoris.clear();
    newGame = true;
    score = 0;
    maxPossibleScore = 0;

    if (gameMode == MODE_TRIAL || gameMode == MODE_CHAMPIONSHIP || gameMode == MODE_FLAGS || gameMode == MODE_MONUMENTS)
      initPreguntes(tipusExamen, dificultat);
  }

  private void setPercent(float newPercent)
  {
    percent = newPercent;
    activity.onHandle(null, "REFRESH", null);
  }
  
  /**
   * Notifies the activity only when the whole-number part changes. With 1300 slots each adds
   * 40/1300 ≈ 0.03, so a REFRESH goes out about every 33 slots instead of every slot.
   */
  private void addPercent(float addPercent)
  {
    int temp = (int)percent;
    percent += addPercent;
    if (temp != (int)percent)
      activity.onHandle(null, "REFRESH", null);
  }
  
  /**
   * First-try answers raise numRespostesOk and others lower it. The best possible score grows by
   * column 0 of the mode's SCORE row, and the real score by what the question reports for this
   * mode.
   */
  public void addScore(Pregunta pregunta)
  {
    if (pregunta.isPrimerIntent())
      numRespostesOk++;
    else
      numRespostesOk--;
    maxPossibleScore += Pregunta.SCORE[gameMode][0];
    score += pregunta.getScore(gameMode);
  }

  /**
   * playing gates both the one-second clock and nextPregunta.
   */
  public void startGame()
  {
    playing = true;
  }
  
  public void stopGame()
  {
    playing = false;
  }
  
  /**
   * True once the per-step focus increments are both 0, which onDraw uses to stop re-focusing.
   */
  public boolean isCentered()
  {
    return incrX == 0 && incrY == 0;
  }
  
  public void focus()
  {
    focus(territori, false);
  }
  
  /**
   * Highlights the territory and, outside edit mode, animates to it in 8 steps. Target zoom is 1.5
   * times its width, at least MIN_ZOOM, scaled by density. A width of 200 at density 2 gives 600,
   * so from zoomWidth 1000 each step adds (600-1000)/8 = -50.
   */
  private void focus(Territori territori, boolean focusAll)
  {
    manualCoords = false;
    
    if (territori != null)
    {
      focusedTerritoris = getSubTerritoris(territori, focusAll);
      if (!editMode)
      {
        numSteps = 8;
        incrX = 0;
        incrY = 0;
        incrZoom = 0;
        
        Point center = territori.getTerritoriCenter();
        int newZoom = (int) (territori.getTerritoriWidth()*1.5);
        
        if (newZoom < MIN_ZOOM)
          newZoom = MIN_ZOOM;

        incrZoom = (int) (((newZoom*mapa.densitat)-mapa.zoomWidth)/numSteps);
        incrX = (int) ((center.getX()*mapa.densitat-mapa.centerX)/numSteps);
        incrY = (int) ((center.getY()*mapa.densitat-mapa.centerY)/numSteps);
      }
      
      // A territory hidden on the current map type switches the map view so it can be seen.
      if (!Territori.VISIBILITAT_PER_TIPUS[tipusMapa][territori.getTipus()])
        changeMapaView();
    }
  }
  
  /**
   * Used by next and previous navigation; an index outside the array leaves the selection
   * unchanged.
   */
  private void focus(int index, boolean focusAll)
  {
    if (index >= 0 && index < territoris.length)
    {
      if (territori != null)
        territori.recycleFlag();
      territori = territoris[index];
      if (territori != null)
        focus(territori, focusAll);
    }
  }
  
  /**
   * Focuses with focusAll, so the whole country sharing the country code is highlighted.
   */
  private void focus(Territori territori)
  {
    focus(territori, true);
  }
  
  private void focus(String codi)
  {
    Territori trobat = searchTerritoriByCode(codi);
    if (trobat != null)
      focus(trobat, false);
  }
  
  public void nextTerritori()
  {
    int index = searchTerritoriIndex(territori);
    if (index != -1)
    {
      index++;
      focus(index, false);
    }
  }
  
  public void previousTerritori()
  {
    int index = searchTerritoriIndex(territori);
    if (index != -1)
    {
      index--;
      focus(index, false);
    }
  }

  /**
   * "#" followed by a number selects by slot index, "@" followed by a code selects by code, and
   * anything else selects by name; a match is focused with its whole country highlighted.
   */
  public void searchTerritori(String codi)
  {
    Territori trobat = null;

    if (StringUtils.isNotEmpty(codi))
    {
      if (codi.charAt(0) == '#')
      {
        int id = StringToNumber.intValue(StringUtils.copy(codi, 1, -1), 0);
        trobat = searchTerritoriById(id);
      }
      else if (codi.charAt(0) == '@')
        trobat = searchTerritoriByCode(StringUtils.copy(codi, 1, -1));
      else
        trobat = searchTerritoriByName(codi);
    }

    if (trobat != null)
      focus(trobat);
  }
  
  /**
   * Fills the outside color. In edit mode it draws a dashed grid with spacing one tenth of the
   * width on both axes, so the cells are square.
   */
  private void drawGrid(Canvas canvas)
  {
    canvas.drawColor(Territori.COLOR_EXTERIOR);
    
    if (editMode)
    {
      int pixels = mapa.screenWidth/10;
  
      Paint paint = new Paint();
      paint.setColor(Color.DKGRAY);
      paint.setStyle(Paint.Style.STROKE);
      paint.setPathEffect(new DashPathEffect(new float[] {2, 2}, 5));
      
      for (int x = pixels; x < mapa.screenWidth; x+=pixels)
        canvas.drawLine(x, 0, x, mapa.screenHeight, paint);
      for (int y = pixels; y < mapa.screenHeight; y+=pixels)
        canvas.drawLine(0, y, mapa.screenWidth, y, paint);
    }
  }
  
  /**
   * Draws one frame onto the surface; called from surface callbacks and from each render thread.
   * lockCanvas can return null while the surface isn't ready, so posting happens only for a canvas
   * that was locked.
   */
  public synchronized void refresh()
  {
    if (!working)
    {
      holder = getHolder();
      if (holder != null)
      {
        try
        {
          canvas = holder.lockCanvas();
          if (canvas != null)
            synchronized (holder)
            {
              onDraw(canvas);
            }
        }
        finally
        {
          if (canvas != null)
          {
            holder.unlockCanvasAndPost(canvas);
          }
        }
      }
    }
  }

  /**
   * Level label centered at the bottom. Its box is the text width plus 20% on each side, so 200 px
   * of text gives a 280 px box.
   */
  private void drawDificultat2(Canvas canvas, String text1, String text2, int color)
  {
    int height = activity.getPixels(25);
    int textHeight = (int) (height*0.7);

    Paint textPaint = new Paint();
    textPaint.setTextSize(textHeight);  
    textPaint.setAntiAlias(true);  
    textPaint.setAlpha(255);
    textPaint.setStrokeWidth(2);  
    textPaint.setTypeface(Typeface.DEFAULT);
    textPaint.setStyle(Paint.Style.FILL);
    textPaint.setColor(color);
    textPaint.setShadowLayer(4, 4, 4, Color.rgb(204, 204, 204));  
    textPaint.setDither(true);

    // During the level-up flash the next-level text is put in front of the level name.
    if (dificultatFlashCounter != 0)
      text1 = text2 + " " + text1;

    int center = getWidth()/2;
    int textWidth = (int)textPaint.measureText(text1);
    int marginLeft = (int)(textWidth*0.2);
    int width = textWidth+marginLeft+marginLeft;
    int halfWidth = width/2;
    int top = getHeight()-height;
    
    // The background alternates between two bitmaps as the counter goes odd and even each second,
    // which makes it flash.
    if (dificultatFlashCounter%2==0)
      canvas.drawBitmap(bitmapBaseDificultat1, new Rect(0, 0, bitmapBaseDificultat1.getWidth(), bitmapBaseDificultat1.getHeight()), new Rect(center-halfWidth, top, center+halfWidth, top+height), null);
    else
      canvas.drawBitmap(bitmapBaseDificultat2, new Rect(0, 0, bitmapBaseDificultat2.getWidth(), bitmapBaseDificultat2.getHeight()), new Rect(center-halfWidth, top, center+halfWidth, top+height), null);
    
    canvas.drawText(text1, center-textWidth/2, top + textHeight+2, textPaint);
  }
  
  /**
   * Top-left panel 40% of the view wide: score and time strips scaled to that width keeping their
   * aspect, the mode icon spanning both strips, and each text right-aligned in its strip.
   */
  private void drawScore2(Canvas canvas, Bitmap icon, String text1, String text2)
  {
    int width = (int)(getWidth()*0.4);
    int marginRight1 = (int)(width*0.08);
    int marginRight2 = (int)(width*0.12);
    int marginLeft = activity.getPixels(8);
    int marginTop = activity.getPixels(8);
    int separaY = activity.getPixels(2);
    // Strip heights scale the bitmap heights by the same ratio as the width, so the images keep
    // their proportions.
    int height1 = bitmapBaseScore.getHeight()*width/bitmapBaseScore.getWidth();
    int height2 = bitmapBaseTime.getHeight()*width/bitmapBaseTime.getWidth();
    int textHeight = (int)(height1*0.7);
    int halfTextHeight = textHeight/4;
    int halfButtonHeight1 = height1/2;
    int halfButtonHeight2 = height2/2;
    
    Paint paint = new Paint();
    paint.setAlpha(221);
    
    canvas.drawBitmap(bitmapBaseScore, new Rect(0, 0, bitmapBaseScore.getWidth(), bitmapBaseScore.getHeight()), new Rect(marginLeft, marginTop, width+marginLeft, marginTop+height1), paint);
    canvas.drawBitmap(bitmapBaseTime, new Rect(0, 0, bitmapBaseTime.getWidth(), bitmapBaseTime.getHeight()), new Rect(marginLeft, marginTop+height1+separaY, width+marginLeft, marginTop+marginTop+height1+height2), paint);
    
    int iconHeight = height1+separaY+height2-separaY-separaY;
    int iconWidth = (icon.getWidth()*iconHeight)/icon.getHeight();
    
    canvas.drawBitmap(icon, new Rect(0, 0, icon.getWidth(), icon.getHeight()), new Rect(marginLeft+separaY, marginTop+separaY, marginLeft+separaY+iconWidth, marginTop+separaY+iconHeight), null);

    Paint textPaint = new Paint();
    textPaint.setTextSize(textHeight);  
    textPaint.setAlpha(255);
    textPaint.setTypeface(Typeface.DEFAULT);
    textPaint.setColor(Color.rgb(255, 255, 255));  
    textPaint.setDither(true);

    int textWidth1 = (int)textPaint.measureText(text1);
    int textWidth2 = (int)textPaint.measureText(text2);
     
    canvas.drawText(text1, marginLeft+width-textWidth1-marginRight1, marginTop+halfButtonHeight1+halfTextHeight, textPaint);
    canvas.drawText(text2, marginLeft+width-textWidth2-marginRight2, marginTop+height1+separaY+halfButtonHeight2+halfTextHeight, textPaint);
  }
  
  /**
   * Two-strip panel in the top left: the first text centered in a strip that widens to fit it up
   * to the view width, the second right-aligned in a strip with an optional icon.
   */
  private void drawScore3(Canvas canvas, Bitmap icon, String text1, String text2, int width)
  {
    int marginRight = activity.getPixels(25);
    int marginLeft = activity.getPixels(2);
    int marginTop = activity.getPixels(2);
    int height1 = activity.getPixels(25);
    int height2 = activity.getPixels(50);
    if (width == -1)
      width = getWidth()-marginRight-marginLeft;
    int textHeight = (int)(height1*0.7);
    int halfTextHeight = textHeight/4;
    int halfButtonHeight1 = height1/2;
    int halfButtonHeight2 = height2/2;
    
    Paint paint = new Paint();
    paint.setAlpha(221);
    
    Paint textPaint = new Paint();
    textPaint.setTextSize(textHeight);  
    textPaint.setAlpha(255);
    textPaint.setTypeface(Typeface.DEFAULT);
    textPaint.setColor(Color.rgb(255, 255, 255));  
    textPaint.setDither(true);

    if (text1 == null)
      text1 = "null";
    if (text2 == null)
      text2 = "null";
    
    int textWidth1 = (int)textPaint.measureText(text1);
    int textWidth2 = (int)textPaint.measureText(text2);

    // The top strip grows to fit long text; the lower strip keeps the given width.
    int width1 = width;
    int width2 = width;
    if (textWidth1 > width1)
    {
      width1 = textWidth1+marginLeft+marginRight;
    }

    if (width1 > getWidth())
      width1 = getWidth()-marginLeft-marginRight;
    
    canvas.drawBitmap(bitmapBaseScore, new Rect(0, 0, bitmapBaseScore.getWidth(), bitmapBaseScore.getHeight()), new Rect(marginLeft, marginTop, width1+marginLeft, marginTop+height1), paint);

    if (StringUtils.isNotEmpty(text2) || icon != null)
      canvas.drawBitmap(bitmapBaseTime, new Rect(0, 0, bitmapBaseTime.getWidth(), bitmapBaseTime.getHeight()), new Rect(marginLeft, marginTop+marginTop+height1, width2+marginLeft, marginTop+marginTop+height1+height2), paint);
    
    if (icon != null && !icon.isRecycled())
    {
      int iconHeight = height2-marginTop*8;
      int iconWidth = (icon.getWidth()*iconHeight)/icon.getHeight();
      canvas.drawBitmap(icon, new Rect(0, 0, icon.getWidth(), icon.getHeight()), new Rect(marginLeft*6, marginTop*6+height1, marginLeft*2+iconWidth, marginTop*4+height1+iconHeight), null);
    }
    
    canvas.drawText(text1, (width1-textWidth1)/2, marginTop+halfButtonHeight1+halfTextHeight, textPaint);
    canvas.drawText(text2, marginLeft+width2-textWidth2-marginRight, marginTop*2+height1+halfButtonHeight2+halfTextHeight, textPaint);
  }
  
  /**
   * Learning-mode info panel: the name on the top strip, and the flag and capital on a lower strip
   * drawn only when there is a capital or a flag.
   */
  private void drawInfo(Canvas canvas, Bitmap icon, String text1, String text2, int width)
  {
    int marginRight = activity.getPixels(25);
    int marginLeft = activity.getPixels(2);
    int marginTop = activity.getPixels(2);
    int height1 = activity.getPixels(25);
    int height2 = activity.getPixels(50);
    if (width == -1)
      width = getWidth()-marginRight-marginLeft;
    int textHeight = (int)(height1*0.7);
    int halfTextHeight = textHeight/4;
    int halfButtonHeight1 = height1/2;
    int halfButtonHeight2 = height2/2;
    
    Paint paint = new Paint();
    paint.setAlpha(221);
    
    Paint textPaint = new Paint();
    textPaint.setTextSize(textHeight);  
    textPaint.setAlpha(255);
    textPaint.setTypeface(Typeface.DEFAULT);
    textPaint.setColor(Color.rgb(255, 255, 255));  
    textPaint.setDither(true);

    if (text1 == null)
      text1 = "";
    if (text2 == null)
      text2 = "";
    
    int textWidth1 = (int)textPaint.measureText(text1);
    int textWidth2 = (int)textPaint.measureText(text2);

    int width1 = width;
    int width2 = width;
    if (textWidth1 > width1)
      width1 = textWidth1+marginLeft+marginRight;

    if (width1 > getWidth())
      width1 = getWidth()-marginLeft-marginRight;
    
    canvas.drawBitmap(bitmapBaseScore, new Rect(0, 0, bitmapBaseScore.getWidth(), bitmapBaseScore.getHeight()), new Rect(marginLeft, marginTop, width1+marginLeft, marginTop+height1), paint);

    if (StringUtils.isNotEmpty(text2) || icon != null)
      canvas.drawBitmap(bitmapBaseInfo, new Rect(0, 0, bitmapBaseInfo.getWidth(), bitmapBaseInfo.getHeight()), new Rect(marginLeft, marginTop+marginTop+height1, width2+marginLeft, marginTop+marginTop+height1+height2), paint);
    
    if (icon != null && !icon.isRecycled())
    {
      int iconHeight = height2-marginTop*8;
      int iconWidth = (icon.getWidth()*iconHeight)/icon.getHeight();
      canvas.drawBitmap(icon, new Rect(0, 0, icon.getWidth(), icon.getHeight()), new Rect(marginLeft*6, marginTop*6+height1, marginLeft*2+iconWidth, marginTop*4+height1+iconHeight), null);
    }
    
    canvas.drawText(text1, (width1-textWidth1)/2, marginTop+halfButtonHeight1+halfTextHeight, textPaint);
    canvas.drawText(text2, marginLeft+width2-textWidth2-marginRight, marginTop*2+height1+halfButtonHeight2+halfTextHeight, textPaint);
  }
  
  /**
   * Panel of the given width placed left, right or centered, with a title line and a smaller
   * second line aligned the same way, and an optional framed flag left of the text.
   */
  private void drawScore(Canvas canvas, Bitmap flag, String text1, String text2, int width, Paint.Align align)
  {
    int topDps = 2;
    int leftRightDps = 2;
    int top = activity.getPixels(topDps);
    int left = activity.getPixels(leftRightDps);
    int marginTop = activity.getPixels(2);
    int marginLeft = activity.getPixels(5);
    int height = activity.getPixels(50);
    int screenWidth = canvas.getWidth();
    int heightText1 = (height-marginTop*4)/2;
    int heightText2 = (int) (heightText1*0.8);
    if (width == -1)
      width = screenWidth-activity.getPixels(leftRightDps)*2;
    if (align == Paint.Align.LEFT)
    {
      left = activity.getPixels(leftRightDps);
    }
    else if (align == Paint.Align.RIGHT)
    {
      int textAlign = width;
      left = screenWidth-activity.getPixels(leftRightDps)-textAlign;
    }
    else if (align == Paint.Align.CENTER)
    {
      int textAlign = width/2;
      left = screenWidth/2-textAlign;
    }
    
    Rect rectFinal = new Rect(left, top, width+left, height+top);
    
    Paint paint = new Paint();
    paint.setAlpha(238);
    
    canvas.drawBitmap(bitmapButtonTransparent, new Rect(0, 0, bitmapButtonTransparent.getWidth(), bitmapButtonTransparent.getHeight()), rectFinal, paint);

    Paint paintText1 = new Paint();
    paintText1.setTextSize(heightText1);  
    paintText1.setAlpha(255);
    paintText1.setTypeface(Typeface.DEFAULT);
    paintText1.setColor(Color.rgb(0, 0, 191));  
    paintText1.setDither(true);

    Paint paintText2 = new Paint();
    paintText2.setTextSize(heightText2);  
    paintText2.setAlpha(255);
    paintText2.setColor(Color.rgb(0, 0, 0));  
    paintText2.setTypeface(Typeface.DEFAULT);
    paintText2.setDither(true);

    float widthText1 = paintText1.measureText(text1);
    float widthText2 = paintText2.measureText(text2);
    
    float alignText1 = 0f;
    float alignText2 = 0f;
    if (align == Paint.Align.LEFT)
      alignText1 = marginLeft;
    else if (align == Paint.Align.RIGHT)
      alignText1 = width-widthText1-marginLeft;
    else if (align == Paint.Align.CENTER)
      alignText1 = (width-widthText1)/2f;

    if (align == Paint.Align.LEFT)
      alignText2 = marginLeft;
    else if (align == Paint.Align.RIGHT)
      alignText2 = width-widthText2-marginLeft;
    else if (align == Paint.Align.CENTER)
      alignText2 = (width-widthText2)/2f;
    
    canvas.drawText(text1, left+alignText1, top+marginTop+heightText1, paintText1);
    canvas.drawText(text2, left+alignText2, marginTop*2+top+heightText1+heightText2, paintText2);
    
    // The square flag sits one and a half flag widths left of the title, or left of the second
    // line when that starts within one title height of the panel's edge.
    int flagHeight = heightText1+heightText2;
    int flagWidth = flagHeight;
    int flagX = (int) (left+alignText1-flagHeight-flagHeight/2);
    if (alignText2 < heightText1)
      flagX = (int) (left+alignText2-flagHeight-flagHeight/2);
    
    int flagY = top+marginTop+marginTop+marginTop;

    if (flag != null)
    {
      Paint paintFlag = new Paint();
      paintFlag.setColor(Color.rgb(0, 0, 0));
      canvas.drawRect(new Rect(flagX, flagY, flagX+flagWidth, flagY+flagHeight), paintFlag);
      canvas.drawBitmap(flag, new Rect(0, 0, flag.getWidth(), flag.getHeight()), new Rect(flagX+2, flagY+2, flagX+flagWidth-2, flagY+flagHeight-2), null);
    }
  }

  /**
   * Composes the visible frame: background, the last rendered map, and the panels for the current
   * mode, or the edit-mode title.
   */
  private void drawMapa(Canvas canvas)
  {
    drawGrid(canvas);
    
    if (gameMode != MODE_FLAGS && gameMode != MODE_MONUMENTS)
    {
      // bitmapTemp was rendered at tempCenterX/Y, so it is shifted by the center change since
      // then. With tempCenterX 1000, centerX 1040, screenWidth 600 and zoomWidth 1200, desplX is
      // -40*600/1200 = -20 and the old frame moves 20 px left until a new render arrives.
      int desplX = ((mapa.tempCenterX-mapa.centerX)*mapa.screenWidth)/mapa.zoomWidth;
      int desplY = ((mapa.tempCenterY-mapa.centerY)*mapa.screenHeight)/mapa.zoomHeight;
      canvas.drawBitmap(bitmapTemp, desplX, desplY, null);
    }

    if (!editMode)
    {
      if (gameMode == MODE_LEARNING)
      {
        if (territori != null)
        {
          Territori pais = territori;
          // A sub-territory looks up its country; the capital is shown only when that country
          // entry exists.
          if (!StringUtils.equals(territori.getCode(), territori.getCountryCode(), true))
            pais = searchTerritoriByCode(territori.getCountryCode());

          String nomPais = territori.getNomComplet();
          String nomCapital = null;
          if (pais != null)
            nomCapital = territori.getCapital();

          // The flag is loaded while the territory is shown and recycled by whoever replaces the
          // selection.
          territori.loadFlag(activity.getResources());
          drawInfo(canvas, territori.getFlagBitmap(), nomPais, nomCapital, activity.getPixels(275));
        }
        else
          drawScore(canvas, null, activity.getResources().getString(GAME_MODE_RESOURCE[gameMode]), activity.getResources().getString(R.string.app_subname), activity.getPixels(180), Paint.Align.CENTER);
      }
      else if (gameMode == MODE_TRIAL)
      {
        // Trial shows points and seconds left; championship, flags and monuments show the grade
        // with two decimals and elapsed seconds.
        drawScore2(canvas, bitmapIcons[0], NumberToString.toNumber(score)+" ptos", NumberToString.toNumber(time)+" s");
        drawDificultat2(canvas, activity.getResources().getString(DIFICULTAT_RESOURCE[dificultat]), activity.getResources().getString(R.string.nextLevel), COLOR[dificultat]);
      }
      else if (gameMode == MODE_CHAMPIONSHIP)
      {
        drawScore2(canvas, bitmapIcons[1], NumberToString.toNumber(getNota(), 2), NumberToString.toNumber(time)+" s");
        drawDificultat2(canvas, activity.getResources().getString(DIFICULTAT_RESOURCE[dificultat]), activity.getResources().getString(R.string.nextLevel), COLOR[dificultat]);
      }
      else if (gameMode == MODE_FLAGS)
      {
        if (territori != null)
        {
          territori.loadFlag(activity.getResources());
          Bitmap flagBitmap = territori.getFlagBitmap();
          if (flagBitmap != null)
          {
            int marge = activity.getPixels(5);
            int flagWidth = getWidth()-marge-marge;
            // The flag fills the view width minus margins, and its height keeps the bitmap's
            // aspect ratio; it is centered on both axes.
            int flagHeight = (flagBitmap.getHeight()*flagWidth)/flagBitmap.getWidth();
            int flagX = (getWidth()-flagWidth)/2;
            int flagY = (getHeight()-flagHeight)/2;
      
            Paint paintFlag = new Paint();
            paintFlag.setColor(Color.rgb(0, 0, 0));
            paintFlag.setStrokeWidth(activity.getPixels(2));  
            paintFlag.setStyle(Paint.Style.STROKE);
            
            canvas.drawBitmap(flagBitmap, new Rect(0, 0, flagBitmap.getWidth(), flagBitmap.getHeight()), new Rect(flagX+marge, flagY+marge, flagX+flagWidth-marge, flagY+flagHeight-marge), null);
            canvas.drawRect(new Rect(flagX+marge-1, flagY+marge-1, flagX+flagWidth-marge+1, flagY+flagHeight-marge+1), paintFlag);
          }
        }

        drawScore2(canvas, bitmapIcons[2], NumberToString.toNumber(getNota(), 2), NumberToString.toNumber(time)+" s");
        drawDificultat2(canvas, activity.getResources().getString(DIFICULTAT_RESOURCE[dificultat]), activity.getResources().getString(R.string.nextLevel), COLOR[dificultat]);
      }
      else if (gameMode == MODE_MONUMENTS)
      {
        drawScore2(canvas, bitmapIcons[3], NumberToString.toNumber(getNota(), 2), NumberToString.toNumber(time)+" s");
        drawDificultat2(canvas, activity.getResources().getString(DIFICULTAT_RESOURCE[dificultat]), activity.getResources().getString(R.string.nextLevel), COLOR[dificultat]);
      }
    }
    else
    {
      // Edit mode shows free slots over total slots and the selected territory's name.
      if (territori != null)
        drawScore(canvas, null, activity.getResources().getString(R.string.app_name)+" ("+numTerritorisDisponibles+"/"+territoris.length+")", territori.getNomComplet(), activity.getPixels(300), Paint.Align.CENTER);
      else
        drawScore(canvas, null, activity.getResources().getString(R.string.app_name)+" ("+numTerritorisDisponibles+"/"+territoris.length+")", "EditMode", activity.getPixels(320), Paint.Align.CENTER);
    }
  }
  
  /**
   * One type pool per type name, labelled with its localized name; initTerritoris fills them.
   */
  private void initTipusTerritoris()
  {
    tipusTerritoris = new TipusTerritori[Territori.TIPUS_NAMES.length];
    for (int cont1 = 0 ; cont1 < Territori.TIPUS_NAMES.length; cont1++)
    {
      String text = getResources().getString(Territori.TIPUS_NAMES[cont1]);
      tipusTerritoris[cont1] = new TipusTerritori(text);
    }
  }

  /**
   * Gives each sub-territory, whose country code differs from its own code, the color of its
   * askable country entry. It returns whether any color changed so the loader knows to save.
   */
  public boolean initColorTerritoris()
  {
    boolean changed = false;
    for (int cont1 = 0 ; cont1 < territoris.length; cont1++)
    {
      Territori territoriActual = territoris[cont1];
      if (territoriActual != null)
      {
        String countryCode = territoriActual.getCountryCode();
        if (StringUtils.isNotEmpty(countryCode) && !countryCode.equalsIgnoreCase(territoriActual.getCode()))
        {
          Territori pais = searchTerritoriPreguntableByCode(countryCode);
          if (pais != null && territoriActual.getColor() != pais.getColor())
          {
            territoriActual.setColor(pais.getColor());
            changed = true;
          }
        }
      }
    }
    
    return changed;
  }

  /**
   * Loads territories on a new thread so the constructor returns at once; progress is reported
   * through setPercent and addPercent.
   */
  private void initTerritoris()
  {
    final GameView view = this;

    new Thread(new Runnable() 
    {
      @Override
      public void run() 
      {
        initialitzed = false;

        boolean changed = false;
        ErrorEx error = new ErrorEx();
        TextFile file = new TextFile();
        String jSonTerritoris = null;
        
        Log.e("SpainQuiz", "Load Territoris: sdcard/Android/data/com.selnolor.spainquiz/cache/territoris.json");
        // The saved file in FILES_FOLDER is tried first; if reading it fails, the bundled
        // data/territoris.json resource is read instead.
        file.reset(FileUtils.concatFolder(MainActivity.FILES_FOLDER, "territoris.json"), error);
        if (error.getError() == null)
        {
          jSonTerritoris = file.read(error);
          file.close(error);
        }

        setPercent(5);
        
        if (error.getError() != null)
        {
          Log.e("SpainQuiz", "Load Territoris: data/territoris.json");
          error.clearErrors();
          jSonTerritoris = StreamUtils.inputStreamToString(getClass().getResourceAsStream("data/territoris.json"), "utf-8", error);
        }
        
        if (jSonTerritoris != null)
        {
          try
          {
            // Any parse failure is recorded and leaves territoris null, which leads to the empty
            // array below.
            territoris = activity.getJson().fromJson(jSonTerritoris, Territori[].class);
            setPercent(10);
          }
          catch(JsonSyntaxException e)
          {
            error.setError("JSON_ERROR", "DESCRIPTION: Error de serialització", "CODE: SYNTAX_ERROR", "EXCEPTION: "+e.getMessage());
          }
          catch(JsonIOException e)
          {
            error.setError("JSON_ERROR", "DESCRIPTION: Error de serialització", "CODE: SYNTAX_ERROR", "EXCEPTION: "+e.getMessage());
          }
          catch(IllegalArgumentException e)
          {
            error.setError("JSON_ERROR", "DESCRIPTION: Error de serialització", "CODE: SYNTAX_ERROR", "EXCEPTION: "+e.getMessage());
          }
          catch(RuntimeException e)
          {
            error.setError("JSON_ERROR", "DESCRIPTION: Error de serialització", "CODE: SYNTAX_ERROR", "EXCEPTION: "+e.getMessage());
          }
          catch(Exception e)
          {
            error.setError("JSON_ERROR", "DESCRIPTION: Error de serialització", "CODE: SYNTAX_ERROR", "EXCEPTION: "+e.getMessage());
          }
        }

        if (error.getError() == null)
          Log.e("SpainQuiz", "Load Territoris: OK");
        else
          Log.e("SpainQuiz", "Load Territoris: " + error.getErrorMessage());

        // Each loaded territory is normalized while null slots are counted as free; this pass
        // covers 40% of the progress.
        numTerritorisDisponibles = 0;
        if (territoris != null)
        {
          float incPercent = 40f/territoris.length;
          for (int cont1 = 0 ; cont1 < territoris.length; cont1++)
          {
            Territori territoriActual = territoris[cont1];
            if (territoriActual != null)
            {
              territoriActual.setOwner(view);
              territoriActual.setPointsFromString();
              
              // A country entry that is never asked loses its code, so code lookups, highlight
              // matching and the XML skip it.
              if (territoriActual.getCode().equalsIgnoreCase(territoriActual.getCountryCode()) && territoriActual.getDificultat() == Territori.DIFICULTAT_NO_PREGUNTABLE)
                territoriActual.setCode(null);
              
              // Colors outside the palette get a random one; a type of -1 becomes autonomous
              // community and a difficulty of -1 becomes never asked.
              if (territoriActual.getColor() == -1 || territoriActual.getColor() >= Territori.COLORS.length)
                territoriActual.setColor(random.nextInt(Territori.COLORS.length));

              if (territoriActual.getTipus() == -1)
                territoriActual.setTipus(Territori.TIPUS_COMUNITAT_AUTONOMA);
              
              if (territoriActual.getDificultat() == -1)
                territoriActual.setDificultat(Territori.DIFICULTAT_NO_PREGUNTABLE);

              // Only askable territories of a known type join a type pool, so distractors are
              // always askable territories.
              if (territoriActual.getTipus() >= 0 && territoriActual.getTipus() < tipusTerritoris.length)
              {
                if (territoriActual.getDificultat() != Territori.DIFICULTAT_NO_PREGUNTABLE)
                  tipusTerritoris[territoriActual.getTipus()].addTerritori(territoriActual);
              }

              // Flag drawables are named flag_ plus the code; getIdentifier gives 0 when no such
              // drawable exists.
              int flagId = activity.getResources().getIdentifier("flag_"+territoriActual.getCode(), "drawable", activity.getPackageName());
              territoriActual.setFlagId(flagId);
            }
            else
              numTerritorisDisponibles++;
  
            addPercent(incPercent);
          }
          // Colors are inherited only after all territories are loaded, since a country may come
          // after its sub-territories.
          changed = initColorTerritoris();
        }
        else
        {
          // With nothing loaded, all MAX_TERRITORIS slots start empty and free for editing.
          territoris = new Territori[MAX_TERRITORIS];
          float incPercent = 40f/territoris.length;
          for (int cont1 = 0 ; cont1 < territoris.length; cont1++)
          {
            territoris[cont1] = null;
            addPercent(incPercent);
            numTerritorisDisponibles++;
          }
        }

        // Names are filled from string resources for the last half of the progress, from 50 to
        // 100.
        setPercent(50);
        initNomTerritorisByLang();
        
        // initialitzed is set before the optional save, so rendering can start; inherited colors
        // are saved without the summary files.
        initialitzed = true;
        if (changed)
          saveTerritoris(false);

        setPercent(100);
      }
    }).start();
  }
  
  /**
   * Fills localized names for every territory, moving progress from 50 toward 100 in equal steps.
   */
  public void initNomTerritorisByLang()
  {
    float incPercent = 50f/territoris.length;
    setPercent(50);
    
    for (Territori territoriActual : territoris)
    {
      if (territoriActual != null)
      {
        initNomTerritoriByLang(territoriActual);
        addPercent(incPercent);
      }
    }
  }

  /**
   * Reads the name, capital and city list from the string resources keyed by code, code_capital
   * and code_cities; the country name is read only when the country code differs from the code.
   */
  public void initNomTerritoriByLang(Territori territori)
  {
    if (territori != null)
    {
      String nomTerritori = activity.getStringResource(territori.getCode());
      String nomPais = null;
      if (!StringUtils.equals(territori.getCode(), territori.getCountryCode(), false))
        nomPais = activity.getStringResource(territori.getCountryCode());
      String capitalTerritori = activity.getStringResource(territori.getCode()+"_capital");
      String ciutatsTerritori = activity.getStringResource(territori.getCode()+"_cities");
      
      territori.setNom(nomTerritori); 
      territori.setPais(nomPais); 
      territori.setCapital(capitalTerritori);
      territori.setCiutats(ciutatsTerritori);
    }
  }

  /**
   * Starts a render thread unless one is running, loading is unfinished or the buffers are
   * missing.
   */
  private void refreshBuffer()
  {
    if (numThreads == 0 && initialitzed && bufferCanvas != null)
    {
      numThreads++;
      final GameView view = this;

      new Thread(new Runnable()
      {
        @Override
        public void run()
        {
          long renderTime = System.currentTimeMillis();

          if (gameMode != MODE_FLAGS && gameMode != MODE_MONUMENTS)
          {
            // A cloned Mapa gives the thread one consistent view while touches and focus steps
            // keep changing the live one.
            Mapa mapa = view.mapa.clone();
            
            numFrames++;
            
            Rect rect = new Rect(mapa.centerX-mapa.zoomWidth/2, mapa.centerY-mapa.zoomHeight/2, mapa.centerX+mapa.zoomWidth/2, mapa.centerY+mapa.zoomHeight/2);
      
            // Only edit mode draws the background image, cropped to the visible rectangle and
            // stretched to the screen; play uses a flat color.
            if (editMode)
            {
              if (bitmapMapa == null)
              {
                if (tipusMapa == MAPA_POLITIC)
                  bitmapMapa = BitmapFactory.decodeResource(activity.getResources(), R.drawable.mapa);
                else if (tipusMapa == MAPA_FISIC)
                  bitmapMapa = BitmapFactory.decodeResource(activity.getResources(), R.drawable.mapa2);
              }
              
              if (bitmapMapa != null)
                bufferCanvas.drawBitmap(bitmapMapa, rect, rectScreen, null);
              else
                bufferCanvas.drawColor(Territori.COLOR_EXTERIOR);
            }
            else
              bufferCanvas.drawColor(Territori.COLOR_EXTERIOR);
      
            // Territories are drawn in slot order, then the shape being created, then the names in
            // edit and learning modes.
            for (Territori territoriActual : territoris)
            {
              if (territoriActual != null)
              {
                territoriActual.calcInScreen(mapa);

                boolean focused = (focusedTerritoris != null && focusedTerritoris.contains(territoriActual));
                territoriActual.drawTerritori(bufferCanvas, mapa, gameMode, editMode, transparentMode, focused, showSerralades, tipusMapa);
              }
            }
      
            if (editMode && territoriEdit != null)
              territoriEdit.drawTerritori(bufferCanvas, mapa, gameMode, editMode, transparentMode, true, showSerralades, tipusMapa);
            
            if (editMode || gameMode == MODE_LEARNING)
            {
              for (Territori territoriActual : territoris)
              {
                boolean isFocused = (territori == territoriActual);
                if (territoriActual != null)
                territoriActual.drawNomTerritori(bufferCanvas, mapa, territoriActual.getNom(), isFocused, tipusMapa, false);
              }
            }
            
            // The finished frame is copied into bitmapTemp together with the center it was
            // rendered at, which drawMapa uses to shift it.
            view.mapa.working = true;
            view.mapa.tempCenterX = mapa.centerX;
            view.mapa.tempCenterY = mapa.centerY;
            tempCanvas.drawBitmap(bufferBitmap, 0, 0, null);
            view.mapa.working = false; 
          }

          // Render time is measured for the thread's whole run, including modes that skip the map.
          renderTime = System.currentTimeMillis()-renderTime;
          if (renderTime < minRefreshTime) 
            minRefreshTime = renderTime; 
          if (renderTime > maxRefreshTime) 
            maxRefreshTime = renderTime;
          log = "Time: "+minRefreshTime+":"+maxRefreshTime+" --> Threads: "+numThreads;
          // needRefresh is cleared and the frame posted before numThreads drops, so the next tick
          // can start another render.
          needRefresh = false;
          refresh();
          numThreads--;
        }
      }).start();
    }
  }
  
  /**
   * Stops both timers; onTimer gets no more calls until start runs again.
   */
  public void stop()
  {
    timer.stop();
    timerSegons.stop();
  }
  
  /**
   * The fast timer ticks every TIMER_SPEED (10) ms for animation and rendering, and the other
   * every 1000 ms for the game clock.
   */
  public void start()
  {
    timer.start(this, TIMER_SPEED);
    timerSegons.start(this, 1000);
  }
}
