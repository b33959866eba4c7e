/*
 * Models one map feature of the quiz, such as a region, sea, river, peak, town or contour band. It
 * holds descriptive strings, a type code and a difficulty, and keeps its outline both as the area
 * Polygon and as the pointsStr text of "x,y" pairs. setPointsFromString or the point-editing
 * methods rebuild the polygon, and calcRectArea then refreshes the topLeft/bottomRight box, which
 * the centre, width, clone and on-screen code all read unchecked, so the box must exist before
 * those are called. Drawing depends on calcInScreen having set inScreen, and the focused-feature
 * drawing reads the owner GameView, so owner must be set before a feature is drawn focused. The
 * static tables are indexed by the TIPUS_ and DIFICULTAT_ constants, so adding a type means adding
 * an entry or column to every per-type table.
 */
package com.selnolor.spainquiz.classes;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.os.Build;

import cat.lib.geometry.Line;
import cat.lib.geometry.Point;
import cat.lib.geometry.Polygon;
import cat.lib.strings.ParamsList;
import cat.lib.utils.NumberToString;
import cat.lib.utils.StringToNumber;
import cat.lib.utils.StringUtils;

import com.selnolor.spainquiz.GameView;
import com.selnolor.spainquiz.R;
import com.google.gson.annotations.Expose;

import java.util.Random;

public class Territori {

	/**
	 * Type codes stored in tipus. Each value is also the index into TIPUS_NAMES,
	 * PREGUNTA_TIPUS_NAMES and the columns of VISIBILITAT_PER_TIPUS and EXAMEN_PER_TIPUS, so the
	 * 28 values 0 to 27 must stay contiguous.
	 */
	public static final int TIPUS_COMUNITAT_AUTONOMA = 0;
	public static final int TIPUS_PROVINCIA = 1;
	public static final int TIPUS_ILLA = 2;
	public static final int TIPUS_MAR = 3;
	public static final int TIPUS_OCEA = 4;
	public static final int TIPUS_PAIS = 5;
	public static final int TIPUS_ESTRET = 6;
	public static final int TIPUS_LLAC = 7;
	public static final int TIPUS_COMUNITAT_INSULAR = 8;
	public static final int TIPUS_PROVINCIA_INSULAR = 9;
	public static final int TIPUS_RIU = 10;
	public static final int TIPUS_CIM = 11;
	public static final int TIPUS_CAPITAL = 12;
	public static final int TIPUS_POBLACIO = 13;
	public static final int TIPUS_LEVEL1 = 14;
	public static final int TIPUS_LEVEL2 = 15;
	public static final int TIPUS_LEVEL3 = 16;
	public static final int TIPUS_LEVEL4 = 17;
	public static final int TIPUS_LEVEL5 = 18;
	public static final int TIPUS_LEVEL6 = 19;
	public static final int TIPUS_LEVEL7 = 20;
	public static final int TIPUS_MARC = 21;
	public static final int TIPUS_RIA = 22;
	public static final int TIPUS_GOLF = 23;
	public static final int TIPUS_CAP = 24;
	public static final int TIPUS_SERRALADA = 25;
	public static final int TIPUS_DEPRESSIO = 26;
	public static final int TIPUS_INDETERMINAT = 27;

	/**
	 * String resource ids indexed by tipus: 28 entries whose order must match the TIPUS_ constants
	 * 0 to 27.
	 */
	public static final int[] TIPUS_NAMES = {
			R.string.tipusComunidad, R.string.tipusProvincia, R.string.tipusIsla, R.string.tipusMar, R.string.tipusOcea, R.string.tipusPais, R.string.tipusEstret, R.string.tipusLlac, R.string.tipusComunitatInsular, R.string.tipusProvinciaInsular, R.string.tipusRiu, R.string.tipusCim,
			R.string.tipusCapital, R.string.tipusPoblacio, R.string.tipusLevel1, R.string.tipusLevel2, R.string.tipusLevel3, R.string.tipusLevel4, R.string.tipusLevel5, R.string.tipusLevel6, R.string.tipusLevel7, R.string.tipusMarc, R.string.tipusRia, R.string.tipusGolf, R.string.tipusCap, R.string.tipusSerralada, R.string.tipusDepressio, R.string.tipusIndeterminat
	};

	/**
	 * Question-text resource ids, one per type code, in the same order as TIPUS_NAMES.
	 */
	public static final int[] PREGUNTA_TIPUS_NAMES = {
			R.string.preguntaComunidad, R.string.preguntaProvincia, R.string.preguntaIsla, R.string.preguntaMar, R.string.preguntaOcea, R.string.preguntaPais, R.string.preguntaEstret, R.string.preguntaLlac, R.string.preguntaComunitatInsular, R.string.preguntaProvinciaInsular, R.string.preguntaRiu, R.string.preguntaCim,
			R.string.preguntaCapital, R.string.preguntaPoblacio, R.string.preguntaLevel1, R.string.preguntaLevel2, R.string.preguntaLevel3, R.string.preguntaLevel4, R.string.preguntaLevel5, R.string.preguntaLevel6, R.string.preguntaLevel7, R.string.preguntaMarc, R.string.preguntaRia, R.string.preguntaGolf, R.string.preguntaCap, R.string.preguntaSerralada, R.string.preguntaDepressio, R.string.preguntaIndeterminat
	};

	/**
	 * Indexed by the DIFICULTAT_ constants 0 to 5, so the last entry labels
	 * DIFICULTAT_NO_PREGUNTABLE.
	 */
	public static final int[] DIFFICULTY_NAMES = {
			R.string.dificultatVeryEasy, R.string.dificultatEasy, R.string.dificultatNormal, R.string.dificultatDifficult, R.string.dificultatExtrem, R.string.dificultatNoPreguntable
	};

	public static final int[] CONTINENT_NAMES = {
			R.string.comunitatsNord, R.string.comunitatCentrals, R.string.comunitatLlevant, R.string.comunitatSud, R.string.comunitatInsulars
	};

	/**
	 * Difficulty levels, with the lowest value easiest; textSize uses them to size labels.
	 * DIFICULTAT_NO_PREGUNTABLE is the default of dificultat: its label is hidden unless focused
	 * or of a listed type, and in edit mode its point marker turns red.
	 */
	public static final int DIFICULTAT_MOLT_FACIL = 0;
	public static final int DIFICULTAT_FACIL = 1;
	public static final int DIFICULTAT_NORMAL = 2;
	public static final int DIFICULTAT_DIFICIL = 3;
	public static final int DIFICULTAT_MOLT_DIFICIL = 4;
	public static final int DIFICULTAT_NO_PREGUNTABLE = 5;
	/**
	 * Label placement for point features, read by drawNomTerritori; nextAlign cycles through 0 to
	 * 3 in this order.
	 */
	public static final int ALIGN_BOTTOM = 0;
	public static final int ALIGN_LEFT = 1;
	public static final int ALIGN_TOP = 2;
	public static final int ALIGN_RIGHT = 3;

	/**
	 * Continent codes for the continent field, which defaults to -1.
	 */
	public static final int CONTINENT_AMERICA_NORD = 0;
	public static final int CONTINENT_AMERICA_CENTRAL = 1;
	public static final int CONTINENT_AMERICA_SUD = 2;
	public static final int CONTINENT_EUROPA_OEST = 3;
	public static final int CONTINENT_AFRICA_NORD = 4;
	public static final int CONTINENT_ASIA = 5;
	public static final int CONTINENT_OCEANIA = 6;
	public static final int CONTINENT_EUROPA_EST = 7;
	public static final int CONTINENT_PROXIM_ORIENT = 8;
	public static final int CONTINENT_AFRICA_SUD = 9;

	/**
	 * Each of the 28 type codes appears exactly once, giving a fixed ordering that starts with
	 * oceans and seas and ends with point features, frames and undetermined types.
	 */
	public static final int[] CAPES_ORDER = {
			TIPUS_OCEA, TIPUS_MAR, TIPUS_GOLF, TIPUS_RIA, TIPUS_ILLA, TIPUS_ESTRET, TIPUS_PAIS, TIPUS_COMUNITAT_AUTONOMA, TIPUS_COMUNITAT_INSULAR, TIPUS_PROVINCIA, TIPUS_PROVINCIA_INSULAR,
			TIPUS_LEVEL1, TIPUS_LEVEL2, TIPUS_LEVEL3, TIPUS_LEVEL4, TIPUS_LEVEL5, TIPUS_LEVEL6, TIPUS_LEVEL7, TIPUS_DEPRESSIO,
			TIPUS_CAP, TIPUS_SERRALADA, TIPUS_LLAC, TIPUS_RIU, TIPUS_CIM, TIPUS_POBLACIO, TIPUS_CAPITAL, TIPUS_MARC, TIPUS_INDETERMINAT
	};

