/*
 * Lets the user spend part of their point balance on an announcement. On each resume it fetches
 * the user's current balance through a RoboSpice request. The seek bar turns a share of that
 * balance into a whole number of points, and confirm sends those points in an add-points request.
 * While a request runs, a progress view covers the content. Both add-points outcomes and a failed
 * balance fetch end with the dialog dismissed shortly afterwards, and a successful add also
 * updates the cached user and the announcement locally. The announcement must be set through
 * setAnnouncement, or restored from saved state, before the view is built, because setupViews
 * reads its feature points.
 */
package pl.mivelio.alegratka.dialogs;

import android.content.Intent;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.devspark.appmsg.AppMsg;
import com.octo.android.robospice.GsonSpringAndroidSpiceService;
import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;

import pl.mivelio.alegratka.data.SharedUserData;
import pl.mivelio.alegratka.events.RefreshAlegratkaEvent;
import pl.mivelio.alegratka.model.Announcement;
import pl.mivelio.alegratka.model.User;
import pl.mivelio.alegratka.model.responses.BasicMessageResponse;
import pl.mivelio.alegratka.model.responses.UserLoginResponse;
import pl.mivelio.alegratka.requests.AddPointsRequest;
import pl.mivelio.alegratka.requests.EditUserRequest;
import pl.mivelio.alegratka.utils.BusProvider;
import pl.mivelio.alegratka.utils.RequestHelper;
import pl.renmenix.alegratka.R;

public class AddPointsFragment extends DialogFragment {
  /**
   * Key under which the announcement is stored in the saved-instance bundle, so it survives
   * recreation.
   */
  private static String ANNOUNCEMENT = "announcement";

  private View view = null;
  private TextView remainingPointsTextView = null;
  private TextView pointsTextView = null;
  private TextView openwwwTextView = null;
  private SeekBar pointsSeekBar = null;
  private EditText pointsEditText = null;
  private Button cancelButton = null;
  private Button confirmButton = null;
  private DialogFragment ft = null;
  /**
   * Started in onCreate and stopped in onDestroy; the listener classes below receive the results
   * of requests run on it.
   */
  private SpiceManager contentManager = new SpiceManager(GsonSpringAndroidSpiceService.class);
  /**
   * Balance reported by the server; it stays 0 until the balance request succeeds, so until then
   * the seek bar can only produce 0 points.
   */
  private float remainingPoints = 0;
  /**
   * Amount that confirm sends; only the seek bar listener changes it.
   */
  private int pointsToAdd = 0;
  private View progressView = null;
  private LinearLayout dialogContainer = null;
  private SharedUserData userData = null;
  private Announcement announcement = null;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // The view must be assigned before setupViews, which looks up every child through it.
    view = inflater.inflate(R.layout.fragment_addpoints, null);

    setupViews();


    // Removes the title bar; the window feature is requested here, before the fragment's view is
    // attached to the dialog.
    getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

