/*
 * Shows stored achievements in a list where the user can open details, add or edit through
 * AddAchievementActivity, delete, and reorder by dragging. The list loads from the database when
 * the view is created and again after an edit returns. It is then sorted by the mode kept in
 * default shared preferences under achievementSorting: 0 and 1 sort by name ascending or
 * descending with unlocked items first, and 2 uses the saved manual order. The achievementList
 * field is the same object the adapter shows, so every change to it is followed by an adapter
 * notification. Dragging switches the mode to 2, and leaving reorder mode writes positions 1..n
 * and the mode back.
 */
package ru.allaro.rlrpg.app.fragment;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.util.Base64;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import ru.allaro.rlrpg.app.AddAchievementActivity;
import ru.allaro.rlrpg.app.NaturalOrderComparator;
import ru.allaro.rlrpg.app.R;
import ru.allaro.rlrpg.app.adapter.AchievementAdapter;
import ru.allaro.rlrpg.app.db.DataBaseAccess;
import ru.allaro.rlrpg.app.db.DataBaseAccessImpl;
import ru.allaro.rlrpg.app.domain.Achievement;
import ru.allaro.rlrpg.app.util.ContextMenuRecyclerView;
import ru.allaro.rlrpg.app.util.ItemClickSupport;
import ru.allaro.rlrpg.app.util.ItemTouchHelperAdapter;
import ru.allaro.rlrpg.app.util.OnStartDragListener;
import ru.allaro.rlrpg.app.util.SortCallback;

/**
 * Acts as its own drag adapter and drag starter, so moves from the touch helper land in onItemMove
 * and change achievementList directly.
 */
public class AchievementsFragment extends Fragment implements ReorderFragment, ItemTouchHelperAdapter, OnStartDragListener {

    /**
     * The same instance is handed to the adapter and is later cleared and refilled rather than
     * replaced, so the adapter keeps showing it.
     */
    private List<Achievement> achievementList;
    private AchievementAdapter adapter;
    private FloatingActionButton fab;
    private ItemTouchHelper touchHelper;

    /**
     * Context menu item ids, matched again in onContextItemSelected.
     */
    private static final int IDM_EDIT = 1;
    private static final int IDM_DELETE = 2;