	/**
	 * Scale used by inRange to round all values to hundredths before comparing them.
	 */
	private int ROUND_PRECISION = 100;
	/**
	 * COLOR_MAR fills water types in drawTerritori, and COLOR_MAR_FOCUSED is the overlay painted
	 * on them when focused.
	 */
	public static final int COLOR_MAR = Color.rgb(187, 221, 255);
	public static final int COLOR_MAR_FOCUSED = Color.rgb(102, 153, 204);
	public static final int COLOR_TERRA = Color.rgb(221, 232, 201);
	public static final int COLOR_TERRA_FOCUSED = Color.rgb(138, 0, 0);

	/**
	 * Default outline colour. It is also the outline of every feature in edit mode and the label
	 * colour for water types.
	 */
	public static final int COLOR_COSTA = Color.rgb(68, 68, 191);
	public static final int COLOR_GRAY = Color.rgb(224, 232, 217);
	public static final int COLOR_DEPRESSIO_FOCUSED = Color.rgb(60, 104, 66);
	public static final int COLOR_DISABLED = Color.rgb(244, 244, 232);
	public static final int COLOR_PERFIL_LEVEL = Color.rgb(200, 149, 118);
	public static final int COLOR_PERFIL_NIVELL_MARI = Color.rgb(173, 217, 228);
	public static final int COLOR_PERFIL_RIU = Color.rgb(59, 148, 178);
	public static final int COLOR_PERFIL_RIU_FOCUSED = Color.RED;
	public static final int COLOR_POBLACIO = Color.rgb(99, 99, 99);
	public static final int COLOR_CIM = Color.rgb(191, 0, 0);
	public static final int COLOR_FOSSA_MARINA = Color.rgb(0, 0, 191);
	public static final int COLOR_DEPRESSIO = Color.rgb(29, 99, 0);
	public static final int COLOR_EXTERIOR = Color.rgb(238, 238, 238);
	public static final int COLOR_MARC = Color.rgb(153, 153, 153);
	public static final int COLOR_PERFIL_MARC = Color.rgb(153, 153, 153);
	public static final int COLOR_PERFIL_FOCUSED = Color.rgb(191, 255, 255);
	/**
	 * Fill colours for TIPUS_LEVEL1 to TIPUS_LEVEL7, matched one to one in drawTerritori; islands
	 * also fill with COLOR_LEVEL1.
	 */
	public static final int COLOR_LEVEL1 = Color.rgb(205, 229, 197);
	public static final int COLOR_LEVEL2 = Color.rgb(237, 245, 213);
	public static final int COLOR_LEVEL3 = Color.rgb(252, 250, 232);
	public static final int COLOR_LEVEL4 = Color.rgb(251, 238, 205);
	public static final int COLOR_LEVEL5 = Color.rgb(229, 214, 168);
	public static final int COLOR_LEVEL6 = Color.rgb(224, 185, 155);
	public static final int COLOR_LEVEL7 = Color.rgb(219, 149, 129);

	//0.- Comunidad, 1.- Provincia, 2.- Isla, 3.- Mar, 4.- Océano, 5.- País
	public static final boolean[][] VISIBILITAT_PER_TIPUS = {
			{
					true, true, true, true, true, true, true, false, true, true, false, false, true, true, false, false, false, false, false, false, false, true, false, false, false, false, false, true
			},
			{
					false, false, true, true, true, false, true, true, false, false, true, true, true, true, true, true, true, true, true, true, true, true, true, true, true, true, true, true
			}
	};

	/**
	 * Rows are exam kinds (the tipusExamen given to isPreguntable) and columns are type codes, so
	 * each row needs 28 entries in TIPUS_ order. VISIBILITAT_PER_TIPUS above uses the same layout,
	 * with tipusMapa as the row.
	 */
	public static final boolean[][] EXAMEN_PER_TIPUS = {
			{true, true, false, false, false, true, false, false, true, true, false, false, true, false, false, false, false, false, false, false, false, true, false, false, false, false, false, false},
			{false, false, true, true, true, false, true, true, false, false, true, true, false, false, true, true, true, true, true, true, true, true, true, true, true, true, true, false}
	};


	/**
	 * Palette for countries, regions and provinces. color holds an index into it, and nextColor
	 * cycles that index through 0 to 13. drawTerritori uses the palette only for those types, only
	 * when the index is in range, and only in game mode 0 or while editing; otherwise it paints
	 * COLOR_GRAY.
	 */
	public static final int[] COLORS = {
			Color.rgb(191, 234, 191),
			Color.rgb(191, 255, 191),
			Color.rgb(234, 191, 191),
			Color.rgb(234, 191, 255),
			Color.rgb(234, 234, 191),
			Color.rgb(245, 245, 245),
			Color.rgb(234, 255, 191),
			Color.rgb(234, 255, 234),
			Color.rgb(255, 191, 191),
			Color.rgb(255, 234, 191),
			Color.rgb(255, 234, 234),
			Color.rgb(255, 234, 255),
			Color.rgb(255, 255, 191),
			Color.rgb(255, 255, 234),
	};

	/**
	 * Needed for drawing: the focus overlay reads its alpha and the vertex handles read their size
	 * from it. A feature built with the no-argument constructor must get setOwner before it is
	 * drawn focused.
	 */
	private GameView owner = null;
	private String nom = null;
	private String pais = null;
	private String capital = null;
	private String ciutats = null;
	/**
	 * Lazy cache of ciutats split on commas, filled by getCiutatRandom on first use; setCiutats
	 * leaves it untouched.
	 */
	public String ciutatsTABLE[] = null;
	@Expose private String code = null;
	@Expose private String countryCode = null;
	@Expose private int continent = -1;
	@Expose private int tipus = -1;
	@Expose private int dificultat = DIFICULTAT_NO_PREGUNTABLE;
	/**
	 * Outline as space-separated "x,y" integer pairs. The editing methods keep it in step with
	 * area, while setPointsFromString turns it back into the polygon.
	 */
	@Expose private String pointsStr = "";
	/**
	 * -1 means no explicit label centre, in which case getTerritoriCenter uses the middle of the
	 * bounding box.
	 */
	@Expose private int centerX = -1;
	@Expose private int centerY = -1;
	/**
	 * Index into COLORS, or -1 when unset.
	 */
	@Expose private int color = -1;
	/**
	 * Read in three ways: as a population for towns and capitals (label size and red warnings), as
	 * a pixel label size for countries, and as a second label line for peaks.
	 */
	@Expose private int poblacio = 0;
	@Expose private int align = ALIGN_RIGHT;
	private int flagId = 0;
	private Bitmap flagBitmap = null;
	/**
	 * Bounding box from calcRectArea: topLeft holds the minimum x with the maximum y, and
	 * bottomRight the maximum x with the minimum y.
	 */
	private Point topLeft = null;
	private Point bottomRight = null;
	private Polygon area = null;
	/**
	 * An index of -1 with a null focusedPoint means no vertex is selected. The index chooses which
	 * handle is drawn magenta in edit mode.
	 */
	private int focusedPointIndex = -1;
	private Point focusedPoint = null;
	private boolean editing = false;
	/**
	 * Set by calcInScreen. It starts true with the GameView constructor and false with the
	 * no-argument one, and both draw methods skip the feature while it is false.
	 */
	private boolean inScreen = false;
	public boolean correcte = false;

	/**
	 * Starts with an empty polygon and no owner, and leaves inScreen false.
	 */
	public Territori() {
		Point points[] = {};
		area = new Polygon(points);
	}

	public Territori(GameView owner) {
		this.owner = owner;
		Point points[] = {};
		area = new Polygon(points);
		inScreen = true;
	}

