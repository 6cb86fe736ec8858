/*
 * Checks that AppList.parseJson takes one page envelope per call and adds its apps to the ones
 * already held.
 */
package cn.raltelio.market.data.gift;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppListTest {

	@Test
	public void pageOfAppsIsParsedFromTheEnvelopeAndMergedIntoTheList() throws Exception {
		AppList list = new AppList();
		list.parseJson("{\"Code\":0,\"PageIndex\":1,\"RowCount\":3,\"Data\":["
				+ "{\"AppId\":101,\"Title\":\"A\",\"PackageName\":\"p.a\",\"VersionCode\":12,\"Size\":2048},"
				+ "{\"AppId\":102,\"Title\":\"B\",\"ClassId\":3}]}");
		// The second page carries Data as a JSON string rather than an array and has no RowCount,
		// so the count expected below stays the first page's 3.
		list.parseJson("{\"PageIndex\":2,\"Data\":\"[{\\\"AppId\\\":103,\\\"Title\\\":\\\"C\\\"}]\"}");

		assertEquals(2, list.getPageIndex());
		assertEquals(3, list.getRowCount());
		assertEquals(3, list.getApps().size());
		AppInfo first = list.getApps().get(0);
		assertEquals(101, first.getAppId());
		assertEquals("p.a", first.getPackageName());
		assertEquals(12, first.getVersionCode());
		assertEquals(2048, first.getSize());
		// A ClassId missing from an app object is expected to read as -1.
		assertEquals(-1, first.getClassId());
		assertEquals(3, list.getApps().get(1).getClassId());
		assertEquals("C", list.getApps().get(2).getTitle());
	}
}
