package com.cydarix.angels_sk.entity;

import java.util.Vector;

public class Hospital {

	private String id = "";
	private String name = "";
	private Vector<Department> departments = new Vector<Department>();

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * Returns the internal vector itself, so callers' changes alter this hospital's departments.
	 */
	public Vector<Department> getDepartments() {
		return departments;
	}

	public void addDepartment(Department d) {
		departments.add(d);
	}
}