	/**
	 * Returns the raw nom, which may be null, unlike getNom.
	 */
	public String toString() {
		return this.nom;
	}

	/**
	 * Copies the descriptive fields and makes fresh Point objects for the outline and the box, so
	 * moving points on the copy leaves this one unchanged. Flag, focus and editing state are not
	 * copied, and the box must already exist because topLeft and bottomRight are read unchecked.
	 */
	public Territori clone() {
		Territori res = new Territori(owner);
		res.nom = this.nom;
		res.code = this.code;
		res.countryCode = this.countryCode;
		res.pais = this.pais;
		res.capital = this.capital;
		res.ciutats = this.ciutats;

		res.tipus = this.tipus;
		res.continent = this.continent;

		res.color = this.color;
		res.dificultat = this.dificultat;
		res.pointsStr = this.pointsStr;
		res.centerX = this.centerX;
		res.centerY = this.centerY;
		res.poblacio = this.poblacio;
		res.align = this.align;

		Point points[] = new Point[this.area.getPoints().length];
		for (int i = 0; i < points.length; i++) {
			points[i] = new Point(this.area.getPoints()[i].getX(), this.area.getPoints()[i].getY());
		}
		res.area = new Polygon(points);

		res.topLeft = new Point(this.topLeft.getX(), this.topLeft.getY());
		res.bottomRight = new Point(this.bottomRight.getX(), this.bottomRight.getY());

		return res;
	}

	/**
	 * Nulls the strings and geometry but keeps tipus, dificultat and the numeric fields. area is
	 * dropped without Polygon.dispose, so any later call that reads area throws
	 * NullPointerException.
	 */
	public void clear() {
		this.nom = null;
		this.pais = null;
		this.code = null;
		this.countryCode = null;
		this.capital = null;
		this.ciutats = null;
		this.pointsStr = null;
		this.area = null;
		this.focusedPoint = null;
		this.topLeft = null;
		this.bottomRight = null;
	}

	/**
	 * The string getters pass through StringUtils.notNull, while toString, getNomComplet and the
	 * drawing code read the raw fields.
	 */
	public String getCode() {
		return StringUtils.notNull(this.code);
	}

	public String getCountryCode() {
		return StringUtils.notNull(this.countryCode);
	}

	public String getNom() {
		return StringUtils.notNull(this.nom);
	}

	public String getPais() {
		return StringUtils.notNull(this.pais);
	}

	public String getCapital() {
		return StringUtils.notNull(this.capital);
	}

	public String getCiutats() {
		return StringUtils.notNull(this.ciutats);
	}

	public int getTipus() {
		return this.tipus;
	}

	public int getColor() {
		return this.color;
	}

	public int getPoblacio() {
		return this.poblacio;
	}

	public int getDificultat() {
		return this.dificultat;
	}

	public int getContinent() {
		return this.continent;
	}

	public int getFlagId() {
		return this.flagId;
	}

	public Bitmap getFlagBitmap() {
		return this.flagBitmap;
	}

	public int getAlign() {
		return this.align;
	}

	public String getPointsStr() {
		return this.pointsStr;
	}

	/**
	 * Counts vertices, returning 0 instead of throwing after clear or dispose.
	 */
	public int getNumPoints() {
		return (this.area != null && this.area.getPoints() != null ? this.area.getPoints().length : 0);
	}

	public int getFocusedPointIndex() {
		return this.focusedPointIndex;
	}

	public Point getFocusedPoint() {
		return this.focusedPoint;
	}

	public Point getTopLeft() {
		return this.topLeft;
	}

	public Point getBottomRight() {
		return this.bottomRight;
	}

	/**
	 * Joins name and country as "A (B)". With an empty name it returns the raw pais alone, which
	 * may be null; with an empty country it returns just the name.
	 */
	public String getNomComplet() {
		String res = this.nom;
		if (StringUtils.isEmpty(res)) res = this.pais;
		else if (StringUtils.isNotEmpty(this.pais)) {
			res += " (" + this.pais + ")";
		}
		return res;
	}

	/**
	 * Picks one entry of the comma-separated ciutats list at random, and falls back to capital
	 * when there is no list.
	 */
	public String getCiutatRandom() {
		if (this.ciutatsTABLE == null && StringUtils.isNotEmpty(this.ciutats)) {
			// Split once and cached, with each piece passed through StringUtils.blank.
			this.ciutatsTABLE = this.ciutats.split(",");
			for (int i = 0; i < this.ciutatsTABLE.length; i++) this.ciutatsTABLE[i] = StringUtils.blank(this.ciutatsTABLE[i]);
		}
		String res = null;
		if (this.ciutatsTABLE != null) {
			// Uniform choice over the cached entries, using a new Random on each call.
			Random rnd = new Random();
			int ciutat = rnd.nextInt(this.ciutatsTABLE.length);
			res = this.ciutatsTABLE[ciutat];
		} else res = this.capital;
		return res;
	}

	public boolean haveFlag() {
		return (this.flagId != 0);
	}

	/**
	 * tipusMapa selects the row and the type code the column; both must be in range for the array
	 * lookup.
	 */
	public boolean isVisible(int tipusMapa) {
		return VISIBILITAT_PER_TIPUS[tipusMapa][this.tipus];
	}

	public boolean isPreguntable(int tipusExamen) {
		return EXAMEN_PER_TIPUS[tipusExamen][this.tipus];
	}

	public boolean isTipus(int tipus) {
		return (this.tipus == tipus);
	}

	/**
	 * Contour bands need no code and every other type does. In edit mode drawTerritori paints a
	 * feature red when this is true but both codes are empty.
	 */
	public boolean requieredCode() {
		boolean res = true;
		if (this.tipus == TIPUS_LEVEL1 ||
				this.tipus == TIPUS_LEVEL2 ||
				this.tipus == TIPUS_LEVEL3 ||
				this.tipus == TIPUS_LEVEL4 ||
				this.tipus == TIPUS_LEVEL5 ||
				this.tipus == TIPUS_LEVEL6 ||
				this.tipus == TIPUS_LEVEL7) {
			res = false;
		}
		return res;
	}

	public void setOwner(GameView owner) {
		this.owner = owner;
	}

	public void setNom(String nom) {
		this.nom = StringUtils.notNull(nom);
	}

	public void setCode(String code) {
		this.code = StringUtils.notNull(code);
	}

	public void setCountryCode(String countryCode) {
		this.countryCode = StringUtils.notNull(countryCode);
	}

	public void setPais(String pais) {
		this.pais = StringUtils.notNull(pais);
	}

	public void setCapital(String capital) {
		this.capital = StringUtils.notNull(capital);
	}

	public void setCiutats(String ciutats) {
		this.ciutats = StringUtils.notNull(ciutats);
	}

	public void setTipus(int tipus) {
		this.tipus = tipus;
	}

	public void setContinent(int continent) {
		this.continent = continent;
	}

	public void setColor(int color) {
		this.color = color;
	}

	public void setPoblacio(int poblacio) {
		this.poblacio = poblacio;
	}

	public void setDificultat(int dificultat) {
		this.dificultat = dificultat;
	}

	public void setFlagId(int flagId) {
		this.flagId = flagId;
	}

	public void setAlign(int align) {
		this.align = align;
	}

	/**
	 * Setting a real centre makes getTerritoriCenter return it instead of the box midpoint.
	 */
	public void setCenter(int centerX, int centerY) {
		this.centerX = centerX;
		this.centerY = centerY;
	}

	/**
	 * Truncates the point's coordinates to int.
	 */
	public void setCenter(Point center) {
		this.centerX = (int) center.getX();
		this.centerY = (int) center.getY();
	}

	public void setPointsStr(String str) {
		this.pointsStr = str;
	}

	/**
	 * Any index outside 0 to length-1, such as -1, clears the focus instead of throwing.
	 */
	public void setFocusedPoint(int focusedPointIndex) {
		if (focusedPointIndex >= 0 && focusedPointIndex < this.area.getPoints().length) {
			this.focusedPointIndex = focusedPointIndex;
			this.focusedPoint = this.area.getPoints()[this.focusedPointIndex];
		} else {
			this.focusedPointIndex = -1;
			this.focusedPoint = null;
		}
	}

