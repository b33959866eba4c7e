/*
 * Lists the territory kinds as integer constants from 0 to 6 and stores a category name. getNom
 * and setNom turn null into a non-null value through StringUtils.notNull, while the constructor
 * stores the given name as it is.
 */
package com.selnolor.spainquiz.classes;

import cat.lib.utils.StringUtils;

public class TipusTerritoris {
	
	public static final int TIPUS_PAIS = 0;
	public static final int TIPUS_CIUTAT = 1;
	public static final int TIPUS_RIU = 2;
	public static final int TIPUS_MAR = 3;
	public static final int TIPUS_LLAC = 4;
	public static final int TIPUS_ILLA = 5;
	public static final int TIPUS_OCEA = 6;
	
	private String nom = null;
	
	
	public TipusTerritoris() {}
	
	public TipusTerritoris(String nom) {
		
		this.nom = nom;
	}
	
	
	
	@Override public String toString() {
		return "TIPUS_TERRITORI_" + nom;
	} 
	
	public void clear() {
		nom = null;
	}
	
	public String getNom() {
		return StringUtils.notNull(nom);
	}
	
	public void setNom(String nom) {
		this.nom = StringUtils.notNull(nom); 
	}
}
