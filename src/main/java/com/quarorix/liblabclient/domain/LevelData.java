/*
 * Holds one level entry: a UAP value, a status text, a tips text and a level id. Each is nullable
 * and can be set through the public fields or the setters; DeviceLevelData keeps a list of these.
 */
package com.quarorix.liblabclient.domain;

import java.io.Serializable;

/**
 * 
 * Tips : contient liste des tips.
 * 
 */
public class LevelData implements Serializable {
	private static final long serialVersionUID = 1L;
	public Double UAP;
	public String statut;
	public String tips;
	public Integer niveaux_id;
	public Double getUAP() {
		return UAP;
	}
	public void setUAP(Double uAP) {
		UAP = uAP;
	}
	public String getStatut() {
		return statut;
	}
	public void setStatut(String statut) {
		this.statut = statut;
	}
	public String getTips() {
		return tips;
	}
	public void setTips(String tips) {
		this.tips = tips;
	}
	public Integer getNiveaux_id() {
		return niveaux_id;
	}
	public void setNiveaux_id(Integer niveaux_id) {
		this.niveaux_id = niveaux_id;
	}

}
