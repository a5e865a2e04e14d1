/*
 * Base activity giving screens toolbar helpers, a loading view, a reusable toast and keyboard
 * hiding. Umeng analytics calls are gated on the stored privacy_agreement flag. The activity is
 * registered with the CMGlobal singleton from onCreate until onDestroy. Detail fragments are shown
 * in place on a pad (IsPad); on other devices they go to DetailActivity through
 * CMGlobal.mDetailFragment. One shared OnFragmentResultListener gets results through
 * onActivityResult or, on a pad, through onBackStackChanged once the "dialog"-tagged fragment is
 * gone.
 */
package com.soldenor.mlplayer;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.umeng.analytics.MobclickAgent;
import com.soldenor.mlplayer.phone.DetailActivity;
import com.soldenor.mlplayer.ui.MaterialProgressDrawable;
import com.soldenor.mlplayer.utils.SharedPreferenceUtils;
import com.soldenor.mlplayer.utils.StatusBarUtil;
import com.soldenor.wdxuexi.R;

import java.lang.ref.WeakReference;

/**
 * activity的基类，统一定制一些功能
 */
public class BaseActivity extends AppCompatActivity implements FragmentManager.OnBackStackChangedListener {
    private TextView mTitleTextView = null;
    Toolbar mToolbar = null;
    SharedPreferenceUtils sharedPreferenceUtils = null;
    private LinearLayout mLoading = null;
    private MaterialProgressDrawable mProgress = null;

    @Override
    public void setTitle(CharSequence title) {
        // The title view is looked up lazily and cached only once found. Without R.id.titletext in
        // the current layout, for example before setContentView, the call does nothing.
        if (mTitleTextView == null) {
            View nView = findViewById(R.id.titletext);
            if (nView == null) return;
            mTitleTextView = (TextView) nView;
        }
        mTitleTextView.setText(title == null ? "" : title.toString());
    }

    @Override
    public void setTitle(int titleId) {
        setTitle(getString(titleId));
    }

