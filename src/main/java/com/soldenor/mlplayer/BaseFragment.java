/*
 * Base fragment that pages can also show as a dialog, with title, toolbar, loading, empty-state
 * and toast helpers. onActivityCreated finds the toolbar, title bar, loading and empty views in
 * the fragment's layout, so the toolbar helpers do nothing before then. finish() pops the back
 * stack on a pad and closes the hosting activity otherwise, mirroring how BaseActivity pushes
 * fragments.
 */
package com.soldenor.mlplayer;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;

import com.facebook.drawee.view.SimpleDraweeView;
import com.soldenor.mlplayer.ui.MaterialProgressDrawable;
import com.soldenor.mlplayer.ui.smarttablayout.SmartTabLayout;
import com.soldenor.mlplayer.utils.StatusBarUtil;
import com.soldenor.wdxuexi.R;

/*
 * Fragment to provide a better usability.
 */
public class BaseFragment extends DialogFragment {
    private TextView mTitleTextView = null;
    protected SmartTabLayout titleSmart;
    protected SimpleDraweeView mLeftImage = null;  //用于文章详情返回，如增加的关闭按钮等等...
    private LinearLayout mLoading = null;
    protected View mTitleView = null;
    protected Toolbar mToolbar = null;
    protected Dialog mLoadDialog = null;

    public void finish() {
        if (CMGlobal.getInstance().IsPad()) {
            getFragmentManager().popBackStack();
        } else {
            getActivity().finish();
        }
    }

    public void setTitle(CharSequence title) {
        if (getView() == null) return;
        if (mTitleTextView == null) {
            View nView = getView().findViewById(R.id.titletext);
            if (nView == null) return;
            mTitleTextView = (TextView) nView;
        }
        mTitleTextView.setText(title == null ? "" : title.toString());

        // A text title replaces the tab strip, if one was assigned.
        if (titleSmart != null) {
            titleSmart.setVisibility(View.GONE);
        }
    }

    public void setTitle(int titleId) {
        setTitle(getActivity().getString(titleId));
    }

