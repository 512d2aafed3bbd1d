/*
 * Shows full-screen dialogs for a privacy prompt, a user agreement, a privacy policy and a
 * feedback form, all built by one private showDialog method. The prompt's text carries three
 * clickable spans, and each one only calls back into an OnDialogClickListener; the listener
 * decides what happens next and may call showAgreement, showPrivacy or showFeedback. The agreement
 * and policy texts are read from assets as UTF-8. Feedback mode swaps the text view for an editor
 * and runs a timed loading dialog before it closes.
 */
package com.zallalio.utils.privacy;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.zallalio.tocacars.R;
import com.zallalio.utils.loading.LoadingDialog;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.Timer;
import java.util.TimerTask;

public class ProvicyUtil
{
    public static void showPrompt(final Activity activity, final OnDialogClickListener listener)
    {


        // The span offsets below are fixed character indices into this exact text: 16–22 covers
        // 《用户协议》 with its brackets, 24–30 covers 《隐私政策》, and 79–84 covers the closing 意见和反馈. Any
        // change to the wording before these phrases must shift the numbers to match.
        String promptMessage = "在你使用APP服务前,请认真阅读《用户协议》以及《隐私政策》全部条款，你同意并接受全部条款后再开始使用我们的服务。\n" +
                "客服邮箱:help@x.example\n\n" +
                "意见和反馈";
        SpannableString spannableString = new SpannableString(promptMessage);
        //给"用户协议"添加点击事件
        spannableString.setSpan(new ClickableSpan()
        {
            @Override
            public void onClick(View widget)
            {
                // A tap only forwards to the listener; this class opens no dialog of its own for
                // link taps.
                listener.onAgreementClick();
            }

            @Override
            public void updateDrawState(TextPaint ds)
            {
                // Replaces the default link paint so this span is drawn blue and underlined.
                ds.setColor(Color.parseColor("#2196F3"));
                ds.setUnderlineText(true);
            }
        }, 16, 22, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        //给"隐私政策"添加点击事件
        spannableString.setSpan(new ClickableSpan()
        {
            @Override
            public void onClick(View widget)
            {
                listener.onPrivacyClick();
            }

            @Override
            public void updateDrawState(TextPaint ds)
            {
                ds.setColor(Color.parseColor("#2196F3"));
                ds.setUnderlineText(true);
            }
        }, 24, 30, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);

        //给"意见和反馈"添加点击事件
        spannableString.setSpan(new ClickableSpan()
        {
            @Override
            public void onClick(View widget)
            {
                listener.onFeedbackClick();
            }

            @Override
            public void updateDrawState(TextPaint ds)
            {
                // setTextSize on a TextPaint takes pixels, so this link is 40 px tall on every
                // screen density.
                ds.setTextSize(40);
                ds.setColor(Color.parseColor("#F44336"));
            }
        }, 79, 84, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);

        // false selects the read-only mode with a single confirm button that only dismisses.
        showDialog(activity, "温馨提示", spannableString, false);
    }


    public static void showAgreement(final Activity activity)
    {
        // The asset is read line by line, and a newline is appended after each line.
        String agreement = getDataFromAssets(activity, "userContract.txt");
        showDialog(activity, "用户协议", new SpannableString(agreement), false);
    }

    public static void showPrivacy(final Activity activity)
    {
        String privacy = getDataFromAssets(activity, "privatePolicy.txt");
        showDialog(activity, "隐私政策", new SpannableString(privacy), false);
    }

    public static void showFeedback(final Activity activity)
    {
        // The empty text is never displayed, because feedback mode hides the prompt view.
        showDialog(activity, "意见和反馈", new SpannableString(""), true);
    }

    /**
     * Builds a full-screen dialog from R.layout.dialog in one of two modes. isFeedback false shows
     * the spannable text with a single dismissing confirm button. isFeedback true shows an editor
     * with confirm and cancel buttons. In both modes the width is set to 90% of the display after
     * the dialog is shown.
     */
    private static void showDialog(final Activity activity, String titleStr, SpannableString spannableString, boolean isFeedback)
    {

        //全屏样式的自定义对话框
        final Dialog customDialog = new Dialog(activity, R.style.FullScreenDialog);
        final LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.dialog, null);
        TextView tvDialogTitle = view.findViewById(R.id.tv_dialog_title);
        TextView tvPrompt = view.findViewById(R.id.tv_prompt);
        final EditText etFeedback = view.findViewById(R.id.et_feedback);
        TextView tvConfirm = view.findViewById(R.id.tv_confirm);
        TextView tvCancle = view.findViewById(R.id.tv_cancle);



        tvDialogTitle.setText(titleStr);
        // LinkMovementMethod routes taps to the ClickableSpans; without it the links would still
        // be drawn but clicks would do nothing.
        tvPrompt.setMovementMethod(LinkMovementMethod.getInstance());

        if (isFeedback)
        {
            // Created once per dialog, so the confirm handler and the timer callback share this
            // instance.
            final LoadingDialog loadingDialog = new LoadingDialog(activity, "正在提交");
            tvPrompt.setVisibility(View.GONE);
            etFeedback.setVisibility(View.VISIBLE);
            etFeedback.setHint("\n亲，有什么不足的地方，尽管说出来，您的每一个反馈我们都会认真阅读，并尽快处理。\n\n\n");
            tvCancle.setVisibility(View.VISIBLE);
            tvConfirm.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {

                    // Empty input keeps the dialog open and shows a toast; only non-empty text
                    // starts the submit sequence.
                    if (etFeedback.getText().length() == 0)
                    {
                        Toast.makeText(activity, "要先输入内容哦", Toast.LENGTH_SHORT).show();
                    } else
                    {
                        loadingDialog.show();
                        final Timer timer = new Timer();
                        // The task runs once after 1000 ms on the Timer's background thread, so
                        // all dialog and toast work is posted back to the UI thread.
                        timer.schedule(new TimerTask()
                        {
                            @Override
                            public void run()
                            {
                                // One run only, so the timer's thread can end.
                                timer.cancel();
                                activity.runOnUiThread(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        // The loading dialog is closed before its parent is
                                        // dismissed, which stops the ring animation first.
                                        loadingDialog.close();
                                        customDialog.dismiss();
                                        Toast.makeText(activity, "您的反馈已提交", Toast.LENGTH_SHORT).show();
                                    }
                                });
                            }
                        }, 1000);
                    }
                }
            });

            tvCancle.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    customDialog.dismiss();
                }
            });
        } else
        {
            // Hides the editor and the cancel button, leaving only the text and a confirm button.
            etFeedback.setVisibility(View.GONE);
            tvPrompt.setVisibility(View.VISIBLE);
            tvPrompt.setText(spannableString);

            tvCancle.setVisibility(View.GONE);
            tvConfirm.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    customDialog.dismiss();
                }
            });
        }






        customDialog.setContentView(view);
        customDialog.show();

        //获取屏幕的宽度
        Display display = activity.getWindowManager().getDefaultDisplay();
        WindowManager.LayoutParams layoutParams = customDialog.getWindow().getAttributes();
        // For example, a 1080 px wide display gives (int)(1080 * 0.9) = 972 px. The height stays
        // as the style and layout define it.
        layoutParams.width = (int) (display.getWidth() * 0.9);  //设置宽度
        customDialog.getWindow().setAttributes(layoutParams);
    }



    /**
     * 从assets文件夹中读取文本文件内容
     */
    public static String getDataFromAssets(Context context, String fileName)
    {
        String result = null;
        // try-with-resources closes the asset stream whether or not the read succeeds. If the open
        // fails, the stack trace is printed and null is returned.
        try (InputStream is = context.getAssets().open(fileName))
        {
            result = getString(is);
        } catch (IOException e)
        {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * readLine strips every line ending and a newline is appended after each line, so "a\r\nb"
     * becomes "a\nb\n" and an empty stream gives "".
     */
    public static String getString(InputStream is)
    {

        //按UTF-8逐行读取输入流并转换成一个字符串
        InputStreamReader inputStreamReader = null;
        try
        {
            inputStreamReader = new InputStreamReader(is, "UTF-8");
        } catch (UnsupportedEncodingException e1)
        {
            e1.printStackTrace();
        }
        BufferedReader reader = new BufferedReader(inputStreamReader);
        StringBuffer sb = new StringBuffer("");
        String line;
        try
        {
            // An IOException ends the loop, and the text read up to that point is still returned.
            while ((line = reader.readLine()) != null)
            {
                sb.append(line);
                sb.append("\n");
            }
        } catch (IOException e)
        {
            e.printStackTrace();
        }
        return sb.toString();
    }


    /**
     * Receives taps on the three links in the prompt text; each method is called from a
     * ClickableSpan click handler.
     */
    public interface OnDialogClickListener
    {
        void onAgreementClick();
        void onPrivacyClick();
        void onFeedbackClick();

    }
}
