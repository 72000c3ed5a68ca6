/*
 * Carries one device's level result: a UAP value, a name, a tips text, an integer total and a list
 * of LevelData entries.
 */
package com.quarorix.liblabclient.domain;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 *  Device : reponse data.
 */

public class DeviceLevelData implements Serializable {
	private static final long serialVersionUID = 1L;

	public Double UAP;
	public String name;
	public String tips;
	public Integer totalUAP;
	/**
	 * Starts as an empty list, so it reads as non-null until a caller replaces it.
	 */
	public List<LevelData> alltips = new ArrayList<LevelData>();
	public Double getUAP() {
		return UAP;
	}
	public void setUAP(Double uAP) {
		UAP = uAP;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getTips() {
		return tips;
	}
	public void setTips(String tips) {
		this.tips = tips;
	}
	public Integer getTotalUAP() {
		return totalUAP;
	}
	public void setTotalUAP(Integer totalUAP) {
		this.totalUAP = totalUAP;
	}

	public List<LevelData> getAlltips() {
		return alltips;
	}
	public void setAlltips(List<LevelData> alltips) {
		this.alltips = alltips;
	}
	
}