    /**
     * titlebar默认返回按钮
     */
    public void setLeftBack() {
        // Both helpers return silently if the layout has no R.id.toolbar. The icon is set first,
        // then the click handler finishes the activity.
        setLeftNaviImg(R.drawable.top_but_back_fg);
        setLeftOnClick(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * 自定义返回图片
     *
     * @param id
     */
    public void setLeftNaviImg(int id) {
        if (mToolbar == null) {
            View nView = findViewById(R.id.toolbar);
            if (nView == null)
                return;
            mToolbar = (Toolbar) nView;
        }
        if (id == 0) {
            mToolbar.setNavigationIcon(null);
            return;
        }

        mToolbar.setNavigationIcon(id);

    }

    /**
     * 自定义返回按钮点击事件
     *
     * @param l
     */
    public void setLeftOnClick(View.OnClickListener l) {
        if (mToolbar == null) {
            View nView = findViewById(R.id.toolbar);
            if (nView == null)
                return;
            mToolbar = (Toolbar) nView;
        }
        mToolbar.setNavigationOnClickListener(l);
    }

    public void setMenu(int resId) {
        if (mToolbar == null) {
            View nView = findViewById(R.id.toolbar);
            if (nView == null)
                return;
            mToolbar = (Toolbar) nView;
        }
        // Clearing first makes repeated calls replace the menu rather than append to it. A resId
        // of 0 leaves the menu empty.
        mToolbar.getMenu().clear();

        if (resId == 0)
            return;

        mToolbar.inflateMenu(resId);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This helper is read again in onResume and onPause, so a subclass must call
        // super.onCreate before those run.
        sharedPreferenceUtils = SharedPreferenceUtils.newInstance(new WeakReference<Context>(this));
        if (sharedPreferenceUtils.getBoolean("privacy_agreement", false)) {
            //友盟统计设置
            MobclickAgent.setDebugMode(true);
        }

        // Paired with DelCurContext in onDestroy. Together they keep this activity registered with
        // CMGlobal only while it is alive.
        CMGlobal.getInstance().AddCurContext(this);
        StatusBarUtil.StatusBarLightMode(this, true);

        // Extra pixel height that isShouldHideInput adds below a focused EditText, so taps just
        // under the field keep the keyboard open.
        defaultheight = getResources().getDimensionPixelOffset(R.dimen.dimen200);
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        setStatusBar();
    }

    protected void setStatusBar() {
        StatusBarUtil.setColor(this, getResources().getColor(R.color.theme_white));
    }


    @Override
    protected void onResume() {
        super.onResume();
        if (sharedPreferenceUtils.getBoolean("privacy_agreement", false)) {
            //友盟统计代码
            MobclickAgent.onResume(this);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (sharedPreferenceUtils.getBoolean("privacy_agreement", false)) {
            //友盟统计代码
            MobclickAgent.onPause(this);
        }
    }

    @Override
    protected void onDestroy() {
        CMGlobal.getInstance().DelCurContext(this);
        super.onDestroy();
    }

    public void PushFragmentToDetails(BaseFragment frag, String name) {
        PushFragmentTo(frag, name, android.R.id.content);
    }

    /**
     * On a pad, the fragment replaces the contents of layoutId and goes on the back stack under
     * name, so Back pops it. Otherwise the fragment is parked in the single
     * CMGlobal.mDetailFragment field for DetailActivity, and its hashCode travels as the "hash"
     * extra. A later push replaces the parked fragment.
     */
    public synchronized void PushFragmentTo(BaseFragment frag, String name, int layoutId) {
        if (CMGlobal.getInstance().IsPad()) {
            FragmentManager fmgr = getSupportFragmentManager();
            FragmentTransaction ftrans = fmgr.beginTransaction();
            ftrans.replace(layoutId, frag);
            ftrans.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            ftrans.addToBackStack(name);
            ftrans.commit();

        } else {
            Intent it = new Intent();
            it.setClass(this, DetailActivity.class);
            it.putExtra("hash", frag.hashCode());
            CMGlobal.getInstance().mDetailFragment = frag;
            startActivity(it);
        }
    }

    public void PushFragmentToDetails(BaseFragment frag) {
        PushFragmentToDetails(frag, null);
    }

    public void ShowDialogFragment(BaseFragment frag) {
        if (CMGlobal.getInstance().IsPad()) {
            FragmentManager fmgr = getSupportFragmentManager();
            FragmentTransaction ftrans = fmgr.beginTransaction();
            // Any fragment already under the "dialog" tag is removed in the same transaction, so
            // only the new one is shown. The back-stack entry lets Back dismiss it and triggers
            // onBackStackChanged.
            Fragment prev = fmgr.findFragmentByTag("dialog");
            if (prev != null) {
                ftrans.remove(prev);
            }
            ftrans.addToBackStack(null);
            frag.show(ftrans, "dialog");
        } else {
            Intent it = new Intent();
            it.setClass(this, DetailActivity.class);
            it.putExtra("hash", frag.hashCode());
            CMGlobal.getInstance().mDetailFragment = frag;
            startActivity(it);
        }
    }

    /*
    * PushFragmentToDetails(包括startFragmentForResult)使用注意事项（主要是pad上）
    *
    * fragment关闭前往fragment中添回调，然后finish()返回，
    * 或者返回键返回，dialogFragment场景会执行onBackStackChanged简介调用回调处理。
    * */
    public void startDialogFragmentForResult(BaseFragment mDetailFragment, int requestCode,
                                             OnFragmentResultListener mFragListener) {
        // On a pad, the result is reset to code 0 with null data, and this activity listens for
        // back-stack changes until the dialog closes. On a phone, the result arrives through
        // onActivityResult instead.
        if (CMGlobal.getInstance().IsPad()) {
            this.mFragListener = mFragListener;
            this.mFragResult = 0;
            this.mData = null;
            this.mRequestCode = requestCode;

            this.getSupportFragmentManager().addOnBackStackChangedListener(this);
            ShowDialogFragment(mDetailFragment);
        } else {
            this.mFragListener = mFragListener;
            Intent it = new Intent();
            it.setClass(this, DetailActivity.class);
            it.putExtra("hash", mDetailFragment.hashCode());
            CMGlobal.getInstance().mDetailFragment = mDetailFragment;
            this.startActivityForResult(it, requestCode);
        }
    }

    /**
     * resultCode传如有需要的话，在fragment中返回带的resultCode参数。
     * 注意pad上dialogfragment和fragment的区别
     */
    int mFragResult = 0;
    /**
     * Pad-path result state passed to the listener by onBackStackChanged. The fields are
     * package-private, so code in this package can set them before the dialog closes.
     */
    int mRequestCode = 0;
    Intent mData = null;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The listener is not cleared after delivery. Later activity results also reach it until
        // setmFragListener or another start call replaces it.
        if (this.mFragListener != null) {
            mFragListener.onFragmentResult(requestCode, resultCode, data);
        }
    }

    OnFragmentResultListener mFragListener = null;

    public interface OnFragmentResultListener {
        public void onFragmentResult(int requestCode, int resultCode, Intent data);
    }

    @Override
    public void onBackStackChanged() {
        FragmentManager fm = getSupportFragmentManager();
        Fragment prev = fm.findFragmentByTag("dialog");
        // Fires on every back-stack change but reports only once no "dialog"-tagged fragment
        // remains, then unregisters. Example: showing the dialog adds an entry and the tag is
        // found, so nothing happens. Pressing Back pops it, the lookup returns null, and the
        // listener receives the stored values once.
        if (prev == null) {
            if ((this.mFragListener) != null) {
                mFragListener.onFragmentResult(mRequestCode, mFragResult, mData);
            }
            fm.removeOnBackStackChangedListener(this);
        }
    }

    public void startFragmentForResult(Intent intent, int requestCode, OnFragmentResultListener mFragListener) {
        this.mFragListener = mFragListener;
        startActivityForResult(intent, requestCode);
    }

    public void setmFragListener(OnFragmentResultListener mFragListener) {
        this.mFragListener = mFragListener;
    }

    /**
     * Does nothing until initLoading has found R.id.dialog_view. initLoading sets mProgress in the
     * same branch as mLoading, so it is non-null here.
     */
    public void startWait() {
        if (mLoading != null) {
            mLoading.setVisibility(View.VISIBLE);
            mProgress.start();
        }

    }

    public void cancelWait() {
        if (mLoading != null) {
            mLoading.setVisibility(View.GONE);
            mProgress.stop();
        }
    }

    public void initLoading() {
        mLoading = findViewById(R.id.dialog_view);
        if (mLoading != null) {
            ImageView mLoadView = mLoading.findViewById(R.id.loadView);

            this.mProgress = new MaterialProgressDrawable(this, mLoadView);
            mProgress.updateSizes(0);

            mLoadView.setImageDrawable(mProgress);
        }
    }

    /*软键盘隐藏*/
    public interface OnInputMethodListener {
        void onInputMethodHiden(boolean visible);
    }

    OnInputMethodListener inputMethodListener = null;

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // The event is always passed on to super, so hiding the keyboard never consumes the touch.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            View v = getCurrentFocus();
            if (isShouldHideInput(v, ev)) {
                if (inputMethodListener != null) {
                    inputMethodListener.onInputMethodHiden(true);
                }
                hideSoftInput(v.getWindowToken());
            }
        }
        return super.dispatchTouchEvent(ev);
    }


