/*
 * Shows a store's contact details as HTML built from the UserSession, with call and feedback
 * buttons whose taps go to a Startable and a Pausable set by the host. The host may set the hide
 * flags and listeners before the view exists. onViewCreated applies the flags and wires the
 * buttons, onRefreshUpdate rebuilds the text on view restore and on each refresh, and
 * onDestroyView unwires the buttons. onRefreshBegin and onRefreshEnd do nothing.
 */
package com.rentedex.laundrylink.fragments;

import app.laundry.AppConfig;
import app.laundry2.Lifecycle;
import app.laundry2.Pausable;
import app.laundry2.Startable;
import app.util.CommonUtils;

import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.rentedex.laundrylink.R;
import com.rentedex.laundrylink.SharedApplication;
import com.rentedex.laundrylink.defs.StoreMessage;

public class StoreInfoFragment extends Fragment implements View.OnClickListener, Lifecycle {

    private Button callButton;
    private Button emailButton;
    /**
     * Both default to false, so both buttons show unless the host calls the hide methods first.
     */
    private boolean hideCallButton = false;
    private boolean hideEmailButton = false;
    /**
     * Either listener may stay null, and onClick then ignores taps on that button.
     */
    private Startable callListener;
    private Pausable emailListener;

    private static Spanned toSpanned(String message) {
        // Legacy mode keeps block-level tags such as h3 and p as blocks separated by blank lines.
        return Html.fromHtml(message, Html.FROM_HTML_MODE_LEGACY);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Assumes onViewCreated has run, since both buttons are dereferenced without a null check.
        callButton.setOnClickListener(null);
        emailButton.setOnClickListener(null);
        callButton = null;
        emailButton = null;
    }

    /**
     * Both hide flags are read only in onViewCreated, so they must be set before the view is created. A later
     * call does not change an existing view.
     */
    void hideCallButton() {
        hideCallButton = true;
    }

    void hideEmailButton() {
        hideEmailButton = true;
    }


    @Override
    public void onRefreshEnd() {
    }

    void setCallListener(Startable listener) {
        this.callListener = listener;
    }

    void setEmailListener(Pausable listener) {
        this.emailListener = listener;
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        callButton = (Button) view.findViewById(R.id.callButton);
        emailButton = (Button) view.findViewById(R.id.feedbackButton);

        if (hideCallButton) {
            callButton.setVisibility(View.GONE);
        }

        if (hideEmailButton) {
            emailButton.setVisibility(View.GONE);
        }

        callButton.setOnClickListener(this);
        emailButton.setOnClickListener(this);
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        // Refills the text whenever saved view state is restored, so it does not wait for the
        // host's next refresh.
        onRefreshUpdate();
    }

    /**
     * Rebuilds the text from the session each time it is called, and returns early when getView() gives
     * no view.
     */
    @Override
    public void onRefreshUpdate() {
        if (getView() == null) {
            return;
        }

        SharedApplication application = SharedApplication.getInstance();
        TextView infoView = (TextView) getView().findViewById(R.id.storeInfoText);
        StringBuilder infoBuilder = new StringBuilder();

        String title = application.getUserSession().getTitle();
        String description = application.getUserSession().getDescription();
        String phone = application.getUserSession().getPhone();
        String email = application.getUserSession().getStoreEmail();
        String slogan = application.getUserSession().getSlogan();
        StoreMessage storeMessage = application.getUserSession().getStoreMessage();

        // The phone is normalized before both the emptiness checks and the tel: link, so the value
        // that is tested is the same one that is linked.
        phone = CommonUtils.normalizePhoneDigits(phone);

        if (!TextUtils.isEmpty(title)) {
            infoBuilder.append("<h3>").append(title).append("</h3>");
        }

        if (!TextUtils.isEmpty(description)) {
            // Carriage-return plus line-feed pairs become HTML breaks, since Html.fromHtml
            // collapses raw newlines. A lone line feed is left as it is.
            description = description.replaceAll("\\r\\n", "<br>");

            infoBuilder.append(description).append("<br>").append("<br>");
        }

        if (!TextUtils.isEmpty(slogan)) {
            String formattedSlogan = String.format("<i>\"%s\"</i>", slogan);

            infoBuilder.append(formattedSlogan).append("<br>").append("<br>");
        }

        // The store message does not count toward the fallback check below, so in legacy mode it
        // can appear alongside the default contact lines.
        if (AppConfig.isLegacyMode() && !TextUtils.isEmpty(storeMessage.Message)) {
            String formattedMessage = String.format("<strong>%s</strong>",
                    getString(R.string.store_info_message));

            infoBuilder.append(formattedMessage).append("<br>").append(storeMessage.Message);
            infoBuilder.append("<br>").append("<br>");
        }

        // The contact header appears only when there is both a phone and a valid email. With just
        // one of them, that contact line is shown without a header.
        if (!TextUtils.isEmpty(phone) && CommonUtils.isEmail(email)) {
            String formattedHeader = String.format("<strong>%s</strong>",
                    getString(R.string.store_info_contact_header));

            infoBuilder.append(formattedHeader).append("<br>");
        }

        if (!TextUtils.isEmpty(phone)) {
            String formattedNumber = String.format("%s: <a href=tel:%s>%s</a>",
                    getString(R.string.store_info_phone_number), phone,
                    CommonUtils.formatPhoneNumber(phone));

            infoBuilder.append(formattedNumber).append("<br>");
        }

        if (CommonUtils.isEmail(email)) {
            String formattedEmail = String.format("%s: <a href=mailto:%s>%s</a>",
                    getString(R.string.store_info_email_address), email, email);

            infoBuilder.append(formattedEmail);
        }

        // These fallback contact values are used only when the store supplies no title,
        // description, slogan, phone or valid email.
        String defaultPhone = "5550100123";
        String defaultEmail = "help@support.example";

        // A session with all five of these fields empty gets the header, the default phone link
        // and the default email link. A session that has only a slogan gets none of them.
        if (TextUtils.isEmpty(title) && TextUtils.isEmpty(description) &&
                TextUtils.isEmpty(slogan) && TextUtils.isEmpty(phone) &&
                !CommonUtils.isEmail(email)) {
            String formattedHeader = String.format("<strong>%s</strong>",
                    getString(R.string.store_info_contact_header));
            String formattedNumber = String.format("%s: <a href=tel:%s>%s</a>",
                    getString(R.string.store_info_phone_number), defaultPhone,
                    CommonUtils.formatPhoneNumber(defaultPhone));
            String formattedEmail = String.format("%s: <a href=mailto:%s>%s</a>",
                    getString(R.string.store_info_email_address), defaultEmail, defaultEmail);

            infoBuilder.append(formattedHeader).append("<br>");
            infoBuilder.append(formattedNumber).append("<br>");
            infoBuilder.append(formattedEmail);
        }

        String formattedCopyright = String.format("<small>%s</small>",
                getString(R.string.store_info_copyright));
        infoBuilder.append("<p>").append(formattedCopyright).append("</p>");

        infoView.setText(toSpanned(infoBuilder.toString()));
        // LinkMovementMethod makes the tel: and mailto: anchors respond to taps inside the
        // TextView.
        infoView.setMovementMethod(LinkMovementMethod.getInstance());
    }

    @Override
    public void onRefreshBegin() {
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.callButton) {
            if (callListener != null) {
                callListener.start();
            }
        } else if (view.getId() == R.id.feedbackButton) {
            if (emailListener != null) {
                emailListener.pause();
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.view_info, container, false);
    }
}
