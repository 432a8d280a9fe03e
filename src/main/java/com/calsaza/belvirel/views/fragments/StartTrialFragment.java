/*
 * Onboarding page that inflates the fourth guide layout. When startTrial is tapped, it records a
 * tracking event, starts MainActivity and finishes the hosting activity, so Back does not return
 * to onboarding.
 */
package com.calsaza.belvirel.views.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.calsaza.belvirel.MainActivity;
import com.calsaza.belvirel.R;
import com.calsaza.belvirel.util.MixPanelUtil;

public class StartTrialFragment extends OnboardingPageFragment {
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		// attachToRoot is false because the container adds the returned view itself.
		ViewGroup rootView = (ViewGroup) inflater.inflate(
				com.calsaza.belvirel.R.layout.onboarding_guide_4, container, false);
		
		View startTrial = rootView.findViewById(R.id.startTrial);
		startTrial.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				MixPanelUtil.getInstance().getMixpanel().track("Start Trial Press", null);
				startActivity(new Intent(getActivity(),MainActivity.class));
			    // Finishing the hosting activity removes the onboarding screen from the back
			    // stack.
			    getActivity().finish();
			}
			
		});
		
		return rootView;
	}

}