    int defaultheight = 0;

    /**
     * True only when the focused view is an EditText and the touch lies outside a box running from
     * the field's left edge to CMGlobal.mWidth, and from its top to its bottom plus defaultheight.
     * Example: a field at (40, 300) with height 100 and defaultheight 200 keeps the keyboard for y
     * strictly between 300 and 600. A tap at y 650 returns true.
     */
    private boolean isShouldHideInput(View v, MotionEvent event) {
        if (v != null && (v instanceof EditText)) {
            int[] leftTop = {0, 0};
            //获取输入框当前的location位置
            v.getLocationInWindow(leftTop);
            int left = leftTop[0];
            int top = leftTop[1];
            int bottom = top + v.getHeight() + defaultheight;
            int right = CMGlobal.mWidth;
            if (event.getX() > left && event.getX() < right
                    && event.getY() > top && event.getY() < bottom) {
                // 点击的是输入框区域，保留点击EditText的事件
                return false;
            } else {
                return true;
            }
        }
        return false;
    }


    private void hideSoftInput(IBinder token) {
        if (token != null) {
            InputMethodManager manager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            manager.hideSoftInputFromWindow(token, InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    private Toast mToast = null;

    public void toastShow(CharSequence text) {
        // Cancelling the previous toast makes rapid calls replace the message instead of queueing
        // several.
        if (mToast != null) {
            mToast.cancel();
        }
        mToast = Toast.makeText(this, text, Toast.LENGTH_SHORT);
        mToast.show();
    }

    public void toastShow(int resId) {
        if (mToast != null) {
            mToast.cancel();
        }
        mToast = Toast.makeText(this, resId, Toast.LENGTH_SHORT);
        mToast.show();
    }

}
