/*
 * Lists networks from the activity's shared adapter and reports each tap to the activity by its
 * position. Rows stay highlighted in single-choice mode only when a share fragment is also on
 * screen.
 */
package net.zallelio.vietfimobile;

import android.app.Activity;
import android.app.ListFragment;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

public class WifiListFragment extends ListFragment {
	private VFAPNetListener listener;
	private VFAPNetAdapter adapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The adapter is set in onAttach, which runs before onCreate.
		setListAdapter(adapter);
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		if (!(activity instanceof VFAPNetListener))
			throw new ClassCastException(activity.toString()
		                + " must implement onWifiItemSelected");
		listener = (VFAPNetListener) activity;
		adapter = ((MainActivity)activity).wifiListAdapter;
	}
	
	@Override
	public void onStart() {
		super.onStart();
		// When in two-pane layout, set the listview to highlight the selected list item
		if (getFragmentManager().findFragmentById(R.id.frag_wifi_share) != null)
			getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);
	}
	
	/**
	 * Sends the same callback as a tap but does not check the row.
	 */
	public void openShareConnect(int pos) {
		listener.onWifiItemSelected(pos);
	}
	
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		listener.onWifiItemSelected(position);
		// Checking the row keeps it highlighted in single-choice mode.
		getListView().setItemChecked(position, true);
	}
}
