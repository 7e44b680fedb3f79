/*
 * CardPresenter builds each card with createView and fills it with bindItem. Here the card is a
 * BaseCardView holding the epg_program_card layout, and binding puts a Program's start time and
 * title into it.
 */
package epg;

import android.content.Context;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.widget.TextView;

import androidx.leanback.widget.BaseCardView;

import app.tv.cards.CardPresenter;
import ua.lormelor.androidtv.old.R;
import ua.lormelor.common.models.Program;

/**
 * The presenter of the Program rows in EpgFragment's list: a focusable card with the programme's
 * start time and title.
 */
public class EpgProgramPresenter extends CardPresenter<BaseCardView> {
    public EpgProgramPresenter(Context context) {
        super(context);
    }

    @Override
    protected BaseCardView createView() {
        BaseCardView view = new BaseCardView(getContext());
        // Inflating into the card attaches the layout as the card's child.
        LayoutInflater.from(getContext()).inflate(R.layout.epg_program_card, view);
        // Making the card focusable lets the remote move the selection onto it.
        view.setFocusable(true);
        return view;
    }

    @Override
    public void bindItem(Object item, BaseCardView view) {
        // The item must be a Program. The time below follows the device's 12- or 24-hour setting,
        // as DateFormat.getTimeFormat provides it.
        Program program = (Program) item;
        ((TextView) view.findViewById(R.id.time)).setText(DateFormat.getTimeFormat(getContext()).format(program.getStart()));
        ((TextView) view.findViewById(R.id.name)).setText(program.getTitle());
    }
}
