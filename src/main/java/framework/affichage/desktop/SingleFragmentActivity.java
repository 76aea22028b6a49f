package framework.affichage.desktop;

import android.os.Bundle;
import android.support.v4.app.s_2;
import android.view.WindowManager;

import res.IdRes;
import res.LayoutRes;

public abstract class SingleFragmentActivity extends android.support.v4.app.h_2 {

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
		// The layout is set first so IdRes.fragment_container exists when the fragment is placed
		// there.
		setContentView(LayoutRes.single_fragment);
		// A new fragment is created on every onCreate.
		fragment = createFragment();
		s_2 fragmentManager = L().a();
		fragmentManager.b(IdRes.fragment_container, fragment);
		fragmentManager.f();
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}
}