	/**
	 * Formats the polygon as "x,y " pairs with truncated coordinates and a trailing space. For
	 * example, (10.7, 20) and (30, 40) give "10,20 30,40 ".
	 */
	private String getPointsAsString() {
		StringBuilder res = new StringBuilder();
		Point points[] = this.area.getPoints();
		for (int i = 0; i < points.length; i++) {
			String p = ((int) points[i].getX()) + "," + ((int) points[i].getY()) + " ";
			res.append(p);
		}
		return res.toString();
	}

	/**
	 * Reports contact when any vertex of this outline equals any vertex of the other by intEqual,
	 * checking every pair until one matches.
	 */
	private boolean searchUnio(Territori altre) {
		boolean contacte = false;
		Point points[] = this.area.getPoints();
		Point altrePoints[] = altre.area.getPoints();
		for (int i = 0; !contacte && i < points.length; i++) {
			for (int j = 0; !contacte && j < altrePoints.length; j++) {
				contacte = points[i].intEqual(altrePoints[j]);
			}
		}
		return contacte;
	}

	/**
	 * Scans the vertices for their extremes. With no points the box becomes (Integer.MAX_VALUE,
	 * Integer.MIN_VALUE) to (Integer.MIN_VALUE, Integer.MAX_VALUE).
	 */
	private void calcRectArea() {
		int minX = Integer.MAX_VALUE, maxX = Integer.MIN_VALUE, maxY = Integer.MIN_VALUE, minY = Integer.MAX_VALUE;
		Point points[] = this.area.getPoints();
		if (points != null) {
			for (int i = 0; i < points.length; i++) {
				int x = (int) points[i].getX();
				int y = (int) points[i].getY();
				if (x < minX) minX = x;
				if (x > maxX) maxX = x;
				if (y < minY) minY = y;
				if (y > maxY) maxY = y;
			}
		}
		// Top-left takes the largest y, so the height in getTerritoriCenter is negative, and
		// adding half of it to topLeft's y still lands in the middle. For example, y from 10 to 50
		// gives 50 + (10 - 50) / 2 = 30.
		this.topLeft = new Point(minX, maxY);
		this.bottomRight = new Point(maxX, minY);
	}

	/**
	 * Decodes the flag resource only once. Nothing happens when there is no flag id or a bitmap is
	 * already held, so recycleFlag must run first for a reload.
	 */
	public void loadFlag(Resources resources) {
		if (this.flagId != 0 && this.flagBitmap == null) {
			this.flagBitmap = BitmapFactory.decodeResource(resources, this.flagId);
		}
	}

	/**
	 * Only drops the reference: a render thread may still be drawing the bitmap, so it is left to
	 * the garbage collector rather than recycled here.
	 */
	public void recycleFlag() {
		this.flagBitmap = null;
	}

	/**
	 * Steps the palette index, wrapping from 13 back to 0; an unset -1 becomes 0.
	 */
	public void nextColor() {
		this.color++;
		if (this.color >= COLORS.length) this.color = 0;
	}

	/**
	 * Cycles BOTTOM, LEFT, TOP, RIGHT and back to BOTTOM.
	 */
	public void nextAlign() {
		this.align++;
		if (this.align > ALIGN_RIGHT) this.align = 0;
	}

	/**
	 * Selects the first vertex when nothing is focused; on an empty outline setFocusedPoint(0)
	 * leaves the focus cleared.
	 */
	public void edit() {
		if (this.focusedPoint == null) setFocusedPoint(0);
		this.editing = true;
	}

	public void setEditing(boolean editing) {
		this.editing = editing;
	}

	public boolean isEditing() {
		return this.editing;
	}

	/**
	 * Tests whether n lies between ini and fi, in either order, after rounding all three to
	 * hundredths. For example, ini 1.234, fi 1.0 and n 1.1 become 123, 100 and 110; the bounds
	 * swap, and 110 lies in 100..123.
	 */
	private boolean inRange(double ini, double fi, double n) {
		boolean res = false;
		double tempIni = Math.round(this.ROUND_PRECISION * ini);
		double tempFi = Math.round(this.ROUND_PRECISION * fi);
		double tempN = Math.round(this.ROUND_PRECISION * n);
		if (tempFi < tempIni) {
			double temp = tempIni;
			tempIni = tempFi;
			tempFi = temp;
		}
		if (tempN >= tempIni && tempN <= tempFi) res = true;
		return res;
	}

	/**
	 * Hit test: first inside the polygon, then, for towns, capitals, rivers, peaks and
	 * undetermined types, a square around each vertex whose half side is half of textSize. For
	 * example, a town of 40,000 has size 9, so a touch within 4.5 of a vertex on both axes counts.
	 */
	public boolean onTouch(Mapa mapa, Point punt) {
		Point points[] = this.area.getPoints();
		boolean res = this.area.pointInPolygon(punt);
		if (!res && points != null && (
				this.tipus == Territori.TIPUS_POBLACIO
						|| this.tipus == Territori.TIPUS_CAPITAL
						|| this.tipus == Territori.TIPUS_RIU
						|| this.tipus == Territori.TIPUS_CIM
						|| this.tipus == Territori.TIPUS_INDETERMINAT)) {
			double radi = textSize() / 2d;
			for (int i = 0; !res && i < points.length; i++) {
				res = (this.inRange(points[i].getX() - radi, points[i].getX() + radi, punt.getX())
						&& inRange(points[i].getY() - radi, points[i].getY() + radi, punt.getY()));
			}
		}
		return res;
	}

	/**
	 * Appends the point and focuses its index without updating focusedPoint itself, then refreshes
	 * the box and pointsStr.
	 */
	public void addPoint(Point point) {
		Point points[] = this.area.getPoints();

		Point nousPoints[] = new Point[points.length + 1];
		System.arraycopy(points, 0, nousPoints, 0, points.length);

		this.focusedPointIndex = nousPoints.length - 1;
		nousPoints[this.focusedPointIndex] = point;

		this.area = new Polygon(nousPoints);
		calcRectArea();
		this.setPointsStr(getPointsAsString());
	}

	/**
	 * Replaces the focused vertex with the given point and re-reads focusedPoint from the rebuilt
	 * polygon. Without a valid focus nothing changes, not even the box.
	 */
	public void movePoint(Point point) {
		if (this.focusedPointIndex >= 0 && this.focusedPointIndex < this.area.getPoints().length) {
			Point points[] = this.area.getPoints();
			points[this.focusedPointIndex] = point;
			this.area = new Polygon(points);
			this.focusedPoint = this.area.getPoints()[this.focusedPointIndex];
			setPointsStr(getPointsAsString());
			calcRectArea();
		}
	}

	/**
	 * Splits pointsStr on spaces, splits each token on the comma and converts both halves with
	 * StringToNumber.intValue, then recalculates the box; pointsStr itself is left as it was.
	 */
	public void setPointsFromString() {
		ParamsList punts = new ParamsList(pointsStr, ' ');
		Point nouPunts[] = new Point[punts.paramCount()];
		for (int i = 0; i < punts.paramCount(); i++) {
			String punt = punts.getParam(i);
			String strX = StringUtils.getParam(punt, ',', 0);
			String strY = StringUtils.getParam(punt, ',', 1);
			int x = StringToNumber.intValue(strX);
			int y = StringToNumber.intValue(strY);
			nouPunts[i] = new Point(x, y);
		}
		this.area = new Polygon(nouPunts);
		calcRectArea();
	}

	/**
	 * Returns the index of the vertex closest to punt, or -1 with no vertices. Distances are
	 * truncated to int before comparing, so 3.9 and 3.2 tie at 3 and the earlier vertex wins.
	 */
	public int detectPuntMesProper(Point punt) {
		int trobat = -1, distMinima = Integer.MAX_VALUE;
		Point points[] = this.area.getPoints();
		for (int i = 0; i < points.length; i++) {
			int dist = (int) punt.distance(points[i]);
			if (dist < distMinima) {
				distMinima = dist;
				trobat = i;
			}
		}
		return trobat;
	}