    return view;
  }

  public void setAnnouncement(Announcement announcement) {
    this.announcement = announcement;
  }


  /**
   * While a request runs the dialog cannot be cancelled, so back or an outside tap cannot close it
   * mid-request; INVISIBLE keeps the content's space, so the dialog keeps its size.
   */
  public void showProgress(boolean show) {
    if(show){
      setCancelable(false);
    }else{
      setCancelable(true);
    }
    progressView.setVisibility(show ? View.VISIBLE : View.GONE);
    dialogContainer.setVisibility(show ? View.INVISIBLE : View.VISIBLE);
  }

  private void setupViews() {
    progressView = view.findViewById(R.id.dialog_addpoints__progress);
    dialogContainer = (LinearLayout) view.findViewById(R.id.dialog_addpoints__content);
    remainingPointsTextView = (TextView) view.findViewById(R.id.dialog_addpoints__points_remaining_text_view);
    openwwwTextView = (TextView) view.findViewById(R.id.dialog_addpoints__open_www);
    // Adds the underline flag while keeping the paint flags already set.
    openwwwTextView.setPaintFlags(openwwwTextView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
    openwwwTextView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.add_points_www)));
        startActivity(browserIntent);
      }
    });
    pointsTextView = (TextView) view.findViewById(R.id.dialog_addpoints__points_text_view);
    pointsSeekBar = (SeekBar) view.findViewById(R.id.dialog_addpoints__points_seek_bar);
    pointsSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
      @Override
      public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Progress is treated as a percentage of the balance, e.g. balance 250 and progress 37
        // gives 2.5 * 37 = 92.5, which rounds to 93 points.
        if (progress > 0 && remainingPoints > 0) {
          pointsToAdd = Math.round(remainingPoints / 100 * progress);
          pointsEditText.setText(String.valueOf(pointsToAdd) + " pkt");
          confirmButton.setEnabled(true);
        } else {
          // Zero progress or an empty balance always leaves 0 points and confirm disabled.
          pointsEditText.setText("0 pkt");
          pointsToAdd = 0;
          confirmButton.setEnabled(false);
        }
      }

      @Override
      public void onStartTrackingTouch(SeekBar seekBar) {

      }

      @Override
      public void onStopTrackingTouch(SeekBar seekBar) {

      }
    });
    pointsEditText = (EditText) view.findViewById(R.id.dialog_addpoints__points_edit_text);
    cancelButton = (Button) view.findViewById(R.id.dialog_addpoints__cancel_button);
    confirmButton = (Button) view.findViewById(R.id.dialog_addpoints__confirm_button);
    confirmButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        showProgress(true);
        // The amount is passed into the listener at click time, so the local bookkeeping on
        // success uses exactly the amount that was sent.
        contentManager.execute(new AddPointsRequest(userData.getUser().getUserId(), announcement.getAnnouncementId(), pointsToAdd),
            new AddPointsListener(pointsToAdd));
      }
    });
    // Confirm stays disabled until the seek bar yields a positive amount.
    confirmButton.setEnabled(false);
    cancelButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        getDialog().dismiss();
      }
    });
    // Needs a non-null announcement at this point.
    pointsTextView.setText(announcement.getFeaturePoints() + " pkt");
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    userData = SharedUserData.getInstance(getActivity());
    setRetainInstance(false);
    ft = this;
    contentManager.start(getActivity());
    // Restores the announcement when the fragment is recreated, since setAnnouncement is not
    // called again.
    if(savedInstanceState != null){
      this.announcement = (Announcement) savedInstanceState.getSerializable(ANNOUNCEMENT);
    }
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    outState.putSerializable(ANNOUNCEMENT, this.announcement);
  }

  @Override
  public void onResume() {
    super.onResume();
    showProgress(true);
    // The user id alone is sent, and the response's user supplies the current code quantity; this
    // runs on every resume, so the balance is refreshed each time.
    contentManager.execute(new EditUserRequest(userData.getUser().getUserId(), null, null),
        new EditUserListener());
  }

  @Override
  public void onDestroy() {
    contentManager.shouldStop();
    super.onDestroy();
  }


  private class EditUserListener implements RequestListener<UserLoginResponse> {

    @Override
    public void onRequestFailure(SpiceException spiceException) {
      showProgress(false);
      AppMsg.makeText(getActivity(), R.string.dialog_addpoints__feature_failed, AppMsg.STYLE_ALERT)
          .show();
      new Handler().postDelayed(new Runnable() {
        @Override
        public void run() {
          // The dialog may already be gone when the delayed task runs.
          if(getDialog() != null){
            getDialog().dismiss();
          }
        }
      }, 100);
    }

    @Override
    public void onRequestSuccess(UserLoginResponse userLoginResponse) {
      showProgress(false);
      remainingPoints = userLoginResponse.getUser().getCodeQuantity();
      if (remainingPoints == 0) {
        // With no balance the seek bar is locked, so confirm can never be enabled.
        pointsSeekBar.setEnabled(false);
      }
      remainingPointsTextView.setText(Math.round(remainingPoints) + " pkt");
    }
  }

  private class AddPointsListener implements RequestListener<BasicMessageResponse> {
    Integer points;

    public AddPointsListener(Integer points) {
      this.points = points;
    }

    @Override
    public void onRequestFailure(SpiceException ex) {
      // A server message containing this token selects the specific not-enough-points message; any
      // other failure gets the generic one.
      if(RequestHelper.getMessage(ex).contains("BRAK_ILOSC_KODOW")){
        AppMsg.makeText(getActivity(), R.string.dialog_addpoints__feature_failed_no_points, AppMsg.STYLE_ALERT).show();
      }else{
        AppMsg.makeText(getActivity(), R.string.dialog_addpoints__feature_failed, AppMsg.STYLE_ALERT).show();
      }
      new Handler().postDelayed(new Runnable() {
        @Override
        public void run() {
          if(getDialog() != null){
            getDialog().dismiss();
          }
        }
      }, 100);
    }

    @Override
    public void onRequestSuccess(BasicMessageResponse response) {
      AppMsg.makeText(getActivity(), R.string.dialog_addpoints__feature_success, AppMsg.STYLE_CONFIRM)
          .show();

      User updatedUser = userData.getUser();
      // Mirrors the server change locally, e.g. balance 250 with 93 points added leaves 150 on the
      // user and adds 93 to the announcement.
      updatedUser.setCodeQuantity(updatedUser.getCodeQuantity() - points);
      announcement.setFeaturePoints(announcement.getFeaturePoints() + points);
      userData.saveUser(updatedUser);

      // Lets subscribers reload their data after the change.
      BusProvider.getInstance().post(new RefreshAlegratkaEvent());

      new Handler().postDelayed(new Runnable() {
        @Override
        public void run() {
          if(getDialog() != null){
            getDialog().dismiss();
          }
        }
      }, 100);
    }
  }
}
