/*
 * Shows one channel's programme guide as a single-column list, with a day-heading divider before
 * each run of programmes that share a day label. setChannelAndProgram shows the spinner, clears
 * the rows and schedules a reload. onProgramsLoaded then rebuilds the adapter, preselects the
 * chosen or current programme and reveals the grid 700 ms later. onProgramsFailed or an empty
 * result shows the error text instead. The ready flag, set by enable() and cleared by disable(),
 * gates both accepting results and revealing the grid. Key handling, a per-minute rebind of the
 * rows and the EpgListener callbacks connect the guide to its host.
 */
package epg;

import android.animation.LayoutTransition;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.text.format.DateUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.leanback.app.VerticalGridSupportFragment;
import androidx.leanback.widget.ArrayObjectAdapter;
import androidx.leanback.widget.BaseGridView;
import androidx.leanback.widget.ClassPresenterSelector;
import androidx.leanback.widget.OnItemViewSelectedListener;
import androidx.leanback.widget.Presenter;
import androidx.leanback.widget.Row;
import androidx.leanback.widget.RowPresenter;
import androidx.leanback.widget.VerticalGridPresenter;
import androidx.leanback.widget.VerticalGridView;

import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import ua.lormelor.androidtv.old.R;
import ua.lormelor.common.models.Channel;
import ua.lormelor.common.models.Program;

import app.channels.ProgramRepository;
import app.connection.AppUtils;
import logging.DebugLog;

public class EpgFragment extends VerticalGridSupportFragment implements ProgramRepository.ProgramsListener {

    /**
     * May be null. Key handling then still consumes keys but reports nothing.
     */
    private EpgFragment.EpgListener listener;

    /**
     * Set in onCreateView only when the dock's first child is a VerticalGridView. While it is
     * null, the show methods and disable leave the views alone.
     */
    private VerticalGridView gridView;
    private ProgressBar progressBar;
    private TextView errorText;
    private ImageView channelIcon;

    private ArrayObjectAdapter adapter;

    /**
     * False until enable(). While false, loaded programmes are discarded and showGrid does
     * nothing, so a fragment disabled mid-load stays hidden.
     */
    private boolean ready = false;

    /**
     * Compared by reference with the channel a result belongs to, so results for any previously
     * set channel are ignored.
     */
    private Channel channel;
    private ArrayList<Program> programs;

    /**
     * Seeded by setChannelAndProgram and then updated by the grid's selection listener.
     * findSelectedPosition uses it only when its id is positive.
     */
    private Program selectedProgram;

