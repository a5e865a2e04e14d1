/*
 * Hosts a fragment taken from a shared global slot as the whole content of this screen, and closes
 * at once unless the launching intent's "hash" extra equals that fragment's hashCode (a missing
 * extra is read as 0). A recreated instance with saved state is not restored; it shows a toast and
 * closes. On the first resume it finds the view with id flingcontainer and, if it is one of three
 * custom layouts, registers itself for fling callbacks. A rightward fling closes the screen, and
 * back presses go to the fragment first.
 */
package com.soldenor.mlplayer.phone;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import com.soldenor.mlplayer.BaseActivity;
import com.soldenor.mlplayer.BaseFragment;
import com.soldenor.mlplayer.CMGlobal;
import com.soldenor.mlplayer.ui.FrameLayoutCustom;
import com.soldenor.mlplayer.ui.LinearLayoutCustom;
import com.soldenor.mlplayer.ui.OnFlingListener;
import com.soldenor.mlplayer.ui.RelativeLayoutCustom;
import com.soldenor.wdxuexi.R;

public class DetailActivity extends BaseActivity implements OnFlingListener {

	private BaseFragment fragment;
	/**
	 * Set after the first lookup in onResume, so the listener search runs once per instance even
	 * when no container is found.
	 */
	private boolean mCheckFlingView;

	public DetailActivity() {
		mCheckFlingView = false;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		fragment = CMGlobal.getInstance().mDetailFragment;
		if (savedInstanceState == null) {
			// Only show the fragment the caller handed over
			if (fragment.hashCode() != getIntent().getIntExtra("hash", 0)) {
				finish();
				return;
			}
			// The fragment fills the window's content root and is added only on a fresh start.
			getSupportFragmentManager().beginTransaction().add(android.R.id.content, this.fragment).commit();
		} else {
			// Saved state means the fragment would not be reattached here, so the screen closes.
			Toast.makeText(this, "DetailActivity no branch ", Toast.LENGTH_LONG).show();
			finish();
			return;
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
    protected void setStatusBar(){
        super.setStatusBar();
    }


	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Returning false reports touches as unhandled here; swipes are detected by the fling
		// container.
		return false;
	}

	@Override
	public void onResume() {
		super.onResume();
		if (!mCheckFlingView) {
			View decorView = getWindow().getDecorView();
			View flingcontainer = decorView.findViewById(R.id.flingcontainer);
			if (flingcontainer != null) {
				if (flingcontainer instanceof LinearLayoutCustom) {
					((LinearLayoutCustom) flingcontainer).setOnFlingListener(this);
				} else if (flingcontainer instanceof FrameLayoutCustom) {
					((FrameLayoutCustom) flingcontainer).setOnFlingListener(this);
				} else if (flingcontainer instanceof RelativeLayoutCustom) {
					((RelativeLayoutCustom) flingcontainer).setOnFlingListener(this);
				}
			}
			mCheckFlingView = true;
		}
	}

	@Override
	public void OnFling(int fling) {
		// Only a rightward fling closes the screen; other directions are ignored.
		if (fling == FLING_RIGHT) {
			finish();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		// A true result means the fragment used the back press, so the screen stays open.
		if (fragment != null && fragment.onBackPressed())
			return;
		super.onBackPressed();
	}
}
