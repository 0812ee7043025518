/*
 * Shows a numeric keypad on which the user types a stop number of fixed length, one digit per
 * press. The digits are kept in mPin and shown in one text view per digit. The host activity must
 * implement FragmentListener. It supplies the digit count (unless the fragment arguments carry
 * one), the valid stop numbers checked when View Stop is pressed, and the color-scheme choice, and
 * it receives the accepted number. Views are looked up in onCreateView, but digit slots, the
 * listener lookup and the first coloring happen in onActivityCreated. While started, the fragment
 * listens to the application model and recolors when tour colors finish loading.
 */
package com.alsanix.android.ui.tourstop;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alsanix.android.R;
import com.alsanix.android.core.MYTApplication;
import com.alsanix.android.util.MYTColorPalette;

import java.util.List;

import nz.co.jsalibrary.android.event.JSAOnEventListener;
import nz.co.jsalibrary.android.event.events.JSAPropertyChangeEvent;

public class MYTKeypadFragment extends Fragment implements JSAOnEventListener<JSAPropertyChangeEvent> {

  /**
   * Contract the host activity has to fulfil; onActivityCreated throws an IllegalStateException
   * when the activity does not implement it.
   */
  public interface FragmentListener {

    boolean useAppColorScheme();

    /**
     * Consulted only when the fragment arguments carry no digit count.
     */
    int getNumDigits();

    /**
     * The whole typed string is matched with contains, so an entry is accepted only if it equals
     * an element exactly, leading zeros included.
     */
    @NonNull List<String> getValidStopNumbers();

    void onStopEntered(@NonNull String stopNumber);
  }

  /**
   * Argument key for the digit count; when present it takes precedence over
   * FragmentListener.getNumDigits().
   */
  private static final String EXTRA_NUMBER_DIGITS = "EXTRA_NUMBER_DIGITS";

  private View mParentContainer;
  /**
   * Made visible when View Stop is pressed with an unmatched entry; any digit press, or a delete
   * press that removes a digit, hides it again.
   */
  private View mErrorTextView;
  /**
   * Holds one inflated text view per digit, and updateView casts child i to TextView, so it must
   * contain only those children, in order.
   */
  private LinearLayout mTextContainer;

  /**
   * Digits typed so far. onNumberEntry never lets it grow past mNumDigits, and an empty string
   * means nothing has been entered.
   */
  private String mPin = "";
  private FragmentListener mFragmentListener;
  private Button mButtonOne;
  private Button mButtonTwo;
  private Button mButtonThree;
  private Button mButtonFour;
  private Button mButtonFive;
  private Button mButtonSix;
  private Button mButtonSeven;
  private Button mButtonEight;
  private Button mButtonNine;
  private Button mButtonZero;
  private Button mViewStopButton;
  private ImageButton mDeleteButton;

  private int mNumDigits;

  /**
   * Set at the end of onActivityCreated, once the digit slots exist and the listener is known;
   * updateView and recolorViews do nothing while it is false.
   */
  private boolean mViewsInitialised;

  /**
   * A count passed here overrides whatever the host returns from getNumDigits.
   */
  public static MYTKeypadFragment newInstance(final int numDigits) {
    final Bundle args = new Bundle();
    MYTKeypadFragment fragment = new MYTKeypadFragment();
    args.putInt(EXTRA_NUMBER_DIGITS, numDigits);
    fragment.setArguments(args);
    return fragment;
  }