	/**
	 * Removes one vertex but keeps at least three, so a 4-point outline can lose one and a 3-point
	 * outline cannot. Out-of-range indexes are ignored.
	 */
	public void deletePoint(int index) {
		Point points[] = this.area.getPoints();
		if (points.length > 3 && index >= 0 && index < points.length) {
			Point nousPoints[] = new Point[points.length - 1];
			for (int i = 0; i < index; i++) nousPoints[i] = points[i];
			for (int i = index + 1; i < points.length; i++) nousPoints[i - 1] = points[i];
			this.area = new Polygon(nousPoints);
			this.setPointsStr(getPointsAsString());
			// The focus moves to vertex 0 only when its index now points past the end; otherwise
			// the index stays as it was.
			if (this.focusedPointIndex >= nousPoints.length) {
				this.setFocusedPoint(0);
			}
		}
		// Runs even when nothing was removed.
		calcRectArea();
	}

	/**
	 * Adds a vertex after index, at the point getEquidistantPoint gives for that vertex and its
	 * successor, then focuses the new vertex.
	 */
	public void insertPoint(int index) {
		Point points[] = this.area.getPoints();
		if (index >= 0 && index < points.length) {
			// The last vertex has no successor in the array, so the new point goes between the
			// last two instead. For example, with 4 points index 3 becomes 2 and the new vertex
			// lands at position 3.
			if (index == points.length - 1) index--;
			Point nousPoints[] = new Point[points.length + 1];
			for (int i = 0; i <= index; i++) nousPoints[i] = points[i];
			nousPoints[index + 1] = points[index].getEquidistantPoint(points[index + 1]);
			for (int i = index + 1; i < points.length; i++) nousPoints[i + 1] = points[i];
			this.area = new Polygon(nousPoints);
			this.setPointsStr(getPointsAsString());
			this.setFocusedPoint(index + 1);
			calcRectArea();
		}
	}

	/**
	 * Shifts every vertex in place by the offsets, and moves an explicit centre with them. The box
	 * and pointsStr are refreshed after each vertex, so an empty outline leaves them untouched.
	 */
	public void incCoords(int incX, int incY) {
		Point points[] = this.area.getPoints();
		for (int i = 0; i < points.length; i++) {
			Point p = points[i];
			p.setX(p.getX() + incX);
			p.setY(p.getY() + incY);
			this.area.setPoints(points);
			this.setPointsStr(getPointsAsString());
			calcRectArea();
		}
		// A centerX of -1 means no explicit centre, so only a set centre is shifted.
		if (this.centerX != -1) {
			this.centerX += incX;
			this.centerY += incY;
		}
	}

	/**
	 * Maps the box corners to screen space. It marks the feature off-screen when topLeft's screen
	 * y is below 0, bottomRight's x is below 0, topLeft's x is past screenWidth or bottomRight's y
	 * is past screenHeight.
	 */
	public void calcInScreen(Mapa mapa) {
		Point topLeft = mapa.bitmapToScreen(this.topLeft);
		Point bottomRight = mapa.bitmapToScreen(this.bottomRight);
		if ((topLeft.getY() < 0) || (bottomRight.getX() < 0) || (topLeft.getX() > mapa.screenWidth) || (bottomRight.getY() > mapa.screenHeight)) {
			this.inScreen = false;
		} else {
			this.inScreen = true;
		}
	}

	/**
	 * Label and marker size before mapa.bitmapToScreen scales it: 13 unless a type rule below
	 * applies. For example, an island of DIFICULTAT_NORMAL gives 10 and a town of 40,000 gives 9.
	 */
	private int textSize() {
		int pix = 13;

		if (this.tipus == TIPUS_POBLACIO || this.tipus == TIPUS_CAPITAL) {
			// Population bands: under 16,000 gives 5, each next band adds 2, and 1,000,000 or more
			// gives 19.
			if (this.poblacio < 16000) pix = 5;
			else if (this.poblacio < 31000) pix = 7;
			else if (this.poblacio < 62000) pix = 9;
			else if (this.poblacio < 125000) pix = 11;
			else if (this.poblacio < 250000) pix = 13;
			else if (this.poblacio < 500000) pix = 15;
			else if (this.poblacio < 1000000) pix = 17;
			else pix = 19;

		} else if (this.tipus == TIPUS_PAIS) {
			// Countries store their label size directly in poblacio.
			pix = this.poblacio;

		} else if (this.tipus == TIPUS_ILLA) {
			if (this.dificultat == DIFICULTAT_MOLT_FACIL) pix = 18;
			else if (this.dificultat == DIFICULTAT_FACIL) pix = 14;
			else if (this.dificultat == DIFICULTAT_NORMAL) pix = 10;
			else if (this.dificultat == DIFICULTAT_DIFICIL) pix = 8;
			else pix = 5;

		} else if (this.tipus == TIPUS_COMUNITAT_AUTONOMA) {
			pix = 22;

		} else if (this.tipus == TIPUS_COMUNITAT_INSULAR) {
			pix = 22;
		} else if (this.tipus == TIPUS_MAR || this.tipus == TIPUS_OCEA) {
			// Seas and oceans run from 40 when very easy down to 8 for the hardest and unaskable
			// levels.
			if (this.dificultat == DIFICULTAT_MOLT_FACIL) pix = 40;
			else if (this.dificultat == DIFICULTAT_FACIL) pix = 20;
			else if (this.dificultat == DIFICULTAT_NORMAL) pix = 15;
			else if (this.dificultat == DIFICULTAT_DIFICIL) pix = 10;
			else pix = 8;

		} else if (this.tipus == TIPUS_LLAC) {
			pix = 8;
		} else if (
				this.tipus == TIPUS_LEVEL1
						|| this.tipus == TIPUS_LEVEL2
						|| this.tipus == TIPUS_LEVEL3
						|| this.tipus == TIPUS_LEVEL4
						|| this.tipus == TIPUS_LEVEL5
						|| this.tipus == TIPUS_LEVEL6
						|| this.tipus == TIPUS_LEVEL7
						|| this.tipus == TIPUS_SERRALADA
						|| this.tipus == TIPUS_DEPRESSIO) {
			// Bands, ranges and depressions run from 20 down to 8 by difficulty.
			if (this.dificultat == DIFICULTAT_MOLT_FACIL) pix = 20;
			else if (this.dificultat == DIFICULTAT_FACIL) pix = 15;
			else if (this.dificultat == DIFICULTAT_NORMAL) pix = 12;
			else if (this.dificultat == DIFICULTAT_DIFICIL) pix = 9;
			else pix = 8;

		} else if (
				this.tipus == TIPUS_GOLF
						|| this.tipus == TIPUS_CAP) {
			if (this.dificultat == DIFICULTAT_MOLT_FACIL) pix = 10;
			else if (this.dificultat == DIFICULTAT_FACIL) pix = 9;
			else if (this.dificultat == DIFICULTAT_NORMAL) pix = 8;
			else if (this.dificultat == DIFICULTAT_DIFICIL) pix = 8;
			else pix = 8;

		} else if (this.tipus == TIPUS_RIA || this.tipus == TIPUS_RIU) {
			if (this.dificultat == DIFICULTAT_MOLT_FACIL) pix = 15;
			else if (this.dificultat == DIFICULTAT_FACIL) pix = 13;
			else if (this.dificultat == DIFICULTAT_NORMAL) pix = 10;
			else if (this.dificultat == DIFICULTAT_DIFICIL) pix = 9;
			else pix = 8;

		} else if (this.tipus == TIPUS_PROVINCIA) {
			pix = 15;
		} else if (this.tipus == TIPUS_CIM) {
			pix = 8;
		}

		return pix;
	}

	/**
	 * Draws an upward triangle with its apex at yPos - amplada and its base at yPos + amplada, so
	 * amplada is half the height and half the base.
	 */
	public void drawTriangle(Canvas canvas, Mapa mapa, double xPos, double yPos, double amplada, boolean farcit, int color) {
		Paint paint = new Paint();

		if (farcit) {
			paint.setStyle(Paint.Style.FILL);
		} else {
			paint.setStyle(Paint.Style.STROKE);
		}
		paint.setColor(color);

		Path wallpath = new Path();
		wallpath.reset();
		wallpath.moveTo((float) xPos, (float) (yPos - amplada));
		wallpath.lineTo((float) (xPos + amplada), (float) (yPos + amplada));
		wallpath.lineTo((float) (xPos - amplada), (float) (yPos + amplada));
		wallpath.lineTo((float) (xPos), (float) (yPos - amplada));
		canvas.drawPath(wallpath, paint);
	}