    public void setLeftBack() {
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
     * @param id
     */
    public void setLeftNaviImg(int id) {
        if (mToolbar == null) {
            return;
        }
        // Changing the icon hides the custom mLeftImage. A following setLeftOnClick therefore
        // attaches to the toolbar navigation button.
        if (mLeftImage != null)
            mLeftImage.setVisibility(View.GONE);
        if (id == 0) {
            mToolbar.setNavigationIcon(null);
            return;
        }
        mToolbar.setNavigationIcon(id);
    }

    /**
     * 自定义返回按钮点击事件
     * @param l
     */
    public void setLeftOnClick(View.OnClickListener l) {
        if (mToolbar == null) {
            return;
        }
        // The listener goes to whichever back control is visible: the custom image if shown,
        // otherwise the toolbar button.
        if (mLeftImage != null && mLeftImage.getVisibility() == View.VISIBLE) {
            mLeftImage.setOnClickListener(l);
        } else {
            mToolbar.setNavigationOnClickListener(l);
        }
    }

    public void setMenu(int id) {
        if (mToolbar == null) return;

        mToolbar.getMenu().clear();

        if (id == 0) return;
        mToolbar.inflateMenu(id);
    }

    public void setMenuOnClick(Toolbar.OnMenuItemClickListener l) {
        if (mToolbar == null) return;
        mToolbar.setOnMenuItemClickListener(l);
    }

    /*
     * Once a DialogFragment will call this setStyle first,which make a fragment
     * DialogFrament looks ok
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // STYLE_NO_FRAME with theme 0 applies to every instance, so a fragment shown through
        // ShowDialogFragment draws without the default dialog frame.
        setStyle(DialogFragment.STYLE_NO_FRAME, 0);
    }

    @Override
    public void onDestroyView() {
        // Views are released because the fragment can outlive its view on the back stack. setTitle
        // looks the title view up again afterwards.
        titleSmart = null;
        mTitleView = null;
        mTitleTextView = null;
        mLeftImage = null;
        super.onDestroyView();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setStatusBar();

        // getView() must be non-null here, so subclasses must create a view. Any lookup below
        // returns null if the layout lacks that id.
        mLoading = getView().findViewById(R.id.dialog_view);
        if (mLoading != null) {
            ImageView mLoadView = mLoading.findViewById(R.id.loadView);

            this.mProgress = new MaterialProgressDrawable(getActivity(), mLoadView);
            mProgress.updateSizes(0);

            mLoadView.setImageDrawable(mProgress);
        }

        emptyLayout = getView().findViewById(R.id.emptyLayout);
        emptyText = getView().findViewById(R.id.emptyText);

        mTitleView = getView().findViewById(R.id.titlebar);
        mToolbar = getView().findViewById(R.id.toolbar);
    }

    protected void setStatusBar() {
        StatusBarUtil.setColor(getActivity(), getResources().getColor(R.color.theme_white));
    }

    LinearLayout emptyLayout = null;
    TextView emptyText = null;

    public enum EmptyType {
        Search, Empty, Network, Web, Train, LearnProjectRank, ProjectTask, EXAM,
        TOPIC, FAVORITE, DOWNLOAD, RECORD, ATTENTION, COMMENT, WAITING,
        EXERCISE, TUTOR, SUBORDINATE_RECORD
    }

    protected LinearLayout getEmptyLayout(EmptyType type) {
        if (emptyLayout != null) {
            emptyLayout.setClickable(false);
            // Only Web, Network and Empty set text and icon; Search and other types return the
            // layout as last configured. Only Web makes it clickable, calling emptyRefresh on tap.
            switch (type) {
                case Search:

                    break;
                case Web:
                    emptyText.setText(R.string.web_interd);
                    emptyText.setCompoundDrawablesWithIntrinsicBounds(
                            0, R.drawable.but_webrefresh_fg, 0, 0);
                    emptyLayout.setClickable(true);
                    emptyLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            emptyRefresh();
                        }
                    });
                    break;
                case Network:
                    emptyText.setText(R.string.justempty_network);
                    emptyText.setCompoundDrawablesWithIntrinsicBounds(
                            0, R.drawable.empty_wangluo, 0, 0);
                    break;
                case Empty:
                    emptyText.setText(R.string.empty_content);
                    emptyText.setCompoundDrawablesWithIntrinsicBounds(
                            0, R.drawable.empty_neirong, 0, 0);
                    break;
            }
        }
        return emptyLayout;
    }

    /**
     * Please see emptyLayout.setClickable(true); in getEmptyLayout,once we click
     * the empty view, this method will be invoked.
     */
    protected void emptyRefresh() {
        // The default only hides the empty layout. It is protected so a subclass can add its own
        // reload.
        if (emptyLayout != null) {
            emptyLayout.setVisibility(View.GONE);
            // 刷新方式自定义
        }
    }



    public void showCallbackMsg(int errCode) {
        // Code -33 shows the sensitive-word message. Other codes show a toastStr the caller set
        // beforehand or, if none, the network-error message. Clearing toastStr afterwards limits a
        // custom message to one call.
        if (errCode == -33) {
            this.toastStr = getString(R.string.has_sensitive_word);
        } else if (toastStr == null) {
            toastStr = getString(R.string.networkerr);
        }
        if (toastStr != null)
            toastShow(toastStr);
        toastStr = null;
    }

    public String toastStr = null;

    public void cancelWait() {
        if (mLoading != null) {
            mLoading.setVisibility(View.GONE);
            mProgress.stop();
        }
        // Stopping both the inline progress and any loading dialog here lets one call end either
        // kind of wait.
        if (mLoadDialog != null) {
            mLoadDialog.dismiss();
        }
    }

    //for progress.
    private MaterialProgressDrawable mProgress = null;
    private Toast mToast = null;

    public void toastShow(CharSequence text) {
        if (mToast != null) {
            mToast.cancel();
        }
        // Cancelling the previous toast keeps only the latest message on screen.
        mToast = Toast.makeText(getActivity(), text, Toast.LENGTH_SHORT);
        mToast.show();
    }

    public void toastShow(int resId) {
        if (mToast != null) {
            mToast.cancel();
        }
        mToast = Toast.makeText(getActivity(), resId, Toast.LENGTH_SHORT);
        mToast.show();
    }

    /**
     * Handle the back event.
     */
    public boolean onBackPressed() {
        // Returns false to report that Back was not handled; a subclass may return true to claim
        // it.
        return false;
    }

}
