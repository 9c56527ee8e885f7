/*
 * Describes a department area map: its size, orientation, image location, a current position and
 * the TAGs placed on it. TAGs are kept in a vector keyed by ID. updateTAG inserts a TAG or
 * overwrites an existing one, and getTAG finds one by linear search.
 */
package com.cydarix.angels_sk.entity;

import java.util.Vector;

public class DepartmentMap {

	/**
	 * The two centre coordinates are public and are not set in the constructor, so they stay 0.0
	 * until assigned.
	 */
	public double lng_center;
	
	public double lat_center;
	
	private float length;
	
	private float width;
	
	private double current_position_x; 
	
	private double current_position_y;
	
	private double north_angle; //indica l'orientamento della mappa, espresso in angolo da nord
	
	private String map_image_url; //il percorso url/locale dell'immagine dell'area
	
	private Vector<TAG> department_tags;

	public DepartmentMap(){
		length = 0;
		width = 0;
		current_position_x = 0;
		current_position_y = 0;
		north_angle = 0;
		map_image_url = null;
		department_tags = new Vector<TAG>();
	}
	
	public double getNorth_angle() {
		return north_angle;
	}

	public void setNorth_angle(double north_angle) {
		this.north_angle = north_angle;
	}

	public Vector<TAG> getDepartment_tags() {
		return department_tags;
	}

	public void setDepartment_tags(Vector<TAG> department_tags) {
		// Replaces the list object itself, so later updateTAG and getTAG calls act on the caller's
		// vector.
		this.department_tags = department_tags;
	}

	public double getCurrent_position_x() {
		return current_position_x;
	}

	public void setCurrent_position_x(double current_position_x) {
		this.current_position_x = current_position_x;
	}

	public double getCurrent_position_y() {
		return current_position_y;
	}

	public void setCurrent_position_y(double current_position_y) {
		this.current_position_y = current_position_y;
	}

	public float getLength() {
		return length;
	}

	public void setLength(float length) {
		this.length = length;
	}

	public float getWidth() {
		return width;
	}

	public void setWidth(float width) {
		this.width = width;
	}

	public String getMap_image() {
		return map_image_url;
	}

	public void setMap_image(String map_image_url) {
		this.map_image_url = map_image_url;
	}

	public void updateTAG(String tag_id, double[] position, double[] posLL,String filepath){
		boolean tag_found = false;
		// The first TAG with a matching ID is updated in place; if none matches, a new TAG is
		// appended. Calling twice with one ID therefore yields a single entry.
		for (int i = 0; i < department_tags.size(); i++) {
			TAG t = department_tags.get(i);
			if (t.getID().equals(tag_id)){
				t.setPosition(position);
				t.setPositionLL(posLL);
				t.setIconURL(filepath);
				tag_found = true;
				break;
			}
		}
		if (!tag_found){
			TAG t;
			t = new TAG();
			t.setID(tag_id);
			t.setPosition(position);
			t.setPositionLL(posLL);
			t.setIconURL(filepath);
			department_tags.add(t);
		}
	}
	
	public TAG getTAG(String tag_id){
		for (int i = 0; i < department_tags.size(); i++) {
			TAG t = department_tags.get(i);
			// Returns the first matching entry, or null when the ID is absent or the list is
			// empty.
			if (t.getID().equals(tag_id)){
				return t;
			}
		}
		return null;
	}

}
