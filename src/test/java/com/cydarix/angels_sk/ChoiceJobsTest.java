/*
 * Drives the choice of hospital and department as a user would: each test signs in, picks by
 * scanning a QR code or tapping a list row, checks which flipper screen is shown and what the
 * model loaded, and ends with the server unreachable to check the refusal toast and the screen
 * kept.
 */
package com.cydarix.angels_sk;

import static org.junit.Assert.*;

import android.widget.Button;
import android.widget.ListView;

import java.io.File;

import org.junit.Test;

/**
 * Jobs 5 and 6: choosing the hospital and the department, by QR code or from the lists.
 */
public class ChoiceJobsTest extends AngelsTestCase
{
	@Test
	public void hospitalByQrCodeOrFromTheListAndBack() throws Exception
	{
		startMain();
		signIn("user_0");
		click(R.id.hospitals_list_auto_button_manual_select);
		// Screen 2 is the manual hospital list, 3 hospital scanning, 4 the manual department list,
		// 5 department scanning and 6 department navigation, as the assertions below show.
		assertEquals(2, displayedChild());
		ListView list = activity.findViewById(R.id.hospitals_list_manual_listview_hospitals);
		assertEquals(2, list.getAdapter().getCount());
		click(R.id.hospitals_list_manual_button_back);
		assertEquals(3, displayedChild());
		// A code with nothing after the prefix leaves the screen on hospital scanning.
		scan("ANGELS");
		assertEquals(3, displayedChild());

		request("ANGELS::2");
		assertEquals(5, displayedChild());
		assertEquals("Ospedale Santa Maria", model().getCurrentHospital().getName());
		assertEquals(2, model().getDepartments().size());

		click(R.id.departments_list_auto_button_back);
		click(R.id.hospitals_list_auto_button_manual_select);
		// Row 0 loads a hospital with three departments, whose first map image is saved as a local
		// file.
		clickRow(R.id.hospitals_list_manual_listview_hospitals, 0);
		waitForData();
		assertEquals(5, displayedChild());
		assertEquals(3, model().getDepartments().size());
		assertTrue(new File(model().getDepartments().get(0).getMap().getMap_image()).isFile());

		click(R.id.departments_list_auto_button_back);
		serverDown();
		// The request fails to connect: a toast appears, the screen stays on hospital scanning,
		// and the departments loaded earlier stay in the hospital list.
		request("ANGELS::1");
		assertEquals(string(R.string.data_not_found_message), toastText());
		assertEquals(3, displayedChild());
		assertEquals(3, model().getHospitals().get(0).getDepartments().size());
	}

	@Test
	public void departmentByQrCodeWithATagOrFromTheListAndBack() throws Exception
	{
		startMain();
		signIn("user_0");
		request("ANGELS::1");
		scan("ANGELS");
		assertEquals(5, displayedChild());
		// The part after ";;" names a tag, so the department opens with tag 112 already read and
		// its name on the info button two frames later.
		request("ANGELS::11;;112");
		assertEquals(6, displayedChild());
		assertEquals("11", model().getCurrentDepartment().getID());
		frames(2);
		assertEquals("Reagents cabinet", ((Button) activity.findViewById(R.id.department_navigation_button_info_current)).getText().toString());

		click(R.id.department_navigation_button_back);
		assertEquals(5, displayedChild());
		click(R.id.departments_list_auto_button_manual_select);
		assertEquals(4, displayedChild());
		assertEquals(string(R.string.text_selected_hospital_description) + " Ospedale San Giovanni", text(R.id.departments_list_manual_selected_hospital));
		click(R.id.departments_list_manual_button_back);
		assertEquals(5, displayedChild());

		click(R.id.departments_list_auto_button_manual_select);
		clickRow(R.id.departments_list_manual_listview, 1);
		waitForData();
		assertEquals(6, displayedChild());
		assertEquals("12", model().getCurrentDepartment().getID());
		assertEquals(2, model().getCurrentDepartment().getMap().getDepartment_tags().size());

		click(R.id.department_navigation_button_back);
		// An empty tag part after ";;" still opens department 13.
		request("ANGELS::13;;");
		assertEquals(6, displayedChild());
		assertEquals("13", model().getCurrentDepartment().getID());

		click(R.id.department_navigation_button_back);
		serverDown();
		request("ANGELS::11");
		assertEquals(string(R.string.data_not_found_message), toastText());
		assertEquals(5, displayedChild());
	}
}
