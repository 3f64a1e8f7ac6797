/*
 * Shows the signed-in user's card balance, bonus, account number and promotion text from the
 * shared UserSession, switching between a balance panel and a bonus panel. onRefreshUpdate fills
 * every label and runs both when view state is restored and whenever the host drives the Lifecycle
 * refresh, while onRefreshBegin and onRefreshEnd do nothing. Taps on the add-cash and card-guide
 * buttons both go to one ClickListener set through setListener, and the listener cannot tell which
 * button was pressed.
 */
package com.rentedex.laundrylink.fragments;

import app.laundry2.ClickListener;
import app.laundry2.Lifecycle;
import app.util.CommonUtils;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.rentedex.laundrylink.R;
import com.rentedex.laundrylink.SharedApplication;
import com.rentedex.laundrylink.usersession.UserSession;

public class CardBalanceFragment extends Fragment implements Lifecycle, View.OnClickListener {
    /**
     * Optional, and while it is unset button taps do nothing.
     */
    private ClickListener listener;

    /**
     * The buttons are looked up before super.onDestroyView() and their listeners cleared after it, so this
     * relies on requireView() still holding both buttons at that point.
     */
    @Override
    public void onDestroyView() {
        ImageView addCashButton = (ImageView) requireView().findViewById(R.id.addCashButton);
        ImageView cardGuideButton = (ImageView) requireView().findViewById(R.id.cardGuideButton);

        super.onDestroyView();

        addCashButton.setOnClickListener(null);
        cardGuideButton.setOnClickListener(null);
    }


    void setListener(ClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void onRefreshEnd() {
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        ImageView addCashButton = (ImageView) view.findViewById(R.id.addCashButton);
        ImageView cardGuideButton = (ImageView) view.findViewById(R.id.cardGuideButton);

        // Clicks are routed to onClick, and onDestroyView clears both listeners again.
        addCashButton.setOnClickListener(this);
        cardGuideButton.setOnClickListener(this);
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        // Reuses onRefreshUpdate to refresh the labels.
        onRefreshUpdate();
    }


    @Override
    public void onRefreshUpdate() {
        UserSession userInfo = SharedApplication.getInstance().getUserSession();

        // With no view from getView() there is nothing to fill, so the method returns.
        if (getView() == null) {
            return;
        }

        TextView balanceTitle = (TextView) requireView().findViewById(R.id.userBalanceTitle);
        TextView balanceLabel = (TextView) requireView().findViewById(R.id.userBalance);
        TextView bonusLabel = (TextView) requireView().findViewById(R.id.userBonus);
        TextView promoText = (TextView) requireView().findViewById(R.id.promoText);
        TextView accountLabel = (TextView) requireView().findViewById(R.id.userAccount);
        FrameLayout balancePanel = (FrameLayout) requireView().findViewById(R.id.balancePanel);
        FrameLayout bonusPanel = (FrameLayout) requireView().findViewById(R.id.bonusPanel);
        // These defaults are what is shown when there is no card information or no positive
        // account number.
        double userBalance = 0;
        int accountNumber = 0;

        if (userInfo.getCardInformation() != null) {
            accountNumber = CommonUtils.parseIntOr(userInfo.getCardInformation().AccountNumber, 0);

            // The balance is read only for a positive account number: if AccountNumber parses to
            // 1234, Balance is loaded, but if it yields 0 or less, the shown balance stays 0.
            if (accountNumber > 0) {
                userBalance = userInfo.getCardInformation().Balance;
            }
        }

        // Bonus mode puts the formatted balance in userBalance and the bonus count in userBonus
        // and shows bonusPanel, while the other branch folds the balance into the USER_BALANCE
        // title string and shows balancePanel. Exactly one of the two panels is visible
        // afterwards.
        if (userInfo.isBonusEnabled()) {
            balanceLabel.setText(CommonUtils.formatCurrency(userBalance));

            if (userInfo.getCardInformation() != null) {
                bonusLabel.setText(CommonUtils.formatInteger(userInfo.getCardInformation().Bonus));
            } else {
                bonusLabel.setText(CommonUtils.formatInteger(0));
            }

            balancePanel.setVisibility(View.GONE);
            bonusPanel.setVisibility(View.VISIBLE);
        } else {
            balanceTitle.setText(getString(R.string.USER_BALANCE, CommonUtils.formatCurrency(userBalance)));

            balancePanel.setVisibility(View.VISIBLE);
            bonusPanel.setVisibility(View.GONE);
        }

        // accountNumber can only be above 0 if getCardInformation() was non-null when it was read
        // above, which the dereference here relies on. With no positive number, the label shows a
        // formatted "0" instead.
        if (accountNumber > 0) {
            accountLabel.setText(getString(R.string.USER_ACCOUNT, CommonUtils.formatUuid(userInfo.getCardInformation().AccountNumber)));
        } else {
            accountLabel.setText(getString(R.string.USER_ACCOUNT, CommonUtils.formatUuid("0")));
        }

        // The promotion and account labels are always filled with text, and their visibility is
        // set separately from the session flags below.
        promoText.setText(getString(R.string.PROMOTION, userInfo.getPromoText()));

        if (userInfo.isPromoVisible()) {
            promoText.setVisibility(View.VISIBLE);
        } else {
            promoText.setVisibility(View.GONE);
        }

        if (userInfo.isAccountVisible()) {
            accountLabel.setVisibility(View.VISIBLE);
        } else {
            accountLabel.setVisibility(View.GONE);
        }
    }

    @Override
    public void onRefreshBegin() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.view_balance, container, false);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.addCashButton || view.getId() == R.id.cardGuideButton) {
            if (listener != null) {
                listener.onClicked();
            }
        }
    }
}