    /**
     * 0 means name ascending, 1 name descending and 2 manual order; it is written to preferences
     * only when reorder mode ends.
     */
    private int sortMode;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_achievement, container, false);

        // The list is sorted before the adapter is built, and the connection is closed straight
        // after the read.
        DataBaseAccess dbAccess = new DataBaseAccessImpl(getActivity());
        achievementList = dbAccess.getAchievementList();
        sortList();
        dbAccess.close();

        ContextMenuRecyclerView recyclerView = view.findViewById(R.id.achievementListView);
        adapter = new AchievementAdapter(getActivity(), R.layout.achievement_layout, achievementList,
                this);
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        // The ContextMenuRecyclerView supplies the RecyclerContextMenuInfo that
        // onContextItemSelected casts to get the pressed position.
        registerForContextMenu(recyclerView);

        ItemClickSupport.addTo(recyclerView).setOnItemClickListener(new ItemClickSupport.OnItemClickListener() {
            @Override
            public void onItemClicked(RecyclerView recyclerView, int position, View view) {
                Achievement achievement =  achievementList.get(position);
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                View alertView = getActivity().getLayoutInflater().inflate(R.layout.achievement_extended_layout, null);
                builder.setView(alertView);
                ((TextView) alertView.findViewById(R.id.name)).setText(achievement.getName());
                ((TextView) alertView.findViewById(R.id.description)).setText(achievement.getDescription());
                ImageView icon = alertView.findViewById(R.id.icon);
                // Locked achievements always show the locked icon, whatever image they store.
                if (achievement.isUnlocked()) {
                    String imageId = achievement.getImageId();
                    if (imageId == null || imageId.equals("")){
                        icon.setImageResource(R.drawable.award);
                    } else {
                        // imageId holds either Base64 image data or a drawable name; anything
                        // longer than 30 characters is decoded as a bitmap, and shorter strings
                        // are looked up as drawables in this package.
                        if (imageId.length() > 30) {
                            byte[] b = Base64.decode(imageId, Base64.DEFAULT);
                            icon.setImageBitmap(BitmapFactory.decodeByteArray(b, 0, b.length));
                        } else {
                            int num = getResources().getIdentifier(imageId, "drawable", getActivity().getPackageName());
                            icon.setImageResource(num);
                        }
                    }
                } else {
                    icon.setImageResource(R.drawable.award_locked);
                }

                builder.setCancelable(true).setNegativeButton(getString(R.string.back),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int id) {
                                dialogInterface.cancel();
                            }
                        });
                AlertDialog alert = builder.create();
                alert.show();
            }
        });

        fab = view.findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), AddAchievementActivity.class);
                // Request code 1, which onActivityResult does not check; it reloads only when the
                // result carries update_achievement.
                startActivityForResult(intent, 1);
            }
        });

        // Drag moves are forwarded to onItemMove; swiping does nothing in this callback.
        SortCallback sortCallback = new SortCallback() {
            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder source, RecyclerView.ViewHolder target) {
                onItemMove(source.getAdapterPosition(), target.getAdapterPosition());
                return true;
            }

            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int i) {

            }
        };
        touchHelper = new ItemTouchHelper(sortCallback);
        touchHelper.attachToRecyclerView(recyclerView);

        return view;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        menu.add(0, IDM_EDIT, 0, getString(R.string.edit));
        menu.add(0, IDM_DELETE, 0, getString(R.string.delete));
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        ContextMenuRecyclerView.RecyclerContextMenuInfo info =
                (ContextMenuRecyclerView.RecyclerContextMenuInfo) item.getMenuInfo();
        // The position is captured once here and reused later by the delete dialog's callback.
        final int index = info.position;

        switch (item.getItemId()) {
            case IDM_EDIT:
                Intent intent = new Intent(getActivity(), AddAchievementActivity.class);
                // Passed as an Intent extra, so Achievement must match a Serializable or
                // Parcelable putExtra overload.
                intent.putExtra("achievement", achievementList.get(index));
                startActivityForResult(intent, 1);
                return true;
            case IDM_DELETE:
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(getString(R.string.deleting))
                        .setMessage(getString(R.string.rUsure, achievementList.get(index).getName()))
                        .setCancelable(true)
                        .setNegativeButton(R.string.cancel,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.cancel();
                                    }
                                })
                        .setPositiveButton(R.string.delete,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        DataBaseAccess dbAccess = new DataBaseAccessImpl(getActivity());
                                        // The database row is removed first, using the id read at
                                        // the same index, before the list entry is dropped.
                                        dbAccess.deleteAchievement(achievementList.get(index).getId());
                                        achievementList.remove(index);
                                        adapter.notifyDataSetChanged();
                                        dbAccess.close();
                                    }
                                });
                AlertDialog alert = builder.create();
                alert.show();
                return true;
            default:
                return false;
        }

    }

    /**
     * Reads the persisted mode into the sortMode field, so leaving reorder mode without a change
     * saves the same mode again.
     */
    public void sortList(){
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        sortMode = sharedPreferences.getInt("achievementSorting", 0);

        // Mode 2 orders by stored orderId; any other value sorts by name, and only 0 sorts
        // ascending.
        if (sortMode == 2){
            Collections.sort(achievementList, new Comparator<Achievement>() {
                @Override
                public int compare(Achievement o1, Achievement o2) {
                    // Items without a manual position (orderId 0) come after the ordered ones and
                    // compare by id among themselves.
                    if (o1.getOrderId() == 0 || o2.getOrderId() == 0){
                        if (o1.getOrderId() != o2.getOrderId()) {
                            return o1.getOrderId() == 0 ? 1 : -1;
                        }
                        return (new Integer(o1.getId())).compareTo(new Integer(o2.getId()));

                    } else {
                        // With orderIds 3, 0 and 1, this comparator yields 1, 3, 0.
                        return (new Integer(o1.getOrderId())).compareTo(new Integer(o2.getOrderId()));
                    }
                }
            });

        } else {
            final NaturalOrderComparator naturalOrderComparator =
                    new NaturalOrderComparator(sortMode == 0);

            Collections.sort(achievementList, new Comparator<Achievement>() {
                @Override
                public int compare(Achievement a1, Achievement a2) {
                    // When both are unlocked or both are locked, the names decide; otherwise the
                    // unlocked one comes first, so unlocked items lead in either direction.
                    if ((a1.isUnlocked() && a2.isUnlocked()) || !(a1.isUnlocked() || a2.isUnlocked())) {
                        return naturalOrderComparator.compare(a1.getName(), a2.getName());
                    } else {
                        return a1.isUnlocked()? -1 : 1;
                    }
                }
            });
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A result without an Intent leaves the list untouched.
        if (data == null) {
            return;
        }

        boolean itemAdded = data.getBooleanExtra("update_achievement", false);
        if (itemAdded) {
            DataBaseAccess dbAccess = new DataBaseAccessImpl(getActivity());
            // Refills the list the adapter already holds instead of assigning a new one, then
            // sorts by the saved mode.
            achievementList.clear();
            achievementList.addAll(dbAccess.getAchievementList());
            sortList();
            dbAccess.close();
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void changeReorderMode(boolean reorder) {
        adapter.changeReorderMode(reorder);
        adapter.notifyDataSetChanged();
        // Leaving reorder mode saves the current on-screen order as orderId 1..n with one update
        // per achievement, then saves sortMode so the next load reproduces this order when the
        // mode is 2.
        if (!reorder){
            DataBaseAccess dba = new DataBaseAccessImpl(getActivity());
            int i = 1;
            for (Achievement achievement : achievementList){
                achievement.setOrderId(i);
                i++;
                dba.updateAchievement(achievement);
            }
            dba.close();
            PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putInt("achievementSorting",
                    sortMode).apply();
        }
        // The add button is disabled and hidden while reordering.
        fab.setEnabled(!reorder);
        fab.setVisibility(reorder? View.GONE : View.VISIBLE);
    }

    @Override
    public void alphabeticSort(boolean isAsc) {
        // Only the in-memory order and sortMode change here; preferences are written only when
        // reorder mode ends.
        sortMode = isAsc? 0 : 1;
        final NaturalOrderComparator naturalOrderComparator =
                new NaturalOrderComparator(isAsc);
        Collections.sort(achievementList, new Comparator<Achievement>() {
            @Override
            public int compare(Achievement a1, Achievement a2) {
                if ((a1.isUnlocked() && a2.isUnlocked()) || (!a1.isUnlocked() && !a2.isUnlocked())) {
                    return naturalOrderComparator.compare(a1.getName(), a2.getName());
                } else {
                    return a1.isUnlocked()? -1 : 1;
                }
            }
        });
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onStartDrag(RecyclerView.ViewHolder viewHolder) {
        // Starts a drag on the shared touch helper for a holder the adapter passes in.
        touchHelper.startDrag(viewHolder);
    }

    @Override
    public void onItemDismiss(int position) {
        // Removes the item from the list only; no database call is made here.
        achievementList.remove(position);
        adapter.notifyItemRemoved(position);
    }

    @Override
    public void onItemMove(int fromPosition, int toPosition) {
        // Moves the item one step at a time so the items in between each shift by one: moving 0 to
        // 2 in [A,B,C] gives [B,A,C] and then [B,C,A].
        if (fromPosition < toPosition) {
            for (int i = fromPosition; i < toPosition; i++) {
                Collections.swap(achievementList, i, i + 1);
            }
        } else {
            for (int i = fromPosition; i > toPosition; i--) {
                Collections.swap(achievementList, i, i - 1);
            }
        }
        adapter.notifyItemMoved(fromPosition, toPosition);
        // Any manual move switches to manual order, which changeReorderMode then saves along with
        // the new orderIds.
        sortMode = 2;
    }
}
