package com.cydarix.angels_sk.entity;

import java.util.Vector;

public class Department {

	private String ID = "";
	private String name = "";
	private String description = "";
	private DepartmentMap map = new DepartmentMap();
	private Vector<Training> trainings = new Vector<Training>();

	public String getID() {
		return ID;
	}

	public void setID(String ID) {
		this.ID = ID;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public DepartmentMap getMap() {
		return map;
	}

	public void setMap(DepartmentMap map) {
		this.map = map;
	}

	/**
	 * Returns the internal vector itself, so callers' changes alter this department's trainings.
	 */
	public Vector<Training> getTrainings() {
		return trainings;
	}

	/**
	 * Returns the first training with this id, or null when none has it.
	 */
	public Training getTrainingFromID(String training_id) {
		for (int i = 0; i < trainings.size(); i++) {
			if (trainings.get(i).getId().equals(training_id))
				return trainings.get(i);
		}
		return null;
	}
}
