/*
 * Exercises the privacy dialogs that ProvicyUtil opens over a started game, and reads each one
 * back as the latest dialog from Robolectric's ShadowDialog. The prompt test walks the
 * ClickableSpans in the prompt body and fires each one, so every linked phrase is paired with the
 * listener callback it reaches. The other tests check the text and confirm button of the agreement
 * and privacy dialogs. They also check the feedback dialog's toast on empty input, its loading
 * dialog, and the delayed close that ends with a thanks toast.
 */
package com.renratia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.EditText;
import android.widget.TextView;

import com.renratia.activity.RenraTiaUnityPlayerActivity;
import com.zallalio.utils.privacy.ProvicyUtil;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PrivacyTest {

    /**
     * The generic findViewById casts to TextView at this return. A view of another type with that
     * id fails with ClassCastException, and a missing id gives null.
     */
    private static TextView text(Dialog dialog, int id) {
        return dialog.findViewById(id);
    }

    @Test
    public void promptLinksCallTheListener() {
        RenraTiaUnityPlayerActivity game = Game.start();
        // It is final so the anonymous listener can append to it, and its order records which
        // callback each span click reached.
        final List<String> clicks = new ArrayList<String>();
        ProvicyUtil.showPrompt(game, new ProvicyUtil.OnDialogClickListener() {
            public void onAgreementClick() { clicks.add("agreement"); }
            public void onPrivacyClick() { clicks.add("privacy"); }
            public void onFeedbackClick() { clicks.add("feedback"); }
        });
        Dialog prompt = ShadowDialog.getLatestDialog();
        assertEquals("温馨提示", text(prompt, R.id.tv_dialog_title).getText().toString());
        TextView body = text(prompt, R.id.tv_prompt);
        Spanned spanned = (Spanned) body.getText();
        List<String> linked = new ArrayList<String>();
        // Each span's covered text and its click are recorded in the same pass, so the two lists
        // below line up entry for entry.
        for (ClickableSpan span : spanned.getSpans(0, spanned.length(), ClickableSpan.class)) {
            linked.add(spanned.subSequence(spanned.getSpanStart(span), spanned.getSpanEnd(span)).toString());
            span.onClick(body);
        }
        // Three linked phrases must give exactly three callbacks in the same order, so a span
        // wired to the wrong callback fails the next assertion.
        assertEquals("[《用户协议》, 《隐私政策》, 意见和反馈]", linked.toString());
        assertEquals("[agreement, privacy, feedback]", clicks.toString());
    }

    @Test
    public void agreementAndPrivacyShowTheirAssetTexts() {
        RenraTiaUnityPlayerActivity game = Game.start();
        ProvicyUtil.showAgreement(game);
        // Only the opening of the agreement text is pinned, so the rest of it can change without
        // breaking the test.
        assertTrue(text(ShadowDialog.getLatestDialog(), R.id.tv_prompt).getText().toString().startsWith("用户协议\n\n欢迎使用本应用"));
        ProvicyUtil.showPrivacy(game);
        Dialog privacy = ShadowDialog.getLatestDialog();
        assertEquals("隐私政策", text(privacy, R.id.tv_dialog_title).getText().toString());
        assertTrue(text(privacy, R.id.tv_prompt).getText().toString().contains("仅在您授权后保存"));
        // The confirm button must dismiss the privacy dialog itself, not just stop showing a newer
        // one.
        text(privacy, R.id.tv_confirm).performClick();
        assertFalse(privacy.isShowing());
    }

    @Test
    public void feedbackNeedsTextThenShowsLoadingAndThanks() throws Exception {
        RenraTiaUnityPlayerActivity game = Game.start();
        ProvicyUtil.showFeedback(game);
        Dialog feedback = ShadowDialog.getLatestDialog();
        // With the field empty, confirm only raises a toast and submits nothing.
        text(feedback, R.id.tv_confirm).performClick();
        assertEquals("要先输入内容哦", ShadowToast.getTextOfLatestToast());

        ((EditText) feedback.findViewById(R.id.et_feedback)).setText("更多的车");
        text(feedback, R.id.tv_confirm).performClick();
        // Once there is text, the latest dialog is the loading one, shown while the feedback
        // dialog is still open.
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading.isShowing());
        assertEquals("正在提交", text(loading, R.id.tipTextView).getText().toString());
        assertTrue(loading.findViewById(R.id.loading_view).isShown());

        // The close comes after a delay, so the test sleeps past it and then drains the main
        // looper so the queued dismissals and the thanks toast run.
        Thread.sleep(1300);
        ShadowLooper.idleMainLooper();
        assertFalse(loading.isShowing());
        assertFalse(feedback.isShowing());
        assertEquals("您的反馈已提交", ShadowToast.getTextOfLatestToast());
    }
}
