/*
 * Checks the command record list and the pull-to-refresh LJListView it uses. The adapter counts a
 * pull header at position 0 and, while more pages may exist, a footer at the end. A footer click
 * loads the next page of 30; a touch drag pulls to refresh. Each request is held until the list is
 * told it stopped.
 */
package com.yw.cay;

import static org.junit.Assert.assertEquals;

import android.view.MotionEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import com.yw.views.LJListView;
import testsupport.AppTestBase;

public class CommandRecordTest extends AppTestBase {

	static View footer(ListView list) {
		ListAdapter adapter = list.getAdapter();
		// The footer is the adapter's last view, and clicking it asks for more.
		return adapter.getView(adapter.getCount() - 1, null, list);
	}

	/** Pulls the list down 300 px with a finger. */
	static void pull(ListView list) {
		list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 50, 10, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 50, 310, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 50, 310, 0));
	}

	/** The command name in the given record row (position 0 is the pull header). */
	static String name(ListView list, int row) {
		return ((TextView) list.getAdapter().getView(row + 1, null, list).findViewById(R.id.txt_name)).getText().toString();
	}

	@Test
	public void recordsPageLoadMoreAndRefresh() {
		Command command = CommandTest.openCommand();
		click(command, R.id.iv_commandPage_record);
		CommandRecord record = start(CommandRecord.class, awaitStarted(CommandRecord.class));
		ListView list = (ListView) record.findViewById(R.id.xlv);
		CommandTest.settle();
		// First page: 30 records plus header and footer.
		assertEquals(30 + 2, list.getCount());
		assertEquals("SOS number", name(list, 0));
		assertEquals("Tracking mode", name(list, 1));
		footer(list).performClick();
		CommandTest.settle();
		// The second page brings 35 in all; the footer is gone because fewer than 30 came back,
		// leaving only the header.
		assertEquals(35 + 1, list.getCount());
		assertEquals("Arm", name(list, 34));

		// A newly sent command pulled in appears on top: 36 records plus the header.
		CommandTest.confirm(command, 2);
		pull(list);
		CommandTest.settle();
		assertEquals(36 + 1, list.getCount());
		assertEquals("Cut oil", name(list, 0));

		// The refresh button reloads a first page of 30 and brings the footer back.
		click(record, R.id.btn_refresh);
		list.scrollListBy(list.getHeight());
		CommandTest.settle();
		assertEquals(30 + 2, list.getCount());
		assertEquals("Cut oil", name(list, 0));

		// A refresh with fewer than 30 new rows leaves the older pages to load.
		CommandTest.confirm(command, 3);
		pull(list);
		CommandTest.settle();
		// The 30 earlier records plus the new one, with header and footer.
		assertEquals(31 + 2, list.getCount());
		assertEquals("Arm", name(list, 0));
	}

	@Test
	public void listAsksOnceUntilStopped() {
		LJListView list = new LJListView(RuntimeEnvironment.getApplication(), null);
		list.setAdapter(new ArrayAdapter<String>(RuntimeEnvironment.getApplication(), android.R.layout.simple_list_item_1, new String[0]));
		list.setPullLoadEnable(true, "");
		list.setPullRefreshEnable(true);
		final int[] calls = new int[2];
		list.setXListViewListener(new LJListView.RefreshListener() {
			public void onRefresh() {
				calls[0]++;
			}

			public void onLoadMore() {
				calls[1]++;
			}
		});
		footer(list).performClick();
		footer(list).performClick();
		pull(list);
		pull(list);
		// A second footer click or pull while one is pending is ignored; stopRefresh and
		// stopLoadMore let the next one through.
		assertEquals(1, calls[0]);
		assertEquals(1, calls[1]);
		list.stopRefresh();
		list.stopLoadMore();
		footer(list).performClick();
		pull(list);
		assertEquals(2, calls[0]);
		assertEquals(2, calls[1]);
	}
}
