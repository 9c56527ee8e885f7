/*
 * Holds the app-wide session state in one shared instance: the current screen, the signed-in
 * operator, the hospital and department lists, the current selection, and a flag telling whether a
 * server request is in flight. View controllers call a set…Request method, which stores the
 * calling controller, raises the flag and replaces the data-access queue with one request; the
 * controller then sends it. Replies come back through the go…, sign-in, visual-content and
 * not-found methods, which clear the flag, move the screen state and tell the stored controller to
 * redraw. Screen moves go through switchVisualizationState, which accepts only listed predecessor
 * states.
 */
package com.cydarix.angels_sk.entity;

import com.cydarix.angels_sk.controller.DataAccessController;
import com.cydarix.angels_sk.controller.view.AngelsViewController;
import com.cydarix.angels_sk.controller.view.DepartmentNavigationViewController;
import com.cydarix.angels_sk.network.DepartmentNavigationRequest;
import com.cydarix.angels_sk.network.DepartmentsRequest;
import com.cydarix.angels_sk.network.LoginRequest;
import com.cydarix.angels_sk.network.LogoutRequest;
import com.cydarix.angels_sk.network.TAGContentDescriptionRequest;

import java.util.Vector;

public class AngelsClient {
	
	private DataAccessController daoWrapper;
	private ANGELS_VISUALIZATION_STATE current_display_state;
	private Vector<RiskCategory> risk_categories;
	private Operator logged_in_operator;
	private boolean is_data_retrieving;
	private Department current_department;
	private Hospital current_hospital;
	private Vector<Hospital> hospitals;
	/**
	 * Holds the last controller that queued a request; replies and redraws are routed to it. It
	 * stays null until the first set…Request call, so methods that use it without a check need one
	 * of those calls to have happened first.
	 */
	private AngelsViewController angels_view_ctrl = null;
	private static boolean instance_initialized = false;
	private static AngelsClient model;
	
	public static AngelsClient getInstance(){
		// The instance is built on the first call and reused afterwards; resetAll clears its
		// session data without replacing it.
		if (!instance_initialized){
			model = new AngelsClient();
			instance_initialized = true;
		}
		return model;
	}
	
	private AngelsClient(){
		daoWrapper = new DataAccessController(this);	
		risk_categories = daoWrapper.initializeRiskCategories();
		// No view controller is stored yet at construction, so this only resets the fields and
		// sets the screen to LOGIN_AUTO, without any redraw.
		goToFirstLayout();
	}

	public boolean isDataRetrieving(){
		return is_data_retrieving;
	}
	
	/*	State methods */
	public boolean isLoginAutoLayout(){
		return (current_display_state == ANGELS_VISUALIZATION_STATE.LOGIN_AUTO);
	}
	
	public boolean isLoginManualLayout(){
		return current_display_state == ANGELS_VISUALIZATION_STATE.LOGIN_MANUAL;
	}
	
	public boolean isHospitalsAutoLayout(){
		return current_display_state == ANGELS_VISUALIZATION_STATE.HOSPITALS_AUTO;
	}
	
	public boolean isHospitalsManualLayout(){
		return current_display_state == ANGELS_VISUALIZATION_STATE.HOSPITALS_MANUAL;
	}
	
	public boolean isDepartmentsAutoLayout(){
		return current_display_state == ANGELS_VISUALIZATION_STATE.DEPARTMENTS_AUTO;
	}
	
	public boolean isDepartmentsManualLayout(){
		return current_display_state == ANGELS_VISUALIZATION_STATE.DEPARTMENTS_MANUAL;
	}
	
	public boolean isDepartmentNavigationLayout(){
		return current_display_state == ANGELS_VISUALIZATION_STATE.DEPARTMENT_NAVIGATION;
	}
	
	public boolean isDepartmentTrainingLayout(){
		return current_display_state == ANGELS_VISUALIZATION_STATE.DEPARTMENT_TRAINING;
	}
	
	public ANGELS_VISUALIZATION_STATE getVisualizationState(){
		return current_display_state;
	}
	
	public String getVisualizationStateDescription(){
		return isLoginAutoLayout() ? "LOGIN AUTOMATIC" : 
					isLoginManualLayout() ? "LOGIN MANUAL" :
						isHospitalsAutoLayout() ? "HOSPITALS AUTOMATIC" :
							isHospitalsManualLayout() ? "HOSPITALS MANUAL" :
								isDepartmentsAutoLayout() ? "DEPARTMENTS AUTOMATIC" : 
									isDepartmentsManualLayout() ? "DEPARTMENTS MANUAL" :
										isDepartmentNavigationLayout() ? "DEPARTMENT NAVIGATION" : 
											isDepartmentTrainingLayout() ? "DEPARTMENT TRAINING" :
												"UNDEFINED VISUALIZATION STATE";
	}
	
