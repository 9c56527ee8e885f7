/*
 * Checks, under Robolectric, how this package's request classes parse server XML answers and build
 * their HTTP parameters and URLs. Each test builds a request, feeds it a body through parse or
 * answer, and asserts on the getters. The expected values also serve as worked examples of the key
 * names each getter reads. Small helpers build the elements and categories, so each test spells
 * out only the XML it cares about.
 */
package com.cydarix.angels_sk.network;

import static org.junit.Assert.*;

import com.cydarix.angels_sk.entity.CONTENT_CRITICAL_LEVEL;
import com.cydarix.angels_sk.entity.Risk;
import com.cydarix.angels_sk.entity.RiskCategory;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.Vector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RequestsRulesTest
{
	/**
	 * Feeds the body to parseXMLResponse as UTF-8 bytes behind an XML declaration and returns the
	 * same request so a getter can be chained. The body goes in as is, so a wrong root can be
	 * tested.
	 */
	static <T extends MobileRequest> T parse(T r, String body)
	{
		r.parseXMLResponse(new ByteArrayInputStream(("<?xml version=\"1.0\"?>\n" + body).getBytes(StandardCharsets.UTF_8)));
		return r;
	}

	/**
	 * Wraps the body in a response root, the form the parser accepts, then parses it.
	 */
	static <T extends MobileRequest> T answer(T r, String body)
	{
		return parse(r, "<response>\n" + body + "\n</response>");
	}

	/**
	 * Builds one element with no attributes; an int value such as 2 becomes its decimal text
	 * through concatenation.
	 */
	static String el(String name, Object value)
	{
		return "<" + name + ">" + value + "</" + name + ">";
	}

	/**
	 * Joins with a bar so a whole String[] fits one assertEquals; an empty last entry leaves a
	 * trailing bar, as in uri|.
	 */
	static String join(String[] a)
	{
		return String.join("|", a);
	}

	@Test
	public void parseReadsFlatChildrenOfResponseAndAMalformedAnswerKeepsThePreviousOne()
	{
		ContentDescriptionRequest r = new ContentDescriptionRequest();
		// Before any answer, a missing tag reads as an empty value but null attributes.
		assertEquals("", r.getXMLTagValue("a"));
		assertNull(r.getXMLTagAttributes("a"));
		// There are two a elements and the first one wins, so the value is x and attribute j is w,
		// not z.
		ServerXMLResponse first = answer(r, "<a k=\"v\" j=\"w\">x</a>\n <b/> <a j=\"z\">second</a>").getXmlResponse();
		Date date = r.getResponseDate();
		assertNotNull(first);
		assertNotNull(date);
		assertEquals("x", r.getXMLTagValue("a"));
		assertEquals("w", r.getXMLTagAttribute("a", "j"));
		// An empty element gives an empty value and an empty attribute map, while the absent c
		// gives null.
		assertEquals("", r.getXMLTagValue("b"));
		assertEquals(0, r.getXMLTagAttributes("b").size());
		assertNull(r.getXMLTagAttributes("c"));
		// A wrong root, a nested child and non-XML are each refused; assertSame shows that the
		// earlier response object and date stay in place.
		for (String bad : new String[] {"<answer><a>y</a></answer>", "<response><a><c>y</c></a></response>", "not xml"})
		{
			assertSame(bad, first, parse(r, bad).getXmlResponse());
			assertSame(bad, date, r.getResponseDate());
			assertEquals("x", r.getXMLTagValue("a"));
		}
	}

	@Test
	public void parametersKeepFirstInsertionOrderAndOnlyValuesAreEncoded()
	{
		LogoutRequest r = new LogoutRequest();
		// With no parameters the string is empty, not null.
		assertEquals("", r.getHTTPParameters());
		r.addParameter("TYPE", "X");
		r.addParameter("user", "ana maria");
		r.addParameter("pwd", "p&=\u00fc/");
		// Keys are sent raw and values are form-encoded, so the space becomes + and &, =, / and
		// the UTF-8 bytes of ü become percent escapes.
		assertEquals("TYPE=X&user=ana+maria&pwd=p%26%3D%C3%BC%2F", r.getHTTPParameters());
		// Re-adding TYPE replaces its value but keeps its first slot.
		r.addParameter("TYPE", "Y");
		assertEquals("TYPE=Y&user=ana+maria&pwd=p%26%3D%C3%BC%2F", r.getHTTPParameters());
		r.removeParameter("user");
		assertEquals("TYPE=Y&pwd=p%26%3D%C3%BC%2F", r.getHTTPParameters());
	}

	@Test
	public void malformedUrlFallsBackToTheDefaultUrl()
	{
		LogoutRequest r = new LogoutRequest();
		String def = r.getURL().toString();
		// A valid URL returns true; the server name set next swaps only the host and keeps the
		// port and path.
		assertTrue(r.setURL("http://127.0.0.1:8080/a/b.php"));
		r.setServerName("host.example");
		assertEquals("http://host.example:8080/a/b.php", r.getURL().toString());
		// An unparsable URL returns false, and getURL falls back to the URL it gave before any
		// setURL, not to the last valid one.
		assertFalse(r.setURL("no url"));
		assertEquals(def, r.getURL().toString());
		r.setURL("http://127.0.0.1:8080/a/b.php");
		// An unknown protocol also makes getURL fall back to that default.
		r.setConnectionProtocol("nope");
		assertEquals(def, r.getURL().toString());
	}

	@Test
	public void loginTakesUsernameAsTagIdWhenEmptyAndSendsDownloadAllOnlyWhenAsked()
	{
		// An empty tag ID makes getUserTagID return the username, yet TAG_ID stays empty in the
		// parameters.
		LoginRequest r = LoginRequest.createRequest("", "ana", "pw", false);
		assertEquals("ana", r.getUserTagID());
		assertEquals("TYPE=LOGIN&TAG_ID=&username=ana&password=pw", r.getHTTPParameters());
		r = LoginRequest.createRequest("user_3", "ana", "pw", true);
		assertEquals("user_3", r.getUserTagID());
		// download_all=1 is appended last, and only when the flag is true.
		assertEquals("TYPE=LOGIN&TAG_ID=user_3&username=ana&password=pw&download_all=1", r.getHTTPParameters());
	}

	@Test
	public void loggedInOnlyOnExactOkStatus()
	{
		assertFalse(new LoginRequest().isLoggedIn());
		assertTrue(answer(new LoginRequest(), el("status", "OK")).isLoggedIn());
		// Lower case, padding, trailing punctuation and empty text all count as logged out.
		for (String s : new String[] {"ok", " OK", "OK.", "KO", ""})
			assertFalse(s, answer(new LoginRequest(), el("status", s)).isLoggedIn());
	}

	@Test
	public void loginGettersReadTheKeysOfTheirDepartmentTrainingStepAndTag()
	{
		// Login keys put the department index before the training index, then the tag or step
		// index. The id0_1 and 1_2_tag_id0 keys are decoys that a swapped order would read.
		LoginRequest r = answer(new LoginRequest(), el("department_training_id1_0", "tr10") + el("department_training_id0_1", "tr01")
			+ el("department_training_tags1_0", "2") + el("department_training_steps_number1_0", "3")
			+ el("department_training1_0_tag_id2", "t2") + el("department_training1_2_tag_id0", "bad")
			+ el("department_training1_0_tag_step2", "4") + el("department_training1_0_tag_needed2", "true")
			+ el("department_training1_0_tag_needed1", "True") + el("department_training1_0_tag_message2", "m2")
			+ el("department_training_step_number1_0_2", "5") + el("department_training_step_message1_0_2", "go")
			+ el("department_xml_trainings_number1", "x") + el("department_tag_id3", "t3") + el("department_tag_department_id3", "d3")
			+ "<department_tag_tracking_image3 position_x=\"1.5\" position_z=\"-2\">i.png</department_tag_tracking_image3>");
		assertEquals("tr10", r.getTrainingID(1, 0));
		assertEquals("tr01", r.getTrainingID(0, 1));
		assertEquals(2, r.getTrainingTAGSNumber(1, 0));
		// getTrainingStepMessages returns the department_training_steps_number value, 3 here.
		assertEquals(3, r.getTrainingStepMessages(1, 0));
		assertEquals("t2", r.getTrainingTAGID(1, 0, 2));
		assertEquals(4, r.getTrainingTAGStepNumber(1, 0, 2));
		assertTrue(r.getTrainingTAGNeeded(1, 0, 2));
		// Tag 1's needed value is True with a capital T and reads as false; only true gives true.
		assertFalse(r.getTrainingTAGNeeded(1, 0, 1));
		assertEquals("m2", r.getTrainingTAGMessage(1, 0, 2));
		assertEquals(5, r.getTrainingStepNumberMessage(1, 0, 2));
		assertEquals("go", r.getTrainingStepMessage(1, 0, 2));
		// A non-numeric count and an absent one both read as 0.
		assertEquals(0, r.getDepartmentTrainingsNumbers(1));
		assertEquals(0, r.getDepartmentsNumber());
		assertEquals("t3", r.getTAGID(3));
		assertEquals("d3", r.getTAGDepartmentID(3));
		assertEquals("i.png", r.getTAGImage(3));
		// The position is x, y, z from the image's attributes; a missing y is 0, and a missing tag
		// gives all zeros.
		assertArrayEquals(new double[] {1.5, 0, -2}, r.getTagImagePosition(3), 0);
		assertArrayEquals(new double[3], r.getTagImagePosition(4), 0);
	}

	/**
	 * Builds categories that hold only the given IDs, in order, with duplicates kept.
	 */
	static Vector<RiskCategory> categories(String... ids)
	{
		Vector<RiskCategory> v = new Vector<RiskCategory>();
		for (String id : ids)
		{
			RiskCategory c = new RiskCategory();
			c.setId(id);
			v.add(c);
		}
		return v;
	}

	@Test
	public void attachedRiskTakesTheFirstMatchingCategoryOrIsNull()
	{
		Vector<RiskCategory> cats = categories("1", "ban", "ban");
		LoginRequest r = answer(new LoginRequest(), "<department_tag_name0 id=\"r7\" critical_level=\"3\" category=\"ban\">Fire</department_tag_name0>"
			+ el("department_tag_description0", "hot") + "<department_tag_name1 category=\"9\">X</department_tag_name1>");
		Risk risk = r.getAttachedRisk(0, cats);
		// assertSame on index 1 shows that the first of the two ban categories is attached;
		// critical_level 3 maps to HIGH.
		assertSame(cats.get(1), risk.getCategory());
		assertEquals("r7|Fire|hot", risk.getID() + "|" + risk.getName() + "|" + risk.getDescription());
		assertEquals(CONTENT_CRITICAL_LEVEL.HIGH, risk.getCritical_level());
		// Tag 1's category 9 matches none, and tag 2 has no name element, so both give null.
		assertNull(r.getAttachedRisk(1, cats));
		assertNull(r.getAttachedRisk(2, cats));
	}

	@Test
	public void navigationTagGettersAnswerOnlyInsideTheCountOnceItIsRead()
	{
		Vector<RiskCategory> cats = categories("1");
		DepartmentNavigationRequest r = answer(new DepartmentNavigationRequest(), el("department_xml_tags_number", 2)
			+ el("department_tag_id0", "t0") + el("department_tag_id2", "t2")
			+ "<department_tag_tracking_image0 modified_date=\"01012020_101010\">i0</department_tag_tracking_image0>"
			+ "<department_tag_name0 category=\"1\">n</department_tag_name0><department_tag_name2 category=\"1\">n</department_tag_name2>");
		// Until getDepartmentTagsNumber is called, every tag getter answers empty or null even
		// though the keys exist.
		assertEquals("", r.getTagId(0));
		assertNull(r.getTagImageURL(0));
		assertEquals("", r.getModifiedDateTagImage(0));
		assertNull(r.getAttachedRisk(0, cats));
		assertEquals(2, r.getDepartmentTagsNumber());
		assertEquals("t0", r.getTagId(0));
		assertEquals("i0", r.getTagImageURL(0));
		assertEquals("01012020_101010", r.getModifiedDateTagImage(0));
		assertNotNull(r.getAttachedRisk(0, cats));
		// -1 and 2 lie outside the count of 2, so they answer empty even though department_tag_id2
		// is present.
		for (int pos : new int[] {-1, 2})
		{
			assertEquals("", r.getTagId(pos));
			assertNull(r.getTagImageURL(pos));
			assertEquals("", r.getModifiedDateTagImage(pos));
			assertNull(r.getAttachedRisk(pos, cats));
		}
		// A non-numeric count reads as 0.
		assertEquals(0, answer(new DepartmentNavigationRequest(), el("department_xml_tags_number", "two")).getDepartmentTagsNumber());
	}

	@Test
	public void navigationCriticalLevelDigitsMapToLevelsAndOthersKeepTheLast()
	{
		String[] digits = {"0", "1", "2", "3", "4", "5", "A"};
		// The count is 8, one more than the digits, so the extra tag 7 lies inside it.
		StringBuilder b = new StringBuilder(el("department_xml_tags_number", digits.length + 1));
		for (int i = 0; i < digits.length; i++)
			b.append("<department_tag_name" + i + " category=\"1\" critical_level=\"" + digits[i] + "\">n</department_tag_name" + i + ">");
		b.append("<department_tag_name7 category=\"1\" critical_level=\"2\" critical_level2=\"4\">n</department_tag_name7>");
		DepartmentNavigationRequest r = answer(new DepartmentNavigationRequest(), b.toString());
		// The count must be read before getAttachedRisk answers, as the previous test shows.
		r.getDepartmentTagsNumber();
		// Digits 0 to 4 give the five levels in order, and 5 and A give NOT_CRITICAL. Tag 7 gives
		// MEDIUM, so only critical_level is read and critical_level2 is ignored.
		CONTENT_CRITICAL_LEVEL[] expected = {CONTENT_CRITICAL_LEVEL.NOT_CRITICAL, CONTENT_CRITICAL_LEVEL.LOW, CONTENT_CRITICAL_LEVEL.MEDIUM,
			CONTENT_CRITICAL_LEVEL.HIGH, CONTENT_CRITICAL_LEVEL.VERY_HIGH, CONTENT_CRITICAL_LEVEL.NOT_CRITICAL, CONTENT_CRITICAL_LEVEL.NOT_CRITICAL,
			CONTENT_CRITICAL_LEVEL.MEDIUM};
		for (int i = 0; i < expected.length; i++)
			assertEquals("tag " + i, expected[i], r.getAttachedRisk(i, categories("1")).getCritical_level());
	}

	@Test
	public void navigationTrainingKeysCarryNoDepartmentIndex()
	{
		// Navigation keys drop the department index: department_training_id1 is read, and the
		// id0_1 key is ignored.
		DepartmentNavigationRequest r = answer(new DepartmentNavigationRequest(), el("department_xml_trainings_number", 2)
			+ el("department_training_id1", "tr1") + el("department_training_id0_1", "bad") + el("department_training_tags1", "3")
			+ el("department_training0_tag_id1", "t01") + el("department_training1_tag_id0", "t10")
			+ el("department_training0_tag_step1", "2") + el("department_training0_tag_needed1", "true")
			+ el("department_training0_tag_message1", "m") + el("department_training_steps_number1", "4")
			+ el("department_training_step_number1_0", "6") + el("department_training_step_message1_0", "go"));
		assertEquals(2, r.getTrainingsNumber());
		assertEquals("tr1", r.getTrainingID(1));
		assertEquals(3, r.getTrainingTAGSNumber(1));
		// The first argument is the training and the second is the tag, so t01 comes from
		// training0_tag_id1 and not from the decoy training1_tag_id0.
		assertEquals("t01", r.getTrainingTAGID(0, 1));
		assertEquals(2, r.getTrainingTAGStepNumber(0, 1));
		assertTrue(r.getTrainingTAGNeeded(0, 1));
		// Training 1 has no needed key for tag 0, which reads as false.
		assertFalse(r.getTrainingTAGNeeded(1, 0));
		assertEquals("m", r.getTrainingTAGMessage(0, 1));
		assertEquals(4, r.getTrainingStepMessages(1));
		assertEquals(6, r.getTrainingStepNumberMessage(1, 0));
		assertEquals("go", r.getTrainingStepMessage(1, 0));
	}

	@Test
	public void departmentsResourcesComeInFieldOrderAndAMissingCountGivesNone()
	{
		String[] f = {"id", "image", "name", "description", "size", "angle_to_north", "lat", "lng"};
		StringBuilder b = new StringBuilder(el("department_xml_resource_number", 2));
		for (int i = 0; i < 2; i++)
			for (String k : f)
				b.append(el("department_xml_resource_" + k + i, k + i));
		Vector<String[]> deps = answer(new DepartmentsRequest(), b.toString()).getDepartmentsResources();
		assertEquals(2, deps.size());
		// Resource 1's array holds its eight values in the order of f.
		assertEquals("id1|image1|name1|description1|size1|angle_to_north1|lat1|lng1", join(deps.get(1)));
		// Without department_xml_resource_number no resource is read, even though id0 is present.
		assertTrue(answer(new DepartmentsRequest(), el("department_xml_resource_id0", "x")).getDepartmentsResources().isEmpty());
	}

	@Test
	public void contentsToDownloadStartWithTheUriThenTheAttributes()
	{
		TAGContentDescriptionRequest r = answer(new TAGContentDescriptionRequest(), el("num_contents", 2)
			+ "<content0 type=\"TEXT\" priority_level=\"2\">a.txt</content0>");
		// There is one inner vector per counted content, and each entry is a name and value pair.
		Vector<Vector<String[]>> c = r.getContentsToDownload();
		assertEquals(2, c.size());
		// Content 0 yields the uri pair from its text, then type and priority_level as its
		// attributes are written.
		assertEquals(3, c.get(0).size());
		assertEquals("uri|a.txt", join(c.get(0).get(0)));
		assertEquals("type|TEXT", join(c.get(0).get(1)));
		assertEquals("priority_level|2", join(c.get(0).get(2)));
		// Content 1 is counted but absent, so it holds only a uri pair with an empty value.
		assertEquals(1, c.get(1).size());
		assertEquals("uri|", join(c.get(1).get(0)));
		// Without num_contents nothing is returned, even though content0 is present.
		assertTrue(answer(new TAGContentDescriptionRequest(), "<content0>a</content0>").getContentsToDownload().isEmpty());
	}
}
