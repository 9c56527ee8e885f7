package com.cydarix.angels_sk.entity;

/**
 * A category of risks; DataAccessController.initializeRiskCategories builds the fixed list.
 */
public class RiskCategory {

	private String id = "";
	private String name = "";
	private String icon_path = "";

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setIcon_path(String icon_path) {
		this.icon_path = icon_path;
	}
}
