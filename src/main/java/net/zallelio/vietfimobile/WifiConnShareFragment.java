/*
 * Shows the details of one selected Wi-Fi network and lets the user enter a key and ask to
 * connect. The selected network and its connected flag come from the hosting activity in onAttach,
 * from a saved MAC when the fragment is recreated, or from setVFAPNet. setVFAPNet, onCreateView
 * and configuration changes call validateView, which rebuilds the visibility, text, enabled state
 * and listeners of the widgets. The connect button only forwards the request through the listener,
 * so the activity does the actual connection.
 */
package net.zallelio.vietfimobile;

import android.app.Activity;
import android.app.Fragment;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

public class WifiConnShareFragment extends Fragment {
	/**
	 * Null means nothing is selected, and validateView then hides every control except the title.
	 */
	private VFAPNet vfnet = null;
	/**
	 * True when vfnet is the network the device is on now; this changes the button label and the
	 * hint.
	 */
	private boolean isCurrentConnected = false;
	private VFAPNetListener listener;
	/**
	 * Bundle key under which the selected network's AP MAC is saved and later looked up again.
	 */
	private static final String STATE_SELECTED_VFAPNet = "current_selected_apmac";
	
	/**
	 * Can be called before the view exists; only the fields change then, and onCreateView applies
	 * them later.
	 */
	public void setVFAPNet(VFAPNet v, boolean status) {
		vfnet = v;
		isCurrentConnected = status;
		View view = getView();
        if (view != null)
        	validateView(view);
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Both casts below need the activity to be a VFAPNetListener and a MainActivity, since
		// curSel and wifiListAdapter are read from it.
		if (!(activity instanceof VFAPNetListener) || !(activity instanceof MainActivity))
			throw new ClassCastException(activity.toString()
	                + " must implement onWifiItemSelected");
		listener = (VFAPNetListener) activity;
		vfnet = ((MainActivity)activity).curSel;
		if (vfnet != null) {
			// The adapter decides whether this network is the active one by matching its AP MAC.
			isCurrentConnected = ((MainActivity)activity).wifiListAdapter.isCurrentActiveWifi(vfnet.getAPMac());
		} else
			isCurrentConnected = false;
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Save the current network selection in case we need to recreate the fragment
	    if (vfnet != null)
	        outState.putString(STATE_SELECTED_VFAPNet, vfnet.getAPMac());
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The saved MAC is turned back into a network through the activity's adapter, replacing
		// the one read in onAttach; isCurrentConnected keeps its value from onAttach.
		if (savedInstanceState != null) {
			// Check for our saved state
			if (savedInstanceState.containsKey(STATE_SELECTED_VFAPNet))
				vfnet = ((MainActivity)getActivity()).wifiListAdapter.getItemById(savedInstanceState.getString(STATE_SELECTED_VFAPNet));
		}
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		LayoutInflater inflater = LayoutInflater.from(getActivity());
		ViewGroup viewGroup = (ViewGroup) getView();
		// The old children are removed before inflating into the same root, so the layout for the
		// new configuration replaces the old one instead of stacking on it.
		viewGroup.removeAllViewsInLayout();
		// With a root given, inflate attaches the new views to it and returns the root, so
		// validateView searches the fresh children.
		View view = inflater.inflate(R.layout.frag_wifi_share, viewGroup);
		validateView(view);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// attachToRoot is false because the framework adds the returned view to the container
		// itself.
		View view  = inflater.inflate(R.layout.frag_wifi_share, container, false);
		validateView(view);
		return view;
	}
	
