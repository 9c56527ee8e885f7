/*
 * Tests CachedContents on two fronts. It keeps a list of cached file paths and decides from that
 * list and the file times whether a file is stale. writeCacheFiles splits one login XML answer
 * into separate offline files per request, and each file is read back with the matching request
 * parser to prove it reproduces its share of the answer.
 */
package com.cydarix.angels_sk.entity;

import static org.junit.Assert.*;

import android.os.Environment;

import com.cydarix.angels_sk.network.DepartmentNavigationRequest;
import com.cydarix.angels_sk.network.DepartmentsRequest;
import com.cydarix.angels_sk.network.LoginRequest;
import com.cydarix.angels_sk.network.LogoutRequest;
import com.cydarix.angels_sk.network.MobileRequest;
import com.cydarix.angels_sk.network.TAGContentDescriptionRequest;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Date;
import java.util.Vector;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CachedContentsRulesTest
{
	/**
	 * The offline XML folder that writeCacheFiles fills.
	 */
	private File offline;

	@Before
	public void reset() throws Exception
	{
		// Rebuilds the model singleton so no operator or hospitals leak between tests.
		AngelsClientRulesTest.model(null);
		offline = new File(Environment.getExternalStorageDirectory(), "angels_server/offline_xml");
	}

	@Test
	public void addRefusesDuplicatesAndCacheHitNeedsTheExactPath()
	{
		CachedContents c = new CachedContents();
		// add refuses a path that is already listed. isCacheHit returns the list index of an exact
		// string match, 1 for "/a/c.xml" here, and -1 for a relative or truncated path.
		assertTrue(c.add("/a/b.xml"));
		assertTrue(c.add("/a/c.xml"));
		assertFalse(c.add("/a/b.xml"));
		assertEquals(2, c.filepaths.size());
		assertEquals(1, c.isCacheHit("/a/c.xml"));
		assertEquals(-1, c.isCacheHit("a/c.xml"));
		assertEquals(-1, c.isCacheHit("/a/c.xm"));
	}

	@Test
	public void unlistedOrOlderFileIsStaleAndListedNewerFileIsNot() throws Exception
	{
		File f = new File(Environment.getExternalStorageDirectory(), "f.png");
		assertTrue(f.createNewFile());
		Date d = new Date(System.currentTimeMillis() - 3600000);
		CachedContents c = new CachedContents();
		// A file not in the list counts as stale whatever its time. Once listed, the freshly
		// created file is newer than a date one hour back; after its time is set a minute before
		// that date, it is stale again.
		assertTrue(c.isBefore(f.getPath(), d));
		c.add(f.getPath());
		assertFalse(c.isBefore(f.getPath(), d));
		assertTrue(f.setLastModified(d.getTime() - 60000));
		assertTrue(c.isBefore(f.getPath(), d));
	}

	/**
	 * Builds one XML element whose text is the value's string form.
	 */
	static String el(String name, Object value)
	{
		return "<" + name + ">" + value + "</" + name + ">";
	}

	/**
	 * Parses a cached file into the given request, requires a non-null result, and returns the
	 * request so its getters can be chained.
	 */
	static <T extends MobileRequest> T read(T r, File f) throws Exception
	{
		assertNotNull(r.parseXMLResponse(new FileInputStream(f)));
		return r;
	}

	@Test
	public void loginAnswerIsSplitIntoPerHospitalDepartmentAndTagFiles() throws Exception
	{
		// The answer has user 7, two hospitals, three departments and three tags with three
		// contents. The *_number elements give the counts, and the indexed element names list the
		// items.
		StringBuilder b = new StringBuilder("<response><type>LOGIN</type><status>OK</status>" + el("user_id", 7)
			+ el("first_name", "Ada") + el("hospital_xml_resource_number", 2) + el("department_xml_resource_number", 3)
			+ el("department_xml_tags_number", 3) + el("tags_num_contents", 3));
		// Each row holds department id, hospital id and training count, so departments 5 and 6
		// belong to hospital 3 and department 8 to hospital 4.
		String[][] deps = {{"5", "3", "1"}, {"6", "3", "0"}, {"8", "4", "1"}};
		for (int i = 0; i < 2; i++)
			b.append(el("hospital_xml_resource_id" + i, 3 + i) + el("hospital_xml_resource_name" + i, "H" + (3 + i)));
		for (int i = 0; i < 3; i++)
		{
			String[] d = deps[i];
			// The image's modified_date is "0" plus the index, so department 8 at index 2 gets
			// "02", which is checked later in hospital 4's file.
			b.append(el("department_xml_resource_id" + i, d[0]) + el("department_xml_resource_hospital_id" + i, d[1])
				+ "<department_xml_resource_image" + i + " modified_date=\"0" + i + "\">map" + d[0] + "</department_xml_resource_image" + i + ">"
				+ el("department_xml_resource_size" + i, "1;2") + el("department_xml_trainings_number" + i, d[2]));
			// Tag and step counts are i / 2, which gives 0 for index 0 and 1 for index 2. Only
			// department 8's training therefore has the step and tag elements appended below.
			if (d[2].equals("1"))
				b.append(el("department_training_id" + i + "_0", "tr" + d[0]) + el("department_training_tags" + i + "_0", i / 2)
					+ el("department_training_steps_number" + i + "_0", i / 2));
		}
		b.append(el("department_training_step_number2_0_0", 1) + el("department_training_step_message2_0_0", "go")
			+ el("department_training2_0_tag_id0", "t2") + el("department_training2_0_tag_needed0", "true"));
		// Each pair is tag id and department id: t1 and t3 go to department 5, t2 to department 8,
		// and none to department 6.
		String[][] tags = {{"t1", "5"}, {"t2", "8"}, {"t3", "5"}};
		for (int i = 0; i < 3; i++)
			b.append(el("department_tag_id" + i, tags[i][0]) + el("department_tag_department_id" + i, tags[i][1])
				+ "<department_tag_name" + i + " category=\"1\">N" + i + "</department_tag_name" + i + ">"
				+ "<department_tag_tracking_image" + i + " position_x=\"" + i + "\">i" + i + "</department_tag_tracking_image" + i + ">");
		// Contents attach to tags through tag_id: t1 gets a.txt and c.png, t2 gets b.png, and t3
		// gets none.
		b.append("<content0 tag_id=\"t1\" type=\"TEXT\">a.txt</content0><content1 tag_id=\"t2\">b.png</content1>"
			+ "<content2 priority_level=\"2\" tag_id=\"t1\">c.png</content2></response>");
		LoginRequest login = new LoginRequest();
		login.parseXMLResponse(new ByteArrayInputStream(b.toString().getBytes(StandardCharsets.UTF_8)));

		// writeCacheFiles takes the model along with the XML, so the model is filled to match:
		// operator 7, hospitals 3 and 4 at indexes 0 and 1, and each department's tags registered
		// on its map.
		AngelsClient m = AngelsClientRulesTest.model("7", "3", "4");
		for (String[] d : deps)
		{
			Department dep = new Department();
			dep.setID(d[0]);
			m.getHospitals().get(d[1].equals("3") ? 0 : 1).addDepartment(dep);
			for (String[] t : tags)
				if (t[1].equals(d[0]))
					dep.getMap().updateTAG(t[0], new double[3], new double[2], "");
		}
		new CachedContents().writeCacheFiles(m, login.getXmlResponse());

		// list() has no fixed order, so the names are sorted first. For example,
		// department_navigation75 is user 7 with department 5, departments_list37 is hospital 3
		// with user 7, and tag7t1 is user 7 with tag t1.
		String[] names = offline.list();
		Arrays.sort(names);
		assertEquals("[department_navigation75.xml, department_navigation76.xml, department_navigation78.xml, departments_list37.xml, "
			+ "departments_list47.xml, login7.xml, logout7.xml, tag7t1.xml, tag7t2.xml, tag7t3.xml]", Arrays.toString(names));

		LoginRequest l = read(new LoginRequest(), new File(offline, "login7.xml"));
		assertTrue(l.isLoggedIn());
		assertEquals("7|Ada", l.getUserId() + "|" + l.getFirstName());
		// Only the first four characters are compared, which must be hospital 4's id and name.
		assertEquals("4|H4", String.join("|", l.getHospitalsResources().get(1)).substring(0, 4));
		assertTrue(read(new LogoutRequest(), new File(offline, "logout7.xml")).isLoggedOut());

		DepartmentsRequest h3 = read(new DepartmentsRequest(), new File(offline, "departments_list37.xml"));
		assertEquals(2, h3.getDepartmentsResources().size());
		assertEquals("6", h3.getDepartmentsResources().get(1)[0]);
		DepartmentsRequest h4 = read(new DepartmentsRequest(), new File(offline, "departments_list47.xml"));
		assertEquals(1, h4.getDepartmentsResources().size());
		assertEquals("8|map8", String.join("|", h4.getDepartmentsResources().get(0)).substring(0, 6));
		assertEquals("02", h4.getModifiedDateDepartmentMap(0));

		DepartmentNavigationRequest d5 = read(new DepartmentNavigationRequest(), new File(offline, "department_navigation75.xml"));
		// t3 was tag index 2, so its image is "i2" and its x position is 2.
		assertEquals(2, d5.getDepartmentTagsNumber());
		assertEquals("t1|t3", d5.getTagId(0) + "|" + d5.getTagId(1));
		assertEquals("i2", d5.getTagImageURL(1));
		assertEquals(2.0, d5.getTagImagePosition(1)[0], 0);
		assertEquals("tr5", d5.getTrainingID(0));
		assertEquals(0, read(new DepartmentNavigationRequest(), new File(offline, "department_navigation76.xml")).getTrainingsNumber());
		DepartmentNavigationRequest d8 = read(new DepartmentNavigationRequest(), new File(offline, "department_navigation78.xml"));
		assertEquals(1, d8.getDepartmentTagsNumber());
		assertEquals("t2", d8.getTagId(0));
		assertEquals(1, d8.getTrainingsNumber());
		assertEquals("tr8", d8.getTrainingID(0));
		assertEquals("t2", d8.getTrainingTAGID(0, 0));
		assertTrue(d8.getTrainingTAGNeeded(0, 0));
		assertEquals("go", d8.getTrainingStepMessage(0, 0));

		// Each content becomes a list of attribute pairs with uri first, in the order the XML gave
		// them.
		Vector<Vector<String[]>> t1 = read(new TAGContentDescriptionRequest(), new File(offline, "tag7t1.xml")).getContentsToDownload();
		assertEquals(2, t1.size());
		assertEquals("uri=a.txt type=TEXT", pairs(t1.get(0)));
		assertEquals("uri=c.png priority_level=2", pairs(t1.get(1)));
		assertEquals("uri=b.png", pairs(read(new TAGContentDescriptionRequest(), new File(offline, "tag7t2.xml")).getContentsToDownload().get(0)));
		assertTrue(read(new TAGContentDescriptionRequest(), new File(offline, "tag7t3.xml")).getContentsToDownload().isEmpty());
	}

	/**
	 * Joins each attribute pair as key=value with single spaces, so the pair order is compared
	 * too.
	 */
	static String pairs(Vector<String[]> v)
	{
		StringBuilder b = new StringBuilder();
		for (String[] p : v)
			b.append(b.length() == 0 ? "" : " ").append(p[0] + "=" + p[1]);
		return b.toString();
	}
}
