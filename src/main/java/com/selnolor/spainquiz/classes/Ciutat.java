/*
 * Holds one city on the map: its name, country, code, country code, bitmap position and kind, plus
 * the GameView that owns it. Getters return StringUtils.notNull of the stored value, and setters
 * store the same, so callers do not need to check the text fields for null. clone copies every
 * field into a new instance with the same owner. clear and dispose blank the text fields before
 * reuse or release, and dispose also resets the kind.
 */
package com.selnolor.spainquiz.classes;

import android.graphics.Canvas;

import cat.lib.geometry.Point;
import cat.lib.utils.StringUtils;

import com.selnolor.spainquiz.GameView;
import com.google.gson.annotations.Expose;

public class Ciutat {
	private GameView owner = null;
	
	private String nom = null;
	private String pais = null;
	@Expose private String code = null;
	@Expose private String countryCode = null; 
	
	/**
	 * Position in bitmap coordinates, the space that Mapa.bitmapToScreen converts from; -1 means
	 * no position has been set.
	 */
	@Expose private int posX = -1; 
	@Expose private int posY = -1; 
	/**
	 * Takes TIPUS_CAPITAL or TIPUS_CIUTAT; -1 means the kind is unset.
	 */
	@Expose private int tipus = -1; 
	
	public static final int TIPUS_CAPITAL = 0;
	public static final int TIPUS_CIUTAT = 1;
	
	
	public Ciutat() {}
	
	public Ciutat(GameView owner) {
		this.owner = owner;
	}
	
	@Override public String toString() {
		return nom;
	}
	
	/**
	 * Copies field by field, so the copy and the original keep sharing the same owner and the same
	 * immutable strings.
	 */
	@Override public Ciutat clone() {
		Ciutat cloneCiutat = new Ciutat(owner);
		
		cloneCiutat.nom = nom;
		cloneCiutat.pais = pais;
		cloneCiutat.code = code;
		cloneCiutat.countryCode = countryCode;
		cloneCiutat.posX = posX;
		cloneCiutat.posY = posY;
		cloneCiutat.tipus = tipus;
		
		return cloneCiutat;
		
	}

	/**
	 * Leaves the position and kind untouched, unlike dispose, which also resets tipus.
	 */
	public void clear() {
		nom = null;
		pais = null;
		code = null;
		countryCode = null;
	}
	
	
	public String getCode() {
		return StringUtils.notNull(code);
	}
	
	public String getCountryCode() {
		return StringUtils.notNull(countryCode);
	}
	
	public String getNom() {
		return StringUtils.notNull(nom);
	}
	
	public String getPais() {
		return StringUtils.notNull(pais);
	}
	
	public int getTipus() {
		return tipus;
	}
	
	/**
	 * An empty name falls back to the country alone; otherwise the country goes in brackets, e.g.
	 * nom "Girona" and pais "Catalunya" give "Girona (Catalunya)", while an empty pais gives
	 * "Girona".
	 */
	public String getNomComplet() {
		String nomComplet = nom;
		
		if (StringUtils.isEmpty(nomComplet)) {
			nomComplet = pais;
		}
		else if (StringUtils.isNotEmpty(pais)) {
			nomComplet += " (" + pais + ")";
		}
		return nomComplet;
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

	public void setTipus(int tipus) {
		this.tipus = tipus; 
	}

	public void setPos(int posX, int posY) {
		this.posX = posX;
		this.posY = posY;
	}
	
	public void calcInScreen(Mapa mapa) {
	}

	/**
	 * Casting to int truncates toward zero, so a centre at (10.9, 4.2) is stored as (10, 4).
	 */
	public void setCenter(Point center) {
		posX = (int) center.getX();
		posY = (int) center.getY();
	}
	
	
	public void drawCiutat(Canvas canvas, Mapa mapa, int gameMode, boolean editMode, boolean focused) {
		
	}
	
	public void drawNomCiutat(Canvas canvas, Mapa mapa, String text, boolean selected) {
	
	}

	public void dispose() {
		nom = null;
		pais = null;
		code = null;
		countryCode = null;
		tipus = -1;
	}
}
