/*
 * Holds the model reference, a list of network requests and a user cache, and starts each kind of
 * server exchange by building a new requester object and passing this controller to its execute
 * method. Because requesters get the controller itself, they can reach the model, the requests
 * list and the cache through its getters. The cache is loaded once, in the constructor, from a
 * folder named angels_server under the device's external storage directory. The controller also
 * builds the fixed list of risk categories.
 */
package com.cydarix.angels_sk.controller;

import android.os.Environment;

import com.cydarix.angels_sk.entity.AngelsClient;
import com.cydarix.angels_sk.entity.CachedContents;
import com.cydarix.angels_sk.entity.RiskCategory;
import com.cydarix.angels_sk.network.MobileRequest;
import com.cydarix.angels_sk.network.requester.AllContentsAsyncRequester;
import com.cydarix.angels_sk.network.requester.DepartmentMapsAsyncRequester;
import com.cydarix.angels_sk.network.requester.DepartmentNavigationAsyncRequester;
import com.cydarix.angels_sk.network.requester.DepartmentsListAsyncRequester;
import com.cydarix.angels_sk.network.requester.LoginAsyncRequester;
import com.cydarix.angels_sk.network.requester.LogoutAsyncRequester;
import com.cydarix.angels_sk.network.requester.TAGContentAsyncRequester;
import com.cydarix.angels_sk.network.requester.TAGContentDescriptionAsyncRequester;
import com.cydarix.angels_sk.network.requester.TAGImagesAsyncRequester;

import java.io.File;
import java.util.Vector;

/**
 * Represents the Data access controller.
 *
 */
public class DataAccessController {
	
	/**
	 * Represents a model instance
	 */
	private AngelsClient model;
	/**
	 * List of requests for network
	 */
	private Vector<MobileRequest> requests;
	/**
	 * Application cache
	 */
	private CachedContents cache;
	/**
	 * Public constructor
	 * @param ref_model model instance reference
	 */
	public DataAccessController(AngelsClient ref_model) {
		this.model = ref_model;
		this.requests = new Vector<MobileRequest>();
		this.cache = new CachedContents();
		// The cache is loaded during construction, before any send method on this object can run.
		// The path is the absolute external storage root joined with angels_server.
		this.cache.loadUserCache(new File(Environment.getExternalStorageDirectory().getAbsolutePath(), "angels_server").getAbsolutePath());
	}
	/**
	 * Adds a request to the requests list
	 * @param request request to add
	 */
	public void addRequest(MobileRequest request) {
		// Requests are appended in call order, and each Vector method is synchronized per call.
		this.requests.add(request);
	}
	/**
	 * Getter for requests list
	 * @return list of requests
	 */
	public Vector<MobileRequest> getRequests() {
		// Returns the live list rather than a copy, so changes the caller makes show up here too.
		return requests;
	}
	/**
	 * Getter for model instance
	 * @return model instance
	 */
	public AngelsClient getModel() {
		return model;
	}
	public CachedContents getCache() {
		return this.cache;
	}
	/**
	 * Sends the login requests asynchronously.
	 */
	public void sendLoginRequests() {
		// Each send method builds a new requester on every call and hands it this controller, so
		// calling one twice starts two requesters.
		new LoginAsyncRequester().execute(this);
	}
	public void sendDepartmentsListRequest() {
		new DepartmentsListAsyncRequester().execute(this);
	}
	public void sendDepartmentsMapRequest() {
		new DepartmentMapsAsyncRequester().execute(this);
	}
	public void sendDepartmentNavigationRequests() {
		new DepartmentNavigationAsyncRequester().execute(this);
	}	
	public void sendTAGImagesRequests() {
		new TAGImagesAsyncRequester().execute(this);
	}
	public void sendTAGContentDescriptionRequests() {
		new TAGContentDescriptionAsyncRequester().execute(this);
	}
	public void sendTAGContentRequests() {
		new TAGContentAsyncRequester().execute(this);
	}
	public void sendLogoutRequest() {
		new LogoutAsyncRequester().execute(this);
	}
	/**
	 * Builds a new vector on every call with nine categories in a fixed order. Ids "1" to "6" go
	 * to the six named risks, followed by the word ids "ban", "need" and "emergency". Every icon
	 * path is set to the empty string.
	 */
	public Vector<RiskCategory> initializeRiskCategories() {
		RiskCategory biological = new RiskCategory();
		biological.setId("1");
		biological.setName("Biological Risk");
		biological.setIcon_path("");
		RiskCategory chemical = new RiskCategory();
		chemical.setId("2");
		chemical.setName("Chemical Risk");
		chemical.setIcon_path("");
		RiskCategory mhlp = new RiskCategory();
		mhlp.setId("3");
		mhlp.setName("MHLP");
		mhlp.setIcon_path("");
		RiskCategory physical = new RiskCategory();
		physical.setId("4");
		physical.setName("Physical Risk");
		physical.setIcon_path("");
		RiskCategory electrical = new RiskCategory();
		electrical.setId("5");
		electrical.setName("Electrical Risk");
		electrical.setIcon_path("");
		RiskCategory psycho_social = new RiskCategory();
		psycho_social.setId("6");
		psycho_social.setName("Psycho-Social Risk");
		psycho_social.setIcon_path("");	
		RiskCategory ban = new RiskCategory();
		ban.setId("ban");
		ban.setName("Ban");
		ban.setIcon_path("");		
		RiskCategory need = new RiskCategory();
		need.setId("need");
		need.setName("Need");
		need.setIcon_path("");	
		RiskCategory emergency = new RiskCategory();
		emergency.setId("emergency");
		emergency.setName("Emergency");
		emergency.setIcon_path("");		
		
		// Callers get the categories back in this insertion order, so index 0 is the biological
		// category and index 8 is the emergency one.
		Vector<RiskCategory> categories = new Vector<RiskCategory>();
		categories.add(biological);
		categories.add(chemical);
		categories.add(mhlp);
		categories.add(physical);
		categories.add(electrical);
		categories.add(psycho_social);
		categories.add(ban);
		categories.add(need);
		categories.add(emergency);
		
		return categories;
	}

	/**
	 * Works like the other send methods, using the requester for all contents.
	 */
	public void sendAllContentRequests() {
		new AllContentsAsyncRequester().execute(this);
	}
}
