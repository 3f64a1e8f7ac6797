/*
 * Turns the whole inflated layout into one tap target. A click anywhere on the fragment's root
 * view runs the callback installed through setCallback, and the listener is removed again when the
 * view is destroyed.
 */
package com.rentedex.laundrylink.fragments;

import app.laundry2.Executable;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.rentedex.laundrylink.R;

public class ActionFragment extends Fragment implements View.OnClickListener {
  /**
   * Can be set before or after the view exists. While it is null, clicks do nothing.
   */
  private Executable callback;

  @Override
  public void onDestroyView() {
    super.onDestroyView();

    // Guarded because getView is null when no view was created, and there is then no listener to
    // remove.
    if (getView() != null) {
      getView().setOnClickListener(null);
    }
  }

  void setCallback(Executable callback) {
    this.callback = callback;
  }

  @Nullable
  @Override
  public View onCreateView(
      @NonNull LayoutInflater inflater,
      @Nullable ViewGroup container,
      @Nullable Bundle savedInstanceState
  ) {
    return inflater.inflate(R.layout.fragment_action, container, false);
  }

  @Override
  public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);

    view.setOnClickListener(this);
  }

  @Override
  public void onClick(View v) {
    if (callback != null) {
      callback.execute();
    }
  }
}