	public boolean switchVisualizationState(ANGELS_VISUALIZATION_STATE new_v){
		// Each target state lists the states it may be entered from; any other request leaves the
		// state as it is. For example, from LOGIN_AUTO a request for DEPARTMENTS_AUTO is accepted
		// and returns true, while DEPARTMENT_TRAINING is refused and returns false.
		switch(new_v){
			case LOGIN_AUTO : 
				if (current_display_state == ANGELS_VISUALIZATION_STATE.LOGIN_MANUAL)
					current_display_state = new_v;
				break;
			case LOGIN_MANUAL :
				if (current_display_state == ANGELS_VISUALIZATION_STATE.LOGIN_AUTO)
					current_display_state = new_v;
				break;
			case HOSPITALS_AUTO :
				if (current_display_state == ANGELS_VISUALIZATION_STATE.LOGIN_AUTO || 
						current_display_state == ANGELS_VISUALIZATION_STATE.LOGIN_MANUAL ||
							current_display_state == ANGELS_VISUALIZATION_STATE.DEPARTMENTS_AUTO ||
								current_display_state == ANGELS_VISUALIZATION_STATE.HOSPITALS_MANUAL)
					current_display_state = new_v;
				break;
			case HOSPITALS_MANUAL :
				if (current_display_state == ANGELS_VISUALIZATION_STATE.HOSPITALS_AUTO)
					current_display_state = new_v;
				break;
			case DEPARTMENTS_AUTO :
				if (current_display_state == ANGELS_VISUALIZATION_STATE.HOSPITALS_AUTO || 
						current_display_state == ANGELS_VISUALIZATION_STATE.HOSPITALS_MANUAL || 
							current_display_state == ANGELS_VISUALIZATION_STATE.LOGIN_AUTO ||
								current_display_state == ANGELS_VISUALIZATION_STATE.LOGIN_MANUAL ||
									current_display_state == ANGELS_VISUALIZATION_STATE.DEPARTMENT_NAVIGATION ||
										current_display_state == ANGELS_VISUALIZATION_STATE.DEPARTMENTS_MANUAL)
					current_display_state = new_v;
				break;
			case DEPARTMENTS_MANUAL :
				if (current_display_state == ANGELS_VISUALIZATION_STATE.DEPARTMENTS_AUTO)
					current_display_state = new_v;
				break;
			case DEPARTMENT_NAVIGATION : 
				if (current_display_state == ANGELS_VISUALIZATION_STATE.DEPARTMENTS_AUTO || 
						current_display_state == ANGELS_VISUALIZATION_STATE.DEPARTMENTS_MANUAL ||
							current_display_state == ANGELS_VISUALIZATION_STATE.DEPARTMENT_TRAINING)
					current_display_state = new_v;
				break;
			case DEPARTMENT_TRAINING : 
				if (current_display_state == ANGELS_VISUALIZATION_STATE.DEPARTMENT_NAVIGATION)
					current_display_state = new_v;
				break;
		}
		// Reports whether the screen is now the requested one, so asking for the current state
		// returns true even when its case refuses the move, e.g. LOGIN_AUTO while already in
		// LOGIN_AUTO.
		return current_display_state == new_v;
	}
	
	/* Operator methods */
	public Operator getLoggedInOperator(){
		return logged_in_operator;
	}

	public void operatorSignIn(Operator signed_in_operator, String alert) {
		logged_in_operator = signed_in_operator;
		angels_view_ctrl.setLoggedInOperatorWelcome(logged_in_operator,alert);
	}
	
	public void operatorSignInError(){
		is_data_retrieving = false;
		angels_view_ctrl.setLoggedInOperatorError();
		// Clearing the flag lets the login button send again; the redraw uses the screen state,
		// which this method leaves unchanged.
		angels_view_ctrl.initCurrentLayout();
	}
	
	/* Hospital and Department methods */
	public void addAvailableHospitals(Hospital d){
		hospitals.add(d);
	}
	
	public void addAvailableDepartment(Department d){
		// Departments are stored inside the selected hospital, so any added before a hospital is
		// chosen are dropped.
		if (current_hospital != null)
			current_hospital.getDepartments().add(d);
	}
	
	public Vector<Department> getDepartments(){
		// With no hospital selected this returns a new empty vector, so anything added to it is
		// not kept.
		return current_hospital != null ? current_hospital.getDepartments() : new Vector<Department>();
	}
	
	public Department getCurrentDepartment(){
		return current_department;
	}
	
	public Vector<Hospital> getHospitals(){
		return hospitals;
	}
	
	public Hospital getCurrentHospital(){
		return current_hospital;
	}
	
	/* Other methods */

	public DataAccessController getDataAccessController(){
		return daoWrapper;
	}
	
	public Vector<RiskCategory> getRiskCategories() {
		return risk_categories;
	}
	
	public void setLoginRequest(AngelsViewController view_ctrl, String tag_content, String uname, String pwd){
		this.angels_view_ctrl = view_ctrl;
		is_data_retrieving = true;
		LoginRequest r = LoginRequest.createRequest(tag_content,uname,pwd,true);	
		// Clearing first leaves exactly this one request in the queue, replacing any request that
		// was pending.
		daoWrapper.getRequests().clear();
		daoWrapper.addRequest(r);
	}
	
