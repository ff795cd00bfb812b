/*
 * Shows one affirmation page, chosen by the "position" argument, in a host that reports page
 * visibility through setUserVisibleHint. When the page becomes visible, checkLayout requests an
 * interstitial ad and setDataToLayout reads the entry from the database, applies the stored text
 * size and swaps the progress spinner for the content; when it is hidden, the spinner comes back.
 * A menu item opens a seek-bar popup whose release saves a new text size and reloads the page. A
 * layout listener sets the content's top padding from measured heights, and the share button sends
 * a title with the app's store links.
 */
package com.torrilix.app.UI.Dashboard;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.torrilix.app.Business.GoogleAds.InterstitialAdManager;
import com.torrilix.app.Model.Constants.AppConfig;
import com.torrilix.app.Model.DatabaseAccess.AffirmationDetails.AffirmationDBManager;
import com.torrilix.app.Model.DatabaseAccess.AffirmationDetails.AffirmationObject;
import com.torrilix.app.Model.SharedPreferenceAccess.SharedPreferenceManager;
import com.torrilix.app.R;
import com.torrilix.app.Utils.DateUtils;
import com.torrilix.app.Utils.ToastUtils;
import com.calbetra.logger.Business.Logger;

public class AffirmationFragment extends Fragment
{
    private static final String TAG = "AffirmationFragment";
    /**
     * Last visibility hint received, kept so that onCreateView can load the page when the hint
     * arrived before the view existed.
     */
    private boolean isVisibleToUser = false;
    /**
     * When false, setDataToLayout reapplies text sizes and the title and reveals the content after
     * a delay; when true it only reveals the content.
     */
    private boolean isLoaded = false;
    /**
     * isTextSizeClick blocks the text-size menu item from the seek-bar release until
     * setTextSizesToLayout has run again.
     */
    private boolean isTextSizeClick = false , isMarginForQuoteAdded = false;

    private Context context;
    /**
     * Page index from the arguments, or -1 when the key is missing.
     */
    private int position;

    private TextView txtTitle;
    private TextView txtTodayDate;
    private ImageView imgShare;
    private LinearLayout llytContent;
    private ProgressBar progressReadChapter;
    private ScrollView scrollView;
    private RelativeLayout rlytDate;
    private RelativeLayout rlytParent;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View rootView = inflater.inflate(R.layout.affirmation_fragment, container, false);

        context = getActivity();
        setHasOptionsMenu(true);
        // getArguments() must return a bundle here, so the fragment has to be created with
        // arguments set.
        position = getArguments().getInt("position",-1);
        isMarginForQuoteAdded = false;

        txtTitle = rootView.findViewById(R.id.txtTitle);
        txtTodayDate = rootView.findViewById(R.id.txtTodayDate);
        imgShare = rootView.findViewById(R.id.imgShare);
        scrollView = rootView.findViewById(R.id.scrollView);
        llytContent = rootView.findViewById(R.id.llytContent);
        rlytDate = rootView.findViewById(R.id.rlytDate);
        // Set once per view creation, so the date stays at the day the view was built.
        txtTodayDate.setText(DateUtils.todaysDate());
        rlytParent = rootView.findViewById(R.id.rlytParent);
        progressReadChapter = rootView.findViewById(R.id.progressReadChapter);

        imgShare.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");

                // The shared title comes from the chapter stored as current in preferences, not
                // from this page's position, so it can differ from the page on screen.
                AffirmationObject chapterobject = AffirmationDBManager.getInstance().getChapterByPosition(context, SharedPreferenceManager.getInstance().getCurrentChapter(context));
                // Layout of the text: title, four line separators, download message, then the iOS
                // and Android links, each followed by two separators.
                sharingIntent.putExtra(Intent.EXTRA_TEXT, new StringBuilder(chapterobject.getTitle())
                        .append(System.getProperty("line.separator")).append(System.getProperty("line.separator"))
                        .append(System.getProperty("line.separator")).append(System.getProperty("line.separator"))
                        .append(getString(R.string.download_app_msg))
                        .append(System.getProperty("line.separator")).append(System.getProperty("line.separator"))
                        .append("iOS : ").append(getString(R.string.app_link_ios))
                        .append(System.getProperty("line.separator")).append(System.getProperty("line.separator"))
                        .append("Android : ").append(getString(R.string.app_link_android))
                        .append(System.getProperty("line.separator")).append(System.getProperty("line.separator"))
                        .toString());

