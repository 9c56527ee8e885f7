/*
 * Screens the client can show; AngelsClient allows only certain moves between them.
 */
package com.cydarix.angels_sk.entity;

public enum ANGELS_VISUALIZATION_STATE {

	LOGIN_AUTO,
	LOGIN_MANUAL,
	HOSPITALS_AUTO,
	HOSPITALS_MANUAL,
	DEPARTMENTS_AUTO,
	DEPARTMENTS_MANUAL,
	DEPARTMENT_NAVIGATION,
	DEPARTMENT_TRAINING

}