	/**
	 * Square of half side amplada centred on the point; outlines get a fixed 2-pixel stroke.
	 */
	public void drawRectangle(Canvas canvas, Mapa mapa, double xPos, double yPos, double amplada, boolean farcit, int color) {
		Paint paint = new Paint();

		if (farcit) {
			paint.setStyle(Paint.Style.FILL);
			paint.setStrokeWidth(0);
		} else {
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(2);
		}
		paint.setColor(color);

		Path wallpath = new Path();
		wallpath.reset();
		wallpath.moveTo((float) (xPos - amplada), (float) (yPos - amplada));
		wallpath.lineTo((float) (xPos + amplada), (float) (yPos - amplada));
		wallpath.lineTo((float) (xPos + amplada), (float) (yPos + amplada));
		wallpath.lineTo((float) (xPos - amplada), (float) (yPos + amplada));
		wallpath.lineTo((float) (xPos - amplada), (float) (yPos - amplada));
		canvas.drawPath(wallpath, paint);
	}

	/**
	 * Circle of radius amplada, with the same fill and stroke choice as drawRectangle.
	 */
	public void drawCercle(Canvas canvas, Mapa mapa, double xPos, double yPos, double amplada, boolean farcit, int color) {
		Paint paint = new Paint();

		if (farcit) {
			paint.setStyle(Paint.Style.FILL);
			paint.setStrokeWidth(0);
		} else {
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(2);
		}
		paint.setColor(color);

		canvas.drawCircle((float) xPos, (float) yPos, (float) amplada, paint);
	}

	/**
	 * Downward triangle with its base on top at yPos - amplada and its apex below at yPos +
	 * amplada.
	 */
	public void drawTriangleInvertit(Canvas canvas, Mapa mapa, double xPos, double yPos, double amplada, boolean farcit, int color) {
		Paint paint = new Paint();

		if (farcit) {
			paint.setStyle(Paint.Style.FILL);
		} else {
			paint.setStyle(Paint.Style.STROKE);
		}
		paint.setColor(color);

		Path wallpath = new Path();
		wallpath.reset();
		wallpath.moveTo((float) (xPos - amplada), (float) (yPos - amplada));
		wallpath.lineTo((float) (xPos + amplada), (float) (yPos - amplada));
		wallpath.lineTo((float) (xPos), (float) (yPos + amplada));
		wallpath.lineTo((float) (xPos - amplada), (float) (yPos - amplada));
		canvas.drawPath(wallpath, paint);
	}

