/*
 * Models one quiz question with up to four answers, each tied to a Territori, together with the
 * index of the correct one. Callers fill it with setPregunta and setResposta, then check each
 * guess with isCorrecte, which counts attempts. getScore turns the attempt count and the game mode
 * into points from the SCORE table. The tipus field records which kind of question it is, using
 * the NOM_ constants.
 */
package com.selnolor.spainquiz.classes;

public class Pregunta {
	public static final int NOM_TERRITORI = 0;
	public static final int NOM_CIUTAT = 1;
	public static final int NOM_CAPITAL = 2;
	public static final int NOM_BANDERA = 3;
	// Punts per mode de joc (fila) i per intent (columna)
	public static final int[][] SCORE = { 	{0, 0, 0, 0, 0},
											{1, 0, 0, -1, 0},
											{5, 2, -2, -5, -1},
											{5, 2, -2, -5, -1}};
	
	private Territori territori = null;
	/**
	 * Parallel to respostes: the same index holds an answer's text and its territory.
	 */
	private Territori[] territoris = null;
	
	private String pregunta = null;
	private String[] respostes = null;
	
	/**
	 * -1 until some setResposta call marks an answer correct.
	 */
	private int correcte = -1;
	private int tipus = 0;
	
	private int intents = 0;
	
	public Pregunta() {
		respostes = new String[4];
		territoris = new Territori[4];
		intents = 0;
	}

	
	public void setTipusPregunta(int tipus) {
		this.tipus = tipus;
	}
	
	public void setPregunta(Territori territori, String pregunta) {
		this.pregunta = pregunta;
		this.territori = territori;
	}

	
	public void setResposta(Territori territori, String resposta, int numResposta, boolean correcta) {
		// Indices outside 0..3 are ignored silently; if several answers are marked correct, the
		// last one marked wins.
		if (numResposta < 0 || numResposta >= respostes.length) return;
		
		respostes[numResposta] = resposta;
		territoris[numResposta] = territori;
		
		if (correcta) correcte = numResposta;
	}

	

	public Territori getTerritori() {
		return territori;
	}
	
	public String getPregunta() {
		return pregunta;
	}
	
	public String[] getRespostes() {
		return respostes;
	}
	
	public String getResposta(int numResposta) {
		return respostes[numResposta];
	}
	
	public Territori getTerritoriResposta(int numResposta) {
		return territoris[numResposta];
	}
	
	
	/**
	 * Every call counts as an attempt, whether or not it is right, so it must run once per guess
	 * before isPrimerIntent or getScore.
	 */
	public boolean isCorrecte(int numResposta) {
		intents++;
		if (numResposta == correcte) return true;
		else return false;
	}
	
	public boolean isPrimerIntent() {
		return (intents == 1);
	}
	
	public boolean isTipusNomCiutat() {
		return (tipus == NOM_CIUTAT);
	}
	
	public boolean isTipusNomCapital() {
		return (tipus == NOM_CAPITAL);
	}
	
	public boolean isTipusNomTerritori() {
		return (tipus == NOM_TERRITORI);
	}
	
	public boolean isTipusBandera() {
		return (tipus == NOM_BANDERA);
	}
	
	public int getScore(int tipusJoc) {
		// The column is attempts minus one, so game mode 2 on the second attempt scores
		// SCORE[2][1] = 2. From a fifth attempt on, column 3 is used, e.g. -5 in mode 2. It needs
		// at least one isCorrecte call first, or the index becomes -1.
		return (intents-1 >= 4)? SCORE[tipusJoc][3] : SCORE[tipusJoc][intents-1];
	}
	
}
