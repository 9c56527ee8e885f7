/*
 * Criticality grades for content, declared from none up to very high.
 */
package com.cydarix.angels_sk.entity;

public enum CONTENT_CRITICAL_LEVEL {
	
	NOT_CRITICAL,
	LOW,
	MEDIUM,
	HIGH,
	VERY_HIGH
}