                // When no installed app accepts a plain-text send, a centred toast is shown
                // instead of the chooser.
                if (sharingIntent.resolveActivity(context.getPackageManager()) != null)
                {
                    startActivity(Intent.createChooser(sharingIntent, getString(R.string.read_activity_share)));
                }
                else
                {
                    ToastUtils.showToastCenter(context, getString(R.string.read_no_app_to_handle));
                }
            }
        });

        // Runs after every layout pass and is never removed; it waits until the title has a real
        // height, because before measurement all heights are 0. The flag is set back to false, so
        // the padding is recomputed on each later pass.
        llytContent.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout()
            {
                if(!isMarginForQuoteAdded && txtTitle.getHeight() != 0)
                {
                    isMarginForQuoteAdded = false;
                    addNecessaryMargins();
                }
            }
        });

        // Covers a page that was marked visible before its view was created.
        if(isVisibleToUser)
        {
            checkLayout();
        }

        return rootView;
    }

    private void setTextSizesToLayout()
    {
        // Each size is the stored seek-bar value plus a per-view offset in sp; with a stored 4 and
        // an offset of 20, the title gets 24 sp.
        txtTitle.setTextSize(SharedPreferenceManager.getInstance().getTextSize(context) + AppConfig.TITLE_DEFAULT);
        txtTodayDate.setTextSize(SharedPreferenceManager.getInstance().getTextSize(context) + AppConfig.DATE_DEFAULT);
        isTextSizeClick = false;
    }

    private void checkLayout()
    {
        int totalNumberOfChapters = SharedPreferenceManager.getInstance().getTotalNumberOfChapters(context);
        // The page whose position equals the stored chapter total gets neither the ad nor the data
        // load.
        if(position != totalNumberOfChapters)
        {
            InterstitialAdManager.getInstance().showInterstitialAd();
            setDataToLayout();
        }

    }

    private void setDataToLayout()
    {
        // A null result only logs, so the spinner stays and the content stays hidden.
        AffirmationObject chapter = AffirmationDBManager.getInstance().getChapterByPosition(context, position);
        if(chapter != null)
        {
            if(!isLoaded)
            {
                setTextSizesToLayout();
                txtTitle.setText(chapter.getTitle());

                // On a full load the spinner stays for 500 ms before the content is revealed; the
                // Handler posts to the main thread's looper, where this runs.
                new Handler().postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        progressReadChapter.setVisibility(View.GONE);
                        rlytParent.setVisibility(View.VISIBLE);

                    }
                },500);

            }
            else
            {
                Logger.getInstance().write(Logger.LogLevel.Debug, TAG, "setDataToLayout", "when is loaded is false ");
                progressReadChapter.setVisibility(View.GONE);
                rlytParent.setVisibility(View.VISIBLE);
            }
            // Set in both branches so the next call skips reapplying sizes unless something resets
            // it.
            isLoaded = true;
        }
        else
        {
            Logger.getInstance().write(Logger.LogLevel.Debug, TAG, "setDataToLayout", "null value for chapter");
        }
    }

    private void addNecessaryMargins()
    {
        int scrollTopPadding = context.getResources().getDimensionPixelOffset(R.dimen.scroll_pading_top);
        // measurement of all the views without text is = content_pading_top + date_margin_top + content_pading_top
        int extraViewsMeasurement = context.getResources().getDimensionPixelOffset(R.dimen.content_padding_top) + context.getResources().getDimensionPixelOffset(R.dimen.date_margin_top) + context.getResources().getDimensionPixelOffset(R.dimen.content_padding_top);

        // Compares the scroll view's usable height with the date block, title and fixed gaps; e.g.
        // height 1000 minus padding 40 gives 960, against 100 + 300 + 200 = 600, so there is space
        // and the reduced padding is used.
        boolean isSpaceEnough = (scrollView.getHeight() - scrollTopPadding) > (rlytDate.getHeight() + txtTitle.getHeight() + extraViewsMeasurement);

        if (!isSpaceEnough)
        {
            // Content too tall: the full content padding is kept so the text starts below its
            // usual gap.
            int paddingTop = context.getResources().getDimensionPixelOffset(R.dimen.content_padding_top);
            llytContent.setPadding(0, paddingTop, 0, 0);
        } else
        {
            // content fits in the scroll view: top padding is reduced by scroll padding, progress height and two line spaces
            int paddingTop = context.getResources().getDimensionPixelOffset(R.dimen.content_padding_top) - context.getResources().getDimensionPixelOffset(R.dimen.scroll_pading_top) - context.getResources().getDimensionPixelOffset(R.dimen.progress_height) - (2 * context.getResources().getDimensionPixelOffset(R.dimen.line_space));
            llytContent.setPadding(0, paddingTop, 0, 0);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        // Adds the text-size item handled in onOptionsItemSelected.
        inflater.inflate(R.menu.read_text_size, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case R.id.textSize:
                // Ignored while a size change is still waiting for its reload.
                if(!isTextSizeClick)
                {
                    displayPopupWindowForTextSize();
                }
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    public void displayPopupWindowForTextSize()
    {
        Logger.getInstance().write(Logger.LogLevel.Info, TAG, "displayPopupWindowForTextSize","To zoom in and zoom out text");
        // Inflated without a parent; the popup's WRAP_CONTENT sizes decide its size.
        View layout = this.getActivity().getLayoutInflater().inflate(R.layout.read_text_size, null);

        final PopupWindow popup = new PopupWindow(layout, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        popup.setContentView(layout);

        // Outside-touchable and focusable, so a tap outside dismisses it and it receives key
        // events such as back.
        popup.setOutsideTouchable(true);
        popup.setFocusable(true);

        popup.setBackgroundDrawable(ContextCompat.getDrawable(context, R.drawable.read_text_size_bg));

        SeekBar seekBar = layout.findViewById(R.id.seekTextSize);
        // Range is 0 to SEEK_BAR_MAX_LENGTH, starting at the stored size, the same value
        // setTextSizesToLayout adds to the offsets.
        seekBar.setMax(AppConfig.SEEK_BAR_MAX_LENGTH);
        seekBar.setProgress(SharedPreferenceManager.getInstance().getTextSize(context));
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
            {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar)
            {
            }

            // Only release is handled, so dragging changes nothing until the finger is lifted.
            @Override
            public void onStopTrackingTouch(SeekBar seekBar)
            {
                // Order matters: the guard is set, the popup closed and the size saved, then
                // isLoaded is cleared so setDataToLayout reapplies sizes, which also clears the
                // guard.
                isTextSizeClick = true;
                popup.dismiss();
                Logger.getInstance().write(Logger.LogLevel.Debug, TAG, "OnStopTrackingTouch", "Save text size to sp");
                SharedPreferenceManager.getInstance().setTextSize(context, seekBar.getProgress());
                isLoaded = false;
                Logger.getInstance().write(Logger.LogLevel.Debug, TAG, "OnStopTrackingTouch", "Call for setting data to views");
                setDataToLayout();
            }
        });

        // Centred horizontally, offset 30 pixels down from the top of the window.
        popup.showAtLocation(layout, Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 30);
    }

    @Override
    public void onPause()
    {
        super.onPause();
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser)
    {
        super.setUserVisibleHint(isVisibleToUser);

        // Saved even when the view does not exist yet; onCreateView reads it.
        this.isVisibleToUser = isVisibleToUser;

        if (isVisibleToUser)
        {
            // Before the fragment is attached there is no activity, so nothing loads here and
            // onCreateView does the work later.
            if (getActivity() != null)
            {
                // Each time the page turns visible, a full reload with the delayed reveal runs and
                // another ad is requested.
                isLoaded = false;
                checkLayout();
            }
        }
        else
        {
            // The view fields stay null until onCreateView has run, so a hide hint before that
            // changes nothing.
            if(getActivity() != null && rlytParent != null && progressReadChapter != null)
            {
                // INVISIBLE keeps the content's space in the layout while the spinner covers the
                // page until the next load.
                rlytParent.setVisibility(View.INVISIBLE);
                progressReadChapter.setVisibility(View.VISIBLE);
            }
        }
    }
}
