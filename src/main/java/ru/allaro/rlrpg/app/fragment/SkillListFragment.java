/*
 * Shows the skill list screen: a header with the main skill's level, progress toward the next
 * level and the coin count, above a RecyclerView of skills sorted by the mode saved under
 * "skillSorting". Tapping a row opens MainActivity for that skill. The button opens
 * AddSkillActivity, the context menu edits or deletes a skill, and rows can be dragged through an
 * ItemTouchHelper. skillList is shared with the adapter, so every sort, move or removal here is
 * followed by an adapter notification. sortMode changes with drags and alphabetic sorts but is
 * stored only when reorder mode ends, together with new orderIds. Results carrying an "update"
 * extra restart the activity and refresh the level widget.
 */
package ru.allaro.rlrpg.app.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import ru.allaro.rlrpg.app.AddSkillActivity;
import ru.allaro.rlrpg.app.MainActivity;
import ru.allaro.rlrpg.app.NaturalOrderComparator;
import ru.allaro.rlrpg.app.R;
import ru.allaro.rlrpg.app.adapter.SkillAdapter;
import ru.allaro.rlrpg.app.db.DataBaseAccess;
import ru.allaro.rlrpg.app.db.DataBaseAccessImpl;
import ru.allaro.rlrpg.app.domain.Computing;
import ru.allaro.rlrpg.app.domain.Config;
import ru.allaro.rlrpg.app.domain.Skill;
import ru.allaro.rlrpg.app.util.ContextMenuRecyclerView;
import ru.allaro.rlrpg.app.util.ItemClickSupport;
import ru.allaro.rlrpg.app.util.ItemTouchHelperAdapter;
import ru.allaro.rlrpg.app.util.OnStartDragListener;
import ru.allaro.rlrpg.app.util.SortCallback;
import ru.allaro.rlrpg.app.util.ThemePicker;
import ru.allaro.rlrpg.app.widget.LevelWidget;

