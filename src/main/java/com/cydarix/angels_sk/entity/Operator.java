package com.cydarix.angels_sk.entity;

/**
 * The signed-in operator. The ID is the operator's badge text and names the offline cache files.
 */
public class Operator {

	private String ID = "";
	private String first_name = "";
	private String last_name = "";

	public String getID() {
		return ID;
	}

	public void setID(String ID) {
		this.ID = ID;
	}

	public String getFirst_name() {
		return first_name;
	}

	public void setFirst_name(String first_name) {
		this.first_name = first_name;
	}

	public String getLast_name() {
		return last_name;
	}

	public void setLast_name(String last_name) {
		this.last_name = last_name;
	}
}
