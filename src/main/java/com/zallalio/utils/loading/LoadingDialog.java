/*
 * Wraps a non-cancelable Dialog around an inflated layout that holds a circular ring view and a
 * tip text. show displays the dialog and starts the ring animation, and close stops the animation
 * and dismisses the dialog. close also clears the dialog reference, so one instance serves a
 * single show–close cycle.
 */
package com.zallalio.utils.loading;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renratia.R;

/**
 * 带圆形进度条和提示文字的加载对话框
 *
 */


public class LoadingDialog
{

    LVCircularRing mLoadingView;
    Dialog mLoadingDialog;

    public LoadingDialog(Context context, String msg)
    {
        LayoutInflater inflater = LayoutInflater.from(context);
        // The layout is inflated with no parent, so its root layout params are not applied; the
        // MATCH_PARENT params passed to setContentView below size the content instead.
        View v                  = inflater.inflate(R.layout.loadlayout, null);// 得到加载view
        LinearLayout layout = (LinearLayout) v.findViewById(R.id.dialog_view);// 加载布局
        mLoadingView = (LVCircularRing) v.findViewById(R.id.loading_view);
        TextView tv = (TextView) v.findViewById(R.id.tipTextView);// 提示文字
        tv.setText(msg);// 设置加载信息
        mLoadingDialog = new Dialog(context, com.zallalio.tocacars.R.style.loading_dialog);// 创建自定义样式dialog

        mLoadingDialog.setCancelable(false);// 不可以用“返回键”取消
        mLoadingDialog.setContentView(layout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));// 设置布局
    }

    public void show()
    {
        mLoadingDialog.show();
        // The animation starts only after the dialog is shown, so the ring is not animated while
        // hidden.
        mLoadingView.startAnim();
    }

    public void close()
    {
        // After the first close this field is null, so calling close again does nothing.
        if (mLoadingDialog != null)
        {
            mLoadingView.stopAnim();
            mLoadingDialog.dismiss();
            mLoadingDialog = null;
        }
    }

}