public class SkillListFragment extends Fragment implements View.OnCreateContextMenuListener, OnStartDragListener,
														   ItemTouchHelperAdapter, ReorderFragment
{
	/**
	 * Item ids for the context menu entries added in onCreateContextMenu and switched on in
	 * onContextItemSelected.
	 */
	private static final int IDM_EDIT = 1;
	private static final int IDM_DELETE = 2;

	private ItemTouchHelper touchHelper;
	/**
	 * Sorting mode saved under "skillSorting": 0 natural order with ascending=true, 1 natural order
	 * with ascending=false, 2 manual order by orderId.
	 */
	private int sortMode;
	/**
	 * The same list instance is handed to SkillAdapter, so sorting, swapping and removal here
	 * change what the adapter shows once it is notified.
	 */
	private List<Skill> skillList;
	private long contextMenuItem;
	/**
	 * Opened in onCreateView and closed once the data is loaded; the delete confirmation replaces
	 * it with a fresh instance.
	 */
	private DataBaseAccess dataBaseAccess;
	private Config config;
	private TextView coins;
	private View rootView;
	private SkillAdapter adapter;
	private FloatingActionButton fab;

	@Nullable
	@Override
	public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		rootView = inflater.inflate (R.layout.fragment_skill_list, container, false);
		dataBaseAccess = new DataBaseAccessImpl (getActivity ());
		config = dataBaseAccess.getConfig ();
		Skill mainSkill = dataBaseAccess.getMainSkill ();
		((TextView) rootView.findViewById (R.id.level)).setText (getString (R.string.level, mainSkill.getLevel ()));
		coins = rootView.findViewById (R.id.coins);
		coins.setText (String.valueOf (config.getCoins ()));
		ProgressBar progressBar = rootView.findViewById (R.id.progressBar);
		progressBar.setProgressDrawable (getActivity ().getResources ().getDrawable (ThemePicker.get ().getCurrentTheme (getActivity ()).getProgressDrawable ()));
		double exp = mainSkill.getExp ();
		// The level bounds are 10 times getExpForLevel for the current and next level, and
		// progress is the percentage of the way between them. With bounds 100 and 300 and exp 200:
		// (200 - 100) / (300 - 100) * 100 = 50.
		double startLevelExp = 10 * Computing.get ().getExpForLevel (mainSkill.getLevel ());
		double endLevelExp = 10 * Computing.get ().getExpForLevel (mainSkill.getLevel () + 1);
		// With exp 0 the progress is not set at all.
		if (exp > 0)
		{
			progressBar.setProgress ((int) ((exp - startLevelExp) / (endLevelExp - startLevelExp) * 100));
		}
		TextView expToNext = rootView.findViewById (R.id.expToNext);
		// Level 100 shows the max-level text. Below it, the remaining exp is endLevelExp - exp,
		// rounded to a whole number.
		if (mainSkill.getLevel () == 100)
		{
			expToNext.setText (getString (R.string.max_level));
		}
		else
			expToNext.setText (getString (R.string.exp_to_next, String.valueOf (Math.round (endLevelExp - exp))));

		skillList = dataBaseAccess.getSkillList ();
		// Read once per view creation; mode 2 uses the orderId comparator, other values the
		// natural-order comparator.
		final int sortType = PreferenceManager.getDefaultSharedPreferences (getActivity ()).getInt ("skillSorting", 0);
		sortMode = sortType;

		if (sortType == 2)
		{
			Collections.sort (skillList, new Comparator<Skill> () {
				@Override
				public int compare (Skill skill1, Skill skill2)
				{
					// A skill with orderId 0, meaning it was never manually ordered, comes after
					// the ordered ones; two such skills are compared by id.
					if (skill1.getOrderId () == 0 && skill2.getOrderId () == 0)
						return Integer.valueOf (skill1.getId ()).compareTo (skill2.getId ());
					else if (skill1.getOrderId () == 0 || skill2.getOrderId () == 0)
						return skill1.getOrderId () == 0 ? 1 : -1;
					else
						return Integer.valueOf (skill1.getOrderId ()).compareTo (skill2.getOrderId ());
				}
			});
		}
		else
			Collections.sort (skillList, new NaturalOrderComparator (sortType == 0));
		// Closed here because the later paths that write to the database open their own handles.
		dataBaseAccess.close ();

		RecyclerView listView = rootView.findViewById (R.id.skillListView);

		adapter = new SkillAdapter (getActivity (), R.layout.skill_layout, skillList, this);
		listView.setAdapter (adapter);
		listView.setLayoutManager (new LinearLayoutManager (getActivity ()));
		// onContextItemSelected casts the menu info to
		// ContextMenuRecyclerView.RecyclerContextMenuInfo to find the pressed row.
		registerForContextMenu (listView);

		ItemClickSupport.addTo (listView).
			setOnItemClickListener (new ItemClickSupport.OnItemClickListener () {
				@Override
				public void onItemClicked (RecyclerView recyclerView, int position, View v)
				{
					Intent mainActivityIntent = new Intent (getActivity (), MainActivity.class);
					Bundle b = new Bundle ();
					// Only the skill id is sent. The request code 2 is not checked in
					// onActivityResult, which looks only at the "update" extra.
					b.putInt ("_id", skillList.get (position).getId ());
					mainActivityIntent.putExtras (b);
					startActivityForResult (mainActivityIntent, 2);
				}
			});

		fab = rootView.findViewById (R.id.fab);
		fab.setOnClickListener (new View.OnClickListener () {
			@Override
			public void onClick (View v)
			{
				Intent addSkillActivityIntent = new Intent (getActivity (), AddSkillActivity.class);
				startActivityForResult (addSkillActivityIntent, 1);
			}
		});

		SortCallback callback =
			new SortCallback () {
				@Override
				public boolean onMove (RecyclerView recyclerView,
									   RecyclerView.ViewHolder source,
									   RecyclerView.ViewHolder target)
				{
					// Called on each step of a drag so the list follows the row; returning true
					// lets the helper keep moving it.
					onItemMove (source.getAdapterPosition (),
								target.getAdapterPosition ());
					return true;
				}

				// Left empty, so a swipe removes nothing.
				@Override
				public void onSwiped (RecyclerView.ViewHolder viewHolder, int i)
				{
				}
			};

		touchHelper = new ItemTouchHelper (callback);
		touchHelper.attachToRecyclerView (listView);

		return rootView;
	}

	@Override
	public void onActivityResult (int requestCode, int resultCode, Intent data)
	{
		// A result with no intent, such as a cancelled screen, changes nothing.
		if (data == null) return;
		boolean update = data.getBooleanExtra ("update", false);
		if (update)
		{
			// The activity is finished and started again with its own intent so the header and
			// list reload from the database, and the level widget is told its data changed.
			Intent intent = getActivity ().getIntent ();
			getActivity ().finish ();
			getActivity ().startActivity (intent);
			updateWidget (getActivity ());
		}
	}

	@Override
	public void onCreateContextMenu (ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu (menu, v, menuInfo);
		menu.add (0, IDM_EDIT, 0, getString (R.string.edit));
		menu.add (0, IDM_DELETE, 0, getString (R.string.delete));
	}

	@Override
	public boolean onContextItemSelected (MenuItem item)
	{
		// The position of the long-pressed row, used by both edit and delete to index skillList.
		final int position = ((ContextMenuRecyclerView.RecyclerContextMenuInfo) item.getMenuInfo ()).position;

		switch (item.getItemId ())
		{
		case IDM_EDIT:
		{
			Intent intent = new Intent (getActivity (), AddSkillActivity.class);
			// Edit uses request code 1, as the add button does, so its result takes the same
			// "update" path.
			intent.putExtra ("skill", skillList.get (position));
			startActivityForResult (intent, 1);
			return true;
		}
		case IDM_DELETE:
		{
			AlertDialog.Builder builder = new AlertDialog.Builder (getActivity ());
			builder.setTitle (getString (R.string.deleting))
				.setMessage (getString (R.string.rUsure, skillList.get (position).getName ()))
				.setCancelable (true)
				.setNegativeButton (R.string.cancel,
									new DialogInterface.OnClickListener () {
										public void onClick (DialogInterface dialog, int id)
										{
											dialog.cancel ();
										}
									})
				.setPositiveButton (R.string.delete,
									new DialogInterface.OnClickListener () {
										public void onClick (DialogInterface dialog, int id)
										{
											// A new handle is needed because the one from
											// onCreateView was closed. The coin label refresh is
											// posted only when deleteSkill returns true.
											dataBaseAccess = new DataBaseAccessImpl (getActivity ());
											if (dataBaseAccess.deleteSkill (skillList.get (position).getId ()))
												new Handler ().post (new Runnable () {
													@Override
													public void run ()
													{
														coins.setText (String.valueOf (dataBaseAccess.getConfig ().getCoins ()));
													}
												});
											// notifyDataSetChanged redraws every row, since all
											// positions after the removed one shift down by one.
											skillList.remove (position);
											adapter.notifyDataSetChanged ();
											dataBaseAccess.close ();
											updateWidget (getActivity ());
										}
									});
			AlertDialog alertDialog = builder.create ();
			alertDialog.show ();
			return true;
		}
		}
		return false;
	}

	public void updateWidget (Activity context)
	{
		AppWidgetManager widgetManager = AppWidgetManager.getInstance (context);
		// Targets every LevelWidget instance of this package and refreshes the data of their
		// stack_view collection.
		ComponentName widgetComponent = new ComponentName (context.getPackageName (), LevelWidget.class.getName ());
		int[] widgetIds = widgetManager.getAppWidgetIds (widgetComponent);
		widgetManager.notifyAppWidgetViewDataChanged (widgetIds, R.id.stack_view);
	}

	@Override
	public void onStartDrag (RecyclerView.ViewHolder viewHolder)
	{
		// The adapter receives this fragment as its drag listener and calls this method to hand a
		// row's holder to the touch helper.
		touchHelper.startDrag (viewHolder);
	}

	@Override
	public void onItemDismiss (int position)
	{
		// Removes the row only from the in-memory list and the adapter; the database is not
		// changed.
		skillList.remove (position);
		adapter.notifyItemRemoved (position);
	}

	@Override
	public void onItemMove (int fromPosition, int toPosition)
	{
		// Adjacent swaps shift every item in between by one place. Moving from 1 to 3 in A B C D
		// swaps (1,2) then (2,3), giving A C D B.
		if (fromPosition < toPosition)
		{
			for (int i = fromPosition; i < toPosition; i++)
			{
				Collections.swap (skillList, i, i + 1);
			}
		}
		else
		{
			for (int i = fromPosition; i > toPosition; i--)
			{
				Collections.swap (skillList, i, i - 1);
			}
		}
		adapter.notifyItemMoved (fromPosition, toPosition);
		// Any drag switches to manual order; it is stored only when reorder mode ends.
		sortMode = 2;
	}

	@Override
	public void changeReorderMode (boolean reorder)
	{
		adapter.changeReorderMode (reorder);
		adapter.notifyDataSetChanged ();
		if (!reorder)
		{
			// On leaving reorder mode, each skill gets orderId 1, 2, 3 and so on in the current
			// list order and is written back, so mode 2 rebuilds this order on the next load. This
			// also holds after an alphabetic sort, whose order is then stored as orderIds.
			int orderId = 1;
			DataBaseAccess db = new DataBaseAccessImpl (getActivity ());
			for (Skill skill : skillList)
			{
				skill.setOrderId (orderId++);
				db.updateSkill (skill);
			}
			db.close ();
			PreferenceManager.getDefaultSharedPreferences (getActivity ()).edit ().putInt ("skillSorting", sortMode).apply ();
		}
		// The add button is disabled and hidden while rows are being reordered.
		fab.setEnabled (!reorder);
		fab.setVisibility (reorder ? View.GONE : View.VISIBLE);
	}

	@Override
	public void alphabeticSort (boolean ascending)
	{
		// ascending true gives mode 0 and false gives mode 1. The mode is not stored until
		// changeReorderMode(false) runs.
		sortMode = !ascending ? 1 : 0;
		Collections.sort (skillList, new NaturalOrderComparator (ascending));
		adapter.notifyDataSetChanged ();
	}
}