	/**
	 * Draws an outlined feature as a filled path, then a focus overlay, then an outline, and in
	 * edit mode the vertex handles and a centre dot. A feature without lines but with exactly one
	 * point is drawn as a marker instead.
	 */
	public void drawTerritori(Canvas canvas, Mapa mapa, int gameMode, boolean edit, int transparentMode, boolean enFoco, boolean showSerralades, int tipusMapa) {
		boolean amagar = false, perfilInvisible = false;
		// Water bodies, island regions and straits get no outline outside edit mode.
		if ((
				this.tipus == TIPUS_COMUNITAT_INSULAR
						|| this.tipus == TIPUS_PROVINCIA_INSULAR
						|| this.tipus == TIPUS_ESTRET
						|| this.tipus == TIPUS_MAR
						|| this.tipus == TIPUS_OCEA
						|| this.tipus == TIPUS_RIA
						|| this.tipus == TIPUS_GOLF)
				&& !edit) {
			perfilInvisible = true;
		}
		if ((this.tipus == TIPUS_LEVEL2
				|| this.tipus == TIPUS_LEVEL3
				|| this.tipus == TIPUS_LEVEL4
				|| this.tipus == TIPUS_LEVEL5
				|| this.tipus == TIPUS_LEVEL6
				|| this.tipus == TIPUS_LEVEL7) && !edit) {
			perfilInvisible = true;
		}
		if ((this.tipus == TIPUS_SERRALADA || this.tipus == TIPUS_DEPRESSIO || this.tipus == TIPUS_CAP) && !edit) {
			perfilInvisible = true;
		}
		// Ranges, depressions and capes are hidden in play unless focused, and in edit mode unless
		// showSerralades is on.
		if (this.tipus == TIPUS_SERRALADA || this.tipus == TIPUS_DEPRESSIO || this.tipus == TIPUS_CAP) {
			if (!edit && !enFoco) amagar = true;
			else if (edit && !showSerralades) amagar = true;
		}
		// The -1 check skips the table for a feature whose type is unset, so such a feature is
		// never hidden by it.
		if (this.tipus != -1 && !VISIBILITAT_PER_TIPUS[tipusMapa][this.tipus]) amagar = true;

		if (this.inScreen && !amagar) {
			Line liniesPath[] = this.area.getLines();
			if (liniesPath != null) {
				Path wallpath = new Path();
				wallpath.reset();
				// Uses the start point of each line and then closes back to the first, so the path
				// visits every vertex once.
				Point pointInicial = mapa.bitmapToScreen(liniesPath[0].getX1(), liniesPath[0].getY1());
				wallpath.moveTo((int) pointInicial.getX(), (int) pointInicial.getY());
				for (int i = 1; i < liniesPath.length; i++) {
					Point point = mapa.bitmapToScreen(liniesPath[i].getX1(), liniesPath[i].getY1());
					wallpath.lineTo((int) point.getX(), (int) point.getY());
				}
				wallpath.lineTo((int) pointInicial.getX(), (int) pointInicial.getY());
				int color = Territori.COLOR_LEVEL1;
				if (this.tipus == Territori.TIPUS_LLAC
						|| this.tipus == Territori.TIPUS_RIU
						|| this.tipus == Territori.TIPUS_ESTRET
						|| this.tipus == Territori.TIPUS_MAR
						|| this.tipus == Territori.TIPUS_OCEA
						|| this.tipus == Territori.TIPUS_RIA
						|| this.tipus == Territori.TIPUS_GOLF) {
					color = Territori.COLOR_MAR;
				} else if (this.tipus == Territori.TIPUS_CIM) {
					color = Territori.COLOR_CIM;
				} else if (this.tipus == Territori.TIPUS_CAPITAL || this.tipus == Territori.TIPUS_POBLACIO) {
					color = Territori.COLOR_POBLACIO;
				} else if (this.tipus == Territori.TIPUS_LEVEL1) {
					color = Territori.COLOR_LEVEL1;
				} else if (this.tipus == Territori.TIPUS_LEVEL2) {
					color = Territori.COLOR_LEVEL2;
				} else if (this.tipus == Territori.TIPUS_LEVEL3) {
					color = Territori.COLOR_LEVEL3;
				} else if (this.tipus == Territori.TIPUS_LEVEL4) {
					color = Territori.COLOR_LEVEL4;
				} else if (this.tipus == Territori.TIPUS_LEVEL5) {
					color = Territori.COLOR_LEVEL5;
				} else if (this.tipus == Territori.TIPUS_LEVEL6) {
					color = Territori.COLOR_LEVEL6;
				} else if (this.tipus == Territori.TIPUS_LEVEL7) {
					color = Territori.COLOR_LEVEL7;
				} else if (this.tipus == Territori.TIPUS_ILLA) {
					color = Territori.COLOR_LEVEL1;
				} else if (this.tipus == Territori.TIPUS_MARC) {
					color = Territori.COLOR_MARC;
				} else if (
						(this.tipus == Territori.TIPUS_PAIS
								|| this.tipus == Territori.TIPUS_COMUNITAT_AUTONOMA
								|| this.tipus == Territori.TIPUS_PROVINCIA
								|| this.tipus == Territori.TIPUS_COMUNITAT_INSULAR
								|| this.tipus == Territori.TIPUS_PROVINCIA_INSULAR)
								&& this.color >= 0
								&& this.color < Territori.COLORS.length
						) {
					// Palette colours show only in game mode 0 or while editing; other modes paint
					// regions gray.
					if (gameMode == 0 || edit) {
						color = Territori.COLORS[this.color];
					} else {
						color = Territori.COLOR_GRAY;
					}
				}

				// Editing overrides the fill to flag incomplete data: red when a type that needs a
				// code has neither code nor country code, otherwise black when the feature is
				// askable but has no name.
				if (edit) {
					if (StringUtils.isEmpty(this.code) && StringUtils.isEmpty(this.countryCode) && this.requieredCode()) {
						color = Color.RED;
					} else if (this.dificultat != Territori.DIFICULTAT_NO_PREGUNTABLE && StringUtils.isEmpty(this.nom)) {
						color = Color.BLACK;
					}
				}

				// Base stroke is 1, or 2 once zoomWidth drops below 200, and is later multiplied
				// by mapa.densitat. A focused river in play is drawn 4 times wider and a very easy
				// river twice as wide.
				int strokeWidth = 1;
				if (mapa.zoomWidth < 200) strokeWidth = 2;
				if (this.tipus == Territori.TIPUS_RIU) {
					if (enFoco && !edit) {
						strokeWidth *= 4;
					} else if (this.dificultat == DIFICULTAT_MOLT_FACIL) {
						strokeWidth *= 2;
					}
				}

				Paint paint = new Paint();
				paint.setStyle(Paint.Style.FILL);
				paint.setDither(true);
				paint.setAntiAlias(true);
				paint.setColor(color);
				paint.setAlpha(255);
				// Edit mode fades the fill by transparentMode: 0 gives alpha 34, 1 gives 119 and
				// any other value 204.
				if (edit) {
					if (transparentMode == 0) {
						paint.setAlpha(34);
					} else if (transparentMode == 1) {
						paint.setAlpha(119);
					} else {
						paint.setAlpha(204);
					}
				}
				paint.setStrokeWidth(strokeWidth * mapa.densitat);
				canvas.drawPath(wallpath, paint);

				// Paints the focus colour over the fill with the owner's alpha, so owner must be
				// non-null here.
				if (enFoco) {
					if (this.tipus == Territori.TIPUS_LLAC
									|| this.tipus == Territori.TIPUS_ESTRET
									|| this.tipus == Territori.TIPUS_MAR
									|| this.tipus == Territori.TIPUS_OCEA
									|| this.tipus == Territori.TIPUS_GOLF
									|| this.tipus == Territori.TIPUS_RIU
									|| this.tipus == Territori.TIPUS_RIA
						) {
						color = Territori.COLOR_MAR_FOCUSED;
					} else if (this.tipus == Territori.TIPUS_DEPRESSIO) {
						color = Territori.COLOR_DEPRESSIO_FOCUSED;
					} else {
						color = Territori.COLOR_TERRA_FOCUSED;
					}
					Paint paintOnOver = new Paint();
					paintOnOver.setStyle(Paint.Style.FILL);
					paintOnOver.setDither(true);
					paintOnOver.setAntiAlias(true);
					paintOnOver.setColor(color);
					paintOnOver.setAlpha(this.owner.getAlfa());
					canvas.drawPath(wallpath, paintOnOver);
				}

				if (!perfilInvisible) {
					color = Territori.COLOR_COSTA;
					if (this.tipus == Territori.TIPUS_LEVEL2) {
						color = Territori.COLOR_PERFIL_LEVEL;
					} else if (this.tipus == Territori.TIPUS_LEVEL3) {
						color = Territori.COLOR_PERFIL_LEVEL;
					} else if (this.tipus == Territori.TIPUS_LEVEL4) {
						color = Territori.COLOR_PERFIL_LEVEL;
					} else if (this.tipus == Territori.TIPUS_LEVEL5) {
						color = Territori.COLOR_PERFIL_LEVEL;
					} else if (this.tipus == Territori.TIPUS_LEVEL6) {
						color = Territori.COLOR_PERFIL_LEVEL;
					} else if (this.tipus == Territori.TIPUS_LEVEL7) {
						color = Territori.COLOR_PERFIL_LEVEL;
					} else if (this.tipus == Territori.TIPUS_ILLA) {
						color = Territori.COLOR_COSTA;
					} else if (this.tipus == Territori.TIPUS_MARC) {
						color = Territori.COLOR_PERFIL_MARC;
					} else if (this.tipus == Territori.TIPUS_LLAC || this.tipus == Territori.TIPUS_RIU) {
						color = Territori.COLOR_PERFIL_RIU;
					}
					if (edit) color = Territori.COLOR_COSTA;
					if (edit && enFoco) color = Territori.COLOR_PERFIL_FOCUSED;
					// Reuses the fill paint, so the outline keeps its alpha and scaled stroke
					// width, and only colour and style change.
					paint.setColor(color);
					paint.setStyle(Paint.Style.STROKE);
					canvas.drawPath(wallpath, paint);

					// Punts de color
					if (edit && enFoco) {
						// Draws a square handle reaching owner.getPixels(5) on each side of every
						// vertex, white except for the focused one in magenta.
						Paint paintPuntFocus = new Paint();
						for (int i = 0; i < liniesPath.length; i++) {
							Point point = mapa.bitmapToScreen(liniesPath[i].getX1(), liniesPath[i].getY1());
							if (enFoco) {
								int pix5 = this.owner.getPixels(5);
								Rect r = new Rect(
										(int) (point.getX() - pix5),
										(int) (point.getY() - pix5),
										(int) (point.getX() + pix5),
										(int) (point.getY() + pix5)
								);
								paintPuntFocus.setColor(Color.WHITE);
								if (i == this.focusedPointIndex) paintPuntFocus.setColor(Color.MAGENTA);
								canvas.drawRect(r, paintPuntFocus);
							}
						}
					}
				}

				if (edit && enFoco) {
					Paint paintCenter = new Paint();
					paintCenter.setStyle(Paint.Style.FILL);
					paintCenter.setDither(true);
					paintCenter.setAntiAlias(true);
					paintCenter.setColor(Color.rgb(191, 0, 0));
					// Marks the label centre with an 8-pixel red dot.
					Point centre = mapa.bitmapToScreen(this.getTerritoriCenter());
					canvas.drawCircle((float) centre.getX(), (float) centre.getY(), 8, paintCenter);
				}
			} else {
				// Without lines, a single-point feature becomes a marker whose diameter is
				// textSize scaled to the screen. Colour priority is magenta for focus, then red
				// for edit warnings, then the type colour, otherwise black.
				Point points[] = this.area.getPoints();
				if (points != null && points.length == 1) {
					int color = Color.BLACK;

					double radi = mapa.bitmapToScreen(this.textSize()) / 2d;
					if (enFoco) {
						color = Color.MAGENTA;
					} else if (edit && this.dificultat == DIFICULTAT_NO_PREGUNTABLE) {
						color = Color.RED;
					} else if (this.tipus == Territori.TIPUS_CAPITAL || this.tipus == Territori.TIPUS_POBLACIO) {
						if (edit && (this.poblacio <= 0 || this.dificultat == DIFICULTAT_NO_PREGUNTABLE)) {
							color = Color.RED;
						} else {
							color = Territori.COLOR_POBLACIO;
						}
					} else if (this.tipus == Territori.TIPUS_CIM) {
						color = Territori.COLOR_CIM;
					}
					Paint paint = new Paint();
					paint.setColor(color);

					Point punt = mapa.bitmapToScreen(points[0].getX(), points[0].getY());

					// Peaks get a triangle, capitals a white disc 2 pixels wider under the dot,
					// and every other type a plain dot.
					if (this.tipus == Territori.TIPUS_CIM) {
						this.drawTriangle(canvas, mapa, punt.getX(), punt.getY(), radi, true, color);
					} else if (this.tipus == Territori.TIPUS_CAPITAL) {
						this.drawCercle(canvas, mapa, punt.getX(), punt.getY(), (int) radi + 2, true, Color.WHITE);
						this.drawCercle(canvas, mapa, punt.getX(), punt.getY(), (int) radi, true, color);
					} else {
						this.drawCercle(canvas, mapa, punt.getX(), punt.getY(), radi, true, color);
					}
				}
			}
		}
	}