    /**
     * Installed on the grid so every key reaches handleKeyEvent before the grid acts on it. A true
     * return consumes the key.
     */
    private final BaseGridView.OnKeyInterceptListener keyInterceptListener = (KeyEvent event) -> handleKeyEvent(event);
    /**
     * Used on the spinner and the error text. It consumes every non-null key event, including
     * D-pad keys, and reports Back or Escape on release.
     */
    private final View.OnKeyListener keyListener = new View.OnKeyListener() {
        @Override
        public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
            if (keyEvent != null) {
                if (keyEvent.getAction() == KeyEvent.ACTION_UP) {
                    if (listener != null && (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_ESCAPE)) {
                        listener.onBack();
                    }
                }
                return true;
            }
            return false;
        }

    };

    public EpgFragment(EpgFragment.EpgListener listener) {
        super();
        this.listener = listener;
    }

    /**
     * Host callbacks: a started programme chosen with a select key, Back or Escape released, and
     * Right or Left pressed while the grid has key focus.
     */
    public interface EpgListener {
        void onProgramClicked(Program program);
        void onBack();
        void onRightEdge();
        void onLeftEdge();
    }

    /**
     * Counts whole calendar days from startDate to endDate after truncating both to local
     * midnight, e.g. 22:00 today to 01:00 tomorrow is 1. More than 10 steps in either direction
     * returns 11 or -11.
     */
    private static int daysBetween(Date startDate, Date endDate) {
        Calendar start = toDayCalendar(startDate);
        Calendar end = toDayCalendar(endDate);
        int days = 0;
        // Equal days skip both loops and give 0. An earlier end makes the second loop count down,
        // e.g. now to yesterday 23:00 gives -1.
        if (start.before(end)) {
            while (start.before(end)) {
                start.add(Calendar.DAY_OF_MONTH, 1);
                days ++;
                // The cap bounds the loop; onProgramsLoaded only distinguishes -1, 0 and 1 from
                // everything else.
                if (days > 10) {
                    return days;
                }
            }
        } else {
            while (start.after(end)) {
                start.add(Calendar.DAY_OF_MONTH, -1);
                days --;
                if (days < -10) {
                    return days;
                }
            }
        }
        return days;
    }

    /**
     * Matching is by id, so a different Program instance with the same id still matches. Dividers
     * fail the instanceof test, and 0 is returned when there is no adapter, no programme or no
     * match. The index counts divider rows.
     */
    private int findSelectedPosition() {
        if (adapter == null) {
            return 0;
        }
        // A selected programme with id 0 or less counts as unset, and the channel's current
        // programme is looked up instead.
        Program program = (selectedProgram != null && selectedProgram.getId() > 0) ? selectedProgram : ProgramRepository.getCurrentProgram(channel);
        if (program == null) {
            return 0;
        }
        for (int i = 0; i < adapter.size(); i ++) {
            Object item = adapter.get(i);
            if (item instanceof Program && ((Program) item).getId() == program.getId()) {
                return i;
            }
        }
        return 0;
    }

    /**
     * Truncates to midnight in the default time zone, so daysBetween compares calendar days rather
     * than 24-hour spans.
     */
    private static Calendar toDayCalendar(Date date){
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar;
    }

    /**
     * Returns true for every key except up, down and volume keys. Horizontal, select and back keys
     * therefore never reach the grid; only vertical movement and volume pass through.
     */
    private boolean handleKeyEvent(KeyEvent keyEvent) {
        if (keyEvent == null) {
            return false;
        }
        int keyCode = keyEvent.getKeyCode();
        int action = keyEvent.getAction();

        // vertical navigation and volume keys are left to the grid
        if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN || keyCode == KeyEvent.KEYCODE_DPAD_UP
                || keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_MUTE) {
            return false;
        }

        // Back and select act on release, while Right and Left below act on press. Holding Right
        // therefore calls onRightEdge again with each key repeat.
        if (action == KeyEvent.ACTION_UP && listener != null) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_ESCAPE:
                case KeyEvent.KEYCODE_BACK: {
                    if (listener != null) {
                        listener.onBack();
                    }
                }
                    break;
                case KeyEvent.KEYCODE_DPAD_CENTER:
                case KeyEvent.KEYCODE_ENTER:
                case KeyEvent.KEYCODE_BUTTON_SELECT:
                case KeyEvent.KEYCODE_NUMPAD_ENTER:
                {
                    Date now = new Date();
                    // Only programmes that have already started can be opened, finished ones
                    // included. A future programme, or a null selection after a divider, does
                    // nothing.
                    if (selectedProgram != null && selectedProgram.getStart().before(now)) {
                        listener.onProgramClicked(selectedProgram);
                    }
                    break;
                }
            }
        }
        if (action == KeyEvent.ACTION_DOWN && listener != null) {
            switch(keyCode) {
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                case KeyEvent.KEYCODE_SYSTEM_NAVIGATION_RIGHT:
                    listener.onRightEdge();
                    break;
                case KeyEvent.KEYCODE_DPAD_LEFT:
                case KeyEvent.KEYCODE_SYSTEM_NAVIGATION_LEFT:
                    listener.onLeftEdge();
                    break;
            }
        }
        return true;
    }


    /**
     * showGrid does nothing unless ready, so a disable() call before the delay expires keeps the
     * grid hidden.
     */
    private void showGridAfterDelay() {
        showGrid();
    }

    private void reloadEpg() {
        ProgramRepository.requestProgramsDelayed(getContext(), channel, this, true, 0);
    }

    /**
     * Glide is bound to this fragment's lifecycle. A channel without an image hides the icon, so a
     * previous channel's picture is not left showing.
     */
    private void loadChannelIcon(Channel channel) {
        if (channel != null && channel.getImage() != null) {
            Glide.with(this)
                    .load(channel.getImage())
                    .centerInside()
                    .into(channelIcon);
            this.channelIcon.setVisibility(View.VISIBLE);
        } else {
            this.channelIcon.setVisibility(View.GONE);
        }
    }


    /**
     * The system sends ACTION_TIME_TICK every minute while the receiver is registered. Marking
     * every row as changed makes the adapter rebind them, so presenters can redraw time-dependent
     * state.
     */
    private BroadcastReceiver timeTickReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if (action != null) {
                if ((action.equals(Intent.ACTION_TIME_TICK)) && (adapter != null)) {
                    adapter.notifyArrayItemRangeChanged(0, adapter.size());
                }
            }
        }
    };

    /**
     * Paired with the unregister in onPause(). Unregistering a receiver that is not registered throws
     * IllegalArgumentException.
     */
    private void registerTimeTickReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_TIME_TICK);
        if (getActivity() != null) {
            AppUtils.registerReceiver(getActivity(), timeTickReceiver, intentFilter);
        }
    }

    /**
     * Runs the reload 500 ms later on this thread's looper. channel and getContext() are checked now, not
     * when the reload runs.
     */
    private void requestEpgUpdate() {
        if (channel != null && getContext() != null) {
            DebugLog.log("requestEpgUpdate");
            new Handler().postDelayed(
                    () -> reloadEpg(),
                    500);
        }
    }

    /**
     * Builds a one-column grid whose presenter is chosen by item class: Program rows use
     * EpgProgramPresenter and TitleItem dividers use EpgDividerPresenter. The adapter is only
     * attached to the grid in onProgramsLoaded.
     */
    private void setupAdapter() {
        VerticalGridPresenter gridPresenter = new VerticalGridPresenter(0, false);
        gridPresenter.setShadowEnabled(false);
        gridPresenter.setNumberOfColumns(1);
        setGridPresenter(gridPresenter);

        ClassPresenterSelector presenterSelector = new ClassPresenterSelector();
        presenterSelector.addClassPresenter(Program.class, new EpgProgramPresenter(getActivity()));
        presenterSelector.addClassPresenter(TitleItem.class, new EpgDividerPresenter(getActivity()));

        adapter = new ArrayObjectAdapter(presenterSelector);

        // Selecting a divider or nothing clears selectedProgram, so a select key then does
        // nothing.
        setOnItemViewSelectedListener(new OnItemViewSelectedListener() {
            @Override
            public void onItemSelected(
                    Presenter.ViewHolder itemViewHolder,
                    Object item,
                    final RowPresenter.ViewHolder rowViewHolder,
                    Row row
            ) {
                if (item instanceof Program) {
                    selectedProgram = (Program) item;
                } else
                    selectedProgram = null;
            }
        });

    }


    /**
     * showError, showGrid and showLoading each return early if any view is null. Otherwise each
     * leaves exactly one of the three views visible, enabled and focusable, and moves focus to it.
     * INVISIBLE keeps the grid's layout space.
     */
    private void showError() {
        if (progressBar == null || gridView == null || errorText == null) {
            return;
        }
        progressBar.setVisibility(View.GONE);
        gridView.setVisibility(View.INVISIBLE);

        progressBar.setEnabled(false);
        progressBar.setFocusable(false);
        progressBar.setFocusableInTouchMode(false);

        gridView.setEnabled(false);
        gridView.setFocusable(false);
        gridView.setFocusableInTouchMode(false);

        errorText.setVisibility(View.VISIBLE);
        errorText.setEnabled(true);
        errorText.setFocusable(true);
        errorText.setFocusableInTouchMode(true);
        errorText.requestFocus();

    }

    private void showGrid() {
        if (progressBar == null || gridView == null || !ready || errorText == null) {
            return;
        }
        progressBar.setVisibility(View.GONE);
        gridView.setVisibility(View.VISIBLE);

        progressBar.setEnabled(false);
        progressBar.setFocusable(false);
        progressBar.setFocusableInTouchMode(false);

        gridView.setEnabled(true);
        gridView.setFocusable(true);
        gridView.setFocusableInTouchMode(true);
        gridView.requestFocus();

        errorText.setVisibility(View.GONE);
        errorText.setEnabled(false);
        errorText.setFocusable(false);
        errorText.setFocusableInTouchMode(false);
    }

    private void showLoading() {
        DebugLog.log("showLoading()");
        if (progressBar == null || gridView == null || errorText == null) {
            return;
        }
        progressBar.setVisibility(View.VISIBLE);
        gridView.setVisibility(View.INVISIBLE);

        progressBar.setEnabled(true);
        progressBar.setFocusable(true);
        progressBar.setFocusableInTouchMode(true);

        gridView.setEnabled(false);
        gridView.setFocusable(false);
        gridView.setFocusableInTouchMode(false);

        progressBar.requestFocus();

        errorText.setVisibility(View.GONE);
        errorText.setEnabled(false);
        errorText.setFocusable(false);
        errorText.setFocusableInTouchMode(false);
    }

    /**
     * Empties the adapter and detaches it, so the grid shows nothing until onProgramsLoaded
     * attaches the same adapter again. Does nothing before setupAdapter has run.
     */
    public void clearRows() {
        if (adapter != null) {
            adapter.clear();
            setAdapter(null);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        if (view != null) {
            view.setFocusable(false);

            ViewGroup gridDock = view.findViewById(R.id.browse_grid_dock);

			view.setAlpha(0.0f);

            if (gridDock != null && getActivity() != null) {
                // Animates the dock's children as the spinner, grid and error text change
                // visibility.
                gridDock.setLayoutTransition(new LayoutTransition());

                // Read before the icon, spinner and error layouts are added to the dock.
                View child = gridDock.getChildAt(0);
                if (child instanceof VerticalGridView) {
                    gridView = (VerticalGridView) child;
                    gridView.setItemSpacing(0);
                    gridView.setOnKeyInterceptListener(keyInterceptListener);
                }

                // With attachToRoot true, inflate returns the root. So frame and layout are
                // gridDock itself, which must be a FrameLayout, and each findViewById searches the
                // whole dock.
                FrameLayout frame = (FrameLayout) inflater.inflate(R.layout.epg_view_channel_icon, gridDock, true);
                channelIcon = frame.findViewById(R.id.channel_icon);

                FrameLayout layout = (FrameLayout) inflater.inflate(R.layout.epg_progress_spin, gridDock, true);
                progressBar = layout.findViewById(R.id.progress);
                inflater.inflate(R.layout.epg_error_text, gridDock, true);
                errorText = layout.findViewById(R.id.error_text);
                errorText.setVisibility(View.GONE);
            }
        }

        // Both views route keys to keyListener, so Back still works while the spinner or error
        // text holds focus instead of the grid.
        progressBar.setFocusableInTouchMode(true);
        progressBar.setFocusable(true);
        progressBar.setOnKeyListener(keyListener);

        errorText.setOnKeyListener(keyListener);

        return view;
    }

    /**
     * Makes the three views unfocusable without changing their visibility. It also clears ready,
     * so pending results and the delayed reveal are ignored until enable().
     */
    public void disable() {
        DebugLog.log("disable()");
        if (progressBar != null && gridView != null) {
            DebugLog.log("disable");

            progressBar.setEnabled(false);
            progressBar.setFocusable(false);
            progressBar.setFocusableInTouchMode(false);
            gridView.setEnabled(false);
            gridView.setFocusable(false);
            gridView.setFocusableInTouchMode(false);

            errorText.setEnabled(false);
            errorText.setFocusable(false);
            errorText.setFocusableInTouchMode(false);
        }
        ready = false;

    }

    /**
     * Only sets the flag; nothing is reloaded or shown. Results discarded while disabled need a
     * new setChannelAndProgram.
     */
    public void enable() {
        ready = true;
    }


    /**
     * The channel is stored before requestEpgUpdate because that method reads it, and the rows are
     * cleared so the old channel's programmes are not kept. A null channel clears the rows and
     * leaves the spinner showing without a reload.
     */
    public void setChannelAndProgram(Channel channel, Program program) {
        if (channel != null) {

            showLoading();
            this.channel = channel;
            this.selectedProgram = program;
            clearRows();
            requestEpgUpdate();
			loadChannelIcon(channel);
            if (getView() != null) {
                getView().requestFocus();
            }
        } else {
            this.channel = null;
            clearRows();
            showLoading();
        }
    }


    @Override
    public void onPause() {
        super.onPause();
        if (getActivity() != null) {
            getActivity().unregisterReceiver(timeTickReceiver);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        registerTimeTickReceiver();
    }

    /**
     * Rebuilds the list in the order received, adding a TitleItem whenever a programme's day label
     * differs from the previous one. E.g. programmes at today 22:00, tomorrow 00:30 and tomorrow
     * 02:00 give [today label, p1, tomorrow label, p2, p3].
     */
    @Override
    public void onProgramsLoaded(ArrayList<Program> loadedPrograms, Channel loadedChannel) {
        if (loadedChannel != channel) {
            return;
        }
        if (getActivity() == null || !ready) {
            return;
        }


        programs = loadedPrograms;

        if (adapter != null) {
            clearRows();

            // A null or empty list shows the error state, the same as a failed load.
            if (programs != null && programs.size() > 0) {
                Resources res = getActivity().getResources();
                String yesterday = res.getString(R.string.date_diff_yesterday);
                String today = res.getString(R.string.date_diff_today);
                String tomorrow = res.getString(R.string.date_diff_tomorrow);
                // Taken once, so every programme is compared with the same instant.
                Date now = new Date();
                String previousDate = "";
                for(Program program : programs) {
                    long date = program.getStart().getTime();
                    long days = daysBetween(now, program.getStart());
                    String currentDate = "";
                    // days counts from now to the start, so -1 is yesterday and 1 is tomorrow.
                    // Every other value, including the capped 11 or -11, uses the formatted date,
                    // which still groups programmes by date.
                    if (days == -1) {
                        currentDate = yesterday;
                    } else if (days == 0) {
                        currentDate = today;
                    } else if (days == 1) {
                        currentDate = tomorrow;
                    } else {
                        currentDate = DateUtils.formatDateTime(requireActivity(), date,
                                DateUtils.FORMAT_SHOW_DATE);
                    }
                    if (!currentDate.equals(previousDate)) {
                        adapter.add(new TitleItem(currentDate));
                        previousDate = currentDate;
                    }
                    adapter.add(program);
                }
                if (getView() != null) {
                    getView().requestFocus();
                }
                // Set before the adapter is attached, so the grid opens on the chosen programme.
                setSelectedPosition(findSelectedPosition());
                setAdapter(adapter);
                // When the delay ends, showGrid rechecks ready, so a disable() in between keeps
                // the grid hidden.
                new Handler().postDelayed(
                        () -> showGridAfterDelay(),
                        700);
            } else {
                showError();
            }
        }
    }

    /**
     * Only a failure for the current channel instance clears the programmes and shows the error.
     */
    @Override
    public void onProgramsFailed(Channel failedChannel) {
        if (failedChannel == channel) {
            programs = null;
            showError();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Posts nothing unless a channel was already set. The posted reload runs after
        // setupAdapter has created the adapter, because both run on this thread's looper.
        requestEpgUpdate();
        setupAdapter();
    }

}