	public void goToHospitalsList(){
		is_data_retrieving = false;
		if (logged_in_operator != null){
			// The operator with ID "user_0" goes to the hospital list screen. Any other operator
			// skips that screen when exactly one hospital is available, by requesting that
			// hospital's departments at once; with any other hospital count nothing changes here.
			if (logged_in_operator.getID().equals("user_0")){
				switchVisualizationState(ANGELS_VISUALIZATION_STATE.HOSPITALS_AUTO);
				angels_view_ctrl.initCurrentLayout();
			} else {
				if (getHospitals().size() == 1){
					setDepartmentsListRequest(angels_view_ctrl,getHospitals().get(0));
					daoWrapper.sendDepartmentsListRequest();
				}
			}
		}
	}
	
	public void setDepartmentsListRequest(AngelsViewController view_ctrl, Hospital hospital){
		this.angels_view_ctrl = view_ctrl;
		is_data_retrieving = true;
		current_hospital = hospital;
		// Needs a signed-in operator, since its ID is read here; the same holds for the
		// navigation, TAG and logout requests.
		DepartmentsRequest r = DepartmentsRequest.createRequest(logged_in_operator.getID(),hospital.getId());
		daoWrapper.getRequests().clear();
		daoWrapper.addRequest(r);
	}
	
	public void goToDepartmentsList(){
		is_data_retrieving = false;
		// The redraw runs even when the switch is refused, so the controller then shows whichever
		// screen is still current.
		switchVisualizationState(ANGELS_VISUALIZATION_STATE.DEPARTMENTS_AUTO);
		angels_view_ctrl.initCurrentLayout();
	}
	
	public void setDepartmentNavigationRequest(AngelsViewController view_ctrl,Department dep){
		this.angels_view_ctrl = view_ctrl;
		is_data_retrieving = true;
		// The department is recorded as current before the reply arrives, while the screen changes
		// only in goToDepartmentNavigation.
		current_department = dep;
		DepartmentNavigationRequest r = DepartmentNavigationRequest.createRequest(dep.getID(),logged_in_operator.getID());
		daoWrapper.getRequests().clear();
		daoWrapper.addRequest(r);	
	}
	
	public void goToDepartmentNavigation(){
		is_data_retrieving = false;
		switchVisualizationState(ANGELS_VISUALIZATION_STATE.DEPARTMENT_NAVIGATION);
		angels_view_ctrl.initCurrentLayout();
	}
	
	public void setTAGContentRequest(AngelsViewController view_ctrl,TAG tag){
		this.angels_view_ctrl = view_ctrl;
		is_data_retrieving = true;
		TAGContentDescriptionRequest r = TAGContentDescriptionRequest.createRequest(tag.getID(),logged_in_operator.getID());
		daoWrapper.getRequests().clear();
		daoWrapper.addRequest(r);
	}
	
	public void addVisualContent(VisualContent visualContent) {
		
		// Visual content is forwarded only when the controller that made the last request is the
		// department navigation one; otherwise it is ignored.
		if(angels_view_ctrl instanceof DepartmentNavigationViewController){
			((DepartmentNavigationViewController) angels_view_ctrl).addVisualContent(visualContent);
		}
	}

	public void removeAllVisualContents() {
		if(angels_view_ctrl instanceof DepartmentNavigationViewController){
			((DepartmentNavigationViewController) angels_view_ctrl).removeAllVisualContents();
		}
	}

	public void displayVisualContent() {
		if(angels_view_ctrl instanceof DepartmentNavigationViewController){
			// The flag stays raised when the stored controller is of another type, since only this
			// branch clears it.
			is_data_retrieving = false;
			((DepartmentNavigationViewController) angels_view_ctrl).displayVisualContents();
		}
	}

	public void setLogoutRequest(AngelsViewController view_ctrl) {
		this.angels_view_ctrl = view_ctrl;
		is_data_retrieving = true;
		LogoutRequest r = LogoutRequest.createRequest(logged_in_operator.getID());	
		daoWrapper.getRequests().clear();
		daoWrapper.addRequest(r);
	}
	
	public void goToFirstLayout(){
		// resetAll puts the screen back at LOGIN_AUTO and clears the operator, the selection and
		// the hospital list; then the last stored controller, if there is one, redraws.
		resetAll();
		if (angels_view_ctrl != null)
			angels_view_ctrl.initCurrentLayout();
	}
	
	public void resetAll(){
		is_data_retrieving = false;
		logged_in_operator = null;
		current_department = null;
		current_hospital = null;
		// A fresh vector is assigned, so lists handed out earlier by getHospitals keep their old
		// contents.
		hospitals = new Vector<Hospital>();
		current_display_state = ANGELS_VISUALIZATION_STATE.LOGIN_AUTO;
	}

	public void onDataNotFound(int message_r_id) {
		is_data_retrieving = false;
		// The message resource ID goes to the last controller; if none is stored, only the flag is
		// cleared.
		if (angels_view_ctrl != null)
			angels_view_ctrl.onDataNotFound(message_r_id);
	}
}
