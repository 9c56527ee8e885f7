/*
 * Marks a request as a media content request and carries the VisualContent attached to it, which
 * stays null until setVisualContent is called.
 */
package com.cydarix.angels_sk.network;

import com.cydarix.angels_sk.entity.VisualContent;

/* Class that represents a generic media content request*/
public class ContentRequest extends MobileRequest {
	public final static String REQUEST_TYPE = "CONTENT";
	private VisualContent visualContent = null;
	public ContentRequest(){
		super(REQUEST_TYPE);
	}
	
	public boolean isContentRequest(){
		return true;
	}
	public VisualContent getVisualContent() {
		return visualContent;
	}

	public void setVisualContent(VisualContent visualContent) {
		this.visualContent = visualContent;
	}

	
}
