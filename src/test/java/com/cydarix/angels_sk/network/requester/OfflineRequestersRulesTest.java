/*
 * Runs the offline login and logout requesters under Robolectric against a cache file placed
 * outside offline_xml, and checks that neither request loads it. Before each test, reset clears
 * the client singleton's flag and the offline switch, because both are static and would otherwise
 * carry over. The run helper drives an AsyncTask to its end so the assertions see its outcome.
 */
package com.cydarix.angels_sk.network.requester;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;

import com.cydarix.angels_sk.controller.DataAccessController;
import com.cydarix.angels_sk.entity.AngelsClient;
import com.cydarix.angels_sk.entity.Operator;
import com.cydarix.angels_sk.network.LoginRequest;
import com.cydarix.angels_sk.network.LogoutRequest;
import com.cydarix.angels_sk.network.MobileRequest;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OfflineRequestersRulesTest
{
	/**
	 * Writes a possibly private field by reflection; passing null for o sets a static field.
	 */
	static void set(Class<?> c, Object o, String name, Object value) throws Exception
	{
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		f.set(o, value);
	}

	@Before
	public void reset() throws Exception
	{
		set(AngelsClient.class, null, "instance_initialized", false);
		MobileRequest.IS_OFFLINE = false;
	}

	/**
	 * Executes the task and polls until it is FINISHED, idling the main looper each round, because
	 * AsyncTask reaches FINISHED only after its main-thread step runs. It fails after 20 seconds.
	 */
	static void run(AsyncTask<DataAccessController, ?, ?> task, DataAccessController c) throws Exception
	{
		task.execute(c);
		long end = System.currentTimeMillis() + 20000;
		while (task.getStatus() != AsyncTask.Status.FINISHED)
		{
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(5);
		}
	}

	@Test
	public void offlineLoginAndLogoutRefuseACacheFileOutsideOfflineXml() throws Exception
	{
		File root = new File(Environment.getExternalStorageDirectory(), "angels_server");
		// The directories named login.. and logout.. make offline_xml/login../../../x.xml and its
		// logout twin resolve to an existing root/x.xml, as asserted below, so a refusal can't
		// come from a missing file.
		new File(root, "offline_xml/login..").mkdirs();
		new File(root, "offline_xml/logout..").mkdirs();
		Files.write(new File(root, "x.xml").toPath(), ("<response><status>OK</status><user_id>x</user_id>"
			+ "<hospital_xml_resource_number>0</hospital_xml_resource_number></response>").getBytes(StandardCharsets.UTF_8));
		assertTrue(new File(root, "offline_xml/login../../../x.xml").isFile());
		assertTrue(new File(root, "offline_xml/logout../../../x.xml").isFile());
		MobileRequest.IS_OFFLINE = true;
		AngelsClient m = AngelsClient.getInstance();
		DataAccessController c = m.getDataAccessController();

		// A user name of ../../../x queues the login request at index 0 of the controller's
		// requests.
		m.setLoginRequest(null, "../../../x", "", "");
		LoginRequest login = (LoginRequest) c.getRequests().get(0);
		run(new LoginAsyncRequester(), c);
		// Nothing was loaded: there is no operator and no XML response.
		assertFalse(m.isDataRetrieving());
		assertNull(m.getLoggedInOperator());
		assertNull(login.getXmlResponse());

		// The operator is set by reflection with the same ID, so that logout has an offline name
		// to look up.
		Operator op = new Operator();
		op.setID("../../../x");
		set(AngelsClient.class, m, "logged_in_operator", op);
		m.setLogoutRequest(null);
		LogoutRequest logout = (LogoutRequest) c.getRequests().get(0);
		run(new LogoutAsyncRequester(), c);
		assertFalse(m.isDataRetrieving());
		// After the refused logout, the operator is kept and the offline flag is still set.
		assertSame(op, m.getLoggedInOperator());
		assertNull(logout.getXmlResponse());
		assertTrue(MobileRequest.IS_OFFLINE);
	}
}
