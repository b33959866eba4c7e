/*
 * Stand-in for a row of the records library (the game's records server is not rebuilt here).
 */
package com.qcervol.myrecord.jdk;

public class Record {

	final String idUser;
	String nom;
	long punts;

	Record(String idUser, String nom, long punts) {
		this.idUser = idUser;
		this.nom = nom;
		this.punts = punts;
	}

	public String getNom() {
		return nom;
	}

	public long getPunts() {
		return punts;
	}
}