	private void validateView(View view) {
		final TextView textTitle = (TextView) view.findViewById(R.id.titleWifi);
        TextView wifiInfo = (TextView) view.findViewById(R.id.titleWifiInfo);
        final EditText editPSK = (EditText) view.findViewById(R.id.editPSK);
        final TextView textConnHint = (TextView) view.findViewById(R.id.textConnHint);
        final Button btnConnect = (Button) view.findViewById(R.id.btnConnect);
        final CheckBox chkShowPass = (CheckBox) view.findViewById(R.id.checkShowPSK);
        
		if (vfnet == null) {
        	textTitle.setText(R.string.title_no_select);
        	wifiInfo.setVisibility(View.INVISIBLE);
        	textConnHint.setVisibility(View.INVISIBLE);
        	editPSK.setVisibility(View.INVISIBLE);
        	chkShowPass.setVisibility(View.INVISIBLE);
        	btnConnect.setVisibility(View.INVISIBLE);
        } else {
        	wifiInfo.setVisibility(View.VISIBLE);
        	textConnHint.setVisibility(View.VISIBLE);
        	editPSK.setVisibility(View.VISIBLE);
        	chkShowPass.setVisibility(View.VISIBLE);
        	btnConnect.setVisibility(View.VISIBLE);
        	
        	textTitle.setText(vfnet.toString());
        	wifiInfo.setText( 	"BSSID: " + vfnet.getAPMac() + "\n"
        						+ "Security: " + vfnet.getCapa() + "\n"
                                + "Frequency: " + vfnet.getFreq() + "kHz");
        	// Unsupported authentication disables everything, open authentication needs no key,
        	// and any other network gets key entry prefilled with its stored PSK.
        	if (!vfnet.isSupported()) {
				textConnHint.setText(getString(R.string.hint_auth_not_supported));
				editPSK.setText("");
				editPSK.setEnabled(false);
				editPSK.requestFocus();
				chkShowPass.setEnabled(false);
				btnConnect.setEnabled(false);
        	} else {
				if (vfnet.isOpenAuthen()) {
					editPSK.setText("");
					editPSK.setEnabled(false);
					chkShowPass.setEnabled(false);
					textConnHint.setText(getString(R.string.hint_wifi_ready));
				} else {
					editPSK.setEnabled(true);
					if (vfnet.getPSK() != null)
						editPSK.setText(vfnet.getPSK());
					else
						editPSK.setText("");
					chkShowPass.setEnabled(true);
					textConnHint.setText("");
				}
				
				// When connected, the hint is overwritten with the connected message whichever
				// authentication branch ran above.
				if (isCurrentConnected) {
					if (vfnet.isSharable())
						btnConnect.setText(R.string.title_publish);
					else
						btnConnect.setText(R.string.title_nopublish);
						
					textConnHint.setText(getString(R.string.msg_connected));
				} else if (vfnet.isSharable())
					btnConnect.setText(R.string.title_connectpublish);
				else
					btnConnect.setText(R.string.title_connect);

				if (vfnet.isReadyConnect())
					btnConnect.setEnabled(true);
				else
					btnConnect.setEnabled(false);
				
				// Each edit stores the text as the network's PSK and checks again whether
				// connecting is allowed.
				editPSK.addTextChangedListener(new TextWatcher()
				{
					@Override
					public void onTextChanged(CharSequence s, int start, int before, int count) {}

					@Override
					public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

					@Override
					public void afterTextChanged(Editable s) {
						vfnet.setPSK(editPSK.getText().toString());
						if (vfnet.isReadyConnect())
							btnConnect.setEnabled(true);
						else
							btnConnect.setEnabled(false);
					}});
				chkShowPass.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						// Changing the transformation method moves the cursor, so the selection is
						// saved here and restored afterwards.
						int start = editPSK.getSelectionStart();
						int end = editPSK.getSelectionEnd();
						
						if (isChecked) // show password
							editPSK.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
						else // hide password
							editPSK.setTransformationMethod(PasswordTransformationMethod.getInstance());
						
						editPSK.setSelection(start, end);
					}});
				btnConnect.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// A click does nothing on a secured network with an empty key; an open
						// network gets an empty PSK before the ready check.
						if (vfnet.isOpenAuthen() || !editPSK.getText().toString().isEmpty()) {
							if (vfnet.isOpenAuthen())
								vfnet.setPSK("");
							else
								vfnet.setPSK(editPSK.getText().toString());
							
							if (vfnet.isReadyConnect())
								wifiConnect(true);
							else
								textConnHint.setText(getString(R.string.msg_no_edit_psk));
						}
					}
				});
        	}
        }
	}
	
	/**
	 * The connect button always passes true.
	 */
	public void wifiConnect(boolean sharable) {
		listener.onWifiConnect(sharable);
	}
}