  @Override public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.keypad_fragment, container, false/*attachToRoot*/);

    mParentContainer = view.findViewById(R.id.parent_container);

    mErrorTextView = view.findViewById(R.id.invalid_stop_text_view);
    mTextContainer = (LinearLayout) view.findViewById(R.id.text_container);

    // 'View Stop' button
    mViewStopButton = (Button) view.findViewById(R.id.button_view_stop);
    mViewStopButton.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(final View v) {
        // Exact match against the host's list: with valid stops ["012"], pressing 1 then 2 gives
        // "12", which is rejected.
        boolean validStop = mFragmentListener.getValidStopNumbers().contains(mPin);

        if (validStop) {
          mFragmentListener.onStopEntered(mPin);
        } else {
          // The rejected entry stays in place so the user can correct it with delete.
          mErrorTextView.setVisibility(View.VISIBLE);
        }
      }
    });

    // delete button
    mDeleteButton = (ImageButton) view.findViewById(R.id.button_delete);
    mDeleteButton.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(final View v) {
        // Pressing delete on an empty entry changes nothing, and the error text stays as it was.
        if (mPin.length() != 0) {
          // Drops only the last digit, e.g. "472" becomes "47".
          mPin = mPin.substring(0, mPin.length() - 1);
          mErrorTextView.setVisibility(View.INVISIBLE);
          updateView();
        }
      }
    });

    // buttons 0-9
    mButtonOne = (Button) view.findViewById(R.id.button_one);
    mButtonTwo = (Button) view.findViewById(R.id.button_two);
    mButtonThree = (Button) view.findViewById(R.id.button_three);
    mButtonFour = (Button) view.findViewById(R.id.button_four);
    mButtonFive = (Button) view.findViewById(R.id.button_five);
    mButtonSix = (Button) view.findViewById(R.id.button_six);
    mButtonSeven = (Button) view.findViewById(R.id.button_seven);
    mButtonEight = (Button) view.findViewById(R.id.button_eight);
    mButtonNine = (Button) view.findViewById(R.id.button_nine);
    mButtonZero = (Button) view.findViewById(R.id.button_zero);

    mButtonOne.setOnClickListener(mButtonOneListener);
    mButtonTwo.setOnClickListener(mButtonTwoListener);
    mButtonThree.setOnClickListener(mButtonThreeListener);
    mButtonFour.setOnClickListener(mButtonFourListener);
    mButtonFive.setOnClickListener(mButtonFiveListener);
    mButtonSix.setOnClickListener(mButtonSixListener);
    mButtonSeven.setOnClickListener(mButtonSevenListener);
    mButtonEight.setOnClickListener(mButtonEightListener);
    mButtonNine.setOnClickListener(mButtonNineListener);
    mButtonZero.setOnClickListener(mButtonZeroListener);

    return view;
  }

  @Override public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);

    // Keeps this fragment object across activity re-creation such as rotation, so mPin survives,
    // while onCreateView rebuilds the views each time.
    super.setRetainInstance(true);

    // The listener has to be the host activity itself; otherwise the check below throws on first
    // creation.
    if (getActivity() instanceof FragmentListener) {
      mFragmentListener = (FragmentListener) getActivity();
    }

    if (mFragmentListener == null) {
      throw new IllegalStateException("Must supply fragment listener");
    }

    // if num digits is specified in the fragment args, set that as the number of digits, otherwise get
    // the number of digits set in the fragment listener instead
    if (getArguments() != null && getArguments().containsKey(EXTRA_NUMBER_DIGITS)) {
      // For example, newInstance(4) gives four digit slots whatever the host's getNumDigits
      // returns.
      mNumDigits = getArguments().getInt(EXTRA_NUMBER_DIGITS);
    } else {
      mNumDigits = mFragmentListener.getNumDigits();
    }

    // Inflate text views based on the number of digits specified
    for (int i = 0; i < mNumDigits; i++) {
      // attachToRoot is false so the container's layout params are applied while addView below
      // does the attaching.
      View childView = getLayoutInflater(savedInstanceState).inflate(R.layout.keypad_text_view, mTextContainer, false /* attachToRoot */);
      mTextContainer.addView(childView);
    }

    // Global layout listener to set the delete button to be the same width as the number buttons
    mButtonNine.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
      @SuppressWarnings("deprecation")
      @Override public void onGlobalLayout() {
        // Layout passes that still report zero width are skipped, and the listener stays
        // registered for the next one.
        if (mButtonNine.getWidth() > 0) {
          mButtonNine.getViewTreeObserver().removeOnGlobalLayoutListener(this);
          mDeleteButton.getLayoutParams().width = mButtonNine.getWidth();
          mDeleteButton.requestLayout();
        }
      }
    });

    // This must be set before recolorViews is called, because recolorViews does nothing while the
    // flag is false.
    mViewsInitialised = true;

    recolorViews();
  }

  @Override public void onStart() {
    super.onStart();
    // Registration is paired with unregistration in onStop, so color events arrive only while
    // started. updateView then redraws the current mPin, which may be carried over in a retained
    // instance.
    MYTApplication.getApplicationModel().registerListener(this);
    updateView();
  }

  @Override public void onStop() {
    super.onStop();
    MYTApplication.getApplicationModel().unregisterListener(this);
  }

  private void recolorViews() {
    // When the palette is null, the default colors stay, and onEvent calls this again once the
    // colors-loaded event arrives.
    MYTColorPalette colorPalette = MYTApplication.getApplicationModel().getTourColorPaletteForTour(false,
                                                                                                   mFragmentListener.useAppColorScheme());
    if (colorPalette != null && mViewsInitialised) {
      mParentContainer.setBackgroundColor(colorPalette.getBackgroundColor());

      mViewStopButton.setTextColor(colorPalette.getTextColor());
      //noinspection deprecation
      mViewStopButton.setBackgroundDrawable(colorPalette.getButtonStyle());
      //noinspection deprecation
      mDeleteButton.setBackgroundDrawable(colorPalette.getButtonStyle());
      mDeleteButton.setColorFilter(colorPalette.getTextColor());

      //noinspection deprecation
      mButtonOne.setBackgroundDrawable(colorPalette.getButtonStyle());
      //noinspection deprecation
      mButtonTwo.setBackgroundDrawable(colorPalette.getButtonStyle());
      //noinspection deprecation
      mButtonThree.setBackgroundDrawable(colorPalette.getButtonStyle());
      //noinspection deprecation
      mButtonFour.setBackgroundDrawable(colorPalette.getButtonStyle());
      //noinspection deprecation
      mButtonFive.setBackgroundDrawable(colorPalette.getButtonStyle());
      //noinspection deprecation
      mButtonSix.setBackgroundDrawable(colorPalette.getButtonStyle());
      //noinspection deprecation
      mButtonSeven.setBackgroundDrawable(colorPalette.getButtonStyle());
      //noinspection deprecation
      mButtonEight.setBackgroundDrawable(colorPalette.getButtonStyle());
      //noinspection deprecation
      mButtonNine.setBackgroundDrawable(colorPalette.getButtonStyle());
      //noinspection deprecation
      mButtonZero.setBackgroundDrawable(colorPalette.getButtonStyle());

      mButtonOne.setTextColor(colorPalette.getTextColor());
      mButtonTwo.setTextColor(colorPalette.getTextColor());
      mButtonThree.setTextColor(colorPalette.getTextColor());
      mButtonFour.setTextColor(colorPalette.getTextColor());
      mButtonFive.setTextColor(colorPalette.getTextColor());
      mButtonSix.setTextColor(colorPalette.getTextColor());
      mButtonSeven.setTextColor(colorPalette.getTextColor());
      mButtonEight.setTextColor(colorPalette.getTextColor());
      mButtonNine.setTextColor(colorPalette.getTextColor());
      mButtonZero.setTextColor(colorPalette.getTextColor());
    }
  }

  private void updateView() {
    if (isAdded() && mViewsInitialised) {
      // Both buttons are disabled while nothing is typed, so View Stop never checks an empty
      // entry.
      mViewStopButton.setEnabled(mPin.length() > 0);
      mDeleteButton.setEnabled(mPin.length() > 0);

      for (int i = 0; i < mNumDigits; i++) {
        TextView childText = (TextView) mTextContainer.getChildAt(i);
        // Unfilled slots get a "0" drawn in transparent color. With four digits and mPin "47", the
        // slots show 4 and 7 in black, then two invisible zeros.
        childText.setText(mPin.length() > i ? String.valueOf(mPin.charAt(i)) : "0");
        childText.setTextColor(getResources().getColor(mPin.length() > i ? android.R.color.black : android.R.color.transparent));
      }
    }
  }

  /**
   * Digits past mNumDigits are ignored, but the error text is still hidden and the view redrawn.
   * With three digits and "123" entered, pressing 5 leaves "123".
   */
  private void onNumberEntry(int number) {
    if (mPin.length() < mNumDigits) {
      mPin = mPin + number;
    }
    mErrorTextView.setVisibility(View.INVISIBLE);
    updateView();
  }

  /**
   * The ten digit listeners below differ only in the number they pass to onNumberEntry.
   */
  private final View.OnClickListener mButtonOneListener = new View.OnClickListener() {
    @Override public void onClick(final View v) {
      onNumberEntry(1);
    }
  };

  private final View.OnClickListener mButtonTwoListener = new View.OnClickListener() {
    @Override public void onClick(final View v) {
      onNumberEntry(2);
    }
  };

  private final View.OnClickListener mButtonThreeListener = new View.OnClickListener() {
    @Override public void onClick(final View v) {
      onNumberEntry(3);
    }
  };

  private final View.OnClickListener mButtonFourListener = new View.OnClickListener() {
    @Override public void onClick(final View v) {
      onNumberEntry(4);
    }
  };

  private final View.OnClickListener mButtonFiveListener = new View.OnClickListener() {
    @Override public void onClick(final View v) {
      onNumberEntry(5);
    }
  };

  private final View.OnClickListener mButtonSixListener = new View.OnClickListener() {
    @Override public void onClick(final View v) {
      onNumberEntry(6);
    }
  };

  private final View.OnClickListener mButtonSevenListener = new View.OnClickListener() {
    @Override public void onClick(final View v) {
      onNumberEntry(7);
    }
  };

  private final View.OnClickListener mButtonEightListener = new View.OnClickListener() {
    @Override public void onClick(final View v) {
      onNumberEntry(8);
    }
  };

  private final View.OnClickListener mButtonNineListener = new View.OnClickListener() {
    @Override public void onClick(final View v) {
      onNumberEntry(9);
    }
  };

  private final View.OnClickListener mButtonZeroListener = new View.OnClickListener() {
    @Override public void onClick(final View v) {
      onNumberEntry(0);
    }
  };

  /**
   * Only the "event_tour_colors_loaded" property triggers work; other property changes are
   * ignored.
   */
  @Override public void onEvent(final JSAPropertyChangeEvent event) {
    if (event.getPropertyName().equals("event_tour_colors_loaded")) {
      recolorViews();
    }
  }
}
