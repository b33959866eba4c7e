/*
 * Groups territories under a named category. The list is created in both constructors and is never
 * null, and addTerritori keeps it free of duplicates. getTerritoris returns the live Vector, so
 * changes made through it affect this object.
 */
package com.selnolor.spainquiz.classes;

import cat.lib.utils.StringUtils;

import java.util.Vector;

public class TipusTerritori {
	
	private String nom = null;
	private Vector<Territori> territoris = null;
	
	
	
	public TipusTerritori() {
		territoris = new Vector<Territori>();
	}
	
	public TipusTerritori(String nom) {
		
		this.nom = nom;
		territoris = new Vector<Territori>();
	}
	
	
	
	@Override public String toString() {
		// Uses the same prefix as TipusTerritoris.toString.
		return "TIPUS_TERRITORI_" + nom;
	} 
	
	/**
	 * Only the name is reset; the territories stay in the list.
	 */
	public void clear() {
		nom = null;
	}
	
	public String getNom() {
		return StringUtils.notNull(nom);
	}
	
	public Vector<Territori> getTerritoris() {
		return territoris;
	}
	
	
	
	public void setNom(String nom) {
		this.nom = StringUtils.notNull(nom); 
	}
	
	public void addTerritori(Territori territori) {
		// contains uses equals, so whether two Territori objects count as duplicates depends on
		// how Territori defines equality.
		if (!territoris.contains(territori)) territoris.add(territori);
	}
}
