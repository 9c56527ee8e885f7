/*
 * Tests the rules of the AngelsClient singleton: which visualization state switches are accepted,
 * and how goToHospitalsList branches on the operator and on the number of hospitals. The
 * reflection helpers set and model rebuild a fresh singleton before each test and inject an
 * operator and hospitals without a real sign-in.
 */
package com.cydarix.angels_sk.entity;

import static com.cydarix.angels_sk.entity.ANGELS_VISUALIZATION_STATE.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.cydarix.angels_sk.network.DepartmentsRequest;
import com.cydarix.angels_sk.network.MobileRequest;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AngelsClientRulesTest
{
	/**
	 * When o is a Class, a static field is written with a null target; otherwise the field belongs
	 * to o's runtime class. getDeclaredField finds only fields declared on that exact class, not
	 * inherited ones.
	 */
	static void set(Object o, String name, Object value) throws Exception
	{
		Field f = (o instanceof Class ? (Class<?>) o : o.getClass()).getDeclaredField(name);
		f.setAccessible(true);
		f.set(o instanceof Class ? null : o, value);
	}

	/**
	 * Clearing the static instance_initialized flag makes getInstance build a new model, and
	 * IS_OFFLINE is reset because it is static and outlives each test.
	 */
	static AngelsClient model(String operator_id, String... hospital_ids) throws Exception
	{
		set(AngelsClient.class, "instance_initialized", false);
		MobileRequest.IS_OFFLINE = false;
		AngelsClient m = AngelsClient.getInstance();
		if (operator_id != null)
		{
			Operator op = new Operator();
			op.setID(operator_id);
			set(m, "logged_in_operator", op);
		}
		for (String id : hospital_ids)
		{
			Hospital h = new Hospital();
			h.setId(id);
			m.addAvailableHospitals(h);
		}
		return m;
	}

	@Before
	public void reset() throws Exception
	{
		model(null);
	}

	@Test
	public void visualizationStateMovesOnlyFromItsAllowedStates() throws Exception
	{
		// Each target state maps to the states allowed to move into it; staying in the same state
		// is always accepted.
		Map<ANGELS_VISUALIZATION_STATE, List<ANGELS_VISUALIZATION_STATE>> from = new EnumMap<>(ANGELS_VISUALIZATION_STATE.class);
		from.put(LOGIN_AUTO, Arrays.asList(LOGIN_MANUAL));
		from.put(LOGIN_MANUAL, Arrays.asList(LOGIN_AUTO));
		from.put(HOSPITALS_AUTO, Arrays.asList(LOGIN_AUTO, LOGIN_MANUAL, DEPARTMENTS_AUTO, HOSPITALS_MANUAL));
		from.put(HOSPITALS_MANUAL, Arrays.asList(HOSPITALS_AUTO));
		from.put(DEPARTMENTS_AUTO, Arrays.asList(HOSPITALS_AUTO, HOSPITALS_MANUAL, LOGIN_AUTO, LOGIN_MANUAL, DEPARTMENT_NAVIGATION, DEPARTMENTS_MANUAL));
		from.put(DEPARTMENTS_MANUAL, Arrays.asList(DEPARTMENTS_AUTO));
		from.put(DEPARTMENT_NAVIGATION, Arrays.asList(DEPARTMENTS_AUTO, DEPARTMENTS_MANUAL, DEPARTMENT_TRAINING));
		from.put(DEPARTMENT_TRAINING, Arrays.asList(DEPARTMENT_NAVIGATION));
		AngelsClient m = AngelsClient.getInstance();
		assertEquals(LOGIN_AUTO, m.getVisualizationState());
		// For every start and target pair, the start state is forced by reflection. The switch
		// must return true and move exactly when allowed, and otherwise leave the state unchanged.
		for (ANGELS_VISUALIZATION_STATE to : ANGELS_VISUALIZATION_STATE.values())
			for (ANGELS_VISUALIZATION_STATE start : ANGELS_VISUALIZATION_STATE.values())
			{
				set(m, "current_display_state", start);
				boolean moves = start == to || from.get(to).contains(start);
				assertEquals(start + "->" + to, moves, m.switchVisualizationState(to));
				assertEquals(start + "->" + to, moves ? to : start, m.getVisualizationState());
			}
	}

	@Test
	public void hospitalsListGoesToTheOnlyHospitalsDepartmentsOfANonDefaultOperator() throws Exception
	{
		AngelsClient m = AngelsClient.getInstance();
		set(m, "is_data_retrieving", true);
		// With no operator signed in, the call only clears the retrieving flag and the state stays
		// LOGIN_AUTO.
		m.goToHospitalsList();
		assertFalse(m.isDataRetrieving());
		assertEquals(LOGIN_AUTO, m.getVisualizationState());

		// With two hospitals, no hospital is chosen and no request is queued.
		m = model("user_5", "h1", "h2");
		set(m, "is_data_retrieving", true);
		m.goToHospitalsList();
		assertFalse(m.isDataRetrieving());
		assertNull(m.getCurrentHospital());
		assertTrue(m.getDataAccessController().getRequests().isEmpty());
		assertEquals(LOGIN_AUTO, m.getVisualizationState());

		// With one hospital, that hospital becomes current and a single departments request is
		// queued. Its parameters carry the operator id as TAG_ID and the hospital id, for example
		// user_5 and h1.
		m = model("user_5", "h1");
		MobileRequest.IS_OFFLINE = true;
		m.goToHospitalsList();
		assertTrue(m.isDataRetrieving());
		assertSame(m.getHospitals().get(0), m.getCurrentHospital());
		assertEquals(1, m.getDataAccessController().getRequests().size());
		DepartmentsRequest r = (DepartmentsRequest) m.getDataAccessController().getRequests().get(0);
		assertEquals("TYPE=DEPARTMENTS_REQUEST&TAG_ID=user_5&HOSPITAL_ID=h1", r.getHTTPParameters());
		// The request runs asynchronously, so the main looper is idled for up to 20 seconds until
		// retrieval ends.
		long end = System.currentTimeMillis() + 20000;
		while (m.isDataRetrieving() && System.currentTimeMillis() < end)
		{
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(5);
		}
		// The offline request finishes without moving the state off LOGIN_AUTO.
		assertFalse(m.isDataRetrieving());
		assertEquals(LOGIN_AUTO, m.getVisualizationState());
	}
}