	/**
	 * Draws the label at the centre from getTerritoriCenter. An empty nomTerritori falls back to
	 * code, and nothing is drawn off-screen or for types the map hides.
	 */
	public void drawNomTerritori(Canvas canvas, Mapa mapa, String nomTerritori, boolean enFoco, int tipusMapa, boolean showExtraInfo) {
		String nom = null, nom2 = null;
		nom = nomTerritori;
		if (nom == null || nom.length() == 0) nom = this.code;
		if (nom != null
				&& nom.length() > 0
				&& this.inScreen
				&& VISIBILITAT_PER_TIPUS[tipusMapa][this.tipus]
				) {

			// Names of regions, seas, oceans, countries and provinces are upper-cased; rivers,
			// ranges and bands 3 to 7 only when very easy. Peaks get a second line holding the
			// poblacio value.
			if (this.tipus == Territori.TIPUS_COMUNITAT_AUTONOMA
					|| this.tipus == Territori.TIPUS_COMUNITAT_INSULAR
					|| this.tipus == Territori.TIPUS_MAR
					|| this.tipus == Territori.TIPUS_OCEA
					|| this.tipus == Territori.TIPUS_PAIS
					|| this.tipus == Territori.TIPUS_PROVINCIA) {
				nom = StringUtils.toUpperCase(nom);
			} else if (this.tipus == Territori.TIPUS_RIU && this.dificultat == Territori.DIFICULTAT_MOLT_FACIL) {
				nom = StringUtils.toUpperCase(nom);
			} else if ((this.tipus == Territori.TIPUS_SERRALADA
					|| this.tipus == Territori.TIPUS_LEVEL3
					|| this.tipus == Territori.TIPUS_LEVEL4
					|| this.tipus == Territori.TIPUS_LEVEL5
					|| this.tipus == Territori.TIPUS_LEVEL6
					|| this.tipus == Territori.TIPUS_LEVEL7)
					&& this.dificultat == Territori.DIFICULTAT_MOLT_FACIL
					) {
				nom = StringUtils.toUpperCase(nom);
			} else if (this.tipus == Territori.TIPUS_CIM) {
				nom2 = NumberToString.toString(this.poblacio);
			}

			// Size in screen pixels; the light paint set up here serves the outline pass first.
			int pix = (int) mapa.bitmapToScreen(this.textSize());
			Paint textPaint = new Paint();
			textPaint.setColor(Color.argb(238, 238, 238, 238));

			textPaint.setStyle(Paint.Style.STROKE);
			textPaint.setAntiAlias(true);
			textPaint.setStrokeWidth(2 * mapa.densitat);
			textPaint.setTextSize(pix);
			// setLetterSpacing exists only from API 21, so older devices draw these labels without
			// extra spacing.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				if (this.tipus == Territori.TIPUS_COMUNITAT_AUTONOMA
						|| this.tipus == Territori.TIPUS_COMUNITAT_INSULAR
						|| this.tipus == Territori.TIPUS_OCEA
						|| this.tipus == Territori.TIPUS_PAIS) {
					textPaint.setLetterSpacing(0.1f);
				}
			}
			int width = (int) textPaint.measureText(nom);

			// Labels under 15 screen pixels are skipped. Unaskable ones are also skipped unless
			// focused or a country, province or capital.
			if (pix >= 15
					&& (
					this.dificultat != Territori.DIFICULTAT_NO_PREGUNTABLE
							|| enFoco
							|| this.tipus == Territori.TIPUS_PAIS
							|| this.tipus == Territori.TIPUS_PROVINCIA
							|| this.tipus == Territori.TIPUS_CAPITAL
			)
					) {
				Point centre = mapa.bitmapToScreen(this.getTerritoriCenter());
				// By default the text is centred on the point, and point features shift it by
				// align. For example, width 60 and pix 20 give offsets (20, 6) for LEFT, (-80, 6)
				// for RIGHT, (-30, -16) for TOP and (-30, 30) for BOTTOM.
				int desplX = -(width / 2), desplY = -(pix / 2), centX = -(width / 2), centY = -(pix / 2);
				if (this.tipus == Territori.TIPUS_POBLACIO || this.tipus == Territori.TIPUS_CIM || this.tipus == Territori.TIPUS_CAPITAL) {
					if (this.align == Territori.ALIGN_LEFT) {
						desplX = pix;
						desplY = pix / 3;
						centY = pix / 3 + pix;
					} else if (this.align == Territori.ALIGN_RIGHT) {
						desplX = -pix - width;
						desplY = pix / 3;
					} else if (this.align == Territori.ALIGN_TOP) {
						desplX = -(width / 2);
						desplY = -(pix / 2) - pix / 3;
					} else if (this.align == Territori.ALIGN_BOTTOM) {
						desplX = -(width / 2);
						desplY = pix + (pix / 2);
					}
				}

				// Outline behind the text for large labels
				if (pix > 40) {
					// Offset one pixel left and one pixel down from the main text.
					canvas.drawText(nom, (int) centre.getX() + desplX - 1, (int) centre.getY() + desplY + 1, textPaint);
					if (nom2 != null)
						canvas.drawText(nom2, (int) centre.getX() + desplX - 1, (int) centre.getY() + desplY + pix + 1, textPaint);
				}
				// Label colour by type: water uses the coast colour, peaks and depressions their
				// own colours, towns black, and every other type dark gray.
				int color = Color.DKGRAY;
				if (this.tipus == Territori.TIPUS_LLAC
						|| this.tipus == Territori.TIPUS_ESTRET
						|| this.tipus == Territori.TIPUS_MAR
						|| this.tipus == Territori.TIPUS_OCEA
						|| this.tipus == Territori.TIPUS_GOLF
						|| this.tipus == Territori.TIPUS_RIA
						|| this.tipus == Territori.TIPUS_RIU) {
					color = Territori.COLOR_COSTA;
				} else if (this.tipus == Territori.TIPUS_CIM) {
					color = Territori.COLOR_CIM;
				} else if (this.tipus == Territori.TIPUS_DEPRESSIO) {
					color = Territori.COLOR_DEPRESSIO;
				} else if (this.tipus == Territori.TIPUS_CAPITAL || this.tipus == Territori.TIPUS_POBLACIO) {
					color = Color.BLACK;
					// Towns with no population, or drawn under their code, are labelled red.
					if (this.poblacio <= 0 || StringUtils.isEmpty(nomTerritori)) color = Color.RED;
				}
				textPaint.setColor(color);
				textPaint.setStrokeWidth(1 * mapa.densitat);
				textPaint.setStyle(Paint.Style.FILL);
				canvas.drawText(nom, (int) centre.getX() + desplX, (int) centre.getY() + desplY, textPaint);
				if (nom2 != null)
					canvas.drawText(nom2, (int) centre.getX() + desplX, (int) centre.getY() + desplY + pix, textPaint);
			}
		}
	}

	/**
	 * Returns the explicit centre when centerX is set, otherwise the box midpoint; only centerX is
	 * tested against the -1 sentinel.
	 */
	public Point getTerritoriCenter() {
		Point res = null;
		if (this.centerX == -1) {
			double width = this.bottomRight.getX() - this.topLeft.getX();
			double height = this.bottomRight.getY() - this.topLeft.getY();
			res = new Point(this.topLeft.getX() + width / 2, this.topLeft.getY() + height / 2);
		} else {
			res = new Point(this.centerX, this.centerY);
		}
		return res;
	}

	/**
	 * Always the box midpoint, ignoring any explicit centre.
	 */
	public Point getTerritoriAreaCenter() {
		double width = this.bottomRight.getX() - this.topLeft.getX();
		double height = this.bottomRight.getY() - this.topLeft.getY();
		return new Point(this.topLeft.getX() + width / 2, this.topLeft.getY() + height / 2);
	}

	/**
	 * Box width truncated to int.
	 */
	public int getTerritoriWidth() {
		return (int) (this.bottomRight.getX() - this.topLeft.getX());
	}

	/**
	 * Resets fields to sentinels, with dificultat set to -1 rather than DIFICULTAT_NO_PREGUNTABLE,
	 * and releases the polygon through Polygon.dispose. area must be non-null, so a call after
	 * clear or a second call throws.
	 */
	public void dispose() {
		this.nom = null;
		this.pais = null;
		this.capital = null;
		this.ciutats = null;
		this.code = null;
		this.countryCode = null;
		this.continent = -1;
		this.tipus = -1;
		this.dificultat = -1;
		this.pointsStr = null;
		this.topLeft = null;
		this.bottomRight = null;
		this.area.dispose();
		this.area = null;
		this.focusedPoint = null;
	}
}
