package framework.affichage.desktop;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.WindowManager;

import fr.evvolia.king.R;

public abstract class SingleFragmentActivity extends android.support.v4.app.FragmentActivity {

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	EventFragment fragment;

	protected abstract EventFragment createFragment();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout is set first so R.id.fragment_container exists when the fragment is placed
		// there.
		setContentView(R.layout.single_fragment);
		// A new fragment is created on every onCreate, so createFragment can wire its listeners;
		// replace drops the fragment restored from saved state instead of stacking a second one.
		fragment = createFragment();
		FragmentTransaction fragmentManager = getSupportFragmentManager().beginTransaction();
		fragmentManager.replace(R.id.fragment_container, fragment);
		fragmentManager.commit();
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}
}
