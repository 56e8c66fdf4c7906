package com.welnotro.navigator.model;

/**
 * One row of the settings list. The type picks the row style ("thead", "head" or a plain row),
 * showVer picks the version panel over the toggle panel, and auxi is the toggle's label.
 */
public class SettingModel {

	private String name;
	private String type;
	private boolean showVer;
	private String auxi;

	/**
	 * All four are fixed at construction; only getters read them.
	 */
	public SettingModel(String name, String type, boolean showVer, String auxi) {
		this.name = name;
		this.type = type;
		this.showVer = showVer;
		this.auxi = auxi;
	}

	public String getName() {
		return name;
	}

	public String getType() {
		return type;
	}

	public boolean getShowVer() {
		return showVer;
	}

	public String getAuxi() {
		return auxi;
	}

}
